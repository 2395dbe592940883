/*
 * Shows the comments other users have made on the signed-in user's posts as a paged,
 * pull-to-refresh list, and lets the user reply to one of them from a popup at the bottom of the
 * screen. onCreate takes the user from the application, builds the popup and asks for page one.
 * sendRequestWithHttpClient turns each page into CmsCommentItem rows in mComments, and
 * reloadListView binds those rows to the XListView and moves mPage on while the server reports
 * more pages. A row's reply button stores that comment's ids and opens the popup. The send button
 * then posts the typed text through sendCommentWithHttp, and isCommenting blocks a second post
 * while one is pending.
 */
package com.lanvetor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.application.BiaoApplication;
import com.lanvetor.bo.UserBo;
import com.lanvetor.datasource.MyCommentReceiveItemAdapter;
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

public class MyCommentReceiveFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Holds the views of the layout from the latest onCreateView, so network callbacks update
	 * whichever view is current.
	 */
	private ViewHolder mViewHolder;
	/**
	 * The adapter gets this same list object, so pages are merged into it in place with clear and
	 * addAll rather than by assigning a new list.
	 */
	private ArrayList<CmsCommentItem> mComments;
	private MyCommentReceiveItemAdapter mAdapter;
	/**
	 * One instance is shared by every row through the adapter; it records which comment the next
	 * post replies to.
	 */
	private MyCommentReceiveFragment.OnCommentReplyBtnClickListener mReplyListener;
	
	private UserBo mUserBo;
	
	/**
	 * The page the next list request asks for. Refresh and view rebuilds set it to 1, and
	 * reloadListView adds one after each page that reports hasnext; for example, after page 1 with
	 * hasnext true, load-more asks for page 2.
	 */
	private int mPage = 1;
	private boolean mHasNext = false;
	/**
	 * True from the moment a reply is sent until its response or failure arrives.
	 */
	private boolean isCommenting = false;
	ProgressDialog mProgressDialog;
	
	//回复信息
	private int mReplyCid;
	/**
	 * Together with mReplyCid, this is set from the tapped comment: pid is that comment's id and
	 * cid is its cid, and both go into the reply request.
	 */
	private int mReplyPid;
	
	//popup视图相关
	private View mCommentPopupView;
    /**
     * Created on the first ShowCommentPopupWindow call and reused after that.
     */
    private PopupWindow mCommentPopupWindow;
	private TextView mCommentSend;
	private EditText mCommentEditText;
	/**
	 * Fade animations for popup_shadow, played when the popup opens and when it closes.
	 */
	private Animation hideAnim;
	private Animation showAnim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up state that outlives any one view, so a rebuilt view keeps the loaded list, the
		// popup and the user.
		super.onCreate(savedInstanceState);
		mComments = new ArrayList<CmsCommentItem>();
		mProgressDialog = new ProgressDialog(getActivity());
		mReplyListener = new OnCommentReplyBtnClickListener();
		
		//BiaoApplication类分享的变量
		BiaoApplication app = (BiaoApplication) getActivity().getApplication();
		// Must be assigned before the first request, because sendRequestWithHttpClient reads uid
		// and password from it.
		this.mUserBo = app.mUserBo;
		hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
		showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
		// The popup views must exist before any reply click, since the reply listener writes the
		// hint into mCommentEditText.
		InitCommentPopupView();
		sendRequestWithHttpClient();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The layout is inflated again on each call, so every view reference is refreshed here.
		mViewHolder = new ViewHolder();
		mViewHolder.mView = inflater.inflate(R.layout.mycomment_send_fragment, container, false);
		mViewHolder.mBlankView = mViewHolder.mView.findViewById(R.id.listview_blank);
		mViewHolder.loadingProgressBar = mViewHolder.mView.findViewById(R.id.loading_progress_bar);
		mViewHolder.popup_shadow = (TextView) mViewHolder.mView.findViewById(R.id.popup_shadow);
		
		mViewHolder.xlistview = (XListView)mViewHolder.mView.findViewById(R.id.cms_comment_listview);
        // if true,load more will appear
		mViewHolder.xlistview.setPullLoadEnable(true);
		mViewHolder.xlistview.setXListViewListener(
			new XListView.IXListViewListener() {
				//refresh listview
				public void onRefresh() {
					// Page 1 makes the success handler clear mComments before adding rows, so a
					// refresh replaces the list.
					mPage = 1;
					sendRequestWithHttpClient();
				}
				
				//loading onpage
				public void onLoadMore() {
					// Uses mPage as reloadListView left it, which is already the page after the
					// last one loaded.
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
			// The adapter's item id is narrowed to int and used as the article id for
			// CmsReadActivity.
			int cid = (int) parent.getAdapter().getItemId(position);
			CmsReadActivity.actionStart(getActivity(), cid);
		}

	};

	/**
	 * Sends a signed GET for "comment.cmsreceive" with a timestamp, a sign, a token and a wuser
	 * value built by BuildToken from the uid and password. A response with error_code 0 is merged
	 * into the list. Any other code shows the server's error_msg, and unparsable JSON shows the
	 * data_error text. Each path that goes on past the getActivity check ends the list's loading
	 * state through onLoad, either directly or through reloadListView.
	 */
	private void sendRequestWithHttpClient(){
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "comment.cmsreceive");
		String token = BuildToken.buildToken(t, "comment.cmsreceive");
		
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

		AsyncHttp.get("c=comment&a=cmsreceive", params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { 
		    	// The answer may come after the user has left the screen.
		    	if (getActivity() == null) {
		    		return;
		    	}
		    	// The spinner is hidden on the first response whatever its outcome.
		    	mViewHolder.loadingProgressBar.setVisibility(View.GONE);
		    	String response = new String(responseBody);
		    	try{
		    		JSONObject jsonObject = new JSONObject(response);
		    		int error_code = jsonObject.getInt("error_code");
		    		if(error_code == 0){
		    			//读取返回数据
		    			JSONArray data = jsonObject.getJSONArray("data");
		    			// Read before the rows, because reloadListView uses it to decide whether
		    			// to advance mPage.
		    			mHasNext = jsonObject.getBoolean("hasnext");
		    			// A JSONException on any record leaves mComments untouched, since rows are
		    			// collected here first.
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
		    				// A record with parentid above 0 must carry a parent object with
		    				// author and comment; with parentid 0 no parent is read.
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
		    			// mComments and mPage are left as they were, so a later load-more asks for
		    			// the same page again.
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
	 * The first call creates the adapter over mComments and shows the list, and later calls only
	 * notify it. mPage still holds the page just loaded here, because it is raised further down.
	 */
	private void reloadListView(){
		if (mAdapter == null) {
			mAdapter = new MyCommentReceiveItemAdapter(getActivity(), mViewHolder.xlistview, mComments, mReplyListener);
			mViewHolder.xlistview.setAdapter(mAdapter);
			mViewHolder.xlistview.setVisibility(View.VISIBLE);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		
		//如果获取的数据为0，显示新闻为空
		if(mPage == 1){
			if(mComments.size() == 0){
				mViewHolder.mBlankView.setVisibility(View.VISIBLE);
			}else{
				mViewHolder.mBlankView.setVisibility(View.GONE);
			}
		}
		
		// When hasnext is false, load-more is switched off and mPage stays put until a refresh
		// resets it.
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
		// Both calls are made because the handlers don't track whether the request came from a
		// refresh or from load-more. The label then shows the current time, for example 03-07
		// 14:05:09.
		mViewHolder.xlistview.stopRefresh();
		mViewHolder.xlistview.stopLoadMore();
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss",
				Locale.getDefault());
		String timestamp = dateFormat.format(now);
		mViewHolder.xlistview.setRefreshTime(timestamp);
	}
	
	//点击回复按钮时响应
	private class OnCommentReplyBtnClickListener implements MyCommentReceiveItemAdapter.OnReplyBtnClickListener {

		public void onClick(CmsCommentItem item) {
			// The tapped comment becomes the parent of the reply, and its cid selects what the
			// reply is posted on.
			mReplyPid = item.getId();
			mReplyCid = item.getCid();
			mCommentEditText.setHint("回复 " + item.getAuthor() + " 的评论");
			// Text left in the box from an earlier unsent reply is kept, because only the hint
			// changes.
			ShowCommentPopupWindow();
		}
		
	}
	
	/**
	 * 初始化评论框
	 */
	public void InitCommentPopupView() {
		// The popup views are inflated once, guarded by the null check. The close button dismisses
		// the window, which ShowCommentPopupWindow has created by the time the popup can be seen.
		if (mCommentPopupView == null) {
            mCommentPopupView = LayoutInflater.from(getActivity()).inflate(R.layout.comment_popupwindow,null);
			//关闭按钮
			TextView close = (TextView) mCommentPopupView.findViewById(R.id.pop_close);
			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCommentPopupWindow.dismiss();
				}
			});
			
			//评论按钮
			mCommentSend = (TextView) mCommentPopupView.findViewById(R.id.comment_send);
			
			//输入框
			mCommentEditText = (EditText) mCommentPopupView.findViewById(R.id.comment_text);
			// Keeps the send button in step with the text length. Over 140 characters, it shows a
			// toast and cuts characters back at the cursor. Under 1, it detaches the listener and
			// turns the button gray. Otherwise it attaches this fragment as the listener and uses
			// the link color.
			mCommentEditText.addTextChangedListener(new TextWatcher() { 
				
				private CharSequence text;
				private int editStart; 
				private int editEnd;
				
				public void onTextChanged(CharSequence s, int start, int before, int count) { 
				}

				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					text = s;
				}
				
				public void afterTextChanged(Editable s) {
					
					editStart = mCommentEditText.getSelectionStart();
					editEnd = mCommentEditText.getSelectionEnd();
					// The length comes from the CharSequence kept by beforeTextChanged, not from
					// the s passed in here.
					int len = text.length();
					
					if(len > 140){
						Toast.makeText(getActivity(), "你输入的字数已经超过了140字限制！",Toast.LENGTH_SHORT).show();
						s.delete(editStart - 1 , editEnd);
						int tempSelection = editStart;
						mCommentEditText.setText(s);
						mCommentEditText.setSelection(tempSelection);
					}else if(len < 1){
						mCommentSend.setOnClickListener(null);
						mCommentSend.setTextColor(getResources().getColor(R.color.gray));
					}else{
						mCommentSend.setOnClickListener(MyCommentReceiveFragment.this);
						mCommentSend.setTextColor(getResources().getColor(R.color.textLinkColor));
					}
				
				}
			});	
		}
	}
	
	/**
	 * 展示评论框
	 */
	public void ShowCommentPopupWindow() {
		
		// The window is built once. Focusable lets the edit text take the keyboard, outside
		// touches dismiss it, and SOFT_INPUT_ADJUST_RESIZE resizes the window so the input stays
		// above the soft keyboard.
		if (mCommentPopupWindow == null) {
			// 创建弹出式窗体
			mCommentPopupWindow = new PopupWindow(mCommentPopupView, ViewGroup.LayoutParams.MATCH_PARENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT);
            mCommentPopupWindow.setFocusable(true);  
            mCommentPopupWindow.setOutsideTouchable(true);
            mCommentPopupWindow.setTouchable(true);
            mCommentPopupWindow.setAnimationStyle(R.style.popupFromBottomAnimation);
            mCommentPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
            mCommentPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
            
			//popupWindow消失触发
            mCommentPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {  
				@Override  
                public void onDismiss() {  
             		mViewHolder.popup_shadow.startAnimation(hideAnim); 
             		mViewHolder.popup_shadow.setVisibility(View.INVISIBLE);
                 }  
             });
		}
		
		// Anchored to the bottom of the activity's decor view. The shadow fades in at the same
		// time.
		mCommentPopupWindow.showAtLocation(getActivity().getWindow().getDecorView(),
				Gravity.BOTTOM, 0, 0);
		mViewHolder.popup_shadow.startAnimation(showAnim); 
		mViewHolder.popup_shadow.setVisibility(View.VISIBLE);
	}
	
	public void onClick(View v) {
		
		// Only the send button is routed here, and it is attached only while the box holds text.
		switch(v.getId()){
		//发送评论数据
		case R.id.comment_send:
			// Dismissing doesn't clear the edit text, so sendCommentWithHttp still reads the typed
			// text.
			mCommentPopupWindow.dismiss();
			sendCommentWithHttp();
			break;
		}
	}

	/**
	 * Posts a signed "comment.docms" request that carries the text with the cid and pid from the
	 * last reply click. While a post is pending, further calls return at once, and the progress
	 * dialog covers the screen until a callback runs.
	 */
	private void sendCommentWithHttp() {
		if(isCommenting){
			return;
		}
		
		//显示进度框
		mProgressDialog.show();
		
		isCommenting = true;
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "comment.docms");
		String token = BuildToken.buildToken(t, "comment.docms");
		String uid = mUserBo.getUserInfo().get("uid");
		String password = mUserBo.getUserInfo().get("password");
		String wuser = BuildToken.buildWuser(uid, password);
		String comment = mCommentEditText.getText().toString();
		
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		params.put("token", token);
		params.put("uid", uid);
		params.put("wuser", wuser);
		params.put("cid", mReplyCid);
		params.put("pid", mReplyPid);
		params.put("comment", comment);
		params.put("attitude", 0);
    	AsyncHttp.post("c=comment&a=docms", params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {     
		    	if (getActivity() == null) {
		    		return;
		    	}
		    	// The dialog is hidden and the flag cleared before parsing, so a JSON failure
		    	// still lets the user send again.
		    	mProgressDialog.hide();
		    	isCommenting = false;
		    	String response = new String(responseBody);
		    	try{
		    		JSONObject jsonObject = new JSONObject(response);
		    		int error_code = jsonObject.getInt("error_code");
		    		if(error_code == 0){
	    				// The text is cleared only after a confirmed success, and the send button
	    				// is disabled again. After a server error, the text stays in place for a
	    				// retry. The received list is not reloaded here.
	    				mCommentEditText.setText("");
	    				mCommentSend.setOnClickListener(null);
	    				mCommentSend.setTextColor(getResources().getColor(R.color.gray));
	    				Toast.makeText(getActivity(), "评论发布成功", Toast.LENGTH_SHORT).show();
		    		}else{
		    			String error_msg = jsonObject.getString("error_msg");
		    			Toast.makeText(getActivity(), error_msg, Toast.LENGTH_LONG).show();
		    		}
		    	}catch (JSONException e) {
		    		Toast.makeText(getActivity(), "发布评论成功，请刷新试试!", Toast.LENGTH_LONG).show();
		    	}
		    }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (getActivity() == null) {
					return;
				}
				mProgressDialog.hide();
				isCommenting = false;
				Toast.makeText(getActivity(), "发布评论失败!",Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The reply's progress dialog is only hidden between posts; its window goes with the screen.
		mProgressDialog.dismiss();
	}
	
	/**
	 * References into the current layout. popup_shadow is the overlay that fades in while the
	 * popup is open.
	 */
	private class ViewHolder{
		public View mView;
		public View mBlankView;
		
		public View loadingProgressBar;
		public XListView xlistview;
		public TextView popup_shadow;
	}
}
