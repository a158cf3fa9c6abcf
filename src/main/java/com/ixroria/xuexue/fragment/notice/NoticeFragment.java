package com.ixroria.xuexue.fragment.notice;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.adapter.InviteNotificationAdapter;
import com.ixroria.xuexue.adapter.NoticeAdapter;
import com.ixroria.xuexue.data.InviteNotification;
import com.ixroria.xuexue.data.PraiseNotification;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.diary.DiaryDetailFragment;
import com.ixroria.xuexue.fragment.diary.UserDiaryFragment;
import com.ixroria.xuexue.utils.ErrorMessageUtil;
import com.ixroria.xuexue.utils.HttpUtils;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.ixroria.xuexue.view.AddFooter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification screen with three tabs (praise, comment, friend invites). Each tab loads in pages
 * of 20 on a background thread and hands the result to the main thread through the handler.
 */
public class NoticeFragment extends Fragment implements View.OnClickListener {

	private static final String CHINESE = "zh";

	/**
	 * DIARY_DETAIL and USER_DIARY_DETAIL select the child fragment in setTabSelection. The other
	 * three are handler message codes, kept apart from the tab codes 1 to 3, which are also sent
	 * as message codes.
	 */
	static final int DIARY_DETAIL = 1, USER_DIARY_DETAIL = 2,
			ACCEPT_SUCCESS = 4, REFUSE_SUCCESS = 5, ERROR = 6;

	static final String PRAISE_TYPE = "praise", COMMENT_TYPE = "comment";

	static final String UNREAD = "unread";

	ListView records_list, invite_records_list;
	ImageView shout, comment, invite;
	RelativeLayout top_container;

	TextView title, shout_unread, comment_unread, invite_unread;

	FragmentManager fragmentManager;

	List<PraiseNotification> notify_list = new ArrayList<PraiseNotification>();
	List<PraiseNotification> praise_list = new ArrayList<PraiseNotification>();
	List<PraiseNotification> comment_list = new ArrayList<PraiseNotification>();
	List<InviteNotification> invite_list = new ArrayList<InviteNotification>();

	private RelativeLayout footer;
	protected RelativeLayout invite_footer;

	protected int visibleItemCount; // 当前窗口总项数
	protected int visibleLastIndex; // 最后一个项

	TrackerUtils tracker;

	DisplayMetrics dm;
	DiaryDetailFragment diaryDetailFragment;
	NoticeAdapter adapter;
	InviteNotificationAdapter invite_adapter;

	InputMethodManager imm;

	User user;

	/**
	 * since_id holds the oldest loaded id and is sent as last_message_id to fetch an older page.
	 * last_id holds the newest loaded id and is sent as since_message_id to fetch newer entries.
	 * An empty string means the parameter is left out.
	 */
	String since_id = "", last_id = ""; // 最近的新ID

	FrameLayout notice_content;

	/**
	 * 1 is praise, 2 is comment and 3 is invite. The same value is sent to the handler as the
	 * message code, so the handler shows the matching list.
	 */
	int type = 1; // 刚进来默认是"ほめ"记录表

	/**
	 * Counts the loads started. The handler takes a page only from the latest: an earlier one was
	 * asked for another tab or from the same rows, so its rows would go to the wrong list or twice.
	 */
	int loads = 0;

	int diary_detail_position = -1;

	private IntentFilter intentFilter;
	private UnreadBroadcastReceive receiver;

	/**
	 * Holds the detail fragments opened from this screen. updateRecord drops them again.
	 */
	public List<Fragment> fragment_list = new ArrayList<Fragment>(); // 日记详细Fragment堆栈
	private FragmentTransaction transaction;
	private UserDiaryFragment userDiaryFragment;

	boolean isChinese = false;
	/**
	 * Set by the loader thread when the response holds at least one row. Reset by the handler
	 * after use, so each fetch starts at false.
	 */
	private boolean hasData = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.notification_fragment,
				container, false);

		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		tracker = new TrackerUtils(getActivity());

		intViews(contactsLayout);
		addListner();

		fragmentManager = getFragmentManager();

		// clearChecked runs again here so the tab images switch to the Chinese drawables before
		// the first tab is selected.
		if (CHINESE.equals(SEApplication.getValues("local_lan"))) {
			isChinese = true;
			clearChecked();
		}

		// 默认是"いいね"的
		shout.performClick();

		return contactsLayout;
	}

	/** 初始化控件 */
	private void intViews(View layout) {

		top_container = (RelativeLayout) layout
				.findViewById(R.id.top_container);
		/* 标题 */
		title = (TextView) layout.findViewById(R.id.title);
		shout = (ImageView) layout.findViewById(R.id.shout_list);
		comment = (ImageView) layout.findViewById(R.id.comment_list);
		invite = (ImageView) layout.findViewById(R.id.invite_list);
		records_list = (ListView) layout.findViewById(R.id.records_list);
		invite_records_list = (ListView) layout
				.findViewById(R.id.invite_records_list);
		notice_content = (FrameLayout) layout
				.findViewById(R.id.notification_content);

		title.setText(R.string.notice_title);

		shout_unread = (TextView) layout.findViewById(R.id.shout_unread);
		comment_unread = (TextView) layout.findViewById(R.id.comment_unread);
		invite_unread = (TextView) layout.findViewById(R.id.invite_unread);

		footer = AddFooter.addFooterView(getActivity(), dm); // 添加底部视图
		records_list.addFooterView(footer);

		// Not attached yet. The handler adds it to the invite list on the first invite load only.
		invite_footer = AddFooter.addFooterView(getActivity(), dm); // 添加底部视图

		footer.setClickable(true);

		invite_footer.setClickable(true);

		adapter = new NoticeAdapter(getActivity(), notify_list, dm, this);

		records_list.setAdapter(adapter);

		invite_adapter = new InviteNotificationAdapter(getActivity(),
				invite_list, dm, this);
		invite_records_list.setAdapter(invite_adapter);

		resize();
	}

	/**
	 * Sizes are fractions of the screen. On a 1080x1920 display: tab height 1080*3/16 = 202, shout
	 * and invite width 1080*11/32 = 371, comment width 1080*10/32 = 337, top bar 1920*11/120 =
	 * 176. The three widths add up to the full width (11+11+10 = 32/32).
	 */
	private void resize() {
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		int view_height = (int) (width * (float) 3 / 16);

		top_container.getLayoutParams().height = (int) (height * ((double) 11 / 120));
		shout.getLayoutParams().width = (int) (width * (float) 11 / 32);
		shout.getLayoutParams().height = view_height;

		invite.getLayoutParams().width = (int) (width * (float) 11 / 32);
		invite.getLayoutParams().height = view_height;
		comment.getLayoutParams().width = (int) (width * (float) 10 / 32);
		comment.getLayoutParams().height = view_height;
	}

	/** 添加事件 */
	private void addListner() {

		shout.setOnClickListener(this);
		comment.setOnClickListener(this);
		invite.setOnClickListener(this);

		records_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			/** 滑动状态改变时 */
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// With 20 data rows, the footer sits at index 20. A load starts only when the
				// footer itself is the last visible row and at least one full page is loaded.
				int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
				int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex
						&& notify_list.size() >= 20) {
					// Clearing last_id makes since_id the only paging parameter, so the next
					// request asks for entries older than the last row.
					last_id = ""; // 将最后ID置空
					// 获取最早的
					since_id = notify_list.get(notify_list.size() - 1)
							.getNotice_id();
					getNotifications();
				}
			}

			/** 滑动时 */
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleCount, int totalItemCount) {

				visibleItemCount = visibleCount;
				// Example: first visible row 12 and 9 rows visible gives 12 + 9 - 1 = 20, the
				// footer index above. Both scroll listeners write this shared field.
				visibleLastIndex = visibleItemCount + firstVisibleItem - 1;

			}
		});

		invite_records_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			/** 滑动状态改变时 */
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int itemsLastIndex = invite_adapter.getCount() - 1; // 数据集最后一项的索引
				int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex
						&& invite_list.size() >= 20) {
					last_id = ""; // 将最后ID置空
					// 获取最早的
					since_id = invite_list.get(invite_list.size() - 1).getNotify_id();
					getInviteNotice();
				}
			}

			/** 滑动时 */
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleCount, int totalItemCount) {

				visibleItemCount = visibleCount;
				visibleLastIndex = visibleItemCount + firstVisibleItem - 1;
			}
		});

		records_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				tracker.send("お知らせ(いいね) - " + "日記詳細に遷移 ");

				int n_count;

				// Only an unread row ("0") lowers the counters. It is marked "1" first, so a
				// second tap does not count it twice.
				if ("0".equals(notify_list.get(position).getUnread())
						&& type == 1) {

					notify_list.get(position).setUnread("1");

					int s_count = SEApplication.getValues("praises_count", 0) - 1;

					// The tab counter is kept at 0 or above in storage. The label still shows the
					// raw value, but it is hidden when the value is 0 or below.
					if (s_count <= 0) {
						shout_unread.setVisibility(View.GONE);

						SEApplication.saveValues("praises_count", 0);
					} else {
						SEApplication.saveValues("praises_count", s_count);
					}

					n_count = SEApplication.getValues("notice_unread", 0) - 1;
					SEApplication.saveValues("notice_unread", n_count);
					((MainActivity) getActivity()).setUnreadMain(
							SEApplication.getValues("message_unread", 0),
							SEApplication.getValues("notice_unread", 0));

					shout_unread.setText(String.valueOf(s_count));

				} else if ("0".equals(notify_list.get(position).getUnread())
						&& type == 2) {

					notify_list.get(position).setUnread("1");

					int s_count = SEApplication.getValues("comment_count", 0) - 1;

					if (s_count <= 0) {
						comment_unread.setVisibility(View.GONE);

						SEApplication.saveValues("comment_count", 0);
					} else {
						SEApplication.saveValues("comment_count", s_count);
					}

					n_count = SEApplication.getValues("notice_unread", 0) - 1;

					comment_unread
							.setText(String.valueOf(s_count));

					SEApplication.saveValues("notice_unread", n_count);

					((MainActivity) getActivity()).setUnreadMain(
							SEApplication.getValues("message_unread", 0),
							SEApplication.getValues("notice_unread", 0));

				}

				view.findViewById(R.id.father).setBackgroundColor(
						Color.parseColor("#ffffff"));

				diaryDetailFragment = null;

				// Indexes praise_list or comment_list in setTabSelection. notify_list is rebuilt
				// as an exact copy of one of them, so the positions match.
				diary_detail_position = position;

				setTabSelection(DIARY_DETAIL);
			}
		});
	}

	@SuppressLint("NewApi")
	private void setTabSelection(int index) {
		transaction = getFragmentManager().beginTransaction();

		// On API 17 and above, detail fragments go to the child manager, so they live inside this
		// fragment's own container.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			transaction = getChildFragmentManager().beginTransaction();
		}

		String diary_id = "";
		String notification_id = "";

		notice_content.setVisibility(View.VISIBLE);

		transaction.setCustomAnimations(R.anim.fragment_animation_left_in,
				R.anim.fragment_animation_left_out,
				R.anim.fragment_animation_right_in,
				R.anim.fragment_animation_right_out);

		// The user diary view needs no diary row. The position lookup runs only for the diary
		// detail.
		if (index != USER_DIARY_DETAIL) {
			if (type == 1) {
				diary_id = praise_list.get(diary_detail_position)
						.getDiary_id();

				notification_id = praise_list.get(diary_detail_position)
						.getNotice_id();

			} else {
				diary_id = comment_list.get(diary_detail_position)
						.getDiary_id();

				notification_id = comment_list.get(diary_detail_position)
						.getNotice_id();
			}
		}

		switch (index) {
		case DIARY_DETAIL:
			// Callers null the field before calling, so a new fragment is always created. If it
			// were still set, only an empty back-stack entry would be committed.
			if (diaryDetailFragment == null) {
				diaryDetailFragment = new DiaryDetailFragment(
						diary_id, notification_id,
						NoticeFragment.this);

				transaction.add(R.id.notification_content,
						diaryDetailFragment, "notice_detail");
				fragment_list.add(diaryDetailFragment);
			}
			break;
			case USER_DIARY_DETAIL:
			if (userDiaryFragment == null) {
				userDiaryFragment = new UserDiaryFragment(
						user, 1,
						NoticeFragment.this);

				transaction.add(R.id.notification_content,
						userDiaryFragment, "user_diary_notice");
				fragment_list.add(userDiaryFragment);
			}
			break;

		default:
			break;
		}
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void getNotifications() {

		// The rows are collected here and added to the tab's list in the handler, on the UI thread.
		final List<PraiseNotification> temp_list = new ArrayList<PraiseNotification>();
		// The tab and the paging direction as asked, whatever the user does while the request runs.
		final int tab = type, load = ++loads;
		final boolean newer = !TextUtils.isEmpty(last_id);

		String and = "";

		String param_type = "praise";

		if (type == 2) {
			param_type = "comment";
		}

		if (!TextUtils.isEmpty(since_id)) {
			and = "&last_message_id=" + since_id;
		}
		// When both ids are set, the newer-entries request wins because it overwrites "and".
		if (!TextUtils.isEmpty(last_id)) {
			and = "&since_message_id=" + last_id;
		}

		final String params = "?user_id=" + SEApplication.getValues("user_id")
				+ "&type=" + param_type + and;

		new Thread(new Runnable() {
			@Override
			public void run() {

				String result = new HttpUtils().httpGet("http://203.0.113.10/SE/notification/list"
						+ params);

				if (!TextUtils.isEmpty(result)) {
					if (!result.contains("error_code")) {

						try {
							JSONObject json = new JSONObject(result);

							JSONArray array = json.getJSONArray("data");

							for (int i = 0; i < array.length(); i++) {
								// 有数据
								hasData = true;
								JSONObject obj = array.getJSONObject(i);
								User from_user = getUser(obj
										.getJSONObject("from_user"));
								User to_user = getUser(obj
										.getJSONObject("to_user"));

								String notify_type = "";
								if (obj.has("type")) {
									notify_type = obj.getString("type");
								}

								PraiseNotification notification = new PraiseNotification(
										tab, obj.getString("id"),
										obj.getString("diary_id"),
										obj.getString("diary_title"),
										from_user, to_user, notify_type,
										obj.getString(UNREAD),
										obj.getString("created_at"));

								temp_list.add(notification);
							}

							// Message code equals the tab (1 or 2), with the page and whether it
							// holds newer entries. A response containing "error_code" sends 100.
							handler.sendMessageDelayed(handler.obtainMessage(tab, newer ? 1 : 0, load, temp_list), 10);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						handler.sendEmptyMessage(100);
					}
				}
				// An empty, unparsable or error response still shows the tab's loaded rows.
				handler.obtainMessage(tab, 0, load, new ArrayList<PraiseNotification>()).sendToTarget();
			}

		}).start();

	}

	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A reply that comes after the screen has gone is dropped.
			if (getActivity() == null) {
				return false;
			}

			switch (msg.what) {
			case 1:
				if (msg.arg2 != loads) {
					break;
				}
				// Newer entries (arg1 1) go to the front and older pages go to the back, so the
				// lists stay ordered newest first.
				praise_list.addAll(msg.arg1 == 1 ? 0 : praise_list.size(), (List<PraiseNotification>) msg.obj);
				records_list.setVisibility(View.VISIBLE);
				invite_records_list.setVisibility(View.GONE);
				adapter.map.clear();
				notify_list.clear();
				notify_list.addAll(praise_list);
				adapter.notifyDataSetChanged();
				// The footer is hidden only after a fetch that returned data and leaves at least
				// 20 rows. Otherwise it stays visible.
				if (notify_list.size() >= 20 && hasData) {
					footer.setVisibility(View.GONE);
				} else {
					footer.setVisibility(View.VISIBLE);
				}
				hasData = false;
				break;
			case 2:
				if (msg.arg2 != loads) {
					break;
				}
				comment_list.addAll(msg.arg1 == 1 ? 0 : comment_list.size(), (List<PraiseNotification>) msg.obj);
				records_list.setVisibility(View.VISIBLE);
				invite_records_list.setVisibility(View.GONE);
				adapter.map.clear();
				notify_list.clear();
				notify_list.addAll(comment_list);
				adapter.notifyDataSetChanged();
				if (notify_list.size() >= 20 && hasData) {
					footer.setVisibility(View.GONE);
				} else {
					footer.setVisibility(View.VISIBLE);
				}
				hasData = false;
				break;

			case 3:
				if (msg.arg2 != loads) {
					break;
				}
				invite_list.addAll(msg.arg1 == 1 ? 0 : invite_list.size(), (List<InviteNotification>) msg.obj);
				records_list.setVisibility(View.GONE);
				invite_records_list.setVisibility(View.VISIBLE);
				invite_adapter.map.clear();
				invite_adapter.notifyDataSetChanged();
				// Guard so the invite footer is attached only once across repeated loads.
				if (invite_records_list.getFooterViewsCount() == 0) {
					invite_records_list.addFooterView(invite_footer);
				}
				
				break;
			case ACCEPT_SUCCESS:
				updateInvite((InviteNotification) msg.obj);
				
				update_unread();

				break;
			case REFUSE_SUCCESS:
				updateInvite((InviteNotification) msg.obj);

				update_unread();
				break;
			case ERROR:
				// arg1 is the error code the accept or refuse thread got. A result of 0 or below
				// shows no dialog.
				int error_msg = ErrorMessageUtil.getErrorMessage(msg.arg1); // 获取错误信息
				if (error_msg > 0) {
					((MainActivity) getActivity()).showDialog(
							R.string.close, R.string.cancel,
							error_msg, 0, View.GONE, 4);
				}
				// On error the invite is still removed and the counters lowered, the same as on
				// success.
				updateInvite((InviteNotification) msg.obj);

				update_unread();
				break;
			case 100:
				Toast.makeText(getActivity(), R.string.network_error_msg, Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				break;
			}

			// Runs after every message, so the badge texts always mirror the stored counters.
			shout_unread.setText(String.valueOf(SEApplication.getValues(
					"praises_count", 0)));
			
			comment_unread.setText(String.valueOf(SEApplication.getValues(
					"comment_count", 0)));

			invite_unread.setText(String.valueOf(SEApplication.getValues(
					"invite_count", 0)));

			return false;
		}
	});

	/**
	 * Every listed field must be present, or a JSONException ends parsing of the whole response.
	 * Unread is always "0" here.
	 */
	private User getUser(JSONObject userObj) throws JSONException {

		String state = userObj.getString("state");

		User user = new User(userObj.getString("id"),
				userObj.getString("nickname"), userObj.getString("avatar"),
				userObj.getString("target_language"),
				userObj.getString("level_language"),
				userObj.getString("gender"), userObj.getString("birthday"),
				userObj.getString("address"), userObj.getString("interest"),
				userObj.getString("description"), state, "0",
				userObj.getString("temp"));

		return user;
	}

	@Override
	public void onClick(View v) {

		// A tab switch drops the older-page cursor, so the request fetches entries newer than the
		// first stored one. With an empty list, the full first page is fetched.
		since_id = ""; // 将最早ID置空

		switch (v.getId()) {
		case R.id.comment_list:
			tracker.send("お知らせ - " + "コメント");

			clearChecked();
			adapter.map.clear();
			type = 2;
			if(isChinese){
				comment.setBackgroundResource(R.drawable.zh_comment_n_click);
			}else{
				comment.setBackgroundResource(R.drawable.comment_n_click);
			}

			if (comment_list.size() > 0) {
				last_id = comment_list.get(0).getNotice_id();
			} else {
				last_id = "";
			}
			getNotifications();
			break;
		case R.id.shout_list:
			tracker.send("お知らせ - " + "いいねタブ");

			clearChecked();
			adapter.map.clear();
			type = 1;
			if(isChinese){
				shout.setBackgroundResource(R.drawable.zh_shout_click);
			}else{
				shout.setBackgroundResource(R.drawable.shout_click);
			}

			if (praise_list.size() > 0) {
				last_id = praise_list.get(0).getNotice_id();
			} else {
				last_id = "";
			}
			getNotifications();
			break;
		case R.id.invite_list:
			tracker.send("お知らせ - " + "友達申請");
			
			clearChecked();

			type = 3;
			if(isChinese){
				invite.setBackgroundResource(R.drawable.zh_invites_click);
			}else{
				invite.setBackgroundResource(R.drawable.invites_click);
			}
			if (invite_list.size() > 0) {
				last_id = invite_list.get(0).getNotify_id();
			} else {
				last_id = "";
			}
			getInviteNotice();
			break;
		}
	}

	private void getInviteNotice() {
		final List<InviteNotification> temp_list = new ArrayList<InviteNotification>();
		final int load = ++loads;
		final boolean newer = !TextUtils.isEmpty(last_id);
		String and = "";

		if (!TextUtils.isEmpty(since_id)) {
			and = "&last_message_id=" + since_id;
		}
		if (!TextUtils.isEmpty(last_id)) {
			and = "&since_message_id=" + last_id;
		}

		final String params = "?user_id=" + SEApplication.getValues("user_id")
				+ "&type=invite" + and;

		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = new HttpUtils().httpGet("http://203.0.113.10/SE/notification/list"
						+ params);

				if (!TextUtils.isEmpty(result)) {
					if(!result.contains("error_code")){
						try {
							JSONObject json = new JSONObject(result);

							JSONArray array = json.getJSONArray("data");

							// The handler puts newer entries (last_id set) at the front and older
							// pages at the back, as in the praise and comment lists. A parse
							// failure keeps the rows added so far.
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								User from_user = getUser(obj
										.getJSONObject("from_user"));
								User to_user = getUser(obj
										.getJSONObject("to_user"));

								InviteNotification notify = new InviteNotification(
										obj.getString("id"), obj.getString("info"),
										from_user, to_user,
										obj.getString("created_at"));

								temp_list.add(notify);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Sent for any response, so the invite list is shown.
				handler.obtainMessage(3, newer ? 1 : 0, load, temp_list).sendToTarget();
			}
		}).start();
	}

	/** 取消所有被选tab */
	private void clearChecked() {
		if(isChinese){
			shout.setBackgroundResource(R.drawable.zh_shout);
			comment.setBackgroundResource(R.drawable.zh_comment_n);
			invite.setBackgroundResource(R.drawable.zh_invites);
		}else{
			shout.setBackgroundResource(R.drawable.shout);
			comment.setBackgroundResource(R.drawable.comment_n);
			invite.setBackgroundResource(R.drawable.invites);
		}
	}

	/**
	 * 接收好友申请
	 * 
	 * @param position
	 */
	public void accept(int position) {
		// Sent with the reply to updateInvite, which removes this row after the request returns.
		final InviteNotification notice = invite_list.get(position);

		String from_user_id = notice.getFrom_user().getUser_id();

		String to_user_id = SEApplication.getValues("user_id");

		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("from_user_id", from_user_id));
		params.add(new BasicNameValuePair("to_user_id", to_user_id));

		new Thread(new Runnable() {

			@Override
			public void run() {

				String result = new HttpUtils().httpPost(
						"http://203.0.113.10/SE/user/friendship/accept", params);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						if (json.has("code")) {
							handler.obtainMessage(ACCEPT_SUCCESS, notice).sendToTarget();
						} else {
							handler.obtainMessage(ERROR, json.getInt("error_code"), 0, notice).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/** 更新未读数 */
	protected void update_unread() {
		// Same as the tap handling: invite_count is kept at 0 or above, and the label is hidden at
		// 0 or below.
		int i_count = SEApplication.getValues("invite_count", 0) - 1;
		if (i_count <= 0) {
			invite_unread.setVisibility(View.GONE);

			SEApplication.saveValues("invite_count", 0);
		} else {
			SEApplication.saveValues("invite_count", i_count);
		}

		invite_unread.setText(String.valueOf(i_count));

		int n_count = SEApplication.getValues("notice_unread", 0) - 1;

		SEApplication.saveValues("notice_unread", n_count);

		((MainActivity) getActivity()).setUnreadMain(
				SEApplication.getValues("message_unread", 0),
				SEApplication.getValues("notice_unread", 0));
	}

	/**
	 * 拒绝好友申请
	 * 
	 * @param position
	 */
	public void refuse(int position) {
		final InviteNotification notice = invite_list.get(position);

		String from_user_id = notice.getFrom_user().getUser_id();

		String to_user_id = SEApplication.getValues("user_id");

		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("from_user_id", from_user_id));
		params.add(new BasicNameValuePair("to_user_id", to_user_id));

		new Thread(new Runnable() {

			@Override
			public void run() {

				String result = new HttpUtils().httpPost(
						"http://203.0.113.10/SE/user/friendship/destory", params);

				if (!TextUtils.isEmpty(result)) {

					try {
						JSONObject json = new JSONObject(result);
						if (json.has("code")) {
							handler.obtainMessage(REFUSE_SUCCESS, notice).sendToTarget();
						} else {
							handler.obtainMessage(ERROR, json.getInt("error_code"), 0, notice).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/** 更新邀请记录 */
	private void updateInvite(InviteNotification notice) {
		// Removes the row the accept or refuse was for. since_id is reset so the next scroll load
		// is not based on the removed row.
		invite_list.remove(notice);
		invite_adapter.map.clear();
		since_id = "";
		invite_adapter.notifyDataSetChanged();
	}

	/** 更新记录 */
	public void updateRecord() {

		// Counts down, so a removal skips no element.
		for (int i = fragment_list.size() - 1; i >= 0; i--) {
			if (fragment_list.get(i) instanceof DiaryDetailFragment) {
				fragment_list.remove(i);
			} else if (fragment_list.get(i) instanceof UserDiaryFragment) {
				fragment_list.remove(i);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		int s_unread = SEApplication.getValues("praises_count", 0);
		int c_unread = SEApplication.getValues("comment_count", 0);
		int i_unread = SEApplication.getValues("invite_count", 0);

		if (s_unread > 0) {
			shout_unread.setText(String.valueOf(s_unread));
			shout_unread.setVisibility(View.VISIBLE);
		}

		if (c_unread > 0) {
			comment_unread.setText(String.valueOf(c_unread));
			comment_unread.setVisibility(View.VISIBLE);
		}

		if (i_unread > 0) {
			invite_unread.setText(String.valueOf(i_unread));
			invite_unread.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered here and unregistered in onStop, so broadcasts are handled only while the
		// fragment is started.
		intentFilter = new IntentFilter();
		intentFilter.addAction("notify_action");
		receiver = new UnreadBroadcastReceive();
		getActivity().registerReceiver(receiver, intentFilter);
	}

	private class UnreadBroadcastReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Sets last_id to the newest loaded id of the current tab, so the reload fetches only
			// newer entries. For an empty tab, last_id keeps its previous value.
			if (type == 2) {
				if (comment_list.size() > 0) {
					last_id = comment_list.get(0).getNotice_id();
				}
			} else if (type == 1) {
				if (praise_list.size() > 0) {
					last_id = praise_list.get(0).getNotice_id();
				}
			} else {
				if (invite_list.size() > 0) {
					last_id = invite_list.get(0).getNotify_id();
				}
			}

			if (type == 3) {
				getInviteNotice();
			} else {
				getNotifications();
			}

			String s_count = String.valueOf(SEApplication.getValues(
					"praises_count", 0));
			String c_count = String.valueOf(SEApplication.getValues(
					"comment_count", 0));
			String i_count = String.valueOf(SEApplication.getValues(
					"invite_count", 0));

			shout_unread.setText(s_count);
			comment_unread.setText(c_count);
			invite_unread.setText(i_count);

			// The badges are hidden only when the stored counter is exactly 0.
			if ("0".equals(s_count)) {
				shout_unread.setVisibility(View.GONE);
			} else {
				shout_unread.setVisibility(View.VISIBLE);
			}
			
			if ("0".equals(c_count)) {
				comment_unread.setVisibility(View.GONE);
			} else {
				comment_unread.setVisibility(View.VISIBLE);
			}
			
			if ("0".equals(i_count)) {
				invite_unread.setVisibility(View.GONE);
			} else {
				invite_unread.setVisibility(View.VISIBLE);
			}

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(receiver);
	}

	public void showUserDiaryList(User user) {
		this.user = user;

		// Cleared so setTabSelection always builds a new user diary fragment for this user.
		userDiaryFragment = null;

		// 点击时消除信息弹出框
		RelativeLayout dialog = ((MainActivity) getActivity())
				.getUserInfoDialog();
		if (dialog.getVisibility() == View.VISIBLE) {
			dialog.setVisibility(View.GONE);
		}

		setTabSelection(USER_DIARY_DETAIL);
	}

	public void getInvite() {
		invite.performClick();
	}

	public void updateMyPic() {
		if (diaryDetailFragment != null) {
			diaryDetailFragment.updateMyPic();
		}
	}

	/** 关闭日记列表Fragment时,相应标签尚未阅读数返回显示 */
	public void closeNotify(int visibility) {
		// The labels hold the counter text. An empty label leaves -1, which keeps that badge
		// hidden.
		String s_unread = shout_unread.getText().toString();
		String c_unread = comment_unread.getText().toString();
		String i_unread = invite_unread.getText().toString();
		int s_un = -1; int c_un = -1; int i_un = -1;
		
		if(!TextUtils.isEmpty(s_unread)){
			s_un = Integer.parseInt(s_unread);
		}
		
		if(!TextUtils.isEmpty(i_unread)){
			i_un = Integer.parseInt(i_unread);
		}
		
		if(!TextUtils.isEmpty(c_unread)){
			c_un = Integer.parseInt(c_unread);
		}
		
		// Any other visibility value changes nothing.
		if(visibility == View.VISIBLE){
			if(s_un > 0){
				shout_unread.setVisibility(visibility);
			}
			if(c_un > 0){
				comment_unread.setVisibility(visibility);
			}
			if(i_un > 0){
				invite_unread.setVisibility(View.VISIBLE);
			}
		}
	}

	/** 外部点击不同的标签打开 */
	public void open(int type) {
		// The codes match the tab values of the type field: 1 praise, 2 comment, 3 invite.
		switch (type) {
		case 1:
			shout.performClick();
			break;
		case 2:
			comment.performClick();
			break;
		case 3:
			invite.performClick();
			break;

		default:
			break;
		}
		
	}
}
