/*
 * A screen for composing a diary entry. It collects a title, body text, photos picked from an
 * album panel or taken with the camera, a visibility toggle and one category from two lists.
 * onCreateView inflates and binds the views, scales them from the screen size and registers the
 * fragment on MainActivity under the current tab index; every button click then goes through
 * onClick. Sending first validates the fields, then posts a multipart form on a worker thread. The
 * handler reports the result back on the thread that built the fragment. The chosen category
 * (classfy_position plus isLeft), the attached paths (imgs_list) and the visibility flag (isRange)
 * are shared by the UI code and the upload.
 */
package com.ixroria.xuexue.fragment.diary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.adapter.DiaryPicAdapter;
import com.ixroria.xuexue.adapter.ImageAdapter;
import com.ixroria.xuexue.adapter.InterestAdapter;
import com.ixroria.xuexue.utils.DiaryUserDefinedMenu;
import com.ixroria.xuexue.utils.MultiPartFormOutputStream;
import com.ixroria.xuexue.utils.ResizeViewUtil;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.ixroria.xuexue.view.DiaryPicsSelector;
import com.ixroria.xuexue.view.MyDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class DiaryCreateFragment extends Fragment implements View.OnClickListener, MyDialog.MyDialogOnclickInterface {
	private View layout;
	ImageView back;
	TextView title;
	HorizontalScrollView hs;
	GridView images_grid;
	private DiaryPicAdapter adapter;
	private ImageAdapter img_adapter;

	/**
	 * SEND_SUCCESS and FAILED are handler message codes; the handler also treats what == 100 as a
	 * failure, which sendMessage sends when the HTTP status is not 200.
	 */
	protected static final int SEND_SUCCESS = 0;
	private static final int FAILED = 1;
	/**
	 * Passed to the MyDialog constructor in showMenu; it shares the value 1 with FAILED, but the
	 * two are never used in the same place.
	 */
	private static final int DIARY_CREATE = 1;
	/**
	 * CLOSE is the last argument of MainActivity.showDialog for validation tips, and DROP_CREATE
	 * is the same argument for the leave-without-saving prompt.
	 */
	private static final int CLOSE = 4;
	private RelativeLayout open_rl;
	/**
	 * Request code for the camera intent, matched again in onActivityResult.
	 */
	private static final int CAMERA = 200;

	RelativeLayout toast;
	TextView tip_content;
	TextView detail;
	Button confirm;
	Button cancel;
	RelativeLayout classfy_layout;
	private static final int DROP_CREATE = 5;
	RelativeLayout container;
	RelativeLayout top_container;
	Button send_diary;
	Button OK;

	private DisplayMetrics dm;

	EditText diary_title;
	EditText content;

	RelativeLayout pics_select_ly;
	RelativeLayout visible_select_ly;
	RelativeLayout classfy_select_ly;

	TextView select_classfy_name;

	ImageView pic_open;
	ImageView visible_select;
	ImageView classfy_select;
	TextView rang;
	private ImageView cancel_select;
	private Button confirm_select;
	LinearLayout out_ly;
	LinearLayout list_ly;

	TrackerUtils tracker;

	ListView left_list;
	ListView right_list;
	TextView classfy_title;

	InterestAdapter adapter_left;
	InterestAdapter adapter_right;

	/**
	 * Both lists are replaced in intViews by fixed-size Arrays.asList views of the interest1 and
	 * interest2 resource arrays.
	 */
	List<String> left_interest = new ArrayList<String>();
	List<String> right_interest = new ArrayList<String>();

	/**
	 * Handed to the two InterestAdapter instances; this class never writes to them.
	 */
	List<Integer> selected_left = new ArrayList<Integer>();
	List<Integer> selected_right = new ArrayList<Integer>();

	/**
	 * Set by set_image_info just before the camera starts, and read when the result comes back.
	 */
	File take_pho;
	private FragmentManager fragmentManager;

	DiaryFragment record_fragment;

	private MyDialog dialog;

	private InputMethodManager imm;

	/**
	 * pics_list holds every album path shown by img_adapter; imgs_list holds only the attached
	 * paths, which adapter displays and sendMessage uploads in list order.
	 */
	private ArrayList<String> pics_list = new ArrayList<String>();
	private ArrayList<String> imgs_list = new ArrayList<String>();

	/**
	 * Holds the last camera path; if take_pho is null, the previous value (initially empty) is
	 * what gets appended to imgs_list.
	 */
	private String send_image = "";

	/**
	 * -1 means no category is chosen: checkValues then blocks sending, and checkChange treats any
	 * other value as an unsaved edit. isLeft records which list the index belongs to.
	 */
	private int classfy_position = -1;
	private boolean isLeft = true;
	/**
	 * Read from the application setting with a default of true. True shows the friend range and
	 * sends visible "0"; onClick flips it, but it is not written back to the setting here.
	 */
	private boolean isRange = SEApplication.getValues("diary_open_rang", true);

	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// loading hides the progress indicator; the exception is swallowed so that a missing
			// or detached activity does not stop the message from being handled.
			try {
				((MainActivity) getActivity()).loading(View.GONE);
			} catch (Exception e) {

			}
			switch (msg.what) {
			case SEND_SUCCESS:
				tip_content.setText(R.string.diary_send_success);
				confirm.setText(R.string.remove_friend_return);
				toast.setVisibility(View.VISIBLE);
				// Removes this fragment from the MainActivity slot it was stored in by saveObject.
				clearFragment(((MainActivity) getActivity()).current_fragement_index);
				break;
			case FAILED:
			case 100:
				Toast.makeText(getActivity(), R.string.network_error_msg, Toast.LENGTH_SHORT).show();
				break;
			}
			return false;
		}
	});
	/**
	 * Filled by resize and also read in onClick when the album panel buttons are sized.
	 */
	int width;
	int height;

	/**
	 * Built this way, record_fragment stays null, so onDestroy does not refresh any list.
	 */
	public DiaryCreateFragment() {
		
	}
	
	public DiaryCreateFragment(DiaryFragment diaryFragment) {
		record_fragment = diaryFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.diary_create_fragment, container, false);
		dm = new DisplayMetrics();
		// The metrics must be read before intViews, because the adapters, the grid spacing and
		// resize all use them.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		tracker = new TrackerUtils(getActivity());
		layout = contactsLayout;
		intViews(contactsLayout);
		addListner();
		fragmentManager = this.getFragmentManager();
		// Stores this instance on MainActivity so the activity can reach it, for example through
		// clearFragment after a successful send.
		saveObject(((MainActivity) getActivity()).current_fragement_index);
		return contactsLayout;
	}

	/**
	 * Indexes 0 to 3 each map to their own MainActivity field; any other index stores nothing.
	 * clearFragment nulls the same fields.
	 */
	private void saveObject(int current) {
		switch (current) {
		case 0:
			((MainActivity) getActivity()).in_diary_create = this;
			break;
		case 1:
			((MainActivity) getActivity()).in_friend_create = this;
			break;
		case 2:
			((MainActivity) getActivity()).in_message_create = this;
			break;
		case 3:
			((MainActivity) getActivity()).in_notice_create = this;
			break;
		}
	}

	private void intViews(View layout) {
		top_container = (RelativeLayout) layout.findViewById(R.id.top_container);
		back = (ImageView) layout.findViewById(R.id.back);
		title = (TextView) layout.findViewById(R.id.title);
		send_diary = (Button) layout.findViewById(R.id.send);
		diary_title = (EditText) layout.findViewById(R.id.diary_title);
		content = (EditText) layout.findViewById(R.id.diary_content);
		hs = (HorizontalScrollView) layout.findViewById(R.id.h1);
		images_grid = (GridView) layout.findViewById(R.id.image_grid);
		pics_select_ly = (RelativeLayout) layout.findViewById(R.id.pic_select_ly);
		visible_select_ly = (RelativeLayout) layout.findViewById(R.id.visible_select_ly);
		pic_open = (ImageView) layout.findViewById(R.id.pic_open);
		visible_select = (ImageView) layout.findViewById(R.id.visible_select);
		classfy_select = (ImageView) layout.findViewById(R.id.classfy_select);
		rang = (TextView) layout.findViewById(R.id.rang);
		classfy_select_ly = (RelativeLayout) layout.findViewById(R.id.classfy_select_ly);

		open_rl = (RelativeLayout) layout.findViewById(R.id.open_rl);

		select_classfy_name = (TextView) layout.findViewById(R.id.select_classfy_name);

		toast = (RelativeLayout) layout.findViewById(R.id.toast);
		out_ly = (LinearLayout) layout.findViewById(R.id.out_ly);
		tip_content = (TextView) layout.findViewById(R.id.content);
		detail = (TextView) layout.findViewById(R.id.detail);
		confirm = (Button) layout.findViewById(R.id.confirm);
		cancel = (Button) layout.findViewById(R.id.cancel);
		container = (RelativeLayout) layout.findViewById(R.id.container);
		classfy_layout = (RelativeLayout) layout.findViewById(R.id.layout);

		list_ly = (LinearLayout) layout.findViewById(R.id.list_ly);
		left_list = (ListView) layout.findViewById(R.id.left_list);
		right_list = (ListView) layout.findViewById(R.id.right_list);
		OK = (Button) layout.findViewById(R.id.OK);
		classfy_title = (TextView) layout.findViewById(R.id.classfy_title);

		left_interest = Arrays.asList(getResources().getStringArray(R.array.interest1));
		adapter_left = new InterestAdapter(getActivity(), left_interest, dm, selected_left);

		right_interest = Arrays.asList(getResources().getStringArray(R.array.interest2));
		adapter_right = new InterestAdapter(getActivity(), right_interest, dm, selected_right);

		left_list.setAdapter(adapter_left);
		right_list.setAdapter(adapter_right);

		// This runs after setAdapter so that each list already has its rows when its height is
		// set.
		ResizeViewUtil.setListViewHeightBasedOnChildren(left_list);
		ResizeViewUtil.setListViewHeightBasedOnChildren(right_list);

		// img_adapter receives the same pics_list instance that DiaryPicsSelector is later given,
		// so changes to one are seen by the other.
		img_adapter = new ImageAdapter(getActivity(), pics_list, dm);

		if (!isRange)
			rang.setText(R.string.diary_all_range);
		else
			rang.setText(R.string.diary_friend_range);

		classfy_title.setText(R.string.diary_classfy_title);
		back.setVisibility(View.VISIBLE);
		send_diary.setVisibility(View.VISIBLE);

		// The same imgs_list instance is changed by getSelectPics, onActivityResult and removePic,
		// and each of them calls notifyDataSetChanged afterwards.
		adapter = new DiaryPicAdapter(this, imgs_list, dm, false);
		images_grid.setAdapter(adapter);
		// For example, a width of 720 px gives 720 * 0.015625 = 11.25, which truncates to 11 px
		// between thumbnails.
		int spacing = (int) (dm.widthPixels * 0.015625);
		images_grid.setHorizontalSpacing(spacing);
		resize();
	}

	private void addListner() {
		back.setOnClickListener(this);
		send_diary.setOnClickListener(this);
		pics_select_ly.setOnClickListener(this);
		visible_select_ly.setOnClickListener(this);
		classfy_select_ly.setOnClickListener(this);
		OK.setOnClickListener(this);
		confirm.setOnClickListener(this);

		// Both lists are cleared so that only one row across the two lists shows a check mark. The
		// position is relative to the list that was tapped, and isLeft records which one it was.
		left_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				isLeft = true;
				clearSelect(left_list);
				clearSelect(right_list);
				classfy_position = position;
				((ImageView) view.findViewById(R.id.item)).setImageResource(R.drawable.checked);
			}
		});

		right_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				isLeft = false;
				clearSelect(right_list);
				clearSelect(left_list);
				classfy_position = position;
				((ImageView) view.findViewById(R.id.item)).setImageResource(R.drawable.checked);
			}
		});

		// Returning true consumes the long press even when the text is empty, in which case no
		// menu is shown.
		content.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				String value = content.getText().toString();
				if (!TextUtils.isEmpty(value)) {
					showMenu(value);
				}
				return true;
			}
		});

	}

	/**
	 * The dialog is kept in the dialog field because the copy, delete and translate callbacks pass
	 * it on to DiaryUserDefinedMenu.
	 */
	private void showMenu(String message) {
		dialog = new MyDialog(this, R.style.MyDialogStyle, DIARY_CREATE);
		// 為了定位焦點的位置，得到座標系
		int[] location = new int[2];
		content.getLocationOnScreen(location);

		// 選取全部文字
		content.setSelection(0, message.length());

		// 得到螢幕寬高
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);

		// 通過得到Dialog位置的window改變其屬性
		android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.BOTTOM;
		// With gravity at the bottom, y is an offset from the screen's bottom edge. Example:
		// heightPixels 1280, location[1] 400, measured height 300 and density 2 give 1280 - 400 -
		// 300 - 100 = 480, so the dialog's bottom edge sits 50dp below the bottom of content.
		params.y = (int) (dm.heightPixels - location[1] - content.getMeasuredHeight() - 50 * dm.density);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Moving the cursor to the end removes the select-all made when the menu opened.
				content.setSelection(content.getText().toString().length());
			}
		});
		dialog.getWindow().setAttributes(params);
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}

	/**
	 * Only the list's current child views are reset, so rows that are not attached are not
	 * touched.
	 */
	private void clearSelect(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			((ImageView) list.getChildAt(i).findViewById(R.id.item)).setImageResource(R.drawable.unchecked);
		}
	}

	/**
	 * All sizes are fractions of the screen width or height, truncated to int. Example at 720 x
	 * 1280: detail_h 29, detail_w 19, padding 16, top bar 117, each selector row 106.
	 */
	private void resize() {
		width = dm.widthPixels;
		height = dm.heightPixels;

		int detail_h = (int) (width * 0.040625);
		int detail_w = (int) (width * 0.0265625);
		int padding = (int) (width * 0.0234375);

		top_container.getLayoutParams().height = (int) (height * 0.0916666666666666666666666666666667);
		top_container.setPadding(0, 0, padding, 0);

		back.getLayoutParams().height = (int) (width * 0.1375);
		back.getLayoutParams().width = (int) (width * 0.1375);

		pic_open.getLayoutParams().width = detail_w;
		pic_open.getLayoutParams().height = detail_h;

		visible_select.getLayoutParams().width = detail_w;
		visible_select.getLayoutParams().height = detail_h;

		classfy_select.getLayoutParams().width = detail_w;
		classfy_select.getLayoutParams().height = detail_h;

		send_diary.getLayoutParams().width = (int) (width * 0.15625);
		send_diary.getLayoutParams().height = (int) (width * 0.109375);

		toast.setPadding(padding, 0, padding, 0);

		confirm.getLayoutParams().height = (int) (width * 0.1671875);
		confirm.getLayoutParams().width = (int) (width * 0.4453125);

		out_ly.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

		diary_title.getLayoutParams().height = (int) (height * 0.0833333333333333333333333333333333);
		pics_select_ly.getLayoutParams().height = (int) (height * 0.0833333333333333333333333333333333);
		visible_select_ly.getLayoutParams().height = (int) (height * 0.0833333333333333333333333333333333);
		classfy_select_ly.getLayoutParams().height = (int) (height * 0.0833333333333333333333333333333333);

		diary_title.setPadding(padding, padding, padding, padding);
		content.setPadding(padding, padding, padding, padding);
		pics_select_ly.setPadding(padding, padding, padding, padding);
		visible_select_ly.setPadding(padding, padding, padding, padding);
		classfy_select_ly.setPadding(padding, padding, padding, padding);
		hs.setPadding(padding, padding, padding, padding);

		classfy_layout.getLayoutParams().height = (int) (height * 0.85);
		container.setPadding(padding, padding, padding, padding);
		classfy_layout.setPadding(padding, padding, 0, padding);

		OK.getLayoutParams().width = (int) (width * 0.78125);
		OK.getLayoutParams().height = (int) (width * 0.1640625);
		list_ly.setPadding(0, padding, 0, padding);
		left_list.getLayoutParams().width = (int) (width * 0.515625);
		right_list.getLayoutParams().width = (int) (width * 0.375);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Hides the category panel and copies the chosen category name into select_classfy_name.
		case R.id.OK:
			container.setVisibility(View.GONE);
			((MainActivity) getActivity()).showCover(false);
			getType();
			break;

		// confirm is the button on the success panel shown by the handler, so this closes the
		// finished screen.
		case R.id.confirm:
			getFragmentManager().popBackStack();
			((MainActivity) getActivity()).showCover(false);
			break;

		case R.id.pic_select_ly:
			tracker.send("日記新規 - 画像選択");
			new DiaryPicsSelector().show_pics(open_rl, this, img_adapter, pics_list, dm, true);
			show_album_view();
			((MainActivity) getActivity()).showCover(true);
			// These views are looked up again and given listeners and sizes every time the album
			// panel opens, after show_pics has run.
			cancel_select = (ImageView) layout.findViewById(R.id.cancel_select);
			confirm_select = (Button) layout.findViewById(R.id.confirm_select);
			confirm_select.setOnClickListener(this);
			cancel_select.setOnClickListener(this);

			cancel_select.getLayoutParams().width = (int) (width * 0.1375);
			cancel_select.getLayoutParams().height = (int) (width * 0.1375);

			confirm_select.getLayoutParams().width = (int) (dm.widthPixels * 0.15625);
			confirm_select.getLayoutParams().height = (int) (dm.widthPixels * 0.109375);
			break;

		case R.id.visible_select_ly:
			tracker.send("日記新規 - 公開範囲");
			isRange = !isRange;
			if (!isRange)
				rang.setText(R.string.diary_all_range);
			else
				rang.setText(R.string.diary_friend_range);

			break;

		case R.id.classfy_select_ly:
			container.setVisibility(View.VISIBLE);
			((MainActivity) getActivity()).showCover(true);
			break;

		case R.id.cancel_select:
			hide_album_view();
			((MainActivity) getActivity()).showCover(false);
			break;

		case R.id.confirm_select:
			hide_album_view();
			((MainActivity) getActivity()).showCover(false);
			this.getSelectPics();
			// adapter.map is cleared before the refresh so the grid rebuilds its items from the
			// new imgs_list.
			adapter.map.clear();
			adapter.notifyDataSetChanged();
			resizeGrid();
			break;
		case R.id.back:
			tracker.send("日記新規 - 入力中断");
			// If anything was entered, MainActivity shows a confirmation and gets this fragment to
			// act on; otherwise the screen simply closes.
			if (checkChange()) {
				((MainActivity) getActivity()).showDialog(R.string.yes_drop, R.string.no_drop,
						R.string.leave_diary_create, 0, View.VISIBLE, DROP_CREATE);
				((MainActivity) getActivity()).setDiaryCreateDropFragment(this);
			} else {
				getFragmentManager().popBackStack();
			}
			break;
		case R.id.send:
			// Validation and the loading indicator run on the UI thread; only the network call
			// runs on the new thread.
			if (checkValues()) {
				((MainActivity) getActivity()).loading(View.VISIBLE);
				new Thread(new Runnable() {

					public void run() {
						sendMessage();
					}
				}).start();
			}
			break;
		}
	}

	/**
	 * The checks run in order (title, body, category), and only the first empty one shows a tip.
	 */
	private boolean checkValues() {
		boolean isAllow = false;
		String title = diary_title.getText().toString();
		String status = content.getText().toString();
		MainActivity context = (MainActivity) getActivity();
		if (TextUtils.isEmpty(title)) {
			context.showDialog(R.string.close, R.string.cancel, R.string.diary_title_tip, 0, View.GONE, CLOSE);
		} else if (TextUtils.isEmpty(status)) {
			context.showDialog(R.string.close, R.string.cancel, R.string.diary_status_tip, 0, View.GONE, CLOSE);
		} else if (classfy_position == -1) {
			context.showDialog(R.string.close, R.string.cancel, R.string.diary_classfy_tip, 0, View.GONE, CLOSE);
		} else
			isAllow = true;

		return isAllow;
	}

	/**
	 * Left positions map to categories starting at 1, and right positions to categories starting
	 * at 19; for example, right position 2 sends "21".
	 */
	private void sendMessage() {
		try {
			String category;
			if (isLeft)
				category = (classfy_position + 1) + "";
			else
				category = (classfy_position + 19) + "";

			URL url = new URL("http://203.0.113.10/SE/diary/create");
			HttpURLConnection con = MultiPartFormOutputStream.createConnection(url, "POST");
			con.setConnectTimeout(1000 * 60);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType());

			MultiPartFormOutputStream mfo = new MultiPartFormOutputStream(con.getOutputStream());
			mfo.writeField("user_id", SEApplication.getValues("user_id"));
			mfo.writeField("title", diary_title.getText().toString());
			mfo.writeField("category", category);
			mfo.writeField("visible", isRange ? "0" : "1");
			mfo.writeField("status", content.getText().toString());
			// Every attachment goes under the same field name "images[]", in imgs_list order.
			for (int i = 0; i < imgs_list.size(); i++) {
				String file = imgs_list.get(i);
				mfo.writeFile("images[]", "*/*", new File(file));
			}
			// The form body must be closed before getResponseCode, since reading the status
			// finishes the request.
			mfo.close();

			int code = con.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				String inputLine = "";
				InputStream inputStream = con.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String result = "";
				while ((inputLine = reader.readLine()) != null) {
					result += inputLine + "\n";
				}
				reader.close();
				con.disconnect();
				// Success needs both a 200 status and a JSON object with a "code" key; the key's
				// value is not checked. A body that is not JSON throws and ends up in the catch.
				JSONObject object = new JSONObject(result);
				if (object.has("code"))
					handler.sendEmptyMessage(SEND_SUCCESS);
				else
					handler.sendEmptyMessage(FAILED);
			} else {
				con.disconnect();
				handler.sendEmptyMessage(100);
			}
		} catch (Exception e) {
			// Any exception, from connecting through JSON parsing, reports as FAILED.
			handler.sendEmptyMessage(FAILED);
			e.printStackTrace();
		}
	}

	/**
	 * Reads the name from the same resource arrays the lists display, using the stored index; at
	 * -1 the label is left as it was.
	 */
	private void getType() {
		String value = "";
		if (classfy_position != -1) {
			if (isLeft) {
				String[] array = getResources().getStringArray(R.array.interest1);
				value = array[classfy_position];
			} else if (!isLeft) {
				String[] array = getResources().getStringArray(R.array.interest2);
				value = array[classfy_position];
			}
			select_classfy_name.setText(value);
		}
	}

	/**
	 * One column per image, each a truncated 0.2375 of the screen width. Example: width 720 gives
	 * 171 px, so three images make the grid 513 px wide; with no images it is 0.
	 */
	private void resizeGrid() {
		int num = imgs_list.size();
		images_grid.setNumColumns(num);
		images_grid.getLayoutParams().width = ((int) (dm.widthPixels * 0.2375)) * num;
	}

	/**
	 * chkmaps holds indexes into pics_list. Clearing first means imgs_list is rebuilt only from
	 * checked album items, in chkmaps order, so a camera photo not in pics_list is replaced.
	 */
	private void getSelectPics() {
		imgs_list.clear();
		for (int i = 0; i < img_adapter.chkmaps.size(); i++) {
			imgs_list.add(pics_list.get(img_adapter.chkmaps.get(i)));
		}
	}

	/**
	 * The panel is made visible before its entry animation starts; hide_album_view starts the exit
	 * animation and then sets it to GONE.
	 */
	private void show_album_view() {
		open_rl.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_in);
		open_rl.startAnimation(animation);
	}

	private void hide_album_view() {
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_out);
		open_rl.startAnimation(animation);
		open_rl.setVisibility(View.GONE);
	}

	/**
	 * set_image_info creates the target file path and records it in take_pho before the camera
	 * activity starts.
	 */
	public void take_pic() {
		Intent c_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		c_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(set_image_info()));
		startActivityForResult(c_intent, CAMERA);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than cancel counts as a photo taken.
		if (requestCode == CAMERA && resultCode != Activity.RESULT_CANCELED) {
			if (take_pho != null) {
				send_image = take_pho.getAbsolutePath();
			}
			imgs_list.add(send_image);
			adapter.notifyDataSetChanged();
			resizeGrid();
			open_rl.setVisibility(View.GONE);
		}
	}

	private File set_image_info() {
		// The directory is created when it is missing; the file name comes from the current date
		// and time formatted with the given pattern, plus ".jpg".
		String saveDir = Environment.getExternalStorageDirectory() + "/SE/images";
		File dir = new File(saveDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		SimpleDateFormat t = new SimpleDateFormat("yyyyMMddssSSS");
		String filename = t.format(new Date()) + ".jpg";
		File file = new File(saveDir, filename);
		take_pho = file;
		return file;
	}

	/**
	 * postion indexes imgs_list. The matching chkmaps entry is removed only when that index exists
	 * in chkmaps.
	 */
	public void removePic(int postion) {
		imgs_list.remove(postion);
		adapter.map.clear();
		adapter.notifyDataSetChanged();
		if ((img_adapter.chkmaps.size() - 1) >= postion) {
			img_adapter.chkmaps.remove(postion);
		}
	}

	/**
	 * This and the copy and delete callbacks act on the dialog created by showMenu and on the
	 * current body text.
	 */
	public void translateOnclick() {
		tracker.send("日記新規 - 翻訳");
		DiaryUserDefinedMenu.translate(dialog, getActivity(), content.getText().toString());
	}

	protected void clearFragment(int current) {
		switch (current) {
		case 0:
			((MainActivity) getActivity()).in_diary_create = null;
			break;
		case 1:
			((MainActivity) getActivity()).in_friend_create = null;
			break;
		case 2:
			((MainActivity) getActivity()).in_message_create = null;
			break;
		case 3:
			((MainActivity) getActivity()).in_notice_create = null;
			break;
		}
	}

	public void copyOnclick() {
		tracker.send("日記新規 - コピー");
		DiaryUserDefinedMenu.copy(dialog, content, getActivity());
	}

	public void deleteOnclick() {
		tracker.send("日記新規 - 削除");
		DiaryUserDefinedMenu.delete(dialog, content);
	}

	public void editOnclick() {

	}

	/**
	 * True once the title, body, category or attachments differ from their empty starting state.
	 */
	public boolean checkChange() {

		String title = diary_title.getText().toString();
		String message = content.getText().toString();

		return !TextUtils.isEmpty(title) || !TextUtils.isEmpty(message) || classfy_position != -1
				|| imgs_list.size() > 0;
	}

	/**
	 * Replays the back button, so the same checkChange logic decides whether to confirm or close.
	 */
	public void perOnclick() {
		back.performClick();
	}

	@Override
	public void onDestroy() {
		// Lets the DiaryFragment given to the constructor refresh its records when this screen is
		// destroyed.
		if (record_fragment != null) {
			record_fragment.updateRecord();
		}
		super.onDestroy();
	}
}
