/*
 * Shows one of four bottom-menu pages (news, brands, find-watch, me) in main_content. It does this
 * in one transaction, hiding every fragment it holds and then adding or showing the chosen one.
 * The fragments and menu views live in ViewHolder, which onCreate builds first and refills with
 * restored fragments after recreation, and the selected tab index is saved across recreation. A
 * result 12 for request 2 rebuilds the find-watch page from the returned extras. Back can require
 * a second press within two seconds to exit, and a newer server version on the application prompts
 * an update download.
 */
package com.lanvetor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.application.BiaoApplication;
import com.lanvetor.service.UpdateVersionService;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private Bundle mBundle;
	/**
	 * Read from the "allowDbClick" extra, default true. When false, back uses the normal
	 * behaviour.
	 */
	private Boolean mAllowDbClick = true;
	/**
	 * Set by a first back press and cleared by a timer 2000 ms later. A back press while it is set
	 * exits.
	 */
	private Boolean mDbClickOnce = false;
	/**
	 * mFragmentTab is the index passed to setTabSelection and saved in onSaveInstanceState.
	 * mCmsTypeid and mCmsTypeAlias come from the ctid and ctalias extras and are used only when
	 * the news fragment is first created.
	 */
	private int mFragmentTab = 0, mCmsTypeid = 0;
	private String mCmsTypeAlias = null;
	private FragmentManager mFragmentManager;
	private ViewHolder mViewHolder;

	public static void actionStart(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// initViews must come before the restore loop and setTabSelection, because both read and
		// fill mViewHolder.
		initViews();
		mFragmentManager = getSupportFragmentManager();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mFragmentTab = bundle.getInt("fragmentTab", 0);
			mCmsTypeid = bundle.getInt("ctid", 0);
			mCmsTypeAlias = bundle.getString("ctalias", null);
			mAllowDbClick = bundle.getBoolean("allowDbClick", true);
		}
		// A saved tab from a recreated activity overrides the tab requested in the intent, and the
		// tabs' fragments that the fragment manager restored are kept in ViewHolder again.
		if (savedInstanceState != null) {
			mFragmentTab = savedInstanceState.getInt("fragmentTab", 0);
			// Without this, setTabSelection would add a second fragment of the tab's type, and
			// hideFragments could not hide the restored ones, so pages would overlap. Null entries
			// fail instanceof and are skipped.
			for (Fragment fragment : mFragmentManager.getFragments()) {
				if (fragment instanceof CmsFragment) {
					mViewHolder.mCmsFragment = (CmsFragment) fragment;
				} else if (fragment instanceof BrandsFragment) {
					mViewHolder.mBrandsFragment = (BrandsFragment) fragment;
				} else if (fragment instanceof WatchSelFragment) {
					mViewHolder.mFindwatchFragment = (WatchSelFragment) fragment;
				} else if (fragment instanceof MeFragment) {
					mViewHolder.mMeFragment = (MeFragment) fragment;
				}
			}
		}
		// For example, an intent with fragmentTab 1 opens brands, but after a recreation with
		// saved tab 0 the news page is selected instead.
		setTabSelection(mFragmentTab);

		checkVersion();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("fragmentTab", mFragmentTab);
	}

	private void initViews() {
		mViewHolder = new ViewHolder();

		mViewHolder.menu_cms_layout.setOnClickListener(this);
		mViewHolder.menu_brand_layout.setOnClickListener(this);
		mViewHolder.menu_findwatch_layout.setOnClickListener(this);
		mViewHolder.menu_me_layout.setOnClickListener(this);
	}

	private void setTabSelection(int index) {
		// 每次选中之前先清楚掉上次的选中状态
		clearSelection();
		// 开启一个Fragment事务
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);
		// Index 4 rebuilds the find-watch page from mBundle. Any index other than 0, 1, 2 and 4
		// selects the me page, which onClick reaches with 3.
		switch (index) {
		case 0:
			// 选中资讯标签时，改变控件的图片和文字颜色
			mViewHolder.menu_cms_image
					.setImageResource(R.drawable.menu_cms_selected);
			mViewHolder.menu_cms_text.setTextColor(getResources().getColor(
					R.color.textLinkColor));
			// A fragment is created and added only on the first selection of its tab. Later
			// selections show the same instance, so each page keeps its state while hidden.
			if (mViewHolder.mCmsFragment == null) {
				mViewHolder.mCmsFragment = new CmsFragment(mCmsTypeid,
						mCmsTypeAlias);
				transaction.add(R.id.main_content, mViewHolder.mCmsFragment);
			} else {
				// 如果Fragment已存在，则直接将它显示出来
				transaction.show(mViewHolder.mCmsFragment);
			}
			break;
		case 1:
			// 选中品牌标签时，改变控件的图片和文字颜色
			mViewHolder.menu_brand_image
					.setImageResource(R.drawable.menu_brand_selected);
			mViewHolder.menu_brand_text.setTextColor(getResources().getColor(
					R.color.textLinkColor));
			if (mViewHolder.mBrandsFragment == null) {
				mViewHolder.mBrandsFragment = new BrandsFragment();
				transaction.add(R.id.main_content, mViewHolder.mBrandsFragment);
			} else {
				transaction.show(mViewHolder.mBrandsFragment);
			}
			break;
		case 2:
			// 选中找表标签时，改变控件的图片和文字颜色
			mViewHolder.menu_findwatch_image
					.setImageResource(R.drawable.menu_findwatch_selected);
			mViewHolder.menu_findwatch_text.setTextColor(getResources()
					.getColor(R.color.textLinkColor));
			if (mViewHolder.mFindwatchFragment == null) {
				mViewHolder.mFindwatchFragment = new WatchSelFragment();
				transaction
						.add(R.id.main_content, mViewHolder.mFindwatchFragment);
			} else {
				transaction.show(mViewHolder.mFindwatchFragment);
			}
			break;
		case 4:
			// 带着返回的参数重新创建找表页面
			mViewHolder.menu_findwatch_image
					.setImageResource(R.drawable.menu_findwatch_selected);
			mViewHolder.menu_findwatch_text.setTextColor(getResources()
					.getColor(R.color.textLinkColor));
			// Always builds a new find-watch fragment from mBundle. The previous one is removed,
			// and its reference is replaced.
			if (mViewHolder.mFindwatchFragment != null) {
				transaction.remove(mViewHolder.mFindwatchFragment);
			}
			mViewHolder.mFindwatchFragment = new WatchSelFragment(mBundle);
			transaction.add(R.id.main_content, mViewHolder.mFindwatchFragment);
			break;
		default:
			// 选中我的标签时，改变控件的图片和文字颜色
			mViewHolder.menu_me_image.setImageResource(R.drawable.menu_me_selected);
			mViewHolder.menu_me_text.setTextColor(getResources().getColor(
					R.color.textLinkColor));
			if (mViewHolder.mMeFragment == null) {
				mViewHolder.mMeFragment = new MeFragment();
				transaction.add(R.id.main_content, mViewHolder.mMeFragment);
			} else {
				transaction.show(mViewHolder.mMeFragment);
			}
			break;
		}
		// The hides, adds, removes and shows are applied together here, so only the chosen page is
		// visible after the commit.
		transaction.commit();
	}

	/**
	 * 清除掉所有的选中状态。
	 */
	private void clearSelection() {
		mViewHolder.menu_cms_image
				.setImageResource(R.drawable.menu_cms_unselected);
		mViewHolder.menu_cms_text.setTextColor(Color.BLACK);
		mViewHolder.menu_brand_image
				.setImageResource(R.drawable.menu_brand_unselected);
		mViewHolder.menu_brand_text.setTextColor(Color.BLACK);
		mViewHolder.menu_findwatch_image
				.setImageResource(R.drawable.menu_findwatch_unselected);
		mViewHolder.menu_findwatch_text.setTextColor(Color.BLACK);
		mViewHolder.menu_me_image
				.setImageResource(R.drawable.menu_me_unselected);
		mViewHolder.menu_me_text.setTextColor(Color.BLACK);
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param t
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction t) {
		// The null checks skip tabs never opened. The page about to be shown is hidden too, but
		// the same transaction shows it again.
		if (mViewHolder.mCmsFragment != null) {
			t.hide(mViewHolder.mCmsFragment);
		}
		if (mViewHolder.mBrandsFragment != null) {
			t.hide(mViewHolder.mBrandsFragment);
		}
		if (mViewHolder.mFindwatchFragment != null) {
			t.hide(mViewHolder.mFindwatchFragment);
		}
		if (mViewHolder.mMeFragment != null) {
			t.hide(mViewHolder.mMeFragment);
		}
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than the first three menu layouts maps to index 3, the me page.
		switch (v.getId()) {
		case R.id.menu_cms_layout:
			mFragmentTab = 0;
			break;
		case R.id.menu_brand_layout:
			mFragmentTab = 1;
			break;
		case R.id.menu_findwatch_layout:
			mFragmentTab = 2;
			break;
		default:
			mFragmentTab = 3;
			break;
		}
		setTabSelection(mFragmentTab);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 2:
			// mFragmentTab keeps its old value, so after a recreation setTabSelection gets that
			// index rather than 4 and nothing is rebuilt again.
			if (resultCode == 12) {
				// Kept in mBundle because setTabSelection(4) builds the new WatchSelFragment from
				// these extras.
				mBundle = intent.getExtras();
				setTabSelection(4);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// 判断是否允许双击
		if (mAllowDbClick) {
			// 调用双击退出函数
			exitByDbClick();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 双击退出函数
	 */
	private void exitByDbClick() {
		// Example: a press at 0 s shows the toast and sets the flag, and a press at 1.5 s finishes
		// and ends the process with System.exit(0). With no second press, the timer clears the
		// flag at 2 s and the next press starts over.
		if (mDbClickOnce == false) {
			mDbClickOnce = true;
			Toast.makeText(this, "再按一次退出手表之家", Toast.LENGTH_SHORT).show();
			// The TimerTask runs on the Timer's own thread, not on the UI thread.
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					mDbClickOnce = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键,则启动定时器取消掉刚才执行的任务
		} else {
			finish();
			System.exit(0);
		}
	}

	public void checkVersion() {
		final BiaoApplication myApplication = (BiaoApplication) getApplication();
		// Both versions are read from fields of the application object. The dialog appears only
		// when the local version is strictly lower, so equal versions show nothing.
		if (myApplication.localVersion < myApplication.serverVersion) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.")
					.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 开始下载新版本
							Intent updateIntent = new Intent(MainActivity.this,
									UpdateVersionService.class);
							updateIntent.putExtra("app_name", getResources()
									.getString(R.string.app_name));
							// The download URL comes from the application's mAppVersionItem, and
							// UpdateVersionService receives it as an extra along with the app
							// name.
							updateIntent
									.putExtra("down_url",
											myApplication.mAppVersionItem
													.getDownUrl());
							startService(updateIntent);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alert.create().show();
		}
	}

	protected class ViewHolder {

		public View menu_cms_layout;
		public View menu_brand_layout;
		public View menu_findwatch_layout;
		public View menu_me_layout;

		public ImageView menu_cms_image;
		public ImageView menu_brand_image;
		public ImageView menu_findwatch_image;
		public ImageView menu_me_image;

		public TextView menu_cms_text;
		public TextView menu_brand_text;
		public TextView menu_findwatch_text;
		public TextView menu_me_text;

		public CmsFragment mCmsFragment;
		public BrandsFragment mBrandsFragment;
		public WatchSelFragment mFindwatchFragment;
		public MeFragment mMeFragment;

		/**
		 * Looks views up on the enclosing activity, so it must be created after setContentView.
		 * The fragment fields start null and are filled by onCreate's restore loop or by
		 * setTabSelection.
		 */
		public ViewHolder() {
			this.menu_cms_layout = findViewById(R.id.menu_cms_layout);
			this.menu_brand_layout = findViewById(R.id.menu_brand_layout);
			this.menu_findwatch_layout = findViewById(R.id.menu_findwatch_layout);
			this.menu_me_layout = findViewById(R.id.menu_me_layout);

			this.menu_cms_image = (ImageView) findViewById(R.id.menu_cms_image);
			this.menu_brand_image = (ImageView) findViewById(R.id.menu_brand_image);
			this.menu_findwatch_image = (ImageView) findViewById(R.id.menu_findwatch_image);
			this.menu_me_image = (ImageView) findViewById(R.id.menu_me_image);

			this.menu_cms_text = (TextView) findViewById(R.id.menu_cms_text);
			this.menu_brand_text = (TextView) findViewById(R.id.menu_brand_text);
			this.menu_findwatch_text = (TextView) findViewById(R.id.menu_findwatch_text);
			this.menu_me_text = (TextView) findViewById(R.id.menu_me_text);

		}

	}

}
