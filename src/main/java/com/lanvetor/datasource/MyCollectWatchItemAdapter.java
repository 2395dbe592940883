/*
 * Lists collected watches. Each WatchItem fills a recycled row with brand and series, product
 * name, movement type, diameter, material, price with currency, and an image loaded through the
 * shared ImageLoader. The edit flag, set through notifyEditChanged, controls the per-row cancel
 * icon; setting it rebinds all rows so the icon appears or hides at once. Image options use a
 * shared placeholder while loading and on failure, disk caching, and RGB_565 bitmaps.
 */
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
import com.lanvetor.dm.WatchItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyCollectWatchItemAdapter extends BaseAdapter{
      
	Context mContext;
	
	List<WatchItem> mWatchList;
	
	ImageLoader imageLoader;
	
	DisplayImageOptions imageOptions;
	
	/**
	 * Starts false, so rows hide the cancel icon until notifyEditChanged(true) is called.
	 */
	boolean isEditing;
	
	View mListView;
	
	public MyCollectWatchItemAdapter(Context context,View listview,List<WatchItem> objects) {
		imageLoader = ImageLoader.getInstance();
		
		this.mContext = context;
		
		this.mListView=listview;
		
		this.mWatchList = objects;
	
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_loadbg)
		.showImageOnFail(R.drawable.image_loadbg)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	public void notifyEditChanged(boolean isEditing){
		this.isEditing = isEditing;
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		return mWatchList.size();
	}

	@Override
	public Object getItem(int position) {
		return mWatchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, not values taken from the WatchItem.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder viewHolder;
		WatchItem item = (WatchItem) getItem(position);
		if(convertView == null){
			v = LayoutInflater.from(mContext).inflate(R.layout.mycollect_watch_item,parent,false);
			viewHolder = new ViewHolder(v);
			v.setTag(viewHolder);
		}else{
			v = convertView;
			viewHolder = (ViewHolder) v.getTag();
		}
		
		// Brand and series share one view, joined by a single space.
		viewHolder.watch_item_bsname.setText(item.getBrandname()+" "+item.getSeriesname());
		viewHolder.watch_item_pname.setText(item.getPname());
		viewHolder.watch_item_kerneltype.setText(item.getKerneltype());
		viewHolder.watch_item_diameter.setText(item.getDiameter());
		viewHolder.watch_item_material.setText(item.getMaterial());
		viewHolder.watch_item_price.setText(item.getPrice());
		
		// The currency is wrapped in parentheses, so "USD" shows as "(USD)".
		viewHolder.watch_item_price_currency.setText("(" + item.getPriceCurrency() + ")");
		
		// Both branches run on every bind, so a recycled row never keeps the icon state of its
		// earlier item.
		if(isEditing){
			viewHolder.collect_cancel.setVisibility(View.VISIBLE);
		}else{
			viewHolder.collect_cancel.setVisibility(View.GONE);
		}
		
		imageLoader.displayImage(item.getPimg(), viewHolder.watch_item_pimg, imageOptions);
		
		return v;
	}
	
	private class ViewHolder{
		ImageView collect_cancel;
		ImageView watch_item_pimg;
		TextView watch_item_bsname;
		TextView watch_item_pname;
		TextView watch_item_kerneltype;
		TextView watch_item_diameter;
		TextView watch_item_material;
		TextView watch_item_price;
		TextView watch_item_price_currency;
		
		public ViewHolder(View v){
			collect_cancel = (ImageView) v.findViewById(R.id.collect_cancel);
			watch_item_pimg = (ImageView) v.findViewById(R.id.watch_item_pimg);
			watch_item_bsname = (TextView) v.findViewById(R.id.watch_item_bsname);
			watch_item_pname = (TextView) v.findViewById(R.id.watch_item_pname);
			watch_item_kerneltype = (TextView)v.findViewById(R.id.watch_item_kerneltype);
			watch_item_diameter = (TextView) v.findViewById(R.id.watch_item_diameter);
			watch_item_material = (TextView) v.findViewById(R.id.watch_item_material);
			watch_item_price = (TextView) v.findViewById(R.id.watch_item_price);
			watch_item_price_currency = (TextView) v.findViewById(R.id.watch_item_price_currency);
			
		}
	}

}
