/*
 * Supplies a Gallery with one full-size MyImageView for each image URI string, loaded through the
 * shared ImageLoader. Each position's view is built once and cached in maps, so later calls return
 * it and ignore the view Android passes in.
 */
package com.ixroria.xuexue.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.ixroria.xuexue.view.MyImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryAdapter extends BaseAdapter{
	private Activity context;
	private Map<Integer, View> maps = new HashMap<Integer, View>();
	
	private List<String> mItems;
	float x = 0;
	public GalleryAdapter(Activity context, List<String> mListImgId) {
		this.context = context;
		this.mItems = mListImgId;
	}

	public int getCount() {
		// A null list counts as empty.
		return mItems != null ? mItems.size() : 0;
		
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup arg2) {
		if(maps.get(position)==null){
			MyImageView iv = new MyImageView(this.context);
			view = iv;
			iv.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.FILL_PARENT));
			
			String imgId = mItems.get(position);
			// Loading is asynchronous, so the view is returned before its image arrives.
			ImageLoader.getInstance().displayImage(imgId,iv);
			maps.put(position, view);
		}else{
			view = maps.get(position);
		}
		return view;
	}
}
