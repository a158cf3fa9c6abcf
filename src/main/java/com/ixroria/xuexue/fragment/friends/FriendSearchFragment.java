/*
 * Shows one list of choices for a friend-search filter and writes the chosen value back into the
 * owning FriendsFragment. The "type" argument picks the list and title: 1 for language levels, 2
 * for countries, 3 for age ranges. For types 1 and 3, a tap sets a label and a value field on the
 * friends screen, then pops this page off the back stack. For type 2, a tap fills and slides in a
 * second list of cities, and a city tap writes the place and its code before popping. On destroy
 * the friends screen is told to update its record.
 */
package com.ixroria.xuexue.fragment.friends;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.utils.TrackerUtils;

@SuppressLint("NewApi")
public class FriendSearchFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	RelativeLayout top;
	ImageView back;
	TextView title;
	ListView list, places;
	ArrayAdapter<String> adapter;

	DisplayMetrics dm;

	String[] array = null;
	/**
	 * Read from the "type" argument, with 0 if the key is absent; it decides both the list shown
	 * and how a tap is handled.
	 */
	int type = -1;

	String select_country = "";
	String city = "";
	/**
	 * Index of the tapped country, -1 until one is chosen; the places listener uses it to pick the
	 * city array and its code offset.
	 */
	int country_position = -1;
	String[] areas_array = null;
	String country = "";

	FriendsFragment friendsFragment;
	
	TrackerUtils tracker;
	
	int p_value = 1;
	public FriendSearchFragment() {
	}

	public FriendSearchFragment(FriendsFragment friendsFragment) {
		this.friendsFragment = friendsFragment;
		tracker = new TrackerUtils(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.friend_search_fragment,
				container, false);
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The fragment must be given an arguments bundle; without one this call would fail.
		type = getArguments().getInt("type", 0);
		// a page the system re-creates is back in the child manager of its friends screen
		if (friendsFragment == null)
			friendsFragment = (FriendsFragment) getParentFragment();
		
		// initView must run first, because initData writes to the title and list views it looks
		// up.
		initView(contactsLayout);
		initData();
		return contactsLayout;
	}

	/**
	 * 初始化数据源
	 */
	private void initData() {

		switch (type) {
		case 1:
			array = getActivity().getResources().getStringArray(
					R.array.language_level);
			title.setText(R.string.search_language_level_title);
			break;
		case 2:
			array = getActivity().getResources().getStringArray(R.array.country);
			title.setText(R.string.search_live_title);
			break;
		case 3:
			array = getActivity().getResources().getStringArray(
					R.array.age_range);
			title.setText(R.string.search_born_title);
			break;
		default:
			break;
		}

		adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.simple_list_item, array);
		list.setAdapter(adapter);
	}

	/**
	 * 初始化View
	 */
	private void initView(View layout) {

		top = (RelativeLayout) layout.findViewById(R.id.top);
		back = (ImageView) layout.findViewById(R.id.back);
		title = (TextView) layout.findViewById(R.id.title);
		list = (ListView) layout.findViewById(R.id.list);
		places = (ListView) layout.findViewById(R.id.places);

		resize();
		addListener();

	}

	/**
	 * 动态设置layout参数
	 */
	private void resize() {
		// The top bar is one twelfth of the screen height, so a 1920-pixel-tall screen gives 160
		// pixels. Both sides of the back icon are taken from the width, which keeps it square: 720
		// pixels wide gives 99.
		top.getLayoutParams().height = (int) (0.08333333333333333 * dm.heightPixels);

		back.getLayoutParams().width = (int) (dm.widthPixels * 0.1375);
		back.getLayoutParams().height = (int) (dm.widthPixels * 0.1375);
	}

	/**
	 * 添加监听器
	 */
	private void addListener() {
		back.setOnClickListener(this);

		list.setOnItemClickListener(this);
		places.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			int CHINESE = 0, JAPANESE = 1;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Chinese city codes start at 1, so position 0 is sent as "1". Japanese codes
				// start at 32, so position 4 is sent as "36".
				if (country_position == CHINESE) {
					city = getActivity().getResources().getStringArray(
							R.array.china)[position];
					friendsFragment.live_value = (position + 1) + "";
				} else if (country_position == JAPANESE) {
					city = getActivity().getResources().getStringArray(
							R.array.japan)[position];
					friendsFragment.live_value = (position + 32) + "";
				} else {
					city = getActivity().getResources().getStringArray(
							R.array.other_country)[position];
					// Cities of other countries start at code 79, so position 2 of that list is
					// sent as "81".
					friendsFragment.live_value = (position + 79) + "";
				}

				// Joins the country name saved when the country was tapped with the city,
				// separated by a space; the pop then closes the whole page, not just the places
				// list.
				friendsFragment.live.setText(select_country + " " + city);
				getFragmentManager().popBackStack();
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Country taps do not close the page; they wait for a city pick in the places list.
		if (type == 2) {
			country_position = position;
			select_country = getActivity().getResources().getStringArray(
					R.array.country)[position];
			setPlaces(position);

			places.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.animation_in);
			places.setAnimation(animation);
		} else if (type == 1) {
			friendsFragment.level.setText(array[position]);
			// Level codes are one-based, so position 0 is sent as "1".
			friendsFragment.level_value = (position + 1) + "";
			getFragmentManager().popBackStack();
		}else {
			friendsFragment.born.setText(array[position]);
			friendsFragment.age = getActivity().getResources().getStringArray(
					R.array.age)[position];
			getFragmentManager().popBackStack();
		}
	}

	private void setPlaces(int position) {
		// Only positions 0 to 2 load a city list. Any other position keeps the earlier
		// areas_array, and while that is still null the places adapter is left as it was.
		switch (position) {
		case 0:
			areas_array = getActivity().getResources().getStringArray(
					R.array.china);
			country = getActivity().getResources().getStringArray(
					R.array.country)[position];
			break;
		case 1:
			areas_array = getActivity().getResources().getStringArray(
					R.array.japan);
			country = getActivity().getResources().getStringArray(
					R.array.country)[position];
			break;
		case 2:
			areas_array = getActivity().getResources().getStringArray(
					R.array.other_country);
			country = getActivity().getResources().getStringArray(
					R.array.country)[position];
			break;

		default:
			break;
		}

		if (areas_array != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), R.layout.simple_list_item, areas_array);
			places.setAdapter(adapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The flag is cleared before popping, so a later resume does not pop again for the same
		// stored value.
		if (SEApplication.getValues("finish", false)) {
			SEApplication.saveValues("finish", false);
			getFragmentManager().popBackStack();
		}
	}
	
	@Override
	public void onDestroy() {
		// The friends screen can still be null if the page is destroyed before onCreateView looks
		// it up, so the update is skipped then.
		if (friendsFragment != null)
			friendsFragment.updateRecord();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// The first press of back hides an open city list with the out animation; only a press
			// while it is hidden leaves the page.
			if (places.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.animation_out);
				places.setAnimation(animation);
				places.setVisibility(View.GONE);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					getFragmentManager().popBackStack();
				} else {
					getFragmentManager().popBackStack();
				}
			}
			break;
		default:
			break;
		}
	}

}
