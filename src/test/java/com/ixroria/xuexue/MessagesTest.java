/*
 * Tests the messages tab against the server. Static helpers post messages, read a user's first
 * listed conversation, log in and open the tab, open a conversation and wait for its message list;
 * they are static so other tests can call them, and FriendsTest supplies friends, rows, tabs, taps
 * and text reading. The tests cover reading and sending with unread counts, sends that fail or are
 * abandoned (by pointing http.proxyPort elsewhere), gallery pictures served through MediaRows,
 * long-press delete, pulling for older messages, empty pictures, the new-message screen and
 * blocking.
 */
package com.ixroria.xuexue;

import static com.ixroria.xuexue.FriendsTest.friendOf;
import static com.ixroria.xuexue.FriendsTest.row;
import static com.ixroria.xuexue.FriendsTest.tab;
import static com.ixroria.xuexue.FriendsTest.tap;
import static com.ixroria.xuexue.FriendsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixroria.xuexue.data.Diary;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import stub.StubServer;

public class MessagesTest extends ServerTest {

	static void send(String from, String to, String text) throws Exception {
		// last_id is sent empty.
		post("/SE/message/create", "from_user_id", from, "to_user_id", to, "status", text, "last_id", "");
	}

	/** A user's latest conversation as the server lists it. */
	static JSONObject latest(String user) throws Exception {
		// Index 0 of the "data" array is the first conversation the server lists for the user.
		return post("/SE/message_list", "user_id", user).getJSONArray("data").getJSONObject(0);
	}

	/** Logs in and opens the messages tab; gives its conversation list once it shows the conversations. */
	static ListView talks(String email, int count) throws Exception {
		MainActivity main = login(email, "secret1").get();
		ListView talks = tab(main, R.id.tab_message).findViewById(R.id.message_list);
		// The conversation list's adapter also counts one footer row, so the target is count + 1.
		waitFor(() -> talks.getAdapter().getCount() == count + 1); // and the footer
		return talks;
	}

	static MainActivity main(View view) {
		// Views in these screens are inflated in MainActivity, so their context is the activity.
		return (MainActivity) view.getContext();
	}

	/** Opens a row of the conversation list; gives the conversation's screen. */
	static View open(ListView talks, int row) throws Exception {
		// Position and id are both passed as row.
		talks.performItemClick(row(talks, row), row, row);
		waitFor(() -> true);
		// The opened conversation is the message fragment's child tagged "message_detail".
		return main(talks).messageFragment.getChildFragmentManager().findFragmentByTag("message_detail").getView();
	}

	/** The message list of a conversation's screen, once it shows the messages. */
	static ListView messages(View talk, int count) throws Exception {
		ListView list = talk.findViewById(R.id.list);
		// Unlike the conversation list, this count has no footer.
		waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	@Test
	public void conversationOpensOldestFirstClearsItsCountAndSendsText() throws Exception {
		String email = newEmail();
		String me = newUser(email, "secret1", "Hana").getString("id");
		String mika = friendOf(me, "Mika");
		send(mika, me, "one");
		send(mika, me, "two");
		ListView talks = talks(email, 1);
		View row = row(talks, 0);
		assertEquals("Mika", text(row, R.id.name));
		assertEquals("two", text(row, R.id.content));
		// Two messages from Mika are unread, so the row shows "2".
		assertEquals("2", text(row, R.id.unread));
		assertEquals(View.VISIBLE, row.findViewById(R.id.unread).getVisibility());
		View talk = open(talks, 0);
		// The same row view is updated in place once the conversation opens, hiding its count.
		assertEquals(View.GONE, row.findViewById(R.id.unread).getVisibility());
		ListView list = messages(talk, 2);
		// Oldest first: "one" at row 0, "two" at row 1.
		assertEquals("one", text(row(list, 0), R.id.user_message));
		assertEquals("two", text(row(list, 1), R.id.user_message));
		// Opening the conversation also clears its unread count on the server.
		assertEquals("0", latest(me).getString("unread"));
		((EditText) talk.findViewById(R.id.content)).setText("three");
		talk.findViewById(R.id.message_send).performClick();
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Messages from me are drawn in my_message with my_info_ly visible, not in user_message.
		assertEquals("three", text(row(list, 2), R.id.my_message));
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.my_info_ly).getVisibility());
		// Mika's side now lists "three" as sent by me.
		assertEquals("three", latest(mika).getString("status"));
		assertEquals(me, latest(mika).getJSONObject("from_user").getString("user_id"));
		// The activity's loading view tells when a send has ended.
		View loading = main(talk).findViewById(R.id.loading);
		((EditText) talk.findViewById(R.id.content)).setText("four");
		// The old port is put back in finally, so later requests reach the server even if the wait
		// fails.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // nothing answers: the network fails
		try {
			talk.findViewById(R.id.message_send).performClick();
			// After the failed send the loading view is hidden again.
			waitFor(() -> loading.getVisibility() == View.GONE);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		Fragment screen = main(talk).messageFragment.getChildFragmentManager().findFragmentByTag("message_detail");
		// A backlog of 1 on loopback lets the app connect while nothing ever replies, keeping the
		// send in flight.
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); // takes a request, answers nothing
		System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
		try {
			talk.findViewById(R.id.message_send).performClick();
			// accept blocks until the app's request connects, so the send has surely started
			// before the screen is left.
			Socket sending = slow.accept();
			main(talk).onBackPressed(); // the screen is left while it sends
			// The screen's fragment is detached once getActivity() becomes null.
			waitFor(() -> screen.getActivity() == null);
			// Closing the socket makes the pending send fail only after its screen is gone.
			sending.close();
		} finally {
			slow.close();
			System.setProperty("http.proxyPort", port);
		}
		Thread.sleep(500);
		waitFor(() -> true); // the failure comes back
		// Even when the failure returns to a detached screen, the loading view ends hidden.
		assertEquals(View.GONE, loading.getVisibility());
	}

	@Test
	public void pictureFromTheGalleryIsSentAndOpensFullScreen() throws Exception {
		// Registers MediaRows under the media store's authority before adding the picture, because
		// setting the provider up clears its paths.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		MediaRows.addPicture(RuntimeEnvironment.getApplication().getCacheDir());
		String email = newEmail();
		String me = newUser(email, "secret1", "Hana").getString("id");
		String mika = friendOf(me, "Mika");
		send(mika, me, "one");
		View talk = open(talks(email, 1), 0);
		ListView list = messages(talk, 1);
		talk.findViewById(R.id.send_pic).performClick();
		GridView grid = talk.findViewById(R.id.select_pics_grid);
		assertEquals(2, grid.getAdapter().getCount()); // the camera and the picture
		// Row 1 is the picture, after the camera cell; its checkbox selects it.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.chk).performClick();
		talk.findViewById(R.id.confirm_select).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		// A picture message has empty text and an image address on the stub server's host.
		assertEquals("", latest(mika).getString("status"));
		assertTrue(latest(mika).getJSONArray("images").getString(0).startsWith(StubServer.HOST + "/SE/images/"));
		row(list, 1).findViewById(R.id.my_image).performClick();
		// Tapping my picture shows the full-screen viewer, whose image then loads asynchronously.
		assertEquals(View.VISIBLE, main(talk).findViewById(R.id.viewer).getVisibility());
		ImageView full = main(talk).findViewById(R.id.viewer_image);
		waitFor(() -> full.getDrawable() != null);
	}

	@Test
	public void longPressOnMyMessageDeletesItAndTheRowsFollow() throws Exception {
		String email = newEmail();
		String me = newUser(email, "secret1", "Hana").getString("id");
		String mika = friendOf(me, "Mika");
		send(me, mika, "a");
		send(me, mika, "b");
		send(me, mika, "c");
		ListView list = messages(open(talks(email, 1), 0), 3);
		tap(row(list, 1).findViewById(R.id.my_msg_ly)); // a short tap on "b" opens nothing
		View a = row(list, 0).findViewById(R.id.my_msg_ly);
		// A press held on "a" that moves by only 1 pixel still counts as a long press.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0)); // the finger shakes a little
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); // after 800 ms
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ly).performClick();
		// After the delete the remaining rows move up: "b" at 0 and "c" at 1.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("b", text(row(list, 0), R.id.my_message));
		assertEquals("c", text(row(list, 1), R.id.my_message));
		// The server also keeps only the two remaining messages.
		assertEquals(2, post("/SE/message/details", "user_id", me, "talk_to", mika).getJSONArray("data").length());
	}

	@Test
	public void pullingDownLoadsOlderMessages() throws Exception {
		String email = newEmail();
		String me = newUser(email, "secret1", "Hana").getString("id");
		String mika = friendOf(me, "Mika");
		// 22 messages are sent; the first page holds the newest 20, m3 to m22.
		for (int i = 1; i <= 22; i++) {
			send(mika, me, "m" + i);
		}
		ListView list = messages(open(talks(email, 1), 0), 20);
		// m1 and m2 are not loaded yet, so the oldest row shown is m3.
		assertEquals("m3", text(row(list, 0), R.id.user_message));
		// The list is scrolled to its top first, so the downward drag counts as a pull.
		list.setSelection(0);
		waitFor(() -> true);
		// A drag from y 10 to y 600 pulls the list down.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 600, 0));
		waitFor(() -> list.getAdapter().getCount() == 22);
		// The two older messages go in front: m1 at row 0 and m3 now at row 2.
		assertEquals("m1", text(row(list, 0), R.id.user_message));
		assertEquals("m3", text(row(list, 2), R.id.user_message));
	}

	@Test
	public void noConversationsAndNoFriendsShowTheEmptyPictures() throws Exception {
		String email = newEmail();
		newUser(email, "secret1", "Hana");
		MainActivity main = login(email, "secret1").get();
		View tab = tab(main, R.id.tab_message);
		ImageView top = tab.findViewById(R.id.empty_message_top), bottom = tab.findViewById(R.id.empty_message_bottom);
		// the assets' pictures (160 px wide) in place of the layout's placeholders
		waitFor(() -> top.isShown() && ((BitmapDrawable) top.getDrawable()).getBitmap().getWidth() == 160
				&& bottom.isShown() && ((BitmapDrawable) bottom.getDrawable()).getBitmap().getWidth() == 160);
		// With no conversations the list itself is hidden.
		assertEquals(View.GONE, tab.findViewById(R.id.message_list).getVisibility());
	}

	@Test
	public void newMessageListsMyFriendsByNameAndReachesTheChosenOne() throws Exception {
		String email = newEmail();
		String me = newUser(email, "secret1", "Hana").getString("id");
		String mika = friendOf(me, "Mika");
		// Three friends, two of whose names start with "Mi".
		friendOf(me, "Miho");
		friendOf(me, "Yui");
		ActivityController<MainActivity> app = login(email, "secret1");
		MainActivity main = app.get();
		tab(main, R.id.tab_message).findViewById(R.id.create).performClick();
		waitFor(() -> true);
		View sendTo = main.messageFragment.getChildFragmentManager().findFragmentByTag("message_create").getView();
		ListView friends = sendTo.findViewById(R.id.friends);
		waitFor(() -> friends.getAdapter().getCount() == 3);
		EditText name = sendTo.findViewById(R.id.send_to);
		// The filter applies as the text changes: "Mik" leaves 1 friend, "Mi" 2, and an empty
		// field all 3.
		name.setText("Mik");
		assertEquals(1, friends.getAdapter().getCount());
		name.setText("Mi");
		assertEquals(2, friends.getAdapter().getCount());
		name.setText("");
		assertEquals(3, friends.getAdapter().getCount());
		name.setText("Mik");
		// With only Mika left, her sms button opens a conversation with her.
		tap(row(friends, 0).findViewById(R.id.sms));
		waitFor(() -> true);
		List<Fragment> shown = main.messageFragment.getChildFragmentManager().getFragments();
		// The new conversation is the last child fragment added.
		View talk = shown.get(shown.size() - 1).getView();
		assertEquals("Mika", text(talk, R.id.title));
		((EditText) talk.findViewById(R.id.content)).setText("はじめまして");
		talk.findViewById(R.id.message_send).performClick();
		// Waits until the sent message shows in the conversation.
		messages(talk, 1);
		assertEquals("はじめまして", latest(mika).getString("status"));
		assertEquals(me, latest(mika).getJSONObject("from_user").getString("user_id"));
		// Mika's side counts it as 1 unread.
		assertEquals("1", latest(mika).getString("unread"));
		app.recreate(); // by the system, with both screens open
		List<Fragment> restored = app.get().messageFragment.getChildFragmentManager().getFragments();
		// After recreation the last restored fragment is still Mika's conversation, and it is
		// showing.
		assertTrue(restored.get(restored.size() - 1).getView().isShown());
		assertEquals("Mika", text(restored.get(restored.size() - 1).getView(), R.id.title));
	}

	@Test
	public void blockInThePopupClosesTheUsersMessagesAndDiaries() throws Exception {
		String email = newEmail();
		String me = newUser(email, "secret1", "Hana").getString("id");
		String mika = friendOf(me, "Mika");
		send(mika, me, "hi");
		// Mika's diary, with visible set to 1, so it appears in my diary list.
		post("/SE/diary/create", "user_id", mika, "title", "今日", "status", "晴れ", "category", "1", "visible", "1");
		ListView talks = talks(email, 1);
		MainActivity main = main(talks);
		ListView diaries = main.diaryFragment.getView().findViewById(R.id.diary_list);
		waitFor(() -> diaries.getAdapter().getCount() == 2); // Mika's diary and the footer
		// Tapping the avatar in the conversation row opens the user info popup.
		tap(row(talks, 0).findViewById(R.id.user_pic));
		View popup = main.findViewById(R.id.user_info_dialog);
		assertEquals("Mika", text(popup, R.id.info_name));
		main.findViewById(R.id.info_block).performClick();
		waitFor(() -> popup.getVisibility() == View.GONE);
		// With one blocked user, block_list holds just that user's id.
		assertEquals(mika, SEApplication.getValues("block_list"));
		// The blocked user's diary leaves the list, and only the footer remains.
		assertEquals(1, diaries.getAdapter().getCount());
		View talk = open(talks, 0);
		((EditText) talk.findViewById(R.id.content)).setText("x");
		talk.findViewById(R.id.message_send).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility()); // nothing sent
		main.findViewById(R.id.tab_diary).performClick();
		// lastest_diary reloads from the server, which lists Mika's diary again at row 0.
		main.diaryFragment.getView().findViewById(R.id.lastest_diary).performClick();
		waitFor(() -> diaries.getAdapter().getCount() > 1);
		assertEquals(mika, ((Diary) diaries.getAdapter().getItem(0)).getUser().getUser_id());
		diaries.performItemClick(row(diaries, 0), 0, 0);
		waitFor(() -> true);
		// Opening a blocked user's diary adds no detail screen.
		assertEquals(0, main.diaryFragment.getChildFragmentManager().getFragments().size());
		// The server still holds only Mika's "hi"; the "x" was never sent.
		assertEquals(1, post("/SE/message/details", "user_id", me, "talk_to", mika).getJSONArray("data").length());
	}
}
