/*
 * Backs a list of blocked users: each row shows the user's avatar and name plus an unblock button,
 * inflated once per position and kept in map so later calls return the same view. Touching the
 * avatar or name hands the owning BlockListFragment to MainActivity and opens that user's profile.
 * Touching the button does the same handoff and then calls set_tip_view with that user. Both paths
 * send a tracker event, and the context must be a MainActivity because it is cast without a check.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.settings.BlockListFragment;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockAdapter extends BaseAdapter {
	Activity context;
	List<User> list = new ArrayList<User>();
	DisplayMetrics dm;
	TrackerUtils tracker;
	LayoutInflater inflater;
	// inflated rows, cached by position
	public Map<Integer,View>map = new HashMap<Integer, View>();
	/**
	 * Passed to MainActivity.setReleiveObject before each profile or unblock action.
	 */
	BlockListFragment fragment;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
	
	public BlockAdapter(Activity context,List<User>list,
			DisplayMetrics dm,BlockListFragment fragment) {
		this.context = context;
		this.list = list;
		this.dm = dm;
		this.fragment = fragment;
		tracker = new TrackerUtils(context); 
		imageLoader=ImageLoader.getInstance();
		// A failed avatar load falls back to the default user picture; only the failure image is
		// configured here.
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
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		// Rows are cached per position and convertView is ignored, so a row is bound only on its
		// first request; a later change to the item at that position doesn't appear unless its map
		// entry is removed.
		if(map.get(position)==null){
			holder = new Holder();
			view = inflater.inflate(R.layout.block_item, parent, false);
			holder.father 			= (RelativeLayout)view.findViewById(R.id.father);
			holder.user_pic 		= (ImageView)view.findViewById(R.id.user_pic);
			holder.name 			= (TextView)view.findViewById(R.id.name);
			holder.relieve			= (Button)view.findViewById(R.id.relieve);
			User user = list.get(position);
			setValues(holder, user);
			
			resize(holder);
			view.setTag(holder);
			map.put(position,view);
		}else{
			view = map.get(position);
			holder = (Holder) view.getTag();
		}
		// Listeners are rebuilt on every call and read list.get(index) at touch time, so they act
		// on whatever item currently sits at that position.
		final int index = position;
		View.OnTouchListener profile_listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					((MainActivity)context).setReleiveObject(fragment);
					((MainActivity)context).showUserInfo(
							list.get(index));
					// The label sent depends on which of the two views was touched.
					tracker.send(v.getId() == R.id.user_pic ? "設定(ブロックリスト) - ユーザーアイコン" : "設定(ブロックリスト) - ユーザー名");
				}
				// Returning true consumes the whole gesture, so only ACTION_UP triggers an action
				// and the row beneath gets no touch.
				return true;
			}
		};
		holder.user_pic.setOnTouchListener(profile_listener);
		holder.name.setOnTouchListener(profile_listener);
		holder.relieve.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					tracker.send("設定(ブロックリスト) -ブロック解除");
					((MainActivity)context).setReleiveObject(fragment);
					((MainActivity)context).set_tip_view(list.get(index));
				}
				return true;
			}
		});
		
		return view;
	}
	
	private void setValues(Holder holder,User user){
    	if(!TextUtils.isEmpty(user.getUser_pic())){
    		imageLoader.displayImage(user.getUser_pic(), holder.user_pic,options);
		}else{
    		// An empty picture URL shows the default avatar as a background instead of loading
    		// anything.
    		holder.user_pic.setBackgroundResource(R.drawable.default_user);
    	}
    	holder.name.setText(user.getName());
	}
	
	private void resize(Holder holder) {
		// All sizes scale with screen width; at 640 px wide the padding is 20 px sideways and 15
		// px vertically, and the avatar is 125 by 125 px.
		int window_width = dm.widthPixels;
		int padding_left = (int) (window_width*0.03125);
		int padding_top = (int) (window_width*0.0234375);
		int img_h = (int) (window_width*0.1953125);
		
		holder.father.setPadding(padding_left, padding_top, padding_left, padding_top);
		holder.user_pic.getLayoutParams().width = img_h;
		holder.user_pic.getLayoutParams().height = img_h;
		holder.name.setPadding(padding_left, 0, 0, 0);
	}
	
	class Holder {
		RelativeLayout father;
		ImageView user_pic;
		TextView name;
		Button relieve; 
	}
}
