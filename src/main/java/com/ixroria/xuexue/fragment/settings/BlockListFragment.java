/*
 * Shows the users the server lists as blocked by the current user, and stores their ids as
 * "block_list". onCreateView sizes the header, attaches a BlockAdapter over users and calls
 * refresh. refresh runs the blocking load on a new thread and posts the outcome to handler, the
 * only place in this class that changes users or the adapter. A message whose what is 100 means
 * the load threw; any other message carries the new List of User.
 */
package com.ixroria.xuexue.fragment.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.adapter.BlockAdapter;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The users I blocked, as the server lists them; each load also writes their ids to "block_list".
 * MainActivity loads them at start and calls refresh after an unblock.
 */
public class BlockListFragment extends Fragment {

	private ListView list;
	private TextView no_value;
	private BlockAdapter adapter;
	private List<User> users = new ArrayList<User>();

	/**
	 * Built without a Looper argument, so the callback runs on the looper of the thread that
	 * creates the fragment, normally the main thread; list and view changes stay off the loader
	 * thread.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 100) {
				Toast.makeText(getActivity(), R.string.network_error_msg, Toast.LENGTH_SHORT).show();
				return false;
			}
			users.clear();
			users.addAll((List<User>) msg.obj);
			// the adapter caches rows by position
			adapter.map.clear();
			adapter.notifyDataSetChanged();
			// An empty answer leaves the list empty and shows the no_value text instead of rows.
			no_value.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
			return false;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.block_list_fragment, container, false);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		ImageView back = (ImageView) layout.findViewById(R.id.back);
		// The back button is a square 13.75% of the screen width: a screen 720 px wide gives 99 px
		// per side.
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
		no_value = (TextView) layout.findViewById(R.id.no_value);
		adapter = new BlockAdapter(getActivity(), users, dm, this);
		list.setAdapter(adapter);
		// The first load starts only after the adapter exists, since the handler's callback writes
		// to adapter.
		refresh();
		return layout;
	}

	/** Loads the list again from the server. */
	public void refresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// what 0 carries the loaded list; any exception, including a failed request,
					// becomes what 100 and a network error toast.
					handler.obtainMessage(0, load()).sendToTarget();
				} catch (Exception e) {
					handler.sendEmptyMessage(100);
				}
			}
		}).start();
	}

	/** The users I blocked, from the server, their ids written to "block_list"; blocks the thread. */
	public static List<User> load() throws Exception {
		// HttpUtils gives "" when the request fails, and parsing "" as a JSONArray throws, so a
		// network failure reaches the caller as an exception.
		JSONArray array = new JSONArray(new HttpUtils().httpGet("http://203.0.113.10/SE/block_list?user_id="
				+ SEApplication.getValues("user_id")));
		List<User> blocked = new ArrayList<User>();
		String ids = "";
		for (int i = 0; i < array.length(); i++) {
			JSONObject u = array.getJSONObject(i);
			blocked.add(new User(u.getString("id"), u.getString("nickname"), u.getString("avatar"),
					u.getString("target_language"), u.getString("level_language"), u.getString("gender"),
					u.getString("birthday"), u.getString("address"), u.getString("interest"),
					u.getString("description"), u.getString("state"), "0", "0"));
			// Ids are joined with commas and no spaces: ids 7 then 12 give "7,12"; no users give
			// "".
			ids += (TextUtils.isEmpty(ids) ? "" : ",") + u.getString("id");
		}
		// Saved only after every row has parsed; a row missing any of the keys read above throws
		// from getString and leaves the stored value as it was.
		SEApplication.saveValues("block_list", ids);
		return blocked;
	}
}
