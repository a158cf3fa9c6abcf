/*
 * Shows the privacy policy page: a title bar with a back button, and a scrollable text read from a
 * bundled asset chosen by the stored language. The back button pops the hosting manager's back
 * stack. When the page is destroyed, it asks the OthersFragment that created it to clear its page
 * records.
 */
package com.ixroria.xuexue.fragment.settings;

import android.annotation.SuppressLint;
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

public class PrivacyFragment extends Fragment {
	private DisplayMetrics dm;
	private ImageView back;
	private TextView title,info;
	private RelativeLayout top_container;
	boolean isOpen = true;
	boolean isAll = true;
	private OthersFragment othersFragment;
	private ScrollView scroll;
	private static final String CHINESE ="zh";

	/**
	 * The framework recreates fragments through this constructor, which leaves othersFragment
	 * null; onDestroy checks for that case.
	 */
	public PrivacyFragment() {
	}
	public PrivacyFragment(OthersFragment othersFragment) {
		this.othersFragment = othersFragment;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.privacy_fragment,
				container, false);
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		intViews(contactsLayout);
		return contactsLayout;
	}

	@SuppressLint("NewApi")
	private void intViews(View layout) {
		top_container =(RelativeLayout) layout.findViewById(R.id.top_container);
		title = (TextView) layout.findViewById(R.id.title);
		back = (ImageView) layout.findViewById(R.id.back);
		title.setText(R.string.privacy_policy);
		info = (TextView)  layout.findViewById(R.id.info);
		scroll = (ScrollView) layout.findViewById(R.id.scroll);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For a nested page, getFragmentManager returns the parent's child manager, so
				// this pops the entry that OthersFragment pushed when opening this page.
				getFragmentManager().popBackStack();
			}
		});
		info.setText(readRulesFromFile());	
		resize();
	}

	private void resize() {
		int width=dm.widthPixels;
		int height = dm.heightPixels;
		int left = (int) (0.0234375*width);
		// The back icon is a square whose side follows screen width. On a 720-pixel-wide screen it
		// is (int)(720 * 0.1375) = 99 pixels, and the text gets 16 pixels of padding on every
		// side.
		back.getLayoutParams().height=(int) (width*0.1375);
		back.getLayoutParams().width=(int) (width*0.1375);
		top_container.getLayoutParams().height = (int) (height * 0.09166666666666666);
		info.setPadding(left, left, left, left);
		scroll.setPadding(left, left, left, left);
	}
	private String readRulesFromFile() {
		String result = "";
		try {
			String lan = SEApplication.getValues("local_lan");
			InputStream input;
			// Only the exact value "zh" selects the Chinese text. A null or any other language
			// value falls back to privacy.txt.
			if (CHINESE.equals(lan)) {
				input = getResources().getAssets().open("privacy_zh.txt");
			}else {
				input = getResources().getAssets().open("privacy.txt");
			}
			InputStreamReader inputReader = new InputStreamReader(input);
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			// Every line, the last one included, gets a trailing newline. On an IOException, the
			// text read so far is returned, and it may be empty.
			while ((line = bufReader.readLine()) != null)
				result += line + "\n";
			bufReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void onDestroy() {
		// This runs before super.onDestroy and clears all page records in OthersFragment, not only
		// this page's entry.
		if (othersFragment != null) {
			othersFragment.updateRecord();
		}
		super.onDestroy();
	}
}
