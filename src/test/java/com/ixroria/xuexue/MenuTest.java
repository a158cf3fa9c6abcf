/*
 * Tests the long-press menu on the text of a new diary draft. openDraft logs in a new user, opens
 * the create-diary child fragment and keeps its content EditText. menu() sets the text,
 * long-presses it, checks that a MyDialog opened and taps one item. The translation tests drive
 * TranslationDialog's engine, source and target lists through pick(), then compare the source and
 * result fields once the server has answered.
 */
package com.ixroria.xuexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixroria.xuexue.view.MyDialog;
import com.ixroria.xuexue.view.TranslationDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The long-press menu of a diary draft: copy, delete and translate. */
public class MenuTest extends ServerTest {

	MainActivity main;
	EditText content;

	@Before
	public void openDraft() throws Exception {
		String email = newEmail();
		newUser(email, "secret1", "Hana");
		main = login(email, "secret1").get();
		main.findViewById(R.id.create).performClick();
		// The create screen is added by a fragment transaction under the tag "create", so its view
		// can only be read once the tag is found.
		waitFor(() -> main.diaryFragment.getChildFragmentManager().findFragmentByTag("create") != null);
		content = (EditText) main.diaryFragment.getChildFragmentManager().findFragmentByTag("create").getView()
				.findViewById(R.id.diary_content);
	}

	/** Long-presses the draft's text and taps an item of the menu that opens. */
	private Dialog menu(String text, int item) throws Exception {
		content.setText(text);
		content.performLongClick();
		// The class check makes sure the long press opened the menu and not some other dialog.
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals(MyDialog.class, menu.getClass());
		menu.findViewById(item).performClick();
		waitFor(() -> true);
		return menu;
	}

	@Test
	public void copyPutsTheTextOnTheClipboard() throws Exception {
		Dialog menu = menu("今日は晴れ", R.id.copy);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("今日は晴れ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Copying also closes the menu.
		assertFalse(menu.isShowing());
	}

	@Test
	public void deleteRemovesTheSelectedText() throws Exception {
		Dialog menu = menu("今日は晴れ", R.id.delete_ly);
		// With no selection made, the whole text counts as selected, so the field ends empty.
		assertEquals("", content.getText().toString());
		assertFalse(menu.isShowing());
	}

	/**
	 * A bare ACTION_DOWN on the opener shows its list; idling the main looper runs the posted work
	 * that fills it; performItemClick with the adapter's own row view then picks row as the user
	 * would.
	 */
	private void pick(Dialog dialog, int opener, int list, int row) {
		dialog.findViewById(opener).dispatchTouchEvent(
				android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView view = (ListView) dialog.findViewById(list);
		view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
	}

	@Test
	public void translateShowsTheSourceAndTheResult() throws Exception {
		menu("good morning\nsee you", R.id.translate);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(TranslationDialog.class, dialog.getClass());
		// Under the first engine the source row 3 and target row 2 are picked; line checks below
		// read them as English and Japanese.
		pick(dialog, R.id.engine_name, R.id.engine_list, 0);
		pick(dialog, R.id.source_name, R.id.source_list, 3);
		pick(dialog, R.id.target_name, R.id.target_list, 2);
		TextView source = (TextView) dialog.findViewById(R.id.source_name), target = (TextView) dialog.findViewById(R.id.target_name);
		// The displayed names are in Japanese, so the expected strings are the app's Japanese
		// language names.
		pick(dialog, R.id.engine_name, R.id.engine_list, 1); // Bing's own languages: auto to English
		assertEquals("自動検出 英語", source.getText() + " " + target.getText());
		// Switching back to the first engine restores the pair picked for it rather than keeping
		// the second engine's pair.
		pick(dialog, R.id.engine_name, R.id.engine_list, 0);
		assertEquals("英語 日本語", source.getText() + " " + target.getText());
		dialog.findViewById(R.id.confirm).performClick();
		// The translation answers asynchronously; translate_complete becoming visible marks the
		// result as shown.
		waitFor(() -> dialog.findViewById(R.id.translate_complete).getVisibility() == View.VISIBLE);
		assertEquals("good morning\nsee you", ((TextView) dialog.findViewById(R.id.source_content)).getText().toString());
		// Each line is translated on its own and the line break between them is kept.
		assertEquals("[jp] good morning\n[jp] see you", ((TextView) dialog.findViewById(R.id.target_content)).getText().toString());
	}

	@Test
	public void noResultShowsTranslateErrAndEmptyTextSendsNothing() throws Exception {
		// the target stays "auto", which the service refuses
		menu("good morning", R.id.translate);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.confirm).performClick();
		waitFor(() -> dialog.findViewById(R.id.translate_complete).getVisibility() == View.VISIBLE);
		// A refused request shows the translate_err string in place of a result.
		assertEquals(main.getString(R.string.translate_err), ((TextView) dialog.findViewById(R.id.target_content)).getText().toString());

		// A dialog built straight from an empty text tests the send path without the menu.
		TranslationDialog empty = new TranslationDialog(main, "", R.style.Theme_dialog);
		empty.show();
		empty.findViewById(R.id.confirm).performClick();
		// The sleep gives a request time to return; translate_complete still being GONE afterwards
		// shows that nothing was sent or shown.
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals(View.GONE, empty.findViewById(R.id.translate_complete).getVisibility());
	}
}
