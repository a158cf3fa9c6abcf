/*
 * Robolectric tests of the friends tab of the main screen, run against a stub server. Each test
 * first creates users, friendships, diaries or notifications through post calls, then logs in,
 * drives the tab's views and checks what they show and what the server holds afterwards. The
 * static helpers build users and friendships, open tabs and pickers, and tap or click rows. pick
 * and the recreate check read the picker as the last child fragment of the friends fragment.
 * Adapter counts on the friends and search lists include one footer row after the users.
 */
package com.ixroria.xuexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.utils.GetAddress;
import com.ixroria.xuexue.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;

import stub.StubServer;

public class FriendsTest extends ServerTest {

	/** A user with a picture and the given name, language, level, gender, age and residence code; gives its id. */
	static String user(String name, String language, String level, String gender, int age, String address) throws Exception {
		// The birthday is January 2 of the current year minus age, so a user made with age 34 is
		// 34 from January 2 on and 33 on January 1; the friends row check accepts either age for
		// that reason.
		return post("/SE/user/create", "email", newEmail(), "password", "secret1", "nickname", name, "target_language", language,
				"level_language", level, "gender", gender, "birthday", (Calendar.getInstance().get(Calendar.YEAR) - age) + "/01/02",
				"address", address, "interest", "{3, 20}", "description", "", "avatar_wechat", StubServer.HOST + "/SE/images/banner.png")
				.getJSONObject("user").getString("id");
	}

	/** A new user who is the given user's friend; gives the new user's id. */
	static String friendOf(String me, String name) throws Exception {
		// Every friend made here is female, 34, living in area 44, with language and level "2";
		// the row and popup assertions below depend on these values.
		String id = user(name, "2", "2", "female", 34, "44");
		// The same from/to pair is used for the request and its acceptance, so the accept applies
		// to the request just sent.
		post("/SE/user/friendship/create", "from_user_id", me, "to_user_id", id, "info", "hi");
		post("/SE/user/friendship/accept", "from_user_id", me, "to_user_id", id);
		return id;
	}

	/** Opens a tab of the main screen; gives the tab's view. */
	static View tab(MainActivity main, int tab) throws Exception {
		main.findViewById(tab).performClick();
		// A wait on a condition that already holds, used after clicks throughout this file before
		// the new views are read.
		waitFor(() -> true);
		// Any tab id other than the friends tab gives the message fragment's view.
		return tab == R.id.tab_friends ? main.friendsFragment.getView() : main.messageFragment.getView();
	}

	/** A finger down and up on a view, for the rows' touch listeners. */
	static void tap(View v) {
		// Times, coordinates and meta state are all zero; a down followed by an up gives the touch
		// listener a whole gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static View row(ListView list, int row) {
		// With a null convertView the adapter builds a new view for the row, apart from the views
		// the list has on screen, so this reads what the adapter would show.
		return list.getAdapter().getView(row, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Opens a search condition's picker and taps one of its rows; gives the picker. */
	static Fragment pick(MainActivity main, int condition, int row) throws Exception {
		main.friendsFragment.getView().findViewById(condition).performClick();
		waitFor(() -> true);
		List<Fragment> shown = main.friendsFragment.getChildFragmentManager().getFragments();
		// The picker just opened is taken to be the last fragment in the child manager's list.
		Fragment picker = shown.get(shown.size() - 1);
		click(picker.getView().findViewById(R.id.list), row);
		return picker;
	}

	static void click(ListView list, int row) throws Exception {
		// Position and id are both the row index.
		list.performItemClick(row(list, row), row, row);
		waitFor(() -> true);
	}

	@Test
	public void friendsListShowsMyFriendsAndLoadsMorePastTwenty() throws Exception {
		String email = newEmail();
		String me = newUser(email, "secret1", "Hana").getString("id");
		// 21 friends plus Plain make 22, so the first page holds 20 and the second brings the
		// other 2.
		for (int i = 0; i < 21; i++) {
			friendOf(me, "Friend" + i);
		}
		// Plain has no language, birthday or interests; its row shows an empty interest line.
		String plain = post("/SE/user/create", "email", newEmail(), "password", "secret1", "nickname", "Plain", "address", "44")
				.getJSONObject("user").getString("id"); // no interests
		post("/SE/user/friendship/create", "from_user_id", me, "to_user_id", plain, "info", "hi");
		post("/SE/user/friendship/accept", "from_user_id", me, "to_user_id", plain);
		MainActivity main = login(email, "secret1").get();
		ListView list = tab(main, R.id.tab_friends).findViewById(R.id.friends);
		waitFor(() -> list.getAdapter().getCount() == 21); // and the footer
		View row = row(list, 0);
		assertEquals("Friend0", text(row, R.id.user_name));
		// Female, 33 or 34, and area 44 all come from friendOf.
		assertTrue(text(row, R.id.user_info).matches("女/3[34]歳/居住地：" + GetAddress.getAddress(main, 44)));
		assertEquals(" #料理 #経済", text(row, R.id.user_interest));
		ImageView pic = row.findViewById(R.id.user_pic);
		// the server's 5:3 picture in place of the square default one
		waitFor(() -> {
			Bitmap shown = ((BitmapDrawable) pic.getDrawable()).getBitmap();
			// A 5:3 picture, e.g. 500 by 300, gives 500 * 3 == 300 * 5 == 1500.
			return shown.getWidth() * 3 == shown.getHeight() * 5;
		});
		list.setSelection(21);
		waitFor(() -> true);
		// The list's own scroll listener is called with an idle state once the footer is selected;
		// that call is what asks for the next page here.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 22 users plus the footer.
		waitFor(() -> list.getAdapter().getCount() == 23);
		assertEquals("Friend20", text(row(list, 20), R.id.user_name));
		assertEquals("", text(row(list, 21), R.id.user_interest));
		assertEquals(View.GONE, row(list, 22).getVisibility()); // the footer "no more", while pages bring users
	}

	@Test
	public void addFriendOnARecommendedUserSendsARequestWithTheMessage() throws Exception {
		String email = newEmail();
		String me = newUser(email, "secret1", "Hana").getString("id");
		// Yui is not a friend, so the recommended list has someone to show.
		user("Yui", "2", "2", "female", 34, "44");
		String mika = friendOf(me, "Mika");
		MainActivity main = login(email, "secret1").get();
		View tab = tab(main, R.id.tab_friends);
		tab.findViewById(R.id.friends_list).performClick();
		// Switching before the friends page arrives checks that the late page does not replace the
		// recommendations.
		tab.findViewById(R.id.recom_list).performClick(); // while my friends still load
		ListView list = main.friendsFragment.getView().findViewById(R.id.friends);
		// my friends shown until the recommended users come
		waitFor(() -> list.getAdapter().getCount() > 1 && !mika.equals(((User) list.getAdapter().getItem(0)).getUser_id()));
		User other = (User) list.getAdapter().getItem(0);
		// A recommended user who is not a friend carries state "0".
		assertEquals("0", other.getState());
		tap(row(list, 0).findViewById(R.id.sms));
		assertEquals(other.getName(), text(main.findViewById(R.id.request_dialog), R.id.request_name));
		((EditText) main.findViewById(R.id.request_text)).setText("よろしく");
		main.findViewById(R.id.request_send).performClick();
		waitFor(() -> main.findViewById(R.id.request_dialog).getVisibility() == View.GONE);
		JSONArray invites = post("/SE/notification/list", "user_id", other.getUser_id(), "type", "invite").getJSONArray("data");
		JSONObject invite = invites.getJSONObject(0); // the newest
		assertEquals(me, invite.getJSONObject("from_user").getString("id"));
		assertEquals("よろしく", invite.getString("info"));
		// Stops one short of the count to skip the footer row.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			assertNotEquals(mika, ((User) list.getAdapter().getItem(i)).getUser_id()); // my friend's page came later
		}
	}

	@Test
	public void searchFindsTheUsersMatchingEveryCondition() throws Exception {
		String email = newEmail(), word = "Kw" + System.nanoTime();
		newUser(email, "secret1", "Hana");
		// Only this user meets every condition. Each later user misses exactly one: b lives in 78,
		// c learns language "1", d has level "2", e is male, f is 25, and the last has a keyword
		// that does not contain word.
		String found = user(word + "a", "2", "3", "female", 34, "79");
		user(word + "b", "2", "3", "female", 34, "78"); // Okinawa, the last area of Japan
		user(word + "c", "1", "3", "female", 34, "79");
		user(word + "d", "2", "2", "female", 34, "79");
		user(word + "e", "2", "3", "male", 34, "79");
		user(word + "f", "2", "3", "female", 25, "79");
		user("Kw" + System.nanoTime(), "2", "3", "female", 34, "79");
		ActivityController<MainActivity> app = login(email, "secret1");
		MainActivity main = app.get();
		View tab = tab(main, R.id.tab_friends);
		tab.findViewById(R.id.search_friends_list).performClick();
		((EditText) tab.findViewById(R.id.keyword)).setText(word);
		tab.findViewById(R.id.language).performClick(); // Japanese
		tab.findViewById(R.id.gender).performClick(); // female
		pick(main, R.id.level, 2);
		// Age 34 falls in 30 to 39, which excludes f at 25.
		pick(main, R.id.born, 2); // 30 to 39
		Fragment picker = pick(main, R.id.live, 2); // other countries
		picker.getView().findViewById(R.id.back).performClick(); // hides their list
		picker.getView().findViewById(R.id.back).performClick(); // closes the picker
		waitFor(() -> !picker.isAdded());
		// The reopened picker's places list, tapped at row 0, fills the live condition shown
		// below.
		click(pick(main, R.id.live, 2).getView().findViewById(R.id.places), 0);
		assertEquals("その他の国 アメリカ", text(tab, R.id.live));
		tab.findViewById(R.id.interest).performClick();
		click(tab.findViewById(R.id.left_list), 2);
		tab.findViewById(R.id.OK).performClick();
		tab.findViewById(R.id.search).performClick();
		ListView results = tab.findViewById(R.id.search_friend_list);
		waitFor(() -> results.isShown());
		// Only user a passes, so one user plus the footer.
		assertEquals(2, results.getAdapter().getCount()); // and the footer
		assertEquals(found, ((User) results.getAdapter().getItem(0)).getUser_id());
		tab.findViewById(R.id.search).performClick(); // hides the results
		((EditText) tab.findViewById(R.id.keyword)).setText(word + "a&z"); // one value, which no one has
		tab.findViewById(R.id.search).performClick();
		waitFor(() -> tab.findViewById(R.id.no_value).isShown());
		assertEquals(View.GONE, results.getVisibility());

		// an interest ticked on its row, then Reset: the row shows no tick
		tab.findViewById(R.id.search).performClick();
		tab.findViewById(R.id.interest).performClick();
		ListView left = tab.findViewById(R.id.left_list);
		waitFor(() -> left.getChildCount() > 1);
		// getChildAt gives the row view on screen, unlike row(), so the tick checked after Reset
		// is the one the user sees.
		left.performItemClick(left.getChildAt(1), 1, 1);
		tab.findViewById(R.id.reset).performClick();
		waitFor(() -> true);
		ImageView tick = left.getChildAt(1).findViewById(R.id.item);
		// The tick's drawable must have been created from the unchecked resource.
		assertEquals(R.drawable.unchecked, shadowOf(tick.getDrawable()).getCreatedFromResId());
		// the system re-creates the screen while a picker is open; a pick there still fills the search
		pick(main, R.id.live, 2);
		// recreate builds a new activity, so every view after this is read through app.get().
		app.recreate();
		List<Fragment> shown = app.get().friendsFragment.getChildFragmentManager().getFragments();
		View restored = shown.get(shown.size() - 1).getView();
		assertTrue(restored.isShown());
		click(restored.findViewById(R.id.list), 2);
		click(restored.findViewById(R.id.places), 0);
		assertEquals("その他の国 アメリカ", text(app.get().friendsFragment.getView(), R.id.live));
	}

	@Test
	public void searchResultsLoadMoreAtTheirEnd() throws Exception {
		String email = newEmail(), word = "Pg" + System.nanoTime();
		newUser(email, "secret1", "Hana");
		for (int i = 0; i < 25; i++) {
			// 25 matching users, more than one page of 20.
			user(word + i, "1", "3", "male", 34, "79");
		}
		MainActivity main = login(email, "secret1").get();
		View tab = tab(main, R.id.tab_friends);
		tab.findViewById(R.id.search_friends_list).performClick();
		((EditText) tab.findViewById(R.id.keyword)).setText(word);
		tab.findViewById(R.id.search).performClick();
		ListView results = tab.findViewById(R.id.search_friend_list);
		// First page of 20 plus the footer.
		waitFor(() -> results.getAdapter().getCount() == 21);
		DiaryTest.scrollToEnd(results);
		// All 25 users plus the footer.
		waitFor(() -> results.getAdapter().getCount() == 26);
		// The last user created, word + 24, is at index 24, so results keep the order of creation.
		assertEquals(word + 24, ((User) results.getAdapter().getItem(24)).getName());
	}

	@Test
	public void removeFriendInThePopupTakesThemOffMyListsAndTheirDiariesOffMine() throws Exception {
		String email = newEmail();
		String me = newUser(email, "secret1", "Hana").getString("id");
		String mika = friendOf(me, "Mika");
		post("/SE/diary/create", "user_id", mika, "title", "今日", "status", "晴れ", "category", "1", "visible", "1");
		MainActivity main = login(email, "secret1").get();
		ListView diaries = main.diaryFragment.getView().findViewById(R.id.diary_list);
		// Mika's diary makes the count one higher than after the removal.
		waitFor(() -> diaries.getAdapter().getCount() == 2);
		tab(main, R.id.tab_message).findViewById(R.id.create).performClick();
		waitFor(() -> true);
		ListView sendTo = main.messageFragment.getChildFragmentManager().findFragmentByTag("message_create").getView()
				.findViewById(R.id.friends);
		// The message recipients list holds only Mika and has no footer row.
		waitFor(() -> sendTo.getAdapter().getCount() == 1);
		ListView friends = tab(main, R.id.tab_friends).findViewById(R.id.friends);
		waitFor(() -> friends.getAdapter().getCount() == 2);
		tap(row(friends, 0).findViewById(R.id.user_pic));
		View popup = main.findViewById(R.id.user_info_dialog);
		assertEquals("Mika", text(popup, R.id.info_name));
		// Language "2" and level "2" from friendOf shown as text.
		assertEquals("学習中：日本語 / 初級", text(popup, R.id.info_language));
		main.findViewById(R.id.info_remove).performClick();
		waitFor(() -> popup.getVisibility() == View.GONE);
		// Removal empties Mika from the friends list, the recipients list and the diaries, and the
		// server's friend list for me comes back as an empty JSON array.
		assertEquals(1, friends.getAdapter().getCount());
		assertEquals(0, sendTo.getAdapter().getCount());
		assertEquals(1, diaries.getAdapter().getCount());
		assertEquals("[]", new HttpUtils().httpGet("http://203.0.113.1/SE/user_list?type=friend&user_id=" + me));
	}
}
