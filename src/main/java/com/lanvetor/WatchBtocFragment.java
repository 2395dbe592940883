/*
 * Lists the B2C shop offers for one watch in a pull-to-refresh XListView, fetched page by page
 * from the server. The WatchItem arrives through the fragment arguments. onCreateView builds the
 * views and requests page 1. The list listener asks for page 1 again on refresh, or for the
 * current mPage on load-more. Each response is parsed into BtocProItem objects in mPriceData; page
 * 1 clears the list and installs a new adapter, while later pages only notify the adapter. Tapping
 * an item opens its eurl in a viewing app.
 */
package com.lanvetor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanvetor.datasource.BtocProItemAdapter;
import com.lanvetor.dm.BtocProItem;
import com.lanvetor.dm.WatchItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.lanvetor.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchBtocFragment extends Fragment {
	private ViewHolder mViewHolder;
	
	private WatchItem mData;
	/**
	 * This list is handed to the adapter, so for later pages appending items and then notifying
	 * the adapter is enough.
	 */
	private ArrayList<BtocProItem> mPriceData;
	private BtocProItemAdapter mAdapter;
	
	/**
	 * This is the next page to request. It resets to 1 on refresh and when the view is made anew,
	 * and advances only after a successful response that reports hasnext.
	 */
	private int mPage = 1;
	/**
	 * Set from the last successful response's hasnext; it decides whether mPage advances and
	 * whether pull-to-load stays enabled.
	 */
	private boolean mHasNext = false;

	DisplayImageOptions imageOptions;
	
	/**
	 * The system uses this constructor when it recreates the fragment; the watch data then comes
	 * back from the saved arguments.
	 */
	public WatchBtocFragment(){
		
	}
	
	/**
	 * Stores the watch in the arguments rather than in a field, so the data survives recreation;
	 * onCreate reads it back.
	 */
	public WatchBtocFragment(WatchItem data){
		Bundle bl=new Bundle();
		bl.putSerializable("watchItem", data);
		setArguments(bl);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same placeholder drawable shows while an image loads and when loading fails. Images
		// are cached on disk and decoded as RGB_565, which uses two bytes per pixel.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_loadbg)
		.showImageOnFail(R.drawable.image_loadbg)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		mPriceData = new ArrayList<BtocProItem>();

		// Requires arguments holding "watchItem", as the WatchItem constructor sets them.
		mData = (WatchItem) getArguments().getSerializable("watchItem");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mViewHolder = new ViewHolder();
		
		mViewHolder.mView = inflater.inflate(R.layout.watch_btoc_fragment,
				container, false);

		initViews();
		// A new view has no adapter yet, so it loads from page 1.
		mPage = 1;
		getPriceWithHttpClient();
		
		return mViewHolder.mView;
	}

	public void initViews() {
		mViewHolder.xlistview = (XListView) mViewHolder.mView.findViewById(R.id.btoc_listview);
		mViewHolder.mBlankView = mViewHolder.mView.findViewById(R.id.btoc_listview_blank);
		mViewHolder.loadingProgressBar = mViewHolder.mView.findViewById(R.id.loading_progress_bar);
		
		// Enabled at first; each successful response then turns it on or off according to hasnext.
		mViewHolder.xlistview.setPullLoadEnable(true);

		mViewHolder.xlistview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				mPage = 1;
				getPriceWithHttpClient();
			}
			
			@Override
			public void onLoadMore() {
				// No reset here, because after a success that reported hasnext, mPage already
				// points at the next page.
				getPriceWithHttpClient();
			}
		});
		
		mViewHolder.xlistview.setOnItemClickListener(xlistviewOnItemClickListener);
	}
	
	private AdapterView.OnItemClickListener xlistviewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BtocProItem item = (BtocProItem) parent.getAdapter().getItem(position);
			
			String url = item.getEurl();
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			getActivity().startActivity(intent);
		}
	};
	
	private void getPriceWithHttpClient() {
		// The sign is built from this timestamp and the action name "btoc.product", so the same t
		// must be sent with it.
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "btoc.product");
		
		RequestParams params = new RequestParams();
		params.put("os", 1);
		params.put("t", t);
		params.put("sign", sign);
		params.put("page", mPage);

		params.put("pid", mData.getPid());
		// Captures this request's page so the callback can tell whether the response is stale.
		final int page = mPage;
		
		AsyncHttp.get("c=btoc&a=product", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Nothing to show once the fragment has left its activity, or once a refresh has
				// asked for another page since this request.
				if (getActivity() == null || page != mPage) {
					return;
				}
				mViewHolder.loadingProgressBar.setVisibility(View.GONE);
				
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					
					if(error_code == 0){
						if(mPage==1){
							mPriceData.clear();
						}
						
						JSONArray data = jsonObject.getJSONArray("data");
						mHasNext = jsonObject.getBoolean("hasnext");
						JSONObject record;
						for (int i = 0; i < data.length(); i++) {
							record = data.getJSONObject(i);
	
							BtocProItem item = new BtocProItem();

							item.setPid(record.getInt("pid"));
							item.setDiscount(record.getDouble("discount"));

							item.setEprice(record.getString("eprice"));
							item.setEurl(record.getString("eurl"));
							item.setSaler(record.getString("saler"));
							item.setSalerurl(record.getString("salerurl"));
							item.setWebsite(record.getString("website"));
							item.setWebsitelogo(record.getString("websitelogo"));
							item.setWebsiteurl(record.getString("websiteurl"));
							
							mPriceData.add(item);
						}

						// Only page 1 builds a new adapter and updates the blank view, so an empty
						// later page leaves the blank view unchanged.
						if(mPage > 1){
							mAdapter.notifyDataSetChanged();
						}else{
							mAdapter = new BtocProItemAdapter(getActivity(), mViewHolder.xlistview,
									mPriceData, imageOptions);
							mViewHolder.xlistview.setAdapter(mAdapter);

							if(mPriceData.size() == 0){
								mViewHolder.mBlankView.setVisibility(View.VISIBLE);
							}else{
								mViewHolder.mBlankView.setVisibility(View.GONE);
							}
						}
						
						// For example, page 1 with hasnext true moves mPage to 2 and keeps
						// pull-to-load on; page 2 with hasnext false leaves mPage at 2 and turns
						// pull-to-load off.
						if(mHasNext){
							mPage += 1;
							mViewHolder.xlistview.setPullLoadEnable(true);
						}else{
							mViewHolder.xlistview.setPullLoadEnable(false);
						}
						
						onLoad();
					}else{
						// A non-zero error_code shows the server's message and leaves the list as
						// it was.
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
						onLoad();
					}
				} catch (JSONException e) {
					// A missing key or a malformed body lands here and shows a generic data error.
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
					onLoad();
				} 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Unlike onSuccess, this path does not compare pages; it only stops when the
				// fragment has left its activity.
				if (getActivity() == null) {
					return;
				}
				mViewHolder.loadingProgressBar.setVisibility(View.GONE);
				onLoad();
				
				Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Every finished response path calls this to stop both the refresh header and the load-more
	 * footer, and to stamp the refresh time as "MM-dd HH:mm:ss" in the default locale and time
	 * zone.
	 */
	private void onLoad(){
		mViewHolder.xlistview.stopRefresh();
		mViewHolder.xlistview.stopLoadMore();
		
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

		String timestamp = dateFormat.format(now);

		mViewHolder.xlistview.setRefreshTime(timestamp);
	}

	/**
	 * Holds views from watch_btoc_fragment; they are filled in onCreateView and initViews.
	 */
	private class ViewHolder{
		public View mView;
		public View mBlankView;
		
		public XListView xlistview;
		public View loadingProgressBar;
	}
}
