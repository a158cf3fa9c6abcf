/*
 * Shows one user's diaries in a list that loads more pages as the user scrolls, and lets the user
 * open a diary's detail or a new-diary page inside the user_diary_content container. Each page is
 * fetched on a background thread: httpRequest parses the JSON into the per-type list picked by the
 * field type, then posts message 0 so the handler rebuilds list and refreshes the adapter on the
 * UI thread. The tab buttons do not switch lists here. They hand off to the main diary page or to
 * MainActivity, depending on from_type. When the fragment is destroyed it shows the user info
 * again unless a tab set isNotBack, and it calls updateRecord on the fragment that opened it.
 */
package com.ixroria.xuexue.fragment.diary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.adapter.DiaryAdapter;
import com.ixroria.xuexue.adapter.InterestAdapter;
import com.ixroria.xuexue.data.Diary;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.friends.FriendsFragment;
import com.ixroria.xuexue.fragment.message.MessageFragment;
import com.ixroria.xuexue.fragment.notice.NoticeFragment;
import com.ixroria.xuexue.utils.HttpUtils;
import com.ixroria.xuexue.view.AddFooter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户个人日记
 */
public class UserDiaryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	/**
	 * Compared with SEApplication.getValues("local_lan") in onCreateView to pick the zh_ tab
	 * images.
	 */
	private static final String CHINESE = "zh";
	//1 添加日记  2 日记详情  3用户日记
	static final int CREATE_DIARY = 1;
	static final int DIARY_DETAIL = 2;
	static final int USER_DIARY_DETAIL = 3;
	/**
	 * Handler message code that refreshes the search result list; message 0 refreshes the main
	 * list and 100 shows the network error toast.
	 */
	private static final int CLOSE = 4;
	
	RelativeLayout top_container;
	TextView title;
	RelativeLayout no_search_value;
	ImageView back,create_diary,category_detail;
	LinearLayout classfy_ly,list_ly;
	ListView diary_list,left_list,right_list,diary_search_list;
	RelativeLayout category_ly;
	RelativeLayout diary_search_father;
	TextView select_category_name;
	TextView classfy_title;
	//人脉
	ImageView friends_diary;
	//最新
	ImageView lastest_diary;
	//自己
	ImageView my_diary;
	//搜索
	ImageView search_diary,empty_diary,empty_f_diary,empty_f_diary_bottom;
	FrameLayout diary_content;
	ImageView search_close;
	
	private MainActivity activity;
	//Fragment管理器
	private FragmentManager fragmentManager;
	//事务
	private FragmentTransaction transaction;
	
	private UserDiaryFragment userDiaryFragment;
	
	DiaryCreateFragment diaryCreateFragment;
	//日记详情
	DiaryDetailFragment diaryDetailFragment;

	private DiaryAdapter adapter,search_adapter;

	/**
	 * Picks which per-type list addDiarys fills and updateList copies from. It starts at 1, and
	 * the only assignment in this class sets it to 1, so loaded rows collect in
	 * friends_diary_list.
	 */
	private int type = 1;
	//当前列表  好友日记列表  最新日记列表  个人日记列表  搜索日记列表
	private ArrayList<Diary> list = new ArrayList<Diary>(),
			friends_diary_list = new ArrayList<Diary>(),
			lastest_diary_list = new ArrayList<Diary>(),
			my_diary_list = new ArrayList<Diary>(),
			search_diary_list = new ArrayList<Diary>();
	
	private DisplayMetrics dm;
	private RelativeLayout footer,search_footer;
	private boolean isFirst = true;
	
	/**
	 * Paging cursors appended to the request URL; since_id wins when both are set, and onClick
	 * empties both on every click.
	 */
	private String since_id = "",last_id= "", search_since_id = "";
	
	private int classfy_position = -1;
	private String category_number = "";
	
	EditText keyword;
	Button search,OK;
	
	private InputMethodManager imm;
	
	RelativeLayout container;
	
	/**
	 * Set by the background request when at least one row arrived, read and reset by handler
	 * message 0 to decide the footer.
	 */
	boolean hasData = false,hasSearch = false;
	
	boolean isChinese = false;
	
	/**
	 * Set before a tab pops this page so onDestroy does not show the user info again.
	 */
	private boolean isNotBack = false;
	/**
	 * Runs on the thread that created the fragment, so the background request only touches the
	 * per-type lists and posts here to change views.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// the shown list is rebuilt here, on the UI thread, from what the request added
				list.clear();
				// The adapter's map is cleared whenever its backing list is rebuilt, as in
				// removeFriendDiarys and updateView.
				adapter.map.clear();
				updateList();
				// The footer is hidden only when rows came back and list holds 20 or more. For
				// example, a first page of 13 rows leaves it visible, and a page of 20 hides it.
				if(hasData){
					if(list.size() >= 20){
						footer.setVisibility(View.INVISIBLE);
					}else{
						footer.setVisibility(View.VISIBLE);
					}
				}else{
					footer.setVisibility(View.VISIBLE);
				}
				// Puts the footer back if the list view no longer has one, so the scroll check
				// that looks for it keeps working.
				if(diary_list.getFooterViewsCount() == 0){
					diary_list.addFooterView(footer);
				}
				adapter.notifyDataSetChanged();
				// Reset so the next page starts from "no rows" until httpRequest sees one.
				hasData = false;
				break;
			// With no search results the list is hidden and the no_search_value view is shown;
			// otherwise the search adapter is refreshed and search_footer is gone only when
			// hasSearch was set.
			case CLOSE:
				if(search_diary_list.size() == 0){
					diary_search_list.setVisibility(View.GONE);
					no_search_value.setVisibility(View.VISIBLE);
				}else{
					diary_search_list.setVisibility(View.VISIBLE);
					no_search_value.setVisibility(View.GONE);
					search_adapter.notifyDataSetChanged();
					if(diary_search_list.getFooterViewsCount() == 0){
						diary_search_list.addFooterView(footer);
					}
					if(hasSearch){
						search_footer.setVisibility(View.GONE);
					}else{
						search_footer.setVisibility(View.VISIBLE);
					}
					hasSearch = false;
				}
				break;
			// Sent when the response is empty or the JSON cannot be parsed.
			case 100:
				Toast.makeText(getActivity(), R.string.network_error_msg, Toast.LENGTH_SHORT).show();
				break;
			}
			return false;
		}
	});
	
	 
	  List<String> left_interest = new ArrayList<String>();
	  List<String> right_interest = new ArrayList<String>();
	  
	  List<Integer> selected_left = new ArrayList<Integer>();
	  List<Integer> selected_right = new ArrayList<Integer>();
	  
	  InterestAdapter adapter_left,adapter_right;
	  
	  private boolean isLeft = true;
	  
	  TextView search_result_tip,key_search_tip;
	  
	  View space;
	  
	  RelativeLayout classfy_layout;
	  
	 /**
	  * Index into list of the diary whose detail page is opened; set by onItemClick.
	  */
	 int diary_detail_position = -1;
	 
	 /**
	  * Tells where this page was opened from. The value 2 means the main diary page, and onDestroy
	  * then casts fragment to DiaryFragment. Other values are passed to MainActivity's
	  * fromOthersTo… methods.
	  */
	 private int from_type;
	 
	 private User user;
	 
	 /**
	  * The page that opened this one; onDestroy calls its updateRecord and updateView forwards to
	  * it when it is a DiaryFragment.
	  */
	 private Fragment fragment;
	 
		public UserDiaryFragment(){
		}
		/**
		 * The system re-creates fragments through the constructor without arguments, so these
		 * values also go through onSaveInstanceState.
		 */
		public UserDiaryFragment(User user,int from){
			from_type = from;
			this.user = user;
		}
		public UserDiaryFragment(User user,int from, Fragment fragment){
			from_type = from;
			this.user = user;
			this.fragment = fragment;
		}
	
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        View contactsLayout = inflater.inflate(R.layout.user_diary_fragment, container,false);
	        // Only a re-created fragment lacks user; intViews needs it for the title and the
	        // request, so it must be restored before that call.
	        if(user == null && savedInstanceState != null){
	        	user = (User) savedInstanceState.getSerializable("user");
	        	from_type = savedInstanceState.getInt("from");
	        }
	        // The metrics must exist before intViews, because resize, the footer and the adapter
	        // all read dm.
	        dm = new DisplayMetrics(); 
	    	//取得窗口属性  
	    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    	imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	// intViews also starts the first load with getDiaryList("user").
	    	intViews(contactsLayout);
	    	addListner();
	    	activity = (MainActivity)getActivity();
	    	fragmentManager = getFragmentManager();
	    	
	    	// For a Chinese locale every tab gets its zh_ image, with the friends tab shown as
	    	// selected.
	    	if(CHINESE.equals(SEApplication.getValues("local_lan"))){
	    		isChinese = true;
	    		friends_diary.setBackgroundResource(R.drawable.zh_friends_diary_click);
	    		my_diary.setBackgroundResource(R.drawable.zh_my_diary);
	    		lastest_diary.setBackgroundResource(R.drawable.zh_lastest_diary);
	    		search_diary.setBackgroundResource(R.drawable.zh_search_diary);
	    	}
	    	return contactsLayout;
	  }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// kept for the system, which re-creates the page through the constructor without arguments
		outState.putSerializable("user", user);
		outState.putInt("from", from_type);
	}

	 private void addListner() {
		back.setOnClickListener(this);
		friends_diary.setOnClickListener(this);
		back.setVisibility(View.VISIBLE);
		lastest_diary.setOnClickListener(this);
		my_diary.setOnClickListener(this);
		search_diary.setOnClickListener(this);
		create_diary.setOnClickListener(this);
		diary_list.setOnItemClickListener(this);
		diary_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The footer sits at the position right after the last adapter item, so lastIndex
				// is the footer's position in the list view.
				int  itemsLastIndex = adapter.getCount() -1;    
		        int lastIndex = itemsLastIndex + 1;
		        switch(scrollState){
		        case SCROLL_STATE_IDLE:
		            // For example, with 20 diaries the footer is at position 20; with the first
		            // visible row 12 and 9 rows visible, visibleLastIndex is 20 and the next page
		            // is requested.
		            if (visibleLastIndex == lastIndex && list.size() > 0){
		            	last_id = "";
		            	// The id of the last diary shown becomes since_id, and last_id is emptied
		            	// so httpRequest sends since_id.
		            	since_id = list.get(list.size() -1).getId();
		            	String update_type = "user";
		            	// Nothing is requested while the list holds fewer than 20 diaries.
		            	if(list.size()>=20){
		            		getDiaryList(update_type);
		            	}
		            }
		            break;
		        case SCROLL_STATE_TOUCH_SCROLL:		           
		            break;
		        }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Stores the index of the last visible row, footer included, for
				// onScrollStateChanged to compare.
				UserDiaryFragment.this.visibleItemCount = visibleItemCount;    
	            visibleLastIndex = UserDiaryFragment.this.visibleItemCount + firstVisibleItem -1;
			}
		});
	    	
	}
	    
	 int visibleLastIndex;   //最后的可视项索引  
	 private int visibleItemCount;
	 private void intViews(View layout) {
		top_container = (RelativeLayout)layout.findViewById(R.id.top_container);
		title = (TextView)layout.findViewById(R.id.title);
		back = (ImageView) layout.findViewById(R.id.back);
		create_diary = (ImageView)layout.findViewById(R.id.create);
		classfy_ly = (LinearLayout) layout.findViewById(R.id.classfy_ly);
		friends_diary = (ImageView)layout.findViewById(R.id.friends_diary);
		lastest_diary = (ImageView)layout.findViewById(R.id.lastest_diary);
		my_diary = (ImageView)layout.findViewById(R.id.my_diary);
		search_diary = (ImageView)layout.findViewById(R.id.search_diary);
		diary_list = (ListView)layout.findViewById(R.id.diary_list);
		empty_f_diary = (ImageView)layout.findViewById(R.id.empty_f_diary);
		empty_f_diary_bottom = (ImageView)layout.findViewById(R.id.empty_f_diary_bottom);
		empty_diary = (ImageView)layout.findViewById(R.id.empty_diary);
		diary_content = (FrameLayout)layout.findViewById(R.id.user_diary_content);
		
		// user must be non-null here; the title is the user's name followed by the diary_title
		// string.
		title.setText(user.getName() + getResources().getString(R.string.diary_title));
		create_diary.setVisibility(View.VISIBLE);
		// The footer must be added before setAdapter and before the first load, since handler
		// message 0 and the scroll check rely on it.
		footer = AddFooter.addFooterView(getActivity(), dm);
		footer.setClickable(true);
		diary_list.addFooterView(footer);
		adapter = new DiaryAdapter(getActivity(), list, dm);
		diary_list.setAdapter(adapter);
		resize();
		getDiaryList("user");
	}

	private void resize() {
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		// Sizes are fractions of the screen width. For example, on a 720-pixel-wide screen each
		// tab is (int)(720 * 0.1921875) = 138 pixels tall.
		int tab_width = (int) (width * 0.1921875);
		int tab_padding = (int) (width * 0.0234375);
		
		// The top bar follows the screen height instead. On a screen 1280 pixels tall it is
		// (int)(1280 * 0.0916…) = 117 pixels.
		top_container.getLayoutParams().height = (int) (height * 0.09166666666666666);
		back.getLayoutParams().width = (int) (width * 0.13125);
		back.getLayoutParams().height = (int) (width * 0.13125);
		
		friends_diary.getLayoutParams().height = tab_width;
		friends_diary.getLayoutParams().width = (int) (width * 0.259375);
		lastest_diary.getLayoutParams().height = tab_width;
		lastest_diary.getLayoutParams().width = (int) (width * 0.24375);
		my_diary.getLayoutParams().height = tab_width;
		my_diary.getLayoutParams().width = (int) (width * 0.240625);
		search_diary.getLayoutParams().height = tab_width;
		search_diary.getLayoutParams().width = (int) (width * 0.25625);
		
		empty_f_diary.getLayoutParams().height = (int) (width * 0.6875);
		empty_f_diary_bottom.getLayoutParams().height = (int) (width * 0.375);
		empty_diary.getLayoutParams().height = (int) (width * 0.6875);
		
		create_diary.getLayoutParams().height = (int) (width * 0.1375);
		create_diary.getLayoutParams().width = (int) (width * 0.13125);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onClick(View v) {
		// Any click starts paging again from the first page.
		since_id = "";
		last_id= "";

		switch (v.getId()) {
		
		
		case R.id.friends_diary:
			// Restores the image of the tab that was selected before the friends tab is
			// highlighted.
			clear(type);
			type = 1;
			if(isChinese){
				friends_diary.setBackgroundResource(R.drawable.zh_friends_diary_click);
			}else{
				friends_diary.setBackgroundResource(R.drawable.friends_diary_click);
			}
			
						// Opened from the main diary page, the tab is switched there, the user
						// info dialog is hidden, and this page is popped; isNotBack keeps
						// onDestroy from showing the user info again.
						if(from_type == 2){
							activity.diaryFragment.myFriendsDiary();
							if(activity.getUserInfoDialog().getVisibility() == View.VISIBLE){
				    			  activity.getUserInfoDialog().setVisibility(View.GONE);
				    		  }
							isNotBack = true;
							getFragmentManager().popBackStack();
						}
						// From any other opener, MainActivity handles the switch and is given
						// from_type; this page is not popped here.
						if(from_type != 2){
							activity.fromOthersToMyFriendsDiary(from_type);
							if(activity.getUserInfoDialog().getVisibility() == View.VISIBLE){
				    			  activity.getUserInfoDialog().setVisibility(View.GONE);
				    		  }
						}
			break;
			
		case R.id.my_diary:
			if(from_type == 2){
				activity.diaryFragment.myDiary();
				if(activity.getUserInfoDialog().getVisibility() == View.VISIBLE){
	    			  activity.getUserInfoDialog().setVisibility(View.GONE);
	    		  }
				isNotBack = true;
				getFragmentManager().popBackStack();
			}
			if(from_type != 2){
				activity.fromOthersToMyDiary(from_type);	
				if(activity.getUserInfoDialog().getVisibility() == View.VISIBLE){
    			  activity.getUserInfoDialog().setVisibility(View.GONE);
    		  }
			}
			break;
		case R.id.lastest_diary:
			if(from_type == 2){
				activity.diaryFragment.lastestDiary();
				if(activity.getUserInfoDialog().getVisibility() == View.VISIBLE){
	    			  activity.getUserInfoDialog().setVisibility(View.GONE);
	    		  }
				isNotBack = true;
				getFragmentManager().popBackStack();
			}
			if(from_type != 2){
				activity.fromOthersToLastestDiary(from_type);
				if(activity.getUserInfoDialog().getVisibility() == View.VISIBLE){
	    			  activity.getUserInfoDialog().setVisibility(View.GONE);
	    		  }		
			}
			break;
		case R.id.search_diary:
			if(from_type == 2){
				activity.diaryFragment.searchDiary();
				if(activity.getUserInfoDialog().getVisibility() == View.VISIBLE){
	    			  activity.getUserInfoDialog().setVisibility(View.GONE);
	    		  }
				isNotBack = true;
				getFragmentManager().popBackStack();
			}
			if(from_type != 2){
				activity.fromOthersToSearchDiary(from_type);
				if(activity.getUserInfoDialog().getVisibility() == View.VISIBLE){
	    			  activity.getUserInfoDialog().setVisibility(View.GONE);
	    		  }		
			}
			break;
		// Pops this page and asks the activity to show the user whose diaries were listed.
		case R.id.back:
			getFragmentManager().popBackStack();
			((MainActivity)getActivity()).showUserInfo(user);
			break;
		case R.id.create:
			// Cleared so setTabSelection adds a new create page each time.
			diaryCreateFragment = null;
			setTabSelection(CREATE_DIARY);
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Sets the unselected image of the tab numbered type: 1 friends, 2 mine, 3 latest, 4 search.
	 * Other values change nothing.
	 */
	private void clear(int type){
		switch (type) {
		case 1:
			if(isChinese){
				friends_diary.setBackgroundResource(R.drawable.zh_friends_diary);
			}else{
				friends_diary.setBackgroundResource(R.drawable.friends_diary);	
			}			
			break;
		case 2:
			if(isChinese){
				my_diary.setBackgroundResource(R.drawable.zh_my_diary);
			}else{
				my_diary.setBackgroundResource(R.drawable.my_diary);
			}
			break;
		case 3:
			if(isChinese){
				lastest_diary.setBackgroundResource(R.drawable.zh_lastest_diary);
			}else{
				lastest_diary.setBackgroundResource(R.drawable.lastest_diary);
			}
			break;
		case 4:
			if(isChinese){
				search_diary.setBackgroundResource(R.drawable.zh_search_diary);
			}else{
				search_diary.setBackgroundResource(R.drawable.search_diary);
			}
			break;
		}
	}
	
	
	/**
	 * The parameter is the request's type value, such as "user", and is separate from the field
	 * type that picks the in-memory list.
	 */
	private void getDiaryList(final String type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					httpRequest(type);
				} catch (JSONException e) {
					// A parse failure shows the network error. Rows added before the failure stay
					// in the per-type list and appear at the next message 0.
					handler.sendEmptyMessage(100);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void httpRequest(String type) throws JSONException {
		String url;
		String str = "";
		// For example, since_id "57" adds "&since_id=57". With both cursors empty the first page
		// is requested.
		if (!TextUtils.isEmpty(since_id)) {
			str = "&since_id=" + since_id;
		}else if(!TextUtils.isEmpty(last_id)){
			str = "&last_id=" + last_id;	
		}
		url = "http://203.0.113.10/SE/diary_list?user_id=" + user.getUser_id() + "&current_user_id="
				+ SEApplication.getValues("user_id") + "&type=" + type + str;
		// Runs on the background thread started by getDiaryList; an empty result sends message
		// 100.
		String result = new HttpUtils().httpGet(url);
		if (!TextUtils.isEmpty(result)) {
			JSONObject object = new JSONObject(result);
			JSONArray array;
			// Without a data array nothing is added, but message 0 is still sent, leaving the
			// footer visible.
			if (object.has("data")) {
				array = object.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						hasData = true;
						List<String> pics_list = new ArrayList<String>();
						JSONObject obj = array.getJSONObject(i);
						JSONObject userObj = obj.getJSONObject("user");
						// A user without a state key gets "0". Every other key read here must be
						// present, or a JSONException stops the parse.
						String state = "0";
						if(userObj.has("state")){
							state = userObj.getString("state");
						}
						// This local user only describes the diary's author; the field user, whose
						// diaries are listed, is unchanged.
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
								userObj.getString("visible"), userObj.getString("temp"));
						// Image entries are copied in order as strings.
						JSONArray arr = obj.getJSONArray("images");
						for (int i1 = 0; i1 < arr.length(); i1++) {
							pics_list.add(arr.getString(i1));
						}
						Diary diary = new Diary(user, obj.getString("praises_count"),
								obj.getString("comment_count"),
								obj.getString("diary_id"), obj.getString("title"),
								obj.getString("status"), obj.getString("category"), obj.getString("publish_range"),
								obj.getString("created_at"), pics_list,obj.getBoolean("isPraised"));
						// Only the per-type list is changed here; list is rebuilt from it on the
						// UI thread.
						addDiarys(diary);
				}
			}
			// Posted after the whole page is parsed, so the handler sees every new row at once.
			handler.sendEmptyMessageDelayed(0, 10);
		}else{
			handler.sendEmptyMessage(100);
		}
	}
	
	/**
	 * Appends the per-type list picked by type; any other value leaves list empty after the
	 * handler clears it.
	 */
	private void updateList(){
		switch (type) {
		case 1:
			list.addAll(friends_diary_list);
			break;
		case 2:
			list.addAll(my_diary_list);
			break;
		case 3:
			list.addAll(lastest_diary_list);
			break;
		}
	}
	
	/**
	 * Rows go to the front only when the list already has rows and last_id is set. last_id is only
	 * ever emptied in this class, so rows are appended in response order.
	 */
	private void addDiarys(Diary diary) {
		switch (type) {
		case 1:
			if (friends_diary_list.size() > 0 && !TextUtils.isEmpty(last_id)) {
				friends_diary_list.add(0, diary);
			}else{
				friends_diary_list.add(diary);
			}
			break;
		case 2:
			if (my_diary_list.size() > 0 && !TextUtils.isEmpty(last_id)) {
				my_diary_list.add(0, diary);
			}else{
				my_diary_list.add(diary);
			}
			break;
		case 3:
			if (lastest_diary_list.size() > 0 && !TextUtils.isEmpty(last_id)) {
				lastest_diary_list.add(0, diary);
			}else{
				lastest_diary_list.add(diary);
			}
			break;
		}
	}
	
	
	public void removeFriendDiarys(String user_id){
		// Removes every diary by the given user from list and from friends_diary_list; user_id
		// must not be null.
		int size = list.size();
		for(int i= 0; i< size;i++){
			if(user_id.equals(list.get(i).getUser().getUser_id())){
				list.remove(i);
				// Stepping back one re-checks the index that the next diary has moved into, so
				// back-to-back matches are all removed.
				i--;
				size--;
			}
		}
		
		int d_size = friends_diary_list.size();
		for(int i= 0; i< d_size;i++){
			if(user_id.equals(friends_diary_list.get(i).getUser().getUser_id())){
				friends_diary_list.remove(i);
				i--;
				d_size--;
			}
		}
		
		// When nothing is left, the empty-friends images are shown.
		if(list.size() == 0){
			empty_f_diary.setVisibility(View.VISIBLE);
			empty_f_diary_bottom.setVisibility(View.VISIBLE);
		}
		adapter.map.clear();
		adapter.notifyDataSetChanged();
				
	}
	
	@SuppressLint("NewApi")
	private void setTabSelection(int index) {
		//开启一个Fragment事务
		transaction = getFragmentManager().beginTransaction();
		// The container is shown before the child page is added into it.
		diary_content.setVisibility(View.VISIBLE);
		// The four animations are used for entering, leaving, and for the reverse when the back
		// stack is popped.
		transaction.setCustomAnimations(R.anim.fragment_animation_left_in, R.anim.fragment_animation_left_out,
				 R.anim.fragment_animation_right_in, R.anim.fragment_animation_right_out);
		switch (index) {
		case CREATE_DIARY:// 创建日记
			// Callers null this reference first, so each call adds a new page tagged "create".
			if(diaryCreateFragment == null){
				diaryCreateFragment = new DiaryCreateFragment();
				transaction.add(R.id.user_diary_content,diaryCreateFragment, "create");
			}
			break;
		case DIARY_DETAIL://详情
			if(diaryDetailFragment == null){
				// The clicked position is used directly as the index into list.
				diaryDetailFragment = new DiaryDetailFragment(this,list.get(diary_detail_position));
				transaction.add(R.id.user_diary_content,diaryDetailFragment, "detail");
			}
			break;
		case USER_DIARY_DETAIL://用户日记
			if(userDiaryFragment == null){
				// The nested page gets the field type as its from_type.
				userDiaryFragment = new UserDiaryFragment(user,type);
				transaction.add(R.id.user_diary_content,userDiaryFragment, "user_diary");
			}
			break;
		// Even with no page added, the transaction is still put on the back stack and committed.
		default:
			break;
		}
		//事务提交
		transaction.addToBackStack(null);
		transaction.commit();	
	}
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Cleared so a new detail page is built for the clicked diary.
			diaryDetailFragment = null;
			diary_detail_position = position;
			setTabSelection(DIARY_DETAIL);
	}
	


	public void showUserDiaryList(User user) {
		this.user = user;
		// Replaces the listed user and opens a new user-diary page for that user.
		userDiaryFragment = null;
		setTabSelection(USER_DIARY_DETAIL);
	}


	@Override
	public void onDestroy() {
		// A tab that popped this page set isNotBack; any other way out shows the user info again.
		if(!isNotBack){
			((MainActivity)getActivity()).showUserInfo(user);
		}
		// When from_type is 2, fragment must be a DiaryFragment or the cast throws. Other openers
		// are checked with instanceof before updateRecord is called.
		if(from_type == 2 && fragment != null){
			((DiaryFragment)fragment).updateRecord();
		}else if(fragment != null && fragment instanceof FriendsFragment){
			((FriendsFragment)fragment).updateRecord();
		}else if(fragment != null && fragment instanceof MessageFragment){
			((MessageFragment)fragment).updateRecord();
		}else if(fragment != null && fragment instanceof NoticeFragment){
			((NoticeFragment)fragment).updateRecord();
		}
		super.onDestroy();
	}

	public void updateView(Diary diary){
		// list is copied out and back with the same rows in the same order, then the adapter map
		// is cleared and the view redrawn, so changed fields of the diaries show.
		if(adapter != null && list.size() > 0){
			adapter.map.clear();
			List<Diary> temp = new ArrayList<Diary>();
			temp.addAll(list);
			list.clear();
			list.addAll(temp);
			adapter.notifyDataSetChanged();
		}
		// The diary is also passed to the main diary page when that page opened this one.
		if(fragment != null && fragment instanceof DiaryFragment){
			((DiaryFragment)fragment).updateView(diary);
		}
	}

	public void perOnclick() {
		// Runs the back button's handler: pops this page and shows the user info.
		back.performClick();
	}
}
