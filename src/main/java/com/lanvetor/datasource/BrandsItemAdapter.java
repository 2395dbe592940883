package com.lanvetor.datasource;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvetor.R;
import com.lanvetor.dm.BrandsItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Brand list sorted by first letter. The first row of each letter shows the letter as a heading,
 * and the row id is the brand id.
 */
public class BrandsItemAdapter extends BaseAdapter
{
	ImageLoader imageLoader;
	Context mContext;
	View mListView;
	List<BrandsItem> mData;
	
	DisplayImageOptions imageOptions;
	
	public BrandsItemAdapter(Context context, View listview, List<BrandsItem> objects)
	{
		imageLoader = ImageLoader.getInstance();
		mContext = context;
		mListView = listview;
		mData = objects;
		
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_loadbg)
		.showImageOnFail(R.drawable.image_loadbg)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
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
		// The row id is the brand id.
		return mData.get(position).getBrandid();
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
	public View getView(int position, View convertView, ViewGroup parent)
	{
		BrandsItem data = (BrandsItem) getItem(position);
		ViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.brands_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The list is sorted, so a letter differing from the previous row's starts a new group.
		String letter = data.getFirstLetter();
		if (position == 0 || !letter.equals(mData.get(position - 1).getFirstLetter()))
		{
			viewHolder.brands_item_letter.setText(letter);
			viewHolder.brands_item_letter.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.brands_item_letter.setVisibility(View.GONE);
		}
		viewHolder.brands_item_bsname.setText(data.getBsname());
		viewHolder.brands_item_bsenname.setText(data.getBsenname());
		imageLoader.displayImage(data.getBimg(), viewHolder.brands_item_bimg, imageOptions);
		
		return convertView;
	}
	
	private class ViewHolder
	{
		TextView brands_item_letter;
		ImageView brands_item_bimg;
		TextView brands_item_bsname;
		TextView brands_item_bsenname;
		
		public ViewHolder(View v)
		{
			brands_item_letter = (TextView) v.findViewById(R.id.brands_item_letter);
			brands_item_bimg = (ImageView) v.findViewById(R.id.brands_item_bimg);
			brands_item_bsname = (TextView) v.findViewById(R.id.brands_item_bsname);
			brands_item_bsenname = (TextView) v.findViewById(R.id.brands_item_bsenname);
		}
	}
}
