/*
 * Shows rows of a two-column comparison: an optional group heading, the parameter name, and the
 * two values side by side. A toggle switches on a mode in which rows whose values differ are drawn
 * in link color; otherwise all values use the normal color. Every row is disabled, so rows cannot
 * be clicked or selected.
 */
package com.lanvetor.datasource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvetor.R;
import com.lanvetor.dm.CompareItem;

import java.util.ArrayList;

public class CompareItemAdapter extends BaseAdapter {

	Context mContext;
	private ArrayList<CompareItem> mCompareList;
	/**
	 * Starts false, so differences stay unhighlighted until the first showDiff call.
	 */
	private boolean isShowDiff;

	public CompareItemAdapter(Context context, ArrayList<CompareItem> datalist) {
		mContext = context;
		mCompareList = datalist;
	}
	
	public void showDiff(){
		// Each call flips the mode: the first call turns highlighting on, and the second turns it
		// off again.
		isShowDiff=isShowDiff ? false : true;
		CompareItemAdapter.this.notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return mCompareList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCompareList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null){
			// Inflating against the parent without attaching keeps the row layout's own layout
			// params.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.compare_item, parent,false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		CompareItem item = (CompareItem) getItem(position);
		// Visibility is set in both branches because a recycled row may have hidden or shown the
		// heading before.
		if(item.getGroupTitle()==null){
			viewHolder.compare_group_title.setVisibility(View.GONE);
		}else{
			viewHolder.compare_group_title.setVisibility(View.VISIBLE);
			viewHolder.compare_group_title.setText(item.getGroupTitle());
		}
		viewHolder.compare_param_title.setText(item.getParamTitle());

		String value1=item.getParamValue1();
		String value2=item.getParamValue2();
		int normalTextColor = mContext.getResources().getColor(R.color.textNormal);
		int linkTextColor = mContext.getResources().getColor(R.color.textLinkColor);
		// getParamValue1 must not return null, and a null second value counts as different.
		// Example with highlighting on: 8 GB and 8 GB stay normal, while 8 GB and 16 GB both turn
		// link-colored.
		if(value1.equals(value2) || !isShowDiff){
			viewHolder.compare_param_left.setTextColor(normalTextColor);
			viewHolder.compare_param_right.setTextColor(normalTextColor);
		}else{
			viewHolder.compare_param_left.setTextColor(linkTextColor);
			viewHolder.compare_param_right.setTextColor(linkTextColor);
		}
		viewHolder.compare_param_left.setText(item.getParamValue1());
		viewHolder.compare_param_right.setText(item.getParamValue2());
		return convertView;
	}

	private class ViewHolder {
		TextView compare_group_title, compare_param_title, compare_param_left, compare_param_right;

		public ViewHolder(View v) {
			compare_group_title = (TextView) v.findViewById(R.id.compare_group_title);
			compare_param_title = (TextView) v.findViewById(R.id.compare_param_title);
			compare_param_left = (TextView) v.findViewById(R.id.compare_param_left);
			compare_param_right = (TextView) v.findViewById(R.id.compare_param_right);
		}
	}

}
