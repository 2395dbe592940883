/*
 * Hosts the user's collections as a pager with two tabs, articles and watches, under a styled tab
 * strip. onCreate takes the shared UserBo from the application and calls finish when no user
 * exists, then builds the holder, the pager adapter and the tabs in that order. The adapter has to
 * be set on the pager before the strip is bound to it.
 */
package com.lanvetor;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.lanvetor.application.BiaoApplication;
import com.lanvetor.bo.UserBo;
import com.lanvetor.datasource.MyCollectPagerAdapter;

import java.util.ArrayList;

public class MyCollectActivity extends FragmentActivity implements View.OnClickListener{

	private ViewHolder mViewHolder;
	private UserBo mUserBo;
	private FragmentManager mFragmentManager;
	private ArrayList<String> mTab;
	private boolean isLogin = false;
	
	/**
	 * Static entry point, so callers pass only a Context; it starts the activity with no extras.
	 */
	public static void actionStart(Context context) {
		Intent intent = new Intent(context, MyCollectActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycollect_activity);
		BiaoApplication app = (BiaoApplication) this.getApplication();
		mUserBo = app.mUserBo;
		isLogin = mUserBo.isExists();
		if (!isLogin) {
			this.finish();
		}
		mFragmentManager = this.getSupportFragmentManager();
		// Tab titles in display order, handed to MyCollectPagerAdapter.
		mTab = new ArrayList<String>();
		mTab.add("文章");
		mTab.add("手表");
		initViews();
		initViewPager();
		initTabs();
	}
	
	private void initViews() {
		ActionBar ab = this.getActionBar();
		ab.hide();
		mViewHolder = new ViewHolder();
		mViewHolder.backView.setOnClickListener(this);
	}
	
	private void initViewPager()
	{
		MyCollectPagerAdapter adapter = new MyCollectPagerAdapter(mFragmentManager,mTab);
		mViewHolder.viewPager.setAdapter(adapter);
	}
	
	private void initTabs()
	{
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)this.findViewById(R.id.mycollect_tabs);
		
		tabs.setDividerColorResource(R.color.transparent);
		tabs.setIndicatorColorResource(R.color.textLinkColor);
		tabs.setUnderlineColorResource(R.color.grayBorder);
		tabs.setCurrentTextColorResource(R.color.textLinkColor);
		tabs.setTabBackground(R.color.transparent);
		
		// Sizes are given in dp or sp and turned into pixels with the screen density; a 3dp
		// indicator on a screen of density 2.0 becomes 6 pixels, and the 0dp underline gets zero
		// height.
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, dm));
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 0, dm));
		tabs.setTabPaddingLeftRight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, dm));
		tabs.setTabMarginLeftRight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, dm));
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, dm));
		
		// Binding comes last so that the strip can read its titles from the adapter set in
		// initViewPager.
		tabs.setViewPager(mViewHolder.viewPager);
	}
	
	/**
	 * The fields are looked up on construction, so the holder is created only after
	 * setContentView.
	 */
	private class ViewHolder{
		public ViewPager viewPager = (ViewPager) MyCollectActivity.this.findViewById(R.id.mycollect_viewpager);
		public TextView backView = (TextView) MyCollectActivity.this.findViewById(R.id.back_view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_view:
				MyCollectActivity.this.finish();
				break;
			default:
				break;
		}
	}
	
}
