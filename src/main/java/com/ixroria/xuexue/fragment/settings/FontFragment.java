package com.ixroria.xuexue.fragment.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;

/**
 * Picks the text size: the rows of R.array.font_size (0 big, 1 middle, 2 small, as FontSizeGet
 * reads them). A choice is saved as "font_size" and shown by the settings screen at once.
 */
public class FontFragment extends Fragment implements AdapterView.OnItemClickListener {

	private SettingsFragment settingsFragment;
	private ListView list;

	/**
	 * For the system's re-creation; settingsFragment is then null and comes back from the target
	 * fragment in onCreateView.
	 */
	public FontFragment() {
	}

	/** size is the settings screen's size label, which settingsFragment.setTextSize sets. */
	public FontFragment(SettingsFragment settingsFragment, TextView size) {
		this.settingsFragment = settingsFragment;
		// kept for the system, which re-creates the page through the constructor without arguments
		setTargetFragment(settingsFragment, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.font_fragment, container, false);
		// Null after a re-creation; the target set in the other constructor survives it.
		if (settingsFragment == null)
			settingsFragment = (SettingsFragment) getTargetFragment();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		ImageView back = (ImageView) layout.findViewById(R.id.back);
		// Back is 13.75% of the screen width square, the top bar 9.17% of its height: 99 px and
		// 117 px on 720×1280.
		back.getLayoutParams().height = (int) (dm.widthPixels * 0.1375);
		back.getLayoutParams().width = (int) (dm.widthPixels * 0.1375);
		((RelativeLayout) layout.findViewById(R.id.top)).getLayoutParams().height = (int) (dm.heightPixels * 0.09166666666666666);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		list = (ListView) layout.findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item,
				getResources().getStringArray(R.array.font_size)));
		list.setOnItemClickListener(this);
		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position is stored as is, so the rows of R.array.font_size must keep the order
		// that FontSizeGet reads.
		SEApplication.saveValues("font_size", position);
		// Null when the page has neither a settings screen nor a target; the size is saved all the
		// same.
		if (settingsFragment != null) {
			settingsFragment.setTextSize();
		}
		getFragmentManager().popBackStack();
	}
}
