/*
 * Feeds a list whose first row is an auto-scrolling image carousel and whose other rows are
 * article entries with thumbnail, subject, date and click count. The constructor copies up to the
 * first five items into a separate carousel list and keeps the caller's full list, which the rows
 * after the first read with a fixed offset. Both row kinds share one view type, so getView tells
 * recycled rows apart by which of two tag keys is set. Tapping a carousel page opens the reader
 * with that item's cid.
 */
package com.lanvetor.datasource;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvetor.CmsReadActivity;
import com.lanvetor.R;
import com.lanvetor.dm.CmsListItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.trinea.AutoScrollViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class CmsIndexItemAdapter extends BaseAdapter {

	Context mContext;
	View mListView;
	/**
	 * Carousel items, filled once in the constructor and not updated if the source list changes
	 * afterwards.
	 */
	ArrayList<CmsListItem> mCmsViewPagerList=new ArrayList<CmsListItem>();
	ArrayList<CmsListItem> mCmsList;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions imageOptions;
    /**
     * Keys for View.setTag(int, Object); a recycled view of the other row kind lacks this key, so
     * getView inflates a fresh view instead of casting the wrong holder.
     */
    private final int TAG_ITEM=R.id.cmslist_image;
    private final int TAG_VIEWPAGER=R.id.cms_viewpager;
    private DisplayMetrics dm;

    
	public CmsIndexItemAdapter(Context context, View listview,
			ArrayList<CmsListItem> objects) {
		mContext = context;
		mListView = listview;
		dm = mContext.getResources().getDisplayMetrics();


		// The placeholder shows while loading and on failure; RGB_565 uses two bytes per pixel
		// rather than the four of ARGB_8888.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_loadbg)
		.showImageOnFail(R.drawable.image_loadbg)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		
		mCmsList = objects;
		// Keeps indices 0 to 4: with 3 items all three go in, and with 12 only the first five.
		for(int i=0; i<mCmsList.size(); i++){
			if(i<5){
				mCmsViewPagerList.add(objects.get(i));
			}
		}
	}

	// Row 0 shows the first five items in the pager; list rows start after them
	@Override
	public int getCount() {
		// Worked numbers: with 10 items this returns 6. Row 0 is the pager, and rows 1 to 5 show
		// items 5 to 9. One to five items give the pager row alone; no items give no row.
		return mCmsList.isEmpty() ? 0 : Math.max(mCmsList.size()-4, 1);
	}

	@Override
	public Object getItem(int position) {
		// The offset is four, not five, because row 0 is the carousel: position 1 reads index 5,
		// the first item not already shown in it.
		return mCmsList.get(position+4);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * The base class reports a single view type, so carousel and article rows share one recycling
	 * pool; that is why getView checks tags before reusing a view.
	 */
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if(position == 0){
			v = getViewPagerItem(convertView);
		}else{
			CmsListItem item=(CmsListItem) getItem(position);
			ViewHolder viewHolder;
			// A recycled carousel row has no holder under this key, so it is replaced by a fresh
			// article row.
			if (convertView == null || convertView.getTag(TAG_ITEM)==null){
				v = LayoutInflater.from(mContext).inflate(R.layout.cmslist_item, null);
				viewHolder=new ViewHolder(v);
				v.setTag(TAG_ITEM,viewHolder);
			}
			else{
				v = convertView;
				viewHolder=(ViewHolder) v.getTag(TAG_ITEM);
			}
			viewHolder.subject.setText(item.getSubject());
			viewHolder.postdate.setText(item.getPostdate());
			viewHolder.clicks.setText(item.getClicks());
			
			// Runs on every bind so that a reused row does not keep the previous item's thumbnail;
			// the loading placeholder fills it until the new image arrives.
			imageLoader.displayImage(item.getPostimg(), viewHolder.postimg, imageOptions);
		}
		return v;
	}
	
	private View getViewPagerItem(View convertView){
        View v;
        ViewHolderViewPager viewHolder;
        if(convertView==null || convertView.getTag(TAG_VIEWPAGER)==null){
    			v = LayoutInflater.from(mContext).inflate(R.layout.cms_viewpager, null);
    			viewHolder=new ViewHolderViewPager(v);
    			v.setTag(TAG_VIEWPAGER, viewHolder);
        }else{
        		v = convertView;
        		viewHolder=(ViewHolderViewPager) v.getTag(TAG_VIEWPAGER);
        }
        
        // The cast assumes the carousel's parent in the layout is a FrameLayout. Height is three
        // quarters of the screen width: 1080 pixels wide gives 810 high.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.viewPager.getLayoutParams();
        lp.width=dm.widthPixels;
        lp.height=(int) (dm.widthPixels*0.75);
        viewHolder.viewPager.setLayoutParams(lp);
        
        // A new pager adapter is set on each bind, so the pages are rebuilt from the carousel list
        // whenever row 0 is redrawn.
        viewHolder.viewPager.setAdapter(new CmsIndexAdapter());
        
        // Ten seconds pass between automatic page changes. The scroll animation runs five times
        // its normal duration when automatic and twice when swiped.
        viewHolder.viewPager.setInterval(10*1000);
        viewHolder.viewPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_NONE);
        viewHolder.viewPager.setAutoScrollDurationFactor(5);
        viewHolder.viewPager.setSwipeScrollDurationFactor(2);
        viewHolder.viewPager.startAutoScroll();
        // Attached after setAdapter, because the indicator reads its page count from the pager's
        // adapter.
        viewHolder.viewPagerIndicator.setViewPager(viewHolder.viewPager);
        
        return v;
	}
	
	/**
	 * Pages the carousel list. Each page view is its own key object, so isViewFromObject compares
	 * by identity and destroyItem removes that same view.
	 */
	public class CmsIndexAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			return mCmsViewPagerList.size();
		}

	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View v = LayoutInflater.from(mContext).inflate(R.layout.cms_viewpager_item, null);
			ViewHolderViewPagerItem viewHolder=new ViewHolderViewPagerItem(v);
			viewHolder.imageView=(ImageView) v.findViewById(R.id.viewpager_image);
			imageLoader.displayImage(mCmsViewPagerList.get(position).getPostimgBig(), viewHolder.imageView, imageOptions);
			viewHolder.textView.setText(mCmsViewPagerList.get(position).getShortSubject());
			final int cid = mCmsViewPagerList.get(position).getCid();
			viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CmsReadActivity.actionStart(mContext,cid);				
				}
			});
			// The page is added here and removed in destroyItem; the pager shows only views that
			// the adapter adds to the container.
			container.addView(v);
			return v;
		}
		
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}
		
	}		
	
	private class ViewHolderViewPager {
		AutoScrollViewPager viewPager;
		CirclePageIndicator viewPagerIndicator;
        public ViewHolderViewPager(View v) {
    		viewPager=(AutoScrollViewPager) v.findViewById(R.id.cms_viewpager);
    		viewPagerIndicator=(CirclePageIndicator) v.findViewById(R.id.cms_viewpager_indicator);
        }
	}
	
	private class ViewHolderViewPagerItem {
		ImageView imageView;
		TextView textView;
        public ViewHolderViewPagerItem(View v) {
    		imageView=(ImageView) v.findViewById(R.id.viewpager_image);
    		textView=(TextView) v.findViewById(R.id.viewpager_title);
        }
	}
	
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
