/*
 * Lists collected CMS articles, binding each CmsListItem's subject, post date, click count and
 * thumbnail into a recycled row. An edit flag set through notifyEditChanged decides whether each
 * row shows its cancel icon. Changing the flag triggers a full rebind, so every visible row picks
 * up the new state. Thumbnails load through the shared ImageLoader with a placeholder shown while
 * loading and on failure, disk caching, and RGB_565 bitmaps.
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

public class MyCollectCmsItemAdapter extends BaseAdapter{
	
	Context mContext;
	
	List<CmsListItem> mCmsList;
	
	ImageLoader imageLoader;
	
	DisplayImageOptions imageOptions;
	
	/**
	 * Starts false, so rows hide the cancel icon until notifyEditChanged(true) is called.
	 */
	boolean isEditing;
	
	View mListView;

	public MyCollectCmsItemAdapter(Context context,View listview,List<CmsListItem> objects) {
		imageLoader = ImageLoader.getInstance();
		this.mContext = context;
		this.mListView=listview;
		this.mCmsList = objects;
		// RGB_565 stores two bytes per pixel instead of four, which halves bitmap memory but drops
		// alpha.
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
		return mCmsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCmsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an id points to a different item once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder viewHolder;
		CmsListItem item = (CmsListItem) getItem(position);
		if(convertView == null){
			v = LayoutInflater.from(mContext).inflate(R.layout.mycollect_cms_item,parent,false);
			viewHolder = new ViewHolder(v);
			v.setTag(viewHolder);
		}else{
			v = convertView;
			viewHolder = (ViewHolder) v.getTag();
		}
		viewHolder.subject.setText(item.getSubject());
		viewHolder.postdate.setText(item.getPostdate());
		viewHolder.clicks.setText(item.getClicks());
		
		// Both branches set the visibility, because a recycled row still carries the icon state of
		// the item it showed before.
		if(isEditing){
			viewHolder.collect_cancel.setVisibility(View.VISIBLE);
		}else{
			viewHolder.collect_cancel.setVisibility(View.GONE);
		}

		imageLoader.displayImage(item.getPostimg(), viewHolder.postimg,imageOptions);
		
		return v;
	}
	
	private class ViewHolder{
		ImageView postimg;
		ImageView collect_cancel;
		TextView subject;
		TextView postdate;
		TextView clicks;
		public ViewHolder(View v){
			postimg = (ImageView)v.findViewById(R.id.cmslist_image);
			collect_cancel =(ImageView) v.findViewById(R.id.collect_cancel);
			subject = (TextView)v.findViewById(R.id.cmslist_subject);
			postdate = (TextView) v.findViewById(R.id.cmslist_postdate);
			clicks = (TextView)v.findViewById(R.id.cmslist_clicks);
		}
	}

}
