/*
 * Renders a popup list of shop area names. The row whose said equals the selected area id gets the
 * link color and a check-mark drawable on its right. refresh swaps both the list and the selected
 * id, then rebinds every row, so the highlight moves without building a new adapter.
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
import com.lanvetor.dm.ShopAreaItem;

import java.util.ArrayList;

public class ShopAreaPopupAdapter extends BaseAdapter {
	
	Context mContext;
	
	ArrayList<ShopAreaItem> mData;
	
	/**
	 * This is compared against each item's getSaid(); a value that matches no item leaves every
	 * row unhighlighted.
	 */
	int mAreaid;
	
	public ShopAreaPopupAdapter(Context context,ArrayList<ShopAreaItem> data,int areaid){
		
		mContext = context;
		
		mData = data;
		
		mAreaid= areaid;
	}
	
	public void refresh(ArrayList<ShopAreaItem> data,int areaid){
		
		mData = data;
		
		mAreaid= areaid;
		
		notifyDataSetChanged();
		
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return  mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder viewHolder;
		ShopAreaItem data = (ShopAreaItem)getItem(position);
		if (convertView == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.simple_popup_item, null);
			viewHolder = new ViewHolder(v);
			v.setTag(viewHolder);
		}else{
			v = convertView;
			viewHolder = (ViewHolder) v.getTag();
		}
		
		viewHolder.title.setText(data.getSaname());
		
		Resources res = mContext.getResources();
		// Both branches set the color and the drawable, so a recycled row never keeps the
		// highlight of its earlier item.
		if(data.getSaid() == mAreaid){
			viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.textLinkColor));
			
			Drawable img_on = res.getDrawable(R.drawable.duigou);//加载图片资源
			// setCompoundDrawables draws nothing unless bounds are set, so the bounds come from
			// the drawable's minimum size.
			img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());//设置边界
			viewHolder.title.setCompoundDrawables(null, null,img_on, null);
		}else{
			viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.black));
			
			// The transparent drawable replaces any check mark left on a recycled row.
			Drawable img_off = res.getDrawable(R.drawable.transparent);
			img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());//设置边界
			viewHolder.title.setCompoundDrawables(null, null,img_off, null);
		}
		
		return v;
	}
	
	private class ViewHolder{
		TextView title;
		
		
		public ViewHolder(View v){
			title = (TextView) v.findViewById(R.id.popup_item_title);
		}
	}


}
