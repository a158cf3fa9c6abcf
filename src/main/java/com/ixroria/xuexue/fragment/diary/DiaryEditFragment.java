/*
 * Edits an existing diary entry: it fills a form from the Diary it was given, lets the user change
 * the title, text, visibility and a single category chosen across two lists, and posts the changes
 * as a multipart form on a worker thread. onCreateView measures the screen, builds and sizes the
 * views, loads the diary's values and then wires the listeners, in that order. The category is
 * held as a list side (isLeft) plus an index (classfy_position) and turned into a number only when
 * it is compared or sent. The request's result comes back through handler, which writes the edits
 * into the diary and shows a panel whose confirm button refreshes the detail page and leaves.
 */
package com.ixroria.xuexue.fragment.diary;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.ixroria.xuexue.adapter.InterestAdapter;
import com.ixroria.xuexue.data.Diary;
import com.ixroria.xuexue.utils.DiaryUserDefinedMenu;
import com.ixroria.xuexue.utils.MultiPartFormOutputStream;
import com.ixroria.xuexue.utils.ResizeViewUtil;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.ixroria.xuexue.view.MyDialog;
import com.ixroria.xuexue.view.MyDialog.MyDialogOnclickInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DiaryEditFragment extends DiaryCreateFragment implements OnClickListener, MyDialogOnclickInterface {

	/**
	 * Passed as the last argument to MainActivity.showDialog when a required field is empty in
	 * checkValues.
	 */
	private static final int CLOSE = 4;
	ImageView back;
	TextView detail;
	Button OK;
	RelativeLayout container, top_container, visible_select_ly, pics_select_ly,
			classfy_select_ly, toast, classfy_layout;
	LinearLayout out_ly, list_ly;
	Button confirm, cancel, send_diary;
	TextView title, rang, select_classfy_name, tip_content, classfy_title;
	ImageView pic_open, visible_select, classfy_select;
	EditText content, diary_title;
	private DisplayMetrics dm;
	HorizontalScrollView hs;
	GridView images_grid;
	List<String> left_interest = new ArrayList<String>();
	List<String> right_interest = new ArrayList<String>();
	ListView left_list, right_list;
	InterestAdapter adapter_left, adapter_right;
	List<Integer> selected_left = new ArrayList<Integer>();
	List<Integer> selected_right = new ArrayList<Integer>();
	int width, height;
	private FragmentManager fragmentManager;
	/**
	 * Passed to MyDialog when the long-press menu over the diary text is built.
	 */
	private static final int DIARY_CREATE = 1;
	private ArrayList<String> pics_list = new ArrayList<String>();
	private ArrayList<String> imgs_list = new ArrayList<String>();
	TrackerUtils tracker = new TrackerUtils(getActivity());
	/**
	 * Message code for a successful send; its obj is the category string that was posted. Failures
	 * use the literal code 100.
	 */
	protected static final int SEND_SUCCESS = 0;
	private String send_image = "";
	/**
	 * Index inside the list named by isLeft, or -1 when no category is chosen; setValues sets it
	 * from the diary before any click can happen.
	 */
	private int classfy_position = -1;
	private boolean isLeft = true;
	/**
	 * Current visibility choice: true means friends only (sent as "0"), false means everyone (sent
	 * as "1").
	 */
	private boolean isRange = false;
	/**
	 * Visibility the diary had when loaded; checkChange compares the current choice against it.
	 */
	private String range = "0";
	/**
	 * Passed to MainActivity.showDialog when leaving with unsaved edits, with this fragment
	 * registered as the one to drop.
	 */
	private static final int DROP_CREATE = 5;
	private DiaryPicAdapter adapter;
	private InputMethodManager imm;
	private MyDialog dialog;
	private Diary diary;
	private DiaryDetailFragment diaryDetailFragment;

	/**
	 * Leaves diary and diaryDetailFragment null; onCreateView fills both from the target fragment.
	 */
	public DiaryEditFragment() {
	}

	public DiaryEditFragment(DiaryDetailFragment diaryDetailFragment, Diary diary) {
		this.diary = diary;
		this.diaryDetailFragment = diaryDetailFragment;
		// kept for the system, which re-creates the page through the constructor without arguments
		setTargetFragment(diaryDetailFragment, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.diary_edit_fragment,
				container, false);
		// dm must be measured before intViews, because the adapters, the grid spacing and resize
		// all read it.
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// a page the system re-creates edits the diary of its detail page
		if (diaryDetailFragment == null) {
			diaryDetailFragment = (DiaryDetailFragment) getTargetFragment();
			diary = diaryDetailFragment.diary;
		}
		// Views must exist before setValues writes into them, and the listeners are attached only
		// once the loaded values are in place.
		intViews(contactsLayout);
		setValues();
		addListner();

		fragmentManager = getFragmentManager();
		return contactsLayout;
	}

	/**
	 * Copies the diary into the form and derives the list side and index from its numeric
	 * category. Example: category "5" is at most 18, so it maps to index 4 of interest1; "21" maps
	 * to index 2 of interest2. The category must be a decimal integer, or parseInt throws, and the
	 * derived index must fall inside the matching array.
	 */
	private void setValues() {
		diary_title.setText(diary.getTitle());
		content.setText(diary.getContent());
		// Pictures are only shown here; the grid is resized to the new count before the adapter
		// redraws.
		imgs_list.addAll(diary.getPictures());
		resizeGrid();
		adapter.notifyDataSetChanged();
		// Visibility "0" means friends only; any other value is shown as visible to everyone.
		range = diary.getVisible();
		if ("0".equals(diary.getVisible())) {
			isRange = true;
			rang.setText(R.string.diary_friend_range);
		} else {
			isRange = false;
			rang.setText(R.string.diary_all_range);
		}
		
		String value = "";
		String category = diary.getClassfy();
		int cate = Integer.parseInt(category);
		if(cate > 18){
			classfy_position = cate - 19;
			isLeft = false;
			String[] array = getResources().getStringArray(R.array.interest2);
			value = array[classfy_position];
		}else {
			classfy_position = cate - 1;
			isLeft = true;
			String[] array = getResources().getStringArray(R.array.interest1);
			value = array[classfy_position];
		}
		select_classfy_name.setText(value);
	}

	/**
	 * Looks up every view, fills both category lists from the two string arrays and sizes
	 * everything from the screen metrics.
	 */
	private void intViews(View layout) {
		top_container = (RelativeLayout) layout
				.findViewById(R.id.top_container);
		back = (ImageView) layout.findViewById(R.id.back);
		title = (TextView) layout.findViewById(R.id.title);
		send_diary = (Button) layout.findViewById(R.id.send);

		diary_title = (EditText) layout.findViewById(R.id.diary_title);
		content = (EditText) layout.findViewById(R.id.diary_content);
		hs = (HorizontalScrollView) layout.findViewById(R.id.h1);
		images_grid = (GridView) layout.findViewById(R.id.image_grid);

		pics_select_ly = (RelativeLayout) layout
				.findViewById(R.id.pic_select_ly);
		visible_select_ly = (RelativeLayout) layout
				.findViewById(R.id.visible_select_ly);

		pic_open = (ImageView) layout.findViewById(R.id.pic_open);
		visible_select = (ImageView) layout.findViewById(R.id.visible_select);
		classfy_select = (ImageView) layout.findViewById(R.id.classfy_select);

		rang = (TextView) layout.findViewById(R.id.rang);

		classfy_select_ly = (RelativeLayout) layout
				.findViewById(R.id.classfy_select_ly);
		select_classfy_name = (TextView) layout
				.findViewById(R.id.select_classfy_name);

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

		left_interest = Arrays.asList(getResources().getStringArray(
				R.array.interest1));
		adapter_left = new InterestAdapter(getActivity(), left_interest, dm,
				selected_left);
		right_interest = Arrays.asList(getResources().getStringArray(
				R.array.interest2));
		adapter_right = new InterestAdapter(getActivity(), right_interest, dm,
				selected_right);
		left_list.setAdapter(adapter_left);
		right_list.setAdapter(adapter_right);
		// Sizes each list to the height of all its rows so the two lists sit inside the panel at
		// full length.
		ResizeViewUtil.setListViewHeightBasedOnChildren(left_list);
		ResizeViewUtil.setListViewHeightBasedOnChildren(right_list);

		// 初始化
		if (!isRange) {
			rang.setText(R.string.diary_all_range);
		} else {
			rang.setText(R.string.diary_friend_range);
		}
		classfy_title.setText(R.string.diary_classfy_title);

		send_diary.setText(R.string.edit_confirm);
		
		back.setVisibility(View.VISIBLE);
		send_diary.setVisibility(View.VISIBLE);

		// The adapter keeps a reference to imgs_list, so setValues only needs to add the pictures
		// and call notifyDataSetChanged.
		adapter = new DiaryPicAdapter(this, imgs_list, dm, true);
		images_grid.setAdapter(adapter);
		// About 1.6% of the screen width; 720 px gives 11 px between thumbnails.
		int spacing = (int) (0.15625 / 10.0 * dm.widthPixels);
		images_grid.setHorizontalSpacing(spacing);
		resize();
	}

	/**
	 * Both item listeners clear the check marks in both lists, so only one row across the two can
	 * be checked; isLeft records which list the index belongs to.
	 */
	private void addListner() {
		back.setOnClickListener(this);
		send_diary.setOnClickListener(this);
		visible_select_ly.setOnClickListener(this);
		classfy_select_ly.setOnClickListener(this);
		OK.setOnClickListener(this);
		confirm.setOnClickListener(this);
		left_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				isLeft = true;
				clearSelect(left_list);
				clearSelect(right_list);
				classfy_position = position;
				ImageView item = (ImageView) view.findViewById(R.id.item);
				item.setImageResource(R.drawable.checked);
			}
		});
		right_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				isLeft = false;
				clearSelect(right_list);
				clearSelect(left_list);
				classfy_position = position;
				ImageView item = (ImageView) view.findViewById(R.id.item);
				item.setImageResource(R.drawable.checked);
			}
		});
		// Empty text opens no menu; returning false lets the field's default long-press handling
		// run too.
		content.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				String value = content.getText().toString();
				if (!TextUtils.isEmpty(value)) {
					showMenu(value);
				}
				return false;
			}
		});
	}

	/**
	 * Selects the whole text, then shows the action menu just below the field. The dialog is
	 * anchored at the bottom with a y offset of screen height minus field top minus field height
	 * minus 50 dp. Example: height 1280, top 300, field 400, density 2 gives 1280 - 300 - 400 -
	 * 100 = 480, so the dialog's lower edge is 100 px below the field's bottom.
	 */
	private void showMenu(String message) {
		dialog = new MyDialog(this, R.style.MyDialogStyle, DIARY_CREATE);

		int[] location = new int[2];
		content.getLocationOnScreen(location);
		content.setSelection(0, message.length());
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.y = (int) (dm.heightPixels - location[1] - content.getMeasuredHeight() - 50
				* dm.density);

		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clears the full selection by moving the cursor to the end once the menu closes.
				content.setSelection(content.getText().toString().length());
			}
		});
		dialogWindow.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Resets the check icon only on the rows that currently exist as child views of the list.
	 */
	private void clearSelect(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView item = (ImageView) list.getChildAt(i).findViewById(R.id.item);
			item.setImageResource(R.drawable.unchecked);
		}
	}

	/**
	 * Sizes and pads every view as a fixed fraction of the screen. Example for a 720 x 1280
	 * screen: padding is 720 * 0.0234375 = 16.875, truncated to 16; the icons are 19 x 29; the
	 * back button is 99 square; the top bar is 117 high.
	 */
	private void resize() {
		width = dm.widthPixels;
		height = dm.heightPixels;
		int detail_h = (int) (0.40625 / 10.0 * width);
		int detail_w = (int) (0.265625 / 10.0 * width);
		int padding = (int) (0.234375 / 10.0 * width);

		top_container.getLayoutParams().height = (int) (0.09166666666666666
				* height);
		top_container
				.setPadding(0, 0, (int) (0.234375 / 10.0 * width), 0);

		back.getLayoutParams().height = (int) (1.375 / 10.0 * width);
		back.getLayoutParams().width = (int) (1.375 / 10.0 * width);

		pic_open.getLayoutParams().width = detail_w;
		pic_open.getLayoutParams().height = detail_h;
		visible_select.getLayoutParams().width = detail_w;
		visible_select.getLayoutParams().height = detail_h;
		classfy_select.getLayoutParams().width = detail_w;
		classfy_select.getLayoutParams().height = detail_h;

		send_diary.getLayoutParams().width = (int) (1.5625 / 10.0 * width);
		send_diary.getLayoutParams().height = (int) (1.09375 / 10.0 * width);
		
		toast.setPadding(padding, 0, padding, 0);
		confirm.getLayoutParams().height = (int) (1.671875 / 10.0 * width);
		confirm.getLayoutParams().width = (int) (4.453125 / 10.0 * width);

		// The outer panel gets twice the normal padding on every side.
		out_ly.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

		diary_title.getLayoutParams().height = (int) (1.0 / 12 * height);
		pics_select_ly.getLayoutParams().height = (int) (1.0 / 12 * height);
		visible_select_ly.getLayoutParams().height = (int) (1.0 / 12 * height);
		classfy_select_ly.getLayoutParams().height = (int) (1.0 / 12 * height);

		diary_title.setPadding(padding, padding, padding, padding);
		content.setPadding(padding, padding, padding, padding);

		pics_select_ly.setPadding(padding, padding, padding, padding);
		visible_select_ly.setPadding(padding, padding, padding, padding);
		classfy_select_ly.setPadding(padding, padding, padding, padding);

		hs.setPadding(padding, padding, padding, padding);

		// The category panel takes 85% of the screen height.
		classfy_layout.getLayoutParams().height = (int) (0.85 * height);
		container.setPadding(padding, padding, padding, padding);
		classfy_layout.setPadding(padding, padding, 0, padding);

		OK.getLayoutParams().width = (int) (7.8125 / 10.0 * width);
		OK.getLayoutParams().height = (int) (1.640625 / 10.0 * width);

		list_ly.setPadding(0, padding, 0, padding);
		left_list.getLayoutParams().width = (int) (5.15625 / 10.0 * width);
		right_list.getLayoutParams().width = (int) (3.75 / 10.0 * width);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closes the category panel and shows the chosen name; the choice itself was already
		// stored by the item click.
		case R.id.OK:
			container.setVisibility(View.GONE);
			((MainActivity) getActivity()).showCover(false);
			getType();
			break;
		case R.id.confirm:
			// Success panel button: the diary object was updated in handler, so the detail page
			// and its host redraw from it before this page is popped.
			diaryDetailFragment.setValues();
			if (diaryDetailFragment.fragment != null) {
				diaryDetailFragment.fragment.updateView(diary);
			}
			getFragmentManager().popBackStack();
			((MainActivity) getActivity()).showCover(false);
			break;
		case R.id.visible_select_ly: // 公开范围
			tracker.send("日記編集 - 公開範囲");
			// Toggles between the two choices; only the label changes here, and the value is
			// applied when sending and compared in checkChange.
			isRange = !isRange;
			if (!isRange) {
				rang.setText(R.string.diary_all_range);
			} else {
				rang.setText(R.string.diary_friend_range);
			}
			break;
		case R.id.classfy_select_ly: // 分类
			tracker.send("日記編集 - カテゴリー変更");
			container.setVisibility(View.VISIBLE);
			((MainActivity) getActivity()).showCover(true);
			
			// getChildAt finds only rows that have been laid out, so the current category is
			// marked after a delay once the panel is visible.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(!isLeft){
						ImageView img = (ImageView) right_list.getChildAt(classfy_position).findViewById(R.id.item);
						img.setImageResource(R.drawable.checked);
					}else {
						ImageView img = (ImageView) left_list.getChildAt(classfy_position).findViewById(R.id.item);
						img.setImageResource(R.drawable.checked);
					}
				}
			}, 500);

			break;
		case R.id.back:
			tracker.send("日記編集 - 編集中断");
			// Unsaved edits ask for confirmation through MainActivity; with none the page closes
			// at once.
			if(checkChange()){
				((MainActivity) getActivity()).showDialog(
						R.string.yes_drop, R.string.no_drop,
						R.string.leave_diary_create, 0, View.VISIBLE, DROP_CREATE);
				((MainActivity) getActivity()).setDiaryCreateDropFragment(this);
			}else 
				getFragmentManager().popBackStack();
			break;
		case R.id.send:
			// The request runs off the calling thread; its outcome arrives through handler.
			if (checkValues()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendMessage();
					}
				}).start();
			}
			break;
		}
	}

	/**
	 * Reports an edit when the title, text, encoded category or visibility differs from the loaded
	 * diary. The category is encoded as in sendMessage, so index 4 of the left list compares as 5
	 * and index 2 of the right list as 21.
	 */
	@Override
	public boolean checkChange() {
		String title = diary_title.getText().toString();
		String message = content.getText().toString();
		
		return !title.equals(diary.getTitle()) || !message.equals(diary.getContent()) 
				|| classfy_position + (isLeft ? 1 : 19) != Integer.parseInt(diary.getClassfy()) || !range.equals(isRange ? "0" : "1");
	}
	
	/**
	 * Stores the sent values in the diary so the detail page shows them after confirm; the
	 * category arrives in the SEND_SUCCESS message.
	 */
	private void resetValues(String category) {
		diary.setClassfy(category);
		diary.setContent(content.getText().toString());
		diary.setTitle(diary_title.getText().toString());
		diary.setVisible(isRange ? "0" : "1");
	}
	
	/**
	 * Checks title, then text, then category, and shows a dialog for the first one that is empty;
	 * returns true only when all three are set.
	 */
	private boolean checkValues() {
		boolean ready = false;
		String title = diary_title.getText().toString();
		String status = content.getText().toString();

		MainActivity context = (MainActivity) getActivity();

		if (TextUtils.isEmpty(title)) {
			context.showDialog(R.string.close, R.string.cancel,
					R.string.diary_title_tip, 0, View.GONE, CLOSE);
		} else if (TextUtils.isEmpty(status)) {
			context.showDialog(R.string.close, R.string.cancel,
					R.string.diary_status_tip, 0, View.GONE, CLOSE);
		} else if (classfy_position == -1) {
			context.showDialog(R.string.close, R.string.cancel,
					R.string.diary_classfy_tip, 0, View.GONE, CLOSE);
		} else {
			ready = true;
		}
		return ready;
	}

	/**
	 * Encodes the category as index + 1 for the left list or index + 19 for the right one, posts
	 * every form field with the diary id, and reads the whole reply on success.
	 */
	private void sendMessage() {
		HttpURLConnection con = null;
		try {
			String category;
			if (isLeft) {
				category = (classfy_position + 1) + "";
			} else {
				category = (classfy_position + 19) + "";
			}
			
			URL url = new URL(
					"http://203.0.113.10/SE/diary/create");
			con = MultiPartFormOutputStream
					.createConnection(url, "POST");
			// Only the connect time is limited; reading the reply has no timeout set here.
			con.setConnectTimeout(60000);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type",
					MultiPartFormOutputStream.getContentType());

			MultiPartFormOutputStream mfo = new MultiPartFormOutputStream(
					con.getOutputStream());
			mfo.writeField("user_id", SEApplication.getValues("user_id"));
			mfo.writeField("title", diary_title.getText().toString());
			mfo.writeField("category", category);
			mfo.writeField("visible", isRange ? "0" : "1");
			mfo.writeField("status", content.getText().toString());
			mfo.writeField("type", "type");
			mfo.writeField("id", diary.getId());

			// Closing the multipart stream finishes the request body before the response code is
			// read.
			mfo.close();

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = con.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String inputLine = "";
				String totalString = "";
				while ((inputLine = reader.readLine()) != null) {
					totalString += inputLine + "\n";
				}
				reader.close();
				con.disconnect();

				// A reply that holds a "code" key counts as success whatever its value; a body
				// that is not JSON throws and ends up as code 100.
				JSONObject json = new JSONObject(totalString);
				if(json.has("code")){
					handler.obtainMessage(SEND_SUCCESS, category).sendToTarget();
				}else {
					handler.sendEmptyMessage(100);
				}
			} else {
				con.disconnect();
				handler.sendEmptyMessage(100);
			}
		} catch (Exception e) {
			// disconnecting also closes the stream that the reader reads
			if (con != null)
				con.disconnect();
			handler.sendEmptyMessage(100);
			e.printStackTrace();
		}

	}

	/**
	 * Receives the worker thread's outcome so the view updates are done through this Handler
	 * rather than from inside sendMessage.
	 */
	Handler handler = new Handler(new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the success panel; its button becomes the return action handled under
			// R.id.confirm.
			case SEND_SUCCESS:
				resetValues((String) msg.obj);
				tip_content.setText(R.string.diary_send_success);
				confirm.setText(R.string.remove_friend_return);
				toast.setVisibility(View.VISIBLE);
				break;
			case 100:
				// the page may have been left while the request ran
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.network_error_msg,
							Toast.LENGTH_SHORT).show();
				break;
			}
			return false;
		}

	});

	/**
	 * Shows the name of the chosen category from the array that matches isLeft; with no choice
	 * (-1) the label stays as it was.
	 */
	private void getType() {
		String[] array;
		String value = "";
		if (classfy_position != -1) {
			if (isLeft) {
				array = getResources().getStringArray(R.array.interest1);
				value = array[classfy_position];
			} else if (!isLeft) {
				array = getResources().getStringArray(R.array.interest2);
				value = array[classfy_position];
			}
			select_classfy_name.setText(value);
		}
	}

	/**
	 * One column per picture, each about 23.75% of the screen width. Example: 720 px and 3
	 * pictures give (int)(171.0) * 3 = 513 px; with no pictures the grid is 0 wide.
	 */
	private void resizeGrid() {
		int num = imgs_list.size();
		images_grid.setNumColumns(num);
		images_grid.getLayoutParams().width = (int) (2.375 / 10.0
				* dm.widthPixels) * num;
	}
	
	/**
	 * The menu actions work on the text field, using the dialog opened by showMenu.
	 */
	@Override
	public void translateOnclick() {
		tracker.send("日記編集 - 翻訳");
		DiaryUserDefinedMenu.translate(dialog, getActivity(), content.getText().toString());
	}

	@Override
	public void copyOnclick() {
		tracker.send("日記編集 - コピー");
		DiaryUserDefinedMenu.copy(dialog, content, getActivity());
	}

	@Override
	public void deleteOnclick() {
		tracker.send("日記編集 - 削除");
		DiaryUserDefinedMenu.delete(dialog, content);
	}

	@Override
	public void editOnclick() {

	}

	/**
	 * Closes the category panel first if it is open; otherwise behaves like the back button,
	 * including the unsaved-edit check.
	 */
	@Override
	public void perOnclick() {
		if(container.getVisibility() == View.VISIBLE){
			container.setVisibility(View.GONE);
			((MainActivity) getActivity()).showCover(false);
		}else {
			back.performClick();
		}
	}

}
