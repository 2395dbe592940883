/*
 * Feeds the login and register pages to a ViewPager; the tab list gives the page count and titles.
 * Position 1 gets a new LoginRegFragment and any other position a new LoginFragment, so the tab
 * order must match.
 */
package com.lanvetor.datasource;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lanvetor.LoginFragment;
import com.lanvetor.LoginRegFragment;

import java.util.ArrayList;

/**
 * Two pages: 登录 (position 0) and 注册 (position 1).
 * The titles and the page count come from mTab.
 */
public class LoginRegPagerAdapter extends FragmentStatePagerAdapter
{
	ArrayList<String> mTab;
	
	public LoginRegPagerAdapter(FragmentManager fm, ArrayList<String> tabs)
	{
		super(fm);
		mTab = tabs;
	}

	@Override
	public Fragment getItem(int position)
	{
		// FragmentStatePagerAdapter calls getItem only when a page has to be built, so a fresh
		// instance is returned each time.
		if (position == 1)
		{
			return new LoginRegFragment();
		}
		return new LoginFragment();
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
