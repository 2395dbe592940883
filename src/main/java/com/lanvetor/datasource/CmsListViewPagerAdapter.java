/*
 * Supplies one fragment page per category, titled with the category's name. Position 0 gets an
 * index fragment and every later position gets a list fragment, each built with that category's
 * ctid.
 */
package com.lanvetor.datasource;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.lanvetor.CmsIndexFragment;
import com.lanvetor.CmsListFragment;
import com.lanvetor.dm.CmsTypeItem;

import java.util.ArrayList;

public class CmsListViewPagerAdapter extends FragmentStatePagerAdapter {
	
	FragmentManager mFragmentManager;
	ArrayList<CmsTypeItem> vCmsType;
	public CmsListViewPagerAdapter(FragmentManager fm, ArrayList<CmsTypeItem> cmsType) {
		super(fm);
		vCmsType=cmsType;
		mFragmentManager=fm;	
	}

	
	@Override
	public Fragment getItem(int position) {
		// Called only when the pager needs a new fragment for a position; a state pager adapter
		// may destroy off-screen fragments and call this again later.
		int ctid=vCmsType.get(position).getCtid();
		Fragment f = null;
		if(position==0){
			f=new CmsIndexFragment(ctid);
		}else{
			f=new CmsListFragment(ctid);
		}
		return f;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return vCmsType.get(position).getCtname();
	}
	
	@Override
	public int getCount() {
		return vCmsType.size();
	}


	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
	}
	
}
