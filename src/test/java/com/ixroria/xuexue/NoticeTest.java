/*
 * Tests the notice tab and the badges on the main screen. users() creates me (Hana) and other
 * (Mei); open() logs in and keeps the controller, so tests can pause, resume or destroy the
 * activity. Server state is built with post, and lists are read after rows() waits for the
 * expected count plus the footer and lays the list out at 720 by 4000 pixels, so getChildAt has a
 * view for each row. Within the tab, shout_list shows praises, comment_list comments and
 * invite_list friend requests.
 */
package com.ixroria.xuexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixroria.xuexue.fragment.diary.DiaryDetailFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.Scanner;

public class NoticeTest extends ServerTest {

	/**
	 * JUnit makes a new instance for each test, so each test logs in with a new address.
	 */
	String email = newEmail(), me, other;
	ActivityController<MainActivity> controller;
	MainActivity main;

	private void users() throws Exception {
		me = newUser(email, "secret1", "Hana").getString("id");
		other = newUser(newEmail(), "secret1", "Mei").getString("id");
	}

	private void open() throws Exception {
		controller = login(email, "secret1");
		main = controller.get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean shown(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The list once it holds count rows and its footer, laid out. */
	private static ListView rows(View root, int id, int count) throws Exception {
		ListView list = (ListView) root.findViewById(id);
		// getCount includes the footer row.
		waitFor(() -> list.getCount() == count + 1);
		// The list is measured and laid out by hand because without a layout it has no child
		// views; 4000 pixels of height leaves room for every row these tests check.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 4000);
		return list;
	}

	private static String row(ListView list, int i, int id) {
		return text(list.getChildAt(i), id);
	}

	/** An unread notice's row is marked by its background. */
	private static boolean marked(ListView list, int i) {
		// Compares the row's background colour with the colour used for unread notices.
		return ((ColorDrawable) list.getChildAt(i).findViewById(R.id.father).getBackground()).getColor() == 0xfffef5e6;
	}

	/** A finger on the button: down and up is a tap; down and cancel, the list taking it over to scroll. */
	private static void touch(View button, int... actions) {
		for (int action : actions) {
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		}
	}

	private static JSONArray friendsOf(String user) throws Exception {
		// A plain GET, read whole as one token because the \A delimiter matches only at the start
		// of the input.
		return new JSONArray(new Scanner(new URL("http://203.0.113.10/SE/user_list?type=friend&user_id=" + user)
				.openStream(), "UTF-8").useDelimiter("\\A").next());
	}

	private View notices() throws Exception {
		main.findViewById(R.id.tab_notice).performClick();
		waitFor(() -> true);
		return main.noticeFragment.getView();
	}

	private String count(String key) throws Exception {
		// The count endpoint gives fields such as comment_count, notice_unread and message_unread.
		return post("/SE/notification/count", "user_id", me).getString(key);
	}

	@Test
	public void praisesAndCommentsShowAndOpenTheirDiary() throws Exception {
		users();
		post("/SE/diary/create", "user_id", me, "title", "Spring", "category", "1", "visible", "1", "status", "warm");
		String diary = post("/SE/diary_list", "user_id", me, "type", "user").getJSONArray("data").getJSONObject(0)
				.getString("diary_id");
		String comment = post("/SE/comment/create", "user_id", me, "diary_id", diary, "status", "mine").getString("id");
		// Type 2 praises the diary and type 3 praises my comment.
		post("/SE/praise/create", "from_user_id", other, "to_user_id", me, "type", "2", "target_id", diary);
		post("/SE/praise/create", "from_user_id", other, "to_user_id", me, "type", "3", "target_id", comment);
		post("/SE/comment/create", "user_id", other, "diary_id", diary, "status", "nice");
		open();
		waitFor(() -> shown(main.getWindow().getDecorView(), R.id.notice_badge));
		// The badge shows 3: two praises and one comment.
		assertEquals("3", text(main.getWindow().getDecorView(), R.id.notice_badge));
		View root = notices();
		assertEquals("2", text(root, R.id.shout_unread));
		assertEquals("1", text(root, R.id.comment_unread));
		assertTrue(shown(root, R.id.shout_unread) && shown(root, R.id.comment_unread));
		// The praise list shows first, with its 2 rows.
		ListView list = rows(root, R.id.records_list, 2);
		// newest first: the comment praise, then the diary praise
		assertEquals("「Spring」" + main.getString(R.string.comment_praise) + "Mei" + main.getString(R.string.comment_end),
				row(list, 0, R.id.title));
		assertEquals("Mei" + main.getString(R.string.sir) + "「Spring」" + main.getString(R.string.diary_shout_end),
				row(list, 1, R.id.title));
		assertTrue(marked(list, 0) && marked(list, 1));

		// Only Mei's comment is listed; my own comment is not a notice.
		root.findViewById(R.id.comment_list).performClick();
		list = rows(root, R.id.records_list, 1);
		assertEquals("Mei" + main.getString(R.string.sir) + "「Spring」" + main.getString(R.string.my_diary_comment),
				row(list, 0, R.id.title));
		assertTrue(marked(list, 0));
		// the row is tapped as the tab, tapped again, still loads
		root.findViewById(R.id.comment_list).performClick();
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> main.noticeFragment.getChildFragmentManager().findFragmentByTag("notice_detail") != null);
		DiaryDetailFragment detail = (DiaryDetailFragment) main.noticeFragment.getChildFragmentManager()
				.findFragmentByTag("notice_detail");
		waitFor(() -> "Spring".equals(text(detail.getView(), R.id.diary_title)));
		// Opening the comment clears its count: the badge goes from 3 to 2, the server's
		// comment_count reaches 0, the two praises stay unread, and the row loses its mark.
		assertFalse(shown(root, R.id.comment_unread));
		assertEquals("2", text(main.getWindow().getDecorView(), R.id.notice_badge));
		assertEquals("0", count("comment_count"));
		assertEquals("2", count("notice_unread"));
		assertFalse(marked(list, 0));

		// Ken praises the diary as the praise tab is tapped twice and the comments open at once
		String ken = newUser(newEmail(), "secret1", "Ken").getString("id");
		post("/SE/praise/create", "from_user_id", ken, "to_user_id", me, "type", "2", "target_id", diary);
		// Two taps on praises, then one on comments, all before any answer: the comment list must
		// not be replaced by a late praise answer.
		root.findViewById(R.id.shout_list).performClick();
		root.findViewById(R.id.shout_list).performClick();
		root.findViewById(R.id.comment_list).performClick();
		assertEquals("Mei" + main.getString(R.string.sir) + "「Spring」" + main.getString(R.string.my_diary_comment),
				row(rows(root, R.id.records_list, 1), 0, R.id.title));
		root.findViewById(R.id.shout_list).performClick();
		// The praise list now has 3 rows: Ken's newest at 0, Mei's comment praise at 1 and her
		// diary praise at 2.
		list = rows(root, R.id.records_list, 3);
		assertEquals("Ken" + main.getString(R.string.sir) + "「Spring」" + main.getString(R.string.diary_shout_end),
				row(list, 0, R.id.title));
		assertEquals("Mei" + main.getString(R.string.sir) + "「Spring」" + main.getString(R.string.diary_shout_end),
				row(list, 2, R.id.title));
	}

	@Test
	public void friendRequestsAreAcceptedOrRefused() throws Exception {
		users();
		String yui = newUser(newEmail(), "secret1", "Yui").getString("id");
		String ken = newUser(newEmail(), "secret1", "Ken").getString("id");
		// Requests are listed newest first, so Ken is at row 0 and Mei, with "Let's write", at row
		// 2.
		post("/SE/user/friendship/create", "from_user_id", other, "to_user_id", me, "info", "Let's write");
		post("/SE/user/friendship/create", "from_user_id", yui, "to_user_id", me, "info", "Hi");
		post("/SE/user/friendship/create", "from_user_id", ken, "to_user_id", me, "info", "Hello");
		open();
		View root = notices();
		root.findViewById(R.id.invite_list).performClick();
		ListView list = rows(root, R.id.invite_records_list, 3);
		assertEquals("3", text(root, R.id.invite_unread));
		assertEquals("Ken", row(list, 0, R.id.name));
		assertEquals("Let's write", row(list, 2, R.id.invite_info));

		// a finger lands on Ken's refuse button as the list starts to scroll
		touch(list.getChildAt(0).findViewById(R.id.refuse), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
		// Down then cancel leaves Ken's request, while Mei's tap accepts hers, so 2 rows remain.
		touch(list.getChildAt(2).findViewById(R.id.admit), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		list = rows(root, R.id.invite_records_list, 2);
		// Accepting makes the friendship on both sides.
		assertEquals(other, friendsOf(me).getJSONObject(0).getString("id"));
		assertEquals(me, friendsOf(other).getJSONObject(0).getString("id"));
		// With Mei's row gone, Yui is at row 1.
		touch(list.getChildAt(1).findViewById(R.id.refuse), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		list = rows(root, R.id.invite_records_list, 1);
		assertEquals("Ken", row(list, 0, R.id.name));
		assertEquals(0, friendsOf(yui).length());
		// Two of the three requests answered leaves 1 on the tab and on the badge.
		assertEquals("1", text(root, R.id.invite_unread));
		assertEquals("1", text(main.getWindow().getDecorView(), R.id.notice_badge));

		// Ken takes his request back before I accept it
		post("/SE/user/friendship/destory", "from_user_id", ken, "to_user_id", me);
		// Accepting a request that was taken back shows the server's cancel error in the main
		// dialog and makes no friendship.
		touch(list.getChildAt(0).findViewById(R.id.admit), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		waitFor(() -> shown(main.getWindow().getDecorView(), R.id.main_dialog));
		assertEquals(main.getString(R.string.ERROR_USER_FRIENDSHIP_INVITE_CANCEL),
				text(main.getWindow().getDecorView(), R.id.dialog_message));
		assertEquals(0, friendsOf(ken).length());
	}

	@Test
	public void newerInvitesComeFirstAndOnce() throws Exception {
		users();
		post("/SE/user/friendship/create", "from_user_id", other, "to_user_id", me, "info", "Let's write");
		open();
		View root = notices();
		root.findViewById(R.id.invite_list).performClick();
		rows(root, R.id.invite_records_list, 1);
		String[] names = { "Yui", "Ken" };
		// Each new request is followed by a fresh tap on the tab; it must appear once, at the top,
		// with i + 2 rows listed.
		for (int i = 0; i < names.length; i++) {
			String id = newUser(newEmail(), "secret1", names[i]).getString("id");
			post("/SE/user/friendship/create", "from_user_id", id, "to_user_id", me, "info", "Hi");
			root.findViewById(R.id.invite_list).performClick();
			assertEquals(names[i], row(rows(root, R.id.invite_records_list, i + 2), 0, R.id.name));
		}
		// Final order: Ken, Yui, Mei.
		ListView list = rows(root, R.id.invite_records_list, 3);
		assertEquals("Mei", row(list, 2, R.id.name));

		// Yui refused and Mei accepted before either answer comes
		touch(list.getChildAt(1).findViewById(R.id.refuse), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		touch(list.getChildAt(2).findViewById(R.id.admit), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		list = rows(root, R.id.invite_records_list, 1);
		assertEquals("Ken", row(list, 0, R.id.name));
		assertEquals(other, friendsOf(me).getJSONObject(0).getString("id"));

		// Ken accepted as the app is left
		list.getChildAt(0).findViewById(R.id.admit).performClick();
		// The accept sent just before the activity is destroyed still completes on the server,
		// giving 2 friends.
		controller.pause().stop().destroy();
		waitFor(() -> friendsOf(me).length() == 2);
	}

	@Test
	public void aMessageRaisesTheBadgeUntilItsConversationOpens() throws Exception {
		users();
		open();
		// The message is sent after login; pausing and resuming makes the activity read the counts
		// again.
		post("/SE/message/create", "from_user_id", other, "to_user_id", me, "status", "Hi");
		controller.pause().resume();
		View window = main.getWindow().getDecorView();
		waitFor(() -> shown(window, R.id.message_badge));
		assertEquals("1", text(window, R.id.message_badge));
		main.findViewById(R.id.tab_message).performClick();
		waitFor(() -> true);
		// The new message makes one conversation.
		ListView list = rows(main.messageFragment.getView(), R.id.message_list, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The badge hides as soon as the conversation opens, while the server's count reaches 0
		// only later.
		assertFalse(shown(window, R.id.message_badge));
		waitFor(() -> "0".equals(count("message_unread")));
	}
}
