/*
 * Builds the rows of a chat thread between the signed-in user and another user from a list of
 * Message objects, putting each message on the incoming or outgoing side by comparing its sender
 * id with the stored user_id. Each position's row view is inflated, filled and sized once, then
 * served from a map. Touch listeners are reattached on every getView call. Holding a bubble still
 * for 800 ms posts a runnable that opens a placed menu dialog and hands the dialog, text and
 * position to the fragment; both bubble listeners share one handler and one set of press fields,
 * so only one press is tracked at a time.
 */
package com.ixroria.xuexue.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.data.Message;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.friends.SendMessageFragment;
import com.ixroria.xuexue.utils.FontSizeGet;
import com.ixroria.xuexue.utils.TimeFormat;
import com.ixroria.xuexue.view.MyDialog;
import com.ixroria.xuexue.view.UserDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDetailAdapter extends BaseAdapter {

	/**
	 * Rows read their message straight from this list by position, and the positions cached in map
	 * refer to it.
	 */
	List<Message> list = new ArrayList<Message>();
	Activity context;

	private static final int MESSAGE = 0;
	/**
	 * Built rows keyed by adapter position; getView returns the cached view rather than
	 * convertView, so setValues and resize run once per position.
	 */
	public Map<Integer, View> map = new HashMap<Integer, View>();;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * Read once when the adapter is created; setValues and the avatar listener compare sender ids
	 * against it.
	 */
	String my_user_id = SEApplication.getValues("user_id");
	
	LayoutInflater inflater;

	DisplayMetrics dm;
	/**
	 * Distance in pixels a finger may drift from the down point and still count as a long press.
	 */
	private int TOUCH_SLOP = 20;
	/**
	 * Passed to each menu dialog and told which message text and position the menu acts on.
	 */
	SendMessageFragment fragment;
	
	public MessageDetailAdapter(Activity context, List<Message> list,DisplayMetrics dm,SendMessageFragment fragment) {
		this.context = context;
		this.list = list;
		this.dm = dm;
		this.fragment = fragment;
		imageLoader = ImageLoader.getInstance();

		// A failed avatar or image load falls back to the default user picture.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.default_user).build();
		
		inflater = LayoutInflater.from(context);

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
		// The id is the position itself.
		return position;
	}

	/**
	 * Shared by both bubble listeners and read by the delayed runnable; when it is true at 800 ms
	 * the menu stays closed.
	 */
	private boolean isMoved = false;
	/** Holds the one pending long-press check; a new press drops the one before. */
	private Handler handler = new Handler();
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View result;

		Holder holder = null;
		// Each row view is built once and cached by position
		if (map.get(position) == null) {
			holder = new Holder();
			result = inflater.inflate(R.layout.message_detail_item,  parent, false);
			holder.father = (RelativeLayout) result.findViewById(R.id.father);
			
			holder.user_info_ly = (RelativeLayout) result.findViewById(R.id.user_info_ly);
			holder.user_msg_ly = (LinearLayout) result.findViewById(R.id.user_msg_ly);
			holder.user_pic = (ImageView) result.findViewById(R.id.user_pic);
			holder.user_image = (ImageView) result.findViewById(R.id.user_image);
			holder.user_msg = (TextView) result.findViewById(R.id.user_message);
			holder.user_msg_created_at = (TextView) result.findViewById(R.id.user_msg_created_at);
 
			holder.my_info_ly = (RelativeLayout) result.findViewById(R.id.my_info_ly);
			holder.my_msg_ly = (LinearLayout) result.findViewById(R.id.my_msg_ly);
			holder.my_pic = (ImageView) result.findViewById(R.id.my_pic);
			holder.my_image = (ImageView) result.findViewById(R.id.my_image);
			holder.my_msg = (TextView) result.findViewById(R.id.my_message);
			holder.my_msg_created_at = (TextView) result.findViewById(R.id.my_msg_created_at);

			Message message = list.get(position);

			setValues(holder, message);
			result.setTag(holder);

			map.put(position, result);

			resize(holder);
		} else {
			result = map.get(position);
			if (result != null) {
				holder = (Holder) result.getTag();
			}
		}

		// Set on every call, cached or not, so a changed font_size setting reaches a cached row
		// when it is shown again.
		holder.user_msg.setTextSize(FontSizeGet.detailInfoSize(SEApplication.getValues("font_size", 1)));

		if (holder != null) {
			// Listeners are rebound each time with this call's position.
			addListener(holder,position);
		}
		
		return result;
	}

	private void addListener(final Holder holder, final int index) {
		OnTouchListener userInfo_touchListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the down so the up arrives here. If the current user
				// sent the message, the recipient's profile opens, otherwise the sender's.
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(context instanceof MainActivity){
						User user;
						if(my_user_id.equals(list.get(index).getFrom_user().getUser_id())){
							user = list.get(index).getTo_user();
						}else{
							user = list.get(index).getFrom_user();
						}
						((MainActivity)context).showUserInfo(user);
					}
				}
				return true;
			}
		};

		holder.user_pic.setOnTouchListener(userInfo_touchListener);
		// Both image views open the full image of the message at this position.
		OnClickListener pic_listener = new OnClickListener(){
				public void onClick(View v) {
					if(context instanceof MainActivity){
						((MainActivity)context).msg_pic_show(list.get(index).getImage());
					}
				}
			};
		holder.user_image.setOnClickListener(pic_listener);
		holder.my_image.setOnClickListener(pic_listener);

		// A press held for 800 ms without moving opens the message menu
		OnTouchListener my_touch = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mLastMotionX = event.getRawX();
					mLastMotionY = event.getRawY();
					lastTime = System.currentTimeMillis();
					isMoved = false;
					
					// Each ACTION_DOWN removes the runnable of an earlier press and posts its own,
					// which opens the menu unless isMoved is set when it runs.
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(new Runnable() {
						public void run() {
							if(!isMoved){
								show_menu(holder.my_msg, 1, index, mLastMotionX, mLastMotionY);
							}
						}
					}, 800);
				}
				
				if(event.getAction() == MotionEvent.ACTION_MOVE){
					System.out.println(mLastMotionX - event.getRawX() + "::::" + (mLastMotionY - event.getRawY() ));
					float distance = mLastMotionX - event.getRawX();
					float distance1 = mLastMotionY - event.getRawY();
					// A drift of more than TOUCH_SLOP pixels from the down point counts as a move.
					if(Math.abs(distance)>TOUCH_SLOP || Math.abs(distance1)>TOUCH_SLOP){
						isMoved = true;
					}
				}

				// A release under 800 ms marks the press as moved, so the pending runnable does
				// nothing when it fires; a later release comes after the runnable has already run.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if(System.currentTimeMillis()-lastTime<800){
						isMoved = true;
					}else{
						isMoved = false;
					}
				}
				return true;
			}
		};
		
		// Same timing and slop rules as my_touch, but for the incoming bubble, so the menu opens
		// with type 0.
		OnTouchListener user_touch = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mLastMotionX = event.getRawX();
					mLastMotionY = event.getRawY();
					lastTime = System.currentTimeMillis();
					isMoved = false;
					
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(new Runnable() {
						public void run() {
							if(!isMoved){
								show_menu(holder.user_msg, 0, index, mLastMotionX, mLastMotionY);
							}
						}
					}, 800);
				}
				
				if(event.getAction() == MotionEvent.ACTION_MOVE){
					float distance = mLastMotionX - event.getRawX();
					float distance1 = mLastMotionY - event.getRawY();
					if(Math.abs(distance)>TOUCH_SLOP || Math.abs(distance1)>TOUCH_SLOP){
						isMoved = true;
					}
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if(System.currentTimeMillis()-lastTime<800){
						isMoved = true;
					}else{
						isMoved = false;
					}
				}
				return true;
			}
		};
		
		holder.user_msg_ly.setOnTouchListener(user_touch);
		holder.my_msg_ly.setOnTouchListener(my_touch);
	}
	
	Dialog dialog;
	TextView tv;
	
	/**
	 * Opens nothing while an earlier dialog is still showing. Type 0 builds a UserDialog for an
	 * incoming bubble, any other type a MyDialog for an outgoing one. The chosen text is greyed
	 * while the menu is up and made transparent again on cancel or dismiss.
	 */
	private void show_menu(View view,int type,int position,float lastX,float lastY){
		if(dialog == null || !dialog.isShowing()){
			if(type == 0){
				tv = (TextView) view.findViewById(R.id.user_message);
				dialog = new UserDialog(fragment, R.style.MyDialogStyle);
			}else{
				tv = (TextView) view.findViewById(R.id.my_message);
				dialog = new MyDialog(fragment, R.style.MyDialogStyle, 0);
			}
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					tv.setBackgroundColor(Color.TRANSPARENT);
				}
			});
			
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					tv.setBackgroundColor(Color.TRANSPARENT);
				}
			});
			
		    int location[] = new int[2];
		    view.getLocationOnScreen(location);
			
			tv.setBackgroundColor(context.getResources().getColor(R.color.grey));
			
			fragment.setMessageValue(dialog, tv.getText().toString(), tv,position);
			
			DisplayMetrics dm = new DisplayMetrics();
			Display display = context.getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);
	
			WindowManager.LayoutParams params = dialog.getWindow()
					.getAttributes();
	
			int height = view.getMeasuredHeight();
			params.gravity = Gravity.BOTTOM;
			
			// The row height used for placement is capped at a third of the screen, e.g. 640 px on
			// a 1920 px tall screen.
			if(height>this.dm.heightPixels/3){
				height = this.dm.heightPixels/3;
			}
			
			int y,x;
			
			// When the row's on-screen position reads 0 on an axis, the raw coordinate of the
			// press is used for that axis.
			if(location[1]==0){
				y = (int) lastY;
			}else{
				y = location[1];
			}
			
			if(location[0]==0){
				x = (int) lastX;
			}else{
				x = location[0];
			}
			
			// With bottom gravity, y is the offset up from the bottom edge. For example, a 1920 px
			// screen, row top 600, height 200 and density 3 give 1920 - 600 - 200 - 150 = 970.
			params.y = (int) (this.dm.heightPixels - y - height - 50*this.dm.density);
			if(type == 0){
				// Only the incoming menu moves horizontally, left by half the row's x position.
				params.x = params.x - x/2;
			}
			
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					tv.setBackgroundColor(Color.TRANSPARENT);
				}
			});
			dialog.getWindow().setAttributes(params);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}
	
	/**
	 * Raw screen coordinates and time of the latest ACTION_DOWN, written by both bubble listeners
	 * and read by the runnable and show_menu.
	 */
	private float mLastMotionX,mLastMotionY;
	private long lastTime; 
	
	private void setValues(Holder holder, Message message) {
		// A message from anyone but the current user shows the left-side user_* layout and hides
		// the my_* one; otherwise the reverse.
		if (!my_user_id.equals(message.getFrom_user().getUser_id())) {
			holder.my_info_ly.setVisibility(View.GONE);
			holder.user_info_ly.setVisibility(View.VISIBLE);
			User user = message.getFrom_user();

			// With no avatar URL, the default picture is set as background and no load is started.
			if (!TextUtils.isEmpty(user.getUser_pic())) {
				imageLoader.displayImage(user.getUser_pic(),
						holder.user_pic, options);
			}else{
				holder.user_pic.setBackgroundResource(R.drawable.default_user);
			}
			
			// A message with empty text is treated as an image message and loads its image instead
			// of setting text.
			if(TextUtils.isEmpty(message.getMessage())){
				imageLoader.displayImage(message.getImage(), holder.user_image, options);
			}else{
				holder.user_msg.setText(message.getMessage());
			}
			
			holder.user_msg_created_at.setText(TimeFormat.getWeek(context, message.getCreated_at()));
		}else{
			holder.user_info_ly.setVisibility(View.GONE);
			holder.my_info_ly.setVisibility(View.VISIBLE);
			User user = message.getFrom_user();
			// The outgoing avatar is loaded without options, so it has no fail fallback.
			imageLoader.displayImage(user.getUser_pic(),holder.my_pic);
			if(TextUtils.isEmpty(message.getMessage())){
				imageLoader.displayImage(message.getImage(), holder.my_image, options);
			}else{
				holder.my_msg.setText(message.getMessage());
			}
			holder.my_msg_created_at.setText(TimeFormat.getWeek(context, message.getCreated_at()));
		}
	}

	/**
	 * View references for one row; both the incoming and the outgoing layouts live in every row,
	 * and setValues hides one of them.
	 */
	class Holder {
		RelativeLayout father;

		RelativeLayout user_info_ly;
		ImageView user_pic;
		ImageView user_image;
		LinearLayout user_msg_ly;
		TextView user_msg;
		TextView user_msg_created_at;
		
		RelativeLayout my_info_ly;
		ImageView my_pic;
		ImageView my_image;
		TextView my_msg;
		LinearLayout my_msg_ly;
		TextView my_msg_created_at;
	}

	int layout_height = 0;

	/**
	 * Sizes are fractions of screen width. At 640 px wide, padding is 20, small_padding 15 and the
	 * avatar side 90.
	 */
	private void resize(Holder holder) {
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		int padding = (int) (0.03125 * width);
		int small_padding = (int) (0.0234375 * width);
		int image_height_width = (int) (0.046875 * width);
		int small_image_height_width = (int) (0.0234375 * width);
		int pic_height_width = (int) (0.140625 * width);

		holder.user_pic.getLayoutParams().width = pic_height_width;
		holder.user_pic.getLayoutParams().height = pic_height_width;
		
		holder.my_pic.getLayoutParams().width = pic_height_width;
		holder.my_pic.getLayoutParams().height = pic_height_width;
		
		holder.my_msg.setPadding(0, small_padding, 0, 0);
		holder.user_msg.setPadding(0, small_padding, 0, 0);
		
		// Only the sides and bottom are padded, which spaces rows vertically.
		holder.user_info_ly.setPadding(padding, 0, padding, padding);
		holder.my_info_ly.setPadding(padding, 0, padding, padding);
	}
}
