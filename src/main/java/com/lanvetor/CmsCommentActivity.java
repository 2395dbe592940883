/*
 * Shows a paged list of comments for one content item, identified by the "cid" extra, and lets a
 * logged-in user post a new comment or a reply from a popup at the bottom of the screen. Loading
 * goes through getCmsCommentWithHttp. Its callback fills the shared mComment list, then either
 * builds a new adapter (page 1) or notifies the existing one (later pages), and moves mPage
 * forward when the server reports more pages. Posting goes through sendCommentWithHttp, which
 * sends mPid as the parent id and puts the returned comment at the head of the list. The popup
 * view is inflated by updateLoginViews, which runs after a successful load or when onStart sees
 * the login state change.
 */
package com.lanvetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.bo.UserBo;
import com.lanvetor.datasource.CmsCommentListItemAdapter;
import com.lanvetor.datasource.CmsCommentListItemAdapter.OnReplyBtnClickListener;
import com.lanvetor.dm.CmsCommentItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.lanvetor.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmsCommentActivity extends Activity implements OnClickListener{
	private ViewHolder mViewHolder;
	private UserBo mUserBo; 
	private View mCommentPopupView;
	private PopupWindow mCommentPopupWindow;
	private Animation hideAnim;
	private Animation showAnim;
	private TextView mCommentSend;
	private EditText mCommentEditText;
	/**
	 * Cached login state. onStart compares it with a fresh check to catch a login that happened
	 * while another screen was in front.
	 */
	private Boolean isLogin;
	/**
	 * Content id taken from the intent. It is 0 when the extra is missing.
	 */
	private int mCid = 0;
	/**
	 * Parent comment id sent with the next post. It is 0 for a top-level comment and the tapped
	 * item's id for a reply.
	 */
	private int mPid = 0;
	/**
	 * Page to request next. A refresh resets it to 1, and it only grows after a successful page
	 * whose response says hasnext.
	 */
	private int mPage = 1;
	private boolean mHasNext = false;
	/**
	 * Starts as the server's total. Each successful post adds one, and the new comment uses the
	 * result as its floor.
	 */
	private int mCommentNums = 0;
	/**
	 * Set while a post is in flight so that further send taps are ignored. Both response callbacks
	 * clear it.
	 */
	private boolean isCommenting = false;
	private ArrayList<CmsCommentItem> mComment;
	private CmsCommentListItemAdapter mCommentAdapter;
	ProgressDialog mProgressDialog;
	private OnCommentReplyBtnClickListener mReplyListener;

	
	/**
	 * Starts the screen with the "cid" extra that onCreate reads back.
	 */
	public static void actionStart(Context context,int cid) {
		Intent i=new Intent(context, CmsCommentActivity.class);
		i.putExtra("cid", cid);
		context.startActivity(i);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cms_comment_activity);
		mUserBo = new UserBo(this);
		isLogin = mUserBo.isExists();
		hideAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
		showAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
		mProgressDialog = new ProgressDialog(this);
		mReplyListener = new OnCommentReplyBtnClickListener();
		initViews();
		mCid = getIntent().getIntExtra("cid", 0);
		mComment = new ArrayList<CmsCommentItem>();
		// First request, with mPage still 1, so the callback clears the list and creates the
		// adapter.
		getCmsCommentWithHttp();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// onStart also runs right after onCreate, when both values are equal and nothing happens.
		// It only acts when the login state has flipped, for example after returning from the
		// login screen.
		if(mUserBo.isExists()!=isLogin){
			isLogin = mUserBo.isExists();
			updateLoginViews();
		}
	}
	@Override
	protected void onDestroy() {
		// The posting dialog is only hidden between posts.
		mProgressDialog.dismiss();
		super.onDestroy();
	}
	private void initViews() {
		getActionBar().hide();
		mViewHolder = new ViewHolder();
		mViewHolder.backview.setOnClickListener(this);
		// Load-more starts enabled. The load callback turns it off once the server reports no next
		// page.
		mViewHolder.xListView.setPullLoadEnable(true);
		mViewHolder.xListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Going back to page 1 makes the callback replace the list instead of appending to
				// it.
				mPage = 1;
				getCmsCommentWithHttp();
			}
			@Override
			public void onLoadMore() {
				// Reuses mPage, which the previous successful load already moved to the next page.
				getCmsCommentWithHttp();
			}
		});
	}
	private void getCmsCommentWithHttp(){
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t,"cms.comment");
		//params
		RequestParams params=new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		params.put("cid", mCid);
		params.put("page", mPage);
		AsyncHttp.get("c=cms&a=comment", params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if(error_code==0){
						// Only a page-1 response clears the list, so later pages are appended
						// after earlier ones.
						if(mPage == 1){
							mComment.clear();
						}
						mCommentNums = jsonObject.getInt("total");
						mHasNext = jsonObject.getBoolean("hasnext");
						JSONArray data = jsonObject.getJSONArray("data");
						CmsCommentItem cItem;
						JSONObject record;
						for (int i = 0; i < data.length(); i++) {
							cItem = new CmsCommentItem();
							record = data.getJSONObject(i);
							cItem.setId(record.getInt("id"));
							cItem.setAuthor(record.getString("author"));
							cItem.setAuthorAvatar(record.getString("author_avatar"));
							cItem.setComment(record.getString("comment"));
							cItem.setCommenttime(record.getString("commenttime"));
							cItem.setFloor(record.getInt("floor"));
							cItem.setParentid(record.getInt("parentid"));
							// A reply carries a parent object, and only the parent's comment text
							// is kept for display.
							if(cItem.getParentid()>0){
								JSONObject parent = record.getJSONObject("parent");
								CmsCommentItem parentItem = new CmsCommentItem();
								parentItem.setComment(parent.getString("comment"));
								cItem.setParent(parentItem);								
							}
							mComment.add(cItem);
						}
						// mPage is not yet incremented here, so it still equals the requested
						// page. Example: the first load uses page 1 and builds the adapter,
						// hasnext true makes mPage 2, and the next load-more appends page 2 and
						// only notifies.
						if(mPage>1){							
							mCommentAdapter.notifyDataSetChanged();
						}else{
							mCommentAdapter = new CmsCommentListItemAdapter(CmsCommentActivity.this,mViewHolder.xListView,mComment,mReplyListener);
							mViewHolder.xListView.setAdapter(mCommentAdapter);
							// The empty placeholder is only re-evaluated on page 1. Appended pages
							// never make the list empty.
							if(mComment.size()==0){
								mViewHolder.listview_blank.setVisibility(View.VISIBLE);
							}else{
								mViewHolder.listview_blank.setVisibility(View.GONE);
							}
						}
						if(mHasNext){
							mPage ++;
							mViewHolder.xListView.setPullLoadEnable(true);
						}else{
							mViewHolder.xListView.setPullLoadEnable(false);
						}
						// onLoad is called on every outcome, including both failures, so the
						// refresh and load-more indicators always stop.
						onLoad();
						// The comment input bar becomes visible only after a successful load.
						updateViews();
					}else{
						onLoad();
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(CmsCommentActivity.this, error_msg, Toast.LENGTH_LONG).show();
					}
				}catch (JSONException e) {
					onLoad();
					Toast.makeText(CmsCommentActivity.this,getResources().getString(R.string.data_error),Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				onLoad();
				Toast.makeText(CmsCommentActivity.this,getResources().getString(R.string.network_unaccess),Toast.LENGTH_LONG).show();
			}
		});	
	}
	private void onLoad() {
		mViewHolder.xListView.stopRefresh();
		mViewHolder.xListView.stopLoadMore();
		// 显示当前时间
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
		String timestamp = dateFormat.format(now);
		mViewHolder.xListView.setRefreshTime(timestamp);
	}
	private void updateViews() {
		mViewHolder.comment_wrap.setVisibility(View.VISIBLE);
		updateLoginViews();
	}
	public void updateLoginViews() {
		// The popup is only inflated for a logged-in user. The click listener is set either way
		// because onClick sends a guest to the login screen.
		if (isLogin) {//登陆
			InitCommentPopupView();
		}
		mViewHolder.comment_text.setOnClickListener(this);
	}
	public void InitCommentPopupView(){
		// Inflation happens once, so repeated calls from onStart and updateViews reuse the same
		// view and text watcher.
		if (mCommentPopupView == null) {
			mCommentPopupView = LayoutInflater.from(this).inflate(R.layout.comment_popupwindow, null);
			TextView close = (TextView) mCommentPopupView.findViewById(R.id.pop_close);
			close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCommentPopupWindow.dismiss();
				}
			});
			mCommentSend = (TextView) mCommentPopupView.findViewById(R.id.comment_send);
			mCommentEditText = (EditText) mCommentPopupView.findViewById(R.id.comment_text);
			mCommentEditText.addTextChangedListener(new TextWatcher() {
					private CharSequence text;
					private int editStart;
					private int editEnd;
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						// Keeps the content as it was handed to beforeTextChanged.
						// afterTextChanged measures its length.
						text = s;
					}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
					}
					
					@SuppressLint("NewApi")
					@Override
					public void afterTextChanged(Editable s) {
						editStart = mCommentEditText.getSelectionStart();  
		                editEnd = mCommentEditText.getSelectionEnd();
		                int len = text.length();    
		                // Over 140 characters, a warning is shown and the characters from just
		                // before the cursor to the selection end are removed. The text is then
		                // written back and the cursor is put back at its old position.
		                if(len > 140) {
		                    Toast.makeText(CmsCommentActivity.this, "你输入的字数已经超过了140字限制！", Toast.LENGTH_SHORT).show();
		                    s.delete(editStart-1, editEnd);
		                    int tempSelection = editStart;
		                    mCommentEditText.setText(s);
		                    mCommentEditText.setSelection(tempSelection);                        
		                }else if(len<1){
		                	mCommentSend.setOnClickListener(null);
		                	mCommentSend.setTextColor(getResources().getColor(R.color.gray)); 
		                }else{
		                	mCommentSend.setOnClickListener(CmsCommentActivity.this);
		                	mCommentSend.setTextColor(getResources().getColor(R.color.textLinkColor)); 
		                }
					}
				});
		}
	}	
	public void ShowCommentPopupWindow(){
		// The window is created once and reused. Its dismiss listener fades out the shadow overlay
		// behind it.
		if (mCommentPopupWindow  == null) {
			mCommentPopupWindow  = new PopupWindow(mCommentPopupView,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Focusable lets the EditText take keyboard input, and the resize mode lets the
			// keyboard push the popup up.
			mCommentPopupWindow.setFocusable(true);
			mCommentPopupWindow.setOutsideTouchable(true);
			mCommentPopupWindow.setTouchable(true);
			mCommentPopupWindow.setAnimationStyle(R.style.popupFromBottomAnimation);
			mCommentPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
			mCommentPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			mCommentPopupWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					mViewHolder.popup_shadow.startAnimation(hideAnim);
					mViewHolder.popup_shadow.setVisibility(View.INVISIBLE);
				}
			});
		}
		// The popup is anchored to the bottom of the whole window while the shadow fades in behind
		// it.
		mCommentPopupWindow.showAtLocation(CmsCommentActivity.this.getWindow().getDecorView(),Gravity.BOTTOM, 0, 0);
		mViewHolder.popup_shadow.startAnimation(showAnim);
		mViewHolder.popup_shadow.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cms_comment_backview:
			finish();
			break;
		case R.id.comment_text:
			if (isLogin) {
				// Tapping the main input bar always starts a top-level comment and clears any
				// reply target left by an earlier reply tap.
				mPid = 0;
				mCommentEditText.setHint(R.string.hint_please_input);
				ShowCommentPopupWindow();
			} else {
				// A guest goes to the login screen. onStart then builds the popup if they come
				// back logged in.
				LoginRegActivity.actionStart(this,1);
			}
			break;
		case R.id.comment_send:
			// The popup closes before the request goes out. The typed text stays in the field
			// until a successful post clears it.
			mCommentPopupWindow.dismiss();
			sendCommentWithHttp();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void sendCommentWithHttp(){
		// A tap while a post is pending does nothing because isCommenting is still true.
		if(!isCommenting){
			mProgressDialog.show();
			isCommenting = true;
			int os = 1;
			long t = BuildToken.buildTimestamp();
			String sign = BuildToken.buildSign(t, "comment.docms");
			String token = BuildToken.buildToken(t, "comment.docms");
			// The stored uid and password are combined by buildWuser and sent along with the token
			// and sign for the "comment.docms" action.
			String uid = mUserBo.getUserInfo().get("uid");
			String password = mUserBo.getUserInfo().get("password");
			String wuser = BuildToken.buildWuser(uid, password);
			String comment=mCommentEditText.getText().toString();
			//params
			RequestParams params=new RequestParams();
			params.put("os", os);
			params.put("t", t);
			params.put("sign", sign);
			params.put("token", token);
			params.put("uid", uid);
			params.put("wuser", wuser);
			params.put("cid", mCid);
			params.put("pid", mPid);
			params.put("comment", comment);
			// Attitude is always sent as 0 from this screen.
			params.put("attitude", 0);
			AsyncHttp.post("c=comment&a=docms", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					mProgressDialog.hide();
					isCommenting = false;
					String response = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(response);
						int error_code = jsonObject.getInt("error_code");
						if(error_code!=0){
							String error_msg = jsonObject.getString("error_msg");
							Toast.makeText(CmsCommentActivity.this, error_msg, Toast.LENGTH_LONG).show();
						}else{
							// Clearing the field and graying the send button returns it to its
							// empty state, the same state the text watcher produces for empty
							// input.
							mCommentEditText.setText("");
							mCommentSend.setOnClickListener(null);
							mCommentSend.setTextColor(getResources().getColor(R.color.gray));
							// The count goes up before the floor is set, so the new comment takes
							// the next number. Example: a total of 12 gives the new comment floor
							// 13.
							mCommentNums++;
							JSONObject record = jsonObject.getJSONObject("data");
							CmsCommentItem cItem = new CmsCommentItem();
							cItem.setId(record.getInt("id"));
							cItem.setAuthor(record.getString("author"));
							cItem.setAuthorAvatar(record.getString("author_avatar"));
							cItem.setComment(record.getString("comment"));
							cItem.setCommenttime(record.getString("commenttime"));
							cItem.setFloor(mCommentNums);
							int parentid = record.getInt("parentid");
							cItem.setParentid(parentid);
							if(parentid>0){
								JSONObject parent = record.getJSONObject("parent");
								CmsCommentItem parentItem = new CmsCommentItem();
								parentItem.setComment(parent.getString("comment"));
								cItem.setParent(parentItem);
							}
							// The new comment is inserted at index 0 and shown at the top without
							// a reload. The blank placeholder is hidden because the list now has
							// at least one item.
							mComment.add(0,cItem);
							mCommentAdapter.notifyDataSetChanged();
							mViewHolder.listview_blank.setVisibility(View.GONE);
							Toast.makeText(CmsCommentActivity.this, "评论发布成功", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A body that fails to parse after an HTTP success is reported as a
						// successful post with a hint to refresh, and the list is left unchanged.
						Toast.makeText(CmsCommentActivity.this, "发布评论成功，请刷新试试!", Toast.LENGTH_LONG).show();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
					mProgressDialog.hide();
					isCommenting = false;
					Toast.makeText(CmsCommentActivity.this, "发布评论失败!", Toast.LENGTH_LONG).show();
				}
			});	
		}
	}	
	/**
	 * Each field is looked up when the holder is constructed, so it must be created after
	 * setContentView, which initViews guarantees.
	 */
	private class ViewHolder {
		public TextView popup_shadow = (TextView) findViewById(R.id.popup_shadow);
		public TextView backview = (TextView) findViewById(R.id.cms_comment_backview);
		public XListView xListView = (XListView) findViewById(R.id.cms_comment_listview);
		public View listview_blank = findViewById(R.id.listview_blank);
		public View comment_wrap = findViewById(R.id.comment_wrap);
		public TextView comment_text = (TextView) findViewById(R.id.comment_text);
	}
	/**
	 * Passed to the adapter for each item's reply button. It stores the item's id as the parent
	 * and puts the author's name in the input hint before showing the popup.
	 */
	private class OnCommentReplyBtnClickListener implements OnReplyBtnClickListener{
		@Override
		public void onClick(CmsCommentItem item) {
			if (isLogin) {
				mPid = item.getId();
				mCommentEditText.setHint("回复 "+item.getAuthor()+" 的评论");
				ShowCommentPopupWindow();
			} else {
				LoginRegActivity.actionStart(CmsCommentActivity.this,1);
			}
		}
	}	
}
