/*
 * Builds the "others" settings menu: six tappable rows, a title bar and a content frame, all sized
 * from the screen's pixel dimensions. Tapping a row logs a tracker event and pushes a new page
 * fragment into the frame through one fragment transaction that has slide animations and a
 * back-stack entry. Each page is created with a reference to this fragment and is recorded in
 * fragment_list. updateRecord clears those records, and the privacy page calls it when it is
 * destroyed. Row label sizes come from the saved font_size preference and are applied when the
 * view is created and again on every resume.
 */
package com.ixroria.xuexue.fragment.settings;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.utils.FontSizeGet;
import com.ixroria.xuexue.utils.TrackerUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class OthersFragment extends Fragment implements View.OnClickListener {

	// *****************初始化部分**********************
	RelativeLayout top_container;
	TextView title;
	View top_view;
	View middle_view;
	RelativeLayout profile_edit;
	RelativeLayout settings;
	RelativeLayout privacy;
	RelativeLayout use_rules;
	RelativeLayout product_introduction;
	RelativeLayout company;
	FrameLayout content;
	TextView p_font, s_font, a_font, u_font, r_font, c_font;

	FragmentManager fragmentManager;// 管理fragment
	FragmentTransaction transaction;

	ProfileFragment profileFragment;
	SettingsFragment settingsFragment;
	PrivacyFragment privacyFragment;
	RulesFragment rulesFragment;
	AppInstructionFragment instructionFragment;
	CompanyFragment companyFragment;
	DisplayMetrics dm;
	TrackerUtils tracker;
	/**
	 * Grows by one entry on every row tap, because onClick forces a new page each time, and is
	 * trimmed by updateRecord.
	 */
	public List<Fragment> fragment_list = new ArrayList<Fragment>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.others_fragment,
				container, false);
		// Screen metrics must be read before intViews, because resize inside it derives every
		// height and padding from dm.
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		tracker = new TrackerUtils(getActivity());

		intViews(contactsLayout);
		addListner();
		// setTabSelection depends on this field being set, and it is reached only through the row
		// click listeners attached above.
		fragmentManager = getFragmentManager();
		return contactsLayout;
	}

	private void addListner() {
		profile_edit.setOnClickListener(this);
		settings.setOnClickListener(this);
		privacy.setOnClickListener(this);
		use_rules.setOnClickListener(this);
		product_introduction.setOnClickListener(this);
		company.setOnClickListener(this);
	}

	private void intViews(View layout) {
		top_container = (RelativeLayout) layout
				.findViewById(R.id.top_container);
		title = (TextView) layout.findViewById(R.id.title);
		top_view = layout.findViewById(R.id.top_view);
		middle_view = layout.findViewById(R.id.middle_view);

		profile_edit = (RelativeLayout) layout
				.findViewById(R.id.profile_edit);
		settings = (RelativeLayout) layout.findViewById(R.id.settings);
		privacy = (RelativeLayout) layout.findViewById(R.id.privacy);
		use_rules = (RelativeLayout) layout.findViewById(R.id.use_rules);
		product_introduction = (RelativeLayout) layout
				.findViewById(R.id.product_introduction);
		company = (RelativeLayout) layout.findViewById(R.id.company);
		content = (FrameLayout) layout.findViewById(R.id.others_content);
		
		p_font = (TextView) layout.findViewById(R.id.p_font);
		s_font = (TextView) layout.findViewById(R.id.s_font);
		a_font = (TextView) layout.findViewById(R.id.a_font);
		u_font = (TextView) layout.findViewById(R.id.u_font);
		r_font = (TextView) layout.findViewById(R.id.r_font);
		c_font = (TextView) layout.findViewById(R.id.c_font);

		title.setText(R.string.others);
		// The position defaults to 1 when no font_size value is stored. The list-info size set
		// here is replaced in onResume by the detail-info size for the same position.
		int position = SEApplication.getValues("font_size", 1);
		setTextSize(FontSizeGet.listInfoSize(position));
		resize();
	}

	@SuppressWarnings("deprecation")
	private void resize() {
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Heights scale with screen height and the left inset scales with width. On a 720x1280
		// screen, item_h = (int)(0.08333 * 1280) = 106, top_h = 26, left = 16, and the title bar
		// is 117 pixels tall.
		int item_h = (int) (0.08333333333333333 * height);
		int left = (int) (0.0234375 * width);
		int top_h = (int) (height * 0.020833333333333332);
		top_container.getLayoutParams().height = (int) (0.09166666666666666* height);
		top_view.getLayoutParams().height = top_h;
		middle_view.getLayoutParams().height = top_h;
		profile_edit.getLayoutParams().height = item_h;
		settings.getLayoutParams().height = item_h;
		privacy.getLayoutParams().height = item_h;
		use_rules.getLayoutParams().height = item_h;
		product_introduction.getLayoutParams().height = item_h;
		company.getLayoutParams().height = item_h;
		// Only the left inset is computed, and this call also sets the top, right and bottom
		// padding from the layout to 0.
		profile_edit.setPadding(left, 0, 0, 0);
		settings.setPadding(left, 0, 0, 0);
		privacy.setPadding(left, 0, 0, 0);
		use_rules.setPadding(left, 0, 0, 0);
		product_introduction.setPadding(left, 0, 0, 0);
		company.setPadding(left, 0, 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_edit:
			tracker.send("その他 - プロフィール編集");
			// Clearing the cached page first makes the null check in setTabSelection pass. As a
			// result, every tap creates and adds a new instance and pushes another back-stack
			// entry, even when that page is already showing.
			profileFragment = null;
			setTabSelection(0);
			break;
		case R.id.settings:
			tracker.send("その他 - 設定");
			settingsFragment = null;
			setTabSelection(1);
			break;
		case R.id.privacy:
			tracker.send("その他 - プライバシーポリシー");
			privacyFragment = null;
			setTabSelection(2);
			break;
		case R.id.use_rules:
			tracker.send("その他 - 利用規約");
			rulesFragment = null;
			setTabSelection(3);
			break;
		case R.id.product_introduction:
			tracker.send("その他 - このアプリについて");
			instructionFragment = null;
			setTabSelection(4);
			break;
		case R.id.company:
			tracker.send("その他 - 運営会社");
			companyFragment = null;
			setTabSelection(5);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置选中
	 * 
	 * @param index
	 *            0表示个人资料，1表示设置，2表示隐私政策，3表示利用规约，4表示产品介绍，5表示运营公司。
	 */
	private void setTabSelection(int index) {
		// From API 17, this transaction is replaced by one from the child fragment manager, so
		// pages live in this fragment's own back stack. Below API 17, the activity-level manager
		// is used.
		transaction = fragmentManager.beginTransaction();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			transaction = getChildFragmentManager().beginTransaction();
		}
		content.setVisibility(View.VISIBLE);
		// The first two animations play when the page is added. The last two play when this entry
		// is popped, for example by the page's back button.
		transaction.setCustomAnimations(R.anim.fragment_animation_left_in,
				R.anim.fragment_animation_left_out,
				R.anim.fragment_animation_right_in,
				R.anim.fragment_animation_right_out);
		
		switch (index) {
		case 0:
			if (profileFragment == null) {
				profileFragment = new ProfileFragment(this);
				// Using add rather than replace keeps earlier pages in the frame under the new
				// one. The tag identifies the page within the manager.
				transaction.add(R.id.others_content, profileFragment,
						"profile");
				fragment_list.add(profileFragment);
			}
			break;
		case 1:
			if (settingsFragment == null) {
				settingsFragment = new SettingsFragment(this);
				transaction.add(R.id.others_content, settingsFragment,
						"settings");
				fragment_list.add(settingsFragment);
			}

			break;
		case 2:
			if (privacyFragment == null) {
				privacyFragment = new PrivacyFragment(this);
				transaction.add(R.id.others_content, privacyFragment, "privacy");
				fragment_list.add(privacyFragment);
			}
			break;
		case 3:
			if (rulesFragment == null) {
				rulesFragment = new RulesFragment(this);
				transaction.add(R.id.others_content, rulesFragment, "rules");
				fragment_list.add(rulesFragment);
			}
			break;
		case 4:
			if (instructionFragment == null) {
				instructionFragment = new AppInstructionFragment(this);
				transaction.add(R.id.others_content, instructionFragment,
						"product");
				fragment_list.add(instructionFragment);
			}
			break;
		case 5:
			if (companyFragment == null) {
				companyFragment = new CompanyFragment(this);
				transaction.add(R.id.others_content, companyFragment, "company");
				fragment_list.add(companyFragment);
			}
			break;
		// An index outside 0..5 adds nothing, yet the empty transaction is still pushed to the
		// back stack below.
		default:
			break;
		}
		// The back-stack entry has no name, so one back press or popBackStack call undoes exactly
		// this add and reveals whatever was under it.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Applies one size to all six row labels. TextView.setTextSize(float) treats the value as
	 * scaled pixels.
	 */
	public void setTextSize(int fontSize) {
		p_font.setTextSize(fontSize);
		s_font.setTextSize(fontSize);
		a_font.setTextSize(fontSize);
		u_font.setTextSize(fontSize);
		r_font.setTextSize(fontSize);
		c_font.setTextSize(fontSize);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The size is reread on every resume, so a font_size changed while this fragment was
		// paused takes effect on return.
		int position = SEApplication.getValues("font_size", 1);
		int fontSize = FontSizeGet.detailInfoSize(position);
		setTextSize(fontSize);
	}

	/**
	 * Removes every entry that is one of the six page types and leaves any other entries. When the
	 * privacy page calls this from onDestroy, it empties the record of all pages, not only the
	 * privacy one.
	 */
	public void updateRecord() {
		// iterate backwards so removals don't skip the following entry
		for (int i = fragment_list.size() - 1; i >= 0; i--) {
			if (fragment_list.get(i) instanceof ProfileFragment) {
				fragment_list.remove(i);
			} else if (fragment_list.get(i) instanceof PrivacyFragment) {
				fragment_list.remove(i);
			} else if (fragment_list.get(i) instanceof SettingsFragment) {
				fragment_list.remove(i);
			} else if (fragment_list.get(i) instanceof AppInstructionFragment) {
				fragment_list.remove(i);
			} else if (fragment_list.get(i) instanceof RulesFragment) {
				fragment_list.remove(i);
			} else if (fragment_list.get(i) instanceof CompanyFragment) {
				fragment_list.remove(i);
			}
		}
	}
}
