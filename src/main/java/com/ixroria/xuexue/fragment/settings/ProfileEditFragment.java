/*
 * Edits one profile field, chosen by the integer "type" argument: 1 picks a language level, 2
 * picks a country and then an area, 3 picks a birth date, 4 edits the nickname and 5 edits the
 * description. onCreateView reads the type, initView shows and sizes the matching controls, and
 * initData fills in the title, the list items or the current text. A finished choice is written
 * both to the row's TextView on the profile screen and to a ProfileFragment setter, and then this
 * fragment pops itself off the back stack. The birth date is written out only in onDestroy, and
 * only if the picker was moved.
 */
package com.ixroria.xuexue.fragment.settings;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.utils.TrackerUtils;

import java.io.UnsupportedEncodingException;

/**
 * Profile information editing
 */
public class ProfileEditFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Passed as the last argument of MainActivity.showDialog when a nickname is rejected.
	 */
	static final int CLOSE = 4;

	LinearLayout name_ly, des_ly;
	View space;
	ImageView clear;
	EditText content;
	TextView t_space;

	LinearLayout edit_ly;
	Button edit_confirm;
	RelativeLayout top;
	ImageView back;
	TextView title;
	ListView list, places;
	DatePicker date;
	EditText name;

	private DisplayMetrics dm;

	ArrayAdapter<String> adapter;
	String[] array = null;

	TrackerUtils tracker;
	/**
	 * Set from the arguments in onCreateView before any view is set up; every branch in this class
	 * switches on it.
	 */
	int type = 0;

	/**
	 * Set by the date picker's listener; onDestroy commits the date only when this is true.
	 */
	boolean isDateChanged = false;

	/**
	 * The last value handed to profileFragment; for lists it is a numeric code kept as a string.
	 */
	String value;
	// Areas information
	String[] areas_array = null;

	/**
	 * Country name saved by setPlaces so that the area click can write "country/area".
	 */
	String country = "";

	// p_value depends on where your list begin
	int p_value = 1;

	/**
	 * Both are given by the two-argument constructor, or looked up again in onCreateView when they
	 * are null.
	 */
	ProfileFragment profileFragment;
	TextView textView;

	private InputMethodManager imm;

	public ProfileEditFragment() {
		// Do nothing
	}

	/**
	 * Used when the profile screen opens the editor itself and passes in the row whose text will
	 * show the result.
	 */
	public ProfileEditFragment(ProfileFragment f, TextView textView) {
		profileFragment = f;
		tracker = new TrackerUtils(getActivity());
		this.textView = textView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.profile_edit_fragment,
				container, false);
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// getArguments() must not be null; a missing "type" gives 0, which only shows the empty
		// edit_ly list.
		type = getArguments().getInt("type", 0);
		if (profileFragment == null) {
			// re-created by the system: the profile screen and the row of this type are found again
			profileFragment = (ProfileFragment) getFragmentManager().findFragmentByTag("profile");
			// The array is indexed by type, so type 3 finds R.id.born and type 5 finds
			// R.id.intruduction.
			textView = (TextView) profileFragment.getView().findViewById(new int[] { 0, R.id.level,
					R.id.live, R.id.born, R.id.nickname, R.id.intruduction }[type]);
		}
		initView(contactsLayout);
		initData();
		return contactsLayout;
	}

	/**
	 * Type 3 only needs a title. Types 1 and 2 load a string array into the list, and types 4 and
	 * 5 fill in the current text.
	 */
	private void initData() {
		if (type != 3) {
			// language level
			if (type == 1) {
				array = getResources().getStringArray(R.array.language_level);
				title.setText(R.string.language_level_title);
			} else if (type == 2) {
				array = getResources().getStringArray(R.array.country);
				title.setText(R.string.live_title);
			} else if (type == 4) {
				name.setText(getArguments().getString("nickname"));
				// Putting the selection at the text length moves the cursor to the end of the
				// filled-in nickname.
				name.setSelection(name.getText().toString().length());
				title.setText(R.string.profile_edit);
			} else if (type == 5) {
				content.setText(getArguments().getString("description"));
				content.setSelection(content.getText().toString().length());
				title.setText(R.string.profile_edit);
			}
			// The array stays null for types 4 and 5, so no adapter or click listener is attached
			// for them.
			if (array != null) {
				adapter = new ArrayAdapter<String>(getActivity(),
						R.layout.simple_list_item, array);
				list.setAdapter(adapter);
				list.setOnItemClickListener(this);
			}
		} else {
			title.setText(R.string.born_title);
		}
	}

	private void initView(View layout) {
		edit_ly = (LinearLayout) layout.findViewById(R.id.edit_ly);
		edit_confirm = (Button) layout.findViewById(R.id.edit_confirm);
		top = (RelativeLayout) layout.findViewById(R.id.top);
		back = (ImageView) layout.findViewById(R.id.back);
		title = (TextView) layout.findViewById(R.id.title);
		list = (ListView) layout.findViewById(R.id.list);
		date = (DatePicker) layout.findViewById(R.id.date);
		places = (ListView) layout.findViewById(R.id.places);
		name_ly = (LinearLayout) layout.findViewById(R.id.name_ly);
		space = layout.findViewById(R.id.space);
		name = (EditText) layout.findViewById(R.id.name);
		clear = (ImageView) layout.findViewById(R.id.clear);
		des_ly = (LinearLayout) layout.findViewById(R.id.des_ly);
		content = (EditText) layout.findViewById(R.id.content);
		t_space = (TextView) layout.findViewById(R.id.t_space);

		if (type == 3) {
			date.setVisibility(View.VISIBLE);
			// The month is stored zero-based, as update saves date.getMonth(), so it goes straight
			// back into init.
			int year = SEApplication.getValues("year", 0);
			int month = SEApplication.getValues("month", 0);
			int day = SEApplication.getValues("day", 0);
			date.init(year, month, day, new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					isDateChanged = true;
				}
			});
		} else if (type == 4) {
			name_ly.setVisibility(View.VISIBLE);
			edit_confirm.setVisibility(View.VISIBLE);
		} else if (type == 5) {
			des_ly.setVisibility(View.VISIBLE);
			edit_confirm.setVisibility(View.VISIBLE);
		} else {
			edit_ly.setVisibility(View.VISIBLE);
		}
		// resize runs only after every view field above is found and dm is measured, because it
		// sizes all of them.
		resize();
		addListener();
	}

	private void resize() {
		// Sizes are fractions of the screen; a 1920-pixel-high screen gives a 160-pixel top bar,
		// and a 720-pixel-wide one gives a 99-pixel back button.
		top.getLayoutParams().height = (int) (dm.heightPixels * 0.08333333333333333);
		back.getLayoutParams().width = (int) (dm.widthPixels * 0.1375);
		back.getLayoutParams().height = (int) (dm.widthPixels * 0.1375);
		clear.getLayoutParams().width = (int) (dm.widthPixels * 0.13125);
		clear.getLayoutParams().height = (int) (dm.widthPixels * 0.13125);

		space.getLayoutParams().height = (int) (dm.heightPixels * 0.0625);
		edit_confirm.getLayoutParams().width = (int) (dm.widthPixels * 0.1656250);
		edit_confirm.getLayoutParams().height = (int) (dm.widthPixels * 0.1375);
		t_space.getLayoutParams().height = (int) (dm.heightPixels * 0.052083333333333336);

		// On a 720-pixel-wide screen this gives 16 pixels left and 94 pixels right; the right
		// value uses the same fraction as the clear button's width.
		int padding = (int) (dm.widthPixels * 0.02343750);
		int padding_2 = (int) (dm.widthPixels * 0.1312500);
		name.setPadding(padding, 0, padding_2, 0);
	}

	private void addListener() {
		back.setOnClickListener(this);
		clear.setOnClickListener(this);
		name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The watcher only ever shows the clear button; it is hidden again only by a click
				// on it.
				if (!TextUtils.isEmpty(name.getText())) {
					clear.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		edit_confirm.setOnClickListener(this);
	}

	/**
	 * Formats the date as year/MM/dd with a zero-padded month and day. For example, year 1990,
	 * getMonth() 2 and day 5 give "1990/03/05". The adding of one is needed because DatePicker
	 * months are zero-based.
	 */
	private void update() {
		if (type == 3) {
			// Taking focus away lets the picker commit a value that is still being typed before it
			// is read.
			date.clearFocus();
			String month = new StringBuilder(String.valueOf(date.getMonth() + 1))
					.toString();
			String day = new StringBuilder(String.valueOf(date.getDayOfMonth()))
					.toString();
			if (month.length() == 1)
				month = "0" + month;
			if (day.length() == 1) {
				day = "0" + day;
			}
			String birth = new StringBuilder(String.valueOf(date.getYear()))
					.append("/").append(month).append("/").append(day)
					.toString();
			textView.setText(birth);
			profileFragment.setBirth(birth);
			// The raw zero-based month is saved, not the padded text, so that initView can give it
			// straight back to init.
			SEApplication.saveValues("year", date.getYear());
			SEApplication.saveValues("month", date.getMonth());
			SEApplication.saveValues("day", date.getDayOfMonth());
		}
	}

	/**
	 * Type 1 stores the one-based position, so the third level becomes "3". Type 2 opens the area
	 * list over this one.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (type == 1) {
			value = String.valueOf(position + 1);
			profileFragment.setS_lan(value);
			textView.setText(getResources().getStringArray(R.array.language_level)[position]);
			getFragmentManager().popBackStack();
		} else if (type == 2) {
			setPlaces(position);
			places.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.animation_in);
			places.setAnimation(animation);
		}
	}

	/**
	 * Area codes carry on across countries as position plus p_value: China starts at 1, Japan at
	 * 32 and other countries at 79, so the second Japan area becomes "33". Any other position
	 * keeps the previous areas_array.
	 */
	private void setPlaces(int position) {
		switch (position) {
		case 0:
			areas_array = getActivity().getResources()
					.getStringArray(R.array.china);
			country = getActivity().getResources().getStringArray(
					R.array.country)[position];
			p_value = 1;
			break;
		case 1:
			areas_array = getActivity().getResources()
					.getStringArray(R.array.japan);
			country = getActivity().getResources().getStringArray(
					R.array.country)[position];
			// Area codes continue one range across countries: position + p_value, e.g. the first
			// Japan area is 32 and the first other-country area is 79.
			p_value = 32;
			break;
		case 2:
			areas_array = getActivity().getResources().getStringArray(
					R.array.other_country);
			country = getActivity().getResources().getStringArray(
					R.array.country)[position];
			p_value = 79;
			break;

		default:
			break;
		}
		if (areas_array != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), R.layout.simple_list_item, areas_array);
			places.setAdapter(adapter);
			places.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Shown as "country/area", while only the numeric area code goes to
					// profileFragment.
					textView.setText(new StringBuilder(String.valueOf(country))
							.append("/").append(areas_array[position])
							.toString());
					value = String.valueOf(position + p_value);
					profileFragment.setLive_p(value);
					getFragmentManager().popBackStack();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The "finish" flag is cleared before popping, so it closes this editor only once.
		if (SEApplication.getValues("finish", false)) {
			SEApplication.saveValues("finish", false);
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onDestroy() {
		// The date is committed here, so leaving the screen in any way saves a changed date, and
		// an unchanged one saves nothing.
		if (type == 3 && isDateChanged) {
			update();
		}
		super.onDestroy();
	}

	private void hideKeybord() {
		// The name field's window token is used for all types, and hiding is tried only while the
		// input method is active.
		if (imm != null && imm.isActive()) {
			imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
			return;
		}
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before each click is handled.
		hideKeybord();
		switch (v.getId()) {
		case R.id.back:
			// When the area list is showing, back only slides it out and the editor stays open.
			if (places.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.animation_out);
				places.setAnimation(animation);
				places.setVisibility(View.GONE);
			} else {
				getFragmentManager().popBackStack();
			}
			break;
		case R.id.edit_confirm:
			if (type == 4) {
				value = name.getText().toString();
				try {
					// A nickname must not be empty and must be at most 16 bytes in GBK, for
					// example 8 Chinese characters at 2 bytes each or 16 ASCII letters. Showing
					// the dialog and returning keeps the editor open with its text.
					if (TextUtils.isEmpty(value) || value.getBytes("GBK").length>16) {
						((MainActivity) getActivity()).showDialog(
								R.string.close, R.string.cancel,
								R.string.nickname_err, 0, View.GONE, CLOSE);
						return;
					}
					textView.setText(value);
					profileFragment.setName(value);
					getFragmentManager().popBackStack();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (type == 5) {
				// A description is saved as typed, even when it is empty.
				value = content.getText().toString();
				textView.setText(value);
				profileFragment.setDescription(value);
				getFragmentManager().popBackStack();
			}
			break;
		case R.id.clear:
			// Emptying the text does not hide the button through the watcher, so it is hidden
			// here.
			name.setText("");
			clear.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}
}
