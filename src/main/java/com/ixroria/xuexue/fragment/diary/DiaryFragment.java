/*
 * Shows a feed of diaries under four tabs (request types friend, user and newest, plus a keyword
 * and category search), fetches them from the server on worker threads and opens create, detail
 * and per-user diary fragments in an overlay container. Tab clicks and scrolling to the footer set
 * the paging cursors and call getDiaryList; httpRequest parses the JSON into the cache list for
 * the current type through addDiarys, then posts message 0 so the handler rebuilds list from that
 * cache on the handler's thread and updates the empty images and footer. Search works the same way
 * through getSearchDiarys and the CLOSE message. The field type decides both which cache a
 * response is stored in and which cache is displayed, and every click clears the cursors first.
 * Public methods let other screens switch tabs, drop diaries or authors, and push an edited diary
 * or a new avatar back into the caches.
 */
package com.ixroria.xuexue.fragment.diary;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.ixroria.xuexue.utils.HttpUtils;
import com.ixroria.xuexue.utils.ResizeViewUtil;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.ixroria.xuexue.view.AddFooter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TargetApi lets getChildFragmentManager compile; setTabSelection still checks SDK_INT before
 * calling it. The fragment is its own click listener, so one onClick handles the tab images, the
 * search controls and the category panel, and onItemClick handles taps on the main diary list.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DiaryFragment extends Fragment implements OnClickListener,OnItemClickListener{

	/**
	 * Used both as the handler's message code for a finished search and as the last argument to
	 * showDialog when a search is started with no condition.
	 */
	private static final int CLOSE = 4;
	/**
	 * Compared with the stored local_lan value to choose the zh_ drawables and zh_ asset images.
	 */
	private static final String CHINESE = "zh";
	Button OK;
	RelativeLayout container,top_container;
	RelativeLayout classfy_layout,category_ly;
	LinearLayout classfy_ly,list_ly;
	ImageView category_detail;
	
	TextView classfy_title,select_category_name;
	TextView key_search_tip,search_result_tip;
	TextView title,reset;
	ImageView empty_f_diary,empty_f_diary_bottom,empty_diary;
	ImageView friends_diary,lastest_diary,my_diary,search_diary,search_close;
	View space;
	
	Button search;
	EditText keyword;
	ListView diary_list,diary_search_list,left_list,right_list;
	FrameLayout diary_content;
	RelativeLayout diary_search_father,no_search_value;
	private RelativeLayout footer;
	private RelativeLayout search_footer;
	/**
	 * Written by the onScroll of both lists, so it holds the last visible position of whichever
	 * list scrolled last.
	 */
	int visibleLastIndex;
	private int visibleItemCount;
	private DiaryAdapter adapter,search_adapter;
	InterestAdapter adapter_left,adapter_right;
	private DisplayMetrics dm;
	private InputMethodManager imm;
	List<String> left_interest = new ArrayList<String>();
	List<String> right_interest = new ArrayList<String>();
	List<Integer> selected_left = new ArrayList<Integer>();
	List<Integer> selected_right = new ArrayList<Integer>();
	/**
	 * These three codes choose the child fragment in setTabSelection; DIARY_DETAIL and
	 * USER_DIARY_DETAIL also equal the tab numbers 2 and 3 that the scroll listener compares
	 * against type.
	 */
	static final int USER_DIARY_DETAIL = 3;
	static final int DIARY_DETAIL = 2;
	ImageView create_diary;
	DiaryDetailFragment diaryDetailFragment;
	static final int CREATE_DIARY = 1;
	 private FragmentTransaction transaction;
	 private FragmentManager fragmentManager;
	private UserDiaryFragment userDiaryFragment;
	DiaryCreateFragment diaryCreateFragment;
	/**
	 * Tab being shown: 1 friends, 2 own diaries, 3 newest, 4 search. It starts at 1, so the first
	 * load fills the friends tab.
	 */
	private int type=CREATE_DIARY;
	/**
	 * Rows the main adapter displays; the handler and updateView clear it and refill it from the
	 * cache of the current tab.
	 */
	private ArrayList<Diary> list = new ArrayList<Diary>();
	/**
	 * Per-tab caches that keep their rows while the user switches tabs; addDiarys fills the first
	 * three from the worker thread and the CLOSE message fills the search one.
	 */
	private ArrayList<Diary> friends_diary_list = new ArrayList<Diary>();
	private ArrayList<Diary> lastest_diary_list = new ArrayList<Diary>();
	private ArrayList<Diary> my_diary_list = new ArrayList<Diary>();
	private ArrayList<Diary> search_diary_list = new ArrayList<Diary>();
	/**
	 * True only until the first click or the first successful fallback; while set, an empty
	 * friends response switches the screen to the newest tab.
	 */
	private boolean isFirst=true;
	/**
	 * since_id asks for the page after the oldest shown diary and last_id asks for diaries newer
	 * than the first cached one; httpRequest sends since_id when both are set.
	 */
	private String since_id = "";
	private String last_id = "";
	private String search_since_id = "";
	/**
	 * Row picked in the category panel, or -1 when none is picked; isLeft says which column it
	 * belongs to.
	 */
	private int classfy_position = -1;
	/**
	 * Empty means no category filter; getType sets it when the panel's OK is pressed.
	 */
	private String category_number = "";
	private Diary onClickDiary;
	private boolean isLeft = true;
	/**
	 * Set when the latest diary response held at least one row, or a search response held a data
	 * key; each is read and reset by the handler to decide whether the footer is hidden.
	 */
	boolean hasData = false;
	boolean hasSearch = false;
	boolean isChinese = false;
	User user;
	/**
	 * Each fragment that setTabSelection adds is recorded here; updateRecord removes the create,
	 * detail and user-diary entries.
	 */
	public List<Fragment> fragment_list = new ArrayList<Fragment>();
	TrackerUtils tracker;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.diary_fragment, container, false);
		// dm must be filled before intViews, because the adapters, footers and resize all read the
		// screen size from it.
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		tracker = new TrackerUtils(getActivity());
		// intViews already starts the first friend request; its result arrives later through the
		// handler, by which time the listeners and fragmentManager below are set.
		intViews(contactsLayout);
		addListner();
		fragmentManager = getFragmentManager();
		// Only the Chinese setting changes the drawables here; in both cases the friends tab image
		// starts in its selected state.
		if(CHINESE.equals(SEApplication.getValues("local_lan"))){
			isChinese  = true;
			friends_diary.setBackgroundResource(R.drawable.zh_friends_diary_click);
			my_diary.setBackgroundResource(R.drawable.zh_my_diary);
			lastest_diary.setBackgroundResource(R.drawable.zh_lastest_diary);
			search_diary.setBackgroundResource(R.drawable.zh_search_diary);
		}
		return contactsLayout;
	}
	private void addListner() {
		friends_diary.setOnClickListener(this);
		lastest_diary.setOnClickListener(this);
		my_diary.setOnClickListener(this);
		search_diary.setOnClickListener(this);
		create_diary.setOnClickListener(this);
		diary_list.setOnItemClickListener(this);
		search_close.setOnClickListener(this);
		search.setOnClickListener(this);
		reset.setOnClickListener(this);
		select_category_name.setOnClickListener(this);
		category_detail.setOnClickListener(this);
		// Search results open the same detail screen as the main list, but rows come from
		// search_diary_list.
		diary_search_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Diaries by blocked users do nothing. Nulling the field makes setTabSelection add
				// a new detail fragment for this diary instead of skipping it.
				if(!SEApplication.isBlocked(search_diary_list.get(position).getUser().getUser_id())){
					diaryDetailFragment = null;
					onClickDiary = search_diary_list.get(position);
					setTabSelection(DIARY_DETAIL);
				}
              
			}
		});
		keyword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A non-empty keyword only reveals the clear button; emptying the field, by typing
				// or by setText(""), also drops the results and hides both the result list and the
				// no-result view.
				if(!TextUtils.isEmpty(keyword.getText().toString())){
					search_close.setVisibility(View.VISIBLE);
				}else{
					search_diary_list.clear();
					search_adapter.map.clear();
					search_adapter.notifyDataSetChanged();
					diary_search_list.setVisibility(View.GONE);
					no_search_value.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		OK.setOnClickListener(this);
		left_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both columns act as one single-choice list: every check icon in both is reset,
				// then only the tapped row is checked. The choice is kept as classfy_position plus
				// isLeft and becomes a category only when OK is pressed.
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				isLeft = false;
				clearSelect(right_list);
				clearSelect(left_list);
				classfy_position = position;
				ImageView item = (ImageView) view.findViewById(R.id.item);
				item.setImageResource(R.drawable.checked);
			}
		});
		diary_list.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page once scrolling stops with the footer as the last visible
				// row. With an adapter count of 20, lastIndex is 20, the footer's position; if
				// rows 14 to 20 are on screen, visibleLastIndex = 7 + 14 - 1 = 20 and the request
				// starts.
				int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引
			    int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项
			    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE &&
			            visibleLastIndex == lastIndex && list.size()>0) {
			    	// Clearing last_id makes httpRequest send since_id, and makes addDiarys append
			    	// the new page after the rows already cached.
			    	last_id = "";
			    	since_id = list.get(list.size()-1).getId();
			    	
			    	// Maps the current tab to the request type: 2 to user, 3 to newest, anything
			    	// else to friend.
			    	String update_type = "friend";
					if(type==DIARY_DETAIL){
						update_type = "user";
					}else if(type==USER_DIARY_DETAIL){
						update_type = "newest";
					}
			    	  System.out.println(list.size() + "--" + "lastIndex:" + lastIndex + "--" + "since_id:" + since_id);
			    	// Lists with fewer than 20 rows never ask for more.
			    	if(list.size()>=20){
			    		 getDiaryList(update_type);
			    	}
			      
			    }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			     DiaryFragment.this.visibleItemCount = visibleItemCount;        //在当前屏幕显示的item数量
			     visibleLastIndex = visibleItemCount + firstVisibleItem - 1;//可见范围内桌后一项的索引
			}
			
		});
		diary_search_list.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Same footer test as the main list, but against the search adapter, with the next
				// page requested by getSearchDiarys.
				int itemsLastIndex = search_adapter.getCount() - 1;    //数据集最后一项的索引
			    int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项
			    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE &&
			            visibleLastIndex == lastIndex && search_diary_list.size()>0) {
			    	// The next page of results starts after the oldest result shown.
			    	search_since_id = search_diary_list.get(search_diary_list.size()-1).getId();
			    	
			    	// Search results also page only once 20 or more rows are held.
			    	if(search_diary_list.size()>=20){
			    		 getSearchDiarys();
			    	}
			      
			    }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			     DiaryFragment.this.visibleItemCount = visibleItemCount;        //在当前屏幕显示的item数量
			     visibleLastIndex = visibleItemCount + firstVisibleItem - 1;//可见范围内桌后一项的索引
			}
			
		});
	
	}

	/**
	 * Resets the check icon on the child views the list currently has attached, found through the
	 * R.id.item image in each row.
	 */
	private void clearSelect(ListView list) {
		for(int i=0;i<list.getChildCount();i++){
			View view = list.getChildAt(i);
			ImageView item = (ImageView) view.findViewById(R.id.item);
			item.setImageResource(R.drawable.unchecked);
		}
	}

	@SuppressWarnings("static-access")
	private void intViews(View layout) {
		
		top_container = (RelativeLayout) layout.findViewById(R.id.top_container);
		title = (TextView) layout.findViewById(R.id.title);
		create_diary = (ImageView) layout.findViewById(R.id.create);
		classfy_ly = (LinearLayout) layout.findViewById(R.id.classfy_ly);
		
		friends_diary = (ImageView) layout.findViewById(R.id.friends_diary);
		lastest_diary = (ImageView) layout.findViewById(R.id.lastest_diary);
		my_diary = (ImageView) layout.findViewById(R.id.my_diary);
		search_diary = (ImageView) layout.findViewById(R.id.search_diary);
		
		
		diary_list = (ListView) layout.findViewById(R.id.diary_list);
		empty_f_diary = (ImageView) layout.findViewById(R.id.empty_f_diary);
		empty_f_diary_bottom = (ImageView) layout.findViewById(R.id.empty_f_diary_bottom);
		empty_diary = (ImageView) layout.findViewById(R.id.empty_diary);
		diary_content = (FrameLayout) layout.findViewById(R.id.diary_content);
		
		
		classfy_layout = (RelativeLayout) layout.findViewById(R.id.layout);
		list_ly = (LinearLayout) layout.findViewById(R.id.list_ly);
		left_list = (ListView) layout.findViewById(R.id.left_list);
		right_list = (ListView) layout.findViewById(R.id.right_list);
		OK = (Button) layout.findViewById(R.id.OK);
		classfy_title = (TextView) layout.findViewById(R.id.classfy_title);
		container = (RelativeLayout) layout.findViewById(R.id.container);
		classfy_title.setText(R.string.diary_classfy_title);
		
		// The category names come from two string arrays; Arrays.asList gives a fixed-size list
		// backed by each array, replacing the empty lists the fields started with.
		left_interest = Arrays.asList(this.getResources().getStringArray(R.array.interest1));
		adapter_left = new InterestAdapter(getActivity(), left_interest,dm,selected_left);
		
		right_interest = Arrays.asList(this.getResources().getStringArray(R.array.interest2));
		adapter_right = new InterestAdapter(getActivity(),right_interest,dm,selected_right);
		
		left_list.setAdapter(adapter_left);
		right_list.setAdapter(adapter_right);
		
		// Sizes each category column to the total height of its rows.
		ResizeViewUtil.setListViewHeightBasedOnChildren(left_list);
		ResizeViewUtil.setListViewHeightBasedOnChildren(right_list);
		
         diary_search_father = (RelativeLayout) layout.findViewById(R.id.diary_search_father);
		
		key_search_tip = (TextView) layout.findViewById(R.id.key_search_tip);
		keyword = (EditText) layout.findViewById(R.id.keyword);
		reset = (TextView) layout.findViewById(R.id.reset);
		search_close = (ImageView) layout.findViewById(R.id.search_close);
		
		space = layout.findViewById(R.id.space);
		
		category_ly = (RelativeLayout) layout.findViewById(R.id.category_ly);
		select_category_name = (TextView) layout.findViewById(R.id.select_category_name);
		category_detail = (ImageView) layout.findViewById(R.id.category_select);
		search = (Button) layout.findViewById(R.id.search);
		search_result_tip = (TextView) layout.findViewById(R.id.search_result_tip);
		diary_search_list = (ListView) layout.findViewById(R.id.search_diary_list);
		
		no_search_value = (RelativeLayout) layout.findViewById(R.id.no_search_value);
		create_diary.setVisibility(View.VISIBLE);
		
		// Each list gets its own footer row. The main footer stays invisible until the first
		// response decides whether to show it.
		footer = AddFooter.addFooterView(getActivity(),dm);
		search_footer = AddFooter.addFooterView(getActivity(),dm);
		footer.setClickable(true);
		search_footer.setClickable(true);
		adapter = new DiaryAdapter(getActivity(), list,dm);
		System.out.println("footer_1");
		// The footer is added before setAdapter, the order ListView requires on releases before
		// API 19.
		diary_list.addFooterView(footer);
		footer.setVisibility(View.INVISIBLE);
		diary_list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		System.out.println("footer_2");
		search_adapter = new DiaryAdapter(getActivity(), search_diary_list,dm);
		System.out.println("s_footer_1");
		diary_search_list.addFooterView(search_footer);
		diary_search_list.setAdapter(search_adapter);
		search_adapter.notifyDataSetChanged();
		System.out.println("s_footer_2");
		resize();
		System.out.println("333");
		// First request of the screen; the isFirst fallback in the handler may replace it with a
		// newest request.
		getDiaryList("friend");
		
	
		
		
	}
	
	private void resize() {
		// Every size is a fixed fraction of the screen. For a 720 by 1280 display: navi_height =
		// 138, padding = 16, top_container = 117 px high.
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int navi_height = (int) (width*0.1921875);
		int padding = (int) (width*0.0234375);
		
		top_container.getLayoutParams().height = (int) (height*0.09166666666666666);
		friends_diary.getLayoutParams().height = navi_height;
		friends_diary.getLayoutParams().width = (int) (width*0.259375);
		
		lastest_diary.getLayoutParams().height = navi_height;
		lastest_diary.getLayoutParams().width = (int) (width*0.24375);
		
		my_diary.getLayoutParams().height = navi_height;
		my_diary.getLayoutParams().width = (int) (width*0.240625);
		
		search_diary.getLayoutParams().height = navi_height;
		search_diary.getLayoutParams().width = (int) (width*0.25625);
		
		empty_f_diary.getLayoutParams().height = (int) (width*0.6875);
		empty_f_diary_bottom.getLayoutParams().height = (int) (width*0.375);
		empty_diary.getLayoutParams().height = (int) (width*0.6875);
		
		create_diary.getLayoutParams().height = (int) (width*0.1375);
		create_diary.getLayoutParams().width = (int) (width*0.13125);
		
		space.getLayoutParams().height = (int) (height*0.005208333333333333);
		
		category_detail.getLayoutParams().height = (int) (width*0.0265625);
		category_detail.getLayoutParams().width = (int) (width*0.040625);
		
		search_close.getLayoutParams().width = (int) (width*0.13125);
		search_close.getLayoutParams().height = (int) (width*0.13125);
		
		keyword.getLayoutParams().height = (int) (width*0.13125);
		
		search.getLayoutParams().width = (int) (width*0.8125);
		search.getLayoutParams().height = (int) (width*0.1640625);
		
		classfy_layout.getLayoutParams().height = (int) (height*0.85);
		
		container.setPadding(padding, padding, padding, padding);
		classfy_layout.setPadding(padding, padding, 0, padding);
		
		OK.getLayoutParams().width = (int) (width*0.78125);
		OK.getLayoutParams().height = (int) (width*0.1640625);
		
		list_ly.setPadding(0, padding, 0, padding);
		
		left_list.getLayoutParams().width = (int) (width*0.515625);
		right_list.getLayoutParams().width = (int) (width*0.375);
		
		// Integer division runs first: with padding 16, 16 / 3 = 5 and 5 * 4 = 20 px of vertical
		// padding.
		category_ly.setPadding(padding, padding/3*4, padding, padding/3*4);
		key_search_tip.setPadding(padding, padding, 0, 0);
		reset.setPadding(0, padding, padding, 0);
		search_result_tip.setPadding(padding, 0, 0, 0);
		keyword.setPadding((int) (width*0.109375), 0, (int) (width*0.109375), 0);
		
		
	}

	/**
	 * Every click clears the paging cursors and ends the first-load fallback before the switch
	 * runs.
	 */
	@Override
	public void onClick(View v) {
		since_id = "";
		last_id = "";
		search_since_id = "";
		isFirst = false;
		switch (v.getId()) {
		// OK closes the category panel and its cover, then turns the picked row into a name and
		// category number through getType.
		case R.id.OK:
			container.setVisibility(View.GONE);
			((MainActivity)getActivity()).showCover(false);
			getType();
			break;
		case R.id.friends_diary:
			tracker.send("日記 - 友達の日記タブ");
			// Each tab click clears all four tab images with clear, highlights its own image and
			// starts a request; the empty-state images and search panel are hidden so only the
			// fresh response decides what shows.
			hideEmpty();
			clear(type);
			type = 1;
			if(isChinese){
				friends_diary.setBackgroundResource(R.drawable.zh_friends_diary_click);
			}else{
				friends_diary.setBackgroundResource(R.drawable.friends_diary_click);
			}
			// A non-empty cache sets last_id to its first diary, so returning to a tab fetches
			// only newer diaries; addDiarys puts those in front of the cached ones.
			if(friends_diary_list.size()>0)last_id = friends_diary_list.get(0).getId();
			getDiaryList("friend");
			break;
		case R.id.my_diary:
			tracker.send("日記 - 自分の日記タブ");
			clear(type);
			if(isChinese){
				my_diary.setBackgroundResource(R.drawable.zh_my_diary_click);
			}else{
				my_diary.setBackgroundResource(R.drawable.my_diary_click);
			}
			type = 2;
			if(my_diary_list.size()>0)last_id = my_diary_list.get(0).getId();
			getDiaryList("user");
			hideEmpty();
			
			
			break;
		case R.id.lastest_diary:
			tracker.send("日記 - 最新の日記タブ");
			clear(type);
			if(isChinese){
				lastest_diary.setBackgroundResource(R.drawable.zh_lastest_diary_click);
			}else{
				lastest_diary.setBackgroundResource(R.drawable.lastest_diary_click);
			}
			type = 3;
			if(lastest_diary_list.size()>0)last_id = lastest_diary_list.get(0).getId();
			getDiaryList("newest");
			hideEmpty();
			
			
			break;
		case R.id.search_diary:
			tracker.send("日記 - 日記の検索");
			
			clear(type);
			if(isChinese){
				search_diary.setBackgroundResource(R.drawable.zh_search_diary_click);
			}else{
				search_diary.setBackgroundResource(R.drawable.search_diary_click);
			}
			// Opening the search tab only shows the search panel; no request is sent until the
			// search button is pressed.
			type = 4;
			hideEmpty();
			
			diary_search_father.setVisibility(View.VISIBLE);
			break;
		case R.id.reset:
			// Reset clears the keyword, the category label and number, and the results, so the
			// next search starts with no condition.
			keyword.setText("");
			select_category_name.setText(R.string.select_classfy_tip);
			classfy_position = -1;
			category_number = "";
			search_diary_list.clear();
			search_adapter.map.clear();
			search_adapter.notifyDataSetChanged();
			break; 
		case R.id.search_close:
			// setText("") also fires the text watcher, which clears and hides the results.
			keyword.setText("");
			search_close.setVisibility(View.GONE);
			break;
		case R.id.select_category_name:
		case R.id.category_select:
			tracker.send("日記の検索 - カテゴリー検索");
			// The category panel and the activity's cover stay visible until OK is pressed.
			container.setVisibility(View.VISIBLE);
			((MainActivity)getActivity()).showCover(true);
			break;
		case R.id.search:
			// Pressing search sets type to 4 even when the search tab was not chosen first, so
			// later refreshes treat the screen as search.
			type = 4;
			
			tracker.send("日記の検索 - 検索窓");
			if(imm.isActive()){
				imm.hideSoftInputFromWindow(keyword.getWindowToken(), 0);
			}
			// At least one of keyword or category is required; otherwise only the dialog is shown
			// and no request is made.
			if(TextUtils.isEmpty(category_number)&&TextUtils.isEmpty(keyword.getText().toString())){
				((MainActivity)getActivity()).showDialog(R.string.close, R.string.cancel, R.string.no_condition, 0, View.GONE, CLOSE);
			}else{
				getSearchDiarys();
			}
			break;
		case R.id.create:
			tracker.send("日記 - 新規作成");
			// Nulling the field makes setTabSelection add a new create fragment on every press.
			diaryCreateFragment = null;
			setTabSelection(CREATE_DIARY);
			break;
		default:
			break;
		}
		
		 
	}
	
	/**
	 * A new search (no search_since_id) clears the results before the request, so it replaces the
	 * list; the next page extends it.
	 */
	private void getSearchDiarys() {
		if(TextUtils.isEmpty(search_since_id)){
			search_diary_list.clear();
			search_adapter.map.clear();
			search_adapter.notifyDataSetChanged();
		}
		// search_since_id is still empty for a fresh search, since onClick cleared it, so only
		// scroll paging sends a since_id.
		String ids = "";
		if(!TextUtils.isEmpty(search_since_id)){
			ids = "&since_id="+search_since_id;
		}
		// The keyword is URL encoded; the category goes in as chosen.
		final String params = "http://203.0.113.10/SE/" +"search?user_id="+SEApplication.getValues("user_id")+"&type=diary&keyword="+Uri.encode(keyword.getText().toString())+"&category="+category_number+ids;
		final List<Diary> found = new ArrayList<Diary>();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on a worker thread and collects the results in found. handler adds them to
				// search_diary_list on CLOSE, which is sent whether the call succeeds or fails.
				String result = new HttpUtils().httpGet(params);
				if(!TextUtils.isEmpty(result)){
					try {
						JSONObject object = new JSONObject(result);
						if(object.has("data")){
							// Set whenever the response has a data key, even an empty one, which
							// lets the CLOSE handler hide the footer once more than 20 rows are
							// held.
							hasSearch = true;
							JSONArray array = object.getJSONArray("data");
							for (int i = 0; i < array.length(); i++) {
								List<String> pics_list = new ArrayList<String>();
								JSONObject obj = array.getJSONObject(i);
								JSONObject userObj = obj.getJSONObject("user");
								// Only state may be missing and defaults to "0"; any other missing
								// field makes getString throw, ending the loop, and the rows
								// parsed before it are still sent with CLOSE.
								String state = "0";
								if(userObj.has("state")){
									state = userObj.getString("state");
								}
								User user = new User(userObj.getString("user_id"), userObj.getString("nickname"), userObj.getString("avatar"), userObj.getString("target_language"), userObj.getString("level_language"), userObj.getString("gender"), userObj.getString("birthday"), userObj.getString("address"), userObj.getString("interest"), userObj.getString("description"),state
										,userObj.getString("visible"),userObj.getString("temp"));
								JSONArray arr= obj.getJSONArray("images");
								for (int n = 0; n < arr.length(); n++) {
									pics_list.add(arr.getString(n));
								}
								Diary diary = new Diary(user, obj.getString("praises_count"), obj.getString("comment_count"), obj.getString("diary_id"),
										obj.getString("title"), obj.getString("status"), obj.getString("category"), obj.getString("publish_range"),
										obj.getString("created_at"), pics_list,obj.getBoolean("isPraised"));
								found.add(diary);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handler.obtainMessage(CLOSE, found).sendToTarget();
			}
		}).start();
		
	}

	/**
	 * Also hides the search panel, so each tab click except search leaves the plain diary list in
	 * charge of the screen.
	 */
	private void hideEmpty(){
		empty_f_diary.setVisibility(View.GONE);
		empty_f_diary_bottom.setVisibility(View.GONE);
		empty_diary.setVisibility(View.GONE);
		diary_search_father.setVisibility(View.GONE);
	}
	
	/**
	 * Resets all four tab images to their unselected drawables, in the variant chosen by
	 * isChinese.
	 */
	private void clear(int type){
		if(isChinese){
			friends_diary.setBackgroundResource(R.drawable.zh_friends_diary);
		}else{
			friends_diary.setBackgroundResource(R.drawable.friends_diary);
		}
		if(isChinese){
			my_diary.setBackgroundResource(R.drawable.zh_my_diary);
		}else{
			my_diary.setBackgroundResource(R.drawable.my_diary);
		}
		if(isChinese){
			lastest_diary.setBackgroundResource(R.drawable.zh_lastest_diary);
		}else{
			lastest_diary.setBackgroundResource(R.drawable.lastest_diary);
		}
		if(isChinese){
			search_diary.setBackgroundResource(R.drawable.zh_search_diary);
		}else{
			search_diary.setBackgroundResource(R.drawable.search_diary);
		}
	}
	
	/**
	 * A JSONException from parsing sends message 100, which shows the network error toast; rows
	 * already added by addDiarys stay in the cache.
	 */
	private void getDiaryList(final String type){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					httpRequest(type);
				} catch (JSONException e) {
					handler.sendEmptyMessage(100);
					e.printStackTrace();
				}
				
					
			}
			
			
		}).start();
		
	
	}
	/**
	 * Runs on the worker thread. Builds the diary_list request for the user id, request type and
	 * cursor, parses each row into a User and a Diary, and passes each one to addDiarys.
	 */
	private void httpRequest(String type) throws JSONException{
		String ids = "";
		if(!TextUtils.isEmpty(since_id)){
			ids = "&since_id="+since_id;
		}else if(!TextUtils.isEmpty(last_id)){
			ids = "&last_id="+last_id;
		}
		String result = new HttpUtils().httpGet("http://203.0.113.10/SE/"+"diary_list?user_id="+SEApplication.getValues("user_id")+"&type="+type+ids);
		if(!TextUtils.isEmpty(result)){
			JSONObject object = new JSONObject(result);
			// A response without a data key still sends message 0, which shows the cache of the
			// current tab unchanged.
			if(object.has("data")){
				JSONArray array = object.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					// Set inside the loop, so an empty data array leaves it false and the footer
					// stays visible.
					hasData = true;
					List<String> pics_list = new ArrayList<String>();
					JSONObject obj = array.getJSONObject(i);
					JSONObject userObj = obj.getJSONObject("user");
					String state = "0";
					if(userObj.has("state")){
						state = userObj.getString("state");
					}
					User user = new User(userObj.getString("user_id"), userObj.getString("nickname"), userObj.getString("avatar"), userObj.getString("target_language"), userObj.getString("level_language"), userObj.getString("gender"), userObj.getString("birthday"), userObj.getString("address"), userObj.getString("interest"), userObj.getString("description"),state
							,userObj.getString("visible"),userObj.getString("temp"));
					JSONArray arr= obj.getJSONArray("images");
					for (int n = 0; n < arr.length(); n++) {
						pics_list.add(arr.getString(n));
					}
					Diary diary = new Diary(user, obj.getString("praises_count"), obj.getString("comment_count"), obj.getString("diary_id"),
							obj.getString("title"), obj.getString("status"), obj.getString("category"), obj.getString("publish_range"),
							obj.getString("created_at"), pics_list,obj.getBoolean("isPraised"));
					addDiarys(diary);
				}
			}
			// An empty result is treated as a network failure and sends 100 instead of refreshing
			// the list.
			handler.sendEmptyMessageDelayed(0, 10);
		}else{
			handler.sendEmptyMessage(100);
		}
	}
		/**
		 * Built with the no-argument Handler constructor, so messages run on the looper of the
		 * thread that constructs the fragment; all view updates after a request happen here, not
		 * on the worker threads.
		 */
		Handler handler = new Handler(new Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Message 0 rebuilds list from the current tab's cache after clearing it and
					// the adapter's map.
					list.clear();
					adapter.map.clear();
					updateList();
					// First load only: an empty friends tab switches to the newest tab and
					// requests it; the break also skips the footer update for this message.
					if(isFirst&&type==1&&list.size()==0){
						type = 3;
						getDiaryList("newest");
						break;
					}else{
						// When the fallback's newest response arrives, isFirst ends and the newest
						// tab image is highlighted in place of friends.
						if(type==3&&isFirst){
							isFirst = false;
							clear(1);
							if(isChinese){
								lastest_diary.setBackgroundResource(R.drawable.zh_lastest_diary_click);
							}else{
								lastest_diary.setBackgroundResource(R.drawable.lastest_diary_click);
							}
						}else if(type==1&&list.size()==0){
							diary_list.setVisibility(View.GONE);
							empty_f_diary.setVisibility(View.VISIBLE);
							empty_f_diary.getLayoutParams().width = dm.widthPixels;
							
							empty_f_diary.getLayoutParams().height = (int) (dm.widthPixels * 0.6875);
							String empty_f_diary_bottom_path = "assets://empty_friends_diary_bootom.png";
							String empty_f_diary_path = "assets://empty_friends_diary.png";
							if(CHINESE.equals(SEApplication.getValues("local_lan"))){
								empty_f_diary_bottom_path = "assets://zh_empty_friends_diary_bootom.png";
								empty_f_diary_path = "assets://zh_empty_friends_diary.png";
							}
							ImageLoader.getInstance().displayImage(empty_f_diary_path, empty_f_diary);
							
							empty_f_diary_bottom.setVisibility(View.VISIBLE);
							empty_f_diary_bottom.getLayoutParams().width = dm.widthPixels;
							empty_f_diary_bottom.getLayoutParams().height = (int) (0.375 * dm.widthPixels);
							ImageLoader.getInstance().displayImage(empty_f_diary_bottom_path, empty_f_diary_bottom);
							
							empty_diary.setVisibility(View.GONE);
						}else if(type==2&&list.size()==0){
							empty_f_diary.setVisibility(View.GONE);
							empty_f_diary_bottom.setVisibility(View.GONE);
							empty_diary.setVisibility(View.VISIBLE);
							empty_diary.getLayoutParams().width = dm.widthPixels;
							empty_diary.getLayoutParams().height = (int) (dm.widthPixels * 0.6875);
							String empty_diary_path = "assets://empty_diary.png";
							if(CHINESE.equals(SEApplication.getValues("local_lan"))){
								empty_diary_path = "assets://zh_empty_diary.png";
							}
							ImageLoader.getInstance().displayImage(empty_diary_path, empty_diary);
							diary_list.setVisibility(View.GONE);
						}else if(list.size()>0){
							diary_list.setVisibility(View.VISIBLE);
						}
						
					}
					
					// The footer hides only when this response had rows and the tab holds 20 or
					// more, for example 20 cached rows after a 20-row reply.
					if(hasData&&list.size()>=20){
						footer.setVisibility(View.GONE);
					}else{
						footer.setVisibility(View.VISIBLE);
					}
					System.out.println("notify");
					adapter.notifyDataSetChanged();
					// Cleared so the next response decides the footer on its own.
					hasData = false;
					break;
					case CLOSE:
						// The worker's rows are appended, so a fresh search (cleared in
						// getSearchDiarys) shows just this page and scroll paging extends it.
						search_diary_list.addAll((List<Diary>) msg.obj);
						if(search_diary_list.size()==0){
							diary_search_list.setVisibility(View.GONE);
							no_search_value.setVisibility(View.VISIBLE);
						}else{
							diary_search_list.setVisibility(View.VISIBLE);
							no_search_value.setVisibility(View.GONE);
							search_adapter.notifyDataSetChanged();
						// With search results the footer hides only above 20 rows, and only when
						// the response had a data key.
						if(hasSearch&&search_diary_list.size()>20){
							search_footer.setVisibility(View.GONE);
						}else{
							search_footer.setVisibility(View.VISIBLE);
						}
						hasSearch = false;
					}
						break;
					// There is no break, so case 100 falls into default after the toast.
					case 100:
						Toast.makeText(getActivity(), R.string.network_error_msg,  Toast.LENGTH_SHORT).show();
					default:
						break;
				}
				// The return value only tells the Handler whether the callback handled the
				// message; returning false lets its own handleMessage run as well.
				return false;
			}
		});

		/**
		 * Tab 4 matches no case, so list stays empty there; search results live only in
		 * search_diary_list.
		 */
		private void updateList() {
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

			default:
				break;
			}
			
		}


		/**
		 * Stores a parsed diary in the cache for the current tab. With last_id set and a non-empty
		 * cache, each row goes in at index 0, so a reply [a, b] ends up as b, a ahead of the old
		 * rows; otherwise rows are appended in reply order.
		 */
		private void addDiarys(Diary diary) {
			switch (type) {
			case 1:
				if(friends_diary_list.size()>0&&!TextUtils.isEmpty(last_id)){
					friends_diary_list.add(0, diary);
				}else{
					friends_diary_list.add(diary);
				}
				
				break;
			case 2:
				
				if(my_diary_list.size()>0&&!TextUtils.isEmpty(last_id)){
					my_diary_list.add(0, diary);
				}else{
					my_diary_list.add(diary);
				}

				break;

			case 3:
				if(lastest_diary_list.size()>0&&!TextUtils.isEmpty(last_id)){
					lastest_diary_list.add(0, diary);
				}else{
					lastest_diary_list.add(diary);
				}

				break;

			default:
				break;
			}
			
		}
		
	/**
	 * Removes every diary by this author from the shown list and the friends cache. After a
	 * removal, i and size both drop by one, so the element moved into slot i is checked next.
	 */
	public void removeFriendDiarys(String user_id){
		int size = list.size();
		
		for (int i = 0; i < size; i++) {
			if(user_id.equals(list.get(i).getUser().getUser_id())){
				list.remove(i);
				i--;
				size--;
			}
		}
		size = friends_diary_list.size();
		
		for (int i = 0; i < size; i++) {
			if(user_id.equals(friends_diary_list.get(i).getUser().getUser_id())){
				friends_diary_list.remove(i);
				i--;
				size--;
			}
		}
		// An empty list shows the friends empty images again; the list view's own visibility is
		// left as it is.
		if(list.size()==0){
			empty_f_diary.setVisibility(View.VISIBLE);
			empty_f_diary_bottom.setVisibility(View.VISIBLE);
		}
		adapter.map.clear();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens one of the overlay fragments inside diary_content with slide animations, on the child
	 * fragment manager when API 17 or later is available and the activity's manager otherwise.
	 */
	private void setTabSelection(int index) {
		transaction = fragmentManager.beginTransaction();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
			transaction = getChildFragmentManager().beginTransaction();
		}
		diary_content.setVisibility(View.VISIBLE);
		transaction.setCustomAnimations(R.anim.fragment_animation_left_in, R.anim.fragment_animation_left_out, R.anim.fragment_animation_right_in, R.anim.fragment_animation_right_out);
		switch (index) {
		case CREATE_DIARY:
			// A fragment is added only when its field is null, which is why every caller nulls the
			// field first.
			if (diaryCreateFragment == null) {
				diaryCreateFragment = new DiaryCreateFragment(this);
				transaction.add(R.id.diary_content, diaryCreateFragment,"create");
				fragment_list.add(diaryCreateFragment);
			}
			break;
		case DIARY_DETAIL:
			if (diaryDetailFragment == null) {
				diaryDetailFragment = new DiaryDetailFragment(this,onClickDiary);
				transaction.add(R.id.diary_content, diaryDetailFragment,"diary_detail");
				fragment_list.add(diaryDetailFragment);
			} 
			break;
		case USER_DIARY_DETAIL:
			if (userDiaryFragment == null) {
				userDiaryFragment = new UserDiaryFragment(user, DIARY_DETAIL,this);
				transaction.add(R.id.diary_content, userDiaryFragment,"user_diary");
				
				fragment_list.add(userDiaryFragment);
			}
			break;
		}
		// Each call goes on the back stack, so Back removes the overlay fragment that was added.
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// The position is used as an index into list; diaries by blocked users are ignored.
		if(!SEApplication.isBlocked(list.get(position).getUser().getUser_id())){
			onClickDiary = list.get(position);
			diaryDetailFragment = null;
			setTabSelection(DIARY_DETAIL);
		}
	}
	
	/**
	 * Turns the picked row into the label shown in the search form and the category number sent
	 * with the search.
	 */
	private void getType() {
		String value = "";
		if(classfy_position!=-1){
			String[] array;
			if(isLeft){
				array = this.getResources().getStringArray(R.array.interest1);
				value = array[classfy_position];
				// Left rows count from 1: position 0 becomes "1" and position 4 becomes "5". For
				// the right column, position 0 becomes "19".
				category_number = (classfy_position+1)+"";
			}else if(!isLeft){
				array = this.getResources().getStringArray(R.array.interest2);
				value = array[classfy_position];
				// right-column categories are numbered after the left column's
				category_number = (classfy_position+19)+"";
			}
			select_category_name.setText(value);
		}
	}


	/**
	 * Keeps the user for the new UserDiaryFragment, hides the activity's user info dialog if it is
	 * showing, then opens that user's diary list.
	 */
	public void showUserDiaryList(User user){
		this.user = user;
		userDiaryFragment = null;
		RelativeLayout dialog = ((MainActivity)getActivity()).getUserInfoDialog();
		if(dialog.getVisibility()==View.VISIBLE){
			dialog.setVisibility(View.GONE);
		}
		setTabSelection(USER_DIARY_DETAIL);
	}
	/**
	 * These four entry points clear the overlay container and then click the tab image, so onClick
	 * resets the cursors, sends the tracker event and reloads the tab just as a tap would.
	 */
	public void myFriendsDiary(){
		removeAllFragment();
		friends_diary.performClick();
	}
	public void lastestDiary(){
		removeAllFragment();
		lastest_diary.performClick();
	}
	
	public void myDiary(){
		removeAllFragment();
		my_diary.performClick();
	}
	public void searchDiary(){
		removeAllFragment();
		search_diary.performClick();
	}
	private void removeAllFragment() {
		// removeAllViewsInLayout removes the child views without requesting a new layout pass.
		diary_content.removeAllViewsInLayout();
	}
	/**
	 * Called after the current user changes avatar or nickname: the open detail fragment is told
	 * first, then matching on-screen rows are redrawn and the cached User objects updated so
	 * rebuilt rows show the new values.
	 */
	public void updateMyPic() {
		String my_user_id = SEApplication.getValues("user_id");
		String pic = SEApplication.getValues("avatar");
		if(null!=diaryDetailFragment){
			diaryDetailFragment.updateMyPic();
		}
		// Walks the attached rows except the last child, reading the diary at the same index in
		// list.
		for (int i = 0; i < diary_list.getChildCount()-1; i++) {
			if(list.get(i).getUser().getUser_id().equals(my_user_id)){
				ImageView u_pic = (ImageView) diary_list.getChildAt(i).findViewById(R.id.user_pic);
				TextView name = (TextView) diary_list.getChildAt(i).findViewById(R.id.name);
				if(null!=u_pic)ImageLoader.getInstance().displayImage(pic,u_pic);
				if(null!=name)name.setText(SEApplication.getValues("nickname"));
			}
		}
		// Every entry in the own-diary cache is updated without an id check.
		for (int i = 0; i < my_diary_list.size(); i++) {
			my_diary_list.get(i).getUser().setUser_pic(pic);
			my_diary_list.get(i).getUser().setName(SEApplication.getValues("nickname"));
		}
		for (int i = 0; i < lastest_diary_list.size(); i++) {
			if(lastest_diary_list.get(i).getUser().getUser_id().equals(my_user_id)){
				lastest_diary_list.get(i).getUser().setUser_pic(pic);
				lastest_diary_list.get(i).getUser().setName(SEApplication.getValues("nickname"));
			}
		}
		// the rows of results cleared with the keyword stay in the hidden list until it is shown
		for (int i = 0; i < Math.min(diary_search_list.getChildCount()-1, search_diary_list.size()); i++) {
			if(search_diary_list.get(i).getUser().getUser_id().equals(my_user_id)){
				ImageView u_pic = (ImageView) diary_search_list.getChildAt(i).findViewById(R.id.user_pic);
				TextView name = (TextView) diary_search_list.getChildAt(i).findViewById(R.id.name);
				if(null!=u_pic)ImageLoader.getInstance().displayImage(pic,u_pic);
				if(null!=name)name.setText(SEApplication.getValues("nickname"));
			}
		}
		// Rows off screen are refreshed through their cached User objects only.
		for (int i = 0; i < search_diary_list.size(); i++) {
			if(search_diary_list.get(i).getUser().getUser_id().equals(my_user_id)){
				search_diary_list.get(i).getUser().setUser_pic(pic);
				search_diary_list.get(i).getUser().setName(SEApplication.getValues("nickname"));
			}
		}
	}
	/**
	 * Removes the diary with this id from every cache, then refreshes the adapter of the current
	 * tab.
	 */
	public void updateDiaryList(String id) {
		
		// Each cache is scanned by diary id, and the shown list is edited directly instead of
		// being rebuilt.
		for (int i = 0; i < list.size(); i++) {
			if(id.equals(list.get(i).getId())){
				list.remove(i);
			}
		}
		for (int i = 0; i < my_diary_list.size(); i++) {
			if(id.equals(my_diary_list.get(i).getId())){
				my_diary_list.remove(i);
			}
		}
		for (int i = 0; i < lastest_diary_list.size(); i++) {
			if(id.equals(lastest_diary_list.get(i).getId())){
				lastest_diary_list.remove(i);
			}
		}for (int i = 0; i < search_diary_list.size(); i++) {
			if(id.equals(search_diary_list.get(i).getId())){
				search_diary_list.remove(i);
			}
		}
		// Only the adapter of the tab being shown is refreshed; tabs 1 to 3 share the main
		// adapter.
		switch (type) {
		case 1:
		case 2:
			adapter.map.clear();
			adapter.notifyDataSetChanged();
			break;
		case 3:
			adapter.map.clear();
			adapter.notifyDataSetChanged();
			break;
		case 4:
			search_adapter.map.clear();
			search_adapter.notifyDataSetChanged();
			break;
		}
	}
	/**
	 * Drops every create, detail and user-diary entry from fragment_list. After a removal i drops
	 * by one, so the element that moved into slot i is checked next; entries of other classes
	 * stay.
	 */
	public void updateRecord() {
		for (int i = 0; i < fragment_list.size(); i++) {
			if(fragment_list.get(i) instanceof DiaryCreateFragment){
				fragment_list.remove(i);
				i--;
			}else if(fragment_list.get(i) instanceof DiaryDetailFragment){
				fragment_list.remove(i);
				i--;
			}else if(fragment_list.get(i) instanceof UserDiaryFragment){
				fragment_list.remove(i);
				i--;
			}
		}
	
	}
	/**
	 * Copies the changed diary into the caches, then rebuilds whichever list is showing.
	 */
	public void updateView(Diary diary) {
		if(null!=diary)updateAllDatas(diary);
		// On the search tab the results are copied out and back so the cleared adapter map and
		// notify redraw every row; on the other tabs list is rebuilt from the current tab's cache.
		// With no rows in either, nothing is redrawn.
		if(type==4&&search_adapter!=null&&search_diary_list.size()>0){
			List<Diary> temp = new ArrayList<Diary>();
			temp.addAll(search_diary_list);
			search_diary_list.clear();
			search_adapter.map.clear();
			search_diary_list.addAll(temp);
			search_adapter.notifyDataSetChanged();
		}else if(null!=adapter&&list.size()>0){
			adapter.map.clear();
			list.clear();
			updateList();
			adapter.notifyDataSetChanged();
		}
		
	}
	/**
	 * Matches by diary id and puts the changed diary (counts, praised flag, edited text) in its
	 * place.
	 */
	private void updateAllDatas(Diary diary) {
		// list itself is not searched; the rows a tab shows pick up the change when updateView
		// refills list from the caches.
		for (List<Diary> cache : Arrays.asList(my_diary_list, friends_diary_list, lastest_diary_list, search_diary_list)) {
			for (int i = 0; i < cache.size(); i++) {
				if(cache.get(i).getId().equals(diary.getId())){
					cache.set(i, diary);
				}
			}
		}
	}
	/**
	 * Nothing beyond the default happens on resume; the lists are refreshed only by clicks,
	 * scrolling and the public update methods.
	 */
	@Override
	public void onResume() {
		super.onResume();
	
	}
	
}
