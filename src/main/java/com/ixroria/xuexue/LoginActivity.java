/*
 * Runs the login screen. It checks email and password locally, posts them to the server on a
 * worker thread, stores the returned profile through SEApplication and opens MainActivity. The
 * same layout also holds a WeChat login button, a link to registration and a forgotten-password
 * overlay (the toast layout) that reuses the confirm and cancel buttons. Every network result
 * comes back as a numbered message to the handler, which alone touches the views. The fields
 * user_id and error_code are written by worker threads just before they send a message, so the
 * handler reads them after that write.
 */
package com.ixroria.xuexue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroria.xuexue.activity.RegisterActivity;
import com.ixroria.xuexue.utils.ErrorCode;
import com.ixroria.xuexue.utils.ErrorMessageUtil;
import com.ixroria.xuexue.utils.HttpUtils;
import com.ixroria.xuexue.utils.MatcherUtil;
import com.ixroria.xuexue.utils.NetWorkCheckUtils;
import com.ixroria.xuexue.utils.SaveListUtil;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	RelativeLayout father;
	RelativeLayout main_view_top;
	RelativeLayout login_ly;
	RelativeLayout main_bottom_view;
	ImageView top_view;
	EditText user_name;
	EditText pwd;
	EditText email;
	Button login;
	ImageButton wx_login;
	TextView get_pwd;
	TextView register;
	View ep_space;
	View pl_space;
	View lw_space;
	View space;
	RelativeLayout toast;
	LinearLayout out_ly;
	TextView content;
	Button confirm;
	Button cancel;
	DisplayMetrics dm;
	/**
	 * Sets what the confirm button does: 0 while logging in, 1 while the password-retrieval
	 * overlay is waiting for an email.
	 */
	int type = 0;
	protected static final int FAILED = 7;

	private static final int LOAD_SUCCESS = 5;
	private static final int LOAD_ERROR = 6;
	String user_id;
	int error_code;
	TrackerUtils tracker;
	/**
	 * Built when the activity is constructed, so it runs on the main thread. Worker threads
	 * therefore use it to reach the views. Each message makes the login button clickable again,
	 * which undoes the lock set before a login attempt.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			login.setClickable(true);
			switch (msg.what) {
			// Login succeeded. user_id was assigned by login() before this message was sent.
			case 1:
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				intent.putExtra("user_id", user_id);
				startActivity(intent);
				break;
			// ErrorMessageUtil maps the server's error_code, stored just before the message, to a
			// string resource shown in the overlay.
			case 2:
				// 登录失败，显示错误信息
				int error = ErrorMessageUtil.getErrorMessage(error_code);
				toast.setVisibility(View.VISIBLE);
				content.setText(error);

				break;
			// The banner download failed, so a bundled image is chosen by the saved "local_lan"
			// value. Only "zh" picks the Chinese image; anything else, including no value, picks
			// the Japanese one.
			case LOAD_ERROR:
				String local_lan = SEApplication.getValues("local_lan");
				if (!TextUtils.isEmpty(local_lan) && "zh".equals(local_lan)) {
					top_view.setBackgroundResource(R.drawable.login_cn);
				} else {
					top_view.setBackgroundResource(R.drawable.login_jp);
				}
				break;
			// Shows the banner by handing the server URL string to ImageLoader.
			case LOAD_SUCCESS:
				ImageLoader.getInstance().displayImage(getResources().getString(R.string.server), top_view);
				break;
			case 3:
				// 邮箱格式错误
				toastShow(R.string.err_email);
				break;
			// The reset mail was sent. The overlay shrinks to one wide button: on a 640 px wide
			// screen cancel becomes 400 by 105 px.
			case 4:
				confirm.setVisibility(View.GONE);
				email.setVisibility(View.GONE);
				content.setText(R.string.pwd_retrieve_tip);
				cancel.setText(R.string.pwd_btn);
				cancel.getLayoutParams().width = (int) (dm.widthPixels * 0.625);
				cancel.getLayoutParams().height = (int) (dm.widthPixels * 0.1640625);
				break;
			// Used for empty or unparsable replies from login() and getPassword().
			case 100:
				login.setClickable(true);
				Toast.makeText(LoginActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			return false;
		}
	});
	String path = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		dm = new DisplayMetrics();
		tracker = new TrackerUtils(this);
		// The metrics must be filled before initView(), because resize() scales every view from
		// them.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		initView();
		// The banner download uses the network, so it runs off the main thread and reports back
		// through the handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				getPicture();
			}
		}).start();
	}


	private void initView() {
		father = (RelativeLayout) findViewById(R.id.father);
		main_view_top = (RelativeLayout) findViewById(R.id.main_top_view);
		login_ly = (RelativeLayout) findViewById(R.id.login_ly);
		main_bottom_view = (RelativeLayout) findViewById(R.id.main_bottom_view);
		top_view = (ImageView) findViewById(R.id.top_view);
		user_name = (EditText) findViewById(R.id.user_name);
		pwd = (EditText) findViewById(R.id.pwd);
		login = (Button) findViewById(R.id.login);
		wx_login = (ImageButton) findViewById(R.id.wx_login);
		get_pwd = (TextView) findViewById(R.id.get_pwd);
		register = (TextView) findViewById(R.id.register);
		ep_space = findViewById(R.id.ep_space);
		pl_space = findViewById(R.id.pl_space);
		lw_space = findViewById(R.id.lw_space);
		space = findViewById(R.id.space);
		toast = (RelativeLayout) findViewById(R.id.toast);
		out_ly = (LinearLayout) findViewById(R.id.out_ly);
		content = (TextView) findViewById(R.id.content);
		email = (EditText) findViewById(R.id.input_info);
		confirm = (Button) findViewById(R.id.confirm);
		cancel = (Button) findViewById(R.id.cancel);
		// Must come after every findViewById above, since resize() dereferences all of these
		// fields.
		resize();
		addListener();
		content.setText(R.string.err_email);
		// Puts the cursor after whatever text the email field already holds.
		Editable etext = user_name.getText();
		Selection.setSelection(etext, etext.length());
	}

	private void addListener() {
		login.setOnClickListener(this);
		wx_login.setOnClickListener(this);
		get_pwd.setOnClickListener(this);
		register.setOnClickListener(this);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	/**
	 * Sizes views as fixed fractions of the screen. On a 640x960 display the top padding is 80 and
	 * the side padding 60, the banner is 500x300, the login button 405x105 and each input 60 tall.
	 */
	private void resize() {
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int father_padding_top = (int) (0.08333333333333333 * height);
		int father_padding_left = (int) (0.09375 * width);

		father.setPadding(father_padding_left, father_padding_top, father_padding_left, 0);
		top_view.getLayoutParams().width = (int) (0.78125 * width);
		top_view.getLayoutParams().height = (int) (0.46875 * width);
		login.getLayoutParams().width = (int) (0.6328125 * width);
		login.getLayoutParams().height = (int) (0.1640625 * width);
		wx_login.getLayoutParams().width = (int) (0.1640625 * width);
		wx_login.getLayoutParams().height = (int) (0.1640625 * width);

		user_name.getLayoutParams().height = (int) (0.0625 * height);
		pwd.getLayoutParams().height = (int) (0.0625 * height);
		int bottom_top_padding = (int) (0.10416666666666667 * height);
		int bottom_bottom_padding = (int) (0.020833333333333332 * height);
		login_ly.setPadding(0, bottom_top_padding, 0, bottom_bottom_padding);

		ep_space.getLayoutParams().height = (int) (0.010416666666666666 * height);
		pl_space.getLayoutParams().height = (int) (0.020833333333333332 * height);
		space.getLayoutParams().height = (int) (0.03125 * height);
		lw_space.getLayoutParams().width = (int) (0.0015625 * width);
		// The side padding divided by 5, 4 and 3 gives 12, 15 and 20 px on that 640 px screen.
		user_name.setPadding(father_padding_left / 5, 0, 0, 0);
		pwd.setPadding(father_padding_left / 5, 0, 0, 0);
		email.setPadding(father_padding_left / 5, 0, 0, 0);
		toast.setPadding(father_padding_left / 4, 0, father_padding_left / 4, 0);
		email.getLayoutParams().height = (int) (0.0625 * height);
		confirm.getLayoutParams().height = (int) (0.1640625 * width);
		confirm.getLayoutParams().width = (int) (0.4453125 * width);
		cancel.getLayoutParams().height = (int) (0.1640625 * width);
		cancel.getLayoutParams().width = (int) (0.4453125 * width);
		out_ly.setPadding(father_padding_left / 3, father_padding_left / 3, father_padding_left / 3, father_padding_left / 3);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			tracker.send("ログイン画面 - ログインボタン");
			// Without a network the check stops here, and the login button stays clickable.
			if (!NetWorkCheckUtils.isNetworkAvailable(LoginActivity.this)) {
				Toast.makeText(LoginActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			} else {
				type = 0;
				this.email.setVisibility(View.GONE);
				this.cancel.setVisibility(View.GONE);
				final String email = user_name.getText().toString();
				final String password = pwd.getText().toString();
				// A filled field that is not a valid email is rejected first. An empty field falls
				// through to the err_ep branch below.
				if (!TextUtils.isEmpty(email) && !MatcherUtil.isEmail(email)) {
					toast.setVisibility(View.VISIBLE);
					content.setText(R.string.err_email);
				} else if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
					// Accepted passwords have 6 to 12 characters: 5 shows err_pwd_s and 13 shows
					// err_pwd_l.
					if (!TextUtils.isEmpty(password) && password.length() < 6) {
						// 小于6位
						toast.setVisibility(View.VISIBLE);
						content.setText(R.string.err_pwd_s);
					} else if (!TextUtils.isEmpty(password) && password.length() > 12) {
						toast.setVisibility(View.VISIBLE);
						content.setText(R.string.err_pwd_l);
					} else {
						// Locked so repeated taps start no second request. Any handler message
						// unlocks it.
						login.setClickable(false);
						new Thread(new Runnable() {

							@Override
							public void run() {
								login(email, password);
							}
						}).start();
					}
				} else {
					toast.setVisibility(View.VISIBLE);
					content.setText(R.string.err_ep);
				}
			}

			break;
		case R.id.wx_login:
			tracker.send("ログイン画面 - WeChat連携");
			// Only sends the authorisation request when the WeChat app is installed. The reply
			// does not come back through this method.
			if (check_app()) {
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "xuexue_wx_login";
				SEApplication.api.sendReq(req);
			}
			break;
		case R.id.get_pwd:
			tracker.send("ログイン画面 - パスワード忘れ");
			// Switches confirm into retrieval mode and opens the overlay with an empty email
			// field.
			type = 1;
			this.email.setText("");
			confirm.setText(R.string.confirm);
			this.email.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.VISIBLE);
			toast.setVisibility(View.VISIBLE);
			content.setText(R.string.reset_tip);
			break;
		case R.id.register:
			tracker.send("ログイン画面 - 新規ユーザー登録");
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.confirm:
			// In retrieval mode confirm checks the email before calling getPassword(). In the
			// other mode it only closes the overlay, as after a reset notice.
			if (type == 1) {
				tracker.send("パスワード忘れ - OK");
				String mail = email.getText().toString();
				if (NetWorkCheckUtils.isNetworkAvailable(LoginActivity.this)) {
					if (TextUtils.isEmpty(mail)) {
						toastShow(R.string.err_reset_email);
					} else if (!MatcherUtil.isEmail(mail)) {
						toastShow(R.string.err_email);
					} else {
						getPassword(mail);
					}
				} else {
					toastShow(R.string.err_network);
				}
			} else {
				tracker.send("パスワード送付通知 - ログイン画面に戻る");
				toast.setVisibility(View.GONE);
			}
			break;
		// Undoes the single-button layout from handler case 4, restoring both buttons to 285x105
		// on a 640 px screen.
		case R.id.cancel:
			tracker.send("パスワード忘れ - キャンセル");
			toast.setVisibility(View.GONE);
			cancel.setText(R.string.cancel);
			confirm.setVisibility(View.VISIBLE);
			confirm.getLayoutParams().height = (int) (dm.widthPixels * 0.1640625);
			confirm.getLayoutParams().width = (int) (dm.widthPixels * 0.4453125);
			cancel.getLayoutParams().height = (int) (dm.widthPixels * 0.1640625);
			cancel.getLayoutParams().width = (int) (dm.widthPixels * 0.4453125);
			break;
		}
	}



	/**
	 * Reports whether the WeChat package is installed. A NameNotFoundException means it is not,
	 * and false is returned.
	 */
	private boolean check_app() {
		boolean flag;
		ApplicationInfo info;
		try {
			info = this.getPackageManager().getApplicationInfo("com.tencent.mm", 0);
			if (info == null) {
				flag = false;
			} else {
				flag = true;
			}
			return flag;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 找回密码
	 * 
	 * @param mail 邮箱地址
	 */
	private void getPassword(final String mail) {
		// Posts the email on its own thread. Result code ErrorCode.DONE leads to message 4; any
		// other code is stored in error_code and leads to message 3; an empty or unparsable reply
		// leads to 100.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("email", mail));
				HttpUtils httpUtils = new HttpUtils();
				String result = httpUtils.httpPost("http://203.0.113.10/SE/user/password/retrieve", list);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						if (code == ErrorCode.DONE) {
							// 密码发送成功
							handler.sendEmptyMessage(4);
						} else {
							// 邮箱错误
							error_code = code;
							handler.sendEmptyMessage(3);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(100);
					}
				} else {
					handler.sendEmptyMessage(100);
				}
			}
		}).start();
	}

	/***
	 * 登录
	 * 
	 * @param email 邮箱
	 * @param password 密码
	 */
	private void login(final String email, final String password) {
		// Runs on the worker thread started from onClick. An empty reply or an "error_code" key
		// ends with message 100 or 2.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("email", email));
		list.add(new BasicNameValuePair("password", password));
		String results = new HttpUtils().httpPost("http://203.0.113.10/SE/user/verify", list);
		try {
			if (TextUtils.isEmpty(results)) {
				handler.sendEmptyMessage(100);
			} else {
				JSONObject jsonObject = new JSONObject(results);
				if (jsonObject.has("error_code")) {
					error_code = jsonObject.getInt("error_code");
					handler.sendEmptyMessage(2);
				} else {
					// Each getString throws JSONException when its key is missing, and that is
					// reported as message 100 with nothing saved after the failing line.
					JSONObject object = jsonObject.getJSONObject("user");
					String avatar = object.getString("avatar");
					String nickname = object.getString("nickname");
					String description = object.getString("description");
					String level_lan = object.getString("level_language");
					String address = object.getString("address");
					String birthday = object.getString("birthday");
					String gender = object.getString("gender");
					String target_lan = object.getString("target_language");
					String wechat_name = object.getString("wechat_name");
					JSONArray interest = object.getJSONArray("interest");
					// Saved before the other values, so an IOException here also ends in message
					// 100.
					saveInterest(interest);
					// Assigned before message 1 is sent, because the handler puts it into the
					// MainActivity intent.
					user_id = object.getString("id");
					SEApplication.saveValues("user_info", object.toString());
					SEApplication.saveValues("description", description);
					SEApplication.saveValues("nickname", nickname);
					SEApplication.saveValues("level_language", level_lan);
					SEApplication.saveValues("address", address);
					SEApplication.saveValues("birthday", birthday);
					SEApplication.saveValues("avatar", avatar);
					SEApplication.saveValues("target_language", target_lan);
					SEApplication.saveValues("gender", gender);
					SEApplication.saveValues("email", email);
					// These saved email and password values are what onResume() later puts back
					// into the fields.
					SEApplication.saveValues("password", password);
					SEApplication.saveValues("user_id", user_id);
					SEApplication.saveValues("wechat_name", wechat_name);
					handler.sendEmptyMessage(1);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(100);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(100);
		}
	}

	/**
	 * Splits interest ids around 19 into two zero-based index lists. For example, [3, 20] gives
	 * left [2] and right [1], and each list is saved as a string by SaveListUtil.
	 */
	private void saveInterest(JSONArray interest) throws JSONException, IOException {

		List<Integer> selected_interest_left = new ArrayList<Integer>();
		List<Integer> selected_interest_right = new ArrayList<Integer>();
		for (int i = 0; i < interest.length(); i++) {
			int sceneid = interest.getInt(i);
			if (sceneid < 19) {
				selected_interest_left.add(sceneid - 1);
			} else {
				selected_interest_right.add(sceneid - 19);
			}
		}
		SEApplication.saveValues("left_interest", SaveListUtil.SceneList2String(selected_interest_left));
		SEApplication.saveValues("right_interest", SaveListUtil.SceneList2String(selected_interest_right));
	}

	/**
	 * 弹出提示框
	 * 
	 * @param id 提示信息的资源文件id
	 */
	private void toastShow(int id) {
		Toast.makeText(LoginActivity.this, id, Toast.LENGTH_SHORT).show();
	}

	// 监听返回键
	@Override
	public void onBackPressed() {
		// Back first closes an open overlay. Only with no overlay shown does it leave the screen.
		if (toast.getVisibility() == View.VISIBLE) {
			toast.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
	/**
	 * Runs on the thread from onCreate. It downloads the banner to SE/images/server.png on
	 * external storage, keeps the file path in the path field, and reports LOAD_SUCCESS or
	 * LOAD_ERROR.
	 */
	private void getPicture()
	{
		InputStream is = null;
		FileOutputStream fos=null;
		try
		{
			URL url = null;
			try
			{
				url = new URL(getResources().getString(R.string.server));
			}
			catch (Exception e1)
			{
				handler.sendEmptyMessage(LOAD_ERROR);
				e1.printStackTrace();
				return;
			}
			HttpURLConnection conn=(HttpURLConnection) url.openConnection();
			// The 15 second limit covers only connecting, not reading.
			conn.setConnectTimeout(15*1000);
			conn.setRequestMethod("GET");
			System.out.println(conn.getResponseCode()+"------>");
			// 判断请求Url是否成功
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				handler.sendEmptyMessage(LOAD_ERROR);
				return;
			}
			// Creates the directory tree if missing so the FileOutputStream below can open the
			// file.
			String path = Environment.getExternalStorageDirectory() + "/SE/images";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			is = conn.getInputStream();
			file = new File(path, "server.png");
			fos = new FileOutputStream(file);
			byte[] b = new byte[1024];
			int index;
			// Copies the body in chunks of up to 1024 bytes, writing only the count read each
			// time.
			while ((index = is.read(b)) != -1) {
				fos.write(b, 0, index);
			}
			fos.flush();
			this.path=file.getAbsolutePath();
			handler.sendEmptyMessage(LOAD_SUCCESS);
		}
		catch (Exception e)
		{
			handler.sendEmptyMessage(LOAD_ERROR);
			e.printStackTrace();
		}finally {
			// A failure while closing also sends LOAD_ERROR, even after LOAD_SUCCESS was already
			// sent.
			try
			{
				if (is != null) {
					is.close();
				}
				if (fos!=null)
				{
					fos.close();
				}
			}
			catch (Exception e2)
			{
				handler.sendEmptyMessage(LOAD_ERROR);
				e2.printStackTrace();
			}
			
		}

	}

	// 若MainActivity已在运行的任务中，则带退出标志重新启动它
	private void startAndExit()
	{
		// cn is null when no activity resolves the intent, and then nothing is started.
		Intent intent=new Intent(this, MainActivity.class);
		ComponentName cn=intent.resolveActivity(getPackageManager());
		boolean bExit=false;
		if (cn!=null) 
		{
			//获取ActivityManager
			ActivityManager actMgr=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
			//获取当前所有正在运行的Task
			List<ActivityManager.RunningTaskInfo> taskIfoList=actMgr.getRunningTasks(10);
			// Looks at no more than 10 running tasks. A match on the base activity means
			// MainActivity is already running, and only then is it restarted with CLEAR_TOP and
			// the isExit extra.
			for (ActivityManager.RunningTaskInfo taskInfo:taskIfoList) 
			{
				if (taskInfo.baseActivity.equals(cn)) 
				{
					bExit=true;
					break;
				}
			}
		}
		if (bExit) 
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("isExit", true);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		// Fills in the values login() saved. The password is restored only when an email was saved
		// too.
		if (!TextUtils.isEmpty(SEApplication.getValues("email"))) {
			user_name.setText(SEApplication.getValues("email"));
			if (!TextUtils.isEmpty(SEApplication.getValues("password"))) {
				pwd.setText(SEApplication.getValues("password"));
			}
		}
		super.onResume();
	}
}
