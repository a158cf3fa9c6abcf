/*
 * Shows a grid of diary pictures in one of two modes, cached in map once per position. When isEdit
 * is false the entries are local file paths shown with a delete button; when it is true they are
 * URLs shown larger without it. The delete button acts only when the owning fragment is a
 * DiaryCreateFragment, calling removePic with the index. Picture taps are wired only under a
 * DiaryDetailFragment, where they open MainActivity's picture viewer with the whole list and the
 * tapped index.
 */
package com.ixroria.xuexue.adapter;

import android.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.fragment.diary.DiaryCreateFragment;
import com.ixroria.xuexue.fragment.diary.DiaryDetailFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiaryPicAdapter extends BaseAdapter {
	Fragment context;
	List<String> pics = new ArrayList<String>();
	DisplayMetrics dm;
	LayoutInflater inflater;
	// inflated rows, cached by position
	public Map<Integer,View>map = new HashMap<Integer, View>();
	
	/**
	 * Selects local-file or URL loading and the cell size; it is set once at construction.
	 */
	boolean isEdit = false;
	
	public DiaryPicAdapter(Fragment context,List<String>list,
			DisplayMetrics dm,boolean isEdit) {
		this.context = context;
		this.dm = dm;
		pics = list;
		this.isEdit = isEdit;
		inflater = LayoutInflater.from(context.getActivity());
	}
	
	public int getCount() {
		return pics.size();
	}

	public Object getItem(int position) {
		return pics.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(map.get(position)==null){
			holder = new Holder();
			convertView = inflater.inflate(R.layout.diary_pic_item, parent, false);
			holder.ly = (RelativeLayout)convertView.findViewById(R.id.ly);
			holder.pic = (ImageView)convertView.findViewById(R.id.pic);
			holder.delete = (ImageView)convertView.findViewById(R.id.delete);
			
			// The delete icon is 60 px square on a 640 px wide screen, whether or not it is shown.
			holder.delete.getLayoutParams().width = (int) (dm.widthPixels*0.09375);
			holder.delete.getLayoutParams().height = (int) (dm.widthPixels*0.09375);
			
			// local files when not editing, remote urls (no delete button) when editing
			if(!isEdit){
				ImageLoader.getInstance().displayImage("file://"+pics.get(position),holder.pic);
				holder.pic.getLayoutParams().width = (int) (dm.widthPixels*0.234375);
				holder.pic.getLayoutParams().height = (int) (dm.widthPixels*0.234375);
			}else{
				holder.delete.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(pics.get(position),holder.pic);
				// Edit-mode pictures are 175 px square at 640 px wide.
				holder.pic.getLayoutParams().width = (int) (dm.widthPixels*0.2734375);
				holder.pic.getLayoutParams().height = (int) (dm.widthPixels*0.2734375);
			}
			convertView.setTag(holder);
			map.put(position,convertView);
		}else{
			convertView = map.get(position);
			holder = (Holder) convertView.getTag();
		}
		final int index = position;
		
		// Set on every call, even when the button is hidden; index is the position this cell was
		// requested for.
		holder.delete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(context instanceof DiaryCreateFragment){
					((DiaryCreateFragment)context).removePic(index);
				}
			}
		});
		
		// Only a detail fragment opens the viewer, passing the whole pics list and the tapped
		// index.
		if(context instanceof DiaryDetailFragment){
			holder.pic.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_UP){
						((MainActivity)context.getActivity()).
							diary_pics_show(pics,index);
					}
					return true;
				}
			});
		}
		
		return convertView;
	}
	
	class Holder {
		RelativeLayout ly;
		ImageView pic;
		ImageView delete;
	}
}
