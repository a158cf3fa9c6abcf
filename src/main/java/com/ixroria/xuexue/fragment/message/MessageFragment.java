/*
 * Shows the signed-in user's conversation list and opens child screens over it. getMessageList
 * fetches conversations on a background thread and hands the parsed list to handler, which appends
 * it to messages on the main thread. It then either shows the list or, when the list is empty,
 * runs getFriends to decide whether to show the empty-state images. Tapping a row, the create
 * button or showUserDiaryList goes through setTabSelection, which stacks a child fragment into
 * message_content and records it in fragment_list. A broadcast receiver, live between onStart and
 * onStop, reloads the list when the pushed unread count differs from the local sum.
 */
package com.ixroria.xuexue.fragment.message;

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
import com.ixroria.xuexue.adapter.MessageAdapter;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.diary.UserDiaryFragment;
import com.ixroria.xuexue.fragment.friends.SendMessageFragment;
import com.ixroria.xuexue.utils.HttpUtils;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.ixroria.xuexue.view.AddFooter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * These codes are shared by handler messages and setTabSelection; the handler also uses 100
	 * for a failed fetch and FRIENDS (0) for the friend check.
	 */
	static final int GET_MESSAGE = 1;
	static final int GET_MESSAGE_DETAIL = 2;
	static final int CREATE_CONVERSATION = 3;
	private static final int USER_DIARY_DETAIL = 4;

	TrackerUtils tracker;

	TextView title;
	RelativeLayout top_container;
	View top_view;
	FrameLayout message_frame;
	ListView message_list;
	ImageView create, empty_message_top, empty_message_bottom;
	MessageAdapter adapter;

	FragmentTransaction transaction;
	FragmentManager fragmentManager;

	DisplayMetrics dm;
	
	SendMessageFragment messageDetailFragment;
	SendToFragment sendToFragment;
	private UserDiaryFragment userDiaryFragment;

	/**
	 * Holds every child fragment that setTabSelection adds; updateRecord removes those of the
	 * three child types.
	 */
	public List<Fragment> fragment_list = new ArrayList<Fragment>();

	static final String CHINESE = "zh";

	/**
	 * Backs the adapter and is changed only inside handler or the receiver, because the fetch
	 * thread hands over a separate list.
	 */
	List<com.ixroria.xuexue.data.Message> messages = new ArrayList<com.ixroria.xuexue.data.Message>();

	User user, send_to;

	String since_id = "";
	String last_id = "";

	/**
	 * Read once when the fragment object is created, and used in onItemClick to tell which side of
	 * a conversation is the other user.
	 */
	String my_user_id = SEApplication.getValues("user_id");

	private IntentFilter intentFilter;
	private UnreadBroadcastReceive receiver;

	protected static final int FRIENDS = 0;

	/**
	 * Written by getFriends' worker thread and read by handler; after its false initial value it
	 * is only ever set to true.
	 */
	protected boolean hasFriend = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.message_fragment, container, false);
		// The screen size drives every size in resize and in the empty-state branch of handler, so
		// it must be read before intViews runs.
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		tracker = new TrackerUtils(getActivity());

		intViews(contactsLayout);
		addListener();
		fragmentManager = getFragmentManager();
		return contactsLayout;
	}

	private void addListener() {
		message_list.setOnItemClickListener(this);
		create.setOnClickListener(this);
	}

	private void intViews(View layout) {
		top_container = (RelativeLayout) layout.findViewById(R.id.top_container);
		title = (TextView) layout.findViewById(R.id.title);
		create = (ImageView) layout.findViewById(R.id.create);
		message_list = (ListView) layout.findViewById(R.id.message_list);
		message_frame = (FrameLayout) layout.findViewById(R.id.message_content);
		top_view = layout.findViewById(R.id.top_view);
		empty_message_top = (ImageView) layout.findViewById(R.id.empty_message_top);
		empty_message_bottom = (ImageView) layout.findViewById(R.id.empty_message_bottom);

		title.setText(R.string.message_title);

		create.setBackgroundResource(R.drawable.create_message);
		create.setVisibility(View.VISIBLE);

		// The adapter shares the messages list, so clearing or appending to messages changes what
		// it shows once notifyDataSetChanged is called.
		adapter = new MessageAdapter(getActivity(), messages, dm, this);
		message_list.setAdapter(adapter);
		getMessageList();
		resize();
	}

	/**
	 * Sizes scale with the screen: on a 720 x 1280 display the top bar is (int)(0.0916… * 1280) =
	 * 117 px, top_view is 26 px, the create button is 99 px square, and the empty images are 720 x
	 * 487 and 720 x 261.
	 */
	private void resize() {
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		top_container.getLayoutParams().height = (int) (0.09166666666666666 * height);
		top_view.getLayoutParams().height = (int) (0.020833333333333332 * height);
		create.getLayoutParams().height = (int) (width * 0.1375);
		create.getLayoutParams().width = (int) (width * 0.1375);

		empty_message_top.getLayoutParams().width = width;
		empty_message_top.getLayoutParams().height = (int) (0.6765625 * width);
		empty_message_bottom.getLayoutParams().width = width;
		empty_message_bottom.getLayoutParams().height = (int) (0.3625 * width);
	}

	private void getMessageList() {
		// read here, on the main thread, while the fragment is attached
		final String pic_tip = getResources().getString(R.string.pic_tip);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String params = "?user_id=" + SEApplication.getValues("user_id");

				HttpUtils httpUtils = new HttpUtils();
				String result = httpUtils.httpGet("http://203.0.113.1/SE/message_list" + params);

				// An empty response or any parse error posts code 100 for the network-error toast,
				// while a reply without a "data" key posts nothing.
				if (!TextUtils.isEmpty(result)) {
					JSONObject json;
					try {
						json = new JSONObject(result);
						if (json.has("data")) {
							JSONArray array = json.getJSONArray("data");
							// Built off the main thread and passed whole through the handler, so
							// messages itself is not changed from this thread.
							List<com.ixroria.xuexue.data.Message> loaded = new ArrayList<com.ixroria.xuexue.data.Message>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);

								// getUser and getJSONObject throw on any missing field, which
								// abandons the whole list and ends in the error toast.
								User from_user = getUser(object.getJSONObject("from_user"));
								User to_user = getUser(object.getJSONObject("to_user"));

								String status = object.getString("status");
								String image = "";
								// Only the first image is kept, and an empty status with an image
								// shows the localized picture tip instead: status "" with images
								// ["a.jpg"] becomes pic_tip.
								JSONArray image_array = object.getJSONArray("images");
								if (image_array.length() > 0) {
									image = image_array.getString(0);
								}
								if (TextUtils.isEmpty(status) && !TextUtils.isEmpty(image)) {
									status = pic_tip;
								}
								com.ixroria.xuexue.data.Message message = new com.ixroria.xuexue.data.Message(
										object.getString("id"), status,
										object.getString("created_at"), object.getString("unread"), image,
										from_user, to_user);
								loaded.add(message);
							}
							// Delivered 10 ms later as GET_MESSAGE, with the list as msg.obj.
							handler.sendMessageDelayed(handler.obtainMessage(GET_MESSAGE, loaded), 10);
						}
					} catch (JSONException e) {
						handler.sendEmptyMessage(100);
						e.printStackTrace();
					}
				} else {
					handler.sendEmptyMessage(100);
				}
			}
		}).start();

	}

	/**
	 * Maps the user JSON fields, in a fixed order, onto the User constructor; every key is read
	 * with getString, so a missing one throws JSONException to the caller.
	 */
	private User getUser(JSONObject userObj) throws JSONException {

		String state = userObj.getString("state");
		User user = new User(userObj.getString("user_id"), userObj.getString("nickname"), userObj.getString("avatar"),
				userObj.getString("target_language"), userObj.getString("level_language"), userObj.getString("gender"),
				userObj.getString("birthday"), userObj.getString("address"), userObj.getString("interest"),
				userObj.getString("description"), state, userObj.getString("visible"),
				userObj.getString("temp"));
		return user;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		tracker.send("メッセージ - 本文参照");

		view.findViewById(R.id.father).setBackgroundColor(Color.WHITE);

		TextView tv = (TextView) view.findViewById(R.id.unread);
		tv.setVisibility(View.GONE);
		tv.setText("0");
		// The stored total unread count drops by this conversation's count before the row is
		// zeroed, so a total of 5 with a row at "2" leaves 3, and the main badge is refreshed with
		// it. Integer.parseInt throws if the unread string is not a number.
		int m_count = SEApplication.getValues("message_unread", 0) - Integer.parseInt(messages.get(position).getUnread());
		SEApplication.saveValues("message_unread", m_count);
		((MainActivity) getActivity()).setUnreadMain(SEApplication.getValues("message_unread", 0),
				SEApplication.getValues("notice_unread", 0));

		messages.get(position).setUnread("0");

		// Cleared so that setTabSelection builds a new detail screen for this conversation instead
		// of keeping the previous one.
		messageDetailFragment = null;
		// The partner is whichever side is not the current user: to_user, unless that is
		// my_user_id, in which case from_user.
		send_to = messages.get(position).getTo_user();
		if (my_user_id.equals(send_to.getUser_id())) {
			send_to = messages.get(position).getFrom_user();
		}
		setTabSelection(GET_MESSAGE_DETAIL);
	}

	/**
	 * Opens one child screen inside message_frame. Each case adds a fragment only when its field
	 * is null, so callers null the field first to force a new one. On API 17 and later the
	 * transaction from the child fragment manager takes the place of the one begun first. Every
	 * call commits a back-stack entry, so Back removes the added child with the pop animations.
	 */
	@SuppressLint("NewApi")
	private void setTabSelection(int index) {
		transaction = getFragmentManager().beginTransaction();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			transaction = getChildFragmentManager().beginTransaction();
		}
		message_frame.setVisibility(View.VISIBLE);
		transaction.setCustomAnimations(R.anim.fragment_animation_left_in, R.anim.fragment_animation_left_out,
				R.anim.fragment_animation_right_in, R.anim.fragment_animation_right_out);
		switch (index) {
		case GET_MESSAGE_DETAIL:
			if (messageDetailFragment == null && send_to != null) {
				messageDetailFragment = new SendMessageFragment(send_to, this);
				transaction.add(R.id.message_content, messageDetailFragment, "message_detail");
				fragment_list.add(messageDetailFragment);
			}
			break;
		case CREATE_CONVERSATION:
			if (sendToFragment == null) {
				sendToFragment = new SendToFragment(this);
				transaction.add(R.id.message_content, sendToFragment, "message_create");
				fragment_list.add(sendToFragment);
			}
			break;
		case USER_DIARY_DETAIL:
			if (userDiaryFragment == null) {
				// Uses the user stored by showUserDiaryList.
				userDiaryFragment = new UserDiaryFragment(user, 1, this);
				transaction.add(R.id.message_content, userDiaryFragment, "user_diary_message");
				fragment_list.add(userDiaryFragment);
			}
			break;
		}
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, so the worker threads post
	 * here to change views and the messages list.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GET_MESSAGE:
				// the loaded conversations join the list here, on the main thread
				messages.addAll((List<com.ixroria.xuexue.data.Message>) msg.obj);
				if (messages.size() > 0) {
					message_list.setVisibility(View.VISIBLE);
					empty_message_top.setVisibility(View.GONE);
					empty_message_bottom.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					// The footer is added only once, however many times the list is reloaded.
					if (message_list.getFooterViewsCount() == 0) {
						RelativeLayout footer = AddFooter.addFooterView(getActivity(), dm);
						footer.setClickable(true);
						message_list.addFooterView(footer);
					}
				} else {
					// no messages yet: check friends to decide whether to show the empty hint
					getFriends();
				}
				break;
			case 100:
				Toast.makeText(getActivity(), R.string.network_error_msg, Toast.LENGTH_SHORT).show();
				break;
			case FRIENDS:
				// hasFriend stays false only when the friend reply was an empty array, so the
				// empty-state images appear just for a user with no conversations and no friends.
				if (!hasFriend) {
					message_list.setVisibility(View.GONE);
					empty_message_top.setVisibility(View.VISIBLE);
					empty_message_bottom.setVisibility(View.VISIBLE);
					String empty_message_top_path = "assets://empty_message.png";
					String empty_message_bottom_path = "assets://empty_message_bottom.png";
					// A stored local language of "zh" selects the Chinese images; any other value
					// keeps the default assets.
					if (CHINESE.equals(SEApplication.getValues("local_lan"))) {
						empty_message_top_path = "assets://zh_empty_message_top.png";
						empty_message_bottom_path = "assets://zh_empty_message_bottom.png";
					}
					empty_message_top.getLayoutParams().width = dm.widthPixels;
					empty_message_top.getLayoutParams().height = (int) (0.6765625 * dm.widthPixels);
					empty_message_bottom.getLayoutParams().width = dm.widthPixels;
					empty_message_bottom.getLayoutParams().height = (int) (0.3625 * dm.widthPixels);
					ImageLoader.getInstance().displayImage(empty_message_top_path, empty_message_top);
					ImageLoader.getInstance().displayImage(empty_message_bottom_path, empty_message_bottom);
				}
				break;
			default:
				break;
			}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// here.
			return false;
		}
	});

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create:
			tracker.send("メッセージ - 新規作成");
			// Nulled so that a new recipient picker is built on each tap.
			sendToFragment = null;
			setTabSelection(CREATE_CONVERSATION);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered on every start and unregistered in onStop, so broadcasts reload the list only
		// while the fragment is started.
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.anhuioss.se.action.message");
		receiver = new UnreadBroadcastReceive();
		getActivity().registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Stores the user for the USER_DIARY_DETAIL case, and hides the activity's user-info dialog if
	 * it is showing, before the diary screen opens.
	 */
	public void showUserDiaryList(User user) {
		this.user = user;
		userDiaryFragment = null;
		RelativeLayout dialog = ((MainActivity) getActivity()).getUserInfoDialog();
		if (dialog.getVisibility() == View.VISIBLE) {
			dialog.setVisibility(View.GONE);
		}
		setTabSelection(USER_DIARY_DETAIL);
	}

	/**
	 * FRIENDS is posted only for a non-empty reply, and a parse error posts nothing, so in those
	 * cases the empty-state images stay hidden.
	 */
	private void getFriends() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String params = "?user_id=" + SEApplication.getValues("user_id") + "&type=friend";
				HttpUtils httpUtils = new HttpUtils();
				String result = httpUtils.httpGet("http://203.0.113.1/SE/user_list" + params);
				try {
					if (!TextUtils.isEmpty(result)) {
						JSONArray object = new JSONArray(result);
						if (object.length() > 0) {
							hasFriend = true;
						}
						handler.sendEmptyMessage(FRIENDS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void updateMyPic() {
		if (messageDetailFragment != null) {
			messageDetailFragment.updateMyPic();
		}
	}

	/**
	 * Walks from the end so that removing an entry does not shift the ones still to be checked;
	 * entries of all three child types are removed.
	 */
	public void updateRecord() {
		for (int i = fragment_list.size() - 1; i >= 0; i--) {
			if (fragment_list.get(i) instanceof SendMessageFragment) {
				fragment_list.remove(i);
			} else if (fragment_list.get(i) instanceof SendToFragment) {
				fragment_list.remove(i);
			} else if (fragment_list.get(i) instanceof UserDiaryFragment) {
				fragment_list.remove(i);
			}
		}
	}
	
	// reloads the message list when the broadcast unread count differs from the local one
	private class UnreadBroadcastReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int count = intent.getIntExtra("count", 0);
			int countAll = 0;
			// Sums the unread strings of the loaded conversations: rows "2" and "1" give 3, so a
			// broadcast count of 3 changes nothing while a count of 5 triggers a reload.
			for (int i = 0; i < messages.size(); i++) {
				countAll += Integer.parseInt(messages.get(i).getUnread());
			}
			
			if (countAll != count) {
				// The list and the adapter's map are emptied and redrawn before the refetch,
				// because getMessageList appends rather than replaces.
				messages.clear();
				adapter.map.clear();
				adapter.notifyDataSetChanged();
				getMessageList();
			}
		}
	}
}
