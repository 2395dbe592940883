/*
 * List adapter for product offers. Each row is inflated from btoc_pro_item and shows the seller,
 * price and site logo of one BtocProItem. A ViewHolder stored in the row's tag lets recycled rows
 * skip findViewById, and the image display options come from the caller.
 */
package com.lanvetor.datasource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvetor.R;
import com.lanvetor.dm.BtocProItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BtocProItemAdapter extends BaseAdapter
{
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	Context     mContext;

	View        mListView;
	DisplayImageOptions imageOptions;
	ArrayList<BtocProItem> mData;
		
	/**
	 * The list is kept by reference, so the caller edits it and then notifies the adapter.
	 */
	public BtocProItemAdapter(Context context, View listview, ArrayList<BtocProItem> objects,DisplayImageOptions options)
	{
		mContext      = context;
		imageOptions  = options;
		mListView     = listview;
		mData         = objects;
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
	     // Every row reports id 0, so click handlers have to use the position to tell rows apart.
	     return 0; 
	} 

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) 
	{ 
	    
		View v;
		ViewHolder viewHolder;
		BtocProItem item = (BtocProItem) getItem(position);
		
		
		if(convertView == null) 
		{ 
		     v = LayoutInflater.from(mContext).inflate(R.layout.btoc_pro_item, null);
		     viewHolder = new ViewHolder(v);
		     // The holder is stored in the tag so that the else branch below can recover it from a
		     // recycled row.
		     v.setTag(viewHolder);
		} 
		else
		{ 
		     v = convertView; 
		     // Rows here are only created by the branch above, so the tag is always a ViewHolder.
		     viewHolder = (ViewHolder) v.getTag(); 
		}
		
		viewHolder.saler.setText(item.getSaler());
		viewHolder.eprice.setText(item.getEprice());
		
		// The logo is fetched asynchronously with the caller's options; setting it on every call
		// stops a recycled row from keeping the previous item's logo.
		imageLoader.displayImage(item.getWebsitelogo(), viewHolder.websitelogo, imageOptions);
		 
	    return v; 
	}
	
	/**
	 * Caches the row's three child views, looked up once when the row is inflated.
	 */
	private class ViewHolder
	{
		ImageView websitelogo;
		TextView saler;
		TextView eprice;
		
		public ViewHolder(View v)
		{
			this.websitelogo = (ImageView) v.findViewById(R.id.btoc_pro_websitelogo);
			this.saler       = (TextView) v.findViewById(R.id.btoc_pro_saler);
			this.eprice      = (TextView) v.findViewById(R.id.btoc_pro_eprice);
		}
	}// oF My ViewHolder
	
	
}
