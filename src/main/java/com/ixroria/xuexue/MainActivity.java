package com.ixroria.xuexue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The screen after login, with its bottom tab bar: 0 diary, 1 friends, 2 messages, 3 notices,
 * 4 others.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	public int current_fragement_index = 0;

	private TextView[] tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("isExit", false)) {
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		tabs = new TextView[] { (TextView) findViewById(R.id.tab_diary), (TextView) findViewById(R.id.tab_friends),
				(TextView) findViewById(R.id.tab_message), (TextView) findViewById(R.id.tab_notice),
				(TextView) findViewById(R.id.tab_others) };
		for (TextView tab : tabs) {
			tab.setOnClickListener(this);
		}
		setTabSelection(0);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == v) {
				setTabSelection(i);
			}
		}
	}

	private void setTabSelection(int index) {
		current_fragement_index = index;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == index);
		}
	}
}
