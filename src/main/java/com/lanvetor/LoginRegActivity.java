/*
 * Hosts a two-page ViewPager of login and register pages under a PagerSlidingTabStrip, with the
 * action bar hidden and a back view that closes the screen. onCreate fills the tab titles and
 * reads the fragment manager and display metrics before the Init methods run, because the adapter,
 * tab sizing and tab binding all use them. InitTabs must follow InitViewPager, since it binds the
 * strip to the pager that already has its adapter. Results from a child screen under request 11
 * are passed on to this screen's caller.
 */
package com.lanvetor;

import android.app.ActionBar;
import android.app.Activity;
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
import com.lanvetor.datasource.LoginRegPagerAdapter;

import java.util.ArrayList;

/**
 * 登录注册Activity
 * 
 */
public class LoginRegActivity extends FragmentActivity {

	/**
	 * Tab titles in page order, login then register, handed to LoginRegPagerAdapter together with
	 * the fragment manager.
	 */
	private ArrayList<String> mTab;

	private DisplayMetrics dm;
	private ActionBar mActionBar;
	private FragmentManager mFragmentManager;
	private ViewPager mViewPager;
	private LoginRegPagerAdapter mViewPagerAdapter;

	private PagerSlidingTabStrip tabs;
	private TextView mBackView;

	/**
	 * The only result this class sets is code 12 with loginback "1", and it is sent after request
	 * 11 returns with 12.
	 */
	public static void actionStart(Activity context, int requestCode) {
		Intent i = new Intent(context, LoginRegActivity.class);
		context.startActivityForResult(i, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_reg_activity);

		mTab = new ArrayList<String>();
		mTab.add("登录");
		mTab.add("注册");

		mActionBar = getActionBar();
		mFragmentManager = getSupportFragmentManager();
		dm = getResources().getDisplayMetrics();

		InitViewPager();
		InitActionBar();
		InitTabs();
		InitView();
	}

	public void InitViewPager() {
		mViewPagerAdapter = new LoginRegPagerAdapter(mFragmentManager, mTab);
		mViewPager = (ViewPager) findViewById(R.id.login_reg_viewpager);
		mViewPager.setAdapter(mViewPagerAdapter);
		// With only two pages, a limit of 3 keeps both pages alive while the user swipes between
		// them.
		mViewPager.setOffscreenPageLimit(3);
	}

	public void InitActionBar() {
		mActionBar.hide();
	}

	public void InitTabs() {
		tabs = (PagerSlidingTabStrip) findViewById(R.id.login_reg_tabs);

		tabs.setDividerColorResource(R.color.transparent);
		tabs.setIndicatorColorResource(R.color.textLinkColor);
		tabs.setUnderlineColorResource(R.color.grayBorder);
		tabs.setCurrentTextColorResource(R.color.textLinkColor);
		tabs.setTabBackground(R.color.transparent);
		// applyDimension turns dp into pixels and the cast truncates: at density 1.5, 3 dp is 4.5
		// px, stored as 4.
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, dm));
		// 0 dp gives a 0-pixel underline, so the grayBorder colour set above does not show.
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 0, dm));
		tabs.setTabPaddingLeftRight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, dm));
		tabs.setTabMarginLeftRight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, dm));
		// The size is converted from sp to a pixel count here, so at a scaled density of 2.0 the
		// 16 sp tab text uses 32 px.
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, dm));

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A bound register that succeeded (12) closes this screen and passes code 12 to the
		// caller; backing out of it leaves this screen open.
		case 11:
			if (resultCode != 12) {
				break;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("loginback", "1");
			intent.putExtras(bundle);
			// Builds a new intent with code 12 and loginback "1", the same shape
			// LoginThirdActivity sets on its own success, instead of forwarding the child's
			// intent.
			setResult(12, intent);
			finish();
			break;
		default:
			break;
		}
	}

}
