/*
 * Lets the user pick one registration value and saves it in SEApplication's preferences under a
 * register_ key. Type 1 saves the tapped level's 1-based position and finishes. Type 2 opens a
 * second list with the areas of the tapped country, then saves the area's position offset by that
 * country's first code. Type 3 edits a date that onPause saves, but only if it was changed. The
 * back button and the back key close the area list first, then the screen.
 */
package com.ixroria.xuexue.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;

import java.util.Locale;

/**
 * The registration pickers, started with extra "type": 1 language level, 2 residence (a country,
 * then an area), 3 birthday. The choice is saved for RegisterInfoActivity, which reads it back on
 * resume. ProfileEditFragment is the same picker for the profile.
 */
public class EditInfoActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	ListView list, places;
	DatePicker date;
	int type;
	// the first address code of the chosen country's areas: 1 China, 32 Japan, 79 other countries
	int p_value = 1;
	boolean isDateChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_info);
		type = getIntent().getIntExtra("type", 0);
		TextView title = (TextView) findViewById(R.id.title);
		list = (ListView) findViewById(R.id.list);
		places = (ListView) findViewById(R.id.places);
		date = (DatePicker) findViewById(R.id.date);
		((ImageView) findViewById(R.id.back)).setOnClickListener(this);
		if (type == 3) {
			title.setText(R.string.born_title);
			list.setVisibility(View.GONE);
			date.setVisibility(View.VISIBLE);
			// Starts at the last saved date, else at year 1990, month 0 and day 1; DatePicker
			// counts months from 0.
			date.init(SEApplication.getValues("register_year", 1990), SEApplication.getValues("register_month", 0),
					SEApplication.getValues("register_day", 1), new DatePicker.OnDateChangedListener() {
						@Override
						public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							isDateChanged = true;
						}
					});
		} else {
			title.setText(type == 1 ? R.string.language_level_title : R.string.live_title);
			list.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item,
					getResources().getStringArray(type == 1 ? R.array.language_level : R.array.country)));
			list.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (type == 1) {
			// The first row stores "1".
			SEApplication.saveValues("register_level_language", String.valueOf(position + 1));
			finish();
		} else {
			int[] arrays = { R.array.china, R.array.japan, R.array.other_country };
			int[] firsts = { 1, 32, 79 };
			// arrays and firsts are indexed by the tapped country row, so their order must follow
			// R.array.country.
			p_value = firsts[position];
			places.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item,
					getResources().getStringArray(arrays[position])));
			places.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Code = area row + first code: row 2 under Japan saves "34".
					SEApplication.saveValues("register_address", String.valueOf(position + p_value));
					finish();
				}
			});
			places.setVisibility(View.VISIBLE);
			places.setAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_in));
		}
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// An open area list closes first, returning to the country list.
		if (places.getVisibility() == View.VISIBLE) {
			places.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		// saved here, before RegisterInfoActivity resumes and reads it
		if (type == 3 && isDateChanged) {
			// clearFocus commits a value still being typed into the picker before it is read.
			date.clearFocus();
			SEApplication.saveValues("register_birthday",
					String.format(Locale.US, "%04d/%02d/%02d", date.getYear(), date.getMonth() + 1, date.getDayOfMonth()));
			SEApplication.saveValues("register_year", date.getYear());
			SEApplication.saveValues("register_month", date.getMonth());
			SEApplication.saveValues("register_day", date.getDayOfMonth());
		}
		super.onPause();
	}
}
