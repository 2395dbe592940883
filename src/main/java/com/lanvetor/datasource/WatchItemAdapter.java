/*
 * Binds watch product records to list rows showing brand and series, model name, movement,
 * diameter, material, price with currency, and a product picture. Text fields are set straight
 * from the record with fixed label prefixes. The picture is loaded asynchronously by the shared
 * Universal Image Loader instance, using options built once in the constructor.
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

public class WatchItemAdapter extends BaseAdapter {
	ImageLoader imageLoader;
	Context mContext;
	View mListView;
	List<WatchItem> mData;
	
	DisplayImageOptions imageOptions;
	
	public WatchItemAdapter(Context context, View listview, List<WatchItem> objects) {
		imageLoader = ImageLoader.getInstance();
		mContext = context;
		mListView = listview;
		mData = objects;
		
		// The placeholder drawable shows while loading and after a failure, so a recycled row does
		// not keep the previous watch's picture. Downloaded images are cached on disk, and RGB_565
		// decoding uses two bytes per pixel instead of four, at the cost of transparency.
		imageOptions = new DisplayImageOptions.Builder()
	    .showImageOnLoading(R.drawable.image_loadbg)
	    .showImageOnFail(R.drawable.image_loadbg)
	    .cacheOnDisk(true)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .build();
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
		// Row ids come from the product id, so an item click handler receives that value as its id
		// argument.
		return mData.get(position).getPid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WatchItem data = (WatchItem) getItem(position);
		ViewHolder viewHolder;

		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.watch_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Brand and series names are joined with no separator, e.g. "Alpha" and "One" show as
		// "AlphaOne"; the currency is wrapped in parentheses, so "CHF" shows as "(CHF)".
		viewHolder.watch_item_bsname.setText(data.getBrandname() + data.getSeriesname());
		viewHolder.watch_item_pname.setText(data.getPname());
		viewHolder.watch_item_kerneltype.setText("机芯：" + data.getKerneltype());
		viewHolder.watch_item_diameter.setText("表径：" + data.getDiameter());
		viewHolder.watch_item_material.setText("材质：" + data.getMaterial());
		viewHolder.watch_item_price.setText(data.getPrice());
		viewHolder.watch_item_price_currency.setText("(" + data.getPriceCurrency() + ")");
		// displayImage requires the singleton ImageLoader to have been initialized with a
		// configuration before the first row is bound.
		imageLoader.displayImage(data.getPimg(), viewHolder.watch_item_pimg, imageOptions);
		
		return convertView;
	}
	
	private class ViewHolder {
		ImageView watch_item_pimg;
		TextView watch_item_bsname;
		TextView watch_item_pname;
		TextView watch_item_kerneltype;
		TextView watch_item_diameter;
		TextView watch_item_material;
		TextView watch_item_price;
		TextView watch_item_price_currency;
		
		public ViewHolder(View v) {
			watch_item_pimg = (ImageView) v.findViewById(R.id.watch_item_pimg);
			watch_item_bsname = (TextView) v.findViewById(R.id.watch_item_bsname);
			watch_item_pname = (TextView) v.findViewById(R.id.watch_item_pname);
			watch_item_kerneltype = (TextView) v.findViewById(R.id.watch_item_kerneltype);
			watch_item_diameter = (TextView) v.findViewById(R.id.watch_item_diameter);
			watch_item_material = (TextView) v.findViewById(R.id.watch_item_material);
			watch_item_price = (TextView) v.findViewById(R.id.watch_item_price);
			watch_item_price_currency = (TextView) v.findViewById(R.id.watch_item_price_currency);
		}
	}
}
