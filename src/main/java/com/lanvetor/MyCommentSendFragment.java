/*
 * Shows the comments the signed-in user has posted as a paged, pull-to-refresh list, and opens the
 * article behind a tapped row. onCreate asks for page one with a signed "comment.cms" request. The
 * response handler turns the records into CmsCommentItem rows in mComments, and reloadListView
 * binds them to the XListView and raises mPage while the server reports hasnext. Refresh and view
 * rebuilds set mPage back to 1, and a page 1 response replaces the list instead of appending to
 * it.
 */
package com.lanvetor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanvetor.application.BiaoApplication;
import com.lanvetor.bo.UserBo;
import com.lanvetor.datasource.MyCommentSendItemAdapter;
import com.lanvetor.dm.CmsCommentItem;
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

public class MyCommentSendFragment extends Fragment {
	
	private ViewHolder mViewHolder;
	/**
	 * The adapter works on this same list, so pages are merged into it in place.
	 */
	private ArrayList<CmsCommentItem> mComments;
	private MyCommentSendItemAdapter mAdapter;
	
	private UserBo mUserBo;
	
	/**
	 * The next page to request. It is set to 1 by refresh and view rebuilds, and raised by one
	 * after each page that reports hasnext; for example, after page 2 with hasnext true, load-more
	 * asks for page 3.
	 */
	private int mPage = 1;
	private boolean mHasNext = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mComments = new ArrayList<CmsCommentItem>();
		
		//BiaoApplication类分享的变量
		BiaoApplication app = (BiaoApplication) getActivity().getApplication();
		// Must be set before the first request, which reads uid and password from it.
		this.mUserBo = app.mUserBo;
		
		sendRequestWithHttpClient();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The layout is inflated again on each call, so all view references are replaced.
		mViewHolder = new ViewHolder();
		mViewHolder.mView = inflater.inflate(R.layout.mycomment_send_fragment, container, false);
		mViewHolder.mBlankView = mViewHolder.mView.findViewById(R.id.listview_blank);
		mViewHolder.loadingProgressBar = mViewHolder.mView.findViewById(R.id.loading_progress_bar);
		
		mViewHolder.xlistview = (XListView)mViewHolder.mView.findViewById(R.id.cms_comment_listview);
        // if true,load more will appear
		mViewHolder.xlistview.setPullLoadEnable(true);
		mViewHolder.xlistview.setXListViewListener(
			new XListView.IXListViewListener() {
				//refresh listview
				public void onRefresh() {
					// Page 1 makes the response handler clear the list, so a refresh replaces it.
					mPage = 1;
					sendRequestWithHttpClient();
				}
				
				//loading onpage
				public void onLoadMore() {
					// mPage was already moved on by reloadListView after the previous page.
					sendRequestWithHttpClient();
				}
			}
		);
		mViewHolder.xlistview.setOnItemClickListener(xlistviewOnItemClickListener);
		// A view built again after the list has loaded gets its rows from a fresh first page,
		// as the old adapter belongs to the old view.
		if (mAdapter != null) {
			mAdapter = null;
			mPage = 1;
			sendRequestWithHttpClient();
		}
		return mViewHolder.mView;
	}
	
	//列表点击事件
	private AdapterView.OnItemClickListener xlistviewOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter's item id is narrowed to int and opened as an article in
			// CmsReadActivity.
			int cid = (int) parent.getAdapter().getItemId(position);
			CmsReadActivity.actionStart(getActivity(), cid);
		}

	};

	/**
	 * Sends a signed GET built from a timestamp, a sign, a token and a wuser value made from the
	 * uid and password. error_code 0 merges the page; any other code shows the server's error_msg,
	 * and bad JSON shows the data_error text. onLoad ends the list's loading state on each path
	 * past the getActivity check.
	 */
	private void sendRequestWithHttpClient(){
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "comment.cms");
		String token = BuildToken.buildToken(t, "comment.cms");
		
		HashMap<String, String> userinfo = mUserBo.getUserInfo();
		// Both uid and password must be present in the user info map.
		String wuser = BuildToken.buildWuser(userinfo.get("uid").toString(), userinfo.get("password").toString());
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t",t);
		params.put("sign", sign);
		params.put("token", token);
		params.put("type", 0);
		params.put("uid", userinfo.get("uid").toString());
		params.put("wuser", wuser);
		params.put("page", mPage);

		AsyncHttp.get("c=comment&a=cms", params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { 
		    	// The answer may come after the user has left the screen.
		    	if (getActivity() == null) {
		    		return;
		    	}
		    	mViewHolder.loadingProgressBar.setVisibility(View.GONE);
		    	String response = new String(responseBody);
		    	try{
		    		JSONObject jsonObject = new JSONObject(response);
		    		int error_code = jsonObject.getInt("error_code");
		    		if(error_code == 0){
		    			//读取返回数据
		    			JSONArray data = jsonObject.getJSONArray("data");
		    			// hasnext is read before the rows, because reloadListView decides from it
		    			// whether to advance mPage.
		    			mHasNext = jsonObject.getBoolean("hasnext");
		    			// Rows are gathered here first, so a JSONException in any record leaves
		    			// mComments unchanged.
		    			ArrayList<CmsCommentItem> items = new ArrayList<CmsCommentItem>();
		    			for(int i=0; i<data.length(); i++){
		    				JSONObject record = data.getJSONObject(i);
		    				CmsCommentItem cItem = new CmsCommentItem();
		    				cItem.setId(record.getInt("id"));
		    				cItem.setCid(record.getInt("cid"));
		    				cItem.setAuthor(record.getString("author"));
		    				cItem.setAuthorAvatar(record.getString("author_avatar"));
		    				cItem.setComment(record.getString("comment"));
		    				cItem.setCommenttime(record.getString("commenttime"));
		    				cItem.setSubject(record.getString("subject"));
		    				
		    				cItem.setParentid(record.getInt("parentid"));
		    				// A record needs a parent object only when parentid is above 0; with
		    				// parentid 0 none is read.
		    				if(cItem.getParentid() > 0){
		    					JSONObject parent = record.getJSONObject("parent");
		    					CmsCommentItem parentItem = new CmsCommentItem();
		    					parentItem.setAuthor(parent.getString("author"));
		    					parentItem.setComment(parent.getString("comment"));
		    					cItem.setParent(parentItem);
		    				}
		    				
		    				items.add(cItem);
		    			}
		    			// Page 1 replaces the list, which covers both the first load and
		    			// pull-to-refresh. Later pages append to it, once the whole page is read.
		    			if (mPage == 1) {
							mComments.clear();
						}
		    			mComments.addAll(items);
		    			reloadListView();
		    		}else{
		    			// The list and mPage are left unchanged, so the next load-more asks for
		    			// the same page.
		    			String error_msg = jsonObject.getString("error_msg");
		    			Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
		    			onLoad();
		    		}
		    	}catch (JSONException e) {
		    		e.printStackTrace();
		    		Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
		    		onLoad();
		    	}
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		    	if (getActivity() == null) {
		    		return;
		    	}
		    	mViewHolder.loadingProgressBar.setVisibility(View.GONE);
		    	Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
		    	onLoad();
		    }
		});
	}
	
	/**
	 * The first call creates the adapter over mComments and makes the list visible, and later
	 * calls only notify it. mPage still holds the page just loaded until it is raised below.
	 */
	private void reloadListView(){
		if (mAdapter == null) {
			mAdapter = new MyCommentSendItemAdapter(getActivity(), mViewHolder.xlistview, mComments);
			mViewHolder.xlistview.setAdapter(mAdapter);
			mViewHolder.xlistview.setVisibility(View.VISIBLE);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		
		//如果获取的数据为0，显示新闻为空
		if(mPage == 1){
			// Only an empty page 1 shows the blank view; an empty later page leaves the rows
			// already shown alone.
			if(mComments.size() == 0){
				mViewHolder.mBlankView.setVisibility(View.VISIBLE);
			}else{
				mViewHolder.mBlankView.setVisibility(View.GONE);
			}
		}
		
		// Without more pages, load-more is switched off and mPage stays put until a refresh.
		if(mHasNext){
			mPage ++;
			mViewHolder.xlistview.setPullLoadEnable(true);
		}else{
			mViewHolder.xlistview.setPullLoadEnable(false);
		}
		onLoad();
	}
	/**
	 * 停止刷新和加载，并更新刷新时间
	*/
	private void onLoad() {
		// Both are stopped because the handlers don't know which gesture started the request. The
		// label then shows the current time, formatted like 03-07 14:05:09.
		mViewHolder.xlistview.stopRefresh();
		mViewHolder.xlistview.stopLoadMore();
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss",
				Locale.getDefault());
		String timestamp = dateFormat.format(now);
		mViewHolder.xlistview.setRefreshTime(timestamp);
	}
	
	/**
	 * References into the layout from the latest onCreateView, which network callbacks update.
	 */
	private class ViewHolder{
		public View mView;
		public View mBlankView;
		
		public View loadingProgressBar;
		public XListView xlistview;
	}
}
