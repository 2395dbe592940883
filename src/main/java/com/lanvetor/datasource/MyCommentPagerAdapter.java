/*
 * Feeds the received and sent comment pages to a ViewPager; the tab list gives the page count and
 * titles. Position 1 gets a new MyCommentSendFragment and any other position a new
 * MyCommentReceiveFragment, so the tab order must match.
 */
package com.lanvetor.datasource;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lanvetor.MyCommentReceiveFragment;
import com.lanvetor.MyCommentSendFragment;

import java.util.ArrayList;

/**
 * Two pages: 收到的评论 (position 0) and 发出的评论 (position 1).
 * The titles and the page count come from mTab.
 */
public class MyCommentPagerAdapter extends FragmentStatePagerAdapter
{
	ArrayList<String> mTab;
	
	public MyCommentPagerAdapter(FragmentManager fm, ArrayList<String> tabs)
	{
		super(fm);
		mTab = tabs;
	}

	@Override
	public Fragment getItem(int position)
	{
		// The pager calls getItem only when it must build a page, so each call returns a new
		// fragment.
		if (position == 1)
		{
			return new MyCommentSendFragment();
		}
		return new MyCommentReceiveFragment();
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
