/*
 * Shows the usage rules text from a bundled asset file: the Chinese file when the stored
 * "local_lan" value is "zh", and the default file otherwise. onCreateView measures the screen, and
 * intViews then wires the back arrow, loads the text and sizes the views from the screen size.
 * When the fragment is destroyed, it calls updateRecord on the OthersFragment it was given, if
 * there is one.
 */
package com.ixroria.xuexue.fragment.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RulesFragment extends Fragment {

	private RelativeLayout top_container;
	private ImageView back;
	private TextView title, info;
	private ScrollView scroll;

	private DisplayMetrics dm;

	static final String CHINESE = "zh";

	boolean isOpen = true, isAll = true;

	private OthersFragment fragment;

	public RulesFragment() {

	}

	/**
	 * The given fragment is called back in onDestroy.
	 */
	public RulesFragment(OthersFragment fragment) {
		this.fragment = fragment;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(
				R.layout.rules_fragment, container, false);
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		intViews(contactsLayout);
		return contactsLayout;
	}

	private void intViews(View layout) {
		top_container = (RelativeLayout) layout
				.findViewById(R.id.top_container);
		title = (TextView) layout.findViewById(R.id.title);
		back = (ImageView) layout.findViewById(R.id.back);
		title.setText(R.string.use_rules);
		info = (TextView) layout.findViewById(R.id.info);
		scroll = (ScrollView) layout.findViewById(R.id.scroll);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		// The whole file is read at once while the view is being created.
		info.setText(readRulesFromFile());
		resize();
	}

	private void resize() {
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		// Set back/title size
		int back_size = (int) (widthPixels * 0.1375);
		int padding = (int) (widthPixels * 0.0234375);

		// For example, a 1920-pixel-high screen gives a 176-pixel top bar, and a 720-pixel-wide
		// screen gives a 99-pixel back button with 16-pixel padding.
		int top_h = (int) (heightPixels * 0.09166666666666666);
		back.getLayoutParams().height = back_size;
		back.getLayoutParams().width = back_size;

		top_container.getLayoutParams().height = top_h;

		info.setPadding(padding, padding, padding, padding);
		scroll.setPadding(padding, padding, padding,
				padding);
	}

	/**
	 * Appends each line with "\n", so non-empty text ends with a newline. On an IOException it
	 * returns whatever was read before the failure, which may be an empty string.
	 */
	private String readRulesFromFile() {
		String result = "";
		try {
			InputStream in;
			String lan = SEApplication.getValues("local_lan");
			if (CHINESE.equals(lan)) {
				in = getResources().getAssets().open("rules_zh.txt");
			}else{
				in = getResources().getAssets().open("rules.txt");
			}
			InputStreamReader inputReader = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(inputReader);
			String line = "";
			while ((line = br.readLine()) != null) {
				result += line + "\n";
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onDestroy() {
		// This is null when the no-argument constructor was used, and then no record update
		// happens.
		if (fragment != null) {
			fragment.updateRecord();
		}
		super.onDestroy();
	}

}
