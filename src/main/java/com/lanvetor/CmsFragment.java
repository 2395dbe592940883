/*
 * Shows content types as swipeable tabs: a ViewPager with a PagerSlidingTabStrip, one page per
 * type, with a leading "latest" page whose id is 0. onCreateView calls getCmsType, which reads the
 * type rows from the local LitePal database when a cache row keyed cms_type_0 exists, and
 * otherwise requests them from the server. The database path builds the tabs first, then checks
 * whether that cache row has expired and, if so, asks the server again. The network path builds
 * tabs only when no cache row existed; otherwise it just rewrites the stored rows. Both paths
 * choose the opening tab from the type id or alias passed in the arguments.
 */
package com.lanvetor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.lanvetor.datasource.CmsListViewPagerAdapter;
import com.lanvetor.dm.CmsTypeItem;
import com.lanvetor.litepal.DbCache;
import com.lanvetor.litepal.DbCmsType;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class CmsFragment extends Fragment {
	private CmsListViewPagerAdapter mViewPagerAdapter;
	private FragmentManager mFragmentManager;
	private DisplayMetrics dm;
	private ViewPager mViewPager;
	private PagerSlidingTabStrip tabs;
	private View mProgressBar;

	/**
	 * Types backing the pager, in tab order; InitViewPager hands this list to the adapter.
	 */
	private ArrayList<CmsTypeItem> cmsType;
	private int mStartTypeid = 0;
	private String mStartTypeAlias = null;
	/**
	 * Index into cmsType of the tab to open first; it stays 0 unless a type matches the requested
	 * id or alias, and the last match wins.
	 */
	private int mStartTab = 0;
	/**
	 * Cache rows found by getCmsType; the handler and updateCache later read get(0), which is only
	 * reached when this list is non-empty.
	 */
	private List<DbCache> mCacheCmsType;

	/**
	 * The values go into the arguments bundle, not fields, so onCreate can read them and they
	 * survive when the system recreates the fragment through the no-argument constructor.
	 */
	public CmsFragment(int starttypeid, String starttypealias) {
		Bundle bundle = new Bundle();
		bundle.putInt("starttypeid", starttypeid);
		bundle.putString("starttypealias", starttypealias);
		setArguments(bundle);
	}

	public CmsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getActionBar().hide();
		mFragmentManager = getChildFragmentManager();
		dm = getActivity().getResources().getDisplayMetrics();
		Bundle bundle = getArguments();
		// The defaults 0 and null mean no start tab was requested, which leaves mStartTab at 0.
		mStartTypeid = bundle.getInt("starttypeid", 0);
		mStartTypeAlias = bundle.getString("starttypealias", null);
		cmsType = new ArrayList<CmsTypeItem>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cms_fragment, container, false);
		mViewPager = (ViewPager) v.findViewById(R.id.cmslist_viewpager);
		tabs = (PagerSlidingTabStrip) v.findViewById(R.id.cms_fragment_tabs);
		mProgressBar = v.findViewById(R.id.loading_progress_bar);
		getCmsType();
		return v;
	}

	protected void getCmsType() {
		mCacheCmsType = DataSupport
				.where("cache_key = ?", "cms_type_0")
				.find(DbCache.class);
		// Any cache row, expired or not, sends loading down the database path; expiry is checked
		// only after the cached tabs are shown.
		if (mCacheCmsType.size() > 0) {
			getCmsTypeWithSqlite();
		} else {
			getCmsTypeWithHttpClient();
		}
	}

	private void getCmsTypeWithSqlite() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<DbCmsType> cmstypecache = DataSupport
						.findAll(DbCmsType.class);
				// Clearing first keeps a repeated load from appending duplicate tabs.
				cmsType.clear();
				for (int i = 0; i < cmstypecache.size(); i++) {
					DbCmsType m = cmstypecache.get(i);
					CmsTypeItem item = new CmsTypeItem();
					item.setCtid(m.getCtid());
					item.setCtname(m.getCtname());
					item.setCtalias(m.getCtalias());
					cmsType.add(item);
					if (mStartTypeid > 0 || mStartTypeAlias != null) {
						// the cached "latest" entry has no alias
						if (item.getCtid() == mStartTypeid
								|| (mStartTypeAlias != null && mStartTypeAlias
										.equals(item.getCtalias()))) {
							// Example: stored rows [latest, A(ctid 3), B(ctid 7)] with starttypeid
							// 7 give mStartTab = 3 - 1 = 2.
							mStartTab = cmsType.size() - 1;
						}
					}
				}
				// Pager and tabs are built on the UI thread. The expiry check is queued only after
				// that, so cached tabs show first and a stale cache is refreshed afterwards. A screen
				// left while the cache was read gets neither.
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}
						InitViewPager();
						InitTabs();
					}
				});

				// This handler was created in a field initializer, so it runs on the looper of the
				// thread that constructed the fragment, not on this worker.
				Message msg = new Message();
				msg.what = 1;
				handlerSqlite.sendMessage(msg);
			}
		}).start();
	}

	// Refreshes the types from the server once the cached copy has expired
	Handler handlerSqlite = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Times are in epoch seconds: a row saved at 1,000,000 expires at 1,086,400, so
				// any check after that second triggers a server request.
				if ((System.currentTimeMillis() / 1000) > mCacheCmsType.get(0).getCache_expire()) {
					getCmsTypeWithHttpClient();
				}
				break;
			}
		}
	};

	private void getCmsTypeWithHttpClient() {
		int os = 1;
		long t = BuildToken.buildTimestamp();
		// The sign is computed from this same timestamp t and the method name, so t and sign must
		// be sent together.
		String sign = BuildToken.buildSign(t, "cms.type");
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		AsyncHttp.get("c=cms&a=type", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Skips all UI work if the fragment has left its activity before the
						// response arrived.
						if (getActivity() == null) {
							return;
						}
						mProgressBar.setVisibility(View.GONE);
						mViewPager.setVisibility(View.VISIBLE);
						String response = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(response);
							int error_code = jsonObject.getInt("error_code");
							if (error_code == 0) {
								JSONArray data = jsonObject
										.getJSONArray("data");
								ArrayList<CmsTypeItem> itemList = new ArrayList<CmsTypeItem>();
								CmsTypeItem latestItem = new CmsTypeItem();
								latestItem.setCtid(0);
								latestItem.setCtname("最新");
								// The synthetic first tab takes index 0, so server types start at
								// index 1 and a match in the loop below never sets mStartTab to 0.
								itemList.add(latestItem);
								for (int i = 0; i < data.length(); i++) {
									JSONObject list = data.getJSONObject(i);
									CmsTypeItem item = new CmsTypeItem();
									item.setCtid(list.getInt("ctid"));
									item.setCtname(list.getString("ctname"));
									item.setCtalias(list.getString("ctalias"));
									itemList.add(item);
									if (mStartTypeid > 0
											|| mStartTypeAlias != null) {
										if (item.getCtid() == mStartTypeid
												|| item.getCtalias().equals(
														mStartTypeAlias)) {
											// Example: data [A(ctid 3), B(ctid 7)] with
											// starttypeid 7 adds B when itemList has size 3, so
											// mStartTab becomes 2.
											mStartTab = itemList.size() - 1;
										}
									}
								}
								// With no cache row, this response is the first data shown, so the
								// tabs are built here. If a cache row existed, the cached tabs are
								// already on screen and the new list only reaches the database, to
								// be shown on the next load.
								if (mCacheCmsType.size() == 0) {
									// insert
									// cmstype 需要与cache_key、cache_expire 匹配
									// cache_key
									// cms_type_0
									// cache_expire
									// System.currentTimeMillis()/1000+24*60*60
									cmsType.addAll(itemList);
									InitViewPager();
									InitTabs();
									saveCache(itemList);
								} else {
									// update
									updateCache(itemList);
								}
							} else {
								// A non-zero error_code shows the server's own error_msg, and no
								// tabs are built.
								String error_msg = jsonObject
										.getString("error_msg");
								Toast.makeText(getActivity(), error_msg,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// Also reached when an expected key such as error_code, data, ctid or
							// ctalias is absent.
							e.printStackTrace();
							Toast.makeText(
									getActivity(),
									getResources().getString(R.string.data_error),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (getActivity() == null) {
							return;
						}
						mProgressBar.setVisibility(View.GONE);
						Toast.makeText(
								getActivity(),
								getResources().getString(R.string.network_unaccess),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	protected void saveCache(final ArrayList<CmsTypeItem> itemList) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<DbCmsType> l = new ArrayList<DbCmsType>();
				for (int i = 0; i < itemList.size(); i++) {
					CmsTypeItem item = itemList.get(i);
					DbCmsType dbCmsType = new DbCmsType();
					dbCmsType.setCtid(item.getCtid());
					dbCmsType.setCtname(item.getCtname());
					dbCmsType.setCtalias(item.getCtalias());
					l.add(dbCmsType);
				}
				DataSupport.saveAll(l);
				DbCache dbCache = new DbCache();
				dbCache.setCache_key("cms_type_0");
				// Expiry is now plus 86400 seconds (one day), stored as an int number of epoch
				// seconds.
				dbCache.setCache_expire((int) (System.currentTimeMillis() / 1000 + 86400L));
				dbCache.save();
			}
		}).start();
	}

	protected void updateCache(final ArrayList<CmsTypeItem> itemList) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Repeats the expiry test on the worker thread, so the stored rows are replaced
				// only when the cache row is still expired.
				if ((System.currentTimeMillis() / 1000) > mCacheCmsType.get(0)
						.getCache_expire()) {
					// Deleting every stored type before saving keeps types removed on the server
					// from reappearing from the cache.
					DataSupport.deleteAll(DbCmsType.class);
					List<DbCmsType> l = new ArrayList<DbCmsType>();
					for (int i = 0; i < itemList.size(); i++) {
						CmsTypeItem item = itemList.get(i);
						DbCmsType dbCmsType = new DbCmsType();
						dbCmsType.setCtid(item.getCtid());
						dbCmsType.setCtname(item.getCtname());
						dbCmsType.setCtalias(item.getCtalias());
						l.add(dbCmsType);
					}
					DataSupport.saveAll(l);
					DbCache dbCache = new DbCache();
					dbCache.setCache_expire((int) (System.currentTimeMillis()
							/ 1000 + 86400L));
					// Rewrites the expiry of the existing cms_type_0 row instead of inserting a
					// second cache row.
					dbCache.updateAll("cache_key = ?", "cms_type_0");
				}
			}
		}).start();
	}

	public void InitViewPager() {
		mViewPagerAdapter = new CmsListViewPagerAdapter(mFragmentManager,
				cmsType);
		mViewPager.setAdapter(mViewPagerAdapter);
		// Keeps two pages on each side of the current one alive, so nearby tabs don't reload when
		// swiping.
		mViewPager.setOffscreenPageLimit(2);
		// Must follow setAdapter, since the index is only valid once the adapter holds cmsType.
		mViewPager.setCurrentItem(mStartTab);
		mProgressBar.setVisibility(View.GONE);
		mViewPager.setVisibility(View.VISIBLE);
	}

	public void InitTabs() {
		tabs.setDividerColorResource(R.color.transparent);
		tabs.setIndicatorColorResource(R.color.textLinkColor);
		tabs.setUnderlineColorResource(R.color.grayBorder);
		tabs.setCurrentTextColorResource(R.color.textLinkColor);
		tabs.setTabBackground(R.color.transparent);
		// Converts dp to pixels for the screen density; for example, 3dp at density 2.0 gives 6
		// pixels.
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
		// Links the strip to the pager whose adapter InitViewPager set, so InitViewPager must run
		// before this method.
		tabs.setViewPager(mViewPager);
	}
}
