/*
 * Grid adapter that shows one brand image per cell. Each ImageView is sized to half the screen
 * width with a 4:3 ratio, and its image is loaded through the shared ImageLoader, which shows a
 * placeholder while loading or after a failure.
 */
package com.lanvetor.datasource;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvetor.R;
import com.lanvetor.dm.BrandsItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BrandChannelSeriesAdapter extends BaseAdapter
{
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	Context     mContext;
	View        mGridView;
	List<BrandsItem> mData;
	
	DisplayImageOptions imageOptions;
	
	DisplayMetrics dm; 
	int width;
	int height; 
	
	public BrandChannelSeriesAdapter(Context context, View gridview, List<BrandsItem> objects )
	{
		mContext    = context;
		mGridView   = gridview;
		mData       = objects;
		
		dm     = mContext.getResources().getDisplayMetrics(); 
		// Integer division: on a 1080-pixel-wide screen, width is 540 and height is 540 * 3 / 4 =
		// 405.
		width  = dm.widthPixels / 2;
		height = width * 3 / 4;
		
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving bitmap memory.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_loadbg)
		   .showImageOnFail(R.drawable.image_loadbg)
		   .cacheOnDisk(true)
		   .bitmapConfig(Bitmap.Config.RGB_565).build();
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
	     // The brand id serves as the row id.
	     return mData.get(position).getBrandid(); 
	} 

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) 
	{ 
	       ImageView iv = null;
	       BrandsItem brand  = (BrandsItem) getItem(position);
	      
	       if(convertView == null) 
	       {
	            iv = new ImageView(mContext);
	            iv.setLayoutParams(new AbsListView.LayoutParams(width,height));
	            // The 20-pixel top and bottom padding falls inside the fixed cell height, leaving
	            // height minus 40 pixels for the image.
	            iv.setPadding(0, 20, 0, 20);
	       }
	       else
	       {
	            // A recycled cell is reused as is; displayImage then loads this position's image
	            // into it in place of the earlier one.
	            iv = (ImageView) convertView;
	       }
	       
	       this.imageLoader.displayImage(brand.getBimg(), iv, this.imageOptions);
     
	       return iv; 
	}
	
}
