/*
 * Binds article items one-to-one to rows showing thumbnail, subject, post date and click count.
 * Each inflated row keeps a holder of its child views as its tag. Thumbnails load asynchronously
 * through the shared image loader with placeholder, disk caching and RGB_565 options.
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
import com.lanvetor.dm.CmsListItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CmsListItemAdapter extends BaseAdapter {

	Context mContext;
	View mListView;
	List<CmsListItem> mCmsList;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions imageOptions;

    
	public CmsListItemAdapter(Context context, View listview,
			List<CmsListItem> objects) {
		mContext = context;
		mListView = listview;
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_loadbg)
		.showImageOnFail(R.drawable.image_loadbg)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		
		
		// The caller's list is kept by reference, and getCount and getView read it on each call.
		mCmsList = objects;
	}


	@Override
	public int getCount() {
		return mCmsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCmsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder viewHolder;
		final CmsListItem item=(CmsListItem) getItem(position);
		// This adapter has only one row layout, so any non-null recycled view already holds a
		// ViewHolder tag.
		if (convertView == null){
			v = LayoutInflater.from(mContext).inflate(R.layout.cmslist_item, null);
			viewHolder=new ViewHolder(v);
			v.setTag(viewHolder);
		}
		else{
			v = convertView;
			viewHolder=(ViewHolder) v.getTag();
		}
		viewHolder.subject.setText(item.getSubject());
		viewHolder.postdate.setText(item.getPostdate());
		viewHolder.clicks.setText(item.getClicks());
		// Runs on every bind so that a recycled row does not keep the previous item's thumbnail.
		imageLoader.displayImage(item.getPostimg(), viewHolder.postimg, imageOptions);
		
		return v;
	}
	
	
	/**
	 * The child views are looked up once per inflated row, which spares findViewById calls on each
	 * bind.
	 */
	private class ViewHolder {
        ImageView postimg;
        TextView subject;
        TextView postdate;
        TextView clicks;
        
        public ViewHolder(View v) {
        	postimg=(ImageView)v.findViewById(R.id.cmslist_image);
            subject=(TextView)v.findViewById(R.id.cmslist_subject);
            postdate=(TextView) v.findViewById(R.id.cmslist_postdate);
            clicks=(TextView) v.findViewById(R.id.cmslist_clicks);
        }
    }
	
}
