/*
 * Supplies the fragments of a tabbed detail pager for a single watch record. The tab title list
 * sets both the page count and the titles, while getItem maps each position to a fixed fragment
 * type, so the titles must be ordered to match the switch.
 */
package com.lanvetor.datasource;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.lanvetor.BrandChannelShopFragment;
import com.lanvetor.WatchBtocFragment;
import com.lanvetor.WatchCmsListFragment;
import com.lanvetor.WatchConfigFragment;
import com.lanvetor.WatchImgFragment;
import com.lanvetor.WatchIndexFragment;
import com.lanvetor.dm.WatchItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class WatchPagerAdapter extends FragmentStatePagerAdapter {
	ViewPager mViewPager;
	ArrayList<String> mTab;
	private WatchItem mData;
	
	DisplayImageOptions imageOptions;
	
	public WatchPagerAdapter(ViewPager vp, FragmentManager fm, ArrayList<String> tabs, 
			WatchItem data, DisplayImageOptions options) {
		super(fm);
		mViewPager = vp;
		mTab = tabs;
		imageOptions = options;
		mData = data;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
        
		// Positions 1 to 5 select specific pages; position 0 and any index past 5 fall back to the
		// index page. FragmentStatePagerAdapter may call this again for a page it destroyed, so
		// each call builds a new fragment.
		switch (position) {
		case 1:
			fragment = WatchConfigFragment.newInstance(mData);
			break;
		case 2:
			fragment = WatchImgFragment.newInstance(mData);
			break;
		case 3:
			fragment = new WatchCmsListFragment(mData);
			break;
		case 4:
			fragment = new BrandChannelShopFragment(mData.getBrandid(), 0);
			break;
		case 5:
			fragment = new WatchBtocFragment(mData);
			break;
		default:
			fragment = WatchIndexFragment.newInstance(mData);
			break;
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTab.get(position);
	}
	
	@Override
	public int getCount() {
		return mTab.size();
	}
}
