/*
 * Runs the second registration step: it collects avatar, target language, level, gender, birthday,
 * residence, interests, nickname and description, then creates the account on the server. Most
 * choices are kept as string values through SEApplication.saveValues under "register_*" keys.
 * Level, birthday and residence keys are filled by EditInfoActivity screens started from here, and
 * onResume reads them back once isFirst is false. The interest overlay records ticks in
 * map_left/map_right, and getValues turns them into numeric ids. Submit validates on the UI
 * thread, posts a multipart form on a worker thread, then reports through handler with what 1
 * (error) or 2 (success).
 */
package com.ixroria.xuexue.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.adapter.InterestAdapter;
import com.ixroria.xuexue.utils.ErrorMessageUtil;
import com.ixroria.xuexue.utils.MultiPartFormOutputStream;
import com.ixroria.xuexue.utils.ResizeViewUtil;
import com.ixroria.xuexue.utils.SaveListUtil;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * Screen metrics filled in onCreate before initView; resize and both InterestAdapter instances
	 * read it, so it must be populated first.
	 */
	private DisplayMetrics dm;

	LinearLayout message;
	RelativeLayout container, toast;
	LinearLayout list_ly, out_ly;
	ListView left_list, right_list;
	Button submit;

	RelativeLayout top;
	RelativeLayout icon_ly;
	RelativeLayout language_ly;
	RelativeLayout gender_ly;
	RelativeLayout language_level_ly;
	RelativeLayout born_ly;
	RelativeLayout live_ly;
	RelativeLayout interest_ly;
	RelativeLayout tip_ly;
	RelativeLayout layout;

	ImageView back;
	ImageView pic;
	ImageView camera;
	ImageView lan_deatil;
	ImageView level_detail;
	ImageView gender_detail;
	ImageView born_detail;
	ImageView live_detail;
	ImageView interest_detail;
	ImageView tip_pic;

	TextView content;
	Button close;
	TextView language;
	TextView level;
	TextView gender;
	TextView born;
	TextView live;
	TextView interest;
	EditText nickname;
	EditText introduction;
	Button OK;

	/**
	 * Tracks the target-language toggle: false sends "1" in registerSubmit, true sends "2"; the
	 * first click sets it true and shows the Japanese label.
	 */
	boolean lan_type = false;
	/**
	 * true means female and false means male, both in the toggle in onClick and in the sex field
	 * of registerSubmit; onResume resets it from register_gender on the WeChat path.
	 */
	boolean gender_type = true;

	/**
	 * Replaced in initView by a fixed-size list over the interest1 array; getValues indexes it by
	 * the positions stored in selected_left.
	 */
	List<String> left_interest = new ArrayList<String>();
	List<String> right_interest = new ArrayList<String>();

	/**
	 * The same list instances are handed to the adapters in initView; getValues clears and refills
	 * them in place rather than replacing them, so those adapters keep the same list objects.
	 */
	List<Integer> selected_left = new ArrayList<Integer>();
	List<Integer> selected_right = new ArrayList<Integer>();
	/**
	 * List position to checked flag for the interest overlay; a missing key counts as unchecked,
	 * and entries are only flipped, never removed.
	 */
	Map<Integer, Boolean> map_left = new HashMap<Integer, Boolean>();
	Map<Integer, Boolean> map_right = new HashMap<Integer, Boolean>();

	InterestAdapter adapter_left;
	InterestAdapter adapter_right;

	private InputMethodManager imm;
	/**
	 * Becomes false once an EditInfoActivity screen is opened, which switches onResume from the
	 * first-show WeChat prefill to restoring the register_* values.
	 */
	boolean isFirst = true;

	/**
	 * Request code for the gallery pick; onActivityResult ignores results with any other code.
	 */
	private static final int RESULT_LOAD_IMAGE = 200;
	/**
	 * LEVEL, LIVE_PLACE and BIRTHDAY are sent as the "type" extra so EditInfoActivity knows which
	 * value to edit.
	 */
	private static final int LEVEL = 1;
	private static final int LIVE_PLACE = 2;
	private static final int BIRTHDAY = 3;
	
	/**
	 * Written on the worker thread before handler is signalled and read in handleMessage: a server
	 * error_code, the HTTP status on a non-200 reply, or 0 when an exception was thrown.
	 */
	int error_code;

	TrackerUtils tracker;

	/**
	 * Set from the server reply on the worker thread and passed to MainActivity when message 2 is
	 * handled.
	 */
	private String user_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_info);
		// Metrics are read here, before initView, because the adapters and resize need real pixel
		// sizes.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		tracker = new TrackerUtils(this);

		// initView also sizes the views and attaches the listeners, so the screen only works after
		// this call.
		initView();
	}

	private void initView() {
		message = (LinearLayout) findViewById(R.id.message_ly);
		top = (RelativeLayout) findViewById(R.id.top);
		icon_ly = (RelativeLayout) findViewById(R.id.icon_ly);
		language_ly = (RelativeLayout) findViewById(R.id.language_ly);
		language_level_ly = (RelativeLayout) findViewById(R.id.language_level_ly);
		gender_ly = (RelativeLayout) findViewById(R.id.gender_ly);
		born_ly = (RelativeLayout) findViewById(R.id.born_ly);
		live_ly = (RelativeLayout) findViewById(R.id.live_ly);
		interest_ly = (RelativeLayout) findViewById(R.id.interest_ly);
		tip_ly = (RelativeLayout) findViewById(R.id.tip_ly);
		back = (ImageView) findViewById(R.id.back);
		pic = (ImageView) findViewById(R.id.pic);
		camera = (ImageView) findViewById(R.id.camera);
		lan_deatil = (ImageView) findViewById(R.id.lan_detail);
		level_detail = (ImageView) findViewById(R.id.level_detail);
		gender_detail = (ImageView) findViewById(R.id.gender_detail);
		born_detail = (ImageView) findViewById(R.id.born_detail);
		live_detail = (ImageView) findViewById(R.id.live_detail);
		interest_detail = (ImageView) findViewById(R.id.interest_detail);
		tip_pic = (ImageView) findViewById(R.id.tip_pic);
		toast = (RelativeLayout) findViewById(R.id.toast);
		out_ly = (LinearLayout) findViewById(R.id.out_ly);
		content = (TextView) findViewById(R.id.content);
		close = (Button) findViewById(R.id.confirm);
		language = (TextView) findViewById(R.id.language);
		level = (TextView) findViewById(R.id.level);
		gender = (TextView) findViewById(R.id.gender);
		born = (TextView) findViewById(R.id.born);
		live = (TextView) findViewById(R.id.live);
		interest = (TextView) findViewById(R.id.interest);
		nickname = (EditText) findViewById(R.id.nickname);
		introduction = (EditText) findViewById(R.id.intruduction);
		submit = (Button) findViewById(R.id.submit);

		container = (RelativeLayout) findViewById(R.id.container);
		layout = (RelativeLayout) findViewById(R.id.layout);
		list_ly = (LinearLayout) findViewById(R.id.list_ly);
		left_list = (ListView) findViewById(R.id.left_list);
		right_list = (ListView) findViewById(R.id.right_list);
		OK = (Button) findViewById(R.id.OK);

		// Arrays.asList gives a fixed-size list backed by the resource array; getValues only reads
		// it by index.
		left_interest = Arrays.asList(getResources().getStringArray(
				R.array.interest1));

		adapter_left = new InterestAdapter(this, left_interest, dm,
				selected_left);

		right_interest = Arrays.asList(getResources().getStringArray(
				R.array.interest2));

		adapter_right = new InterestAdapter(this, right_interest, dm,
				selected_right);

		left_list.setAdapter(adapter_left);
		right_list.setAdapter(adapter_right);

		// Done after setAdapter so each list has rows to size itself from.
		ResizeViewUtil.setListViewHeightBasedOnChildren(left_list);
		ResizeViewUtil.setListViewHeightBasedOnChildren(right_list);

		// Sizing runs before the listeners are attached; neither step depends on the other.
		resize();
		addListener();
	}

	private void addListener() {
		back.setOnClickListener(this);
		pic.setOnClickListener(this);
		language.setOnClickListener(this);
		level.setOnClickListener(this);
		gender.setOnClickListener(this);
		born.setOnClickListener(this);
		live.setOnClickListener(this);
		interest.setOnClickListener(this);
		submit.setOnClickListener(this);

		close.setOnClickListener(this);
		OK.setOnClickListener(this);

		// Tapping a row flips its entry in map_left and swaps the row's icon; a first tap on a row
		// with no entry marks it checked.
		left_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				ImageView img = (ImageView) view.findViewById(R.id.item);
				// A null lookup means the row was never tapped, so it falls through to the checked
				// branch.
				if (map_left.get(position) != null) {
					if (map_left.get(position)) {
						map_left.put(position, false);
						img.setImageResource(R.drawable.unchecked);
					} else {
						map_left.put(position, true);
						img.setImageResource(R.drawable.checked);
					}
				} else {
					map_left.put(position, true);
					img.setImageResource(R.drawable.checked);
				}
			}
		});

		// Mirrors the left-list handler, with state kept in map_right.
		right_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				ImageView img = (ImageView) view.findViewById(R.id.item);
				if (map_right.get(position) != null) {
					if (map_right.get(position)) {
						map_right.put(position, false);
						img.setImageResource(R.drawable.unchecked);
					} else {
						map_right.put(position, true);
						img.setImageResource(R.drawable.checked);
					}
				} else {
					map_right.put(position, true);
					img.setImageResource(R.drawable.checked);
				}
			}
		});
	}

	/**
	 * Every size and padding is a fixed fraction of screen width or height. On a 640 px wide
	 * screen, submit is 0.8125*640 = 520 px wide and 0.1640625*640 = 105 px tall, the side padding
	 * left is 0.0234375*640 = 15 px, and the value columns are 0.40625*640 = 260 px wide.
	 */
	private void resize() {
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Shared row height for the language, level, gender, birthday, residence, interest and
		// nickname rows.
		int h = (int) (0.08333333333333333 * height);

		top.getLayoutParams().height = (int) (0.09166666666666666 * height);
		icon_ly.getLayoutParams().height = (int) (0.09895833333333333 * height);
		language_ly.getLayoutParams().height = h;
		language_level_ly.getLayoutParams().height = h;
		gender_ly.getLayoutParams().height = h;
		born_ly.getLayoutParams().height = h;
		live_ly.getLayoutParams().height = h;
		interest_ly.getLayoutParams().height = h;
		nickname.getLayoutParams().height = h;
		tip_ly.getLayoutParams().width = (int) (0.8125 * width);

		int detail_h = (int) (0.040625 * width);
		int detail_w = (int) (0.0265625 * width);

		back.getLayoutParams().height = (int) (0.1375 * width);
		pic.getLayoutParams().height = (int) (0.140625 * width);
		camera.getLayoutParams().height = (int) (0.0390625 * width);

		lan_deatil.getLayoutParams().height = detail_h;
		level_detail.getLayoutParams().height = detail_h;
		gender_detail.getLayoutParams().height = detail_h;
		born_detail.getLayoutParams().height = detail_h;
		live_detail.getLayoutParams().height = detail_h;
		interest_detail.getLayoutParams().height = detail_h;

		back.getLayoutParams().width = (int) (0.1375 * width);
		pic.getLayoutParams().width = (int) (0.140625 * width);
		camera.getLayoutParams().width = (int) (0.0375 * width);

		lan_deatil.getLayoutParams().width = detail_w;
		level_detail.getLayoutParams().width = detail_w;
		gender_detail.getLayoutParams().width = detail_w;
		born_detail.getLayoutParams().width = detail_w;
		live_detail.getLayoutParams().width = detail_w;
		interest_detail.getLayoutParams().width = detail_w;

		introduction.getLayoutParams().height = (int) (0.15625 * height);
		tip_pic.getLayoutParams().width = (int) (0.2109375 * width);
		tip_pic.getLayoutParams().height = (int) (0.140625 * width);
		submit.getLayoutParams().width = (int) (0.8125 * width);
		submit.getLayoutParams().height = (int) (0.1640625 * width);

		// Horizontal padding reused for rows, the toast and the overlay, and doubled for out_ly;
		// 15 px at 640 px width.
		int left = (int) (0.0234375 * width);

		icon_ly.setPadding(left, 0, left, 0);
		language_ly.setPadding(left, 0, left, 0);
		language_level_ly.setPadding(left, 0, left, 0);
		gender_ly.setPadding(left, 0, left, 0);
		born_ly.setPadding(left, 0, left, 0);
		live_ly.setPadding(left, 0, left, 0);
		interest_ly.setPadding(left, 0, left, 0);
		nickname.setPadding(left, 0, left, 0);
		introduction.setPadding(left, 0, left, 0);

		// Right padding of the value texts, and doubled as vertical padding for tip_ly; 10 px at
		// 640 px width, so tip_ly gets 20 px.
		int right = (int) (0.015625 * width);
		int v_w = (int) (0.40625 * width);

		language.getLayoutParams().width = v_w;
		level.getLayoutParams().width = v_w;
		gender.getLayoutParams().width = v_w;
		born.getLayoutParams().width = v_w;
		live.getLayoutParams().width = v_w;
		interest.getLayoutParams().width = v_w;

		language.setPadding(0, 0, right, 0);
		level.setPadding(0, 0, right, 0);
		gender.setPadding(0, 0, right, 0);
		born.setPadding(0, 0, right, 0);
		live.setPadding(0, 0, right, 0);
		interest.setPadding(0, 0, right, 0);

		tip_ly.setPadding(0, 2 * right, 0, 2 * right);

		toast.setPadding(left, 0, left, 0);
		close.getLayoutParams().height = (int) (0.1640625 * width);
		close.getLayoutParams().width = (int) (0.4453125 * width);
		out_ly.setPadding(left * 2, left * 2, left * 2, left * 2);

		// The interest overlay's inner layout takes 85% of the screen height.
		layout.getLayoutParams().height = (int) (height * 0.85);
		container.setPadding(left, left, left, left);
		layout.setPadding(left, left, 0, left);
		OK.getLayoutParams().width = (int) (0.78125 * width);
		OK.getLayoutParams().height = (int) (0.1640625 * width);
		list_ly.setPadding(0, left, 0, left);
		left_list.getLayoutParams().width = (int) (0.515625 * width);
		right_list.getLayoutParams().width = (int) (0.375 * width);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is asked to close before handling any click, so pickers and overlays are
		// not covered by it.
		if (imm.isActive()) {
			imm.hideSoftInputFromInputMethod(nickname.getWindowToken(), 0);
		}

		switch (v.getId()) {
		case R.id.submit:
			tracker.send("\u65b0\u898f\u30e6\u30fc\u30b6\u30fc\u767b\u93322/2 - OK");
			// checkValue can throw because it encodes the nickname as GBK.
			try {
				if (checkValue()) {
					// Disabled so a second tap cannot start a duplicate request; handler
					// re-enables it whichever message arrives.
					submit.setClickable(false);
					// Network I/O runs off the UI thread; registerSubmit reports back only through
					// handler.
					new Thread(new Runnable() {
						public void run() {
							registerSubmit();
						}
					}).start();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;

		case R.id.confirm:
			toast.setVisibility(View.GONE);
			break;

		case R.id.pic:
			tracker.send("\u65b0\u898f\u30e6\u30fc\u30b6\u30fc\u767b\u93322/2 - \u30a2\u30a4\u30b3\u30f3");
			// Opens the gallery; the chosen image comes back in onActivityResult under
			// RESULT_LOAD_IMAGE.
			Intent i = new Intent(
					Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, RESULT_LOAD_IMAGE);
			break;

		case R.id.back:
			this.finish();
			break;

		case R.id.language:
			tracker.send("\u65b0\u898f\u30e6\u30fc\u30b6\u30fc\u767b\u93322/2 - \u5b66\u3073\u305f\u3044\u8a00\u8a9e");
			// Toggles between the two languages and saves the shown label under "target_language";
			// registerSubmit uses lan_type, not this label.
			if (lan_type == false) {
				language.setText(R.string.japanese);
				lan_type = true;
			} else {
				language.setText(R.string.chinese);
				lan_type = false;
			}
			String value =  language.getText().toString();
			SEApplication.saveValues("target_language", value);

			break;
		case R.id.level:
			tracker.send("\u65b0\u898f\u30e6\u30fc\u30b6\u30fc\u767b\u93322/2 - \u8a00\u8a9e\u30ec\u30d9\u30eb");
			// The chosen level is stored by EditInfoActivity under register_level_language and
			// shown again by onResume, which needs isFirst false.
			Intent intent = new Intent(this, EditInfoActivity.class);
			intent.putExtra("type", LEVEL);
			startActivity(intent);
			isFirst = false;
			break;

		case R.id.gender:
			tracker.send("\u65b0\u898f\u30e6\u30fc\u30b6\u30fc\u767b\u93322/2 - \u6027\u5225");
			// Toggles the label and gender_type together; the label's text is saved under
			// "gender".
			if (gender_type == false) {
				gender.setText(R.string.female);
				gender_type = true;
			} else {
				gender.setText(R.string.male);
				gender_type = false;
			}
			String g_value =  gender.getText().toString();
			SEApplication.saveValues("gender", g_value);
			break;

		case R.id.born:
			tracker.send("\u65b0\u898f\u30e6\u30fc\u30b6\u30fc\u767b\u93322/2 - \u751f\u5e74\u6708\u65e5");
			Intent born_intent = new Intent(this, EditInfoActivity.class);
			born_intent.putExtra("type", BIRTHDAY);
			startActivity(born_intent);
			isFirst = false;
			break;

		case R.id.live:
			tracker.send("\u65b0\u898f\u30e6\u30fc\u30b6\u30fc\u767b\u93322/2 - \u5c45\u4f4f\u5730");
			Intent intent1 = new Intent(this, EditInfoActivity.class);
			intent1.putExtra("type", LIVE_PLACE);
			startActivity(intent1);
			isFirst = false;
			break;
		case R.id.interest:
			tracker.send("\u65b0\u898f\u30e6\u30fc\u30b6\u30fc\u767b\u93322/2 - \u8da3\u5473\u30fb\u8a71\u984c");
			// Shows the interest overlay; it is hidden by OK or by the back key in onBackPressed.
			container.setVisibility(View.VISIBLE);
			break;

		case R.id.OK:
			// getValues writes the selection to storage and the interest label before the overlay
			// is hidden.
			try {
				getValues();
			} catch (IOException e) {
				e.printStackTrace();
			}
			container.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Runs on a worker thread, so it must not touch views directly except to read the nickname and
	 * description texts; results reach the UI only through handler messages 1 and 2.
	 */
	private void registerSubmit() {
		try {
			URL url = new URL(
					"http://203.0.113.10/SE/user/create");
			
			HttpURLConnection con = MultiPartFormOutputStream.createConnection(
					url, "POST");
			// Only the connect timeout is set; no read timeout is applied.
			con.setConnectTimeout(60000);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type",
					MultiPartFormOutputStream.getContentType());
			
			// Each writeField adds one form part; the stream must be closed before getResponseCode
			// so the body is complete.
			MultiPartFormOutputStream mfo = new MultiPartFormOutputStream(con.getOutputStream());
			// wechat login
			if(!TextUtils.isEmpty(SEApplication.getValues("openid"))){
				mfo.writeField("openid", SEApplication.getValues("openid"));
			}

			mfo.writeField("email", SEApplication.getValues("register_email"));
			mfo.writeField("password",
					SEApplication.getValues("register_password"));
			mfo.writeField("nickname", nickname.getText().toString());

			// !lan_type maps to "1", the same code onResume shows as 中文.
			mfo.writeField("target_language", !lan_type ? "1" : "2");
			mfo.writeField("level_language",
					SEApplication.getValues("register_level_language"));

			String sex = "";
			// sex is sent only when the gender label is exactly one character long, which is the
			// case for 男 and 女; any other label sends an empty string.
			if (gender.getText().toString().length() == 1) {
				if (gender_type == false) {
					sex = "male";
				} else {
					sex = "female";
				}
			}
			
			mfo.writeField("gender", sex);

			mfo.writeField("birthday",
					SEApplication.getValues("register_birthday"));
			mfo.writeField("address",
					SEApplication.getValues("register_address"));

			String interest = SEApplication.getValues("register_interest");
			mfo.writeField("interest", interest);

			mfo.writeField("description", introduction.getText().toString());

			// The saved avatar is a local file path after a gallery pick; if writeFile throws, the
			// same value is sent as avatar_wechat instead.
			if (!TextUtils.isEmpty(SEApplication.getValues("avatar"))) {
				try {
					File file = new File(SEApplication.getValues("avatar"));
					mfo.writeFile("avatar", "*/*", file);
				} catch (Exception e) {
					mfo.writeField("avatar_wechat",
							SEApplication.getValues("avatar"));

				}
			}

			 // Closing ends the multipart body; the request completes when the response code is
			 // read.
			 mfo.close();
  			int code = con.getResponseCode();

			if (code == HttpURLConnection.HTTP_OK) {
				
				InputStream inputStream = con.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader reader = new BufferedReader(inputStreamReader);

				String inputLine;
				String result = "";
				// The whole body is read into one string before parsing; each line gets a newline
				// appended.
				while ((inputLine = reader.readLine()) != null) {
					result += inputLine + "\n";
				}

				JSONObject object = new JSONObject(result);
				// A reply with error_code is a failure even with HTTP 200.
				if (object.has("error_code")) {
					error_code = object.getInt("error_code");
					handler.sendEmptyMessage(1);
				} else {

					JSONObject userObj = object.getJSONObject("user");
					
					String email = userObj.getString("email");
					// The password is read here before register_password is cleared below;
					// reversing these steps would save an empty password.
					String password = SEApplication.getValues("register_password");
					String pic = userObj.getString("avatar");
					String name = userObj.getString("nickname");
					String introduction = userObj.getString("description");
					String level = userObj.getString("level_language");
					String live = userObj.getString("address");
					String born = userObj.getString("birthday");
					String gender = userObj.getString("gender");
					String s_lan = userObj.getString("target_language");

					// Stores the returned interest ids as list positions for later screens.
					saveInterest(userObj.getJSONArray("interest"));
					user_id =  userObj.getString("id");
							
					// save information
					SEApplication.saveValues("user_info", userObj.toString());
					SEApplication.saveValues("description", introduction);
					SEApplication.saveValues("nickname", name);
					SEApplication.saveValues("level_language", level);
					SEApplication.saveValues("address", live);
					SEApplication.saveValues("birthday", born);	
					SEApplication.saveValues("avatar", pic);
					SEApplication.saveValues("target_language", s_lan);
					SEApplication.saveValues("gender", gender);
					SEApplication.saveValues("email", email);
					SEApplication.saveValues("password", password);
					SEApplication.saveValues("user_id", user_id);
					// The registration credentials are cleared only on success, so a failed
					// attempt can be retried with them.
					SEApplication.saveValues("register_email", "");
					SEApplication.saveValues("register_password", "");

					handler.sendEmptyMessage(2);
				}

				reader.close();
				con.disconnect();

			} else {
				// A non-200 status is reported with the status itself as the error code.
				error_code = code;
				handler.sendEmptyMessage(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// 0 marks an exception, such as a network failure, a bad URL or a JSON reply missing a
			// field.
			error_code = 0;
			handler.sendEmptyMessage(1);
		}

		// Reached after success, any failure or any exception, so the WeChat login flag is always
		// cleared after one attempt.
		SEApplication.saveValues("wxlogin", false);
	}

	/**
	 * Turns the overlay's tick state into the interest label, the numeric id set sent to the
	 * server, and the stored left and right position lists.
	 */
	private void getValues() throws IOException {
		// Both lists are rebuilt from the maps each time, so unticked rows drop out.
		selected_left.clear();
		selected_right.clear();
		// Only entries whose value is true become selections; iteration follows HashMap order, not
		// list order.
		for (Map.Entry<Integer, Boolean> entry : map_left.entrySet()) {
			if (entry.getValue() == true) {
				if (!selected_left.contains(entry.getKey())) {
					selected_left.add(entry.getKey());
				}
			}
		}
		for (Map.Entry<Integer, Boolean> entry : map_right.entrySet()) {
			if (entry.getValue() == true) {
				if (!selected_right.contains(entry.getKey())) {
					selected_right.add(entry.getKey());
				}
			}
		}
		System.out.println("left:" + selected_left);
		System.out.println("right:" + selected_right);

		String left_values = "";
		String right_values = "";

		// Each name gets a leading comma, so left {0, 2} over names A, B, C builds ",A,C".
		for (int i = 0; i < selected_left.size(); i++) {
			left_values += "," + left_interest.get(selected_left.get(i));
		}

		for (int i = 0; i < selected_right.size(); i++) {
			right_values += "," + right_interest.get(selected_right.get(i));
		}

		// If nothing is ticked the interest label keeps its previous text.
		if (!TextUtils.isEmpty(left_values + right_values)) {
			if (!TextUtils.isEmpty(left_values)) {
				// The leading comma is dropped, and a joining comma is added only when right names
				// follow: ",A,C" plus ",Y" gives "A,C," plus "Y", so "A,C,Y".
				left_values = left_values.substring(1, left_values.length())
						+ (TextUtils.isEmpty(right_values) ? "" : ",");
			}
			if (!TextUtils.isEmpty(right_values)) {
				right_values = right_values.substring(1,
						right_values.length());
			}

			interest.setText(left_values + right_values);
		}

		// Ids are left position + 1 and right position + 19: left {0, 2} and right {1} give [1, 3,
		// 20], saved as "{1, 3, 20}". With nothing ticked "{}" is saved.
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < selected_left.size(); i++)
			list.add(selected_left.get(i) + 1);
		for (int i = 0; i < selected_right.size(); i++)
			list.add(selected_right.get(i) + 19);
		SEApplication.saveValues("register_interest", list.toString()
				.replace("[", "{").replace("]", "}"));

		// local_interest is written only when something is ticked; checkValue requires it, and an
		// empty selection leaves any earlier value as it was.
		if (!TextUtils.isEmpty(left_values) || !TextUtils.isEmpty(right_values)) {
			SEApplication.saveValues("local_interest",
					left_values + right_values);
		}

		SEApplication.saveValues("left_interest", SaveListUtil
				.SceneList2String(selected_left));
		SEApplication.saveValues("right_interest", SaveListUtil
				.SceneList2String(selected_right));

	}

	/**
	 * Returns true only when the nickname is non-empty and at most 16 bytes in GBK, and level,
	 * address and local_interest are all stored. In GBK each ASCII character is one byte and each
	 * common Chinese character is two, so 8 Chinese characters pass and 9 do not. On failure it
	 * shows the toast overlay with the matching message.
	 */
	private boolean checkValue() throws UnsupportedEncodingException {
		boolean flag = false;

		String name = nickname.getText().toString();
		// The nickname check runs first, so its message wins when both checks would fail.
		if (!TextUtils.isEmpty(name) && name.getBytes("GBK").length <= 16) {
			if (!TextUtils.isEmpty(SEApplication
					.getValues("register_level_language"))
					&& !TextUtils.isEmpty(SEApplication
							.getValues("register_address"))
					&& !TextUtils.isEmpty(SEApplication
							.getValues("local_interest"))) {

				flag = true;
			} else {
				toast.setVisibility(View.VISIBLE);
				content.setText(R.string.input_err);
			}
		} else {
			toast.setVisibility(View.VISIBLE);
			 content.setText(R.string.nickname_err);
		}

		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or a null Intent leaves the avatar unchanged.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != data) {
			// The picked content URI is resolved to a file path through the media DATA column.
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			if (cursor == null)
				return;
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// A missing column gives a null path; compressImageFromFile then yields null and the
			// method returns early.
			String picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
			cursor.close();

			// The copy written by compressImageFromFile, not the original, is shown and saved as
			// "avatar" for upload.
			String path = compressImageFromFile(picturePath);
			if (path == null)
				return;
			ImageLoader.getInstance().displayImage("file://" + path, pic);
			SEApplication.saveValues("avatar", path);
		}
	}

	/**
	 * Decodes a downscaled copy of the image and writes it as JPEG at quality 80 to a new file
	 * named with the current time under external storage. It returns null only when decoding
	 * fails; otherwise it returns the new path, even if writing failed.
	 */
	private String compressImageFromFile(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// The first decode reads only the dimensions and yields no bitmap.
		newOpts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;

		float hh = 800f;
		float ww = 480f;

		int be = 1;
		// Landscape images wider than 480 px are scaled by width and portrait images taller than
		// 800 px by height; a square image keeps be = 1. For 1920x1080, be = (int)(1920/480) = 4;
		// for 1080x1920, be = (int)(1920/800) = 2.
		if (w > h && w > ww) {
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {
			be = (int) (newOpts.outHeight / hh);
		}
		// Guards against a zero factor, such as when the bounds could not be read.
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		if (bitmap == null)
			return null;
		String des_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ System.currentTimeMillis()
				+ "_avatar.png";
		File file = new File(des_path);

		try {
			FileOutputStream out = new FileOutputStream(file);
			// The stream is flushed and closed only when compress reports success.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
				out.flush();
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The bitmap is recycled in every case; after that only the path is returned.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		return des_path;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After an EditInfoActivity screen, values saved there are shown again and the typed texts
		// are stored.
		if (!isFirst) {
			String pic_path = SEApplication.getValues("avatar");
			if (!TextUtils.isEmpty(pic_path)) {
				File file = new File(pic_path);
				if (file.exists()) {
					ImageLoader.getInstance().displayImage("file://" + pic_path,
							pic);
				}
			}

			// The typed text is saved and then read back, so it lands under "nickname" while the
			// field keeps its text.
			String name = nickname.getText().toString();
			SEApplication.saveValues("nickname", name);
			nickname.setText(SEApplication.getValues("nickname"));

			String introduce = introduction.getText().toString();
			SEApplication.saveValues("description", introduce);
			introduction.setText(SEApplication.getValues("description"));

			// The level is stored 1-based: "3" shows entry 2 of language_level; an empty value
			// becomes -1 and is skipped.
			String le = SEApplication.getValues("register_level_language");
			if (TextUtils.isEmpty(le)) {
				le = "-1";
			}

			if (Integer.parseInt(le) > -1) {
				int position = Integer.parseInt(le) - 1;
				level.setText(getResources().getStringArray(
						R.array.language_level)[position]);
			}

			setLive();

			if (!TextUtils.isEmpty(SEApplication.getValues("register_birthday"))) {
				born.setText(SEApplication.getValues("register_birthday"));
			}

			// register_gender "male" shows 男, and any other non-empty value shows 女.
			if (!TextUtils.isEmpty(SEApplication.getValues("register_gender"))) {

				String sex = SEApplication.getValues("register_gender");
				if ("male".equals(sex)) {
					gender.setText("男");
				} else {
					gender.setText("女");
				}
			}

			if (!TextUtils.isEmpty(SEApplication
					.getValues("register_target_language"))) {
				String lan = SEApplication
						.getValues("register_target_language");
				// "1" shows 中文, matching the code registerSubmit sends when lan_type is false.
				if ("1".equals(lan)) {
					language.setText("中文");
				} else {
					language.setText("日文");
				}
			}

			if (!TextUtils.isEmpty(SEApplication
					.getValues("register_local_interest"))) {
				interest.setText(SEApplication
						.getValues("register_local_interest"));
			}
		} else {
			// On first show after a WeChat login, the avatar value is used as a URL and the WeChat
			// name fills the nickname.
			if (SEApplication.getValues("wxlogin", false)) {

				String url = SEApplication.getValues("avatar");
				ImageLoader.getInstance().displayImage(url, pic);

				nickname.setText(SEApplication.getValues("wechat_name"));

				String gender = SEApplication.getValues("register_gender");

				// gender_type is set to agree with the label so registerSubmit sends the matching
				// sex; with no gender saved, the choose_title text is shown.
				if (!TextUtils.isEmpty(gender)) {
					if ("male".equals(gender)) {
						gender_type = false;
						gender = "男";
					} else {
						gender_type = true;
						gender = "女";
					}
				} else {
					gender = getResources().getString(R.string.choose_title);
				}

				this.gender.setText(gender);

				setLive();
			}
		}
	}

	/**
	 * Shows the stored residence index as text. For example, 5 gives country[0] plus china[4], 35
	 * gives country[1] plus japan[3], and 80 gives other_country[1]. An empty value leaves the
	 * label unchanged.
	 */
	private void setLive() {
		String lv = SEApplication.getValues("register_address");
		if (TextUtils.isEmpty(lv)) {
			lv = "-1";
		}

		if (Integer.parseInt(lv) != -1) {
			int position = Integer.parseInt(lv);
 
			// address index: 1-31 China, 32-78 Japan, 79 and up other countries
			String live_place = "";
			if (position <= 31) {
 
				live_place = getResources().getStringArray(R.array.country)[0]
						+ " "
						+ getResources().getStringArray(R.array.china)[position
								- 1];

			} else if (position >= 32 && position <= 78) {
				live_place = getResources().getStringArray(R.array.country)[1]
						+ " "
						+ getResources().getStringArray(R.array.japan)[position
								- 32];
			} else if (position >= 79) {
				live_place = getResources().getStringArray(
						R.array.other_country)[position - 79];
			}

			// If the looked-up entry is an empty string, a fixed entry of other_country is shown
			// instead.
			if (TextUtils.isEmpty(live_place)) {
				live_place = getResources().getStringArray(
						R.array.other_country)[23];
			}

			live.setText(live_place);
		}
	}

	/**
	 * Reverses the id encoding used in getValues: 3 becomes left position 2 and 20 becomes right
	 * position 1. The local lists shadow the fields, so the adapters' lists are untouched.
	 */
	private void saveInterest(JSONArray array) throws JSONException,
			IOException {
		List<Integer> selected_left = new ArrayList<Integer>();
		List<Integer> selected_right = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			int value = array.getInt(i);

			if (value < 19) {
				selected_left.add(value - 1);
			} else {
				selected_right.add(value - 19);
			}
		}

		SEApplication.saveValues("left_interest", SaveListUtil
				.SceneList2String(selected_left));
		SEApplication.saveValues("right_interest", SaveListUtil
				.SceneList2String(selected_right));
	}

	/**
	 * Created during field initialisation on the UI thread, so messages sent by the worker thread
	 * are handled there and may update views.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Re-enabled before either outcome, so a failed submit can be retried.
			submit.setClickable(true);
			switch (msg.what) {
			case 1:
				// Maps error_code, including 0 for exceptions, to a string resource shown in the
				// toast overlay.
				int error_msg = ErrorMessageUtil.getErrorMessage(error_code);

				toast.setVisibility(View.VISIBLE);
				content.setText(error_msg);
				break;

			case 2:

				// Opens the main screen with the new user id and clears the register keys. It then
				// closes this activity and RegisterActivity.instance, which must still be set at
				// this point.
				Intent intent = new Intent(RegisterInfoActivity.this,
						MainActivity.class);
				intent.putExtra("user_id", user_id);
				startActivity(intent);
				reset();
				finish();
				RegisterActivity.instance.finish();
				
				break;

			default:
				break;
			}
			return false;
		}
	});

	@Override
	public void onBackPressed() {
		// The back key closes the interest overlay first and leaves the screen only when the
		// overlay is hidden.
		if (container.getVisibility() == View.VISIBLE) {
			container.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The register keys are cleared whenever the screen goes away; after a success reset runs
		// twice, with no extra effect.
		reset();
		super.onDestroy();
	}
	
	/**
	 * Empties the step's temporary values so the next registration starts blank. It does not touch
	 * register_interest, register_email or register_password.
	 */
	private void reset(){
		SEApplication.saveValues("register_level_language", "");
		SEApplication.saveValues("register_birthday","");
		SEApplication.saveValues("register_day", 0);
		SEApplication.saveValues("register_gender", "");
		SEApplication.saveValues("local_interest", "");
		SEApplication.saveValues("register_address", ""); 
		SEApplication.saveValues("register_local_interest", "");
		SEApplication.saveValues("register_month", 0);
		SEApplication.saveValues("register_target_language", "");
		SEApplication.saveValues("register_year", 0);
	}
}
