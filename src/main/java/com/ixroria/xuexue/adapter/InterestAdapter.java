/*
 * Lists interest names, each with an icon that shows checked when its position appears in
 * selected. Rows are recycled through convertView and its holder, so every bind sets the text and
 * resets the icon before marking it.
 */
package com.ixroria.xuexue.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixroria.xuexue.R;

import java.util.ArrayList;
import java.util.List;

public class InterestAdapter extends BaseAdapter {
	List<String> list = new ArrayList<String>();
	/**
	 * Positions to show as checked, held as the caller's own list object.
	 */
	List<Integer> selected = new ArrayList<Integer>();
	LayoutInflater inflater;
	DisplayMetrics dm;
	Context context;

	class Holder {
		ImageView item;
		TextView value;
	}

	public InterestAdapter(Context context, List<String> list, DisplayMetrics dm, List<Integer> selected) {
		this.context = context;
		this.list = list;
		this.dm = dm;
		this.selected = selected;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled convertView keeps its holder and is bound again to this position.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.interest_item, parent, false);
			holder.item = (ImageView) convertView.findViewById(R.id.item);
			holder.value = (TextView) convertView.findViewById(R.id.value);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.value.setText(list.get(position));
		// Reset first, because a recycled row may still show the checked icon from another
		// position.
		holder.item.setImageResource(R.drawable.unchecked);
		// Linear scan; a position matching any entry is checked, and duplicate entries change
		// nothing.
		for (int i = 0; i < selected.size(); i++) {
			if (position == selected.get(i)) {
				holder.item.setImageResource(R.drawable.checked);
			}

		}
		// Icon square at 4.0625% of width: 26 px on a 640 px screen.
		holder.item.getLayoutParams().width = (int) (dm.widthPixels * 0.040625);
		holder.item.getLayoutParams().height = (int) (dm.widthPixels * 0.040625);
		
		return convertView;
	}
}
