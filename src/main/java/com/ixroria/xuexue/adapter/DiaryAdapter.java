/*
 * Adapts a list of diaries into feed rows showing the author's avatar, name and time, the title,
 * content and category label, and the comment and shout counts. Each row is inflated, bound and
 * sized once, then kept in map by position and returned as it is on later calls. Only the content
 * text size is reapplied on every call, from the stored font_size setting, so a font change
 * reaches cached rows when they are next displayed. Touching the avatar or name opens the author's
 * profile through MainActivity, except for the signed-in user, and sends tracker events.
 */
package com.ixroria.xuexue.adapter;

import android.app.Activity;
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
import com.ixroria.xuexue.data.Diary;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.utils.FontSizeGet;
import com.ixroria.xuexue.utils.GetCategory;
import com.ixroria.xuexue.utils.TimeFormat;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiaryAdapter extends BaseAdapter {
	Activity context;
	List<Diary> list = new ArrayList<Diary>();
	DisplayMetrics dm;
	/**
	 * Sends the analytics labels for profile taps.
	 */
	TrackerUtils tracker;
	LayoutInflater inflater;
	// inflated rows, cached by position
	public Map<Integer,View>map = new HashMap<Integer, View>();
	
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
	
	public DiaryAdapter(Activity context,List<Diary>list,
			DisplayMetrics dm) {
		this.context = context;
		this.list = list;
		this.dm = dm;
		inflater = LayoutInflater.from(context);
		tracker = new TrackerUtils(context); 
		imageLoader=ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.default_user)
		.build();
	}
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		// convertView is ignored: a position is inflated and bound only once, and later calls
		// reuse the cached view untouched, so a changed diary at that position keeps its old text.
		if(map.get(position)==null){
			holder = new Holder();
			view = inflater.inflate(R.layout.diary_item, parent, false);
			holder.father 			= (RelativeLayout)view.findViewById(R.id.father);
			holder.diary_ly 		= (LinearLayout)view.findViewById(R.id.diary_ly);
			holder.name_ly 			= (RelativeLayout)view.findViewById(R.id.name_ly);
			holder.title_ly 		= (RelativeLayout)view.findViewById(R.id.title_ly);
			holder.content_ly 		= (RelativeLayout)view.findViewById(R.id.content_ly);
			holder.classfy_ly 		= (RelativeLayout)view.findViewById(R.id.classfy_ly);
			holder.shout_ly 		= (RelativeLayout)view.findViewById(R.id.shout_ly);
			holder.comment_ly 		= (RelativeLayout)view.findViewById(R.id.comment_ly);
			
			holder.user_pic 		= (ImageView)view.findViewById(R.id.user_pic);
			holder.comment_pic 		= (ImageView)view.findViewById(R.id.comment_pic);
			holder.shout_pic 		= (ImageView)view.findViewById(R.id.shout_pic);
			holder.name 			= (TextView)view.findViewById(R.id.name);
			holder.time 			= (TextView)view.findViewById(R.id.time);
			holder.title 			= (TextView)view.findViewById(R.id.title);
			holder.content 			= (TextView)view.findViewById(R.id.content);
			holder.classfy 			= (TextView)view.findViewById(R.id.classfy);
			holder.comment_count 	= (TextView)view.findViewById(R.id.comment_count);
			holder.shout_count 		= (TextView)view.findViewById(R.id.shout_count);
			
			// Guards against a position past the end of the list; such a row is inflated but left
			// blank, untagged and uncached, so the next call for that position inflates it again.
			if(list.size()-1>=position){
				Diary diary = list.get(position);
				setValues(holder, diary);
				
				resize(holder);
				view.setTag(holder);
				map.put(position,view);
			}
		}else{
			view = map.get(position);
			holder = (Holder) view.getTag();
		}
		// Runs on every call, not only on first bind, so a changed font_size setting reaches
		// cached rows as well.
		holder.content.setTextSize(FontSizeGet.listInfoSize(
				SEApplication.getValues("font_size", 1)));
		final int index = position;
		View.OnTouchListener profile_onTouch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					// Both the icon label and the name label are sent on each tap, whichever of
					// the two views was touched.
					tracker.send("日記(友達の日記) - ユーザーアイコン");
					// Outside MainActivity the tap is still tracked but opens nothing; your own
					// avatar or name likewise opens nothing.
					if(context instanceof MainActivity){
						User user = list.get(index).getUser();
						if(!user.getUser_id().equals(
								SEApplication.getValues("user_id")))
							((MainActivity)context).showUserInfo(user);
					}
					tracker.send("日記(友達の日記) - ユーザー名");
				}
				// Returning true consumes the gesture, so the list row itself does not react to
				// touches on these views.
				return true;
			}
		};
		holder.name.setOnTouchListener(profile_onTouch);
		holder.user_pic.setOnTouchListener(profile_onTouch);
		
		return view;
	}
	
	private void setValues(Holder holder,Diary diary){
		User user = diary.getUser();
    	if(!TextUtils.isEmpty(user.getUser_pic())){
    		imageLoader.displayImage(user.getUser_pic(), holder.user_pic,options);
		}else{
    		holder.user_pic.setBackgroundResource(R.drawable.default_user);
    	}
    	holder.name.setText(user.getName());
    	holder.time.setText(TimeFormat.getWeek(context,diary.getCreate_time()));
    	holder.title.setText(diary.getTitle());
    	holder.content.setText(diary.getContent());
    	// The category text comes from GetCategory mapping the diary's classfy value.
    	holder.classfy.setText(GetCategory.getCategory(context,diary.getClassfy()));
    	holder.comment_count.setText(diary.getComment_count());
    	holder.shout_count.setText(diary.getShout_count());
	}
	
	/**
	 * All sizes derive from screen width. At 640 px the outer padding is 20 by 15 px and the
	 * avatar 125 px square, with 28 px comment and shout icons. The four text rows are 31 px high,
	 * a quarter of the avatar (125/4 rounded down). The shout and comment blocks are 70 px wide,
	 * with a 2 px gap before the comment count.
	 */
	private void resize(Holder holder) {
		int window_width = dm.widthPixels;
		int window_h = dm.heightPixels;
		int padding_left = (int) (window_width*0.03125);
		int padding_top = (int)(window_width*0.0234375);
		
		int img_h = (int)(window_width*0.1953125);
		int ly_h = img_h/4;
		int pic_h = (int)(window_width*0.04375);
		int ly_width = (int)(window_width*0.109375);
		
		holder.father.setPadding(padding_left, padding_top, padding_left, padding_top);
		// The diary block's left inset reuses the vertical padding, 15 px at 640 px wide.
		holder.diary_ly.setPadding(padding_top, 0, 0, 0);
		
		holder.user_pic.getLayoutParams().width = img_h;
		holder.user_pic.getLayoutParams().height = img_h;
		holder.comment_pic.getLayoutParams().width = pic_h;
		holder.comment_pic.getLayoutParams().height = pic_h;
		holder.shout_pic.getLayoutParams().width = pic_h;
		holder.shout_pic.getLayoutParams().height = pic_h;
		
		holder.name_ly.getLayoutParams().height = ly_h;
		holder.title_ly.getLayoutParams().height = ly_h;
		holder.content_ly.getLayoutParams().height = ly_h;
		holder.classfy_ly.getLayoutParams().height = ly_h;
		holder.shout_ly.getLayoutParams().width = ly_width;
		holder.comment_ly.getLayoutParams().width = ly_width;
		holder.comment_count.setPadding((int)(window_width*0.003125), 0, 0, 0);
	}
	
	class Holder {
		RelativeLayout father;
		LinearLayout diary_ly;
		RelativeLayout name_ly;
		RelativeLayout title_ly;
		RelativeLayout content_ly;
		RelativeLayout classfy_ly;
		RelativeLayout shout_ly;
		RelativeLayout comment_ly;
		
		ImageView user_pic;
		ImageView comment_pic;
		ImageView shout_pic;
		TextView name;
		TextView time;
		TextView title;
		TextView content;
		TextView classfy;
		TextView comment_count;
		TextView shout_count; 
	}
}
