/*
 * Shows one brand's channel as three swipeable pages under a styled tab strip, with the action bar
 * hidden and a back view that closes the screen. actionStart packs the brand id, starting tab and
 * shop area id into intent extras. onCreate reads them back with 0 as the default, builds the
 * per-tab data and then runs the four Init methods. InitViewPager must run before InitTabs,
 * because the tab strip binds to mViewPager and would get null otherwise.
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
import com.lanvetor.datasource.BrandChannelPagerAdapter;

import java.util.ArrayList;

public class BrandChannelActivity extends FragmentActivity {

	private DisplayMetrics dm;;

	private ActionBar mActionBar;

	private FragmentManager mFragmentManager;

	private BrandChannelPagerAdapter mViewPagerAdapter;

	private ViewPager mViewPager;

	private PagerSlidingTabStrip tabs;

	private ArrayList<ArrayList<String>> mTab;

	private int mBrandid = 0;
	
	private int mCurrentTab = 0;

	private int mShopAreaId = 0;

	private TextView mBackView;

	/**
	 * Static launcher; the extra keys written here must match the keys onCreate reads, or the
	 * screen silently falls back to 0 for each value.
	 */
	public static void actionStart(final Context context, int brandid,
			int currentTab, int shopAreaId) {
		Intent i = new Intent(context, BrandChannelActivity.class);
		i.putExtra("brandid", brandid);
		i.putExtra("currentTab", currentTab);
		i.putExtra("shopAreaId", shopAreaId);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brand_channel_activity);

		Intent intent = getIntent();
		mBrandid = intent.getIntExtra("brandid", 0);
		// The brand id is turned into a string because each tab entry is a list of strings.
		String brandid = String.valueOf(mBrandid);
		mCurrentTab = intent.getIntExtra("currentTab", 0);
		mShopAreaId = intent.getIntExtra("shopAreaId", 0);

		// Each of the three entries holds the brand id and then a label, and the order they are
		// added sets the tab order, so currentTab 0, 1 or 2 picks among them.
		mTab = new ArrayList<ArrayList<String>>();
		ArrayList<String> tab1 = new ArrayList<String>();
		tab1.add(brandid);
		tab1.add("系列");
		ArrayList<String> tab2 = new ArrayList<String>();
		tab2.add(brandid);
		tab2.add("文章");
		ArrayList<String> tab3 = new ArrayList<String>();
		tab3.add(brandid);
		tab3.add("经销商");
		mTab.add(tab1);
		mTab.add(tab2);
		mTab.add(tab3);

		mActionBar = getActionBar();
		mFragmentManager = getSupportFragmentManager();
		dm = getResources().getDisplayMetrics();

		InitViewPager();
		InitActionBar();
		InitTabs();
		InitView();
	}

	public void InitViewPager() {
		mViewPagerAdapter = new BrandChannelPagerAdapter(mFragmentManager,
				mTab, mShopAreaId);
		mViewPager = (ViewPager) findViewById(R.id.brand_channel_viewpager);
		mViewPager.setAdapter(mViewPagerAdapter);
		// With only three pages, a limit of 3 keeps every page attached, so swiping never destroys
		// and rebuilds a page.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setCurrentItem(mCurrentTab);
		// All three callbacks only call super, so this listener keeps no state and changes
		// nothing.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					// 什么都没做
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					// 正在滑动
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					// 滑动结束
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
			}
		});
	}

	public void InitActionBar() {
		mActionBar.hide();
	}

	public void InitTabs() {
		tabs = (PagerSlidingTabStrip) findViewById(R.id.brand_channel_tabs);
		tabs.setDividerColorResource(R.color.transparent);
		tabs.setIndicatorColorResource(R.color.textLinkColor);
		tabs.setUnderlineColorResource(R.color.grayBorder);
		tabs.setCurrentTextColorResource(R.color.textLinkColor);
		tabs.setTabBackground(R.color.transparent);
		// applyDimension turns dp into pixels using the screen density in dm; for example, 3dp at
		// density 2.0 becomes 6px.
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, dm));
		// Zero dp gives a 0px underline, which hides it even though its color is set above.
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 0, dm));
		tabs.setTabPaddingLeftRight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, dm));
		tabs.setTabMarginLeftRight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, dm));
		// Text size is given in sp, so it also follows the user's font scale; 16sp at density 2.0
		// and scale 1.0 becomes 32px.
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// Bound last, so the tab strip is fully styled before it reads the pager's adapter.
		tabs.setViewPager(mViewPager);
	}

	public void InitView() {
		mBackView = (TextView) findViewById(R.id.back_view);
		mBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
