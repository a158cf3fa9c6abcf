/*
 * Drives the others tab of the app from end to end under Robolectric against the test server. Each
 * test seeds users, diaries, friendships or blocks with post, logs in through the real login
 * screen, then taps views and checks both the screen and what the server returns. Every screen
 * lookup goes through top(), which takes the last child fragment of othersFragment as the visible
 * page, so view and text read the page opened most recently. Each tap and back runs the main
 * looper through waitFor, so posted work lands before the next assertion. The fields controller
 * and main hold the current activity and are reassigned after every recreate.
 */
package com.ixroria.xuexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixroria.xuexue.activity.RegisterInfoActivity;
import com.ixroria.xuexue.fragment.diary.DiaryCreateFragment;
import com.ixroria.xuexue.fragment.diary.DiaryDetailFragment;
import com.ixroria.xuexue.fragment.settings.OthersFragment;
import com.ixroria.xuexue.utils.GetAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class OthersTest extends ServerTest {

	/**
	 * Holds the running main activity so the tests can pause, restart, resume or recreate it.
	 * After a recreate, main has to be read from it again.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;
	/**
	 * email is fresh for each test instance. me stays null until register() runs, and after that
	 * it holds the server id of that user.
	 */
	String email = newEmail(), me;

	@Before
	public void media() {
		// Registers MediaRows under the media store authority before each test, so the gallery
		// Uris these tests return as picked pictures are answered by that provider.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
	}

	/** Registers me, Hana, on the server. */
	void register() throws Exception {
		// The user that newUser creates has target language 2, level 2, female, born 1990/01/02,
		// address 44, interests 1 and 20, and description hello. The profile test checks each of
		// these values.
		me = newUser(email, "secret1", "Hana").getString("id");
	}

	/** Logs in and opens the others tab. */
	void enter(String email, String password) throws Exception {
		controller = login(email, password);
		main = controller.get();
		// Going through tap lets the tab switch settle, so othersFragment has a view before view()
		// is first called.
		tap(main.findViewById(R.id.tab_others));
	}

	/**
	 * Clicks, then idles the main looper for one 50 ms pass. The condition is always true, so
	 * waitFor returns after that first pass. This is enough for work the click posts at once, but
	 * not for a reply that comes later from a worker.
	 */
	static void tap(View v) throws Exception {
		v.performClick();
		waitFor(() -> true);
	}

	/** The others tab's top screen. */
	Fragment top() {
		List<Fragment> pages = main.othersFragment.getChildFragmentManager().getFragments();
		// An empty child stack means no page is open, so the tab fragment itself is the top.
		// Otherwise the last fragment in the list is taken to be the visible page.
		return pages.isEmpty() ? main.othersFragment : pages.get(pages.size() - 1);
	}

	View view(int id) {
		// Every lookup is scoped to the top page, so the same id, such as R.id.list, resolves to
		// whichever page is open now.
		return top().getView().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void back() throws Exception {
		// Goes through the activity's back handling, the same way a user would. The looper pass
		// lets the pop finish, so top() then sees the page below.
		main.onBackPressed();
		waitFor(() -> true);
	}

	void pagesShowTheirText(String suffix) throws Exception {
		register();
		enter(email, "secret1");
		// rows and files are parallel arrays. For example, with i = 2 and suffix "_zh", the
		// product introduction row is tapped and the page must show app_instruction_zh.txt.
		int[] rows = { R.id.privacy, R.id.use_rules, R.id.product_introduction, R.id.company };
		String[] files = { "privacy", "rules", "app_instruction", "company" };
		for (int i = 0; i < rows.length; i++) {
			tap(view(rows[i]));
			byte[] asset = RuntimeEnvironment.getApplication().getAssets().open(files[i] + suffix + ".txt").readAllBytes();
			// The whole asset is decoded as UTF-8 and must match the info view character for
			// character.
			assertEquals(new String(asset, StandardCharsets.UTF_8), text(R.id.info));
			back();
			// After back, the child stack must be empty again. This proves that each page closes
			// and is not just covered by the next one.
			assertEquals(main.othersFragment, top());
		}
	}

	@Test
	public void pagesShowTheirTextAndCloseWithBack() throws Exception {
		pagesShowTheirText("");
	}

	@Test
	@Config(qualifiers = "+zh")
	public void pagesShowTheChineseTextInChinese() throws Exception {
		// The +zh qualifier switches the locale, so the app is expected to load the _zh asset
		// variants.
		pagesShowTheirText("_zh");
	}

	@Test
	public void settingsChangeSizeBadgesAndRange() throws Exception {
		String other = newUser(newEmail(), "secret1", "Ken").getString("id");
		register();
		// A friendship request from Ken to me gives me a notice to see, so the badge on the main
		// screen should turn visible after login.
		post("/SE/user/friendship/create", "from_user_id", other, "to_user_id", me, "info", "hi");
		enter(email, "secret1");
		View badge = main.findViewById(R.id.notice_badge);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);

		tap(view(R.id.settings));
		tap(view(R.id.font_size));
		ListView sizes = (ListView) view(R.id.list);
		// Row 0 is clicked with a null view. Only the position matters to the list's listener.
		sizes.performItemClick(null, 0, 0);
		waitFor(() -> true);
		assertEquals("大", text(R.id.size));
		// The size chosen on the font page must apply both to the settings page and to the tab's
		// own page underneath it. Row 0 gives 20.
		assertEquals(20, ((TextView) view(R.id.f_font)).getTextSize(), 0);
		assertEquals(20, ((TextView) main.othersFragment.getView().findViewById(R.id.p_font)).getTextSize(), 0);

		tap(view(R.id.notice_setting));
		assertEquals("OFF", text(R.id.status));
		// Turning notices off must hide the badge at once, even though the request that caused the
		// badge still exists.
		assertEquals(View.GONE, badge.getVisibility());
		tap(view(R.id.open_range));
		assertEquals(main.getString(R.string.all_range), text(R.id.range));
		tap(view(R.id.wechat));
		// A tap on the wechat row must leave the login-bind flag false and show no dialog.
		assertFalse(SEApplication.getValues("is_login_bind", false));
		assertEquals(View.GONE, main.findViewById(R.id.main_dialog).getVisibility());

		// opened again, settings show the saved choices and the next tap turns them back
		back();
		// Reopening settings rebuilds the page, so these assertions read the saved values and not
		// state left over from the earlier page.
		tap(view(R.id.settings));
		assertEquals("OFF", text(R.id.status));
		assertEquals(main.getString(R.string.all_range), text(R.id.range));
		tap(view(R.id.notice_setting));
		assertEquals(View.VISIBLE, badge.getVisibility());
		tap(view(R.id.open_range));
		// Two further taps bring the range back to the value it was shown with above. So the diary
		// create page should start with the all-range label.
		tap(view(R.id.open_range));

		tap(main.findViewById(R.id.tab_diary));
		tap(main.diaryFragment.getView().findViewById(R.id.create));
		List<Fragment> diary = main.diaryFragment.getChildFragmentManager().getFragments();
		DiaryCreateFragment create = (DiaryCreateFragment) diary.get(diary.size() - 1);
		assertEquals(main.getString(R.string.diary_all_range),
				((TextView) create.getView().findViewById(R.id.rang)).getText().toString());

		// re-created by the system with the size page open, a size chosen there shows on both pages
		tap(main.findViewById(R.id.tab_others));
		tap(view(R.id.font_size));
		// A system re-creation destroys the activity while the font page is open. main must be
		// fetched again, because the old instance and its fragments are gone.
		controller.recreate();
		main = controller.get();
		((ListView) view(R.id.list)).performItemClick(null, 2, 2);
		waitFor(() -> true);
		assertEquals("小", text(R.id.size));
		// Row 2 gives the other label and 18. The profile page must pick this size up even though
		// it was rebuilt by the re-creation.
		assertEquals(18, ((TextView) main.othersFragment.getView().findViewById(R.id.p_font)).getTextSize(), 0);
	}

	@Test
	public void unblockedUserLeavesTheListAndTheirDiariesOpen() throws Exception {
		String other = newUser(newEmail(), "secret1", "Ken").getString("id");
		register();
		// Ken's diary is visible, so it would appear in my diary list. The block created next is
		// what should keep it from opening.
		post("/SE/diary/create", "user_id", other, "title", "t", "category", "1", "visible", "1", "status", "s");
		post("/SE/user/block/create", "from_user_id", me, "to_user_id", other);
		enter(email, "secret1");
		// known from the start, before the block list is opened
		waitFor(() -> other.equals(SEApplication.getValues("block_list")));
		// While Ken is blocked, his diary row is in the list but tapping it must not open the
		// detail page.
		assertFalse(diaryOpens());
		tap(main.findViewById(R.id.tab_others));
		tap(view(R.id.settings));
		tap(view(R.id.block_list));
		// The count is polled because the block list loads from the server after the page opens.
		waitFor(() -> ((ListView) view(R.id.list)).getCount() == 1);
		assertEquals(other, SEApplication.getValues("block_list"));
		ListView blocked = (ListView) view(R.id.list);
		waitFor(() -> blocked.getChildCount() == 1);
		assertEquals("Ken", ((TextView) blocked.getChildAt(0).findViewById(R.id.name)).getText().toString());
		// The relieve button is triggered by a bare ACTION_UP touch at 0,0 and not by
		// performClick. The confirmation dialog must then appear.
		blocked.getChildAt(0).findViewById(R.id.relieve).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(main.getString(R.string.relieve_tip), ((TextView) main.findViewById(R.id.dialog_message)).getText().toString());
		tap(main.findViewById(R.id.dialog_positive));
		// no_value turning visible marks the end of the unblock round trip, after which both the
		// list and the stored block_list must be empty.
		waitFor(() -> view(R.id.no_value).getVisibility() == View.VISIBLE);
		assertEquals(0, blocked.getCount());
		assertEquals("", SEApplication.getValues("block_list"));
		assertTrue(diaryOpens());
	}

	/** Whether the newest diary opens from the diary tab. */
	boolean diaryOpens() throws Exception {
		tap(main.findViewById(R.id.tab_diary));
		ListView diaries = (ListView) main.diaryFragment.getView().findViewById(R.id.diary_list);
		// Waits for more than one row, so the list has loaded before row 0, the newest diary, is
		// clicked.
		waitFor(() -> diaries.getChildCount() > 1);
		diaries.performItemClick(diaries.getChildAt(0), 0, 0);
		waitFor(() -> true);
		// The tap counts as opened only if a DiaryDetailFragment is now among the diary tab's
		// child fragments.
		for (Fragment f : main.diaryFragment.getChildFragmentManager().getFragments()) {
			if (f instanceof DiaryDetailFragment) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void logoutNeedsLoginAndQuitRemovesTheAccount() throws Exception {
		register();
		enter(email, "secret1");
		tap(view(R.id.settings));
		tap(view(R.id.logout_btn));
		tap(main.findViewById(R.id.dialog_positive));
		// Logging out must finish main, clear user_id and start a login screen whose password
		// field is empty.
		LoginActivity login = loginScreen();
		assertEquals("", ((EditText) login.findViewById(R.id.pwd)).getText().toString());

		// another user, with interests of the left list only, logs in and quits
		String mei = newEmail();
		// Interest {2} lies on the left list only. The profile must show left entry 1, because
		// left index i pairs with interest id i + 1.
		post("/SE/user/create", "email", mei, "password", "secret2", "nickname", "Mei", "target_language", "1",
				"level_language", "1", "gender", "male", "birthday", "1990/01/02", "address", "1", "interest", "{2}",
				"description", "");
		enter(mei, "secret2");
		tap(view(R.id.profile_edit));
		assertEquals(main.getResources().getStringArray(R.array.interest1)[1], text(R.id.interest));
		back();
		tap(view(R.id.settings));
		tap(view(R.id.quit));
		tap(main.findViewById(R.id.dialog_positive));
		// Quitting reaches the server first, so the test waits for main to start the next activity
		// before it checks the login screen.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		login = loginScreen();
		((EditText) login.findViewById(R.id.pwd)).setText("secret2");
		// Only the password is typed; the email is whatever the login screen shows. A not-matched
		// error proves that the account no longer accepts the old password.
		login.findViewById(R.id.login).performClick();
		TextView error = (TextView) login.findViewById(R.id.content);
		String notMatched = login.getString(R.string.ERROR_USER_VERIFY_EMAIL_AND_PASSWORD_NOT_MATCHED);
		waitFor(() -> error.getText().toString().equals(notMatched));
	}

	@Test
	public void anAccountRegisteredAfterALogoutHasNothingOfTheLastUser() throws Exception {
		// The first user has an avatar_wechat value. The new account registered after logout must
		// not inherit it or any other value.
		post("/SE/user/create", "email", email, "password", "secret1", "nickname", "Hana", "target_language", "2",
				"level_language", "2", "gender", "female", "birthday", "1990/01/02", "address", "44", "interest", "{1, 20}",
				"description", "", "avatar_wechat", "http://203.0.113.10/SE/images/banner.png");
		enter(email, "secret1");
		tap(view(R.id.settings));
		tap(view(R.id.logout_btn));
		tap(main.findViewById(R.id.dialog_positive));
		String mei = newEmail();
		// Registration starts from the login screen that the logout opened, through the static
		// helper in RegisterTest.
		RegisterInfoActivity info = RegisterTest.register(loginScreen(), mei, "secret2").get();
		((EditText) info.findViewById(R.id.nickname)).setText("Mei");
		// The level and address are written straight into the stored register values, so the form
		// can be submitted without opening their pickers.
		SEApplication.saveValues("register_level_language", "1");
		SEApplication.saveValues("register_address", "1");
		info.findViewById(R.id.interest).performClick();
		waitFor(() -> true);
		ListView left = info.findViewById(R.id.left_list);
		// Left row 1 is interest id 2. The same label must show on the form now and on the new
		// account's profile later.
		left.performItemClick(left.getChildAt(1), 1, 1);
		info.findViewById(R.id.OK).performClick();
		String interest = main.getResources().getStringArray(R.array.interest1)[1];
		assertEquals(interest, ((TextView) info.findViewById(R.id.interest)).getText().toString());
		info.findViewById(R.id.submit).performClick();
		waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		// An empty avatar on the server shows that no picture from Hana's session was sent with
		// Mei's registration.
		assertEquals("", post("/SE/user/verify", "email", mei, "password", "secret2").getJSONObject("user").getString("avatar"));

		// MainActivity is built from the intent the submit started, so it runs as the freshly
		// registered user.
		controller = Robolectric.buildActivity(MainActivity.class, shadowOf(info).getNextStartedActivity()).setup();
		main = controller.get();
		tap(main.findViewById(R.id.tab_others));
		tap(view(R.id.profile_edit));
		assertEquals(interest, text(R.id.interest));
	}

	/** The login screen main started as it closed, with no user saved. */
	LoginActivity loginScreen() {
		// getNextStartedActivity removes the intent it returns. A second call therefore needs
		// another started activity.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// An empty user_id shows that the stored login was cleared before the login screen opened.
		assertEquals("", SEApplication.getValues("user_id"));
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/** Logs in (after one diary of mine) and opens the profile screen. */
	void profile() throws Exception {
		register();
		// One diary of mine lets the profile test check later that a new nickname and avatar show
		// on my own diary row.
		post("/SE/diary/create", "user_id", me, "title", "t", "category", "1", "visible", "1", "status", "s");
		enter(email, "secret1");
		tap(view(R.id.profile_edit));
	}

	/** Picks a picture in the gallery, which the app leaves and comes back to. */
	void pickPicture() throws Exception {
		// addPicture puts a picture in the cache directory and gives its Uri. That Uri is then
		// returned as the gallery result.
		pickPicture(MediaRows.addPicture(RuntimeEnvironment.getApplication().getCacheDir()));
	}

	void pickPicture(Uri picture) throws Exception {
		tap(view(R.id.pic));
		// The picture row must start a pick activity for a result. The test checks its action
		// before answering.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Pausing, stopping and restarting main, as if the gallery had been on screen, checks that
		// edits already made survive leaving the app.
		controller.pause().stop().restart();
		// The result is delivered before resume, as the system does when a started activity
		// returns.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		controller.resume();
		waitFor(() -> true);
	}

	void confirm() throws Exception {
		tap(view(R.id.submit));
		// Submit must first raise the confirmation overlay. Only the confirm button inside it
		// sends the profile.
		assertEquals(View.VISIBLE, view(R.id.profile_father).getVisibility());
		tap(view(R.id.profile_confirm));
		// The overlay stays up until the save round trip ends, so its disappearance marks that the
		// server has the new values.
		waitFor(() -> view(R.id.profile_father).getVisibility() == View.GONE);
	}

	JSONObject saved() throws Exception {
		// Logs in directly against the server to read the values it actually stored, bypassing the
		// app.
		return post("/SE/user/verify", "email", email, "password", "secret1").getJSONObject("user");
	}

	void tapRow(int list, int position) throws Exception {
		ListView rows = (ListView) view(list);
		// The row's own child view is passed with its position. This works only for rows already
		// laid out.
		rows.performItemClick(rows.getChildAt(position), position, position);
		waitFor(() -> true);
	}

	void nickname(String name) throws Exception {
		// Opens the nickname edit page and then confirms. An invalid name leaves that page open
		// behind an error dialog.
		tap(view(R.id.nickname));
		((EditText) view(R.id.name)).setText(name);
		tap(view(R.id.edit_confirm));
	}

	/** Gives me a new nickname through the profile page, from any tab. */
	static void rename(MainActivity main, String name) throws Exception {
		// A bare OthersTest is created only to reuse its helpers. Only main is set, so helpers
		// that need controller or email cannot be used through it.
		OthersTest others = new OthersTest();
		others.main = main;
		tap(main.findViewById(R.id.tab_others));
		tap(others.view(R.id.profile_edit));
		others.nickname(name);
		others.confirm();
	}

	@Test
	public void profileEditsReachTheServerAndTheDiaryList() throws Exception {
		profile();
		String[] left = main.getResources().getStringArray(R.array.interest1);
		String[] right = main.getResources().getStringArray(R.array.interest2);
		assertEquals("Hana", text(R.id.nickname));
		assertEquals(main.getString(R.string.japanese), text(R.id.language));
		assertEquals(main.getResources().getStringArray(R.array.language_level)[1], text(R.id.level));
		assertEquals("女", text(R.id.gender));
		assertEquals("1990/01/02", text(R.id.born));
		assertEquals(GetAddress.getAddress(main, 44), text(R.id.live));
		// newUser's interests 1 and 20 show as left[0] and right[1], because right index j pairs
		// with id j + 19.
		assertEquals(left[0] + "/" + right[1], text(R.id.interest));
		assertEquals("hello", text(R.id.intruduction));

		pickPicture();
		// An empty nickname and a nine-character one must each raise nickname_err. Dismissing the
		// dialog and going back returns to the profile page.
		for (String wrong : new String[] { "", "あいうえおかきくけ" }) {
			nickname(wrong);
			assertEquals(main.getString(R.string.nickname_err),
					((TextView) main.findViewById(R.id.dialog_message)).getText().toString());
			tap(main.findViewById(R.id.dialog_positive));
			back();
		}
		nickname("Sakura");
		tap(view(R.id.language));
		tap(view(R.id.gender));
		tap(view(R.id.level));
		// Level row 3 is stored as level 4.
		tapRow(R.id.list, 3);
		tap(view(R.id.live));
		tapRow(R.id.list, 0);
		// Area row 0, then place row 3, is stored as address 4.
		tapRow(R.id.places, 3);
		tap(view(R.id.born));
		((DatePicker) view(R.id.date)).updateDate(1995, 4, 20);
		back();
		// DatePicker months count from zero, so updateDate(1995, 4, 20) is May 20, shown as
		// 1995/05/20.
		assertEquals("1995/05/20", text(R.id.born));
		// every interest of the right list off, one more on the left
		tap(view(R.id.interest));
		tapRow(R.id.right_list, 1);
		// Unticking right row 1 (id 20) and ticking left row 2 (id 3) leaves ids 1 and 3. The
		// server must store them as [1,3].
		tapRow(R.id.left_list, 2);
		tap(view(R.id.OK));
		tap(view(R.id.intruduction));
		((EditText) view(R.id.content)).setText("你好");
		tap(view(R.id.edit_confirm));
		confirm();

		JSONObject user = saved();
		assertEquals("Sakura", user.getString("nickname"));
		assertEquals("1", user.getString("target_language"));
		assertEquals("4", user.getString("level_language"));
		assertEquals("male", user.getString("gender"));
		assertEquals("1995/05/20", user.getString("birthday"));
		assertEquals("4", user.getString("address"));
		// The ids come back sorted, as a JSON array, even though they were sent from a set of
		// ticks.
		assertEquals("[1,3]", user.getJSONArray("interest").toString());
		assertEquals("你好", user.getString("description"));
		assertTrue(user.getString("avatar").startsWith("http://"));

		back();
		tap(view(R.id.profile_edit));
		// Once the profile is reloaded, the label lists the newly ticked left[2] before left[0].
		assertEquals(left[2] + "/" + left[0], text(R.id.interest));
		assertEquals("男", text(R.id.gender));

		tap(main.findViewById(R.id.tab_diary));
		ListView diaries = (ListView) main.diaryFragment.getView().findViewById(R.id.diary_list);
		View mine = diaries.getChildAt(0);
		assertEquals("Sakura", ((TextView) mine.findViewById(R.id.name)).getText().toString());
		// The avatar loads asynchronously, so the test polls until my diary row shows a drawable.
		waitFor(() -> ((ImageView) mine.findViewById(R.id.user_pic)).getDrawable() != null);
	}

	@Test
	public void editsMadeBeforeTheGalleryAreKeptAndSent() throws Exception {
		profile();
		nickname("Sakura");
		tap(view(R.id.language));
		tap(view(R.id.gender));
		// first a gallery row without a file path, from which a phone decodes no picture
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		MediaRows.paths.add(0, null);
		// The Uri is built from the list size right after the null row is inserted. The valid pick
		// that follows must still work and must not lose the edits.
		pickPicture(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + MediaRows.paths.size()));
		pickPicture();
		assertEquals("Sakura", text(R.id.nickname));
		assertEquals("男", text(R.id.gender));
		// One language tap changes the target from 2 to 1, which the profile shows as Chinese.
		assertEquals(main.getString(R.string.chinese), text(R.id.language));
		confirm();
		assertEquals("Sakura", SEApplication.getValues("nickname"));
		assertEquals("male", saved().getString("gender"));
		assertEquals("1", saved().getString("target_language"));
		assertTrue(saved().getString("avatar").startsWith("http://"));
	}

	@Test
	public void birthdayPageRecreatedBySystemStillSetsTheDate() throws Exception {
		profile();
		tap(view(R.id.born));
		controller.recreate();
		main = controller.get();
		waitFor(() -> true);
		FragmentManager pages = null;
		// After the re-creation, the others fragment is found by scanning the new activity's
		// fragment manager, so no reference from before is used.
		for (Fragment f : main.getFragmentManager().getFragments()) {
			if (f instanceof OthersFragment) {
				pages = f.getChildFragmentManager();
			}
		}
		// The last child page is taken to be the birthday page that was open when the activity was
		// recreated.
		Fragment born = pages.getFragments().get(pages.getFragments().size() - 1);
		((DatePicker) born.getView().findViewById(R.id.date)).updateDate(1995, 4, 20);
		tap(born.getView().findViewById(R.id.back));
		// The profile page is looked up by its tag, and its born field must show the date set on
		// the restored birthday page.
		TextView date = (TextView) pages.findFragmentByTag("profile").getView().findViewById(R.id.born);
		assertEquals("1995/05/20", date.getText().toString());
	}
}
