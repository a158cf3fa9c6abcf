/*
 * Tests the login screen against the server that ServerTest's helpers (newEmail, newUser, waitFor)
 * reach. Each test starts a fresh LoginActivity in open() and drives it through type(), which
 * fills both fields and clicks login. Results are read from the content TextView, the toast view's
 * visibility, the next started intent, values stored in SEApplication and Robolectric's latest
 * toast. Outcomes that need a server answer are polled with waitFor, while local input checks are
 * asserted right after the click.
 */
package com.ixroria.xuexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixroria.xuexue.utils.SaveListUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class LoginActivityTest extends ServerTest {

	LoginActivity activity;

	@Before
	public void open() {
		// setup() takes the activity through create, start and resume, so its views exist and its
		// start-up banner request is already on its way.
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private String content() {
		return ((TextView) activity.findViewById(R.id.content)).getText().toString();
	}

	/**
	 * Resolves a string resource, so assertions compare against the same text the activity puts on
	 * screen.
	 */
	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * The order matters: both fields are set before the click, because the click is what starts
	 * validation and the request.
	 */
	private void type(String email, String password) {
		((EditText) activity.findViewById(R.id.user_name)).setText(email);
		((EditText) activity.findViewById(R.id.pwd)).setText(password);
		activity.findViewById(R.id.login).performClick();
	}

	@Test
	public void startShowsTheServersBanner() throws Exception {
		final ImageView banner = (ImageView) activity.findViewById(R.id.top_view);
		// The banner arrives asynchronously, so the test polls until the ImageView holds a
		// drawable, then checks that the view keeps no background.
		waitFor(() -> banner.getDrawable() != null);
		assertNull(banner.getBackground());
	}

	@Test
	public void loginOpensMainAndSavesTheUser() throws Exception {
		String email = newEmail();
		// newUser gives the server's JSON for the new account; its "id" is what the app must pass
		// on and store.
		String id = newUser(email, "secret1", "Hana").getString("id");
		type(email, "secret1");
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
		// next line still returns it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("user_id"));
		// A successful login also stores the user's fields through SEApplication.setValues-style
		// storage read back here with getValues.
		assertEquals(id, SEApplication.getValues("user_id"));
		assertEquals("Hana", SEApplication.getValues("nickname"));
		assertEquals("44", SEApplication.getValues("address"));
		// interests 1 and 20 come back as the rows 0 of each list
		assertEquals(Arrays.asList(0), SaveListUtil.String2SceneList(SEApplication.getValues("left_interest")));
		assertEquals(Arrays.asList(1), SaveListUtil.String2SceneList(SEApplication.getValues("right_interest")));
	}

	@Test
	public void wrongPasswordShowsTheServersError() throws Exception {
		String email = newEmail();
		newUser(email, "secret1", "Hana");
		type(email, "secret2");
		// A wrong password reaches the server, and its error is shown as the string resource named
		// after the error code, so the test waits for that text.
		waitFor(() -> content().equals(text(R.string.ERROR_USER_VERIFY_EMAIL_AND_PASSWORD_NOT_MATCHED)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toast).getVisibility());
		// A null next intent means the failed login started no other screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void badInputIsRefusedWithoutARequest() {
		// Each row is email, password and the expected message: a password of 5 characters is
		// refused as too short, one of 13 as too long, and two empty fields give err_ep.
		String[][] cases = { { "not-an-email", "secret1", text(R.string.err_email) },
				{ "a@example.com", "12345", text(R.string.err_pwd_s) },
				{ "a@example.com", "1234567890123", text(R.string.err_pwd_l) },
				{ "", "", text(R.string.err_ep) } };
		for (String[] c : cases) {
			type(c[0], c[1]);
			assertEquals(c[2], content());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.toast).getVisibility());
			// login staying clickable shows no request was started, so the same activity can take
			// the next case.
			assertTrue(activity.findViewById(R.id.login).isClickable());
		}
	}

	@Test
	public void forgottenPassword() throws Exception {
		String email = newEmail();
		newUser(email, "secret1", "Hana");
		// get_pwd opens the reset input; confirming it while still empty is refused at once with
		// err_reset_email, without waiting.
		activity.findViewById(R.id.get_pwd).performClick();
		EditText input = (EditText) activity.findViewById(R.id.input_info);
		activity.findViewById(R.id.confirm).performClick();
		assertEquals(text(R.string.err_reset_email), ShadowToast.getTextOfLatestToast());

		// Prefixing "nobody" makes an address the server does not know, and the toast shows
		// err_email only after its answer, hence the wait.
		input.setText("nobody" + email);
		activity.findViewById(R.id.confirm).performClick();
		waitFor(() -> text(R.string.err_email).equals(ShadowToast.getTextOfLatestToast()));

		input.setText(email);
		activity.findViewById(R.id.confirm).performClick();
		// The registered address is accepted, and content then shows pwd_retrieve_tip.
		waitFor(() -> content().equals(text(R.string.pwd_retrieve_tip)));
	}
}
