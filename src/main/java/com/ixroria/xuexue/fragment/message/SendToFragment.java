/*
 * Lets the user pick a friend to start a conversation with. getFriends loads the friend list on a
 * background thread. The handler stores that list in temp_list, and search_friends copies the
 * names containing the typed text into list, which FriendAdapter shows. sendMessage opens a
 * SendMessageFragment for the chosen user inside send_to_content, using the fragment manager that
 * holds this screen. When it is destroyed, the fragment calls the owning MessageFragment's
 * updateRecord.
 */
package com.ixroria.xuexue.fragment.message;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.adapter.FriendAdapter;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.friends.SendMessageFragment;
import com.ixroria.xuexue.utils.HttpUtils;
import com.ixroria.xuexue.utils.TrackerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendToFragment extends Fragment implements View.OnClickListener {

	TrackerUtils tracker;
	DisplayMetrics dm;

	TextView title;
	ImageView back;
	RelativeLayout top_container;
	FrameLayout send_to_content;
	ListView friends_listView;
	EditText send_name;
	LinearLayout input_ly;

	FriendAdapter adapter;

	/**
	 * list is what the adapter shows, while temp_list holds every loaded friend and is the source
	 * each search filters from.
	 */
	List<User> list = new ArrayList<User>();
	List<User> temp_list = new ArrayList<User>();

	String params = "";

	static final int SUCCESS = 0;

	private FragmentTransaction transaction;
	FragmentManager fragmentManager;

	SendMessageFragment sendMessageFragment = null;

	private User send_to;
	
	InputMethodManager imm;
	MessageFragment fragment;

	/**
	 * Used when the framework recreates the fragment; fragment then stays null, which onDestroy
	 * checks.
	 */
	public SendToFragment() {
	}

	public SendToFragment(MessageFragment messageFragment) {
		this.fragment = messageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.send_to_fragment, container, false);
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		tracker = new TrackerUtils(getActivity());

		intViews(contactsLayout);
		getFriends();
		addListner();
		fragmentManager = getFragmentManager();
		return contactsLayout;
	}

	private void intViews(View layout) {
		top_container = (RelativeLayout) layout.findViewById(R.id.top_container);
		title = (TextView) layout.findViewById(R.id.title);
		back = (ImageView) layout.findViewById(R.id.back);
		friends_listView = (ListView) layout.findViewById(R.id.friends);
		send_name = (EditText) layout.findViewById(R.id.send_to);
		title.setText(R.string.message_title);
		input_ly = (LinearLayout) layout.findViewById(R.id.input_ly);
		send_to_content = (FrameLayout) layout.findViewById(R.id.send_to_content);

		back.setVisibility(View.VISIBLE);

		adapter = new FriendAdapter(getActivity(), list, dm, this);
		friends_listView.setAdapter(adapter);

		resize();

	}

	/**
	 * On a 720 x 1280 display the top bar is 117 px, the back button is 90 px square, and the
	 * input row is 106 px high with 16 px of left padding.
	 */
	private void resize() {

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		top_container.getLayoutParams().height = (int) (0.09166666666666666 * height);
		int left = (int) (0.0234375 * width);

		back.getLayoutParams().width = (int) (width * 0.125);
		back.getLayoutParams().height = (int) (width * 0.125);
		input_ly.getLayoutParams().height = (int) (0.08333333333333333 * height);
		input_ly.setPadding(left, 0, 0, 0);
	}

	private void addListner() {
		back.setOnClickListener(this);

		send_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tracker.send("新規メッセージ - 宛先検索");
				// Reads the field's whole text rather than the changed span, and sends a tracker
				// event on every change.
				String keyword = send_name.getText().toString();
				search_friends(keyword);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/** Filters the whole friend list (temp_list); an empty keyword shows all. */
	protected void search_friends(String keyword) {
		// The adapter's map is cleared whenever list is rebuilt, as it is in getFriends and
		// removeFriends.
		adapter.map.clear();
		list.clear();
		for (int i = 0; i < temp_list.size(); i++) {
			// Matching is a case-sensitive substring test on getName: the keyword "an" keeps "Dan"
			// but not "ANNE".
			if (temp_list.get(i).getName().contains(keyword)) {
				list.add(temp_list.get(i));
			}
		}
		adapter.notifyDataSetChanged();

	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	private void getFriends() {
		// Emptied on the main thread before the fetch starts; params is also built here, outside
		// the worker thread.
		list.clear();
		adapter.map.clear();
		params = getParams();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils httpUtils = new HttpUtils();
				String result = httpUtils.httpGet("http://203.0.113.1/SE/user_list" + params);
				System.out.println("http://203.0.113.1/SE/user_list" + params);
				try {
					// SUCCESS is posted even for an empty reply, carrying an empty list; only a
					// parse error posts nothing.
					List<User> loaded = new ArrayList<User>();
					if (!TextUtils.isEmpty(result)) {
						JSONArray object = new JSONArray(result);
						for (int i = 0; i < object.length(); i++) {
							JSONObject userObj = object.getJSONObject(i);
							String user_id = userObj.getString("id");
							String name = userObj.getString("nickname");
							String pic = userObj.getString("avatar");
							String s_lan = userObj.getString("target_language");
							String level = userObj.getString("level_language");
							String gender = userObj.getString("gender");
							String born = userObj.getString("birthday");
							String live = userObj.getString("address");
							String interest = userObj.getString("interest");
							String introduction = userObj.getString("description");
							String state = userObj.getString("state");

							// The last two User fields, which MessageFragment.getUser fills from
							// "visible" and "temp", are set to "0" here.
							User user = new User(user_id, name, pic, s_lan, level, gender, born, live, interest,
									introduction, state, "0", "0");
							loaded.add(user);
						}

					}
					handler.obtainMessage(SUCCESS, loaded).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private String getParams() {
		String param = "?user_id=" + SEApplication.getValues("user_id") + "&type=friend";
		return param;
	}

	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				// the friends join temp_list and the shown list here, on the main thread
				temp_list.addAll((List<User>) msg.obj);
				search_friends(send_name.getText().toString());
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Removes every entry with this id from both lists. The first loop steps i back after a
	 * removal so that the element shifted into place is checked: for [A, B, B, C] and B, removing
	 * at index 1 rechecks index 1 and removes the second B.
	 */
	public void removeFriends(String user_id) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (user_id.equals(list.get(i).getUser_id())) {
				list.remove(i);
				i--;
				size--;
			}
		}
		for (int i = temp_list.size() - 1; i >= 0; i--) {
			if (user_id.equals(temp_list.get(i).getUser_id())) {
				temp_list.remove(i);
			}
		}
		adapter.map.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Uses the manager captured in onCreateView, so the detail screen goes on the same back stack
	 * as this fragment. Only index 1 adds anything, and only when sendMessageFragment is null.
	 */
	private void setTabSelection(int index) {
		transaction = fragmentManager.beginTransaction();
		send_to_content.setVisibility(View.VISIBLE);
		transaction.setCustomAnimations(R.anim.fragment_animation_left_in, R.anim.fragment_animation_left_out,
				R.anim.fragment_animation_right_in, R.anim.fragment_animation_right_out);
		switch (index) {
		case 1:
			if (sendMessageFragment == null) {
				sendMessageFragment = new SendMessageFragment(send_to, this);
				transaction.add(R.id.send_to_content, sendMessageFragment);
			}
			break;
		}
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Nulling the field first makes setTabSelection build a new SendMessageFragment for this user.
	 */
	public void sendMessage(User user) {
		sendMessageFragment = null;
		send_to = user;
		setTabSelection(1);
	}

	/**
	 * Returns what the open detail screen's hide returns, or false when no detail screen has been
	 * opened.
	 */
	public boolean isPhotoShow() {
		if(sendMessageFragment != null){
			return sendMessageFragment.hide();
		}
		return false;
	}

	@Override
	public void onDestroy() {
		// Lets the owning MessageFragment drop its child records; this is skipped after framework
		// recreation, when fragment is null.
		if(fragment != null){
			fragment.updateRecord();
		}
		super.onDestroy();
	}

}
