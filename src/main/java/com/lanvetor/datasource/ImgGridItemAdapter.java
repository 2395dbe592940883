/*
 * Fills a GridView with image tiles built from a list of ImgItem. Each cell shows the item's info
 * text and an image that the shared Universal Image Loader instance loads asynchronously, using
 * display options supplied by the caller. The constructor works out one tile size from the screen
 * metrics. getView applies that size to every new or recycled cell, so all tiles keep the same
 * dimensions for the life of the adapter.
 */
package com.lanvetor.datasource;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvetor.R;
import com.lanvetor.dm.ImgItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ImgGridItemAdapter extends BaseAdapter{
	
	Context mContext;
	
	ArrayList<ImgItem> mData;
	
	GridView mGridView;
	
	ImageLoader imageLoader;
	
	DisplayImageOptions imageOptions;
	
	DisplayMetrics dm;

	int width;
	int height;
	int pd;
	
	public ImgGridItemAdapter(Context context,GridView gridview,ArrayList<ImgItem> objects,DisplayImageOptions imageOptions) {
		imageLoader = ImageLoader.getInstance();
		this.mContext = context;
		this.mGridView = gridview;
		this.imageOptions = imageOptions;
		this.mData = objects;
		
		dm = mContext.getResources().getDisplayMetrics();
		// pd is 10 dp in pixels, e.g. 20 px at density 2.0.
		pd = (int)(dm.density *10); 
		// Three columns share the screen width after four gaps of pd are taken off. At 1080 px
		// wide and density 3, pd is 30, so each tile is (1080 - 120) / 3 = 320 px; integer
		// division drops any remainder.
		width = (dm.widthPixels-pd*4) / 3; 
		// The height is three quarters of the width, so a 320 px tile is 240 px tall.
		height = width * 3 / 4;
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder viewHolder;
		ImgItem data = (ImgItem) getItem(position);
		if(convertView == null){
			// The layout is inflated without a parent, so the cell's size comes from the params
			// set below rather than from its XML root.
			v = LayoutInflater.from(mContext).inflate(R.layout.img_grid_item,null);
			viewHolder = new ViewHolder(v);
			v.setTag(viewHolder);
		}else{
			v = convertView;
			viewHolder = (ViewHolder) v.getTag();
		}
		viewHolder.img_grid_imginfo.setText(data.getImginfo());
		
		// The size is set again on every bind, because a recycled cell arrives with whatever
		// params it already had.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width,height);
		
		viewHolder.img_grid_img.setLayoutParams(param);
		
		imageLoader.displayImage(data.getImgurl(),viewHolder.img_grid_img, imageOptions);
		
		return v;
	}
	
	
	private class ViewHolder{
		ImageView img_grid_img;
		TextView img_grid_imginfo;
		public ViewHolder(View v){
			img_grid_img = (ImageView) v.findViewById(R.id.img_grid_img);
			img_grid_imginfo = (TextView) v.findViewById(R.id.img_grid_imginfo);
		}
	}

}
