/*
 * Feeds the two collection pages to a ViewPager; the tab list sets the page count and titles.
 * Position 1 gets a new MyCollectWatchFragment and every other position a new
 * MyCollectCmsFragment, so the tab order must match.
 */
package com.lanvetor.datasource;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lanvetor.MyCollectCmsFragment;
import com.lanvetor.MyCollectWatchFragment;

import java.util.ArrayList;

/**
 * Two pages: 文章 (position 0) and 手表 (position 1).
 * The titles and the page count come from mTab.
 */
public class MyCollectPagerAdapter extends FragmentStatePagerAdapter
{
	ArrayList<String> mTab;
	
	public MyCollectPagerAdapter(FragmentManager fm, ArrayList<String> tabs)
	{
		super(fm);
		mTab = tabs;
	}

	@Override
	public Fragment getItem(int position)
	{
		// getItem is called only when the pager has to build a page, so a new fragment is returned
		// on each call.
		if (position == 1)
		{
			return new MyCollectWatchFragment();
		}
		return new MyCollectCmsFragment();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return mTab.get(position);
	}

	@Override
	public int getCount()
	{
		return mTab.size();
	}
}
