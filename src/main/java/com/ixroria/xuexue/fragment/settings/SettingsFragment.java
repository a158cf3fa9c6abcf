/*
 * Shows the settings page of the others screen and keeps each row in step with values stored
 * through SEApplication. The notice switch and diary range are toggled and saved on click, the
 * font row and block list open child pages in the settings frame, and logout and quit hand off to
 * dialogs on MainActivity. onCreateView must run first, since it reads screen metrics, registers
 * the bind receiver, finds the views and sizes them, and only then attaches listeners. Binding
 * starts with a WeChat auth request. A later local broadcast either runs updateUsers on a worker
 * thread, which posts back to handler on success, or triggers handler message 100 on failure.
 */
package com.ixroria.xuexue.fragment.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.utils.FontSizeGet;
import com.ixroria.xuexue.utils.MultiPartFormOutputStream;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so onClick dispatches every row by view id.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class SettingsFragment extends Fragment implements View.OnClickListener{

	ImageView back;
	RelativeLayout top_container;
	TextView title;
	View top_view;
	RelativeLayout font_size,notice_setting,open_range,wechat,block_list;
	TextView f_font,n_font,r_font,w_font,b_font,size,status,range,wechat_name,quit;
	private DisplayMetrics dm;
	ImageView font_detail,notice_detail,range_detail;
	Button logout_btn;
	/**
	 * Both flags are read from stored values when the fragment is constructed, defaulting to true,
	 * and onClick flips and saves them again.
	 */
	boolean isOpen = SEApplication.getValues("notify_open", true),isFriendsOnly = SEApplication.getValues("diary_open_rang", true);
	private FragmentTransaction transaction;
	private FragmentManager fragmentManager;
	private FontFragment fontFragment;
	private BlockListFragment blockFragment;
	/**
	 * Passed as the last showDialog argument for both bind result dialogs.
	 */
	protected static final int CLOSE = 4;;
	TrackerUtils tracker;
	private FrameLayout frame;
	RelativeLayout btn_ly;
	private MainActivity activity;
	/**
	 * Action of the local broadcast that carries the bind result; only receivers registered with
	 * LocalBroadcastManager in this process get it.
	 */
	private final static String BIND_SUCCESS = "android.intent.action.CART_BROADCAST";
	OthersFragment othersFragment;
	private BroadcastReceiver mBindReceiver;
	

	/**
	 * The system re-creates fragments through the no-argument constructor; in that case
	 * othersFragment is filled from the parent in onCreateView.
	 */
	public SettingsFragment(){};
	
	public SettingsFragment(OthersFragment othersFragment){
		this.othersFragment = othersFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.settings_fragment, container,false);
		// Metrics must be loaded before intViews, because resize derives every size from them.
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		//初始化fragmentManager & tracker
		fragmentManager = getFragmentManager();
		// a page the system re-creates is back in the child manager of the others screen
		if (othersFragment == null)
			othersFragment = (OthersFragment) getParentFragment();
		tracker = new TrackerUtils(this.getActivity());
		// A receiver is registered each time the view is created and removed in onDestroyView, so
		// each view has exactly one.
		registerBroadcast();
		// Views are found before addListner runs, because it attaches listeners to these fields.
		intViews(contactsLayout); 
		activity = (MainActivity) getActivity();
		addListner();
		return contactsLayout;
	}
	
	private void registerBroadcast(){
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BIND_SUCCESS);
		mBindReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra counts as success.
				boolean bindFailed = intent.getBooleanExtra("bind_failed", false);
				if(!bindFailed){
					wechat_name.setText(SEApplication.getValues("wechat_name"));
					// The upload runs off the main thread because the platform rejects network
					// calls on it; its result comes back through handler.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							updateUsers();
						}
					}).start();
					
				}else{
					// Failure goes to handler case 100, which shows the dialog and clears the
					// stored name.
					handler.sendEmptyMessage(100);
				}
			}
		};
		broadcastManager.registerReceiver(mBindReceiver, intentFilter);
	}
	
	/**
	 * 给控件添加监听
	 */
	private void addListner(){
		back.setOnClickListener(this);
		font_size.setOnClickListener(this);
		notice_setting.setOnClickListener(this);
		open_range.setOnClickListener(this);
		wechat.setOnClickListener(this);
		block_list.setOnClickListener(this);
		logout_btn.setOnClickListener(this);
		quit.setOnClickListener(this);
	}
	

	/**
	 * 初始化控件
	 */
	private void intViews(View layout){
		back = (ImageView) layout.findViewById(R.id.back);
		top_container = (RelativeLayout) layout.findViewById(R.id.top_container);

		title = (TextView) layout.findViewById(R.id.title);
		top_view = layout.findViewById(R.id.top_view);
		font_size = (RelativeLayout) layout.findViewById(R.id.font_size);
		notice_setting = (RelativeLayout) layout.findViewById(R.id.notice_setting);
		open_range = (RelativeLayout) layout.findViewById(R.id.open_range);
		wechat = (RelativeLayout) layout.findViewById(R.id.wechat);
		block_list = (RelativeLayout) layout.findViewById(R.id.block_list);
		btn_ly = (RelativeLayout) layout.findViewById(R.id.btn_ly);
		f_font = (TextView) layout.findViewById(R.id.f_font);
		n_font = (TextView) layout.findViewById(R.id.n_font);
		r_font = (TextView) layout.findViewById(R.id.r_font);
		w_font = (TextView) layout.findViewById(R.id.w_font);
		wechat_name = (TextView) layout.findViewById(R.id.wechat_name);
		b_font = (TextView) layout.findViewById(R.id.b_font);
		size = (TextView) layout.findViewById(R.id.size);
		status = (TextView) layout.findViewById(R.id.status);
		range = (TextView) layout.findViewById(R.id.range);
		quit = (TextView) layout.findViewById(R.id.quit);
		// Labels start from the flags read at construction; onClick keeps them in step after each
		// toggle.
		status.setText(isOpen ? R.string.on : R.string.off);
		range.setText(isFriendsOnly ? R.string.friend_range : R.string.all_range);

		// Needs the five label views and size, which are found above.
		setTextSize();
		font_detail = (ImageView) layout.findViewById(R.id.font_detail);
		notice_detail = (ImageView) layout.findViewById(R.id.notice_detail);
		range_detail = (ImageView) layout.findViewById(R.id.range_detail);
		logout_btn = (Button) layout.findViewById(R.id.logout_btn);
		title.setText(R.string.settings_title);
		frame = (FrameLayout) layout.findViewById(R.id.settings_frame);
		back.setVisibility(View.VISIBLE);
		// Runs last, so every view it sizes has already been found.
		resize();
	}
	/**
	 * 设置尺寸
	 */
	private void resize(){
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Heights scale with screen height and widths with screen width, and the int cast
		// truncates them. On a 720 by 1280 screen the rows get 106, the arrows 19 by 29, the
		// button padding 53 and the side inset 16 pixels.
		int l_h = (int) (0.08333333333333333 * height);
		int detail_h = (int) (0.040625 * width);
		int detail_w = (int) (0.0265625 * width);
		int padding = (int) (0.041666666666666664 * height);
		int left = (int) (0.0234375 * width); 
		// Back is square, 99 by 99 on a screen 720 pixels wide.
		back.getLayoutParams().height = (int) (0.1375 * width);
		back.getLayoutParams().width = (int) (0.1375 * width);
		top_container.getLayoutParams().height = (int) (0.09166666666666666 * height);
		top_view.getLayoutParams().height = (int) (0.020833333333333332 * height);
		
		font_size.getLayoutParams().height = l_h;
		notice_setting.getLayoutParams().height = l_h;
		open_range.getLayoutParams().height = l_h;
		wechat.getLayoutParams().height = l_h;
		block_list.getLayoutParams().height = l_h;
		
		logout_btn.getLayoutParams().height = (int) (0.1640625 * width);
		// On a screen 720 pixels wide the button is 630 by 118.
		logout_btn.getLayoutParams().width = (int) (0.875 * dm.widthPixels);
		
		font_detail.getLayoutParams().width = detail_w;
		font_detail.getLayoutParams().height = detail_h;
		
		notice_detail.getLayoutParams().width = detail_w;
		notice_detail.getLayoutParams().height = detail_h;
		
		range_detail.getLayoutParams().width = detail_w;
		range_detail.getLayoutParams().height = detail_h;
		
		btn_ly.setPadding(0, padding, 0, padding);
		top_view.setPadding(left, 0, left, 0);
		
		font_size.setPadding(left, 0, left, 0);
		notice_setting.setPadding(left, 0, left, 0);
		open_range.setPadding(left, 0, left, 0);
		wechat.setPadding(left, 0, left, 0);
		block_list.setPadding(left, 0, left, 0);
		
		// Value labels get only a right inset, using the same amount as the rows.
		size.setPadding(0, 0,left, 0);
		status.setPadding(0,0,left,0);
		range.setPadding(0,0,left,0);
	}
	
	/**
	 * 监听处理
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			getFragmentManager().popBackStack();
			break;
		case R.id.font_size:
			tracker.send("\u305d\u306e\u4ed6(\u8a2d\u5b9a) - \u6587\u5b57\u306e\u5927\u304d\u3055");
			// Clearing the reference makes setTabSelection build and add a fresh FontFragment on
			// every tap.
			fontFragment = null;
			setTabSelection(0);
			break;
		case R.id.notice_setting:
			tracker.send("\u305d\u306e\u4ed6(\u8a2d\u5b9a) - \u901a\u77e5\u8a2d\u5b9a");
			// The flag flips, then the label and MainActivity's notice visibility follow it, and
			// the new value is saved so that the next construction reads it back.
			isOpen = !isOpen;
			if(isOpen){
				status.setText(R.string.on);
			}else{
				status.setText(R.string.off);
			}
			((MainActivity)getActivity()).closeNotify(isOpen ? View.VISIBLE : View.GONE);
			SEApplication.saveValues("notify_open", isOpen);
			break;
		case R.id.open_range:
			tracker.send("\u305d\u306e\u4ed6(\u8a2d\u5b9a) - \u65e5\u8a18\u306e\u516c\u958b\u7bc4\u56f2");
			isFriendsOnly = !isFriendsOnly;
			if(!isFriendsOnly){
				range.setText(R.string.all_range);
			}else{
				range.setText(R.string.friend_range);
			}
			SEApplication.saveValues("diary_open_rang", isFriendsOnly);
			break;
		case R.id.wechat:
			tracker.send("\u305d\u306e\u4ed6(\u8a2d\u5b9a) - WeChat\u9023\u643a");
			String bind_name = wechat_name.getText().toString();
			// An auth request is sent only when no name is shown, meaning nothing is bound, and
			// the client is installed; otherwise the tap does nothing.
			if(TextUtils.isEmpty(bind_name) && check_app()){
				SEApplication.saveValues("is_login_bind", true);
				// 发送微信授权请求
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "login";
				// The outcome is not returned here; this fragment learns it only from a
				// BIND_SUCCESS broadcast.
				SEApplication.api.sendReq(req);
			}
			break;
		case R.id.block_list:
			tracker.send("\u305d\u306e\u4ed6(\u8a2d\u5b9a) - \u30d6\u30ed\u30c3\u30af\u30ea\u30b9\u30c8");
			blockFragment = null;
			setTabSelection(1);
			break;
		case R.id.logout_btn:
			tracker.send("\u305d\u306e\u4ed6(\u8a2d\u5b9a) - \u30ed\u30b0\u30a2\u30a6\u30c8");
			((MainActivity)getActivity()).showDialog(R.string.logout_msg, R.string.cancel, 
					R.string.logout_tip,0,View.VISIBLE,0);
			break;
		case R.id.quit:
			tracker.send("\u305d\u306e\u4ed6(\u8a2d\u5b9a) - \u9000\u4f1a\u3059\u308b");
			((MainActivity)getActivity()).showDialog(R.string.quit, R.string.cancel_quit, 
					R.string.quit_tip, R.string.detail,View.VISIBLE,1);
			break;
		default:
			break;
		}

	}

	
	
	/**
	 * 根据传入的索引设置切换到的tab页面
	 * @param index 标签索引
	 */
	@SuppressLint("NewApi")
	private void setTabSelection(int index){
		//手动开启一个事务
		transaction = fragmentManager.beginTransaction();
		// The frame hosting the child pages is made visible for every selection.
		frame.setVisibility(View.VISIBLE);
		// The first pair animates the page in and out on add, and the second pair does so when the
		// back stack is popped.
		transaction.setCustomAnimations(R.anim.fragment_animation_left_in, R.anim.fragment_animation_left_out, 
						R.anim.fragment_animation_right_in, R.anim.fragment_animation_right_out);
		switch (index) {
		case 0:
			if(fontFragment == null){
				// FontFragment receives this fragment and the size label.
				fontFragment = new FontFragment(this,size);
				transaction.add(R.id.settings_frame, fontFragment);
			}
			break;
		case 1:
			if(blockFragment == null){
				blockFragment = new BlockListFragment();
				transaction.add(R.id.settings_frame, blockFragment);
			}
			break;
		default:
			break;
		}
		// Putting the transaction on the back stack lets the back row pop the child page.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onResume() {
		// Refreshes the bound name each time the page returns, so a name saved while the page was
		// away is shown.
		wechat_name.setText(SEApplication.getValues("wechat_name"));
		super.onResume();
	}
	
	public void setTextSize(){
		// The stored position, default 1, picks both the size through FontSizeGet and the label at
		// the same index of the font_size array, so it must stay inside that array.
		int position = SEApplication.getValues("font_size", 1);
		int fontSize = FontSizeGet.detailInfoSize(position);
		// The parent page takes the same size when it is known.
		if(othersFragment != null){
			othersFragment.setTextSize(fontSize);
		}
		f_font.setTextSize(fontSize);
		n_font.setTextSize(fontSize);
		r_font.setTextSize(fontSize);
		w_font.setTextSize(fontSize);
		b_font.setTextSize(fontSize);
		String[] arr = getResources().getStringArray(R.array.font_size);
		size.setText(arr[position]);
	}

	@Override
	public void onDestroyView() {
		// Pairs with registerBroadcast in onCreateView.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBindReceiver);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if(othersFragment != null){
			// Calls back to the parent page once this page is destroyed.
			othersFragment.updateRecord();
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * 检查是否有微信客户端
	 */
	private boolean check_app() {
		try {
			// getApplicationInfo throws NameNotFoundException when the package is not installed,
			// which falls through to false.
			ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo(
					"com.tencent.mm", 0);
			if (info != null) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The handler is created with the fragment, so its messages run on that thread rather than on
	 * the upload thread.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Case 0 is posted by updateUsers after a successful upload and shows the success
			// dialog.
			case 0:
				System.out.println(SettingsFragment.this.activity);
				SettingsFragment.this.activity.showDialog(R.string.confirm,R.string.cancel,
						R.string.wechat_success,0,View.GONE,CLOSE);
				break;
			case 100:
				SettingsFragment.this.activity.showDialog(R.string.confirm,R.string.cancel,
						R.string.ERROR_USER_CREATE_OPENID_HAS_BEEN_USED,0,View.GONE,CLOSE);
				// Clearing the stored name and the label lets a later tap on the WeChat row start
				// binding again.
				SEApplication.saveValues("wechat_name","");
				wechat_name.setText("");
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * 上传绑定的微信信息到服务器
	 */
	protected void updateUsers() {
		try {
			String urlstr = "http://203.0.113.10/SE/user/edit";
			URL url = new URL(urlstr);
			HttpURLConnection con = MultiPartFormOutputStream.createConnection(url, "POST");
			con.setConnectTimeout(60 * 1000);// 链接超时
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType());
			MultiPartFormOutputStream mfo = new MultiPartFormOutputStream(con.getOutputStream());
			//上传需要跟新的用户信息
			mfo.writeField("user_id", SEApplication.getValues("user_id"));
			mfo.writeField("openid", SEApplication.getValues("openid"));
			mfo.writeField("wechat_name", SEApplication.getValues("wechat_name"));
			
			// Closing the form stream ends the request body before getResponseCode waits for the
			// reply.
			mfo.close();
			int res = con.getResponseCode();
			// Responses other than 200 are dropped without a message, so no dialog appears.
			if (res == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = con.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String result = "";
				String inputLine = "";
				while ((inputLine = reader.readLine()) != null) {
					// Lines are joined with newlines and parsed as one JSON object. A body such as
					// {"ok":1} counts as success, while any body with an error_code key, whatever
					// its value, sends nothing.
					result += inputLine + "\n";
				}
				JSONObject obj = new JSONObject(result);
				// 没有返回失败的error_code字段
				if (!obj.has("error_code")) {
					handler.sendEmptyMessage(0);

				}
				reader.close();
				// 断开连接
				con.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
