/*
 * Shows a friends screen with three tabs: the user's friends, recommended users, and a search form
 * with filters. Friends and recommended users load in pages from an HTTP service on background
 * threads, and each worker hands its parsed users to the handler, which appends them on the
 * handler's thread and refreshes the adapters. Paging is driven by scroll listeners that ask for
 * the next page when the footer row becomes the last visible row, using the last loaded user's id
 * as the cursor. Search filters live in fields and getSearchParam turns them into a query string;
 * level_value, age and live_value are public and this class only ever clears them. Child screens
 * for messaging, filter choices and a user's diary are added into friend_content by
 * setTabSelection and recorded in fragment_list.
 */
package com.ixroria.xuexue.fragment.friends;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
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
import com.ixroria.xuexue.adapter.FriendAdapter;
import com.ixroria.xuexue.adapter.InterestAdapter;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.diary.UserDiaryFragment;
import com.ixroria.xuexue.utils.HttpUtils;
import com.ixroria.xuexue.utils.ResizeViewUtil;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.ixroria.xuexue.view.AddFooter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so every tab, filter and button registered in addListner
 * is handled by the single switch in onClick.
 */
public class FriendsFragment extends Fragment implements View.OnClickListener {

    /**
     * Backing list of adapter. It holds a copy of the current tab's loaded users, is rebuilt by
     * message 0 of the handler, and removeFriends edits it in place.
     */
    List<User> list = new ArrayList<User>();
    /**
     * Collects every friends page loaded since the friends tab was last opened; the id of its last
     * user is the paging cursor that getParams sends.
     */
    List<User> friends_list = new ArrayList<User>();
    /**
     * Collects every recommended page loaded since the recommend tab was last opened; its last
     * user id is the cursor that getParams sends for that tab.
     */
    List<User> recom_friends_list = new ArrayList<User>();
    /**
     * Backing list of search_adapter. A new search or an empty since_id clears it, and message 2
     * of the handler appends each result page.
     */
    List<User> search_friends_list = new ArrayList<User>();
    /**
     * Filled with the default display's metrics in onCreateView before intViews runs, because the
     * footers, adapters and resize all read it.
     */
    DisplayMetrics dm;
    FriendAdapter adapter;
    /**
     * Footer row of friends_listView. Its position equals adapter.getCount(), which is how the
     * scroll listener tells that the list bottom is on screen.
     */
    private RelativeLayout footer;
    /**
     * Both scroll listeners write this field in onScroll, so it holds the value from whichever
     * list scrolled most recently.
     */
    private int visibleLastIndex; // 最后的可视项索引
    private int visibleItemCount; // 当前窗口可见项总数
    RelativeLayout top_container;
    /**
     * 友达
     */
    TextView title;
    /**
     * 好友
     */
    ImageView friends;
    ImageView search_friend;
    /**
     * 推荐好友
     */
    ImageView recom_friends;
    ListView friends_listView;
    /**
     * Query string of the latest getFriends call. The worker thread reads this field when it runs,
     * not a copy taken at call time.
     */
    String params = "";
    ListView search_friend_list;
    private RelativeLayout search_footer;
    TextView no_value;
    FragmentManager fragmentManager;
    /**
     * Set to null by sendMessage so that setTabSelection(1) builds a new fragment for the new
     * recipient. isPhotoShow also reads it.
     */
    SendMessageFragment sendMessageFragment = null;

    private RelativeLayout layout;

    FriendSearchFragment friendSearchFragment;
    RelativeLayout friend_search_father;
    TextView key_search_tip;
    EditText keyword;
    ImageView search_close;
    TextView reset;
    View space;
    Button search;
    FriendAdapter search_adapter;
    RelativeLayout search_result_ly;
    InputMethodManager imm;
    TrackerUtils tracker;

    private RelativeLayout container;
    RelativeLayout language_ly;
    RelativeLayout language_level_ly;
    RelativeLayout gender_ly;
    RelativeLayout born_ly;
    RelativeLayout live_ly;
    RelativeLayout interest_ly;

    ImageView lan_deatil;
    ImageView level_detail;
    ImageView gender_detail;
    ImageView born_detail;
    ImageView live_detail;
    ImageView interest_detail;

    TextView language;
    public TextView level;
    TextView gender;
    public TextView born;
    public TextView live;
    public TextView interest;

    private LinearLayout list_ly;
    private ListView left_list;
    private ListView right_list;
    private Button OK;
    InterestAdapter adapter_left;
    InterestAdapter adapter_right;

    /**
     * In getSearchParam, true becomes target_language=1 and false becomes 2. The language label
     * click toggles it.
     */
    private boolean lan_type = true; // 默认中文
    private boolean gender_type = true; // 默认男

    // 被选中的位置
    List<Integer> selected_left = new ArrayList<Integer>();
    /**
     * Only getValues refills this list, when OK is pressed. getSearchParam sends each position
     * plus 19.
     */
    List<Integer> selected_right = new ArrayList<Integer>();

    /**
     * Checked state for each interest row position, flipped by the item click listeners. A
     * position with no key counts as unchecked; only getValues copies the true entries into
     * selected_left and selected_right.
     */
    Map<Integer, Boolean> map_left = new HashMap<Integer, Boolean>();
    Map<Integer, Boolean> map_right = new HashMap<Integer, Boolean>();

    /**
     * Paging cursor for search. Empty means first page; otherwise getSearchResult sends it as
     * last_user_id.
     */
    private String since_id = "";
    /**
     * getFriends resets it to false; the worker sets it to true once it parses at least one user.
     * Message 0 reads it to decide whether to show the footer.
     */
    private boolean hasData = false;

    /**
     * Order matters here: dm must be filled before intViews, which builds footers and adapters
     * from it, and views must exist before getFriends and addListner touch them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contactsLayout = inflater.inflate(R.layout.friends_fragment, container, false);

        dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        tracker = new TrackerUtils(getActivity());
        intViews(contactsLayout);
        getFriends();
        addListner();
        fragmentManager = getFragmentManager();

        // When the stored local language is "zh", isChinese is set and the three tab images switch
        // to their zh drawables, with the friends tab shown as selected. Otherwise the layout's
        // own backgrounds stay.
        if (CHINESE.equals(SEApplication.getValues("local_lan"))) {
            isChinese = true;
            friends.setBackgroundResource(R.drawable.zh_friend_list_click);
            recom_friends.setBackgroundResource(R.drawable.zh_recom_list);
            search_friend.setBackgroundResource(R.drawable.zh_friend_search);
        }
        return contactsLayout;
    }

    /**
     * Looks up every view, builds the two user adapters with their footers and the two interest
     * adapters, then sizes everything through resize. onCreateView calls it once.
     */
    private void intViews(View layout) {
        top_container = (RelativeLayout) layout.findViewById(R.id.top_container);
        title = (TextView) layout.findViewById(R.id.title);
        title.setText(R.string.friend_title);
        friends = (ImageView) layout.findViewById(R.id.friends_list);
        search_friend_list = (ListView) layout.findViewById(R.id.search_friend_list);
        recom_friends = (ImageView) layout.findViewById(R.id.recom_list);
        search_friend = (ImageView) layout.findViewById(R.id.search_friends_list);
        friends_listView = (ListView) layout.findViewById(R.id.friends);
        search_result_ly = (RelativeLayout) layout.findViewById(R.id.search_result_ly);
        friend_content = (FrameLayout) layout.findViewById(R.id.friend_content);

        no_value = (TextView) layout.findViewById(R.id.no_value);

        // Each list gets its own footer view instance, because one view can be a footer of only
        // one ListView.
        footer = AddFooter.addFooterView(getActivity(), dm);
        footer.setClickable(true);

        search_footer = AddFooter.addFooterView(getActivity(), dm);

        adapter = new FriendAdapter(getActivity(), list, dm, FriendsFragment.this);
        // Footers are added before setAdapter, since ListView before API 19 rejects addFooterView
        // after an adapter is set.
        friends_listView.addFooterView(footer);
        friends_listView.setAdapter(adapter);

        search_adapter = new FriendAdapter(getActivity(), search_friends_list, dm, FriendsFragment.this);
        search_friend_list.addFooterView(search_footer);
        search_friend_list.setAdapter(search_adapter);

        friend_search_father = (RelativeLayout) layout.findViewById(R.id.friend_search_father);
        key_search_tip = (TextView) layout.findViewById(R.id.key_search_tip);
        keyword = (EditText) layout.findViewById(R.id.keyword);
        search_close = (ImageView) layout.findViewById(R.id.search_close);
        reset = (TextView) layout.findViewById(R.id.reset);
        space = layout.findViewById(R.id.space);
        search = (Button) layout.findViewById(R.id.search);

        language_ly = (RelativeLayout) layout.findViewById(R.id.language_ly);
        language_level_ly = (RelativeLayout) layout.findViewById(R.id.language_level_ly);
        gender_ly = (RelativeLayout) layout.findViewById(R.id.gender_ly);
        born_ly = (RelativeLayout) layout.findViewById(R.id.born_ly);
        live_ly = (RelativeLayout) layout.findViewById(R.id.live_ly);
        interest_ly = (RelativeLayout) layout.findViewById(R.id.interest_ly);

        lan_deatil = (ImageView) layout.findViewById(R.id.lan_detail);
        level_detail = (ImageView) layout.findViewById(R.id.level_detail);
        gender_detail = (ImageView) layout.findViewById(R.id.gender_detail);
        born_detail = (ImageView) layout.findViewById(R.id.born_detail);
        live_detail = (ImageView) layout.findViewById(R.id.live_detail);
        interest_detail = (ImageView) layout.findViewById(R.id.interest_detail);

        language = (TextView) layout.findViewById(R.id.language);
        level = (TextView) layout.findViewById(R.id.level);
        gender = (TextView) layout.findViewById(R.id.gender);
        born = (TextView) layout.findViewById(R.id.born);
        live = (TextView) layout.findViewById(R.id.live);
        interest = (TextView) layout.findViewById(R.id.interest);

        container = (RelativeLayout) layout.findViewById(R.id.container);
        this.layout = (RelativeLayout) layout.findViewById(R.id.layout);
        list_ly = (LinearLayout) layout.findViewById(R.id.list_ly);
        left_list = (ListView) layout.findViewById(R.id.left_list);
        right_list = (ListView) layout.findViewById(R.id.right_list);
        OK = (Button) layout.findViewById(R.id.OK);

        // Fills the left and right interest lists from resource arrays. Row positions in these
        // lists are the keys of map_left and map_right and the values in selected_left and
        // selected_right.
        left_interest.addAll(Arrays.asList(getResources().getStringArray(R.array.interest1)));
        adapter_left = new InterestAdapter(getActivity(), left_interest, dm, selected_left);

        right_interest.addAll(Arrays.asList(getResources().getStringArray(R.array.interest2)));
        adapter_right = new InterestAdapter(getActivity(), right_interest, dm, selected_right);
        left_list.setAdapter(adapter_left);
        right_list.setAdapter(adapter_right);

        ResizeViewUtil.setListViewHeightBasedOnChildren(left_list);
        ResizeViewUtil.setListViewHeightBasedOnChildren(right_list);

        resize();
    }

    /**
     * Sizes views as fixed fractions of the screen size in pixels. For example, on a
     * 720-pixel-wide screen padding is (int)(720 × 0.0234375) = (int)16.875 = 16 and img_height is
     * (int)(720 × 0.1875) = 135. Each cast to int drops the fraction.
     */
    private void resize() {
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int padding = (int) (width * 0.0234375);
        int h = (int) (height * 0.08333333333333333);
        int detail_h = (int) (width * 0.040625);
        int detail_w = (int) (width * 0.0265625);
        // The top bar height comes from screen height, while the tab images and buttons scale with
        // screen width.
        top_container.getLayoutParams().height = (int) (height * 0.09166666666666666);
        int img_height = (int) (width * 0.1875);
        friends.getLayoutParams().height = img_height;
        friends.getLayoutParams().width = (int) (width * 0.346875);
        recom_friends.getLayoutParams().width = (int) (width * 0.3125);
        recom_friends.getLayoutParams().height = img_height;
        search_friend.getLayoutParams().width = (int) (width * 0.340625);
        search_friend.getLayoutParams().height = img_height;

        space.getLayoutParams().height = (int) (height * 0.010416666666666666);
        search_close.getLayoutParams().width = (int) (width * 0.13125);
        search_close.getLayoutParams().height = (int) (width * 0.13125);
        keyword.getLayoutParams().height = (int) (width * 0.13125);
        search.getLayoutParams().width = (int) (width * 0.8125);
        search.getLayoutParams().height = (int) (width * 0.1640625);

        lan_deatil.getLayoutParams().height = detail_h;
        level_detail.getLayoutParams().height = detail_h;
        gender_detail.getLayoutParams().height = detail_h;
        born_detail.getLayoutParams().height = detail_h;
        live_detail.getLayoutParams().height = detail_h;
        interest_detail.getLayoutParams().height = detail_h;

        lan_deatil.getLayoutParams().width = detail_w;
        level_detail.getLayoutParams().width = detail_w;
        gender_detail.getLayoutParams().width = detail_w;
        born_detail.getLayoutParams().width = detail_w;
        live_detail.getLayoutParams().width = detail_w;
        interest_detail.getLayoutParams().width = detail_w;

        language_ly.getLayoutParams().height = h;
        language_level_ly.getLayoutParams().height = h;
        gender_ly.getLayoutParams().height = h;
        born_ly.getLayoutParams().height = h;
        live_ly.getLayoutParams().height = h;
        interest_ly.getLayoutParams().height = h;

        language_ly.setPadding(padding, 0, padding, 0);
        language_level_ly.setPadding(padding, 0, padding, 0);
        gender_ly.setPadding(padding, 0, padding, 0);
        born_ly.setPadding(padding, 0, padding, 0);
        live_ly.setPadding(padding, 0, padding, 0);
        interest_ly.setPadding(padding, 0, padding, 0);

        int right = (int) (width * 0.015625);
        int v_w = (int) (width * 0.40625);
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

        keyword.setPadding((int) (width * 0.109375), 0, (int) (width * 0.109375), 0);

        key_search_tip.setPadding(padding, padding, 0, 0);
        reset.setPadding(0, padding, padding, 0);

        // Sets the filter panel's layout to 85% of the screen height, so its content scrolls or
        // clips inside that bound.
        layout.getLayoutParams().height = (int) (height * 0.85);

        container.setPadding(padding, padding, padding, padding);

        layout.setPadding(padding, padding, 0, padding);

        OK.getLayoutParams().width = (int) (width * 0.78125);
        OK.getLayoutParams().height = (int) (width * 0.1640625);

        list_ly.setPadding(0, padding, 0, padding);
        left_list.getLayoutParams().width = (int) (width * 0.515625);
        right_list.getLayoutParams().width = (int) (width * 0.375);
    }

    /**
     * Connects every clickable view to onClick and adds the keyword watcher, the interest toggles
     * and the paging scroll listeners. intViews must already have run, or these views would be
     * null.
     */
    private void addListner() {
        friends.setOnClickListener(this);
        recom_friends.setOnClickListener(this);
        search_friend.setOnClickListener(this);
        search_close.setOnClickListener(this);
        reset.setOnClickListener(this);
        language.setOnClickListener(this);
        level.setOnClickListener(this);
        gender.setOnClickListener(this);
        born.setOnClickListener(this);
        live.setOnClickListener(this);
        interest.setOnClickListener(this);
        OK.setOnClickListener(this);
        search.setOnClickListener(this);

        // On every text change the clear icon is shown, even when the text has just been emptied.
        // The tracker event is sent only while the field is not empty, so each typed character
        // sends one event.
        keyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(keyword.getText().toString())) {
                    tracker.send("友達(友達の検索) - フリーワード検索");
                }
                search_close.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Flips the checked state of the tapped row in map_left and swaps its check image at once.
        // Nothing reaches selected_left until OK is pressed.
        left_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                ImageView img = (ImageView) view.findViewById(R.id.item);

                if (map_left.get(position) != null && map_left.get(position)) {
                    map_left.put(position, false);
                    img.setImageResource(R.drawable.unchecked);
                } else {
                    map_left.put(position, true);
                    img.setImageResource(R.drawable.checked);
                }
            }
        });

        // Does the same as the left list, using map_right for the right-hand interests.
        right_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                ImageView img = (ImageView) view.findViewById(R.id.item);

                if (map_right.get(position) != null && map_right.get(position)) {
                    map_right.put(position, false);
                    img.setImageResource(R.drawable.unchecked);
                } else {
                    map_right.put(position, true);
                    img.setImageResource(R.drawable.checked);
                }
            }
        });

        // Loads the next friends page when scrolling stops with the footer as the last visible
        // row.
        friends_listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // lastIndex equals adapter.getCount(), which is the footer's position. For
                // example, with 20 users and the footer at position 20, firstVisibleItem 12 and 9
                // visible rows give visibleLastIndex 12 + 9 − 1 = 20, which matches.
                int itemsLastIndex = adapter.getCount() - 1;
                int lastIndex = itemsLastIndex + 1;
                // A list with fewer than 20 users counts as a single page, so no further request
                // is made for it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex
                        && list.size() >= 20) {
                    getFriends();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleCount, int totalItemCount) {
                visibleItemCount = visibleCount;
                visibleLastIndex = visibleItemCount + firstVisibleItem - 1;
            }
        });

        search_friend_list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int itemsLastIndex = search_adapter.getCount() - 1;
                int lastIndex = itemsLastIndex + 1;
                // Uses the same footer test as the friends list, but compares against
                // search_adapter's count.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
                    // The next page of results starts after the last result shown.
                    since_id = search_friends_list.get(search_friends_list.size() - 1).getUser_id();
                    if (search_friends_list.size() >= 20) {
                        getSearchResult();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleCount, int totalItemCount) {
                visibleItemCount = visibleCount;
                visibleLastIndex = visibleItemCount + firstVisibleItem - 1;
            }
        });
    }
    /**
     * Holds the child fragments that setTabSelection adds. It is made visible on each
     * setTabSelection call.
     */
    FrameLayout friend_content;

    /**
     * Records each child fragment that setTabSelection adds; updateRecord removes them again.
     */
    public List<Fragment> fragment_list = new ArrayList<Fragment>();

    @Override
    public void onClick(View v) {
        // Cleared on every click, so opening a level, age or residence chooser always builds a new
        // FriendSearchFragment with the current select_type.
        friendSearchFragment = null;
        switch (v.getId()) {
            // Commits the interest choices: getValues rebuilds the selections and the label, the
            // accumulators are cleared so the next OK starts empty, and the panel closes.
            case R.id.OK:
                try {
                    getValues();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                left_values = "";
                right_values = "";
                container.setVisibility(View.GONE);
                break;
            // Returns every filter to its default: Chinese, male, no level, age, residence or
            // interests, and an empty keyword. Both interest lists are emptied and refilled from
            // resources.
            case R.id.reset:
                keyword.setText("");
                lan_type = true;
                gender_type = true;
                select_type = 0;
                level_value = "";
                age = "";
                live_value = "";
                selected_left.clear();
                selected_right.clear();
                map_left.clear();
                map_right.clear();
                right_interest.clear();
                left_interest.clear();
                // The adapters are notified after the clear and again after the refill, so their
                // rows are rebuilt from the fresh lists.
                adapter_left.notifyDataSetChanged();
                adapter_right.notifyDataSetChanged();
                left_interest.addAll(Arrays.asList(getResources().getStringArray(R.array.interest1)));
                right_interest.addAll(Arrays.asList(getResources().getStringArray(R.array.interest2)));
                adapter_left.notifyDataSetChanged();
                adapter_right.notifyDataSetChanged();
                language.setText(R.string.chinese);
                level.setText(R.string.choose_title);
                gender.setText(R.string.male);
                born.setText(R.string.choose_title);
                live.setText(R.string.choose_title);
                interest.setText(R.string.choose_title);
                break;
            case R.id.search_close:
                keyword.setText("");
                search_close.setVisibility(View.GONE);
                break;
            case R.id.search:
                tracker.send("友達(友達の検索) - 検索実行ボタン");
                // Hides the soft keyboard before results appear, when the input method is active.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(keyword.getWindowToken(), 0);
                }
                // Clearing the list and since_id makes the next request a first page.
                search_friends_list.clear();
                since_id = "";
                // When results are already showing, this click only hides them; the request is
                // sent on a click made while results are hidden.
                if (search_result_ly.getVisibility() == View.VISIBLE) {
                    search_result_ly.setVisibility(View.GONE);
                } else {
                    getSearchResult();
                }
                break;
            case R.id.language:
                tracker.send("友達(友達の検索) - 学びたい言語");
                // A two-way toggle: lan_type true means Chinese and false means Japanese, and the
                // label follows it.
                if (!lan_type) {
                    language.setText(R.string.chinese);
                    lan_type = true;
                } else {
                    language.setText(R.string.japanese);
                    lan_type = false;
                }
                break;
            case R.id.level:
                tracker.send("友達(友達の検索) - 言語レベル");
                // select_type tells the chooser which list to show: 1 for level, 2 for residence
                // and 3 for age. setTabSelection passes it in the "type" argument.
                select_type = 1;
                setTabSelection(3);
                break;
            case R.id.gender:
                tracker.send("友達(友達の検索) - 性別");
                // Another two-way toggle; gender_type true means male and false means female.
                if (!gender_type) {
                    gender.setText(R.string.male);
                    gender_type = true;
                } else {
                    gender.setText(R.string.female);
                    gender_type = false;
                }
                break;
            case R.id.born:
                tracker.send("友達(友達の検索) - 年齢");
                select_type = 3;
                setTabSelection(3);
                break;
            case R.id.live:
                tracker.send("友達(友達の検索) - 居住地");
                select_type = 2;
                setTabSelection(3);
                break;
            case R.id.interest:
                tracker.send("友達(友達の検索) - 趣味・話題");
                // Shows the interest panel, which the OK button closes again.
                container.setVisibility(View.VISIBLE);
                break;
            case R.id.friends_list:
                tracker.send("友達 - 友達一覧");
                // Emptying friends_list means getParams sends no last_user_id, so the request
                // fetches the first page. Message 0 then rebuilds list from friends_list alone.
                friends_list.clear();
                friend_search_father.setVisibility(View.GONE);
                search_result_ly.setVisibility(View.GONE);
                // type must be set before getFriends, since getParams and page_type both read it.
                type = FRIENDS;
                clearClick();
                if (isChinese) {
                    friends.setBackgroundResource(R.drawable.zh_friend_list_click);
                } else {
                    friends.setBackgroundResource(R.drawable.friend_list_click);
                }
                getFriends();
                break;
            case R.id.recom_list:
                tracker.send("友達 - おすすめの友達");
                // Same reset as the friends tab, applied to recom_friends_list, so the recommended
                // users load from the first page.
                recom_friends_list.clear();
                friend_search_father.setVisibility(View.GONE);
                search_result_ly.setVisibility(View.GONE);
                type = RECOMMEND_FRIENDS;
                clearClick();
                if (isChinese) {
                    recom_friends.setBackgroundResource(R.drawable.zh_recom_list_click);
                } else {
                    recom_friends.setBackgroundResource(R.drawable.recom_list_click);
                }
                getFriends();
                break;
            // Opens the search form only. No request is sent until the search button is pressed,
            // and type keeps its previous value.
            case R.id.search_friends_list:
                tracker.send("友達 - 友達の検索");
                search_result_ly.setVisibility(View.GONE);
                friend_search_father.setVisibility(View.VISIBLE);
                clearClick();
                if (isChinese) {
                    search_friend.setBackgroundResource(R.drawable.zh_friend_search_click);
                } else {
                    search_friend.setBackgroundResource(R.drawable.friend_search_click);
                }
                break;
        }
    }

    /**
     * Requests one page of search results on a background thread and hands it to message 2. With
     * an empty since_id it is a first page and the list is cleared; otherwise the cursor is
     * appended.
     */
    private void getSearchResult() {
        // Clears search_adapter's map before each request, just as message 0 clears adapter's map
        // before a rebuild.
        search_adapter.map.clear();
        String and = "";
        if (TextUtils.isEmpty(since_id)) {
            search_friends_list.clear();
        } else {
            and = "&last_user_id=" + since_id;
        }

        final String param = getSearchParam() + and;

        // Message 2 hides the footer when found holds at least one result.
        final List<User> found = new ArrayList<User>();

        new Thread(new Runnable() {

            @Override
            public void run() {
                // This request blocks, which is why it runs off the main thread. Results are
                // collected in found, which the handler appends to search_friends_list.
                String result = new HttpUtils().httpGet("http://203.0.113.1/SE/search" + param);
                // An empty response skips parsing, and the empty found list still goes to message
                // 2. On a first page that shows the no-results text.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONArray object = new JSONArray(result);
                        // getString throws JSONException when a key is missing, which ends the
                        // loop. found keeps the users parsed before that entry.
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
                            User user = new User(user_id, name, pic, s_lan, level, gender, born, live, interest,
                                    introduction, state, "0", "0");
                            found.add(user);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // After the error toast is queued, the code still falls through and sends
                        // message 2 with the partial page.
                        handler.sendEmptyMessage(100);
                    }
                }
                handler.obtainMessage(2, found).sendToTarget();
            }
        }).start();
    }

    /**
     * Public so that other classes can set these filters. This class only clears them, in reset,
     * and reads them in getSearchParam.
     */
    public String level_value = "";
    public String age = "";
    public String live_value = "";
    private String interest_value = "";

    /**
     * 0 after reset; level, residence and age clicks set it to 1, 3 and 2.
     */
    private int select_type = 0;

    /**
     * Builds the query string. The keyword is URL encoded, so a keyword containing & or spaces
     * stays one value.
     */
    private String getSearchParam() {
        // Every filter key is always present in the query, even when its value is empty.
        String param = "?user_id=" + SEApplication.getValues("user_id") + "&type=user";

        param += "&keyword=" + Uri.encode(keyword.getText().toString());
        param += "&level_language=" + level_value;
        param += "&target_language=" + (lan_type == true ? "1" : "2");

        String sex = "";
        // A gender value is sent only when the gender label text is exactly one character long.
        // Otherwise the parameter goes out empty.
        if (gender.getText().toString().length() == 1) {
            if (gender_type) {
                sex = "male";
            } else {
                sex = "female";
            }
        }
        param += "&gender=" + sex;
        param += "&age=" + age;
        param += "&address=" + live_value;

        // Left positions are sent plus 1 and right positions plus 19. For example, left [0, 2] and
        // right [1] give [1, 3, 20]; toString yields "[1, 3, 20]", and removing brackets and
        // spaces yields "1,3,20".
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < selected_left.size(); i++) {
            list.add(selected_left.get(i) + 1);
        }

        for (int i = 0; i < selected_right.size(); i++) {
            list.add(selected_right.get(i) + 19);
        }

        param += "&interest=" + list.toString().replace("[", "").replace("]", "").replaceAll(" ", "");

        return param;
    }

    /**
     * Set in onCreateView when the local language is "zh". It picks between the zh and default tab
     * drawables in onClick and clearClick.
     */
    private boolean isChinese = false;

    /**
     * Puts all three tabs back to their unselected images. Callers then set the tapped tab's
     * selected image.
     */
    private void clearClick() {
        if (isChinese) {
            friends.setBackgroundResource(R.drawable.zh_friend_list);
            recom_friends.setBackgroundResource(R.drawable.zh_recom_list);
            search_friend.setBackgroundResource(R.drawable.zh_friend_search);
        } else {
            friends.setBackgroundResource(R.drawable.friend_list);
            recom_friends.setBackgroundResource(R.drawable.recom_list);
            search_friend.setBackgroundResource(R.drawable.friend_search);
        }

    }

    /**
     * Fetches the next page for the current tab on a background thread. getParams adds the cursor,
     * and message 0 merges the page on the handler's thread.
     */
    private void getFriends() {
        // Reset before each request, so message 0 sees true only when this request returned users.
        hasData = false;

        params = getParams();
        // the page goes to the list of the tab that asked for it
        final int page_type = type;

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Blocking request, so it runs off the calling thread. An empty result returns
                // without sending any message, which leaves the lists and footer untouched.
                String result = new HttpUtils().httpGet("http://203.0.113.1/SE/user_list" + params);
                try {
                    if (!TextUtils.isEmpty(result)) {
                        JSONArray object = new JSONArray(result);
                        List<User> page = new ArrayList<User>();
                        for (int i = 0; i < object.length(); i++) {
                            // Set inside the loop, so it becomes true only when the array holds at
                            // least one entry.
                            hasData = true;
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
                            User user = new User(user_id, name, pic, s_lan, level, gender, born, live, interest,
                                    introduction, state, "0", "0");
                            page.add(user);
                        }
                        // The page joins its tab's list, list is rebuilt and the adapter notified
                        // on the main thread through message 0. An empty response returns without
                        // notifying.
                        handler.sendMessageDelayed(handler.obtainMessage(0, page_type, 0, page), 10);
                    } else {
                        return;
                    }
                } catch (JSONException e) {
                    // Parse failures drop the whole page, because page is sent only after the loop
                    // finishes. Only the network error toast is shown.
                    handler.sendEmptyMessage(100);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds the list query for the current type. The cursor is the id of the last user already
     * loaded for that tab, and is omitted when the tab's list is empty. Types other than FRIENDS
     * and RECOMMEND_FRIENDS give an empty string.
     */
    private String getParams() {
        String param = "";
        switch (type) {
            case FRIENDS:
                param = "?user_id=" + SEApplication.getValues("user_id") + "&type=friend";
                if (friends_list.size() > 0) {
                    param += "&last_user_id=" + friends_list.get(friends_list.size() - 1).getUser_id();
                }
                break;
            case RECOMMEND_FRIENDS:
                param = "?user_id=" + SEApplication.getValues("user_id") + "&type=recommend";
                if (recom_friends_list.size() > 0) {
                    param += "&last_user_id=" + recom_friends_list.get(recom_friends_list.size() - 1).getUser_id();
                }
                break;
        }
        return param;
    }

    /**
     * The selected tab. onClick writes it and getParams, message 0 and removeFriends read it.
     */
    int type = FRIENDS;
    static final int FRIENDS = 0;
    static final int RECOMMEND_FRIENDS = 1;
    static final int SEARCH_FRIENDS = 2;
    static final int SELECT_MESSAGE = 3;
    /**
     * Used as the setTabSelection index for the diary screen; the message and chooser screens use
     * the literal indices 1 and 3.
     */
    static final int USER_DIARY_DETAIL = 4;

    /**
     * 删除好友
     */
    public void removeFriends(String user_id) {
        // Only the current tab's lists change; for any other type nothing is removed, although the
        // adapter is still notified.
        if (type == FRIENDS) {
            for (int i = 0, size = list.size(); i < size; i++) {
                if (user_id.equals(list.get(i).getUser_id())) {
                    // Stepping i and size back after a removal re-checks the element that slid
                    // into index i. For example, with ids [a, b, b, c] and user_id b, index 1 is
                    // removed, i returns to 1 and finds the second b.
                    list.remove(i);
                    i--;
                    size--;
                }
            }
            for (int i = 0, d_size = friends_list.size(); i < d_size; i++) {
                if (user_id.equals(friends_list.get(i).getUser_id())) {
                    friends_list.remove(i);
                    i--;
                    d_size--;
                }
            }
        } else if (type == RECOMMEND_FRIENDS) {
            for (int i = 0, size = list.size(); i < size; i++) {
                if (user_id.equals(list.get(i).getUser_id())) {
                    list.remove(i);
                    i--;
                    size--;
                }
            }
            for (int i = 0, d_size = recom_friends_list.size(); i < d_size; i++) {
                if (user_id.equals(recom_friends_list.get(i).getUser_id())) {
                    recom_friends_list.remove(i);
                    i--;
                    d_size--;
                }
            }
        }
        // adapter's map is cleared before notifying, just as it is in message 0 whenever list is
        // rebuilt.
        adapter.map.clear();
        adapter.notifyDataSetChanged();
    }

    private FragmentTransaction transaction;
    private UserDiaryFragment userDiaryFragment;
    User user;

    /**
     * Adds one child screen into friend_content with slide animations and puts it on the back
     * stack. Index 1 is the message screen, 3 the filter chooser and USER_DIARY_DETAIL the diary.
     */
    @SuppressLint("NewApi")
    private void setTabSelection(int index) {
        transaction = getFragmentManager().beginTransaction();

        // From API 17 the child fragment manager replaces the transaction made just above. Older
        // versions add into the activity's fragment manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            transaction = getChildFragmentManager().beginTransaction();
        }

        friend_content.setVisibility(View.VISIBLE);
        transaction.setCustomAnimations(R.anim.fragment_animation_left_in, R.anim.fragment_animation_left_out,
                R.anim.fragment_animation_right_in, R.anim.fragment_animation_right_out);
        Bundle bundle = new Bundle();
        switch (index) {
            case 1:
                // A fragment is added only when its field is null. Callers null the field first,
                // so each call adds a new screen.
                if (sendMessageFragment == null) {
                    sendMessageFragment = new SendMessageFragment(send_to, FriendsFragment.this);
                    transaction.add(R.id.friend_content, sendMessageFragment);
                    fragment_list.add(sendMessageFragment);
                }
                break;
            case 3:
                if (friendSearchFragment == null) {
                    friendSearchFragment = new FriendSearchFragment(FriendsFragment.this);
                    bundle.putInt("type", select_type);
                    friendSearchFragment.setArguments(bundle);
                    transaction.add(R.id.friend_content, friendSearchFragment);
                    fragment_list.add(friendSearchFragment);
                }
                break;
            case USER_DIARY_DETAIL:
                if (userDiaryFragment == null) {
                    userDiaryFragment = new UserDiaryFragment(user, 1, FriendsFragment.this);
                    transaction.add(R.id.friend_content, userDiaryFragment, "user_diary_friend");
                    fragment_list.add(userDiaryFragment);
                }
                break;
        }
        // The transaction goes on the back stack even when no fragment was added, so back pops it.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Recipient passed to the next SendMessageFragment; sendMessage sets it just before
     * setTabSelection(1).
     */
    private User send_to;

    /**
     * 发私信
     */
    public void sendMessage(User user) {
        // Clearing the field first makes setTabSelection create a new fragment for this recipient
        // instead of keeping the old one.
        sendMessageFragment = null;
        send_to = user;
        setTabSelection(1);
    }

    /**
     * Returns whatever the current message screen's hide() returns, and false when no message
     * screen exists.
     */
    public boolean isPhotoShow() {
        if (sendMessageFragment != null) {
            return sendMessageFragment.hide();
        }
        return false;
    }

    /**
     * 兴趣
     */
    String left_values = "";
    /**
     * Accumulators filled by getValues and cleared in onClick after each OK.
     */
    String right_values = "";
    /**
     * Compared with the stored "local_lan" value in onCreateView.
     */
    static final String CHINESE = "zh";

    /**
     * Copies the checked rows out of the maps and builds the interest label. It relies on
     * left_values and right_values being empty when called, which onClick ensures after each OK.
     */
    private void getValues() throws IOException {
        selected_left.clear();
        selected_right.clear();
        for (Map.Entry<Integer, Boolean> entry : map_left.entrySet()) {
            if (entry.getValue()) {
                selected_left.add(entry.getKey());
            }
        }

        for (Map.Entry<Integer, Boolean> entry : map_right.entrySet()) {
            if (entry.getValue()) {
                selected_right.add(entry.getKey());
            }
        }

        // Each name is put in front of the text built so far, so the label lists names in reverse
        // of the map's iteration order. For example, positions 0 then 2 over ["A", "B", "C"] give
        // "A/" and then "C/A/".
        for (int i = 0; i < selected_left.size(); i++) {
            left_values = left_interest.get(selected_left.get(i)) + "/" + left_values;
        }

        for (int i = 0; i < selected_right.size(); i++) {
            right_values = right_interest.get(selected_right.get(i)) + "/" + right_values;
        }

        String value = left_values + right_values;

        // The final trailing slash is cut off, so "C/A/" shows as "C/A". With nothing checked the
        // label keeps its previous text.
        if (!TextUtils.isEmpty(value)) {
            interest.setText(value.substring(0, value.lastIndexOf("/")));
        }
    }

    /**
     * Row names of the two interest lists; getValues maps selected positions back to names through
     * these.
     */
    List<String> left_interest = new ArrayList<String>();
    List<String> right_interest = new ArrayList<String>();

    /**
     * Opens the diary screen for the given user. Any visible user info dialog is hidden first, and
     * the fragment field is nulled so a new screen is built.
     */
    public void showUserDiaryList(User user) {
        this.user = user;
        userDiaryFragment = null;
        // Assumes the host activity is MainActivity; any other host makes this cast throw.
        RelativeLayout dialog = ((MainActivity) getActivity()).getUserInfoDialog();
        if (dialog.getVisibility() == View.VISIBLE) {
            dialog.setVisibility(View.GONE);
        }
        setTabSelection(USER_DIARY_DETAIL);
    }

    /**
     * Removes every recorded message, chooser and diary fragment. The loop runs backward so that
     * removals do not shift entries it has not checked yet.
     */
    public void updateRecord() {
        for (int i = fragment_list.size() - 1; i >= 0; i--) {
            if (fragment_list.get(i) instanceof SendMessageFragment) {
                fragment_list.remove(i);
            } else if (fragment_list.get(i) instanceof FriendSearchFragment) {
                fragment_list.remove(i);
            } else if (fragment_list.get(i) instanceof UserDiaryFragment) {
                fragment_list.remove(i);
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the fragment. All worker results are applied through it.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 carries the tab that requested the page, so a late page still joins its own
                // list. list is then rebuilt from whichever tab is current.
                case 0:
                    if (msg.arg1 == FRIENDS) {
                        friends_list.addAll((List<User>) msg.obj);
                    } else if (msg.arg1 == RECOMMEND_FRIENDS) {
                        recom_friends_list.addAll((List<User>) msg.obj);
                    }
                    // Rebuilds list from the full tab list instead of appending, so list always
                    // mirrors that tab after each page.
                    list.clear();
                    adapter.map.clear();
                    if (type == FRIENDS) {
                        list.addAll(friends_list);
                    } else if (type == RECOMMEND_FRIENDS) {
                        list.addAll(recom_friends_list);
                    }
                    adapter.notifyDataSetChanged();
                    // The footer is hidden only when more than 20 users are shown and the last page
                    // brought users. getFriends resets hasData to false.
                    if (list.size() > 20 && hasData) {
                        footer.setVisibility(View.GONE);
                    } else {
                        footer.setVisibility(View.VISIBLE);
                    }
                    break;
                // Appends one search page. When the total is still empty the no-results text
                // replaces the list.
                case 2:
                    List<User> found = (List<User>) msg.obj;
                    search_friends_list.addAll(found);
                    search_result_ly.setVisibility(View.VISIBLE);
                    if (search_friends_list.size() == 0) {
                        no_value.setVisibility(View.VISIBLE);
                        search_friend_list.setVisibility(View.GONE);
                    } else {
                        no_value.setVisibility(View.GONE);
                        search_friend_list.setVisibility(View.VISIBLE);
                        search_adapter.notifyDataSetChanged();
                        if (!found.isEmpty()) {
                            search_footer.setVisibility(View.GONE);
                        } else {
                            search_footer.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Sent by both workers on JSON errors; this only shows a toast.
                case 100:
                    Toast.makeText(getActivity(), R.string.network_error_msg, Toast.LENGTH_SHORT).show();
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which has no
            // override here.
            return false;
        }
    });

}
