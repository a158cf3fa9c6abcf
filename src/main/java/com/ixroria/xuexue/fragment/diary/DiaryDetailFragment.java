/*
 * Shows one diary entry with its author, pictures, text and a paged list of comments. The viewer
 * can praise it, comment on it, and translate or copy it, and its author can edit or delete it.
 * The diary is either handed in by a list fragment's constructor or, when only ids are given,
 * fetched in onResume. Each network call runs on a fresh worker thread and reports back by message
 * code to the shared handler, whose callback updates the views and the diary and comment counts.
 * The diary, the comments list and the paging ids are shared between those threads and that
 * callback, while edit and create screens are stacked into this page's own content container.
 */
package com.ixroria.xuexue.fragment.diary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.adapter.CommentAdapter;
import com.ixroria.xuexue.adapter.DiaryPicAdapter;
import com.ixroria.xuexue.data.Comment;
import com.ixroria.xuexue.data.Diary;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.notice.NoticeFragment;
import com.ixroria.xuexue.utils.DiaryUserDefinedMenu;
import com.ixroria.xuexue.utils.GetCategory;
import com.ixroria.xuexue.utils.HttpUtils;
import com.ixroria.xuexue.utils.ResizeViewUtil;
import com.ixroria.xuexue.utils.TimeFormat;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.ixroria.xuexue.view.AddFooter;
import com.ixroria.xuexue.view.CommentListView;
import com.ixroria.xuexue.view.MyDialog;
import com.ixroria.xuexue.view.TranslationDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日记详情页
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DiaryDetailFragment extends Fragment implements View.OnClickListener, MyDialog.MyDialogOnclickInterface {

	private TextView title, name, diary_title, time, classfy, shout_count,
			comment_count, diary_content;
	private ImageView back, create, user_pic, comment_pic, shout_pic, left,
			right, more;
	private RelativeLayout top_container, diary_detail_user_ly, comment_ly,
			shout_ly, grid_ly, show_more_ly, show_ly;
	private LinearLayout diary_ly;
	private CommentListView comment_list;
	private GridView grid;
	private HorizontalScrollView hs;
	private DiaryPicAdapter pic_adapter;
	private DiaryCreateFragment diaryCreateFragment;
	protected MyDialog dialog;
	private DiaryEditFragment diaryEditFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	/**
	 * Null when the page is built from ids only; it is then filled by getDiaryDetail, or restored
	 * from the saved state when the system re-creates the page.
	 */
	Diary diary;
	private View line, layout, top_view;
	private DisplayMetrics dm;
	private CommentAdapter adapter;
	RelativeLayout footer;
	/**
	 * Same list instance the CommentAdapter renders, so changes here show after
	 * notifyDataSetChanged; pages are appended at the end and a newly sent comment is inserted at
	 * index 0.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	NoticeFragment no_fragment;
	/**
	 * Makes the truncation in setValues' pre-draw listener run only once per instance, even though
	 * setValues runs again on every onResume.
	 */
	private boolean isDone = true;
	// 输入框相关变量
	private EditText content;
	private ImageView translate, send_pic, send, close;
	private RelativeLayout menu_container;
	private InputMethodManager imm;
	private TextView shout, s_shout, s_translate;
	private ScrollView scroll;
	private static final int EDITDIARY = 0;

	/**
	 * Comment and list row index of the most recent praiseComment or cancelComment call; the
	 * handler reads both when the reply arrives, and the position stays -1 until one of those
	 * calls sets it.
	 */
	private Comment diary_comment;
	/**
	 * Read once when the fragment object is built, not on each use.
	 */
	private String my_user_id = SEApplication.getValues("user_id");
	private int comment_position = -1;
	private DisplayImageOptions options;
	private FrameLayout diary_detail_content;
	/**
	 * Empty unless the notice constructor set it; getDiaryComments copies the diary's id into it
	 * when it is still empty.
	 */
	private String diary_id = "";
	private String notice_id = "";
	DiaryFragment fragment;
	private UserDiaryFragment user_fragment;
	private List<String> pics_list = new ArrayList<String>();
	/**
	 * Menu type, MY_DIARY or USER_DIARY, chosen on long press and passed to MyDialog.
	 */
	private int type = 0;
	/**
	 * Used when the system re-creates the page; diary then comes from the saved state and both
	 * parent fragments stay null.
	 */
	public DiaryDetailFragment(){}
	/**
	 * Opened from the diary list, so praise, comment and delete results are pushed back through
	 * fragment.
	 */
	public DiaryDetailFragment(DiaryFragment fragment2, Diary diary) {
		fragment = fragment2;
		this.diary = diary;
	}
	/**
	 * Opened from a user's diary list; praise and comment results go to user_fragment, but
	 * deletion does not.
	 */
	public DiaryDetailFragment(UserDiaryFragment fragment2, Diary diary) {
		this.diary = diary;
		user_fragment = fragment2;
	}
	/**
	 * Opened from a notice with only ids, so diary stays null until onResume fetches it by
	 * diary_id and notification_id.
	 */
	public DiaryDetailFragment(String diary_id, String notification_id, NoticeFragment no_fragment) {
		this.diary_id = diary_id;
		this.notice_id = notification_id;
		this.no_fragment = no_fragment;
	}
	
	TrackerUtils tracker;
	
	/**
	 * Inflates the layout, restores diary if needed, binds the views and listeners, and schedules
	 * the first comment fetch; filling the diary fields is left to onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.diary_detail_fragment,
				container, false);
		if (diary == null && savedInstanceState != null)
			diary = (Diary) savedInstanceState.getSerializable("diary");
		// 获取手机屏幕的大小
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		imm = ((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE));
		layout = contactsLayout;
		intViews(contactsLayout);
		tracker = new TrackerUtils(getActivity());
		// The first comment page is requested 200 ms later through the handler rather than at
		// once.
		handler.postDelayed(new Runnable() {
			public void run() {
				getDiaryComments();
			}
		}, 200);
		addListner();
		fragmentManager = getFragmentManager();
		// On a failed avatar download the loader shows default_user instead.
		options = new DisplayImageOptions.Builder().showImageOnFail(
				R.drawable.default_user).build();
		return contactsLayout;
	}

	/**
	 * Copies diary into the header, counters, picture strip and text. It dereferences diary beyond
	 * the first check, so callers only invoke it once diary is set: onResume when non-null, and
	 * the handler after getDiaryDetail.
	 */
	public void setValues() {
		if (diary != null && diary.getPictures().size() == 0) {
			grid_ly.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		// The scroll arrows appear only when there are more than three pictures.
		if (diary.getPictures().size() > 3) {
			right.setVisibility(View.VISIBLE);
			left.setVisibility(View.VISIBLE);
		}
		User user = diary.getUser();
		// For the author's own diary the praise buttons are relabelled as edit, and onClick then
		// routes them to editDiary instead of praiseDiary.
		if (my_user_id.equals(user.getUser_id())) {
			shout.setText(R.string.edit_diary);
			s_translate.setText(R.string.diary_translate_tip);
			s_shout.setText(R.string.edit_diary);
		}
		if (diary.isPraised()) {
			s_shout.setTextColor(Color.parseColor("#ff9800"));
			shout.setTextColor(Color.parseColor("#ff9800"));
		} else {
			s_shout.setTextColor(Color.parseColor("#b6b6b6"));
			shout.setTextColor(Color.parseColor("#b6b6b6"));
		}
		if (TextUtils.isEmpty(user.getUser_pic())) {
			user_pic.setImageResource(R.drawable.default_user);
		} else {
			ImageLoader.getInstance().displayImage(user.getUser_pic(), user_pic,
					options);
		}
		name.setText(user.getName());
		diary_title.setText(diary.getTitle());
		classfy.setText(GetCategory.getCategory(getActivity(), diary.getClassfy()));
		time.setText(TimeFormat.getWeek(getActivity(), diary.getCreate_time()));
		shout_count.setText(diary.getShout_count());
		comment_count.setText(diary.getComment_count());
		diary_content.setText(diary.getContent());
		int num = diary.getPictures().size();
		// Spacing is 1/64 of the screen width; for a width of 1080 px that gives 16.875, truncated
		// to 16.
		int padding = (int) (dm.widthPixels * 0.015625);
		pic_adapter = new DiaryPicAdapter(this, diary.getPictures(), dm, true);
		grid.setAdapter(pic_adapter);
		grid.setNumColumns(num);
		grid.setHorizontalSpacing(padding);
		// Each picture column is truncated first and then multiplied: for 1080 px one column is
		// 295 px, so three pictures make the grid 885 px wide inside its horizontal scroll view.
		grid.getLayoutParams().width = ((int) (dm.widthPixels * 0.2734375)) * num;
		/**
		 * 判断日报文章文字长度，合适的时候加上查看全部按钮，当多的时候
		 */
		ViewTreeObserver vto = diary_content.getViewTreeObserver();  
	    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {  
	  
	        // Runs before the first draw, when the text has been laid out and line count and
	        // height are known; it removes itself first so it fires once per registration, and
	        // returning true lets the draw go ahead.
	        public boolean onPreDraw() { 
	            diary_content.getViewTreeObserver().removeOnPreDrawListener(this);
	            //获得行数  
	            int lineCount =diary_content.getLineCount();  
	            //获得内容高度  
	            int contentHeight = diary_content.getMeasuredHeight();  
	            if (isDone) {
	            	// 大于5行的时候只显示前5行内容
	            	if (lineCount > 5) {
	            		// Height per line times five, plus a margin of 3/64 of the width; for 600
	            		// px over 10 lines on a 1080 px screen that is 300 + 50.625, stored as
	            		// 350, and the show-more row becomes visible.
	            		diary_content.getLayoutParams().height = (int) ((double) contentHeight * 1.0 / (double)lineCount * 5 + dm.widthPixels * 0.046875);
	            		show_more_ly.setVisibility(View.VISIBLE);
	            	}else{
	            		show_ly.setVisibility(View.VISIBLE);
	            	}
	            	isDone = false;
            	}
	            return true;  
	        }  
	    });  
	}

	/**
	 * Paging cursors: since_id is the id of the last loaded comment sent with the next request,
	 * and his_id remembers the cursor already requested so the same page is not fetched twice.
	 */
	String since_id = "";
	String his_id = "";
	// 是否取到了评论数据
	boolean hasData = false;
	private void getDiaryComments() {
		// Cleared first so a request with no cursor asks for the first page; with a cursor the
		// query gains a since_id parameter.
		and = "";
		adapter.map.clear();
		if (TextUtils.isEmpty(diary_id) && diary != null) {
			diary_id = diary.getId();
		}
		if (!TextUtils.isEmpty(since_id)) {
			and = "&since_id=" + since_id;
		}
		// Each request collects its own page and hands it to the handler, which appends it to
		// comments on the handler's thread.
		final List<Comment> page = new ArrayList<Comment>();
		new Thread(new Runnable() {
			public void run() {
					String param = "?diary_id=" + diary_id + "&user_id=" + my_user_id + and;
					String result = new HttpUtils().httpGet("http://203.0.113.10/SE/comment_list" + param);
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject json = new JSONObject(result);
							// A parsed response without data posts no message, so the list stays
							// as it was.
							if (json.has("data")) {
								hasData = true;
								JSONArray array = json.getJSONArray("data");
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									JSONObject userObj = obj.getJSONObject("user");
									User user = new User(userObj.getString("user_id"),
											userObj.getString("nickname"),
											userObj.getString("avatar"),
											userObj.getString("target_language"),
											userObj.getString("level_language"),
											userObj.getString("gender"),
											userObj.getString("birthday"),
											userObj.getString("address"),
											userObj.getString("interest"),
											userObj.getString("description"),
											userObj.getString("state"),
											userObj.getString("visible"),
											userObj.getString("temp"));

									Comment comment = new Comment(obj.getString("id"),
											obj.getString("diary_id"),
											obj.getString("status"),
											obj.getString("praise_num"),
											obj.getString("created_at"), user,
											obj.getBoolean("isPraised"));
									page.add(comment);
								}
								handler.obtainMessage(COMMENT_SUCCESS, page).sendToTarget();
							}
						} catch (JSONException e) {
							handler.sendEmptyMessage(ERROR);
							e.printStackTrace();
						}
					}else {
						handler.sendEmptyMessage(ERROR);
					}
			}
		}).start();
	}

	/*
	 * 添加监听事件
	 */
	private void addListner() {
		// Wires every clickable control to onClick, plus the text watcher, the long-press menu and
		// the scroll-to-bottom paging.
		back.setOnClickListener(this);
		create.setOnClickListener(this);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		show_more_ly.setOnClickListener(this);
		shout.setOnClickListener(this);
		s_shout.setOnClickListener(this);
		s_translate.setOnClickListener(this);
		translate.setOnClickListener(this);
		send.setOnClickListener(this);
		close.setOnClickListener(this);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		// The clear button appears as soon as the input holds text; it is hidden again only by
		// input_close or after a comment is sent.
		content.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				String info = content.getText().toString();
				if (!TextUtils.isEmpty(info)) {
					close.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}

		});
		// 日志详情的长按事件
		diary_content.setOnLongClickListener(new View.OnLongClickListener() {
			// Long press picks the owner or visitor menu by comparing the diary author with the
			// current user; with no diary yet it consumes the press and does nothing.
			@Override
			public boolean onLongClick(View v) {
				if (diary == null) {
					return true;
				}
				if (my_user_id.equals(diary.getUser().getUser_id())) {
					type = MY_DIARY;
				}else {
					type = USER_DIARY;
				}
				showMenu();
				return true;
			}
		});
		// 日志详情界面触摸事件，当滑动到底部时候，去取评论数据
		scroll.setOnTouchListener(new View.OnTouchListener() {
			// On finger lift, checks whether the scroll view sits at its bottom and, if so, tries
			// to load the next comment page.
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					int scrollY = view.getScrollY();
					int height = view.getHeight();
					int scrollViewMeasuredHeight = scroll.getChildAt(0)
							.getMeasuredHeight();
					// Bottom means scroll offset plus visible height equals the content height
					// exactly; for 1200 + 800 against 2000 px content this holds.
					if ((scrollY + height) == scrollViewMeasuredHeight) {
						if (comments.size() == 0) {
							break;
						}
						// The last comment's id becomes the cursor. A cursor equal to the previous
						// one means no new comments arrived, so the footer is shown instead of
						// requesting the same page again.
						since_id = comments.get(comments.size()-1).getId();
						if (!his_id.equals(since_id)) {
							// 底部提示未显示时继续加载
							if (footer.getVisibility() != View.VISIBLE) {
								getDiaryComments();
							}else{
								footer.setVisibility(View.VISIBLE);
							}
							
						}else{
							footer.setVisibility(View.VISIBLE);
						}
						his_id = since_id;
					}
					break;
				}

				// Returning false leaves the event to the ScrollView so normal scrolling still
				// works.
				return false;
			}
		});
	}

	/**
	 * Greys the diary text while the menu is open and restores white on dismiss or cancel, then
	 * places the menu just above the text's vertical middle.
	 */
	private void showMenu(){
		dialog = new MyDialog(this, R.style.MyDialogStyle, type);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				diary_content.setBackgroundColor(Color.WHITE);
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				diary_content.setBackgroundColor(Color.WHITE);
			}
		});
		int[] location = new int[2];
		diary_content.getLocationOnScreen(location);
		diary_content.setBackgroundColor(Color.parseColor("#c7c7c7"));
		// 获取手机屏幕的大小
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display d = getActivity().getWindowManager().getDefaultDisplay();
		d.getMetrics(displayMetrics);
		android.view.WindowManager.LayoutParams wl = dialog.getWindow()
				.getAttributes();
		wl.gravity = Gravity.BOTTOM;
		// With bottom gravity y is measured up from the bottom edge; for a 1920 px screen, text
		// top at 600 and measured height 400, y = 1920 - 600 - 200 = 1120, so the menu's bottom
		// lines up with the text's middle.
		wl.y = dm.heightPixels
				- location[1]
				- diary_content.getMeasuredHeight() / 2;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				diary_content.setBackgroundColor(Color.WHITE);
			}
		});
		// set wl atrbutes to you layout
		dialog.getWindow().setAttributes(wl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	RelativeLayout toast;
	Button confirm, cancel;
	TextView detail;
	LinearLayout out_ly;
	/**
	 * Binds all views by id, fills the delete-confirmation panel's texts, creates the comment
	 * adapter over the shared list, and sizes everything through resize.
	 */
	private void intViews(View layout) {
		toast = (RelativeLayout) layout.findViewById(R.id.toast);
		out_ly = (LinearLayout) layout.findViewById(R.id.out_ly);
		detail = (TextView) layout.findViewById(R.id.detail);
		confirm = (Button) layout.findViewById(R.id.confirm);
		cancel = (Button) layout.findViewById(R.id.cancel);
		cancel.setVisibility(View.VISIBLE);
		confirm.setText(R.string.diary_delete_btn_tip);
		cancel.setText(R.string.diary_delete_cancel_tip);
		detail.setText(R.string.delete_diary_tip);
		
		top_container = (RelativeLayout) layout
				.findViewById(R.id.top_container);
		title = (TextView) layout.findViewById(R.id.title);
		create = (ImageView) layout.findViewById(R.id.create);
		back = (ImageView) layout.findViewById(R.id.back);
		top_view = layout.findViewById(R.id.top_view);
		scroll = (ScrollView) layout.findViewById(R.id.scroll);
		
		diary_detail_user_ly = (RelativeLayout) layout
				.findViewById(R.id.diary_detail_user_ly);
		diary_ly = (LinearLayout) layout.findViewById(R.id.diary_ly);
		user_pic = (ImageView) layout.findViewById(R.id.user_pic);
		name = (TextView) layout.findViewById(R.id.name);
		diary_title = (TextView) layout.findViewById(R.id.diary_title);
		time = (TextView) layout.findViewById(R.id.time);
		classfy = (TextView) layout.findViewById(R.id.classfy);

		comment_ly = (RelativeLayout) layout.findViewById(R.id.comment_ly);
		shout_ly = (RelativeLayout) layout.findViewById(R.id.shout_ly);
		comment_pic = (ImageView) layout.findViewById(R.id.comment_pic);
		shout_pic = (ImageView) layout.findViewById(R.id.shout_pic);
		comment_count = (TextView) layout.findViewById(R.id.comment_count);
		shout_count = (TextView) layout.findViewById(R.id.shout_count);
		left = (ImageView) layout.findViewById(R.id.left);
		right = (ImageView) layout.findViewById(R.id.right);
		more = (ImageView) layout.findViewById(R.id.more);

		grid_ly = (RelativeLayout) layout.findViewById(R.id.grid_ly);
		line = layout.findViewById(R.id.line);
		hs = (HorizontalScrollView) layout.findViewById(R.id.h1);
		grid = (GridView) layout.findViewById(R.id.image_grid);
		diary_content = (TextView) layout.findViewById(R.id.diary_content);
		show_more_ly = (RelativeLayout) layout.findViewById(R.id.show_more_ly);
		shout = (TextView) layout.findViewById(R.id.shout);
		show_ly = (RelativeLayout) layout.findViewById(R.id.show_ly);
		s_shout = (TextView) layout.findViewById(R.id.s_shout);
		s_translate = (TextView) layout.findViewById(R.id.s_translate);
		
		comment_list = (CommentListView) layout.findViewById(R.id.comment_list);
		
		diary_detail_content = (FrameLayout) layout.findViewById(R.id.diary_detail_content);
		// 底部消息输入相关控件
		menu_container = (RelativeLayout) layout.findViewById(R.id.send_message_menu_container);
		translate = (ImageView) layout.findViewById(R.id.translate);
		send_pic = (ImageView) layout.findViewById(R.id.send_pic);
		send = (ImageView) layout.findViewById(R.id.message_send);
		close = (ImageView) layout.findViewById(R.id.input_close);
		content = (EditText) layout.findViewById(R.id.content);
		// Only for the zh locale value is the send button given another background.
		if ("zh".equals(SEApplication.getValues("local_lan"))) {
			send.setBackgroundResource(R.drawable.zh_send);
		}
		// The footer is created here but attached to the list only after the first
		// COMMENT_SUCCESS.
		footer = AddFooter.addFooterView(getActivity(), dm);
		adapter = new CommentAdapter(getActivity(), comments, dm, this);
		comment_list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		resize();
	}
	
	/**
	 * Sizes views as fractions of the screen so the layout scales with the device; padding is
	 * 3/128 of the width, for 1080 px 16.875 + 8.4375, truncated to 25.
	 */
	private void resize(){
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		int menu_top = (int) (width * 0.015625);
		int menu_height = (int) (0.125 * width);
		int padding = (int) (width * 0.015625 + width * 0.0078125);

		toast.setPadding(padding, 0, padding, 0);
		confirm.getLayoutParams().height = (int) (0.1671875 * width);
		confirm.getLayoutParams().width = (int) (0.4453125 * width);
		cancel.getLayoutParams().height = (int) (0.1671875 * width);
		cancel.getLayoutParams().width = (int) (0.4453125 * width);
		out_ly.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
		
		// Header height comes from the screen height rather than the width, for 1920 px 0.0917 of
		// it gives 176.
		top_container.getLayoutParams().height = (int) (0.09166666666666666 * height);
		top_view.getLayoutParams().height = (int) (0.020833333333333332 * height);

		create.getLayoutParams().width = (int) (0.1375 * width);
		create.getLayoutParams().height = (int) (0.13125 * width);
		create.setVisibility(View.VISIBLE);
		back.getLayoutParams().width = (int) (0.1375 * width);
		back.getLayoutParams().height = (int) (0.1375 * width);
		back.setVisibility(View.VISIBLE);

		user_pic.getLayoutParams().width = (int) (width * 0.140625);
		user_pic.getLayoutParams().height = (int) (width * 0.140625);
		shout_pic.getLayoutParams().width = (int) (width * 0.04375);
		shout_pic.getLayoutParams().height = (int) (width * 0.04375);
		comment_pic.getLayoutParams().width = (int) (width * 0.04375);
		comment_pic.getLayoutParams().height = (int) (width * 0.04375);
		left.getLayoutParams().width = (int) (width * 0.04375);
		left.getLayoutParams().height = (int) (width * 0.04375);
		right.getLayoutParams().width = (int) (width * 0.04375);
		right.getLayoutParams().height = (int) (width * 0.04375);
		more.getLayoutParams().width = (int) (width * 0.08125);
		more.getLayoutParams().height = (int) (width * 0.08125);

		// 底部消息输入相关控件
		translate.getLayoutParams().width = (int) (width * 0.1281250);
		translate.getLayoutParams().height = menu_height;
		// The picture-send button is shrunk to 1 px and made invisible, so only translate, text
		// input and send stay usable.
		send_pic.getLayoutParams().width = 1;
		send_pic.getLayoutParams().height = 1;
		send_pic.setVisibility(View.INVISIBLE);
		
		send.getLayoutParams().width = (int)(width * 0.171875);
		send.getLayoutParams().height = menu_height;
		close.getLayoutParams().width = (int) (width * 0.13125);
		close.getLayoutParams().height = (int) (width * 0.13125);
		content.getLayoutParams().height = (int) (width * 0.1015625);
		content.setPadding(menu_top, 0, (int) (width * 0.13125), 0);
		menu_container.setPadding(0, menu_top, 0, menu_top);

		diary_detail_user_ly.setPadding(padding, padding, padding, padding);
		
		grid_ly.setPadding(padding, padding, padding, padding);

		diary_content.setPadding(padding, padding, padding, padding);
		diary_ly.setPadding(padding, 0, 0, 0);
		comment_ly.setPadding(padding, 0, padding, 0);
		shout_ly.setPadding(0, 0, padding, 0);
		show_more_ly.setPadding(0, 0, padding, 0);
		show_ly.setPadding(0, 0, padding, 0);
		s_translate.setPadding(padding, 0, 0, 0);
		s_shout.setPadding(0, 0, padding, 0);
	}
	
	/**
	 * Every click first hides the soft keyboard, then acts on the clicked view's id.
	 */
	@Override
	public void onClick(View v) {
		if (imm != null) {
			// 隐藏输入法
			if(imm.isActive()){
				imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
			}
		}
		switch (v.getId()) {
		case R.id.translate:
			// Each tracked action sends a fixed label string through TrackerUtils.
			tracker.send("\u65e5\u8a18\u8a73\u7d30(\u305d\u306e\u4ed6) - \u30b3\u30e1\u30f3\u30c8\u306e\u7ffb\u8a33");
			String message = content.getText().toString();
			if (!TextUtils.isEmpty(message)) {
				TranslationDialog translate_dialog = new TranslationDialog(getActivity(), message, R.style.Theme_dialog);
				translate_dialog.show();
			}
			break;
		// Ignored when the author is blocked. The author gets the edit screen; for others both
		// praise buttons stay disabled until the handler answers with PRAISE_SUCCESS,
		// CANCEL_PRAISE_SUCCESS or ERROR, so one tap sends one request.
		case R.id.shout:
		case R.id.s_shout:
			// 检查用户是否被拉黑
			if (diary != null && !SEApplication.isBlocked(diary.getUser().getUser_id())) {
				tracker.send("\u65e5\u8a18\u8a73\u7d30(\u305d\u306e\u4ed6) - \u3044\u3044\u306d\u30dc\u30bf\u30f3");
				if(my_user_id.equals(diary.getUser().getUser_id())){
					editDiary();
				}else{
					s_shout.setClickable(false);
					shout.setClickable(false);
					praiseDiary();
				}
			}
			break;
		case R.id.confirm:
			tracker.send("\u65e5\u8a18\u524a\u9664 - \u524a\u9664");
			deleteDiary();
			break;
		// After a successful delete this button reads as a return button, and pressing it also
		// leaves the page; in every case it hides the confirmation panel and the cover.
		case R.id.cancel:
			if (isDeleteSuccess) {
				getFragmentManager().popBackStack();
			}
			tracker.send("\u65e5\u8a18\u524a\u9664 - \u30ad\u30e3\u30f3\u30bb\u30eb");
			toast.setVisibility(View.GONE);
			((MainActivity) getActivity()).showCover(false);
			break;
		// Both arrows scroll the picture strip by one column width, computed the same way as in
		// setValues, in opposite directions.
		case R.id.left:
			int l_x = (int) (dm.widthPixels * 0.2734375);
			hs.scrollBy(l_x, 0);
			break;
		case R.id.right:
			int r_x = (int) (dm.widthPixels * 0.2734375);
			hs.scrollBy(-r_x, 0);
			break;
		case R.id.show_more_ly:
			tracker.send("\u65e5\u8a18\u8a73\u7d30(\u305d\u306e\u4ed6) - \u5168\u6587\u3092\u8868\u793a");
			// New match-width, wrap-content parameters drop the five-line height set in the
			// pre-draw listener, showing the whole text.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			diary_content.setLayoutParams(lp);
			show_more_ly.setVisibility(View.GONE);
			show_ly.setVisibility(View.VISIBLE);
			break;
		case R.id.s_translate:
			// 翻译日记内容
			String msg = diary_content.getText().toString();
			TranslationDialog	translate_dialog = new TranslationDialog(getActivity(), msg, R.style.Theme_dialog);
			translate_dialog.show();
			break;
		case R.id.back:
			getFragmentManager().popBackStack();
			break;
		// Skipped when the author is blocked or the input is empty; the loading indicator shown
		// here is hidden by the handler on whatever message the send produces.
		case R.id.message_send:
			// 检查用户是否被拉黑
			if (diary != null && !SEApplication.isBlocked(diary.getUser().getUser_id())) {
				String messages = content.getText().toString();
				if (!TextUtils.isEmpty(messages)) {
					((MainActivity) getActivity()).loading(LinearLayout.VISIBLE);
					send_comment(messages);
				}
			}
			break;
		case R.id.input_close:
			close.setVisibility(View.GONE);
			content.setText("");
			break;
		// Clearing the field first makes setTabSelection add a fresh create screen each time.
		case R.id.create:
			diaryCreateFragment = null;
			setTabSelection(DIARY_CREATE);
			break;
		}
	}
	
	/**
	 * Posts the text as a comment on the current diary. On success it builds the local Comment
	 * itself, using the returned id, the stored profile and the current time, with zero praises
	 * and not praised, instead of reloading the list.
	 */
	private void send_comment(final String message) {
		new Thread(new Runnable() {
			public void run() {
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("user_id", my_user_id));
					param.add(new BasicNameValuePair("to_user_id", diary.getUser().getUser_id()));
					param.add(new BasicNameValuePair("status", message));
					param.add(new BasicNameValuePair("diary_id", diary.getId()));
					String result = new HttpUtils().httpPost("http://203.0.113.10/SE/comment/create", param);
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject json = new JSONObject(result);
							if (json.has("id")) {
								String id = json.getString("id");
								// The stored profile JSON is read with the key id, where the
								// server's user objects use user_id; state, visible and temp are
								// filled with "0".
								JSONObject userObj = new JSONObject(SEApplication.getValues("user_info"));
								User user = new User(userObj.getString("id"),
										userObj.getString("nickname"),
										userObj.getString("avatar"),
										userObj.getString("target_language"),
										userObj.getString("level_language"),
										userObj.getString("gender"),
										userObj.getString("birthday"),
										userObj.getString("address"),
										userObj.getString("interest"),
										userObj.getString("description"),
										"0", "0", "0");
								// Local time in the same yyyy-MM-dd HH:mm:ss form, e.g. a comment
								// sent at 9:05:03 gets that clock time with seconds.
								SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String create_time = df.format(new Date());
								Comment comment = new Comment(id, 
										diary.getId(), 
										message, "0", 
										create_time, user, false);
								handler.obtainMessage(SEND_SUCCESS, comment).sendToTarget();
							} else {
								handler.sendEmptyMessage(ERROR);
							}
						} catch (JSONException e) {
							handler.sendEmptyMessage(ERROR);
							e.printStackTrace();
						}
					}else {
						handler.sendEmptyMessage(ERROR);
					}
			}
		}).start();
	}
	
	/**
	 * 点赞或者取消点赞
	 */
	private void praiseDiary(){

		// Chooses destroy or create by the current praised state and keeps the choice in the api
		// field, which the worker thread reads.
		if (diary.isPraised()) {
			api = "http://203.0.113.10/SE/praise/destroy";
		}else {
			api = "http://203.0.113.10/SE/praise/create";
		}
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("from_user_id", my_user_id));
				param.add(new BasicNameValuePair("to_user_id", diary.getUser().getUser_id()));
				param.add(new BasicNameValuePair("type", "2"));
				param.add(new BasicNameValuePair("target_id", diary.getId()));
				String result = new HttpUtils().httpPost(api, param);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						if (json.has("code")) {
							// diary is changed only by the handler after this reply, so isPraised
							// here still holds the state the request was chosen from and picks the
							// matching message code.
							if (!diary.isPraised()) {
								handler.sendEmptyMessage(PRAISE_SUCCESS);
							}else {
								handler.sendEmptyMessage(CANCEL_PRAISE_SUCCESS);
							}
						} else {
							handler.sendEmptyMessage(ERROR);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(ERROR);
					}
				}else {
					handler.sendEmptyMessage(ERROR);
				}
			}
		}).start();
		
		
	}
	
	/**
	 * Endpoint picked by praiseDiary for its worker thread; and holds the optional cursor part of
	 * the comment-list query.
	 */
	String api = "http://203.0.113.10/SE/praise/create";
	String and = "";
	
	/**
	 * Clearing the field makes setTabSelection add a new edit screen over this page on every call.
	 */
	private void editDiary() {
		diaryEditFragment = null;
		setTabSelection(EDITDIARY);
	}

	/**
	 * 点赞评论
	 * @param comment
	 * @param position
	 */
	public void praiseComment(final Comment comment, final int position){
		// Stores the comment and its row so the handler can update that row; the reply produces a
		// message only when parsed with a code key, so a failure leaves the row unchanged.
		diary_comment = comment;
		comment_position = position;
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("from_user_id", my_user_id));
				param.add(new BasicNameValuePair("to_user_id", comment.getUser().getUser_id()));
				param.add(new BasicNameValuePair("type", "3"));
				param.add(new BasicNameValuePair("target_id", comment.getId()));
				String result = new HttpUtils().httpPost("http://203.0.113.10/SE/praise/create", param);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						if (json.has("code")) {
							handler.sendEmptyMessage(PRAISE_COMMENT_SUCCESS);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * USER_DIARY and MY_DIARY are menu types for MyDialog; the others are handler message codes or
	 * setTabSelection indexes, so equal values in the two groups never meet in the same switch.
	 */
	static final int USER_DIARY = 3;
	static final int MY_DIARY = 2;
	static final int GET_DETAIL_SUCCESS = 5;
	private static final int ERROR = 100;
	static final int SEND_SUCCESS = 3;
	static final int COMMENT_SUCCESS = 1;
	static final int PRAISE_COMMENT_SUCCESS = 4;
	static final int PRAISE_SUCCESS = 2;
	static final int CANCEL_PRAISE_COMMENT_SUCCESS = 8;
	static final int CANCEL_PRAISE_SUCCESS = 9;
	static final int DELETE_SUCCESS = 6;
	static final int DIARY_CREATE = 7;
	int visibleLastIndex; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数
	// ビューを閉じさせる
	boolean isDeleteSuccess = false;
	/**
	 * Adds an edit or create screen into diary_detail_content with slide animations and a
	 * back-stack entry, so Back removes it and shows this page again.
	 */
	@SuppressLint("NewApi")
	private void setTabSelection(int index) {
		transaction = fragmentManager.beginTransaction();
		diary_detail_content.setVisibility(View.VISIBLE);
		transaction.setCustomAnimations( 
	            R.anim.fragment_animation_left_in, R.anim.fragment_animation_left_out
	            ,R.anim.fragment_animation_right_in, R.anim.fragment_animation_right_out   
	            ); 
		switch (index) {
		case EDITDIARY:
			if (diaryEditFragment == null) {
				diaryEditFragment = new DiaryEditFragment(this, diary);
				transaction.add(R.id.diary_detail_content, diaryEditFragment, "edit");
			} 
			break;
		case DIARY_CREATE:
			if (diaryCreateFragment == null) {
				diaryCreateFragment = new DiaryCreateFragment();
				transaction.add(R.id.diary_detail_content, diaryCreateFragment, "create");
			}
			break;
		}
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Built with no Looper argument, it runs on the looper of the thread that creates the
	 * fragment, so every view change posted by the worker threads happens there in arrival order.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The loading indicator is hidden for every message; any exception, e.g. when the
			// fragment has no activity, is caught and ignored.
			try {
				((MainActivity) getActivity()).loading(LinearLayout.GONE);
			} catch (Exception e) {
			}
			switch (msg.what) {
			// Counts are kept as strings: "12" becomes 13 and is written back to the diary, the
			// label and the list fragment that opened the page.
			case PRAISE_SUCCESS:
				s_shout.setClickable(true);
				shout.setClickable(true);
				int count = Integer.parseInt(diary.getShout_count()) + 1;
				diary.setShout_count(count + "");
				diary.setPraised(true);
				shout_count.setText(count+"");
				s_shout.setTextColor(Color.parseColor("#ff9800"));
				shout.setTextColor(Color.parseColor("#ff9800"));
				if (fragment != null) {
					fragment.updateView(diary);
				}
				if (diary != null && user_fragment != null) {
					user_fragment.updateView(diary);
				}
				break;
			// comment_position is used as a child index of the list view, so the matching row's
			// count and colour change in place and the model comment is updated to match.
			case PRAISE_COMMENT_SUCCESS:
				// 增加成功
				int c_count = Integer.parseInt(diary_comment.getPraise_count()) + 1;
				TextView tv = (TextView) comment_list.getChildAt(comment_position).findViewById(R.id.shout_count);
				TextView t_shout = (TextView) comment_list.getChildAt(comment_position).findViewById(R.id.shout);
				tv.setText(c_count+"");
				comments.get(comment_position).setPraise_count(c_count+"");
				comments.get(comment_position).setPraised(true);
				t_shout.setTextColor(Color.parseColor("#ff9800"));
				break;
			// Same as a comment praise but decrements the count and sets the unpraised colour.
			case CANCEL_PRAISE_COMMENT_SUCCESS:
				// 取消成功
				int ca_count = Integer.parseInt(diary_comment.getPraise_count()) - 1;
				TextView twv = (TextView) comment_list.getChildAt(comment_position).findViewById(R.id.shout_count);
				TextView c_shout = (TextView) comment_list.getChildAt(comment_position).findViewById(R.id.shout);
				twv.setText(ca_count+"");
				comments.get(comment_position).setPraise_count(ca_count+"");
				comments.get(comment_position).setPraised(false);
				c_shout.setTextColor(Color.parseColor("#b6b6b6"));
				break;
			case CANCEL_PRAISE_SUCCESS:
				// 取消成功
				s_shout.setClickable(true);
				shout.setClickable(true);
				int after_cancel_count = Integer.parseInt(diary.getShout_count()) - 1;
				diary.setShout_count(after_cancel_count + "");
				shout_count.setText(after_cancel_count+"");
				diary.setPraised(false);
				s_shout.setTextColor(Color.parseColor("#b6b6b6"));
				shout.setTextColor(Color.parseColor("#b6b6b6"));
				if (fragment != null) {
					fragment.updateView(diary);
				}
				if (diary != null && user_fragment != null) {
					user_fragment.updateView(diary);
				}
				break;
			// Appends the page and resizes the list to its full height so it scrolls inside the
			// outer ScrollView.
			case COMMENT_SUCCESS:
				comments.addAll((List<Comment>) msg.obj);
				adapter.map.clear();
				adapter.notifyDataSetChanged();
				if (comment_list.getFooterViewsCount() == 0) {
					comment_list.addFooterView(footer);
				}
				// A page reaching 20 comments hides the footer so more can load; e.g. 20 loaded
				// hides it, 7 loaded shows it as the end marker.
				if (comments.size() >= 20 && hasData) {
					footer.setVisibility(View.GONE);
				} else {
					footer.setVisibility(View.VISIBLE);
				}
				hasData = false;
				ResizeViewUtil.setListViewHeightBasedOnChildrenForShowAll(comment_list);
				break;
			// The new comment goes to the top, the input is cleared, and the diary's comment count
			// rises by one here and in whichever list fragment opened the page.
			case SEND_SUCCESS:
				comments.add(0, (Comment) msg.obj);
				adapter.map.clear();
				adapter.notifyDataSetChanged();
				content.setText("");
				close.setVisibility(View.GONE);
				int diary_comment_count = Integer.parseInt(diary.getComment_count()) + 1;
				diary.setComment_count(diary_comment_count+"");
				comment_count.setText(diary_comment_count+"");
				if (fragment != null && diary != null) {
					fragment.updateView(diary);
				}
				if (diary != null && user_fragment != null) {
					user_fragment.updateView(diary);
				}
				ResizeViewUtil.setListViewHeightBasedOnChildrenForShowAll(comment_list);
				break;
			case GET_DETAIL_SUCCESS:
				setValues();
				break;
			// Turns the confirmation panel into a success notice with a single return button,
			// tells the diary list to drop this id, and shows the cover.
			case DELETE_SUCCESS:
				dialog.dismiss();
				confirm.setVisibility(View.GONE);
				detail.setText(R.string.delete_diary_success_tip);
				cancel.setText(R.string.remove_friend_return);
				toast.setVisibility(View.VISIBLE);
				if (fragment != null) {
					fragment.updateDiaryList(diary.getId());
				}
				try {
					((MainActivity) getActivity()).showCover(true);
				} catch (Exception e) {
				}
            	break;
			// Re-enables the praise buttons disabled in onClick and shows a network error toast.
			case ERROR:
				s_shout.setClickable(true);
				shout.setClickable(true);
				Toast.makeText(getActivity(), R.string.network_error_msg, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// kept for the system, which re-creates the page through the constructor without arguments
		outState.putSerializable("diary", diary);
	}

	/**
	 * Each resume refreshes the header from diary; with no diary yet it fetches the detail 200 ms
	 * later, and that reply calls setValues.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (diary != null) {
			setValues();
		}else {
			handler.postDelayed(new Runnable() {
				public void run() {
					getDiaryDetail();
				}
			}, 200);
		}
	}
	/**
	 * Fetches the diary by id together with the notification id. An error_code reply posts ERROR,
	 * a reply with an id builds diary and posts GET_DETAIL_SUCCESS, and an empty reply posts
	 * nothing.
	 */
	private void getDiaryDetail() {
		final String param = "?id=" + diary_id + "&notification_id=" + notice_id + "&user_id=" + SEApplication.getValues("user_id");
		System.out.println(param);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = new HttpUtils().httpGet("http://203.0.113.10/SE/diary/detail" + param);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject obj = new JSONObject(result);
						if (obj.has("error_code")) {
							handler.sendEmptyMessage(ERROR);
							return;
						}
						if (obj.has("id")) {
							String state = "0";
							JSONObject userObj = obj.getJSONObject("user");
							// A user object without state gets "0".
							if (userObj.has("state")) {
								state = userObj.getString("state");
							}
							User user = new User(userObj.getString("user_id"),
									userObj.getString("nickname"),
									userObj.getString("avatar"),
									userObj.getString("target_language"),
									userObj.getString("level_language"),
									userObj.getString("gender"),
									userObj.getString("birthday"),
									userObj.getString("address"),
									userObj.getString("interest"),
									userObj.getString("description"),
									state,
									userObj.getString("visible"),
									userObj.getString("temp"));
							// Image URLs are appended to pics_list, which becomes the new diary's
							// picture list.
							JSONArray arr = obj.getJSONArray("images");
							for (int n = 0; n < arr.length(); n++) {
								pics_list.add(arr.getString(n));
							}
							diary = new Diary(user, obj.getString("praises_count"),
									obj.getString("comments_count"),
									obj.getString("id"),
									obj.getString("title"),
									obj.getString("status"),
									obj.getString("category"),
									obj.getString("publish_range"),
									obj.getString("create_at"),
									pics_list,
									obj.getBoolean("isPraised"));
							handler.sendEmptyMessage(GET_DETAIL_SUCCESS);
						}
					} catch (JSONException e) {
						handler.sendEmptyMessage(ERROR);
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Menu translate action: sends two tracking labels and opens the translation for the full
	 * diary text.
	 */
	@Override
	public void translateOnclick() {
		tracker.send("\u65e5\u8a18\u8a73\u7d30(\u305d\u306e\u4ed6) - \u7ffb\u8a33\u30dc\u30c3\u30af\u30b9");
		tracker.send("\u65e5\u8a18\u8a73\u7d30(\u81ea\u5206) - \u7ffb\u8a33\u30dc\u30c3\u30af\u30b9");
		DiaryUserDefinedMenu.translate(dialog, getActivity(), diary_content.getText().toString());
	}

	@Override
	public void copyOnclick() {
		tracker.send("\u65e5\u8a18\u8a73\u7d30(\u305d\u306e\u4ed6) - \u30b3\u30d4\u30fc\u30dc\u30c3\u30af\u30b9");
		DiaryUserDefinedMenu.copy(dialog, diary_content, getActivity());
	}

	/**
	 * Menu delete action: closes the menu and shows the confirmation panel, whose confirm button
	 * starts deleteDiary.
	 */
	@Override
	public void deleteOnclick() {
		dialog.dismiss();
		tracker.send("\u65e5\u8a18\u8a73\u7d30(\u81ea\u5206) - \u524a\u9664\u30dc\u30c3\u30af\u30b9");
		toast.setVisibility(View.VISIBLE);
		((MainActivity) getActivity()).showCover(false);
	}

	@Override
	public void editOnclick() {
		tracker.send("\u65e5\u8a18\u8a73\u7d30(\u81ea\u5206) - \u7de8\u96c6\u30dc\u30c3\u30af\u30b9");
		editDiary();
	}

	/**
	 * Posts the diary id for deletion; success is judged by the reply text containing code, and
	 * any other reply posts no message.
	 */
	private void deleteDiary(){
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("id", diary.getId()));
				String result = new HttpUtils().httpPost("http://203.0.113.10/SE/diary/delete", list);
				if (!TextUtils.isEmpty(result)) {
					if (result.contains("code")) {
						isDeleteSuccess  = true;
						handler.sendEmptyMessage(DELETE_SUCCESS);
					}
				}
			}
		}).start();
	}

	/**
	 * Called from outside this class with a comment's text to open the translation dialog.
	 */
	public void commentTranslate(String message) {
		TranslationDialog translate_dialog = new TranslationDialog(getActivity(), message, R.style.Theme_dialog);
		translate_dialog.show();
	}

	/**
	 * 更新我的评论和信息
	 */
	public void updateMyPic(){
		// Refreshes the current user's avatar and nickname in the header, in the visible comment
		// rows, and in the comment models, so rows drawn later show the new values too.
		if (diary.getUser().getUser_id().equals(my_user_id)) {
			ImageLoader.getInstance().displayImage(
					SEApplication.getValues("avatar"), user_pic);
			name.setText(SEApplication.getValues("nickname"));
		}
		// Loops over visible child views, excluding the footer, and pairs each child index with
		// the comment at the same index.
		for (int i = 0; i < comment_list.getChildCount() - comment_list.getFooterViewsCount(); i++) {
			if (comments.get(i).getUser().getUser_id().equals(my_user_id)) {
				ImageView pic = (ImageView) comment_list.getChildAt(i).findViewById(R.id.user_pic);
				TextView name = (TextView) comment_list.getChildAt(i).findViewById(R.id.name);
				if (pic != null ) {
					ImageLoader.getInstance().displayImage(
							SEApplication.getValues("avatar"), pic);
				}
				if (name != null ) {
					name.setText(SEApplication.getValues("nickname"));
				}
			}
		}
		for (int i = 0; i < comments.size(); i++) {
			if (comments.get(i).getUser().getUser_id().equals(my_user_id)) {
				comments.get(i).getUser().setUser_pic(SEApplication.getValues("avatar"));
				comments.get(i).getUser().setName(SEApplication.getValues("nickname"));
			}
		}
	}

	/**
	 * 点击事件执行
	 */
	public void perOnclick(){
		// Runs the back button's handler, which pops this page off the back stack.
		back.performClick();
	}
	
	/**
	 * 取消评论点赞
	 * @param comment
	 * @param position
	 */
	public void cancelComment(final Comment comment, final int position){
		// Mirror of praiseComment that removes the praise through the destroy endpoint and answers
		// with CANCEL_PRAISE_COMMENT_SUCCESS.
		diary_comment = comment;
		comment_position = position;
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("from_user_id", my_user_id));
				param.add(new BasicNameValuePair("to_user_id", comment.getUser().getUser_id()));
				param.add(new BasicNameValuePair("type", "3"));
				param.add(new BasicNameValuePair("target_id", comment.getId()));
				String result = new HttpUtils().httpPost("http://203.0.113.10/SE/praise/destroy", param);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						if (json.has("code")) {
							handler.sendEmptyMessage(CANCEL_PRAISE_COMMENT_SUCCESS);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * On teardown tells the diary list fragment, or else the notice fragment, to refresh;
	 * user_fragment is not notified here.
	 */
	@Override
	public void onDestroy() {
		if (fragment != null) {
			fragment.updateRecord();
		}else if (no_fragment != null) {
			no_fragment.updateRecord();
		}
		super.onDestroy();
	}

}
