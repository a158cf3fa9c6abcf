/*
 * Shows a text asset in a scrolling page whose back button pops it from its fragment manager. The
 * file is asset plus "_zh.txt" when the stored app language is Chinese, otherwise asset plus
 * ".txt", and subclasses set layoutId and asset to show other texts. The back button, the top bar
 * and the paddings are sized from the screen's pixel dimensions. When the page is destroyed it
 * asks the OthersFragment it was given, if any, to update its record.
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

/**
 * Shows the app introduction from an asset file, chosen by the stored app language, as PrivacyFragment
 * does; the title comes from the layout. CompanyFragment shows its own layout and text the same way.
 */
public class AppInstructionFragment extends Fragment {
	private DisplayMetrics dm;
	private ImageView back;
	private TextView info;
	private RelativeLayout top_container;
	private ScrollView scroll;
	private OthersFragment othersFragment;
	private static final String CHINESE = "zh";
	protected int layoutId = R.layout.app_instruction_fragment;
	protected String asset = "app_instruction";

	/**
	 * The no-argument constructor lets the system re-create the fragment; an instance made this
	 * way has no othersFragment.
	 */
	public AppInstructionFragment() {
	}

	public AppInstructionFragment(OthersFragment othersFragment) {
		this.othersFragment = othersFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(layoutId, container, false);
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		top_container = (RelativeLayout) layout.findViewById(R.id.top_container);
		back = (ImageView) layout.findViewById(R.id.back);
		info = (TextView) layout.findViewById(R.id.info);
		scroll = (ScrollView) layout.findViewById(R.id.scroll);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		info.setText(readFromFile());
		// Sizes scale with the screen: on a 640-pixel-wide screen the padding is 15 px and the
		// back button is 88 px square.
		int left = (int) (0.0234375 * dm.widthPixels);
		back.getLayoutParams().height = (int) (dm.widthPixels * 0.1375);
		back.getLayoutParams().width = (int) (dm.widthPixels * 0.1375);
		// For example, the top bar is 110 px on a 1200-pixel-tall screen.
		top_container.getLayoutParams().height = (int) (dm.heightPixels * 0.09166666666666666);
		info.setPadding(left, left, left, left);
		scroll.setPadding(left, left, left, left);
		return layout;
	}

	private String readFromFile() {
		String result = "";
		try {
			// "local_lan" holds the device language stored when the application started.
			InputStream input = getResources().getAssets().open(
					asset + (CHINESE.equals(SEApplication.getValues("local_lan")) ? "_zh.txt" : ".txt"));
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line keeps its newline; if opening or reading fails, the text read so far
				// is returned, or an empty string.
				result += line + "\n";
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onDestroy() {
		// Only set when the page was created through the one-argument constructor.
		if (othersFragment != null) {
			othersFragment.updateRecord();
		}
		super.onDestroy();
	}
}
