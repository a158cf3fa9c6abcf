/*
 * Robolectric tests of the diary tab, driven against the server. Each test seeds users, diaries,
 * comments and praises through requests inherited from ServerTest, then logs in. It presses
 * buttons and reads views, and checks both the screens and the server's answers. The helpers find
 * the newest screen on the diary tab's stack, read titles from list rows, wait for rows to be laid
 * out, and send touches. The tests cover listing and paging, creating, opening, commenting,
 * praising, editing, deleting and searching diaries, and re-creation of the activity.
 */
package com.ixroria.xuexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixroria.xuexue.data.Diary;
import com.ixroria.xuexue.utils.MultiPartFormOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class DiaryTest extends ServerTest {

	static final String PW = "secret1";
	/**
	 * Text colors of the praise button when praised and when not; tests compare
	 * getCurrentTextColor with them.
	 */
	static final int PRAISED = Color.parseColor("#ff9800"), NOT_PRAISED = Color.parseColor("#b6b6b6");

	static void diary(String user, String title, String category, String visible) throws Exception {
		// Both diary helpers send the title plus " body" as the text, so "Kyoto" reads "Kyoto
		// body" on the detail screen.
		post("/SE/diary/create", "user_id", user, "title", title, "category", category, "visible", visible, "status", title + " body");
	}

	/** The newest diary of the user, as the server lists it to the user. */
	static JSONObject newest(String user) throws Exception {
		// Index 0 of data is taken as the newest, so callers read back the diary they wrote just
		// before.
		return post("/SE/diary_list", "user_id", user, "type", "user").getJSONArray("data").getJSONObject(0);
	}

	static void befriend(String a, String b) throws Exception {
		post("/SE/user/friendship/create", "from_user_id", a, "to_user_id", b, "info", "hi");
		post("/SE/user/friendship/accept", "from_user_id", a, "to_user_id", b);
	}

	/** The newest screen opened in the diary tab, else the tab. */
	static View screen(MainActivity main) {
		List<Fragment> added = main.diaryFragment.getChildFragmentManager().getFragments();
		return added.isEmpty() ? main.diaryFragment.getView() : added.get(added.size() - 1).getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String title(ListView list, int position) {
		return ((Diary) list.getItemAtPosition(position)).getTitle();
	}

	/** The titles listed, without the footer. */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Stops before the footer rows, which count in getCount but hold no Diary.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			titles.add(title(list, i));
		}
		return titles;
	}

	/** The row shown at a position, once laid out. */
	static View row(ListView list, int position) throws Exception {
		// Child indexes start at the first visible position: position 5 with row 3 first visible
		// is child 2.
		waitFor(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger's tap on the screen where the view is, scrolled into sight first. */
	static void tap(View view) throws Exception {
		// Scrolls any scrolling parent so the view is on screen before its location is read.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The touch lands at the view's center in window coordinates, so whatever is drawn on top
		// there receives it, as with a finger.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		waitFor(() -> true);
	}

	/** Drags the list up past its end, from its last row shown, and lets go slowly. */
	static void scrollToEnd(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Starts 10 px above whichever is higher, the list's bottom edge or its last shown row's
		// bottom, so the finger is inside a row.
		float x = list.getWidth() / 2f, y = Math.min(list.getHeight(), list.getChildAt(list.getChildCount() - 1).getBottom()) - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 40; i++) {
			// Forty moves 10 ms apart, each 200 px further up, drag the finger 8000 px in all.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 200, 0));
		}
		// The lift comes 1600 ms after the last move at 400 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - 8000, 0));
	}

	@Test
	public void listsShowTheServersDiariesNewestFirstAndPage() throws Exception {
		String email = newEmail();
		String me = newUser(email, PW, "Mei").getString("id");
		String bo = newUser(newEmail(), PW, "Bo").getString("id");
		// Twenty-one diaries by Bo, the last with visible 0; the friends list later pages 20 of
		// them and loads the 21st on a drag.
		for (int i = 1; i <= 21; i++) {
			diary(bo, "Bo " + i, "3", i == 21 ? "0" : "1");
		}
		diary(me, "Mine", "20", "0");
		// The newest, Bo 21, gets one comment and one praise, read back below as 1 and 1 in its
		// row.
		String top = newest(bo).getString("diary_id");
		post("/SE/comment/create", "user_id", bo, "diary_id", top, "status", "nice");
		post("/SE/praise/create", "from_user_id", bo, "type", "2", "target_id", top);
		MainActivity main = login(email, PW).get();
		View tab = screen(main);
		ListView list = (ListView) tab.findViewById(R.id.diary_list);
		// no friends yet: the latest diaries come instead, without Bo's friends-only one
		waitFor(() -> list.getCount() > 2);
		assertEquals("Mine", title(list, 0));
		assertEquals("Bo 20", title(list, 1));

		// no friends' diaries: the empty-state pictures (assets) instead of the list
		ImageView empty = (ImageView) tab.findViewById(R.id.empty_f_diary);
		ImageView bottom = (ImageView) tab.findViewById(R.id.empty_f_diary_bottom);
		Drawable before = empty.getDrawable(), before2 = bottom.getDrawable();
		tab.findViewById(R.id.friends_diary).performClick();
		// The empty-state images are set after the click, so the test waits for both drawables to
		// change.
		waitFor(() -> empty.getDrawable() != before && bottom.getDrawable() != before2);
		assertTrue(empty.isShown() && bottom.isShown() && !list.isShown());

		befriend(me, bo);
		tab.findViewById(R.id.friends_diary).performClick();
		// 21 here is 20 diaries plus the footer: the first page runs from Bo 21 at row 0 to Bo 2
		// at row 19.
		waitFor(() -> list.isShown() && list.getCount() == 21);
		View row = row(list, 0);
		assertEquals("Bo", text(row, R.id.name));
		assertEquals("Bo 21", text(row, R.id.title));
		// Category 3 shows as row 2 of interest1, after a "#".
		assertEquals("#" + main.getResources().getStringArray(R.array.interest1)[2], text(row, R.id.classfy));
		// The time is expected as hours and minutes, such as "9:05".
		assertTrue(text(row, R.id.time).matches("\\d+:\\d\\d"));
		assertEquals("1", text(row, R.id.comment_count));
		assertEquals("1", text(row, R.id.shout_count));
		assertEquals("Bo 2", title(list, 19));
		scrollToEnd(list);
		// 22 is 21 diaries plus the footer, with Bo 1 the row paged in at index 20.
		waitFor(() -> list.getCount() == 22);
		assertEquals("Bo 1", title(list, 20));

		tab.findViewById(R.id.my_diary).performClick();
		// My diaries holds only my own, Mine, with none of Bo's.
		waitFor(() -> titles(list).equals(Arrays.asList("Mine")));
	}

	/** The grid shows this many pictures, each at least a fifth of the screen wide. */
	static boolean showsPictures(GridView grid, int count) {
		for (int i = 0; i < count; i++) {
			// The count is checked inside the loop, so a count of 0 passes without looking at the
			// grid. With a 720 px root, each picture needs at least 144 px.
			if (grid.getChildCount() != count || grid.getChildAt(i).getWidth() < grid.getRootView().getWidth() / 5) {
				return false;
			}
		}
		return true;
	}

	/** The app's message box shows this text. */
	static void assertDialog(MainActivity main, int message) {
		assertTrue(main.findViewById(R.id.main_dialog).isShown());
		// The box is the activity's main_dialog view, found by id, not a separate Dialog window.
		assertEquals(main.getString(message), text(main.findViewById(R.id.main_dialog), R.id.dialog_message));
	}

	/** Ticks a picture in the open picker (cell 0 is the camera). */
	static void pick(View create, int cell) throws Exception {
		GridView grid = (GridView) create.findViewById(R.id.select_pics_grid);
		waitFor(() -> grid.getChildCount() > cell);
		grid.getChildAt(cell).findViewById(R.id.chk).performClick();
	}

	@Test
	public void createADiaryWithPictures() throws Exception {
		// MediaRows answers MediaStore queries in this test; each addPicture adds a picture under
		// the cache directory.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		MediaRows.addPicture(dir);
		MediaRows.addPicture(dir);
		// the newer picture is a tall one
		ImageIO.write(new BufferedImage(20, 60, BufferedImage.TYPE_INT_RGB), "png", new File(MediaRows.paths.get(0)));
		String email = newEmail();
		String me = newUser(email, PW, "Mei").getString("id");
		MainActivity main = login(email, PW).get();
		View tab = screen(main);
		tab.findViewById(R.id.create).performClick();
		waitFor(() -> screen(main) != tab);
		View create = screen(main);
		// Send checks the title, the text and then the category, and each press shows the message
		// for the first one missing.
		create.findViewById(R.id.send).performClick();
		assertDialog(main, R.string.diary_title_tip);
		((EditText) create.findViewById(R.id.diary_title)).setText("Snow");
		create.findViewById(R.id.send).performClick();
		assertDialog(main, R.string.diary_status_tip);
		((EditText) create.findViewById(R.id.diary_content)).setText("It snowed today.");
		create.findViewById(R.id.send).performClick();
		assertDialog(main, R.string.diary_classfy_tip);
		// Closes the message box before the category picker opens.
		main.findViewById(R.id.dialog_positive).performClick();

		create.findViewById(R.id.classfy_select_ly).performClick();
		ListView right = (ListView) create.findViewById(R.id.right_list);
		// Row 1 of the right list is interest2[1], sent as category 20.
		right.performItemClick(row(right, 1), 1, 1);
		create.findViewById(R.id.OK).performClick();
		assertEquals(main.getResources().getStringArray(R.array.interest2)[1], text(create, R.id.select_classfy_name));
		// One click on the range row sets it to everyone, which is sent as publish_range 1.
		create.findViewById(R.id.visible_select_ly).performClick();
		assertEquals(main.getString(R.string.diary_all_range), text(create, R.id.rang));

		create.findViewById(R.id.pic_select_ly).performClick();
		// Ticking cells 1 and 2 selects both pictures; ticking cell 1 again below unticks it.
		pick(create, 1);
		pick(create, 2);
		create.findViewById(R.id.confirm_select).performClick();
		GridView preview = (GridView) create.findViewById(R.id.image_grid);
		waitFor(() -> showsPictures(preview, 2));
		// taking the first back leaves the second alone in the preview
		create.findViewById(R.id.pic_select_ly).performClick();
		pick(create, 1);
		create.findViewById(R.id.confirm_select).performClick();
		waitFor(() -> showsPictures(preview, 1));
		ImageView shown = (ImageView) preview.getChildAt(0).findViewById(R.id.pic);
		// The 20 × 60 picture is expected to show 30 px high, half its stored height.
		waitFor(() -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicHeight() == 30);

		// the picked picture gone before the send: the failure is told, and a second send goes
		for (String path : MediaRows.paths) {
			// Moving both files away makes the upload fail while the draft stays; they are moved
			// back before the second send.
			assertTrue(new File(path).renameTo(new File(path + ".aside")));
		}
		create.findViewById(R.id.send).performClick();
		waitFor(() -> main.getString(R.string.network_error_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!main.findViewById(R.id.loading).isShown());
		for (String path : MediaRows.paths) {
			assertTrue(new File(path + ".aside").renameTo(new File(path)));
		}
		create.findViewById(R.id.send).performClick();
		waitFor(() -> create.findViewById(R.id.toast).isShown());
		assertEquals(main.getString(R.string.diary_send_success), text(create, R.id.content));
		JSONObject sent = newest(me);
		assertEquals("Snow", sent.getString("title"));
		assertEquals("It snowed today.", sent.getString("status"));
		assertEquals("20", sent.getString("category"));
		assertEquals("1", sent.getString("publish_range"));
		// Only the one picture left ticked is sent.
		assertEquals(1, sent.getJSONArray("images").length());
		create.findViewById(R.id.confirm).performClick();
		waitFor(() -> screen(main) == tab);
		ListView list = (ListView) tab.findViewById(R.id.diary_list);
		tab.findViewById(R.id.my_diary).performClick();
		waitFor(() -> titles(list).equals(Arrays.asList("Snow")));
		// The list row holds the same first image value that the server returned.
		assertEquals(sent.getJSONArray("images").get(0), ((Diary) list.getItemAtPosition(0)).getPictures().get(0));

		// a started draft: back asks first, yes drops it
		tab.findViewById(R.id.create).performClick();
		waitFor(() -> screen(main) != tab);
		((EditText) screen(main).findViewById(R.id.diary_title)).setText("Rain");
		main.onBackPressed();
		assertDialog(main, R.string.leave_diary_create);
		main.findViewById(R.id.dialog_positive).performClick();
		waitFor(() -> screen(main) == tab);
	}

	/** A diary with pictures, sent as the app sends one. */
	static String diaryWithPictures(String user, String title, int pictures) throws Exception {
		// Content-Type is set before getOutputStream, since HttpURLConnection accepts no request
		// headers once connected.
		HttpURLConnection con = MultiPartFormOutputStream.createConnection(new URL("http://203.0.113.10/SE/diary/create"), "POST");
		con.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType());
		MultiPartFormOutputStream out = new MultiPartFormOutputStream(con.getOutputStream());
		// Name and value pairs; category 7 shows as interest1[6] on the detail screen.
		String[] fields = { "user_id", user, "title", title, "category", "7", "visible", "1", "status", title + " body" };
		for (int i = 0; i < fields.length; i += 2) {
			out.writeField(fields[i], fields[i + 1]);
		}
		for (int i = 0; i < pictures; i++) {
			File file = File.createTempFile("pic", ".png");
			// Each picture is a new 40 × 30 PNG in a temp file, sent under the same images[] name.
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
			out.writeFile("images[]", "image/png", file);
		}
		out.close();
		// Reading the response code makes the connection read the server's answer; anything but
		// 200 fails the test.
		assertEquals(200, con.getResponseCode());
		return newest(user).getString("diary_id");
	}

	static JSONObject comment(String diary, String viewer, int index) throws Exception {
		// Comments come newest first: after a new comment, index 0 is that comment.
		return post("/SE/comment_list", "diary_id", diary, "user_id", viewer).getJSONArray("data").getJSONObject(index);
	}

	@Test
	public void openADiaryCommentAndPraise() throws Exception {
		String email = newEmail();
		String me = newUser(email, PW, "Mei").getString("id");
		String bo = newUser(newEmail(), PW, "Bo").getString("id");
		// Bo's diary gets two pictures and one comment, so the detail shows two pictures and
		// Temples.
		String id = diaryWithPictures(bo, "Kyoto", 2);
		post("/SE/comment/create", "user_id", bo, "diary_id", id, "status", "Temples");
		MainActivity main = login(email, PW).get();
		View tab = screen(main);
		ListView list = (ListView) tab.findViewById(R.id.diary_list);
		// Kyoto is the only diary written, so it leads the first list shown.
		waitFor(() -> list.getCount() > 1 && title(list, 0).equals("Kyoto"));
		list.performItemClick(row(list, 0), 0, 0);
		waitFor(() -> screen(main) != tab);
		View detail = screen(main);
		assertEquals("Kyoto", text(detail, R.id.diary_title));
		assertEquals("Kyoto body", text(detail, R.id.diary_content));
		assertEquals("#" + main.getResources().getStringArray(R.array.interest1)[6], text(detail, R.id.classfy));
		ListView comments = (ListView) detail.findViewById(R.id.comment_list);
		waitFor(() -> comments.getCount() > 0);
		assertEquals("Temples", text(row(comments, 0), R.id.content));
		GridView pictures = (GridView) detail.findViewById(R.id.image_grid);
		waitFor(() -> showsPictures(pictures, 2));
		// Tapping the second picture opens the full-screen viewer at that picture, index 1.
		tap(pictures.getChildAt(1).findViewById(R.id.pic));
		assertTrue(main.findViewById(R.id.viewer).isShown());
		assertEquals(1, ((Gallery) main.findViewById(R.id.viewer_gallery)).getSelectedItemPosition());
		main.onBackPressed();

		((EditText) detail.findViewById(R.id.content)).setText("Lovely");
		detail.findViewById(R.id.message_send).performClick();
		// The count goes from 1 to 2, and the new comment takes row 0, moving Temples to row 1.
		waitFor(() -> text(detail, R.id.comment_count).equals("2"));
		assertEquals("Lovely", text(row(comments, 0), R.id.content));
		assertEquals("Lovely", comment(id, me, 0).getString("status"));

		TextView praises = (TextView) detail.findViewById(R.id.shout_count);
		// Each press toggles the praise: the count goes 0 to 1 and orange, then back to 0 and
		// grey, and the server's praises_count follows.
		detail.findViewById(R.id.shout).performClick();
		waitFor(() -> praises.getText().toString().equals("1"));
		assertEquals(PRAISED, ((TextView) detail.findViewById(R.id.shout)).getCurrentTextColor());
		assertEquals("1", newest(bo).getString("praises_count"));
		detail.findViewById(R.id.shout).performClick();
		waitFor(() -> praises.getText().toString().equals("0"));
		assertEquals(NOT_PRAISED, ((TextView) detail.findViewById(R.id.shout)).getCurrentTextColor());
		assertEquals("0", newest(bo).getString("praises_count"));

		// Row 1 is Bo's Temples comment; its own praise button toggles the same way, checked
		// against the server's isPraised and praise_num.
		TextView commentPraises = (TextView) row(comments, 1).findViewById(R.id.shout_count);
		tap(row(comments, 1).findViewById(R.id.shout));
		waitFor(() -> commentPraises.getText().toString().equals("1"));
		assertEquals(PRAISED, ((TextView) row(comments, 1).findViewById(R.id.shout)).getCurrentTextColor());
		assertTrue(comment(id, me, 1).getBoolean("isPraised"));
		tap(row(comments, 1).findViewById(R.id.shout));
		waitFor(() -> commentPraises.getText().toString().equals("0"));
		assertEquals(NOT_PRAISED, ((TextView) row(comments, 1).findViewById(R.id.shout)).getCurrentTextColor());
		assertEquals("0", comment(id, me, 1).getString("praise_num"));

		// a new name of mine reaches my comment in the open diary
		OthersTest.rename(main, "Meimei");
		OthersTest.tap(main.findViewById(R.id.tab_diary));
		// Row 0 is my Lovely comment, so it carries the new name.
		assertEquals("Meimei", text(row(comments, 0), R.id.name));

		// a comment on a diary removed meanwhile: the failure is told and the loading goes
		post("/SE/diary/delete", "id", id);
		((EditText) detail.findViewById(R.id.content)).setText("Late");
		detail.findViewById(R.id.message_send).performClick();
		waitFor(() -> main.getString(R.string.network_error_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!main.findViewById(R.id.loading).isShown());
	}

	@Test
	public void editAndDeleteMyDiary() throws Exception {
		String email = newEmail();
		String me = newUser(email, PW, "Mei").getString("id");
		// My diary with two pictures comes first, then Bo's newer one, so Latest lists Bo's first
		// and Old at index 1.
		diaryWithPictures(me, "Old", 2);
		diary(newUser(newEmail(), PW, "Bo").getString("id"), "Bo's", "3", "1");
		MainActivity main = login(email, PW).get();
		View tab = screen(main);
		ListView list = (ListView) tab.findViewById(R.id.diary_list);
		waitFor(() -> titles(list).contains("Old"));
		tab.findViewById(R.id.my_diary).performClick();
		waitFor(() -> titles(list).equals(Arrays.asList("Old")));
		// opened from Latest, with My diaries loaded
		tab.findViewById(R.id.lastest_diary).performClick();
		waitFor(() -> titles(list).indexOf("Old") == 1);
		list.performItemClick(row(list, 1), 1, 1);
		waitFor(() -> screen(main) != tab);
		View detail = screen(main);
		// On my own diary this button opens the edit screen rather than praising.
		detail.findViewById(R.id.shout).performClick();
		waitFor(() -> screen(main) != detail);
		View edit = screen(main);
		GridView pictures = (GridView) edit.findViewById(R.id.image_grid);
		// The edit screen loads the diary's two pictures.
		waitFor(() -> showsPictures(pictures, 2));
		edit.findViewById(R.id.classfy_select_ly).performClick();
		ListView right = (ListView) edit.findViewById(R.id.right_list);
		// Row 2 of the right list is interest2[2], saved as category 21.
		right.performItemClick(row(right, 2), 2, 2);
		edit.findViewById(R.id.OK).performClick();
		// a new category alone is a change to ask about
		edit.findViewById(R.id.back).performClick();
		assertDialog(main, R.string.leave_diary_create);
		// Negative keeps the edit screen open with the change.
		main.findViewById(R.id.dialog_negative).performClick();
		((EditText) edit.findViewById(R.id.diary_title)).setText("New");
		((EditText) edit.findViewById(R.id.diary_content)).setText("New body");
		// The diary was sent with visible 1; one click on the range row changes it, so it is saved
		// as publish_range 0.
		edit.findViewById(R.id.visible_select_ly).performClick();
		edit.findViewById(R.id.send).performClick();
		waitFor(() -> edit.findViewById(R.id.toast).isShown());
		edit.findViewById(R.id.confirm).performClick();
		waitFor(() -> screen(main) == detail);
		assertEquals("New", text(detail, R.id.diary_title));
		assertEquals("New body", text(detail, R.id.diary_content));
		assertEquals("#" + main.getResources().getStringArray(R.array.interest2)[2], text(detail, R.id.classfy));
		JSONObject saved = newest(me);
		assertEquals("New", saved.getString("title"));
		assertEquals("New body", saved.getString("status"));
		assertEquals("21", saved.getString("category"));
		assertEquals("0", saved.getString("publish_range"));
		main.onBackPressed();
		waitFor(() -> screen(main) == tab);
		// The list behind the detail is updated too: row 1 of Latest now reads New.
		assertEquals("New", text(row(list, 1), R.id.title));

		tab.findViewById(R.id.my_diary).performClick();
		waitFor(() -> titles(list).equals(Arrays.asList("New")));
		list.performItemClick(row(list, 0), 0, 0);
		waitFor(() -> screen(main) != tab);
		View mine = screen(main);
		// an edit the server refuses (the diary removed meanwhile) is told and not kept
		mine.findViewById(R.id.shout).performClick();
		waitFor(() -> screen(main) != mine);
		View refused = screen(main);
		((EditText) refused.findViewById(R.id.diary_title)).setText("Newer");
		// The diary is removed on the server after the edit screen opened, so the send is refused.
		post("/SE/diary/delete", "id", newest(me).getString("diary_id"));
		refused.findViewById(R.id.send).performClick();
		waitFor(() -> main.getString(R.string.network_error_msg).equals(ShadowToast.getTextOfLatestToast()));
		// The refused title doesn't reach the list.
		assertEquals("New", title(list, 0));
		main.onBackPressed();
		// Back asks about the unsaved edit; yes returns to the detail screen.
		main.findViewById(R.id.dialog_positive).performClick();
		waitFor(() -> screen(main) == mine);
		mine.findViewById(R.id.diary_content).performLongClick();
		// Long-pressing the text opens the menu dialog; its delete item asks for confirmation in
		// the toast view.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ly).performClick();
		assertTrue(mine.findViewById(R.id.toast).isShown());
		mine.findViewById(R.id.confirm).performClick();
		waitFor(() -> text(mine, R.id.detail).equals(main.getString(R.string.delete_diary_success_tip)));
		mine.findViewById(R.id.cancel).performClick();
		waitFor(() -> screen(main) == tab);
		// Both my list and the server's list are empty now.
		assertEquals(0, titles(list).size());
		assertEquals(0, post("/SE/diary_list", "user_id", me, "type", "user").getJSONArray("data").length());
		tab.findViewById(R.id.lastest_diary).performClick();
		waitFor(() -> titles(list).contains("Bo's") && !titles(list).contains("New"));
	}

	@Test
	public void anEditThatTheSystemRecreatesStillSaves() throws Exception {
		String email = newEmail();
		diary(newUser(email, PW, "Mei").getString("id"), "Draft", "3", "1");
		ActivityController<MainActivity> app = login(email, PW);
		View tab = screen(app.get());
		ListView list = (ListView) tab.findViewById(R.id.diary_list);
		waitFor(() -> titles(list).contains("Draft"));
		int at = titles(list).indexOf("Draft");
		list.performItemClick(row(list, at), at, at);
		waitFor(() -> screen(app.get()) != tab);
		// Opens the edit screen of my own diary; then the activity is destroyed and re-created.
		screen(app.get()).findViewById(R.id.shout).performClick();
		waitFor(() -> true);
		app.recreate();
		MainActivity main = app.get();
		// The edit screen comes back in the new activity and is found again through screen.
		View edit = screen(main);
		assertTrue(edit.isShown());
		((EditText) edit.findViewById(R.id.diary_title)).setText("Kept");
		edit.findViewById(R.id.send).performClick();
		waitFor(() -> edit.findViewById(R.id.toast).isShown());
		edit.findViewById(R.id.confirm).performClick();
		waitFor(() -> screen(main) != edit);
		// The screen under the edit screen, the diary's detail, shows the saved title.
		assertEquals("Kept", text(screen(main), R.id.diary_title));
	}

	@Test
	public void aDiaryRemovedBeforeItsNoticeIsOpened() throws Exception {
		String email = newEmail();
		String me = newUser(email, PW, "Mei").getString("id");
		String bo = newUser(newEmail(), PW, "Bo").getString("id");
		diary(me, "Gone", "1", "1");
		String id = newest(me).getString("diary_id");
		// Bo's comment on my diary gives me a notice to open.
		post("/SE/comment/create", "user_id", bo, "diary_id", id, "status", "nice");
		MainActivity main = login(email, PW).get();
		main.findViewById(R.id.tab_notice).performClick();
		waitFor(() -> true);
		View notices = main.noticeFragment.getView();
		notices.findViewById(R.id.comment_list).performClick();
		ListView records = (ListView) notices.findViewById(R.id.records_list);
		waitFor(() -> records.getCount() == 2);
		// The records list is measured and laid out by hand at 720 × 4000 px, so its first row
		// exists as a child to click.
		records.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		records.layout(0, 0, 720, 4000);
		// Deleted between listing and opening, so loading the diary fails.
		post("/SE/diary/delete", "id", id);
		records.performItemClick(records.getChildAt(0), 0, 0);
		waitFor(() -> main.getString(R.string.network_error_msg).equals(ShadowToast.getTextOfLatestToast()));
		// The detail screen opens under the tag notice_detail even though its diary is gone.
		View detail = main.noticeFragment.getChildFragmentManager().findFragmentByTag("notice_detail").getView();
		// nothing to praise, answer or open a menu on
		detail.findViewById(R.id.shout).performClick();
		((EditText) detail.findViewById(R.id.content)).setText("Hello?");
		detail.findViewById(R.id.message_send).performClick();
		detail.findViewById(R.id.diary_content).performLongClick();
		waitFor(() -> true);
		assertTrue(detail.isShown() && ShadowDialog.getLatestDialog() == null);
	}

	/** Searches in the diary tab's search panel; category is a row of the left list or -1. */
	static void search(View tab, String keyword, int category) throws Exception {
		// Reset comes first so that one search's keyword and category don't carry into the next.
		tab.findViewById(R.id.reset).performClick();
		((EditText) tab.findViewById(R.id.keyword)).setText(keyword);
		if (category >= 0) {
			tab.findViewById(R.id.select_category_name).performClick();
			ListView left = (ListView) tab.findViewById(R.id.left_list);
			// Category rows count from 0: in these tests, row 4 matches diaries of category 5.
			left.performItemClick(row(left, category), category, category);
			tab.findViewById(R.id.OK).performClick();
		}
		tab.findViewById(R.id.search).performClick();
	}

	@Test
	public void searchByKeywordCategoryOrBoth() throws Exception {
		String email = newEmail();
		String me = newUser(email, PW, "Mei").getString("id");
		String bo = newUser(newEmail(), PW, "Bo").getString("id");
		diary(bo, "Matcha walk", "4", "1");
		diary(bo, "Matcha cake", "5", "1");
		diary(bo, "Sushi", "5", "1");
		MainActivity main = login(email, PW).get();
		View tab = screen(main);
		ListView results = (ListView) tab.findViewById(R.id.search_diary_list);
		tab.findViewById(R.id.search_diary).performClick();
		// No keyword and no category gives a message box and no search.
		search(tab, "", -1);
		assertDialog(main, R.string.no_condition);
		// A short real wait, so that results from a search started by mistake would have time to
		// show.
		Thread.sleep(300);
		waitFor(() -> true);
		assertTrue(!results.isShown() && !tab.findViewById(R.id.no_search_value).isShown());
		main.findViewById(R.id.dialog_positive).performClick();
		search(tab, "matcha", -1);
		// Matching ignores case, and results come newest first.
		waitFor(() -> titles(results).equals(Arrays.asList("Matcha cake", "Matcha walk")));
		search(tab, "", 4);
		// Row 4 selects category 5: Sushi and Matcha cake, newest first.
		waitFor(() -> titles(results).equals(Arrays.asList("Sushi", "Matcha cake")));
		search(tab, "Matcha", 4);
		// Both conditions must hold, so only Matcha cake remains.
		waitFor(() -> titles(results).equals(Arrays.asList("Matcha cake")));
		assertTrue(results.isShown());
		// a keyword with & and spaces stays one value
		diary(bo, "Matcha & milk", "4", "1");
		search(tab, "matcha & milk", -1);
		waitFor(() -> titles(results).equals(Arrays.asList("Matcha & milk")));

		// the only result, mine, deleted: the list left with its footer alone is dragged
		diary(me, "Hojicha", "4", "1");
		search(tab, "hojicha", -1);
		waitFor(() -> titles(results).equals(Arrays.asList("Hojicha")));
		results.performItemClick(row(results, 0), 0, 0);
		waitFor(() -> screen(main) != tab);
		View mine = screen(main);
		mine.findViewById(R.id.diary_content).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ly).performClick();
		mine.findViewById(R.id.confirm).performClick();
		waitFor(() -> text(mine, R.id.detail).equals(main.getString(R.string.delete_diary_success_tip)));
		mine.findViewById(R.id.cancel).performClick();
		// One child and no titles means only the footer remains.
		waitFor(() -> screen(main) == tab && titles(results).isEmpty() && results.getChildCount() == 1);
		// Dragging a list that holds just its footer must not fail.
		scrollToEnd(results);
		waitFor(() -> true);

		// the keyword cleared, then a new name of mine
		tab.findViewById(R.id.search_close).performClick();
		OthersTest.rename(main, "Meimei");
		assertEquals("Meimei", SEApplication.getValues("nickname"));
	}

	@Test
	public void searchResultsPageAndStayAfterAPraise() throws Exception {
		String email = newEmail();
		newUser(email, PW, "Mei");
		String bo = newUser(newEmail(), PW, "Bo").getString("id");
		// 21 results: 20 on the first page, and the 21st, Kuma 1, after the drag.
		for (int i = 1; i <= 21; i++) {
			diary(bo, "Kuma " + i, "6", "1");
		}
		MainActivity main = login(email, PW).get();
		View tab = screen(main);
		ListView results = (ListView) tab.findViewById(R.id.search_diary_list);
		tab.findViewById(R.id.search_diary).performClick();
		search(tab, "kuma", -1);
		waitFor(() -> titles(results).size() == 20);
		scrollToEnd(results);
		waitFor(() -> titles(results).size() == 21);
		assertEquals("Kuma 1", title(results, 20));

		results.performItemClick(row(results, 0), 0, 0);
		waitFor(() -> screen(main) != tab);
		View detail = screen(main);
		detail.findViewById(R.id.shout).performClick();
		// The praise on the first result raises its count to 1.
		waitFor(() -> text(detail, R.id.shout_count).equals("1"));
		main.onBackPressed();
		waitFor(() -> screen(main) == tab);
		// Back on the tab, the results keep all 21 rows, and the first shows the new praise; a
		// fresh load would have cut them to 20.
		assertEquals(21, titles(results).size());
		assertEquals("Kuma 21", title(results, 0));
		assertEquals("1", ((Diary) results.getItemAtPosition(0)).getShout_count());
		// A new search starts again from the first page of 20.
		search(tab, "kuma", -1);
		waitFor(() -> titles(results).size() == 20);
	}

	@Test
	public void aUsersDiariesFromThePopup() throws Exception {
		String email = newEmail();
		newUser(email, PW, "Mei");
		String bo = newUser(newEmail(), PW, "Bo").getString("id");
		diary(bo, "Bo's first", "8", "1");
		diary(bo, "Bo's second", "8", "1");
		ActivityController<MainActivity> app = login(email, PW);
		MainActivity main = app.get();
		View tab = screen(main);
		ListView list = (ListView) tab.findViewById(R.id.diary_list);
		waitFor(() -> titles(list).contains("Bo's second"));
		// Tapping the author's name in the row opens the user info box.
		tap(row(list, titles(list).indexOf("Bo's second")).findViewById(R.id.name));
		assertEquals("Bo", text(main.findViewById(R.id.user_info_dialog), R.id.info_name));
		main.findViewById(R.id.info_diary).performClick();
		waitFor(() -> screen(main) != tab);
		View user = screen(main);
		// The title is the user's nickname followed by the diary_title string.
		assertEquals("Bo" + main.getString(R.string.diary_title), text(user, R.id.title));
		ListView diaries = (ListView) user.findViewById(R.id.diary_list);
		waitFor(() -> titles(diaries).equals(Arrays.asList("Bo's second", "Bo's first")));
		// the footer is no diary
		tap(row(diaries, 2));
		assertTrue(screen(main) == user);
		diaries.performItemClick(row(diaries, 1), 1, 1);
		waitFor(() -> screen(main) != user);
		assertEquals("Bo's first", text(screen(main), R.id.diary_title));
		main.onBackPressed();
		waitFor(() -> screen(main) == user);

		user.findViewById(R.id.my_diary).performClick();
		waitFor(() -> screen(main) == tab && titles(list).isEmpty());
		assertTrue(tab.findViewById(R.id.empty_diary).isShown());

		// a user with no diary left to show: the empty list is dragged
		tab.findViewById(R.id.lastest_diary).performClick();
		waitFor(() -> titles(list).contains("Bo's second"));
		tap(row(list, titles(list).indexOf("Bo's second")).findViewById(R.id.name));
		for (int i = 0; i < 2; i++) {
			// Both of Bo's diaries are removed after the info box opened, so his page shows only
			// its footer.
			post("/SE/diary/delete", "id", newest(bo).getString("diary_id"));
		}
		main.findViewById(R.id.info_diary).performClick();
		waitFor(() -> screen(main) != tab);
		ListView none = (ListView) screen(main).findViewById(R.id.diary_list);
		waitFor(() -> none.getChildCount() == 1 && titles(none).isEmpty());
		scrollToEnd(none);
		waitFor(() -> true);
		assertTrue(none.isShown());
		// the system re-creates the screen: the same user's page shows
		app.recreate();
		// main still refers to the old activity; it is used here only for a string.
		assertEquals("Bo" + main.getString(R.string.diary_title), text(screen(app.get()), R.id.title));
		assertTrue(screen(app.get()).isShown());
	}
}
