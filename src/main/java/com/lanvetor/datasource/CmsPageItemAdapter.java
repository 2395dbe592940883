/*
 * Lists page labels in a popup. The current page is marked with link-colored text and a check
 * drawable on the right, and every other row gets black text and a transparent drawable. refresh
 * moves the mark and redraws the list.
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

import java.util.ArrayList;

public class CmsPageItemAdapter extends BaseAdapter {

	Context mContext;
	View mListView;
	ArrayList<String> mCmsPageList;
	/**
	 * A 1-based page number: page 3 marks position 2, and 0 or a number past the end of the list
	 * marks no row.
	 */
	int mCurrentPage;

	public CmsPageItemAdapter(Context context, View listview, ArrayList<String> objects, int currentpage) {
		mContext = context;
		mListView = listview;
		mCmsPageList=objects;
		mCurrentPage=currentpage;
		
	}

	public void refresh(int currentpage){
		mCurrentPage=currentpage;
		// Makes the list rebind its visible rows, so the mark moves without rebuilding the
		// adapter.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCmsPageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCmsPageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder viewHolder;
		String title = (String) getItem(position);
		if (convertView == null){
			v = LayoutInflater.from(mContext).inflate(R.layout.simple_popup_item, null);
			viewHolder=new ViewHolder(v);
			v.setTag(viewHolder);
		}
		else{
			v = convertView;
			viewHolder=(ViewHolder) v.getTag();
		}
		viewHolder.title.setText(title);

		Resources res = mContext.getResources();
		if(mCurrentPage==(position+1)){
			viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.textLinkColor));
			Drawable img_on = res.getDrawable(R.drawable.duigou);
			// setCompoundDrawables draws with the drawable's existing bounds, so the bounds are
			// first set to its minimum size.
			img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
			viewHolder.title.setCompoundDrawables(null, null, img_on, null);
		}else{
			viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.black));
			// Both branches set the text color and the drawable, because a recycled row may still
			// carry the mark from its earlier position.
			Drawable img_off = res.getDrawable(R.drawable.transparent);
			img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
			viewHolder.title.setCompoundDrawables(null, null, img_off, null);
		}
		return v;
	}

	private class ViewHolder {
		TextView title;

		public ViewHolder(View v) {
			title=(TextView)v.findViewById(R.id.popup_item_title);
		}
	}

}
