/*
 * Drives the two-step registration flow under Robolectric and checks what the server stored. The
 * flow goes from the login screen, to the email and password step, to the info step. Each activity
 * is built from the intent the previous one started, so it runs as it would after a real start.
 * Pickers run as separate EditInfoActivity instances, and the pick/back pair pauses and resumes
 * the info activity around them in the order the system would. The static register helper is
 * shared with OthersTest. The media provider is registered before each test so that picture picks
 * resolve.
 */
package com.ixroria.xuexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixroria.xuexue.activity.EditInfoActivity;
import com.ixroria.xuexue.activity.RegisterActivity;
import com.ixroria.xuexue.activity.RegisterInfoActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.lang.reflect.Field;
import java.util.Map;

import stub.StubServer;

public class RegisterTest extends ServerTest {

	/**
	 * Controllers are kept so pick and back can pause and resume the info and picker activities by
	 * hand.
	 */
	ActivityController<RegisterInfoActivity> info;
	ActivityController<EditInfoActivity> picker;

	@Before
	public void media() {
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
	}

	/** Login screen, then step 1 with the email and password, then step 2. */
	private RegisterInfoActivity open(String email, String password) {
		// Starts from a fresh login screen, so registration begins as it would for a user who has
		// no account.
		info = register(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, password);
		return info.get();
	}

	/** Register on the login screen, then step 1 with the email and password; gives step 2. */
	static ActivityController<RegisterInfoActivity> register(LoginActivity login, String email, String password) {
		// Each step is built from the intent the step before it started. A screen skipped here
		// would have no intent to build from.
		login.findViewById(R.id.register).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		RegisterActivity step1 = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		((EditText) step1.findViewById(R.id.user_name)).setText(email);
		((EditText) step1.findViewById(R.id.pwd)).setText(password);
		step1.findViewById(R.id.submit).performClick();
		return Robolectric.buildActivity(RegisterInfoActivity.class, shadowOf(step1).getNextStartedActivity()).setup();
	}

	/** Taps a row that opens EditInfoActivity over this one. */
	private EditInfoActivity pick(int row) {
		info.get().findViewById(row).performClick();
		// The picker covers the info activity, so info is paused before the picker is built.
		info.pause();
		picker = Robolectric.buildActivity(EditInfoActivity.class, shadowOf(info.get()).getNextStartedActivity()).setup();
		return picker.get();
	}

	/** Leaves the picker, with back unless a choice closed it, and comes back. */
	private void back() {
		// Picking from a list finishes the picker on its own. The date page does not, so it is
		// closed with back.
		if (!picker.get().isFinishing()) {
			picker.get().onBackPressed();
		}
		assertTrue(picker.get().isFinishing());
		picker.pause();
		// Info resumes only after the picker has paused. The assertions that follow expect the
		// choice to show once info is back.
		info.resume();
	}

	private void tap(int list, int position) {
		// Idling first lets the list lay out its rows. Without that, getChildAt could return null
		// for a list that has just opened.
		shadowOf(Looper.getMainLooper()).idle();
		ListView view = (ListView) info.get().findViewById(list);
		view.performItemClick(view.getChildAt(position), position, position);
	}

	private String text(int id) {
		return ((TextView) info.get().findViewById(id)).getText().toString();
	}

	@Test
	public void registerSendsEveryValueAndLogsIn() throws Exception {
		String email = newEmail();
		RegisterInfoActivity activity = open(email, "secret1");
		((EditText) activity.findViewById(R.id.nickname)).setText("Mei");
		activity.findViewById(R.id.language).performClick();
		activity.findViewById(R.id.gender).performClick();

		EditInfoActivity picker = pick(R.id.level);
		ListView list = (ListView) picker.findViewById(R.id.list);
		// Level row 2 is sent as level 3.
		list.performItemClick(null, 2, 2);
		back();
		assertEquals(activity.getResources().getStringArray(R.array.language_level)[2], text(R.id.level));

		picker = pick(R.id.live);
		((ListView) picker.findViewById(R.id.list)).performItemClick(null, 1, 1);
		((ListView) picker.findViewById(R.id.places)).performItemClick(null, 12, 12);
		back();
		assertTrue(text(R.id.live).endsWith("東京都"));

		picker = pick(R.id.born);
		((DatePicker) picker.findViewById(R.id.date)).updateDate(1995, 4, 20);
		back();
		assertEquals("1995/05/20", text(R.id.born));

		// left rows only first, then a right row with one left row unticked
		activity.findViewById(R.id.interest).performClick();
		tap(R.id.left_list, 0);
		tap(R.id.left_list, 2);
		activity.findViewById(R.id.OK).performClick();
		activity.findViewById(R.id.interest).performClick();
		tap(R.id.right_list, 0);
		// Left rows 0 and 2 give ids 1 and 3. Ticking right row 0 (id 19) and unticking left row 2
		// leaves [1,19].
		tap(R.id.left_list, 2);
		activity.findViewById(R.id.OK).performClick();

		((EditText) activity.findViewById(R.id.intruduction)).setText("你好");
		// first a gallery row without a file path, from which a phone decodes no picture
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		MediaRows.paths.add(0, null);
		// Each picture click starts a pick activity. Its result is handed back at once, with the
		// null-path row first and then the real picture.
		activity.findViewById(R.id.pic).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + MediaRows.paths.size())));
		activity.findViewById(R.id.pic).performClick();
		Uri picture = MediaRows.addPicture(RuntimeEnvironment.getApplication().getCacheDir());
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(picture));

		activity.findViewById(R.id.submit).performClick();
		// The main screen starts only after the server accepts the account, so the test polls for
		// it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The password must be stored locally so that the new user is logged in from then on.
		assertEquals("secret1", SEApplication.getValues("password"));

		JSONObject user = post("/SE/user/verify", "email", email, "password", "secret1").getJSONObject("user");
		assertEquals("Mei", user.getString("nickname"));
		assertEquals("2", user.getString("target_language"));
		assertEquals("3", user.getString("level_language"));
		assertEquals("44", user.getString("address"));
		assertEquals("1995/05/20", user.getString("birthday"));
		assertEquals("male", user.getString("gender"));
		assertEquals("[1,19]", user.getJSONArray("interest").toString());
		assertEquals("你好", user.getString("description"));
		assertTrue(user.getString("avatar").startsWith("http://"));
	}

	@Test
	public void usedEmailShowsItsError() throws Exception {
		String email = newEmail();
		newUser(email, "secret1", "Hana");
		RegisterInfoActivity activity = open(email, "secret2");
		((EditText) activity.findViewById(R.id.nickname)).setText("Mei");
		SEApplication.saveValues("register_level_language", "1");
		SEApplication.saveValues("register_address", "1");
		activity.findViewById(R.id.interest).performClick();
		tap(R.id.right_list, 1);
		activity.findViewById(R.id.OK).performClick();
		activity.findViewById(R.id.submit).performClick();
		// The server rejects the already used email, and its error text must appear in the content
		// view.
		String used = activity.getString(R.string.ERROR_USER_CREATE_EMAIL_HAS_BEEN_USED);
		waitFor(() -> text(R.id.content).equals(used));

		// a server that answers with an error status: its error shows and the button works again
		Field field = StubServer.class.getDeclaredField("routes");
		field.setAccessible(true);
		Map<String, StubServer.Route> routes = (Map<String, StubServer.Route>) field.get(null);
		StubServer.Route create = routes.remove("/SE/user/create");
		try {
			// The confirm button closes the first error before submit is tried again.
			activity.findViewById(R.id.confirm).performClick();
			activity.findViewById(R.id.submit).performClick();
			waitFor(() -> text(R.id.content).equals(activity.getString(R.string.network_error_msg)));
			// After a failure the submit button must be clickable again, or the user could not
			// retry.
			assertTrue(activity.findViewById(R.id.submit).isClickable());
		} finally {
			// The route is put back in finally, so later tests in the same process can still
			// create users.
			routes.put("/SE/user/create", create);
		}
	}

	@Test
	public void missingValuesShowInputErr() {
		RegisterInfoActivity activity = open(newEmail(), "secret1");
		((EditText) activity.findViewById(R.id.nickname)).setText("Mei");
		activity.findViewById(R.id.submit).performClick();
		// With only a nickname filled in, the input error shows at once, with no server call and
		// no wait.
		assertEquals(activity.getString(R.string.input_err), text(R.id.content));
	}
}
