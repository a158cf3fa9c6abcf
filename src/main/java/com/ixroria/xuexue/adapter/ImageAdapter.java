/*
 * Shows a grid of image paths. Position 0 is a camera tile, and every other cell decodes its
 * thumbnail on its own thread. Check boxes record picked positions in chkmaps, with a cap of nine.
 * setImage runs on the worker thread and posts the bitmap with its target view to handler, which
 * sets it on the thread that built the adapter and also shows the limit toast.
 */
package com.ixroria.xuexue.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.data.BitGroup;
import com.ixroria.xuexue.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageAdapter extends BaseAdapter {
	private List<String> list = new ArrayList<String>();
	private Context context;
	private LayoutInflater inflater;
	private DisplayMetrics dm;
	private Map<Integer, View> maps = new HashMap<Integer, View>();
	/**
	 * Positions the user has checked, in the order checked. A row built for a position listed here
	 * starts checked.
	 */
	public ArrayList<Integer> chkmaps = new ArrayList<Integer>();

	public ImageAdapter(Context context, List<String> list, DisplayMetrics dm) {
		this.context = context;
		this.list = list;
		this.dm = dm;
		System.out.println("#2:" + list);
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
		return list.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		final Integer index = position;
		
		if (maps.get(position) == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.pics_item, parent, false);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.chk = (CheckBox) convertView.findViewById(R.id.chk);
			// The check is restored before the listener is attached below, so it does not re-add
			// the position.
			if(chkmaps.contains(position)){
				holder.chk.setChecked(true);
			}
			// Square thumbnail at 31.25% of width: 200 px on a 640 px screen.
			holder.image.getLayoutParams().height = (int) (dm.widthPixels * 0.3125);
			holder.image.getLayoutParams().width = (int) (dm.widthPixels * 0.3125);
			// Position 0 is the camera tile with no check box, and its list entry is never
			// decoded.
			if (position == 0) {
				holder.chk.setVisibility(View.GONE);
				holder.image.setImageResource(R.drawable.camera_take_pic);
			} else {
				// Decoding runs off the UI thread; the bitmap reaches the view only through
				// handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						setImage(holder.image, list.get(index));
					}
				}).start();
			}
			convertView.setTag(holder);
		} else {
			convertView = maps.get(position);
			holder = (Holder) convertView.getTag();
		}
		holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton view, boolean ischeck) {
				// size counts picks before this change. With nine recorded, checking a tenth box
				// unticks it and posts message 2 for the toast.
				int size = chkmaps.size();
				if(size<=9){
					if(ischeck){
						if(size == 9 ){
							// Unticking fires this listener again with ischeck false; index is not
							// in chkmaps, so nothing changes.
							view.setChecked(false);
							handler.sendEmptyMessage(2);
						}else{
							if(!chkmaps.contains(index)){
								chkmaps.add(index);
							}
						}
					}else{
						if(chkmaps.contains(index)){
							// index is an Integer, so remove(Object) drops that value rather than
							// the element at that slot.
							chkmaps.remove(index);
						}
					}
				}else{
					// If more than nine are already recorded, any change unticks the box and shows
					// the toast.
					view.setChecked(false);
					handler.sendEmptyMessage(2);
				}
			}
		});
		return convertView;
	}
	/**
	 * Built during construction, so it posts to that thread's Looper. Message 1 carries a BitGroup
	 * whose bitmap goes into its ImageView, and message 2 shows the max-select toast.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what){
			case 1:
				BitGroup bg = (BitGroup)msg.obj;
				ImageView imageView = bg.getImage();
				Bitmap bmp = bg.getBitmap();
				imageView.setImageBitmap(bmp);
				break;
			case 2:
				Toast.makeText(context, R.string.max_select_count, Toast.LENGTH_LONG).show();
				break;
			}
			return false;
		}
	});
	/**
	 * Called on a worker thread: decodes the file, pairs the bitmap with its view, and hands both
	 * to handler as message 1.
	 */
	private void setImage(ImageView image,String image_path){
		Bitmap bmp = BitmapUtils.decodeBitmap(image_path);
		BitGroup bg = new BitGroup(bmp, image);
		Message mesg = new Message();
		mesg.what = 1;
		mesg.obj = bg;
		handler.sendMessage(mesg);
	}
	/**
	 * A null observer is skipped, and an IllegalArgumentException from the base unregister is
	 * swallowed so the call just returns.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer){ 
		if(observer != null){
			try{
				super.unregisterDataSetObserver(observer);
			}catch(IllegalArgumentException e) { 
				return; 
			}
		}
	}
}
