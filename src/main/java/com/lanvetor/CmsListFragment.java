/*
 * Shows a paged list of CMS items for one category id, taken from a local LitePal cache when one
 * exists and from the server otherwise. onCreate looks up a DbCache row for the category. With
 * one, the cached DbCmsList rows are read on a worker thread and shown; without one, page 1 is
 * fetched over HTTP. Pull-to-refresh asks for page 1 again and load-more asks for the next page,
 * while setViewData rebinds or notifies the adapter and moves mPage on when more pages are
 * reported. Page-1 responses either create the cache or, after a refresh, may replace it, and the
 * first item's cid is kept as the cache marker.
 */
package com.lanvetor;

import android.annotation.SuppressLint;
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
import com.lanvetor.datasource.CmsListItemAdapter;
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

public class CmsListFragment extends Fragment {

	/** main view */
	private View mView;
	/** cms category id */
	private int mCtid;
	/** progress bar */
	private View mProgressBar;
	/** blank view */
	private View mBlankView;
	
	/**
	 * The list the adapter is bound to: page-1 results replace its contents and later pages are
	 * appended to it.
	 */
	private ArrayList<CmsListItem> cmslistdata;
	/**
	 * DbCache rows for this category; an empty list means no cache exists. It is re-read after
	 * each save or update so later responses see the current marker.
	 */
	private List<DbCache> mCacheCmsList;
	/**
	 * The page the next request asks for. Only setViewData moves it on, so while a response is
	 * handled it still holds the page that was requested.
	 */
	private int mPage = 1;
	private boolean mHasNext = false;
	/**
	 * Set by pull-to-refresh and never cleared in this class. Once true, page-1 responses take the
	 * cache-update branch instead of creating a new cache.
	 */
	private boolean mIsRefreshing = false;
	
	private XListView xlistview;
	private CmsListItemAdapter mAdapter;
	
	
	/**
	 * Used when the framework re-creates the fragment; the category id then comes from the
	 * arguments kept from the other constructor.
	 */
	public CmsListFragment(){
		
	}
	
	/**
	 * The id goes into the arguments bundle rather than a field, so it survives re-creation and is
	 * read back in onCreate.
	 */
	public CmsListFragment(int ctid){
		Bundle bundle = new Bundle();
		bundle.putInt("ctid", ctid);
		this.setArguments(bundle);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtid = getArguments().getInt("ctid");
		cmslistdata = new ArrayList<CmsListItem>();
		getCms();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.cmslist_fragment, container, false);

		mBlankView = mView.findViewById(R.id.cms_listview_blank);
		mProgressBar = mView.findViewById(R.id.loading_progress_bar);
		xlistview = (XListView) mView.findViewById(R.id.cms_listview);
		xlistview.setPullLoadEnable(true);
		xlistview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				mIsRefreshing = true;
				// Passing true resets mPage to 1, so a refresh always asks for the first page.
				getCmsWithHttpClient(true);
			}
			
			@Override
			public void onLoadMore() {
				// No reset here: the request uses mPage, which setViewData has already moved to
				// the next page.
				getCmsWithHttpClient(false);
			}
		});
		
		xlistview.setOnItemClickListener(xlistviewOnItemClickListener);
		
		return mView;
	}
	
	protected void getCms(){
		
		// Any row under the key "cms_list_" plus the category id means rows for this category were
		// cached earlier.
		mCacheCmsList = DataSupport.where("cache_key = ?", "cms_list_" + mCtid).find(DbCache.class);
		if(mCacheCmsList.size() > 0){
			getCmsWithSqlite();
		} else {
			getCmsWithHttpClient(false);
		}
	}
	
	private void getCmsWithSqlite(){

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on a worker thread, so the database read does not block the UI thread.
				// cmslistdata is refilled here before any view work is posted.
				List<DbCmsList> cmscache = DataSupport.where("ctid = ?", String.valueOf(mCtid)).find(DbCmsList.class);
				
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
					
					// The hasnext flag is the same on every row saved for a category, so the first
					// row is enough.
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
					
					@Override
					public void run() {
						// Checked again because the fragment can detach between posting this
						// Runnable and its run.
						if (getActivity() == null) {
							return;
						}
						mProgressBar.setVisibility(View.GONE);
						setViewData();
						
						// RefreshAuto is sent through handlerSqlite instead of being called here,
						// so it runs in a later message after the cached list has been bound.
						Message msg = new Message();
						msg.what = 1;
						handlerSqlite.sendMessage(msg);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Built with the no-argument constructor, so it uses the looper of the thread that constructs
	 * the fragment.
	 */
	Handler handlerSqlite = new Handler() {
		
		@Override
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
	
	/**
	 * Get List Data Via Http
	 */
	private void getCmsWithHttpClient(boolean resetPage){
	
		// The signature is built from the timestamp and the action name "cms.list", so t and sign
		// are sent as a pair.
		int os = 1;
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
		
		// With a category id of 0 or less, no id parameter is sent.
		if(mCtid > 0) {
			params.put("id", mCtid);
		}
		
		AsyncHttp.get("c=cms&a=list", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Responses can arrive after the fragment has detached; returning here keeps the
				// view code below from running without an activity.
				if (getActivity() == null) {
					return;
				}
				
				mProgressBar.setVisibility(View.GONE);
				
				String response = new String(responseBody);
				JSONObject jsonObject;
				
				try {
					jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					
					if(error_code == 0){
						
						if (mPage == 1) {
							cmslistdata.clear();
						}
						
						JSONArray data = jsonObject.getJSONArray("data");
						ArrayList<CmsListItem> cmslist = new ArrayList<CmsListItem>();
						
						// 第一条记录的ID是ACID最大值
						int maxCid = 0;
						
						// mHasNext is set before setViewData, which reads it to decide whether to
						// move mPage on.
						mHasNext = jsonObject.getBoolean("hasnext");
						
						CmsListItem item;
						for(int i = 0;i < data.length();i++){
							
							JSONObject list = data.getJSONObject(i);
							item = new CmsListItem();
							item.setCid(list.getInt("cid"));
							item.setPostimg(list.getString("postimg"));
							item.setSubject(list.getString("subject"));
							item.setPostdate(list.getString("postdate"));
							item.setClicks(list.getString("clicks"));
							
							cmslist.add(item);
							
							// The first record is treated as the one with the largest cid and
							// becomes the cache marker.
							if (i == 0) {
								maxCid = item.getCid();
							}
						}
						
						if (mPage == 1) {
							cmslistdata.clear();
							cmslistdata.addAll(cmslist);
							
							setViewData();
							
							// Without a cache and outside a refresh, the first load creates one. A
							// copy is passed because the save runs on another thread while
							// cmslistdata may still change.
							if (mCacheCmsList.size() == 0 && !mIsRefreshing) {
								saveCache(new ArrayList<CmsListItem>(cmslistdata));
							} else {
								
								boolean update = false;
								
								// Example: the cache was saved with marker 120. A refresh
								// returning first cid 125 gives 125 > 120, so the cache is
								// updated; a first cid of 120 leaves it as it is.
								if (mCacheCmsList.size() > 0 && maxCid > mCacheCmsList.get(0).getCache_expire()) {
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
						
						
						
					}else{
						// onLoad stops the pull indicators even when the server reports an error.
						onLoad();
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					
					e.printStackTrace();
					onLoad();
					
					// A malformed body or a missing key ends up here, after onLoad has stopped the
					// indicators.
					BiaoApplication app = ((BiaoApplication) getActivity().getApplication());
					app.showToast(getResources().getString(R.string.data_error), Toast.LENGTH_SHORT);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (getActivity() == null) {
					return;
				}
				
				mProgressBar.setVisibility(View.GONE);
				onLoad();
				BiaoApplication app = ((BiaoApplication) getActivity().getApplication());
				app.showToast(getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT);
			}
		});
	}
	
	/**
	 * Writes one DbCmsList row per item, then a DbCache row whose expire field holds the first
	 * item's cid.
	 */
	protected void saveCache(final ArrayList<CmsListItem> itemList){

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<DbCmsList> l = new ArrayList<DbCmsList>();
				// 第一条记录的ID是ACID最大值
				int maxCid = 0;
				for(int i = 0;i < itemList.size(); i++){

					CmsListItem item = itemList.get(i);
					
					DbCmsList dbCmsList = new DbCmsList();
					dbCmsList.setCid(item.getCid());
					dbCmsList.setCtid(mCtid);
					dbCmsList.setPostimg(item.getPostimg());
					dbCmsList.setPostimg_big(item.getPostimgBig());
					dbCmsList.setSubject(item.getSubject());
					dbCmsList.setShortsubject(item.getShortSubject());
					dbCmsList.setPostdate(item.getPostdate());
					// The literal text "阅读" is stripped from the clicks string before it is
					// stored.
					dbCmsList.setClicks(item.getClicks().replace("阅读", ""));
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

				mCacheCmsList = DataSupport.where("cache_key = ?", "cms_list_" + mCtid).find(DbCache.class);
				
			}
		}).start();
	}
	
	protected void updateCache(final ArrayList<CmsListItem> itemList){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				// 如果当前时间大于缓存过期时间则进行缓存更新
				if(System.currentTimeMillis()/1000 > mCacheCmsList.get(0).getCache_expire()){
					// Old rows for the category are deleted first, so the cache holds only the
					// newest page-1 list.
					DataSupport.deleteAll(DbCmsList.class, "ctid =  ?", String.valueOf(mCtid));

					List<DbCmsList> l = new ArrayList<DbCmsList>();
					// 第一条记录的ID是ACID最大值
					int maxCid = 0;
					for (int i = 0; i < itemList.size(); i++) {

						CmsListItem item = itemList.get(i);

						DbCmsList dbCmsList = new DbCmsList();
						dbCmsList.setCid(item.getCid());
						dbCmsList.setCtid(mCtid);
						dbCmsList.setPostimg(item.getPostimg());
						dbCmsList.setPostimg_big(item.getPostimgBig());
						dbCmsList.setSubject(item.getSubject());
						dbCmsList.setShortsubject(item.getShortSubject());
						dbCmsList.setPostdate(item.getPostdate());
						dbCmsList.setClicks(item.getClicks().replace("阅读", ""));
						dbCmsList.setHasnext(mHasNext);
						l.add(dbCmsList);

						if (i == 0) {
							maxCid = item.getCid();
						}
					}

					// update cache
					DataSupport.saveAll(l);

					DbCache dbCache = new DbCache();
					dbCache.setCache_expire(maxCid);
					// updateAll changes only the expire field of the matching cache row; the cache
					// key stays the same.
					dbCache.updateAll("cache_key = ?", "cms_list_" + mCtid);

					mCacheCmsList = DataSupport.where("cache_key = ?", "cms_list_" + mCtid).find(DbCache.class);
				}
			}
		}).start();
	}
	
	 /**
     * 加载数据后配置UI显示
     */
    @SuppressLint("SimpleDateFormat")
    protected void setViewData(){
    	
    	// For page 1 a new adapter is bound and the blank view reflects emptiness. On later pages
    	// the existing adapter is only notified, because cmslistdata was appended in place.
    	if(mPage > 1){
    		mAdapter.notifyDataSetChanged();
    	} else {
    		mAdapter = new CmsListItemAdapter(getActivity(), xlistview, cmslistdata);
        	xlistview.setAdapter(mAdapter);
        	
        	if(cmslistdata.size()==0){
        		mBlankView.setVisibility(View.VISIBLE);
        	} else {
        		mBlankView.setVisibility(View.GONE);
        	}
    	}
    	
    	// Example: page 1 returns hasnext true, so mPage goes from 1 to 2 and load-more asks for
    	// page 2. If that reply has hasnext false, load-more is disabled and mPage stays at 2.
    	if(mHasNext){
    		mPage++;
    		xlistview.setPullLoadEnable(true);
    	}else{
    		xlistview.setPullLoadEnable(false);
    	}
    	onLoad();
    }
    
    /**
     * 刷新UI
     */
    private void onLoad(){

    	// Called after every load outcome, so both the refresh and the load-more indicators are
    	// stopped and the refresh time is stamped as month-day time.
    	xlistview.stopRefresh();
		xlistview.stopLoadMore();
		Date now=new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
		String timestamp = dateFormat.format(now);
		xlistview.setRefreshTime(timestamp);
    }
    
    /**
     * 每项事件
     */
    private AdapterView.OnItemClickListener xlistviewOnItemClickListener = new AdapterView.OnItemClickListener(){
    	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item is taken from parent.getAdapter() instead of mAdapter, so the position is
			// resolved against the adapter the list view reports, which may include headers.
			CmsListItem item = (CmsListItem) parent.getAdapter().getItem(position);
			int cid = item.getCid();
			
			CmsReadActivity.actionStart(getActivity(), cid);
		}
    };
}
