/*
 * Detects a downward pull on its child list. A touch that starts and ends while the list shows its
 * top, moving down far enough, calls the listener. refreshing then stays true until
 * finishRefreshing, and pulls are ignored meanwhile.
 */
package com.ixroria.xuexue.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Holds a list; pulling it down while it shows its first row asks the listener for more.
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	public interface PullToRefreshListener {
		void onRefresh();
	}

	private static final int PULL_DISTANCE = 60;

	private PullToRefreshListener listener;
	private ListView listView;
	private float downY = -1;
	private boolean refreshing;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/** id tells several refreshable views apart; this app has one. */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		this.listener = listener;
	}

	public void finishRefreshing() {
		refreshing = false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ListView) {
				// Only ListView children are watched; with several, the last one found wins.
				listView = (ListView) getChildAt(i);
				listView.setOnTouchListener(this);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// At the top means row 0 is first and not scrolled above the list's edge; an empty list
		// counts as at the top.
		boolean atTop = listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = atTop ? event.getRawY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && atTop && !refreshing && listener != null
					&& event.getRawY() - downY > PULL_DISTANCE * getResources().getDisplayMetrics().density) {
				refreshing = true;
				listener.onRefresh();
			}
			downY = -1;
			break;
		}
		// Returning false leaves the event to the list, so it still scrolls.
		return false;
	}
}
