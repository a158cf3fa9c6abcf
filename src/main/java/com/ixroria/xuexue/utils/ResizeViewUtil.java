package com.ixroria.xuexue.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Makes a list inside a scrolling panel tall enough to lay out all of its rows.
 */
public class ResizeViewUtil {

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// A width spec of 0 is UNSPECIFIED, so text is not wrapped to the list's width and rows of
		// several lines come out short.
		resize(listView, 0);
	}

	/** For rows of several lines and with the list's footers: each row is measured at the list's width. */
	public static void setListViewHeightBasedOnChildrenForShowAll(ListView listView) {
		// getWidth is 0 before the list's first layout, which would measure every row at no width.
		resize(listView, View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST));
	}

	private static void resize(ListView listView, int widthSpec) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// A height spec of 0 lets each row take its full height.
			item.measure(widthSpec, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers lie between rows only: three rows of 100 with a 2 px divider give 304; an empty
		// list gives 0.
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
