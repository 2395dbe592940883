/*
 * Supplies the pages of a brand channel pager from a list of tabs. Each tab is parsed for a brand
 * id, and the position picks the page type: 1 gives a CMS list, 2 gives a shop page that also gets
 * the shop area id, and every other position gives a series page.
 */
package com.lanvetor.datasource;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.lanvetor.BrandChannelCmsListFragment;
import com.lanvetor.BrandChannelSeriesFragment;
import com.lanvetor.BrandChannelShopFragment;

import java.util.ArrayList;

public class BrandChannelPagerAdapter extends FragmentStatePagerAdapter 
{
	/**
	 * Each inner list holds a numeric brand id string at index 0 and the tab title at index 1.
	 */
	ArrayList<ArrayList<String>> mTab; 
	private int mBrandid;
	private int mShopAreaId;
	
	public  BrandChannelPagerAdapter(FragmentManager fm,ArrayList<ArrayList<String>> tabs,int shopareaid) 
	{
		super(fm);
	    mTab        = tabs;
	    mShopAreaId = shopareaid;
	}
	
	@Override
    public Fragment getItem(int position)
	{
    	String brandid = mTab.get(position).get(0);
    	// Overwritten on every call; a non-numeric id makes Integer.valueOf throw
    	// NumberFormatException.
    	mBrandid       = Integer.valueOf(brandid);
        Fragment fragment;
        
        // Position 0, and any position past 2, falls to the default series page.
        switch( position )
        {
        	case 1:
        		fragment = new BrandChannelCmsListFragment(mBrandid);
        		break;
        	case 2:
        		fragment = new BrandChannelShopFragment(mBrandid,mShopAreaId);
        		break;
        	default:
        		fragment = new BrandChannelSeriesFragment(mBrandid);
        }
        
        return fragment; 	
    }
	
	@Override
    public CharSequence getPageTitle( int position )
	{
		return mTab.get(position).get(1);
    }
	
	@Override
	public int getCount() 
	{
		return mTab.size();
	}
	
	@Override 
	public Object instantiateItem(ViewGroup container, int position) 
	{
        return super.instantiateItem(container, position);
    }
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		super.destroyItem(container, position, object);
	}
	
}
