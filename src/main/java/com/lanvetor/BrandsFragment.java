/*
 * Shows a list of brands with a letter index sidebar, loaded from a local LitePal cache when a
 * cache row exists and otherwise from a signed HTTP request. onCreate starts loading, and
 * onCreateView builds the ViewHolder that the load callbacks fill in, so callbacks that touch
 * views first check getActivity(). After cached rows are shown, a queued message compares the
 * stored expiry (epoch seconds) with the current time and refetches over HTTP once it has passed.
 * An HTTP result is sorted, shown, and written back to the cache with a new one-day expiry.
 * mBrandsData and mLetters are shared by the adapter, the sidebar and the worker threads.
 */
package com.lanvetor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.datasource.BrandsItemAdapter;
import com.lanvetor.datasource.BrandsSideBar;
import com.lanvetor.dm.BrandsItem;
import com.lanvetor.litepal.DbBrandList;
import com.lanvetor.litepal.DbCache;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.lanvetor.utility.PinyinComparator;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BrandsFragment extends Fragment {
	private ViewHolder mViewHolder;
	private BrandsItemAdapter mAdapter;
	private PinyinComparator pinyinComparator;
	/**
	 * Result of the cache_key lookup made in getBrands; an empty list means no cache row exists
	 * yet. The handler and updateCache later read the expiry of element 0 from this snapshot, not
	 * from a fresh query.
	 */
	private List<DbCache> mDbCache;
	/**
	 * One first letter per brand, in the same order as the loaded items; this list is handed to
	 * the sidebar as its index.
	 */
	private ArrayList<String> mLetters;
	private ArrayList<BrandsItem> mBrandsData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pinyinComparator = new PinyinComparator();
		mLetters = new ArrayList<String>();
		mBrandsData = new ArrayList<BrandsItem>();
		
		// Loading starts here, before any view exists; results reach the UI through the ViewHolder
		// created in onCreateView.
		getBrands();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mViewHolder = new ViewHolder();
		mViewHolder.mView = inflater.inflate(R.layout.brands_fragment, container, false);
		mViewHolder.brands_framelayout = (FrameLayout)mViewHolder.mView.findViewById(R.id.brands_framelayout);
		mViewHolder.mLoadingProgressBar = mViewHolder.mView.findViewById(R.id.loading_progress_bar); 
		mViewHolder.mListView = (ListView)mViewHolder.mView.findViewById(R.id.brands_listview);
		mViewHolder.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item id is used as the brand id and narrowed to int before being
				// passed on.
				int brandid = (int) parent.getAdapter().getItemId(position);
				BrandChannelActivity.actionStart(getActivity(), brandid, 0, 0);
			}
        });
		
		return mViewHolder.mView;
	}
	
	protected void getBrands() {
		// Only the row whose key is "brand_list_0" marks the brand cache; whether it exists
		// decides which load path runs.
		mDbCache = DataSupport.where("cache_key = ?", "brand_list_0").find(DbCache.class);
		if (mDbCache.size() > 0) {
			getBrandsWithSqlite();
		} else {
			getBrandsWithHttpClient();
		}
	}

	/**
	 * Reads the database off the main thread; the adapter and sidebar are set up on the main thread
	 * through handlerSqlite, unless the fragment has left its activity by then.
	 */
	private void getBrandsWithSqlite() {
		new Thread(new Runnable() {
        	@Override
			public void run() {
        		// Cached rows are used in the order findAll returns them and are not re-sorted
        		// here, unlike the HTTP path.
        		List<DbBrandList> brandcache = DataSupport.findAll(DbBrandList.class);
        		
        		mBrandsData.clear();
        		mLetters.clear();
        		for (int i = 0; i < brandcache.size(); i++) {
            		DbBrandList dbList = brandcache.get(i);
            		BrandsItem item = new BrandsItem();
            		item.setBrandid(dbList.getBsid());
            		item.setBsname(dbList.getBsname());
            		item.setBsenname(dbList.getBsenname());
            		item.setBimg(dbList.getBimg());
            		item.setFirstLetter(dbList.getFirstletter());
            		mBrandsData.add(item);
            		mLetters.add(item.getFirstLetter());
            	}
        		
        		// Posting the runnable before sending message 1 puts both on the same queue in
        		// that order, so the cached list is shown before the expiry check can start a
        		// network refresh.
        		handlerSqlite.post(new Runnable() {
        			@Override
					public void run() {
        				// The worker thread may finish after the fragment has left its activity;
        				// returning here avoids touching views or building an adapter without a
        				// context.
        				if (getActivity() == null) {
        					return;
        				}
        				mViewHolder.mLoadingProgressBar.setVisibility(View.GONE);
        				mAdapter = new BrandsItemAdapter(getActivity(), mViewHolder.mListView, mBrandsData);
        				mViewHolder.mListView.setAdapter(mAdapter);
        				
        				ShowSideBar();
        			}
        		});
        		
        		Message m = new Message();
				m.what = 1;
				handlerSqlite.sendMessage(m);
            }
        }).start(); 
	}
	
	/**
	 * Created when the fragment is constructed, so it runs on that thread's looper. Message 1 is
	 * the only case handled; it is sent after cached data have been displayed.
	 */
	Handler handlerSqlite = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			long now;
			switch (msg.what) {
				case 1:
					now = System.currentTimeMillis()/1000;
					// Expiry is stored as epoch seconds. If it is 1,086,400 and now is 1,090,000,
					// the cache is stale and fresh data are requested; otherwise the cached list
					// stays.
					if(now > mDbCache.get(0).getCache_expire()) {	
						getBrandsWithHttpClient();
					}
					break;
				default:
					break;    				
			}
		}
    };
    
	private void getBrandsWithHttpClient() {
		int os = 1;
        long t = BuildToken.buildTimestamp();
        // The signature is built from the same timestamp sent as "t", together with the action
        // name "brand.list", so both values must come from this one call.
        String sign = BuildToken.buildSign(t, "brand.list");
        RequestParams params = new RequestParams();
        params.put("os", os);
        params.put("t", t);
        params.put("sign", sign);
        AsyncHttp.get("c=brand&a=list", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	if (getActivity() == null) {
            		return;
            	}
            	mViewHolder.mLoadingProgressBar.setVisibility(View.GONE); 
	        	// The body is decoded with the platform default charset before being parsed as
	        	// JSON.
	        	String response = new String(responseBody);
	        	try {
	                JSONObject jsonObject = new JSONObject(response);
	                int error_code = jsonObject.getInt("error_code");
	                // Any nonzero error_code shows the server's message and leaves the list and
	                // the cache unchanged.
	                if (error_code != 0) {
	                	String error_msg = jsonObject.getString("error_msg");
	                	Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
	                	
	                	return;
	                }
	                
	                JSONArray brands = jsonObject.getJSONArray("data");
	                mBrandsData = filledData(brands);
	                // Only the HTTP path sorts, using PinyinComparator; mLetters keeps the order
	                // items had in the response.
	                Collections.sort(mBrandsData, pinyinComparator);
	                mAdapter = new BrandsItemAdapter(getActivity(), mViewHolder.mListView, mBrandsData);
	                mViewHolder.mListView.setAdapter(mAdapter);
	                
	                ShowSideBar();
	                
	                // With no cache row, a new one is written. Otherwise updateCache rewrites the
	                // rows, but only if the stored expiry has passed.
	                if (mDbCache.size() == 0) {
	                	saveCache(mBrandsData);
	                } else {
	                	updateCache(mBrandsData);
	                }
	            } catch (JSONException e) {
	            	Toast.makeText(BrandsFragment.this.getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_LONG).show();
	            }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when query fails
            	if (getActivity() == null) {
            		return;
            	}
            	mViewHolder.mLoadingProgressBar.setVisibility(View.GONE);
        		Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_LONG).show();
            }
        });
	}
	
	protected void saveCache(final ArrayList<BrandsItem> itemList) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				List<DbBrandList> l = new ArrayList<DbBrandList>();
				for (int i = 0; i < itemList.size(); i++) {
					BrandsItem item = itemList.get(i);
					DbBrandList dbList = new DbBrandList();
					dbList.setBsid(item.getBrandid());
					dbList.setBsname(item.getBsname());
					dbList.setBsenname(item.getBsenname());
					dbList.setBimg(item.getBimg());
					dbList.setFirstletter(item.getFirstLetter());
					l.add(dbList);
				}
				DataSupport.saveAll(l);
				
				DbCache dbCache = new DbCache();
				dbCache.setCache_key("brand_list_0");
				// The new expiry is one day (86,400 s) after now. With now = 1,000,000 it becomes
				// 1,086,400, cast to int.
				dbCache.setCache_expire((int)(System.currentTimeMillis()/1000 + 86400L)); 
				dbCache.save();
			}
		}).start();
	}
	
	protected void updateCache(final ArrayList<BrandsItem> itemList) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				long now = System.currentTimeMillis()/1000;
				
				// The expiry is checked again against the snapshot taken in getBrands; if it has
				// not passed, nothing is written.
				if(now > mDbCache.get(0).getCache_expire()) {	
					// Old rows are removed first so the new list replaces them instead of being
					// added alongside them.
					DataSupport.deleteAll(DbBrandList.class);
					
					List<DbBrandList> l = new ArrayList<DbBrandList>();
					for (int i = 0; i < itemList.size(); i++) {
						BrandsItem item = itemList.get(i);
						DbBrandList dbList = new DbBrandList();
						dbList.setBsid(item.getBrandid());
						dbList.setBsname(item.getBsname());
						dbList.setBsenname(item.getBsenname());
						dbList.setBimg(item.getBimg());
						dbList.setFirstletter(item.getFirstLetter());
						l.add(dbList);
					}
					DataSupport.saveAll(l);
					
					DbCache dbCache = new DbCache();
					dbCache.setCache_expire((int)(System.currentTimeMillis()/1000 + 86400L));
					// No new cache row is created; only rows keyed "brand_list_0" receive the new
					// expiry.
					dbCache.updateAll("cache_key = ?", "brand_list_0");
				}
			}
		}).start();
	}
	
	private void ShowSideBar() {
		// Converts dp to pixels for this screen. At a density of 2.0, 10 dp becomes 20 px and 30
		// dp becomes 60 px.
		int dp10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		int dp30 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

        // ShowSideBar can run twice, once for cached data and again after an HTTP refresh.
        // Removing the previous bar first keeps a single bar in the layout.
        mViewHolder.brands_framelayout.removeView(mViewHolder.mSideBar);
        mViewHolder.mSideBar = new BrandsSideBar(getActivity(), mLetters);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp30, ViewGroup.LayoutParams.MATCH_PARENT); 
		lp.gravity = Gravity.RIGHT;
		mViewHolder.mSideBar.setLayoutParams(lp);
		mViewHolder.mSideBar.setPadding(dp10, 0, dp10, 0);
		
		// The sidebar is given the layout's dialog TextView, which it can use to show the letter
		// being touched.
		mViewHolder.mDialog = (TextView)mViewHolder.mView.findViewById(R.id.brands_dialog);
        mViewHolder.mSideBar.setTextView(mViewHolder.mDialog);
        //设置右侧触摸监听
        mViewHolder.mSideBar.setOnTouchingLetterChangedListener(new BrandsSideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = mAdapter.getPositionForSection(s.charAt(0));
                // getPositionForSection returns -1 when no brand starts with the touched letter;
                // in that case the list is left where it is.
                if (position != -1) {
                	mViewHolder.mListView.setSelection(position);
                }

            }
        });
        mViewHolder.mSideBar.setVisibility(View.VISIBLE);
        mViewHolder.brands_framelayout.addView(mViewHolder.mSideBar);
	}
	
	private ArrayList<BrandsItem> filledData(JSONArray data) {

		ArrayList<BrandsItem> sortList = new ArrayList<BrandsItem>();
		try {
			mLetters.clear();
			for (int i = 0; i < data.length(); i++) {
				JSONObject record = data.getJSONObject(i);
				
				BrandsItem item = new BrandsItem();
				// The letter is upper-cased and kept only if it is exactly one character from A to
				// Z. "b" becomes "B", while "3" or "ab" falls back to "★".
				String firstletter = record.getString("firstletter").toUpperCase();
				if (firstletter.matches("[A-Z]")) {
					item.setFirstLetter(firstletter);     
				} else {
					item.setFirstLetter("★"); 
				}
				
				item.setBrandid(record.getInt("bsid"));
				item.setBsname(record.getString("bsname"));
				item.setBsenname(record.getString("bsenname"));
				item.setBimg(record.getString("bimg"));
				sortList.add(item);
				
				mLetters.add(item.getFirstLetter());
			}
			
			return sortList;
		} catch (JSONException e) {
			Toast.makeText(getActivity(), "品牌数据错误!", Toast.LENGTH_SHORT).show();
		}
		
		return sortList;
	}

	/**
	 * Holds the views found in onCreateView. mSideBar stays null until ShowSideBar first creates
	 * it.
	 */
	private class ViewHolder {
		private View mView;
		private ListView mListView;
		private FrameLayout brands_framelayout;
		private TextView mDialog;
		private BrandsSideBar mSideBar;
		private View mLoadingProgressBar;
	}
}
