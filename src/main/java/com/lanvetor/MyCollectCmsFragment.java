/*
 * Lists the articles the user has collected, fetched page by page from collect.list and shown in a
 * pull-to-refresh XListView. Each request is signed with a timestamp, a sign and a token, plus a
 * wuser value built from the stored uid and password. The rows of a reply replace the list on page
 * 1 and are appended on later pages, and reloadListView advances mPage when the server reports
 * more. The edit button toggles isEditing, which changes what a row tap does: it either opens the
 * article or asks to cancel that collection through collect.dorun, removing the row on success.
 */
package com.lanvetor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.application.BiaoApplication;
import com.lanvetor.bo.UserBo;
import com.lanvetor.datasource.MyCollectCmsItemAdapter;
import com.lanvetor.dm.CmsListItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.lanvetor.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectCmsFragment extends Fragment implements View.OnClickListener{
	private UserBo mUserBo;
	private ViewHolder mViewHolder;
	private MyCollectCmsItemAdapter mAdapter;
	/**
	 * Next page to request; it starts at 1, is reset to 1 on refresh and grows only after a page
	 * arrives with hasnext true.
	 */
	private int mPage = 1;
	private boolean mHasNext = false;
	private boolean isEditing;
	/**
	 * Set once a cancel is confirmed and cleared by either response, so doCollect ignores taps
	 * while a cancel is pending.
	 */
	boolean mCflag;//是否请求中标记
	/**
	 * Row index chosen in doCollect and read by doCollectWithHttp to find the item to cancel.
	 */
	int mPosition;
	/**
	 * Rows received so far, handed to the adapter when it is first built.
	 */
	private ArrayList<CmsListItem> cmslistdata;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cmslistdata = new ArrayList<CmsListItem>();
		
		BiaoApplication app = (BiaoApplication) this.getActivity().getApplication();
		mUserBo = app.mUserBo;
		
		// The first page is requested as soon as the fragment is created.
		sendRequestWithHttpClient();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mViewHolder = new ViewHolder();
		mViewHolder.mView = inflater.inflate(R.layout.mycollect_cms_fragment,container, false);
		mViewHolder.mBlankView = mViewHolder.mView.findViewById(R.id.listview_blank);
		mViewHolder.loadingProgressBar = mViewHolder.mView.findViewById(R.id.loading_progress_bar);
		mViewHolder.collect_edit = (TextView) mViewHolder.mView.findViewById(R.id.mycollect_edit);
		mViewHolder.collect_edit.setOnClickListener(this);
		mViewHolder.xlistview = (XListView) mViewHolder.mView.findViewById(R.id.mycollect_cms_listview);
		mViewHolder.xlistview.setPullLoadEnable(true);
		mViewHolder.xlistview.setXListViewListener(new XListView.IXListViewListener() {
		
			@Override
			public void onRefresh() {
				// Pull-to-refresh starts again from the first page, and the reply to that page
				// clears the old rows.
				mPage = 1;
				sendRequestWithHttpClient();
			}
			
			@Override
			public void onLoadMore() {
				// Load-more asks for mPage, which reloadListView has already moved past the last
				// page received.
				sendRequestWithHttpClient();
			}
		});
		mViewHolder.xlistview.setOnItemClickListener(xlistviewOnItemClickListener);

		// A view built again after the list has loaded gets its rows from a fresh first page,
		// as the old adapter belongs to the old view.
		if (mAdapter != null) {
			mAdapter = null;
			isEditing = false;
			mPage = 1;
			sendRequestWithHttpClient();
		}
		return mViewHolder.mView;
	}
	
	private void sendRequestWithHttpClient() {
		// The timestamp, sign and token all come from the same t and method name, so they are
		// built together for each request.
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "collect.list");
		String token = BuildToken.buildToken(t, "collect.list");
		HashMap<String, String> userinfo = mUserBo.getUserInfo();
		// A stored user is required here, because a missing uid or password makes toString throw.
		String wuser = BuildToken.buildWuser(userinfo.get("uid").toString(), userinfo.get("password").toString());
		RequestParams params = new RequestParams();
		params.put("os", 1);
		params.put("t", t);
		params.put("sign", sign);
		params.put("token", token);
		params.put("type", 2);
		params.put("uid", userinfo.get("uid").toString());
		params.put("wuser", wuser);
		// page is the only parameter that changes between load-more calls.
		params.put("page", mPage);
		
		AsyncHttp.get("c=collect&a=list", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// The answer may come after the user has left the screen.
					if (getActivity() == null) {
						return;
					}
					mViewHolder.loadingProgressBar.setVisibility(View.GONE);
					String response = new String(responseBody);
					try{
						JSONObject jsonObject = new JSONObject(response);
						int error_code = jsonObject.getInt("error_code");
						// An error_code of 0 marks success; any other code shows the server's
						// error_msg and only stops the loading indicators.
						if (error_code == 0) {
							JSONArray data = jsonObject.getJSONArray("data");
							// hasnext is read before the rows, so a reply that lacks it goes to
							// the JSONException branch and none of its rows are used.
							mHasNext = jsonObject.getBoolean("hasnext");
							
							ArrayList<CmsListItem> items = new ArrayList<CmsListItem>();
							// A page with three rows builds three items, but a missing field in
							// any row throws, and then the whole page is dropped.
							for(int i=0;i<data.length();i++){
								JSONObject list = data.getJSONObject(i);
								CmsListItem item = new CmsListItem();
								item.setCid(list.getInt("cid"));
								item.setPostimg(list.getString("postimg"));
								item.setSubject(list.getString("subject"));
								item.setPostdate(list.getString("postdate"));
								item.setClicks(list.getString("clicks"));
								items.add(item);
							}
							// Only a first-page result replaces the list; later pages append. The list
							// changes only once the whole page has been read.
							if (mPage == 1)
								cmslistdata.clear();
							cmslistdata.addAll(items);
							reloadListView();
						}
						else {
							String error_msg = jsonObject.getString("error_msg");
							Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
							onLoad();
						}
					}catch(JSONException e){
						e.printStackTrace();
						// Malformed JSON shows the data error text and stops the loading
						// indicators without touching the list.
						Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
						onLoad();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if (getActivity() == null) {
						return;
					}
					mViewHolder.loadingProgressBar.setVisibility(View.GONE);
					Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
					onLoad();
				}
				
		});
		
	}
	
	private void reloadListView() {
		if (mAdapter == null) {
			// The adapter is created on the first successful load after the view is built, and
			// until then the edit button does nothing.
			mAdapter = new MyCollectCmsItemAdapter(getActivity(),mViewHolder.xlistview,cmslistdata);
			mViewHolder.xlistview.setAdapter(mAdapter);
		}
		else {
			mAdapter.notifyDataSetChanged();
		}
		
		// The blank view is decided only for the first page, so an empty later page leaves the
		// earlier rows in view.
		if (mPage == 1) {
			if (cmslistdata.size() == 0) {
				mViewHolder.mBlankView.setVisibility(View.VISIBLE);
			}
			else {
				mViewHolder.mBlankView.setVisibility(View.GONE);
			}
		}
		
		// If page 1 arrives with hasnext true, mPage becomes 2 and the next load-more asks for
		// page 2; with hasnext false, load-more is turned off and mPage stays as it is.
		if (mHasNext) {
			mPage++;
			mViewHolder.xlistview.setPullLoadEnable(true);
		}
		else {
			mViewHolder.xlistview.setPullLoadEnable(false);
		}
		onLoad();
	}
	
	/**
	 * Ends both the refresh and the load-more animation, whichever is running, and stamps the
	 * header with the local time as month-day hour:minute:second.
	 */
	private void onLoad(){
		mViewHolder.xlistview.stopRefresh();
		mViewHolder.xlistview.stopLoadMore();
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MM-dd HH:mm:ss", Locale.getDefault());
		String timestamp = dateFormat.format(now);
		mViewHolder.xlistview.setRefreshTime(timestamp);
	}
	
	private AdapterView.OnItemClickListener xlistviewOnItemClickListener = new AdapterView.OnItemClickListener() {  
        @Override  
        public void onItemClick(AdapterView<?> parent, View view, int position,  
                long id) {  
        	if (!isEditing) {
        		// Outside edit mode, a tap opens the article by its cid.
        		CmsListItem item = (CmsListItem)parent.getAdapter().getItem(position);
        		int cid = item.getCid();
        		CmsReadActivity.actionStart(MyCollectCmsFragment.this.getActivity(), cid);
        	}
        	else {
        		// In edit mode, the adapter's item id is used as the index into cmslistdata for
        		// the row to cancel.
        		int pos = (int) parent.getAdapter().getItemId(position);
        		doCollect(pos);
        	}
        } 
    };
    
    private class ViewHolder {
		public XListView xlistview;
		public View mView;
		public View mBlankView;
		public View loadingProgressBar;
		public TextView collect_edit;
	}
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mycollect_edit:
				if (mAdapter != null) {
					if (isEditing) {
						isEditing = false;
						mViewHolder.collect_edit.setText(getResources().getString(R.string.collect_edit));
					}
					else {
						isEditing = true;
						mViewHolder.collect_edit.setText(getResources().getString(R.string.collect_edit_cancel));
					}
					// The new mode is passed to the adapter; before the first load there is no
					// adapter, and neither the flag nor the label changes.
					mAdapter.notifyEditChanged(isEditing);
				}
				
				break;
			default:
				break;
		}
		
	}
    
    public void doCollect(int position)
  	{
  		// While a cancel request is pending, further taps open no dialog.
  		if(!mCflag){
  			mPosition = position;
  			AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
  			alert
  			.setMessage(R.string.do_cancel_collect)
  	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int which) {
  					// The flag is set before sending, so a second confirm cannot start another
  					// request until a response arrives.
  					mCflag = true;
  					doCollectWithHttp();
                 }
             })
  	        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                 }
             });
  			
  			alert.create().show();
  		}
  	}
  	
  	private void doCollectWithHttp()
  	{
  		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "collect.dorun");
		String token = BuildToken.buildToken(t, "collect.dorun");
		String uid = mUserBo.getUserInfo().get("uid");
		String password = mUserBo.getUserInfo().get("password");
		String wuser = BuildToken.buildWuser(uid, password);
		
		RequestParams params = new RequestParams();
  		params.put("os", 1);
  		params.put("t", t);
  		params.put("sign",sign);
  		params.put("token",token);
  		params.put("uid", uid);
  		params.put("wuser",wuser);
  		params.put("type", 2);
  		Log.d("mPosition", String.valueOf(mPosition));
  		// The row is read when the request is sent, so the cid sent and the object removed later
  		// are the same item.
  		final CmsListItem item = cmslistdata.get(mPosition);
  		params.put("fromid", item.getCid());
  		params.put("do", "cancel");
  		
  		AsyncHttp.post("c=collect&a=dorun", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (getActivity() == null) {
					return;
				}
				// The flag is cleared before parsing, so after a malformed reply the user can try
				// the cancel again.
				mCflag = false;
				String response = new String(responseBody);
				try{
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code != 0) {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
					}
					else {
						// The row is removed locally without refetching, so the indices of later
						// rows shift down by one. A refresh meanwhile has replaced the rows, and
						// then nothing is removed.
						cmslistdata.remove(item);
						mAdapter.notifyDataSetChanged();
						Toast.makeText(getActivity(), "取消收藏成功", Toast.LENGTH_SHORT).show();
					}
						
				}catch(JSONException e){
					Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (getActivity() == null) {
					return;
				}
				mCflag = false;
				Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
			}
		});
  	}

}
