/*
 * Shows a grid of the sub-series under one brand, whose id comes from the fragment arguments. Each
 * time the view is created, a signed GET request fetches the series list. On success the JSON rows
 * fill a shared item list that backs a new grid adapter. Tapping a cell opens the series screen
 * for that item's id. Server errors, bad JSON, network failure and a missing brand id are each
 * reported with a short toast.
 */
package com.lanvetor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.lanvetor.datasource.BrandChannelSeriesAdapter;
import com.lanvetor.dm.BrandsItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandChannelSeriesFragment extends Fragment{

	/**
	 * Read from the arguments in onCreate, so it is 0 when no "brandid" was stored, and 0 stops
	 * the request in sendRequestWithHttpClient.
	 */
	private int mBrandid;
	/**
	 * Created once per fragment instance and handed to each new adapter, so every successful load
	 * refills this same list.
	 */
	private ArrayList<BrandsItem> mData;
	private ViewHolder mViewHolder;
	private BrandChannelSeriesAdapter mAdapter;
	
	
	/**
	 * Holds the views of the most recent onCreateView, which the asynchronous callbacks update
	 * when the response arrives.
	 */
	private class ViewHolder{
		public View loadingProgressBar;
		public View blankView;
        public GridView gridView;
	}
	
	public BrandChannelSeriesFragment() {
		super();
	}
	
	/**
	 * The id goes into the arguments bundle rather than a field, because Android re-creates
	 * fragments through the no-argument constructor and restores only the arguments.
	 */
	public BrandChannelSeriesFragment(int brandid) {
		super();
		Bundle bundle = new Bundle();
		bundle.putInt("brandid", brandid);
		this.setArguments(bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mData = new ArrayList<BrandsItem>();
		mBrandid = getArguments().getInt("brandid", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View brandsLayout = inflater.inflate(R.layout.brand_channel_series_fragment, container, false);
		mViewHolder = new ViewHolder();
		mViewHolder.blankView = brandsLayout.findViewById(R.id.series_listview_blank);
		mViewHolder.loadingProgressBar = brandsLayout.findViewById(R.id.loading_progress_bar);
		mViewHolder.gridView = (GridView) brandsLayout.findViewById(R.id.brand_channel_series_gridview);
		mViewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				BrandsItem item = (BrandsItem) parent.getAdapter().getItem(position);
				// The value stored by setBrandid is the row's "bsid", so this is a series id, not
				// the brand id.
				int seriesid = item.getBrandid();
				SeriesChannelActivity.actionStart(BrandChannelSeriesFragment.this.getActivity(), seriesid);
			}
		});

		// Runs on every view creation, so returning to this fragment reloads the list.
		sendRequestWithHttpClient();
		return brandsLayout;
	}
	
	private void sendRequestWithHttpClient() {
		int os = 1;
		long t = BuildToken.buildTimestamp();
    	// The sign is built from the same timestamp t that is sent with it, so both must come from
    	// this single call.
    	String sign = BuildToken.buildSign(t, "brand.sub");
    	RequestParams params = new RequestParams();
    	params.put("os", os);
    	params.put("t", t);
    	params.put("sign", sign);
    	// Only positive ids are requested, so the default of 0 leads to the error toast below.
    	if (mBrandid > 0) {
    		params.put("pid", mBrandid);
			AsyncHttp.get("c=brand&a=sub", params, new AsyncHttpResponseHandler() {
				@Override
	            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	    			// The response can arrive after the fragment is detached, and the toast and
	    			// resource calls below need an attached activity.
	    			if (getActivity() == null) {
	    				return;
	    			}
	    			mViewHolder.loadingProgressBar.setVisibility(View.GONE);
	                // Decodes the bytes with the platform default charset.
	                String response = new String(responseBody);  
	        		try {
	        			JSONObject jsonObject = new JSONObject(response);
		    			// A missing key or a non-numeric value throws JSONException and ends in
		    			// the data_error toast.
		    			int error_code = jsonObject.getInt("error_code");
		    			if (error_code == 0) {
		    				JSONArray data = jsonObject.getJSONArray("data");
		    				// onCreateView loads the list again each time the view is made again,
		    				// so the items of an earlier load are dropped first.
		    				mData.clear();
		        			for (int i=0;i<data.length();i++) {
		        				JSONObject list = data.getJSONObject(i);
		        				BrandsItem item = new BrandsItem();
		        				item.setBrandid(list.getInt("bsid"));
		        				item.setBimg(list.getString("bimg"));
		        				item.setBsname(list.getString("bsname"));
		        				item.setHassub(list.getInt("hassub"));
		        				mData.add(item);
		        			}
		        			// A new adapter is attached on each success because the grid may
		        			// belong to a newly inflated view.
		        			mAdapter = new BrandChannelSeriesAdapter(BrandChannelSeriesFragment.this.getActivity(), mViewHolder.gridView, mData);
		        			mViewHolder.gridView.setAdapter(mAdapter);
		        			// The blank view is only ever made visible here, never hidden again.
		        			if (mData.size() == 0) {
		        				mViewHolder.blankView.setVisibility(View.VISIBLE);
		        			}
		    			} else {
		    				String error_msg = jsonObject.getString("error_msg");
		    	    		Toast.makeText(BrandChannelSeriesFragment.this.getActivity(), error_msg, Toast.LENGTH_SHORT).show();
		    			}
	        		} catch (JSONException e) {
	        			Toast.makeText(BrandChannelSeriesFragment.this.getActivity(), BrandChannelSeriesFragment.this.getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
	        		}
	            }
	            @Override
	            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	    			if (getActivity() == null) {
	    				return;
	    			}
	    			// The progress bar is hidden before the toast, so the spinner stops on both
	    			// success and failure.
	    			mViewHolder.loadingProgressBar.setVisibility(View.GONE);
	    			Toast.makeText(BrandChannelSeriesFragment.this.getActivity(), BrandChannelSeriesFragment.this.getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
	            }
	        });
    	} else {
    		Toast.makeText(this.getActivity(), this.getResources().getString(R.string.error_brandid), Toast.LENGTH_SHORT).show();
    	}

	}

}
