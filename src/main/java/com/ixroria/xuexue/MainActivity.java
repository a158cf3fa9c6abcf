/*
 * Runs the signed-in main screen: five tab fragments are created on first use and switched by hide
 * and show in one container, with overlays that every tab shares (user card, friend request box,
 * message dialog, cover, loading, picture viewer). Server calls run on worker threads through post
 * or onResume's count request and report back through handler. The handler then updates the
 * badges, the stored values and the open fragments on the UI thread. Tab fragments carry tags "0"
 * to "4" so a re-created activity finds them again, and the selected index is saved under "tab".
 * Values shared with other screens, such as user_id, the block list and the unread counts, live in
 * SEApplication's preferences.
 */
package com.ixroria.xuexue;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroria.xuexue.adapter.GalleryAdapter;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.diary.DiaryCreateFragment;
import com.ixroria.xuexue.fragment.diary.DiaryDetailFragment;
import com.ixroria.xuexue.fragment.diary.DiaryFragment;
import com.ixroria.xuexue.fragment.diary.UserDiaryFragment;
import com.ixroria.xuexue.fragment.friends.FriendsFragment;
import com.ixroria.xuexue.fragment.friends.SendMessageFragment;
import com.ixroria.xuexue.fragment.message.MessageFragment;
import com.ixroria.xuexue.fragment.message.SendToFragment;
import com.ixroria.xuexue.fragment.notice.NoticeFragment;
import com.ixroria.xuexue.fragment.settings.BlockListFragment;
import com.ixroria.xuexue.fragment.settings.OthersFragment;
import com.ixroria.xuexue.utils.GetAddress;
import com.ixroria.xuexue.utils.GetCategory;
import com.ixroria.xuexue.utils.HttpUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The screen after login: the bottom tab bar (0 diary, 1 friends, 2 messages, 3 notices, 4 others)
 * and what the tabs' screens share: the user popup, the friend request box, the message dialog,
 * the cover over the tab bar, the loading overlay and the full-screen picture viewer.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Base of every request URL; paths such as "notification/count" are appended straight after
	 * it, so it ends with a slash.
	 */
	static final String SERVER = "http://203.0.113.10/SE/";
	/**
	 * Message codes for handler; code 100, sent by post when an answer lacks "code" or can't be
	 * parsed, shows the network error toast.
	 */
	static final int REQUEST_SENT = 1;
	static final int FRIEND_REMOVED = 2;
	static final int USER_BLOCKED = 3;
	static final int COUNTS = 4;
	static final int QUIT = 5;
	static final int UNBLOCKED = 6;

	/**
	 * Index of the shown tab, 0 to 4; it decides which fragment handles info_diary and the back
	 * key, and it is saved across re-creation.
	 */
	public int current_fragement_index = 0;
	public DiaryFragment diaryFragment;
	public DiaryCreateFragment in_diary_create, in_friend_create, in_message_create, in_notice_create;
	FriendsFragment friendsFragment;
	MessageFragment messageFragment;
	NoticeFragment noticeFragment;
	OthersFragment othersFragment;
	BlockListFragment blockListFragment;
	NoticeFragment inviteNoticeFragment;
	/**
	 * The open diary editor that dialog type 5 discards; it is set by setDiaryCreateDropFragment
	 * and cleared once popped.
	 */
	DiaryCreateFragment dropFragment;

	private TextView[] tabs;
	private TextView message_badge, notice_badge;
	private View cover, loading, request_dialog, main_dialog, viewer;
	private RelativeLayout user_info_dialog;
	private ImageView info_pic, viewer_image;
	private TextView info_name, info_detail, info_language, info_live, info_interest, info_description;
	private View info_diary, info_add, info_remove, info_block;
	private TextView request_name, dialog_message, dialog_detail, dialog_positive, dialog_negative;
	private EditText request_text;
	private Gallery viewer_gallery;
	/**
	 * What main_dialog's positive button does, as set by showDialog.
	 */
	private int dialog_type;
	/**
	 * info_user is the user on the card, request_user the target of the friend request box, and
	 * relieve_user the one set_tip_view asks to unblock; onClick reads each of them later.
	 */
	private User info_user, request_user, relieve_user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A launch carrying isExit closes the activity at once, before any layout is set.
		if (getIntent().getBooleanExtra("isExit", false)) {
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		tabs = new TextView[] { (TextView) findViewById(R.id.tab_diary), (TextView) findViewById(R.id.tab_friends),
				(TextView) findViewById(R.id.tab_message), (TextView) findViewById(R.id.tab_notice),
				(TextView) findViewById(R.id.tab_others) };
		message_badge = (TextView) findViewById(R.id.message_badge);
		notice_badge = (TextView) findViewById(R.id.notice_badge);
		cover = findViewById(R.id.cover);
		loading = findViewById(R.id.loading);
		user_info_dialog = (RelativeLayout) findViewById(R.id.user_info_dialog);
		info_pic = (ImageView) findViewById(R.id.info_pic);
		info_name = (TextView) findViewById(R.id.info_name);
		info_detail = (TextView) findViewById(R.id.info_detail);
		info_language = (TextView) findViewById(R.id.info_language);
		info_live = (TextView) findViewById(R.id.info_live);
		info_interest = (TextView) findViewById(R.id.info_interest);
		info_description = (TextView) findViewById(R.id.info_description);
		info_diary = findViewById(R.id.info_diary);
		info_add = findViewById(R.id.info_add);
		info_remove = findViewById(R.id.info_remove);
		info_block = findViewById(R.id.info_block);
		request_dialog = findViewById(R.id.request_dialog);
		request_name = (TextView) findViewById(R.id.request_name);
		request_text = (EditText) findViewById(R.id.request_text);
		main_dialog = findViewById(R.id.main_dialog);
		dialog_message = (TextView) findViewById(R.id.dialog_message);
		dialog_detail = (TextView) findViewById(R.id.dialog_detail);
		dialog_positive = (TextView) findViewById(R.id.dialog_positive);
		dialog_negative = (TextView) findViewById(R.id.dialog_negative);
		viewer = findViewById(R.id.viewer);
		viewer_gallery = (Gallery) findViewById(R.id.viewer_gallery);
		viewer_image = (ImageView) findViewById(R.id.viewer_image);
		// Every clickable view goes to onClick, which tells tabs apart by identity and the rest by
		// id.
		for (View v : new View[] { tabs[0], tabs[1], tabs[2], tabs[3], tabs[4], user_info_dialog, info_diary, info_add,
				info_remove, info_block, findViewById(R.id.request_cancel), findViewById(R.id.request_send),
				dialog_positive, dialog_negative, viewer, viewer_image }) {
			v.setOnClickListener(this);
		}
		// Tapping any gallery picture closes the viewer, like tapping its background.
		viewer_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				viewer.setVisibility(View.GONE);
			}
		});
		if (savedInstanceState != null) {
			// the system re-created the screen: its restored tabs are taken up again
			FragmentManager manager = getFragmentManager();
			// These are the tags setTabSelection gives when it adds a tab, so the restored
			// instances are reused instead of a second copy being added.
			diaryFragment = (DiaryFragment) manager.findFragmentByTag("0");
			friendsFragment = (FriendsFragment) manager.findFragmentByTag("1");
			messageFragment = (MessageFragment) manager.findFragmentByTag("2");
			noticeFragment = (NoticeFragment) manager.findFragmentByTag("3");
			othersFragment = (OthersFragment) manager.findFragmentByTag("4");
		}
		// A fresh start shows the diary tab; a re-created screen returns to the saved "tab" index.
		setTabSelection(savedInstanceState == null ? 0 : savedInstanceState.getInt("tab"));
		// the users I blocked, whose diaries don't open, as the block list loads them
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BlockListFragment.load();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Run here rather than in onCreate so that the restored fragments' views and their parent
		// frames exist.
		if (savedInstanceState != null)
			showFrames(getFragmentManager());
	}

	/** Shows the frames that hold the restored pages, as opening a page shows its frame. */
	private static void showFrames(FragmentManager manager) {
		// Recurses into each fragment's child manager so that the frames of nested pages are shown
		// too.
		for (Fragment f : manager.getFragments()) {
			if (f.getView() != null && f.getView().getParent() instanceof View)
				((View) f.getView().getParent()).setVisibility(View.VISIBLE);
			showFrames(f.getChildFragmentManager());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back to select the same tab again.
		outState.putInt("tab", current_fragement_index);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the unread counts, each time the app comes to the front
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An answer without "code" is dropped and a parse failure is only printed, so in
				// both cases the badges keep their old values.
				String result = new HttpUtils().httpGet(SERVER + "notification/count?user_id=" + SEApplication.getValues("user_id"));
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("code")) {
						handler.obtainMessage(COUNTS, json).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Built on the UI thread together with the activity, so messages sent from post's worker
	 * threads are handled here on the UI thread.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_SENT:
				request_dialog.setVisibility(View.GONE);
				Toast.makeText(MainActivity.this, R.string.request_sent, Toast.LENGTH_SHORT).show();
				break;
			case USER_BLOCKED: // and then as a removed friend
				String ids = SEApplication.getValues("block_list");
				// Appends the id to the comma-joined list: an empty list with "7" gives "7", and
				// "3" with "7" gives "3,7".
				SEApplication.saveValues("block_list", TextUtils.isEmpty(ids) ? (String) msg.obj : ids + "," + msg.obj);
			case FRIEND_REMOVED:
				removeFriend((String) msg.obj);
				break;
			case COUNTS:
				JSONObject json = (JSONObject) msg.obj;
				// Each count is stored so that closeNotify and other screens can read it later;
				// optInt stores 0 for a key the answer lacks.
				for (String key : new String[] { "message_unread", "notice_unread", "praises_count", "comment_count", "invite_count" }) {
					SEApplication.saveValues(key, json.optInt(key));
				}
				setUnreadMain(json.optInt("message_unread"), json.optInt("notice_unread"));
				// These broadcasts tell listening screens that the counts changed.
				sendBroadcast(new Intent("com.anhuioss.se.action.message").putExtra("count", json.optInt("message_unread")));
				sendBroadcast(new Intent("notify_action"));
				break;
			case QUIT:
				logout();
				break;
			case UNBLOCKED:
				// Splits the list, drops the first entry equal to the id and joins it again:
				// "3,7,9" without "7" gives "3,9".
				List<String> blocked = new ArrayList<String>(Arrays.asList(SEApplication.getValues("block_list").split(",")));
				blocked.remove(msg.obj);
				SEApplication.saveValues("block_list", TextUtils.join(",", blocked));
				if (blockListFragment != null) {
					blockListFragment.refresh();
				}
				break;
			case 100:
				Toast.makeText(MainActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
				break;
			}
			// Returning false lets Handler's own handleMessage run afterwards, which does nothing
			// for this handler.
			return false;
		}
	});

	/** Posts to the server; a answer with "code" sends what with obj to the handler. */
	private void post(final String path, final int what, final Object obj, final String... pairs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// pairs alternates keys and values, so it must have an even length; ("user_id",
				// me) becomes one pair.
				for (int i = 0; i < pairs.length; i += 2) {
					params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
				}
				String result = new HttpUtils().httpPost(SERVER + path, params);
				try {
					// Any answer that carries "code" counts as success whatever its value;
					// anything else, including a body that can't be parsed, becomes message 100.
					handler.obtainMessage(new JSONObject(result).has("code") ? what : 100, obj).sendToTarget();
				} catch (Exception e) {
					handler.sendEmptyMessage(100);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// Tabs are matched by identity before the id switch; their ids are not among its cases, so
		// a tab click does only this.
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == v) {
				setTabSelection(i);
			}
		}
		// My id, sent as from_user_id with each request below.
		String me = SEApplication.getValues("user_id");
		switch (v.getId()) {
		case R.id.user_info_dialog:
			user_info_dialog.setVisibility(View.GONE);
			break;
		case R.id.info_diary:
			// The shown tab opens the list in its own page stack; on tab 4 nothing happens, and
			// showUserInfo hides this button there.
			if (current_fragement_index == 0) {
				diaryFragment.showUserDiaryList(info_user);
			} else if (current_fragement_index == 1) {
				friendsFragment.showUserDiaryList(info_user);
			} else if (current_fragement_index == 2) {
				messageFragment.showUserDiaryList(info_user);
			} else if (current_fragement_index == 3) {
				noticeFragment.showUserDiaryList(info_user);
			}
			break;
		case R.id.info_add:
			user_info_dialog.setVisibility(View.GONE);
			add_friend_in_message(info_user);
			break;
		case R.id.info_remove:
			// The card stays open until removeFriend, run by the handler on success, hides it.
			post("user/friendship/destory", FRIEND_REMOVED, info_user.getUser_id(), "from_user_id", me, "to_user_id",
					info_user.getUser_id());
			break;
		case R.id.info_block:
			post("user/block/create", USER_BLOCKED, info_user.getUser_id(), "from_user_id", me, "to_user_id",
					info_user.getUser_id());
			break;
		case R.id.request_cancel:
			request_dialog.setVisibility(View.GONE);
			break;
		case R.id.request_send:
			post("user/friendship/create", REQUEST_SENT, null, "from_user_id", me, "to_user_id",
					request_user.getUser_id(), "info", request_text.getText().toString());
			break;
		case R.id.dialog_negative:
			main_dialog.setVisibility(View.GONE);
			break;
		case R.id.dialog_positive:
			main_dialog.setVisibility(View.GONE);
			// Type 4 and any other value only close the dialog.
			if (dialog_type == 0) {
				logout();
			} else if (dialog_type == 1) {
				post("user/destroy", QUIT, null, "user_id", me);
			} else if (dialog_type == 2) {
				post("user/block/destroy", UNBLOCKED, relieve_user.getUser_id(), "from_user_id", me, "to_user_id",
						relieve_user.getUser_id());
			} else if (dialog_type == 5 && dropFragment != null) {
				// Pops the editor from the manager that holds it, then clears the reference, so a
				// later type 5 does nothing until a new editor is set.
				dropFragment.getFragmentManager().popBackStack();
				dropFragment = null;
				showCover(false);
			}
			break;
		case R.id.viewer:
		case R.id.viewer_image:
			viewer.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Maps an index to its tab field; the result is null for a tab not yet created and for any
	 * index outside 0 to 4.
	 */
	private Fragment tab(int index) {
		switch (index) {
		case 0:
			return diaryFragment;
		case 1:
			return friendsFragment;
		case 2:
			return messageFragment;
		case 3:
			return noticeFragment;
		case 4:
			return othersFragment;
		}
		return null;
	}

	/**
	 * Hides every created tab and shows the chosen one, creating and adding it on first use, all
	 * in one transaction. For example, the first tap on tab 2 hides tab 0, then creates
	 * messageFragment and adds it under tag "2".
	 */
	private void setTabSelection(int index) {
		current_fragement_index = index;
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == index);
			if (tab(i) != null) {
				transaction.hide(tab(i));
			}
		}
		if (tab(index) != null) {
			transaction.show(tab(index));
		} else {
			if (index == 0) {
				diaryFragment = new DiaryFragment();
			} else if (index == 1) {
				friendsFragment = new FriendsFragment();
			} else if (index == 2) {
				messageFragment = new MessageFragment();
			} else if (index == 3) {
				noticeFragment = new NoticeFragment();
			} else if (index == 4) {
				othersFragment = new OthersFragment();
			}
			if (tab(index) != null) {
				// The tag lets onCreate find this fragment again after re-creation.
				transaction.add(R.id.main_content, tab(index), index + "");
			}
		}
		transaction.commit();
	}

	/** Takes a removed or blocked user off the friend lists and their diaries off the diary lists. */
	private void removeFriend(String user_id) {
		user_info_dialog.setVisibility(View.GONE);
		diaryFragment.removeFriendDiarys(user_id);
		if (friendsFragment != null) {
			friendsFragment.removeFriends(user_id);
		}
		// Only tabs 0 to 3 are searched; their child stacks may hold a user's diary list or a
		// recipient picker that still shows the user.
		for (int i = 0; i < 4; i++) {
			if (tab(i) != null) {
				for (Fragment f : tab(i).getChildFragmentManager().getFragments()) {
					if (f instanceof UserDiaryFragment) {
						((UserDiaryFragment) f).removeFriendDiarys(user_id);
					} else if (f instanceof SendToFragment) {
						((SendToFragment) f).removeFriends(user_id);
					}
				}
			}
		}
	}

	private void logout() {
		// Clears the stored login; CLEAR_TOP closes the activities above an existing
		// LoginActivity.
		SEApplication.saveValues("password", "");
		SEApplication.saveValues("user_id", "");
		SEApplication.saveValues("avatar", "");
		startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back closes the topmost overlay first, in this order, before it touches the tab's page
		// stack or leaves the screen.
		if (viewer.getVisibility() == View.VISIBLE) {
			viewer.setVisibility(View.GONE);
		} else if (user_info_dialog.getVisibility() == View.VISIBLE) {
			user_info_dialog.setVisibility(View.GONE);
		} else if (request_dialog.getVisibility() == View.VISIBLE) {
			request_dialog.setVisibility(View.GONE);
		} else if (main_dialog.getVisibility() == View.VISIBLE) {
			main_dialog.setVisibility(View.GONE);
		} else if (cover.getVisibility() == View.VISIBLE) {
			showCover(false);
		} else if (tab(current_fragement_index) != null
				&& tab(current_fragement_index).getChildFragmentManager().getBackStackEntryCount() > 0) {
			// the tab's top child screen closes as its own back button would
			FragmentManager manager = tab(current_fragement_index).getChildFragmentManager();
			List<Fragment> added = manager.getFragments();
			// The last added child is taken as the top page; editor, detail and diary list pages
			// run their own back handler instead of a plain pop.
			Fragment top = added.get(added.size() - 1);
			if (top instanceof DiaryCreateFragment) {
				((DiaryCreateFragment) top).perOnclick();
			} else if (top instanceof DiaryDetailFragment) {
				((DiaryDetailFragment) top).perOnclick();
			} else if (top instanceof UserDiaryFragment) {
				((UserDiaryFragment) top).perOnclick();
			} else if (!(top instanceof SendMessageFragment && ((SendMessageFragment) top).hide())) {
				manager.popBackStack();
			}
		} else {
			super.onBackPressed();
		}
	}

	public void loading(int visibility) {
		loading.setVisibility(visibility);
	}

	public void showCover(boolean show) {
		cover.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * A message box. type 0 logs out, 1 quits and 2 unblocks set_tip_view's user on the positive
	 * button, 5 discards the editor given to setDiaryCreateDropFragment; 4 only closes. detail 0
	 * shows no detail text.
	 */
	public void showDialog(int positive, int negative, int message, int detail, int negativeVisibility, int type) {
		dialog_positive.setText(positive);
		dialog_negative.setText(negative);
		dialog_negative.setVisibility(negativeVisibility);
		dialog_message.setText(message);
		// detail 0 means no resource, so the view is hidden instead of being given id 0.
		dialog_detail.setVisibility(detail == 0 ? View.GONE : View.VISIBLE);
		if (detail != 0) {
			dialog_detail.setText(detail);
		}
		dialog_type = type;
		main_dialog.setVisibility(View.VISIBLE);
	}

	public void setDiaryCreateDropFragment(DiaryCreateFragment fragment) {
		dropFragment = fragment;
	}

	public RelativeLayout getUserInfoDialog() {
		return user_info_dialog;
	}

	public void showUserInfo(User user) {
		info_user = user;
		// The default picture goes in first so a reused card never shows the previous user's
		// picture while the new one loads or when there is none.
		info_pic.setImageResource(R.drawable.default_user);
		if (!TextUtils.isEmpty(user.getUser_pic())) {
			ImageLoader.getInstance().displayImage(user.getUser_pic(), info_pic);
		}
		info_name.setText(user.getName());
		// The text is male for "male", empty when the gender is unset, and female for any other
		// value.
		String detail = "male".equals(user.getGender()) ? getString(R.string.male)
				: TextUtils.isEmpty(user.getGender()) ? "" : getString(R.string.female);
		String birthday = user.getBirthday();
		if (birthday != null && birthday.matches("\\d{4}/\\d{2}/\\d{2}")) {
			Calendar now = Calendar.getInstance();
			// Age is the year difference, less one while this year's birthday is still ahead:
			// month*100+day now, for example 310, is compared with the birthday's month and day
			// read as one number, for example "05"+"20" = 520.
			int age = now.get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
			if ((now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) < Integer
					.parseInt(birthday.substring(5, 7) + birthday.substring(8))) {
				age--;
			}
			detail += "/" + age + getString(R.string.age);
		}
		info_detail.setText(detail);
		// A study language of "1" shows Chinese; anything else shows Japanese.
		String language = getString(R.string.study_title) + getString("1".equals(user.getStudy_language()) ? R.string.chinese : R.string.japanese);
		String[] levels = getResources().getStringArray(R.array.language_level);
		// The level is 1-based into language_level, so "3" shows levels[2]; values above the
		// array's length add nothing.
		if (TextUtils.isDigitsOnly(user.getLanguage_level()) && !TextUtils.isEmpty(user.getLanguage_level())
				&& Integer.parseInt(user.getLanguage_level()) <= levels.length) {
			language += " / " + levels[Integer.parseInt(user.getLanguage_level()) - 1];
		}
		info_language.setText(language);
		// A numeric live_country is turned into a place name by GetAddress; any other value leaves
		// the line empty.
		info_live.setText(TextUtils.isDigitsOnly(user.getLive_country()) && !TextUtils.isEmpty(user.getLive_country())
				? getString(R.string.profile_live_title) + GetAddress.getAddress(this, Integer.parseInt(user.getLive_country())) : "");
		String interests = "";
		// Everything except digits and commas is stripped, so "[3, 7]" gives ids 3 and 7; empty
		// pieces are skipped.
		for (String id : user.getInterests().replaceAll("[^0-9,]", "").split(",")) {
			if (!id.isEmpty()) {
				interests += " " + GetCategory.getCategory(this, id);
			}
		}
		info_interest.setText(interests.trim());
		info_description.setText(user.getDescription());
		boolean me = SEApplication.getValues("user_id").equals(user.getUser_id());
		// State "2" is treated as an existing friendship.
		boolean friend = "2".equals(user.getState());
		// The diary button shows only on tabs 0 to 3, where onClick can open the list.
		info_diary.setVisibility(current_fragement_index < 4 ? View.VISIBLE : View.GONE);
		// Add shows for strangers, while remove and block show only for friends; my own card shows
		// none of the three.
		info_add.setVisibility(!me && !friend ? View.VISIBLE : View.GONE);
		info_remove.setVisibility(!me && friend ? View.VISIBLE : View.GONE);
		info_block.setVisibility(!me && friend ? View.VISIBLE : View.GONE);
		user_info_dialog.setVisibility(View.VISIBLE);
	}

	public void fromOthersToMyFriendsDiary(int fromType) {
		// Selecting tab 0 first creates diaryFragment if needed and makes the chosen list visible.
		setTabSelection(0);
		diaryFragment.myFriendsDiary();
	}

	public void fromOthersToMyDiary(int fromType) {
		setTabSelection(0);
		diaryFragment.myDiary();
	}

	public void fromOthersToLastestDiary(int fromType) {
		setTabSelection(0);
		diaryFragment.lastestDiary();
	}

	public void fromOthersToSearchDiary(int fromType) {
		setTabSelection(0);
		diaryFragment.searchDiary();
	}

	/** The badges of the messages and notices tabs, unless notices are turned off. */
	public void setUnreadMain(int messageUnread, int noticeUnread) {
		// A badge shows only when notices are on (on by default) and its count is positive; the
		// text is set either way.
		boolean open = SEApplication.getValues("notify_open", true);
		message_badge.setText(String.valueOf(messageUnread));
		message_badge.setVisibility(open && messageUnread > 0 ? View.VISIBLE : View.GONE);
		notice_badge.setText(String.valueOf(noticeUnread));
		notice_badge.setVisibility(open && noticeUnread > 0 ? View.VISIBLE : View.GONE);
	}

	/** Shows (View.VISIBLE) or hides the unread badges, the notice tab's own ones too. */
	public void closeNotify(int visibility) {
		// Uses the counts stored when COUNTS was handled, not fresh ones.
		message_badge.setVisibility(visibility == View.VISIBLE && SEApplication.getValues("message_unread", 0) > 0 ? View.VISIBLE : View.GONE);
		notice_badge.setVisibility(visibility == View.VISIBLE && SEApplication.getValues("notice_unread", 0) > 0 ? View.VISIBLE : View.GONE);
		if (noticeFragment != null) {
			noticeFragment.closeNotify(visibility);
		}
	}

	/** The block list to refresh after an unblock. */
	public void setReleiveObject(BlockListFragment fragment) {
		blockListFragment = fragment;
	}

	/** Asks before unblocking the user. */
	public void set_tip_view(User user) {
		relieve_user = user;
		// Type 2 makes the positive button unblock relieve_user, and detail 0 hides the detail
		// line.
		showDialog(R.string.settings_relieve, R.string.cancel, R.string.relieve_tip, 0, View.VISIBLE, 2);
	}

	public void setInviteNotificationObject(NoticeFragment fragment) {
		inviteNoticeFragment = fragment;
	}

	/** The friend request box: a message to send with the request. */
	public void add_friend_in_message(User user) {
		request_user = user;
		request_name.setText(user.getName());
		// Clears any text left from an earlier request.
		request_text.setText("");
		request_dialog.setVisibility(View.VISIBLE);
	}

	public void diary_pics_show(List<String> pics, int index) {
		// The gallery and the single image are never shown together; this shows the gallery over
		// pics, starting at index.
		viewer_image.setVisibility(View.GONE);
		viewer_gallery.setVisibility(View.VISIBLE);
		viewer_gallery.setAdapter(new GalleryAdapter(this, pics));
		viewer_gallery.setSelection(index);
		viewer.setVisibility(View.VISIBLE);
	}

	public void msg_pic_show(String url) {
		// A single picture by URL, with the gallery hidden.
		viewer_gallery.setVisibility(View.GONE);
		viewer_image.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(url, viewer_image);
		viewer.setVisibility(View.VISIBLE);
	}

	/** After my picture or name changed: the screens that show them take the new ones. */
	public void updateMyInfo() {
		diaryFragment.updateMyPic();
		if (messageFragment != null) {
			messageFragment.updateMyPic();
		}
		if (noticeFragment != null) {
			noticeFragment.updateMyPic();
		}
	}
}
