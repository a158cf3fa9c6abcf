/*
 * Adapts a diary entry's comments into rows showing the author's avatar, name, time text from
 * TimeFormat.getWeek, comment text, praise count and praise state. Each row is inflated once and
 * cached in map by position, and a cached row keeps the values set when it was first bound. Touch
 * handlers forward actions to the DiaryDetailFragment given at construction: the shout text calls
 * praiseComment or cancelComment with the row index, and the translate text passes the comment
 * content to commentTranslate. Touching the avatar or name opens the author's profile through
 * MainActivity unless the author is the signed-in user.
 */
package com.ixroria.xuexue.adapter;

import android.app.Activity;
import android.graphics.Color;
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
import com.ixroria.xuexue.data.Comment;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.diary.DiaryDetailFragment;
import com.ixroria.xuexue.utils.TimeFormat;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAdapter extends BaseAdapter {
	Activity context;
	List<Comment> list = new ArrayList<Comment>();
	DisplayMetrics dm;
	LayoutInflater inflater;
	// inflated rows, cached by position
	public Map<Integer,View>map = new HashMap<Integer, View>();
	/**
	 * Receives the praise, cancel and translate actions, with the comment and, for praise actions,
	 * its index.
	 */
	DiaryDetailFragment fragment;
	
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
	
	public CommentAdapter(Activity context,List<Comment>list,
			DisplayMetrics dm,DiaryDetailFragment fragment) {
		this.context = context;
		this.list = list;
		this.dm = dm;
		this.fragment = fragment;
		imageLoader=ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.default_user)
		.build();
		inflater = LayoutInflater.from(context);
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
	public View getView(final int position, View view, ViewGroup parent) {
		Holder holder;
		// Rows are built and bound only the first time a position is requested; convertView is
		// ignored, and later calls return the cached view with its original text and colours.
		if(map.get(position)==null){
			holder = new Holder();
			view = inflater.inflate(R.layout.comment_item, parent, false);
			holder.father 			= (RelativeLayout)view.findViewById(R.id.father);
			holder.name_ly 			= (RelativeLayout)view.findViewById(R.id.name_ly);
			holder.content_ly 		= (RelativeLayout)view.findViewById(R.id.content_ly);
			holder.shout_ly 		= (RelativeLayout)view.findViewById(R.id.shout_ly);
			holder.comment_ly 		= (LinearLayout)view.findViewById(R.id.comment_ly);
			holder.bottom_ly 		= (RelativeLayout)view.findViewById(R.id.bottom_ly);
			
			holder.user_pic 		= (ImageView)view.findViewById(R.id.user_pic);
			holder.shout_pic 		= (ImageView)view.findViewById(R.id.shout_pic);
			holder.name 			= (TextView)view.findViewById(R.id.name);
			holder.time 			= (TextView)view.findViewById(R.id.time);
			holder.content 			= (TextView)view.findViewById(R.id.content);
			holder.shout_count 		= (TextView)view.findViewById(R.id.shout_count);
			holder.shout 			= (TextView)view.findViewById(R.id.shout);
			holder.translate		= (TextView)view.findViewById(R.id.translate);
			Comment comment = list.get(position);
			setValues(holder, comment);
			
			resize(holder);
			view.setTag(holder);
			map.put(position,view);
		}else{
			view = map.get(position);
			holder = (Holder) view.getTag();
		}
		final int index = position;
		View.OnTouchListener profile_onTouch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					// Only a MainActivity can show profiles; under any other activity the touch is
					// consumed and nothing happens.
					if(context instanceof MainActivity){
						User user = list.get(index).getUser();
						// Touching your own name or avatar does nothing; this is decided by
						// comparing the author's user_id with the stored user_id value.
						if(!user.getUser_id().equals(
								SEApplication.getValues("user_id")))
							((MainActivity)context).showUserInfo(user);
					}
				}
				return true;
			}
		};
		holder.name.setOnTouchListener(profile_onTouch);
		holder.user_pic.setOnTouchListener(profile_onTouch);
		
		holder.shout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					// A blocked author's comment cannot be praised or unpraised.
					if(!SEApplication.isBlocked(list.get(index).getUser().getUser_id())){
						// The current praised flag decides the direction: an unpraised comment is
						// praised and a praised one is cancelled, and index lets the fragment
						// locate the row.
						if(!list.get(index).isPraised()){
							fragment.praiseComment(list.get(index),index);
						}else{
							fragment.cancelComment(list.get(index),index);
						}
					}
					
				}
				return true;
			}
		});
		
		holder.translate.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					// Only the comment's text is passed, not its position.
					fragment.commentTranslate(list.get(index).getContent());
				}
				return true;
			}
		});
		
		return view;
	}
	
	private void setValues(Holder holder,Comment comment){
		User user = comment.getUser();
    	// With no picture URL the default avatar is set as a background; otherwise a failed load
    	// shows it through options.
    	if(!TextUtils.isEmpty(user.getUser_pic())){
    		imageLoader.displayImage(user.getUser_pic(), holder.user_pic,options);
		}else{
    		holder.user_pic.setBackgroundResource(R.drawable.default_user);
    	}
    	holder.name.setText(user.getName());
    	holder.time.setText(TimeFormat.getWeek(context,comment.getCreate_time()));
    	holder.content.setText(comment.getContent());
    	holder.shout_count.setText(comment.getPraise_count());
    	// The colour is set only at bind time, so with the row cache a praise toggle shows only
    	// once the row is rebuilt.
    	if(comment.isPraised()){
    		holder.shout.setTextColor(Color.parseColor("#ff9800"));
    	}else{
    		holder.shout.setTextColor(Color.parseColor("#b6b6b6"));
    	}
	}
	
	/**
	 * Sizes scale with screen width; at 640 px the outer padding is 20 by 15 px, the avatar is 125
	 * px square, the shout icon is 28 px square, and the shout and translate texts get 10 px
	 * padding.
	 */
	private void resize(Holder holder) {
		int window_width = dm.widthPixels;
		int window_h = dm.heightPixels;
		int padding_left = (int) (window_width*0.03125);
		int padding_top = (int)(window_width*0.0234375);
		int padding = (int)(window_width*0.015625);
		
		int img_h = (int)(window_width*0.1953125);
		int ly_h = img_h/4;
		int pic_h = (int)(window_width*0.04375);
		int ly_width = (int)(window_width*0.109375);
		
		holder.father.setPadding(padding_left, padding_top, padding_left, padding_top);
		// The comment block reuses the vertical padding value as its left inset from the avatar,
		// 15 px at 640 px wide.
		holder.comment_ly.setPadding(padding_top, 0, 0, 0);
		
		holder.user_pic.getLayoutParams().width = img_h;
		holder.user_pic.getLayoutParams().height = img_h;
		holder.shout_pic.getLayoutParams().width = pic_h;
		holder.shout_pic.getLayoutParams().height = pic_h;
		
		holder.translate.setPadding(0,0,padding,0);
		holder.shout.setPadding(padding,0,padding,0);
	}

	class Holder {
		RelativeLayout father;
		RelativeLayout name_ly;
		RelativeLayout content_ly;
		RelativeLayout shout_ly;
		RelativeLayout bottom_ly;
		LinearLayout comment_ly;
		
		ImageView user_pic;
		ImageView shout_pic;
		TextView name;
		TextView time;
		TextView content;
		TextView shout_count;
		TextView shout;
		TextView translate; 
	}
}
