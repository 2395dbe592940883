/*
 * Shows a paged list of CMS entries for one category id, reading first from a LitePal cache when a
 * marker row exists and otherwise from the network. onCreate reads the id and calls getCms. Cached
 * rows are loaded on a worker thread and shown on the UI thread, then handlerSqlite starts the
 * list's automatic refresh, which requests page 1 over HTTP. Responses either replace the list
 * (page 1) or append to it, and setViewData redraws it and advances mPage while the server reports
 * more pages. Page-1 results are saved to the cache on first load, or rewritten after a pull
 * refresh when a newer cid arrives.
 */
package com.lanvetor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanvetor.application.BiaoApplication;
import com.lanvetor.datasource.CmsIndexItemAdapter;
import com.lanvetor.dm.CmsListItem;
import com.lanvetor.litepal.DbCache;
import com.lanvetor.litepal.DbCmsList;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.lanvetor.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class CmsIndexFragment extends Fragment {
	/**
	 * Category id read from the arguments; the request sends it as "id" only when it is above
	 * zero.
	 */
	private int mCtid;
	/**
	 * Next page to request; a refresh resets it to 1, and setViewData increments it after each
	 * load that reports more pages.
	 */
	private int mPage = 1;
	private boolean mHasNext = false;
	/**
	 * Set by pull-to-refresh and not cleared in this class; once true, page-1 responses no longer
	 * create a cache but may update it.
	 */
	private boolean mIsRefreshing = false;
	private View mProgressBar;
	private View mBlankView;
	private View mView;
	private ArrayList<CmsListItem> cmslistdata;
	private CmsIndexItemAdapter mAdapter;
	private XListView xlistview;

	/**
	 * Marker rows for key "cms_list_<ctid>"; the first row's cache_expire holds the cid of the
	 * newest cached entry, and the save and update threads reassign this list.
	 */
	private List<DbCache> mCacheCmsList;

	public CmsIndexFragment() {
	}

	/**
	 * Stores ctid in the arguments bundle, where onCreate reads it back, so it survives when the
	 * system recreates the fragment through the empty constructor.
	 */
	public CmsIndexFragment(int ctid) {
		Bundle bundle = new Bundle();
		bundle.putInt("ctid", ctid);
		this.setArguments(bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs arguments that carry ctid, as the one-argument constructor sets them.
		mCtid = getArguments().getInt("ctid");
		cmslistdata = new ArrayList<CmsListItem>();
		getCms();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater
				.inflate(R.layout.cmslist_index_fragment, container, false);
		mBlankView = mView.findViewById(R.id.cms_listview_blank);
		mProgressBar = mView.findViewById(R.id.loading_progress_bar);
		xlistview = (XListView) mView.findViewById(R.id.cms_listview);
		xlistview.setPullLoadEnable(true);
		xlistview.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				// Set before the fetch so the page-1 branch picks the update path over the
				// first-save path.
				mIsRefreshing = true;
				getCmsWithHttpClient(true);
			}

			public void onLoadMore() {
				getCmsWithHttpClient(false);
			}
		});
		xlistview.setOnItemClickListener(xlistviewOnItemClickListener);
		return mView;
	}

	// Starts an automatic refresh once the cached list has been shown
	Handler handlerSqlite = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				xlistview.RefreshAuto();
				break;
			default:
				break;
			}
		}
	};

	protected void getCms() {
		// The key is built per category, so ctid 5 looks up "cms_list_5".
		mCacheCmsList = DataSupport.where("cache_key = ?", "cms_list_" + mCtid)
				.find(DbCache.class);
		if (mCacheCmsList.size() > 0) {
			getCmsWithSqlite();
		} else {
			getCmsWithHttpClient(false);
		}
	}

	private void getCmsWithSqlite() {
		new Thread(new Runnable() {
			public void run() {
				List<DbCmsList> cmscache = DataSupport.where("ctid = ?",
						String.valueOf(mCtid)).find(DbCmsList.class);
				cmslistdata.clear();
				for (int i = 0; i < cmscache.size(); i++) {
					DbCmsList m = cmscache.get(i);
					CmsListItem item = new CmsListItem();
					item.setCid(m.getCid());
					item.setPostimg(m.getPostimg());
					item.setPostimgBig(m.getPostimg_big());
					item.setSubject(m.getSubject());
					item.setShortSubject(m.getShortsubject());
					item.setPostdate(m.getPostdate());
					item.setClicks(m.getClicks());
					cmslistdata.add(item);
					// Every row of one save stores the same mHasNext, so the first row's value
					// stands for all of them.
					if (i == 0) {
						mHasNext = m.isHasnext();
					}
				}
				// Nothing is shown on a screen left while the cache was read.
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Checked again because the fragment can detach between posting this
						// runnable and its run.
						if (getActivity() == null) {
							return;
						}
						mProgressBar.setVisibility(View.GONE);
						setViewData();
						Message msg = new Message();
						msg.what = 1;
						// Showing cached data first and then auto-refreshing replaces the cache
						// with page 1 from the server once it arrives.
						handlerSqlite.sendMessage(msg);
					}
				});
			}
		}).start();
	}

	private void getCmsWithHttpClient(boolean resetPage) {
		int os = 1;
		// The sign is built from this same timestamp and method name, so both must be sent
		// together.
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "cms.list");
		if (resetPage) {
			mPage = 1;
		}
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		params.put("page", mPage);
		params.put("shieldhq", 1);
		if (mCtid > 0) {
			params.put("id", mCtid);
		}
		AsyncHttp.get("c=cms&a=list", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				if (getActivity() == null) {
					return;
				}
				mProgressBar.setVisibility(View.GONE);
				String response = new String(body);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code == 0) {
						JSONArray data = jsonObject.getJSONArray("data");
						ArrayList<CmsListItem> cmslist = new ArrayList<CmsListItem>();
						// Read before the loop; a missing key in any item throws JSONException and
						// drops the whole page.
						mHasNext = jsonObject.getBoolean("hasnext");
						int maxCid = 0;
						for (int i = 0; i < data.length(); i++) {
							JSONObject list = data.getJSONObject(i);
							CmsListItem item = new CmsListItem();
							item.setCid(list.getInt("cid"));
							item.setPostimg(list.getString("postimg"));
							item.setPostimgBig(list.getString("postimg_big"));
							item.setSubject(list.getString("subject"));
							item.setShortSubject(list.getString("shortsubject"));
							item.setPostdate(list.getString("postdate"));
							item.setClicks(list.getString("clicks"));
							cmslist.add(item);
							if (i == 0) {
								// The first item's cid is taken as the newest one and compared
								// with the cache marker below.
								maxCid = item.getCid();
							}
						}
						// mPage still equals the page just requested, because setViewData has not
						// advanced it yet.
						if (mPage == 1) {
							cmslistdata.clear();
							cmslistdata.addAll(cmslist);
							setViewData();
							// Example: with an empty cache and no pull refresh, the page is saved.
							// With a marker cid of 120, a first item cid of 125 and a pull
							// refresh, the cache is updated instead; a first cid of 120 changes
							// nothing.
							if (mCacheCmsList.size() == 0 && mIsRefreshing == false) {
								// The worker thread gets a copy, so later clears or appends to
								// cmslistdata do not affect it.
								saveCache(new ArrayList<CmsListItem>(cmslistdata));
							} else {
								boolean update = false;
								if (mCacheCmsList.size() > 0
										&& maxCid > (mCacheCmsList.get(0)
												.getCache_expire())) {
									update = true;
								}
								if (mIsRefreshing && update) {
									updateCache(new ArrayList<CmsListItem>(cmslistdata));
								}
							}
						} else {
							cmslistdata.addAll(cmslist);
							setViewData();
						}
					} else {
						// Stops the refresh and load-more indicators before showing the server's
						// error_msg.
						onLoad();
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onLoad();
					BiaoApplication app = (BiaoApplication) getActivity()
							.getApplication();
					app.showToast(
							getResources().getString(R.string.data_error),
							Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] body, Throwable e) {
				if (getActivity() == null) {
					return;
				}
				mProgressBar.setVisibility(View.GONE);
				onLoad();
				BiaoApplication app = (BiaoApplication) getActivity()
						.getApplication();
				app.showToast(
						getResources().getString(R.string.network_unaccess),
						Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Inserts one row per item and then the marker row, and re-reads the marker list so later
	 * update checks can see it.
	 */
	protected void saveCache(final ArrayList<CmsListItem> itemList) {
		new Thread(new Runnable() {
			public void run() {
				List<DbCmsList> l = new ArrayList<DbCmsList>();
				int maxCid = 0;
				int len = itemList.size();
				for (int i = 0; i < len; i++) {
					CmsListItem item = itemList.get(i);
					DbCmsList dbCmsList = new DbCmsList();
					dbCmsList.setCid(item.getCid());
					dbCmsList.setCtid(mCtid);
					dbCmsList.setPostimg(item.getPostimg());
					dbCmsList.setPostimg_big(item.getPostimgBig());
					dbCmsList.setSubject(item.getSubject());
					dbCmsList.setShortsubject(item.getShortSubject());
					dbCmsList.setPostdate(item.getPostdate());
					dbCmsList
							.setClicks(item.getClicks().replace(
									"\u9605\u8bfb", ""));
					dbCmsList.setHasnext(mHasNext);
					l.add(dbCmsList);
					if (i == 0) {
						maxCid = item.getCid();
					}
				}
				DataSupport.saveAll(l);
				DbCache dbCache = new DbCache();
				dbCache.setCache_key("cms_list_" + mCtid);
				dbCache.setCache_expire(maxCid);
				dbCache.save();
				mCacheCmsList = DataSupport.where("cache_key = ?",
						"cms_list_" + mCtid).find(DbCache.class);
			}
		}).start();
	}

	protected void updateCache(final ArrayList<CmsListItem> itemList) {
		new Thread(new Runnable() {
			public void run() {
				// Rewrites only when the current Unix time in seconds exceeds the stored
				// cache_expire value; otherwise the cache stays as it is.
				long time = System.currentTimeMillis() / 1000;
				long cache_expire = mCacheCmsList.get(0).getCache_expire();
				if (time > cache_expire) {
					// Deletes this category's old rows first, so the new page 1 replaces them
					// rather than adding to them.
					DataSupport.deleteAll(DbCmsList.class, "ctid =  ?",
							String.valueOf(mCtid));
					List<DbCmsList> l = new ArrayList<DbCmsList>();
					int maxCid = 0;
					int len = itemList.size();
					for (int i = 0; i < len; i++) {
						CmsListItem item = itemList.get(i);
						DbCmsList dbCmsList = new DbCmsList();
						dbCmsList.setCid(item.getCid());
						dbCmsList.setCtid(mCtid);
						dbCmsList.setPostimg(item.getPostimg());
						dbCmsList.setPostimg_big(item.getPostimgBig());
						dbCmsList.setSubject(item.getSubject());
						dbCmsList.setShortsubject(item.getShortSubject());
						dbCmsList.setPostdate(item.getPostdate());
						dbCmsList.setClicks(item.getClicks().replace(
								"\u9605\u8bfb", ""));
						dbCmsList.setHasnext(mHasNext);
						l.add(dbCmsList);
						if (i == 0) {
							maxCid = item.getCid();
						}
					}
					DataSupport.saveAll(l);
					DbCache dbCache = new DbCache();
					dbCache.setCache_expire(maxCid);
					// Changes cache_expire on every marker row that matches this category's key,
					// without inserting a new marker.
					dbCache.updateAll("cache_key = ?", "cms_list_" + mCtid);
					mCacheCmsList = DataSupport.where("cache_key = ?",
							"cms_list_" + mCtid).find(DbCache.class);
				}
			}
		}).start();
	}

	/**
	 * Page 1 builds a new adapter and toggles the blank view; later pages only notify the existing
	 * adapter. Example: page 1 with hasnext true leaves mPage at 2, so the next load-more requests
	 * page 2.
	 */
	protected void setViewData() {
		if (mPage > 1) {
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter = new CmsIndexItemAdapter(getActivity(), xlistview,
					cmslistdata);
			xlistview.setAdapter(mAdapter);
			if (cmslistdata.size() == 0) {
				mBlankView.setVisibility(View.VISIBLE);
			} else {
				mBlankView.setVisibility(View.GONE);
			}
		}
		if (mHasNext) {
			mPage++;
			xlistview.setPullLoadEnable(true);
		} else {
			xlistview.setPullLoadEnable(false);
		}
		onLoad();
	}

	/**
	 * Ends both the pull-refresh and load-more states and stamps the header with the current time.
	 */
	private void onLoad() {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		Date now = new Date();
		// Pattern gives month-day followed by a 24-hour time with seconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
		String timestamp = dateFormat.format(now);
		xlistview.setRefreshTime(timestamp);
	}

	private AdapterView.OnItemClickListener xlistviewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item comes from the parent's adapter at the clicked position, and its cid is
			// what CmsReadActivity receives.
			CmsListItem item = (CmsListItem) parent.getAdapter().getItem(position);
			int cid = item.getCid();
			CmsReadActivity.actionStart(getActivity(), cid);
		}
	};
}
