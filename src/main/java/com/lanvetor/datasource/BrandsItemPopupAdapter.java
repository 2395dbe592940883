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
import com.lanvetor.dm.BrandsItem;

import java.util.List;

/**
 * Brand popup list. The row whose brand id equals mCurrentId is shown in link color with a check
 * mark on the right.
 */
public class BrandsItemPopupAdapter extends BaseAdapter
{
	Context mContext;
	List<BrandsItem> mData;
	int mCurrentId; // 当前选中品牌id
	
	public BrandsItemPopupAdapter(Context context, List<BrandsItem> data, int currentid)
	{
		mContext = context;
		mData = data;
		mCurrentId = currentid;
	}
	
	/**
	 * Moves the highlight to another brand id and redraws.
	 */
	public void refresh(int currentid)
	{
		mCurrentId = currentid;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Returns the first row whose first letter starts with the given character, or -1 if none.
	 */
	public int getPositionForSection(int section)
	{
		for (int i = 0; i < mData.size(); i++)
		{
			String letter = mData.get(i).getFirstLetter();
			if (letter != null && letter.length() > 0 && letter.charAt(0) == section)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return mData.get(position).getBrandid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		BrandsItem data = (BrandsItem) getItem(position);
		ViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.brands_popup_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.title.setText(data.getBsname());
		Resources res = mContext.getResources();
		// Color and drawable are set on every bind, since a recycled row may have been the
		// selected one.
		Drawable img;
		if (mCurrentId == data.getBrandid())
		{
			viewHolder.title.setTextColor(res.getColor(R.color.textLinkColor));
			img = res.getDrawable(R.drawable.duigou);
		}
		else
		{
			viewHolder.title.setTextColor(res.getColor(R.color.black));
			img = res.getDrawable(R.drawable.transparent);
		}
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		viewHolder.title.setCompoundDrawables(null, null, img, null);

		return convertView;
	}

	private class ViewHolder
	{
		TextView title;
		
		public ViewHolder(View v)
		{
			title = (TextView) v.findViewById(R.id.brands_popup_item_title);
		}
	}
}
