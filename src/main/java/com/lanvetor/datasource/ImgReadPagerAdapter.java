/*
 * Gives a ViewPager one ImgReadFragment per ImgItem, in list order. FragmentStatePagerAdapter
 * keeps only nearby pages alive and saves the state of the others, so getItem builds a fresh
 * fragment whenever a page is needed again.
 */
package com.lanvetor.datasource;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lanvetor.ImgReadFragment;
import com.lanvetor.dm.ImgItem;

import java.util.ArrayList;

public class ImgReadPagerAdapter extends FragmentStatePagerAdapter{

	private ArrayList<ImgItem> mImgItem;
	
	Context mContext;
	
	public ImgReadPagerAdapter(Context context,FragmentManager fm,ArrayList<ImgItem> imgitem) {
		super(fm);
		this.mContext = context;
		this.mImgItem = imgitem;
	}

	@Override
	public Fragment getItem(int position) {
		ImgItem item = mImgItem.get(position);	
		return new ImgReadFragment(item);
	}
	
	@Override
	public int getCount() {
		return mImgItem.size();
	}

}
