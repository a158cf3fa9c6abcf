/*
 * Actions behind the long-press menu items: translate, copy to the clipboard, or delete the
 * selection.
 */
package com.ixroria.xuexue.utils;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.view.TranslationDialog;

/**
 * The items of the long-press menus (MyDialog, UserDialog): each closes the menu.
 */
public class DiaryUserDefinedMenu {

	public static void translate(Dialog dialog, Context context, String text) {
		// The menu is closed before the translation dialog opens over it.
		dialog.dismiss();
		new TranslationDialog(context, text, R.style.Theme_dialog).show();
	}

	public static void copy(Dialog dialog, TextView view, Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", view.getText()));
		dialog.dismiss();
	}

	/** Removes the selected text. */
	public static void delete(Dialog dialog, EditText editText) {
		// getSelectionStart can exceed getSelectionEnd after a backward selection, so min and max
		// put them in order. With no selection both are -1, and nothing is deleted.
		int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
		int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
		if (start >= 0) {
			editText.getText().delete(start, end);
		}
		dialog.dismiss();
	}
}
