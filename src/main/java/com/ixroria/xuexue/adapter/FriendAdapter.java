/*
 * Binds a list of users to friend_item rows. Each row shows a name, a gender/age/country line, up
 * to two interest tags, a photo, and an action icon whose look depends on the user's state. The
 * first call for a position inflates and fills the row, then caches it in map by position. Later
 * calls return that cached row as first bound. Touch listeners are set again on every call: the
 * photo and name open the profile through MainActivity, and the icon either messages the user or
 * sends a friend request, depending on the host fragment. All sizes scale from the screen width in
 * dm.
 */
package com.ixroria.xuexue.adapter;

import android.app.Fragment;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.friends.FriendsFragment;
import com.ixroria.xuexue.fragment.message.SendToFragment;
import com.ixroria.xuexue.utils.GetAddress;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendAdapter extends BaseAdapter {
	List<User> list = new ArrayList<User>();
	LayoutInflater inflater;
	DisplayMetrics dm;
	Context context;
	Fragment fragment;
	/**
	 * Rows cached by position. Once a position has an entry, getView returns it without reading
	 * the list again and ignores the convertView it is given.
	 */
	public Map<Integer, View> map = new HashMap<Integer, View>();
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	TrackerUtils tracker;
	
	/**
	 * View references stored as the row's tag, so a cached row can hand them back for listener
	 * wiring.
	 */
	class Holder{
		RelativeLayout father;
		TextView user_interest;
		LinearLayout u_ly;
		ImageView sms;
		ImageView user_pic;
		TextView name;
		TextView user_info;
	}

	public FriendAdapter(Context context, List<User> list, DisplayMetrics dm, Fragment fragment) {
		this.context = context;
		this.list = list;
		this.dm = dm;
		this.fragment = fragment;
		tracker = new TrackerUtils(context);
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		// A failed load shows default_user, and loaded photos are kept in memory.
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.default_user).cacheInMemory(true).build();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(map.get(position)==null){
			holder = new Holder();
			convertView = inflater.inflate(R.layout.friend_item, parent, false);
			holder.father = (RelativeLayout)convertView.findViewById(R.id.father);
			holder.user_pic = (ImageView)convertView.findViewById(R.id.user_pic);
			holder.u_ly = (LinearLayout)convertView.findViewById(R.id.u_ly);
			holder.sms = (ImageView)convertView.findViewById(R.id.sms);
			holder.name = (TextView)convertView.findViewById(R.id.user_name);
			holder.user_info = (TextView)convertView.findViewById(R.id.user_info);
			holder.user_interest = (TextView)convertView.findViewById(R.id.user_interest);
			
			User user = list.get(position);
			// State "2" marks an existing friend and shows the send_msg icon at 10.3125% by 7.5%
			// of screen width; on a 640 px screen that is 66 by 48 px.
			if("2".equals(user.getState())){
				holder.sms.setBackgroundResource(R.drawable.send_msg);
				holder.sms.getLayoutParams().width = (int)(dm.widthPixels * 0.103125);
				holder.sms.getLayoutParams().height = (int)(dm.widthPixels * 0.075);
			}else if(SEApplication.getValues("user_id").equals(user.getUser_id())){
				holder.sms.setVisibility(View.INVISIBLE);
			}else{
				// Anyone else gets a square add_friend icon at 14.375% of width, which is 92 px on
				// 640.
				holder.sms.setBackgroundResource(R.drawable.add_friend);
				holder.sms.getLayoutParams().width = (int)(dm.widthPixels * 0.14375);
				holder.sms.getLayoutParams().height = (int)(dm.widthPixels * 0.14375);
			}
			holder.name.setText(user.getName());
			String sex = user.getGender();
			String gender = "";
			// Any non-empty gender other than "male" shows the female string; an empty one leaves
			// gender out.
			if(!TextUtils.isEmpty(sex)){
				if("male".equals(sex)){
					gender = context.getResources().getString(R.string.male);
				}else{
					gender = context.getResources().getString(R.string.female);
				}
			}
			// live_country must hold a numeric string, or parseInt throws here.
			int live_in  = Integer.parseInt(user.getLive_country());
			String country_name = GetAddress.getAddress(context, live_in);
			String live_info = context.getResources().getString(R.string.profile_live_title) + country_name;
			String age_info = "";
			if(!TextUtils.isEmpty(user.getBirthday())){
				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
				Calendar calendar = Calendar.getInstance();
				try {
					// If parsing fails, calendar keeps the current time, so the age below works
					// out to 0 and is left out.
					calendar.setTime(format.parse(user.getBirthday()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Age is the year difference, minus one when this year's birthday is still ahead.
				// For a birth month of December checked in June, 24 years later, that gives 24 - 1
				// = 23.
				int age = Calendar.getInstance().get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
				if (Calendar.getInstance().get(Calendar.MONTH) < calendar.get(Calendar.MONTH)) {
					age--;
				} else if (Calendar.getInstance().get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
					if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < calendar.get(Calendar.DAY_OF_MONTH)) {
						age--;
					}
				}
				// Zero or negative ages, as from a future birthday, are not shown.
				if(age > 0){
					age_info = "/" + age + context.getResources().getString(R.string.age);
				}
			}
			// With gender empty, the text starts with "/" (from age_info or the separator), and
			// that slash is cut. With no gender and no age, only the live line remains.
			String u_info = gender + age_info + "/" + live_info;
			if(u_info.startsWith("/")){
				u_info = u_info.substring(1, u_info.length());
			}
			holder.user_info.setText(u_info);
			String interests = getInterest(user.getInterests());
			holder.user_interest.setText(interests);
			if(!TextUtils.isEmpty(user.getUser_pic())){
				imageLoader.displayImage(user.getUser_pic(), holder.user_pic, options);
			}else{
				holder.user_pic.setBackgroundResource(R.drawable.default_user);
			}
			convertView.setTag(holder);
			// The row is cached only after its tag is set, so the cached branch can read the
			// holder back.
			map.put(position, convertView);
			// resize runs only when the row is built, so cached rows keep their first sizes.
			resize(holder);
		}else{
			convertView = map.get(position);
			holder = (Holder) convertView.getTag();
		}

		// The position is copied into a final local so the listeners below can use it.
		final int index = position;
		// One listener serves both the photo and the name.
		View.OnTouchListener userInfo_touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both events are sent once a tap, on ACTION_UP.
				if(event.getAction() == MotionEvent.ACTION_UP){
					tracker.send("友達（友達一覧） - ユーザーアイコン");
					if(context instanceof MainActivity){
						((MainActivity)context).showUserInfo(list.get(index));
					}
					tracker.send("友達(友達一覧) - ユーザー名");
				}
				// Returning true consumes the whole gesture, which keeps ACTION_UP coming to this
				// view.
				return true;
			}
		};
		holder.user_pic.setOnTouchListener(userInfo_touchListener);
		holder.name.setOnTouchListener(userInfo_touchListener);
		holder.sms.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(SEApplication.isBlocked(list.get(index).getUser_id())){
						// 検索の場にブロックしたユーザーをタップしたら何も起こらない。
					}else{
						// In FriendsFragment, friends (state "2") get a message screen and others
						// get a friend request through MainActivity. Any other fragment is cast to
						// SendToFragment and always gets sendMessage.
						if(fragment instanceof FriendsFragment){
							tracker.send("友達（友達一覧） - メッセージ送付");
							tracker.send("新規メッセージ - ユーザーアイコン");
							if(list.get(index).getState().equals("2")){//友達の場合
								((FriendsFragment)fragment).sendMessage(list.get(index));
							}else{//おすすめの友達の場合
								tracker.send("友達(おすすめの友達) - 友達リクエスト");
								((MainActivity)context).add_friend_in_message(list.get(index));
							}
						}else{
							((SendToFragment)fragment).sendMessage(list.get(index));
						}
					}
				}
				
				return true;
			}
		});
		
		return convertView;
	}
	/**
	 * Photo is a square at 19.53125% of width: 125 px on a 640 px screen. The row gets 20 px of
	 * side padding and 15 px above and below. u_ly gets 15 px on the left and 20/4 = 5 px at the
	 * bottom.
	 */
	private void resize(Holder holder){
		holder.user_pic.getLayoutParams().width = (int)(dm.widthPixels * 0.1953125);
		holder.user_pic.getLayoutParams().height = (int)(dm.widthPixels * 0.1953125);
		int margin_pos = (int)(dm.widthPixels * 0.03125);
		int margin_top_bottom = (int)(dm.widthPixels * 0.0234375);
		int margin_left = (int)(dm.widthPixels * 0.0234375);
		holder.father.setPadding(margin_pos, margin_top_bottom, margin_pos, margin_top_bottom);
		holder.u_ly.setPadding(margin_left, 0, 0, margin_pos/4);
	}
	/**
	 * Strips the brackets from a list such as "[3,20,5]" and maps ids 1 to 18 to interest1[id-1]
	 * and ids 19 and up to interest2[id-19]. Only the first two entries make tags, so that example
	 * gives " #"+interest1[2]+" #"+interest2[1].
	 */
	private String getInterest(String pref) {
		// No interests give no tags; an empty or non-numeric entry makes parseInt throw; id 0 or
		// out-of-range ids throw ArrayIndexOutOfBoundsException.
		pref = pref.replace("[", "");
		pref = pref.replace("]", "");
		String interest = "";
		// An empty string after stripping gives no entries; splitting "" would yield one empty
		// entry, which parseInt rejects.
		String[] str = TextUtils.isEmpty(pref) ? new String[0] : pref.split(",");
		String[] interest1 = context.getResources().getStringArray(R.array.interest1);
		String[] interest2 = context.getResources().getStringArray(R.array.interest2);
		for (int i = 0; i < str.length; i++) {
			int flag = Integer.parseInt(str[i]);
			if(i<2){
				if (flag < 19) {
					interest = interest + " #" + interest1[flag-1];
				} else if (flag > 18) {
					interest = interest + " #" + interest2[flag-19];
				}
			}
		}
		// The substring spans the whole string, so the leading space before the first tag is kept.
		return interest.substring(0, interest.length());
	}
}
