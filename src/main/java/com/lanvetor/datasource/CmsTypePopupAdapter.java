/*
 * Lists content categories by name in a popup. The category whose ctid equals the stored id is
 * marked with link-colored text and a check drawable. refresh changes that id and redraws the
 * list.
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
import com.lanvetor.dm.CmsTypeItem;

import java.util.ArrayList;

public class CmsTypePopupAdapter extends BaseAdapter {

	Context mContext;
	View mListView;
	ArrayList<CmsTypeItem> mCmsType;
	/**
	 * A category id, not a position. It is matched against each item's ctid, so no row is marked
	 * if none matches, and every matching row is marked if several share the id.
	 */
	int mCtid;

	public CmsTypePopupAdapter(Context context, View listview, ArrayList<CmsTypeItem> data, int ctid) {
		mContext = context;
		mListView = listview;
		mCmsType=data;
		mCtid=ctid;
	}

	public void refresh(int ctid){
		mCtid=ctid;
		// The list rebinds its visible rows, so only the rows' marks change.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCmsType.size();
	}

	@Override
	public Object getItem(int position) {
		return mCmsType.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder viewHolder;
		final CmsTypeItem data = (CmsTypeItem) getItem(position);
		if (convertView == null){
			v = LayoutInflater.from(mContext).inflate(R.layout.cmstype_item, null);
			viewHolder=new ViewHolder(v);
			v.setTag(viewHolder);
		}
		else{
			v = convertView;
			viewHolder=(ViewHolder) v.getTag();
		}
		viewHolder.title.setText(data.getCtname());

		Resources res = mContext.getResources();
		if(data.getCtid()==mCtid){

			viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.textLinkColor));
			Drawable img_on = res.getDrawable(R.drawable.duigou);
			img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
			// The bounds are set first because setCompoundDrawables uses them as they stand.
			viewHolder.title.setCompoundDrawables(null, null, img_on, null);
		}else{
			viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.black));
			// The unmarked branch also sets color and drawable, so a recycled row drops a mark it
			// showed before.
			Drawable img_off = res.getDrawable(R.drawable.transparent);
			img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
			viewHolder.title.setCompoundDrawables(null, null, img_off, null);
		}
		return v;
	}

	private class ViewHolder {
		TextView title;

		public ViewHolder(View v) {
			title=(TextView)v.findViewById(R.id.cmstype_item_title);
		}
	}

}
