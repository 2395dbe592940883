/*
 * Shows a list of named items in a popup and highlights the row whose id matches mCurrentId with
 * link-colored text and a trailing check mark. refresh replaces that id and calls
 * notifyDataSetChanged, so visible rows are rebound with the new selection while the data list
 * stays the same.
 */
package com.lanvetor.datasource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvetor.R;
import com.lanvetor.dm.SimpleItem;

import java.util.ArrayList;

public class SimplePopupAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<SimpleItem> mData;
	int mCurrentId; // 当前选中项目id
	
	public SimplePopupAdapter(Context context, ArrayList<SimpleItem> data, int currentid) {
		mContext = context;
		mData = data;
		mCurrentId = currentid;
	}
	
	public void refresh(int currentid) {
		mCurrentId = currentid;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// No stable ids: every position returns 0, so a selection must be resolved by position or
		// through getItem.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleItem data = (SimpleItem) getItem(position);
		View v;
		ViewHolder viewHolder;

		if(convertView == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.simple_popup_item, null);
			viewHolder = new ViewHolder(v);
			v.setTag(viewHolder);
		} else {
			v = convertView;
			viewHolder = (ViewHolder) v.getTag();
		}

		viewHolder.title.setText(data.getName());
		Resources res = mContext.getResources();
		// Selection is by id, not position: if no item has an id equal to mCurrentId no row is
		// marked, and items sharing that id are all marked. Bounds are set explicitly because
		// setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws a drawable at
		// whatever bounds it already has. The transparent image fills the check mark's slot in
		// unselected rows, clearing any mark left on a recycled view.
		if(mCurrentId == data.getId()) {
			viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.textLinkColor));
			Drawable img_on = res.getDrawable(R.drawable.duigou);
			img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
			viewHolder.title.setCompoundDrawables(null, null, img_on, null);
		} else {
			viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.black));
			Drawable img_off = res.getDrawable(R.drawable.transparent);
			img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
			viewHolder.title.setCompoundDrawables(null, null, img_off, null);
		}

		return v;
	}

	private class ViewHolder {
		TextView title;
		
		public ViewHolder(View v) {
			title = (TextView) v.findViewById(R.id.popup_item_title);
		}
	}
}
