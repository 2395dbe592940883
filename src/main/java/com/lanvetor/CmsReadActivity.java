/*
 * Displays one article, chosen by the integer id passed through actionStart, by requesting its
 * details over HTTP and rendering the page bodies into a WebView through the cmsread.html template
 * asset. When the details arrive, updateViews fills the header, routes clicks to onClick and
 * prepares the page picker and share popups. The login-dependent parts are set up by
 * updateLoginViews: the comment box and the favourite state. onStart runs that method again when
 * the stored login changes. Comment posting, favourite toggling and sharing each use their own
 * request or SDK call. Boolean flags stop overlapping requests, and a Handler carries share
 * results back to the activity's thread.
 */
package com.lanvetor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;
import cn.sharesdk.wechat.utils.WechatTimelineNotSupportedException;

import com.lanvetor.bo.UserBo;
import com.lanvetor.datasource.CmsPageItemAdapter;
import com.lanvetor.datasource.WatchItemAdapter;
import com.lanvetor.dm.CmsListItem;
import com.lanvetor.dm.WatchItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.lanvetor.view.NoScrollListView;
import com.lanvetor.webview.CmsReadWebViewClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 评测文章页面
 */
public class CmsReadActivity extends Activity implements View.OnClickListener{

	/**
	 * Built in initViews, after setContentView, because its field initializers look the views up
	 * at construction time.
	 */
	private ViewHolder mViewHolder;
	
	private PopupWindow sharePopupWindow;

	/**
	 * One dialog shared by comment posting and sharing. Each of those shows it, and their result
	 * callbacks hide it again.
	 */
	ProgressDialog mProgressDialog;
	
	/**
	 * Fade animations for the popup_shadow overlay that sits behind the comment and share popups.
	 */
	private Animation hideAnim;
	private Animation showAnim;
	
	/**
	 * Page picker window. ShowPopupWindow creates it again on every call, wrapping the same
	 * mPopupView that InitPopupWindow inflated.
	 */
	private PopupWindow mPopupWindow;
	private View mPopupView;
	/**
	 * Created on first display and reused after that.
	 */
	private PopupWindow mCommentPopupWindow;
	private View mCommentPopupView;
	/**
	 * True while a comment post is in flight. sendCommentWithHttp does nothing while it is set,
	 * and both response callbacks clear it.
	 */
	private boolean isCommenting = false;
	private EditText mCommentEditText;
	private TextView mCommentSend;
	/**
	 * Seeded from the server's comment count, then raised by one after each successful post, so
	 * the label updates without fetching again.
	 */
	private int mCommentNums = 0;
	
	/**
	 * One-based number of the page chosen in the picker: list position 0 is page 1.
	 */
	private int mCurrentPage = 1;
		
	private UserBo mUserBo;
	/**
	 * Login state as of the last check. onStart compares it with UserBo to detect a login or
	 * logout that happened on another screen.
	 */
	private Boolean isLogin;
	
	/**
	 * Article id from the intent extra, or 0 when the extra is missing.
	 */
	private int mCid;
	private CmsListItem mCms;
	/**
	 * Null until the relevance or advert response arrives. showCmsAdv and the advert click both
	 * read mCmsAdv, so they depend on that response having been parsed.
	 */
	private ArrayList<WatchItem> mCmsRelevance;
	private HashMap<String,String> mCmsAdv;
	
	DisplayImageOptions imageOptions;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Standard launcher. Callers pass only the article id, and onCreate reads it back under the
	 * same "cid" key.
	 */
	public static void actionStart(Context context,int cid){
		Intent intent = new Intent(context, CmsReadActivity.class);
		intent.putExtra("cid", cid);
		context.startActivity(intent);
	}
	
    /**
     * Order matters here: setContentView must come before initViews, because ViewHolder resolves
     * views as it is constructed. mCms must exist before the asynchronous detail response writes
     * into it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmsread_activity);
        
        mUserBo = new UserBo(this);
        isLogin = mUserBo.isExists();
        
        hideAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
		showAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
		
		mProgressDialog = new ProgressDialog(this);
		
        initViews();
        
        Intent intent = getIntent();
        mCid = intent.getIntExtra("cid",0);
        
        mCms = new CmsListItem();
        
        // Returns at once. The response handler fills mCms later and then calls updateViews.
        getCmsWithHttp();
        
        // RGB_565 stores two bytes per pixel instead of four. The same placeholder is used while
        // loading and on failure, and images are cached on disk.
        imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_loadbg)
		.showImageOnFail(R.drawable.image_loadbg)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
    }
    
	/**
	 * On the first start the two states match, so nothing happens. After coming back from the
	 * login screen opened in onClick, they differ and the comment and favourite views are set up
	 * again.
	 */
	protected void onStart() {		
		super.onStart();
				
		// 登陆状态有改动
		if(mUserBo.isExists() != isLogin){
			isLogin = mUserBo.isExists();
			updateLoginViews();
		}
	}

	@Override
	protected void onDestroy() {
		// The shared progress dialog is only hidden between uses.
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	private void initViews() {
		mViewHolder = new ViewHolder();
		// The action bar is hidden; back, share, page and favourite controls come from the layout
		// instead.
		getActionBar().hide();
	}
	
	/**
	 * 获取评测详情
	 */
	private void getCmsWithHttp(){
		// Each request makes a fresh timestamp and signs it together with the action name, so a
		// t/sign pair belongs to one action only.
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "cms.read");

		RequestParams params = new RequestParams();
		params.put("id", mCid);
		params.put("os", 1);
		params.put("t", t);
		params.put("sign", sign);
		
		AsyncHttp.get("c=cms&a=read",params,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);

				try {
					JSONObject jsonObject = new JSONObject(response);
					// A non-zero error_code shows the server's message and returns. mCms stays
					// unfilled and the loading indicator stays on screen.
					int error_code = jsonObject.getInt("error_code");
					if(error_code != 0 ){
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(CmsReadActivity.this,error_msg,Toast.LENGTH_LONG).show();
						return;
					}
					JSONObject data = jsonObject.getJSONObject("data");
					mCms.setTotalpage(data.getInt("totalpage"));
					mCms.setComments(data.getInt("comments"));
					mCms.setSubject(data.getString("subject"));
					mCms.setIsoriginal(data.getString("isoriginal"));
					mCms.setOrigin(data.getString("origin"));
					mCms.setAuthor(data.getString("author"));
					mCms.setPostdate(data.getString("postdate"));
					mCms.setComments(data.getInt("comments"));
					mCms.setShowurl(data.getString("showurl"));
					mCms.setPostimg(data.getString("postimg"));
					
					ArrayList<String> cmsContent = new ArrayList<String>();
					ArrayList<String> cmsPageTitle = new ArrayList<String>();
					JSONArray ja = data.getJSONArray("cinfo");
					// For multi-page articles, cinfo and pageinfo are matched by index, and the
					// loop runs over cinfo's length. With totalpage 3 this gives three bodies and
					// three titles. If pageinfo is shorter, getString throws and the data_error
					// toast is shown.
					if(mCms.getTotalpage() > 1){
						JSONArray jaPage = data.getJSONArray("pageinfo");
						for(int i = 0; i < ja.length();i++){
							cmsContent.add(ja.getString(i));
							cmsPageTitle.add(jaPage.getString(i));
						}
					}else{
						// For a single page only the first cinfo entry is kept and the title list
						// stays empty. An empty cinfo array throws here and ends in the data_error
						// toast.
						cmsContent.add(ja.getString(0));
					}
					
					mCms.setCinfo(cmsContent);
					mCms.setPageinfo(cmsPageTitle);
					mCommentNums = mCms.getComments();
					
					// Runs inside the try block, but only JSONException is caught. Other
					// exceptions from building the views are not handled here.
					updateViews();
				} catch (JSONException e) {
					Toast.makeText(CmsReadActivity.this, getResources().getString(R.string.data_error),Toast.LENGTH_LONG).show();
					return;
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(CmsReadActivity.this, getResources().getString(R.string.network_unaccess),Toast.LENGTH_LONG)
						.show();
			}
		});	
	}
	
	private void updateViews(){
		// Swaps the loading indicator for the article container.
		mViewHolder.progressBar.setVisibility(View.GONE);
		mViewHolder.cmsread.setVisibility(View.VISIBLE);
		mViewHolder.cmsread_title.setText(mCms.getSubject());
		// isoriginal is parsed as a number: "1" picks the first label and any other number the
		// second. A non-numeric value throws NumberFormatException.
		String s = Integer.parseInt(mCms.getIsoriginal()) ==1 ? getString(R.string.cmsread_origin_biao12) : getString(R.string.cmsread_origin_out);
		mViewHolder.cmsread_tip_origin.setText(s);
		mViewHolder.cmsread_tip_web.setText(mCms.getOrigin());
		mViewHolder.cmsread_tip_author.setText(mCms.getAuthor());
		mViewHolder.cmsread_tip_time.setText(mCms.getPostdate());
		mViewHolder.cmsread_comment_nums.setText(mCms.getComments() + "评");
		mViewHolder.cmsread_comment_nums.setOnClickListener(this);
		mViewHolder.cmsread_comment_wrap.setVisibility(View.VISIBLE);
		mViewHolder.cmsread_back.setOnClickListener(this);
		mViewHolder.cmsread_page.setOnClickListener(this);
		
		// InitPopupWindow needs the parsed page titles. InitSharePopupView attaches the share
		// button's listener, so sharing cannot open before the details have loaded.
		showCmsContent();
				
		updateLoginViews();

		InitPopupWindow();		
		InitSharePopupView();
	}
	
	public void showCmsContent(){
		// 设置WebView
		WebSettings webSettings = mViewHolder.cmsread_content.getSettings();
		// JavaScript stays off, and zoom and wide-viewport handling are disabled, so the
		// template's own layout decides the width.
		webSettings.setJavaScriptEnabled(false);
		webSettings.setUseWideViewPort(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		mViewHolder.cmsread_content.setWebViewClient(new CmsReadWebViewClient(this));
		
		// 动态组成Html内容
		String content = "";
		// Joins every page body into one string, so the first view shows the whole article. Pages
		// "a", "b" and "c" become "abc".
		for(int i = 0; i < mCms.getCinfo().size(); i++){
			content += mCms.getCinfo().get(i);
		}
		
		// 读取cmsread.html
		String html = "";
		// Reads the template line by line. readLine strips line breaks, so the lines are joined
		// without newlines. If the asset cannot be opened, html stays empty and the WebView
		// receives an empty document.
		try {
			InputStreamReader reader = new InputStreamReader(getResources().getAssets().open("cmsread.html"));
			BufferedReader br = new BufferedReader(reader);
			String line = "";
			while((line = br.readLine()) != null){
				html += line;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// 置换数据
		String result = new String(html);
		// String.replace swaps every occurrence of each placeholder, title first and then the
		// joined content.
		result = result.replace("{title}", mCms.getSubject()).replace("{content}", content);
		
		// 加载Html
		mViewHolder.cmsread_content.loadDataWithBaseURL("", result,
				"text/html", "utf-8", "");
	}
	
	/**
	 * 在网络数据请求回应之后再执行
	 */
	public void updateLoginViews(){
		// The comment popup is only built for a logged-in user. The tap listener is attached in
		// every case, so a logged-out tap reaches onClick and opens the login screen.
		if (isLogin){
			InitCommentPopupView();
		}
		mViewHolder.cmsread_comment_text.setOnClickListener(this);
		initCollect();
	}
	
	
	/**
	 * 获取评测相关手表列表
	 */
	public void getCmsRelevanceWithHttp(){
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "cms.relevance");

		RequestParams params = new RequestParams();
		params.put("id", mCid);
		params.put("os", 1);
		params.put("t", t);
		params.put("sign", sign);
		
		AsyncHttp.get("c=cms&a=relevance",params,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if(error_code != 0 ){
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(CmsReadActivity.this,error_msg,Toast.LENGTH_LONG).show();
						return;
					}
					
					// Each array element becomes one WatchItem. A missing key throws, the
					// data_error toast is shown and showCmsRelevance is not called, so the section
					// stays hidden.
					JSONArray data = jsonObject.getJSONArray("data");
					
					mCmsRelevance = new ArrayList<WatchItem>();
					for(int i = 0; i < data.length(); i++){
						JSONObject list = data.getJSONObject(i);
						
						// 手表item
						WatchItem item = new WatchItem();
						
						item.setPid(list.getInt("pid"));
						item.setPname(list.getString("pname"));
						item.setBrandname(list.getString("brandname"));
						item.setSeriesname(list.getString("seriesname"));
						item.setPrice(list.getString("price"));
						item.setPriceCurrency(list.getString("price_currency"));
						item.setKerneltype(list.getString("kerneltype"));
						item.setDiameter(list.getString("diameter"));
						item.setMaterial(list.getString("material"));
						item.setPimg(list.getString("pimg"));
						
						mCmsRelevance.add(item);
					}
					
					showCmsRelevance();
				} catch (JSONException e) {
					Toast.makeText(CmsReadActivity.this, getResources().getString(R.string.data_error),Toast.LENGTH_SHORT).show();
					return;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				Toast.makeText(CmsReadActivity.this, getResources().getString(R.string.network_unaccess),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void showCmsRelevance(){
		// An empty list leaves the related section hidden.
		if(mCmsRelevance.size() > 0){
			final NoScrollListView listview = (NoScrollListView) findViewById(R.id.cms_relevance_listview);
			WatchItemAdapter adapter = new WatchItemAdapter(this, listview, mCmsRelevance);
			listview.setAdapter(adapter);
			
			// A tap reads the WatchItem from the adapter at that position and opens WatchActivity
			// with its pid.
			AdapterView.OnItemClickListener listviewOnItemClickListener = new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		            Adapter adapter = parent.getAdapter();
		            WatchItem item = (WatchItem) adapter.getItem(position);
		            int pid = item.getPid();
		            
					WatchActivity.actionStart(CmsReadActivity.this,pid);
		        }
		    };
		    listview.setOnItemClickListener(listviewOnItemClickListener);
		    
		    // 显示
			mViewHolder.cms_relevance_layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 获取广告图片
	 */
	public void getCmsAdvWithHttp(){
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "adv.img");

		RequestParams params = new RequestParams();
		// Uses a fixed id of 1 rather than the article id.
		params.put("id", 1);
		params.put("os", 1);
		params.put("t", t);
		params.put("sign", sign);
		
		AsyncHttp.get("c=adv&a=img",params,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if(error_code != 0 ){
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(CmsReadActivity.this,error_msg,Toast.LENGTH_SHORT).show();
						return;
					}
					JSONObject data = jsonObject.getJSONObject("data");
					// The size values are kept as strings here and parsed into integers in
					// showCmsAdv.
					mCmsAdv = new HashMap<String,String>();
					mCmsAdv.put("img_url", data.getString("img_url"));
					mCmsAdv.put("img_width", data.getString("img_width"));
					mCmsAdv.put("img_height", data.getString("img_height"));
					mCmsAdv.put("link_url", data.getString("link_url"));
					
					showCmsAdv();
				} catch (JSONException e) {
					Toast.makeText(CmsReadActivity.this, getResources().getString(R.string.data_error),Toast.LENGTH_SHORT).show();
					return;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				Toast.makeText(CmsReadActivity.this, getResources().getString(R.string.network_unaccess),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void showCmsAdv(){
		imageLoader.displayImage(mCmsAdv.get("img_url"), mViewHolder.cmsread_adv, imageOptions);
		mViewHolder.cmsread_adv.setOnClickListener(this);
		
		// 获取屏幕宽高
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// 设置adv大小
		ViewGroup.LayoutParams lp = mViewHolder.cmsread_adv.getLayoutParams();
		// Width is the screen width minus 16dp. On a 1080px screen at density 3 that is 1080 - 48
		// = 1032px.
		lp.width = (int) (dm.widthPixels - dm.density * 16);
		// Height scales the full screen width by the image's aspect ratio, using integer division.
		// For a 640x200 image on that screen: 1080*200/640 = 337. A width of "0" throws
		// ArithmeticException, and non-numeric sizes throw NumberFormatException.
		lp.height = dm.widthPixels * Integer.parseInt(mCmsAdv.get("img_height")) /
				Integer.parseInt(mCmsAdv.get("img_width"));
		mViewHolder.cmsread_adv.setLayoutParams(lp);				
		mViewHolder.cmsread_adv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// 显示
		mViewHolder.cmsread_adv_wrap.setVisibility(View.VISIBLE);
	}
	
	public void InitPopupWindow(){
		// The adapter receives the page titles and the current page. With a single-page article
		// the title list is empty.
		mPopupView = LayoutInflater.from(this).inflate(R.layout.cms_popupwindow_bottom,null);
		final ListView lv = (ListView)mPopupView.findViewById(R.id.pop_listview);
		final CmsPageItemAdapter adapter = new CmsPageItemAdapter(this,lv,mCms.getPageinfo(),mCurrentPage);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				mCurrentPage = position + 1;
				// Loads only the chosen page's raw fragment, without the cmsread.html wrapper or
				// the title substitution.
				mViewHolder.cmsread_content.loadDataWithBaseURL("",mCms.getCinfo().get(position), "text/html", "utf-8", "");
				// Hands the newly chosen page number to the adapter before the picker closes.
				adapter.refresh(mCurrentPage);
				mPopupWindow.dismiss();
			}
			
		});
	}
	
	public void ShowPopupWindow(){
    	// 获取屏幕宽高
    	DisplayMetrics dm = getResources().getDisplayMetrics();
    	int widthPixels = dm.widthPixels;
    	
    	// Focusable and outside-touchable with a background set, so a touch outside the picker
    	// closes it.
    	mPopupWindow = new PopupWindow(mPopupView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setAnimationStyle(R.style.popupFromBottomAnimation);
		
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
		
		// Anchored to the decor view and aligned to the bottom of the screen.
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		
		// The close handler is attached again on every show, always pointing at the newest window.
		TextView close = (TextView)mPopupView.findViewById(R.id.cms_popbottom_close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
    }
	
	/**
	 * 初始化评论窗口
	 */
	public void InitCommentPopupView(){
		// Inflates only once, even though updateLoginViews can run several times through onStart.
		if(mCommentPopupView == null){
			mCommentPopupView = LayoutInflater.from(this).inflate(R.layout.comment_popupwindow, null);
			
			TextView close = (TextView)mCommentPopupView.findViewById(R.id.pop_close);
			
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mCommentPopupWindow.dismiss();
				}
			});
			
			mCommentSend = (TextView) mCommentPopupView.findViewById(R.id.comment_send);
			mCommentEditText = (EditText) mCommentPopupView.findViewById(R.id.comment_text);			
			mCommentEditText.addTextChangedListener(new TextWatcher(){
				private CharSequence text;
				private int editStart ;
				private int editEnd ;
				
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
					// Keeps the sequence so afterTextChanged can measure its length.
					text = s;
				}

				public void onTextChanged(CharSequence s, int start, int before,int count) {							}

				public void afterTextChanged(Editable s) {
					editStart = mCommentEditText.getSelectionStart();
	                editEnd = mCommentEditText.getSelectionEnd();
	                // At 141 characters with the cursor at the end, delete(140, 141) removes the
	                // character just typed.
	                int len = text.length();
	                if (len > 140) {
	                    Toast.makeText(CmsReadActivity.this, "你输入的字数已经超过了140字限制！",Toast.LENGTH_SHORT).show();
	                    s.delete(editStart - 1, editEnd);
	                    int tempSelection = editStart;
	                    // setText runs the watcher again. The text is now 140 characters, so that
	                    // pass takes the last branch and re-enables send.
	                    mCommentEditText.setText(s);
	                    mCommentEditText.setSelection(tempSelection);
	                }else if(len < 1){
	                	// With empty text the send button loses its listener and turns gray, so it
	                	// cannot fire.
	                	mCommentSend.setOnClickListener(null);
	                	mCommentSend.setTextColor(getResources().getColor(R.color.gray));
	                }else{
	                	// With non-empty text the activity becomes the listener, and onClick
	                	// handles comment_send.
	                	mCommentSend.setOnClickListener(CmsReadActivity.this);
	                	mCommentSend.setTextColor(getResources().getColor(R.color.textLinkColor));
	                }
				}
			});
		}
	}
	
	/**
	 * 显示评论窗口
	 */
	public void ShowCommentPopupWindow(){
    	// Created on first display. Its dismiss listener fades the shadow out, matching the
    	// fade-in below.
    	if(mCommentPopupWindow == null){
    		mCommentPopupWindow = new PopupWindow(mCommentPopupView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    		mCommentPopupWindow.setFocusable(true);
    		mCommentPopupWindow.setOutsideTouchable(true);
    		mCommentPopupWindow.setTouchable(true);
    		mCommentPopupWindow.setAnimationStyle(R.style.popupFromBottomAnimation);
    		mCommentPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
    		// ADJUST_RESIZE makes the keyboard resize the popup rather than cover the input box.
    		mCommentPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    		mCommentPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mViewHolder.popup_shadow.startAnimation(hideAnim);
	    			mViewHolder.popup_shadow.setVisibility(View.INVISIBLE);
				}
			});
    	}
		
		mCommentPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		
		// 显示阴影
    	mViewHolder.popup_shadow.startAnimation(showAnim);
    	mViewHolder.popup_shadow.setVisibility(View.VISIBLE);
    }
	
	/**
	 * 发布评论
	 */
	private void sendCommentWithHttp(){
		// Ignores taps while a post is in flight. The progress dialog shows and the flag is set
		// before the request is sent.
		if(!isCommenting){
			mProgressDialog.show();
			
			isCommenting = true;
			long t = BuildToken.buildTimestamp();
			String sign = BuildToken.buildSign(t, "comment.docms");
			// Authenticated actions add a token, plus the uid and a wuser value built from the
			// stored uid and password.
			String token = BuildToken.buildToken(t, "comment.docms");
			String uid = mUserBo.getUserInfo().get("uid");
			String password = mUserBo.getUserInfo().get("password");
			String wuser = BuildToken.buildWuser(uid, password);
			String comment = mCommentEditText.getText().toString();
			
			RequestParams params = new RequestParams();
			params.put("os", 1);
			params.put("t", t);
			params.put("sign", sign);
			params.put("token", token);
			params.put("uid", uid);
			params.put("wuser", wuser);
			params.put("cid", mCid);
			params.put("pid", 0);
			params.put("comment", comment);
			params.put("attitude", 0);
			
			AsyncHttp.post("c=comment&a=docms",params,new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// Both callbacks hide the dialog and clear the flag first, so every outcome
					// allows another post.
					mProgressDialog.hide();
					isCommenting = false;
					
					String response = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(response);
						int errorCode = jsonObject.getInt("error_code");
						if(errorCode != 0){
							String errorMsg = jsonObject.getString("error_msg");
							Toast.makeText(CmsReadActivity.this, errorMsg, Toast.LENGTH_LONG).show();
							return;
						}
						
						Toast.makeText(CmsReadActivity.this, "评论发布成功", Toast.LENGTH_SHORT).show();
						
						// Clearing the box fires the watcher with empty text. The explicit reset
						// below leaves send disabled in any case.
						mCommentEditText.setText("");
						mCommentSend.setOnClickListener(null);
						mCommentSend.setTextColor(getResources().getColor(R.color.gray));
						
						// 评论数+1
						mCommentNums++;
						mViewHolder.cmsread_comment_nums.setText(mCommentNums+"评");
					} catch (JSONException e) {
						// Reached when the server answered but its body could not be parsed. The
						// user is told to refresh, and the count is not changed.
						Toast.makeText(CmsReadActivity.this, "发布评论成功，请刷新试试!", Toast.LENGTH_LONG).show();
						return;
					}
				}

				@Override
				public void onFailure(int statusCode,Header[] headers,
						byte[] responseBody, Throwable error) {
					mProgressDialog.hide();
					isCommenting = false;
					Toast.makeText(CmsReadActivity.this, "发布评论失败!", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Last favourite state reported by the server. It starts false, so the plain icon shows until
	 * the existence check answers.
	 */
	private boolean isCollected = false;
	/**
	 * In-flight guard shared by the existence check and the toggle. doCollect does nothing while
	 * it is set.
	 */
	private boolean collectFlag = false;

	/**
	 * The listener is always attached, so logged-out taps reach onClick and open the login screen.
	 * For a logged-in user the flag is raised before the check, so a toggle stays blocked until
	 * the current state is known.
	 */
	private void initCollect() {
		mViewHolder.cmsread_collect.setOnClickListener(this);
		Log.d("collectFlag", String.valueOf(collectFlag));

		if (isLogin) {
			collectFlag = true;
			getCollectWithHttpClient();
		}
	}

	/**
	 * Only the left compound drawable changes between the collected and collect icons.
	 */
	private void updateCollectView() {
		if (isCollected) {
			mViewHolder.cmsread_collect.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.collected), null,
					null, null);
		} else {
			mViewHolder.cmsread_collect.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.collect), null, null,
					null);
		}
	}

	/**
	 * 获取评测是否已收藏
	 */
	private void getCollectWithHttpClient() {
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "collect.exist");
		String token = BuildToken.buildToken(t, "collect.exist");
		String uid = mUserBo.getUserInfo().get("uid");
		String password = mUserBo.getUserInfo().get("password");
		String wuser = BuildToken.buildWuser(uid, password);

		RequestParams params = new RequestParams();
		params.put("os", 1);
		params.put("t", t);
		params.put("sign", sign);
		params.put("token", token);
		params.put("uid", uid);
		params.put("wuser", wuser);
		// Identifies the article as type 2 with fromid set to the article id.
		params.put("type", 2);
		params.put("fromid", mCid);

		AsyncHttp.post("c=collect&a=exist", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Cleared before parsing, so every return path below re-enables the
						// toggle.
						collectFlag = false;
						
						String response = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(response);
							int errorCode = jsonObject.getInt("error_code");
							if (errorCode != 0) {
								String errorMsg = jsonObject
										.getString("error_msg");
								Toast.makeText(CmsReadActivity.this, errorMsg,
										Toast.LENGTH_SHORT).show();
								return;
							}
							
							// A missing or non-boolean "collected" throws. The data_error toast is
							// shown and the icon keeps its previous state.
							isCollected = jsonObject.getBoolean("collected");

							updateCollectView();
						} catch (JSONException e) {
							Toast.makeText(CmsReadActivity.this,
									getResources().getString(R.string.data_error),
									Toast.LENGTH_SHORT).show();
							return;
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, byte[] responseBody,
							Throwable error) {
						collectFlag = false;
						Toast.makeText(CmsReadActivity.this,
								getResources().getString(R.string.network_unaccess),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void doCollect() {
		if (!collectFlag) {
			collectFlag = true;
			doCollectWithHttp();
		}
	}

	private void doCollectWithHttp() {
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "collect.dorun");
		String token = BuildToken.buildToken(t, "collect.dorun");
		String uid = mUserBo.getUserInfo().get("uid");
		String password = mUserBo.getUserInfo().get("password");
		String wuser = BuildToken.buildWuser(uid, password);

		RequestParams params = new RequestParams();
		params.put("os", 1);
		params.put("t", t);
		params.put("sign", sign);
		params.put("token", token);
		params.put("uid", uid);
		params.put("wuser", wuser);
		params.put("type", 2);
		params.put("fromid", mCid);
		// The action is chosen from the local state: a collected article is sent "cancel", any
		// other "add".
		if (isCollected) {
			params.put("do", "cancel");
		} else {
			params.put("do", "add");
		}

		AsyncHttp.post("c=collect&a=dorun", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						collectFlag = false;
						
						String response = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(response);
							int errorCode = jsonObject.getInt("error_code");
							if (errorCode != 0) {
								String errorMsg = jsonObject
										.getString("error_msg");
								Toast.makeText(CmsReadActivity.this, errorMsg,
										Toast.LENGTH_SHORT).show();
								return;
							}
							// The server's "collected" value replaces the local guess and picks
							// which toast is shown.
							isCollected = jsonObject.getBoolean("collected");

							updateCollectView();

							if (isCollected) {
								Toast.makeText(CmsReadActivity.this, "收藏成功",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(CmsReadActivity.this, "取消收藏成功",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(CmsReadActivity.this,
									getResources().getString(R.string.data_error),
									Toast.LENGTH_SHORT).show();
							return;
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, byte[] responseBody,
							Throwable error) {
						collectFlag = false;
						Toast.makeText(CmsReadActivity.this,
								getResources().getString(R.string.network_unaccess),
								Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	/**
	 * 初始化分享面板(底部)
	 */
	public void InitSharePopupView(){
		// Inflates the panel and initialises ShareSDK only once. The button listeners all route to
		// onClick.
		if(mViewHolder.sharePopupView == null){
			mViewHolder.sharePopupView = LayoutInflater.from(this).inflate(R.layout.share_popupwindow_bottom,null);
			TextView close = (TextView)mViewHolder.sharePopupView.findViewById(R.id.pop_close);
			
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewHolder.sharePopupWindow.dismiss();
				}
			});
			
			mViewHolder.share_weibo = (TextView)mViewHolder.sharePopupView.findViewById(R.id.share_weibo);
			mViewHolder.share_tecentweibo = (TextView)mViewHolder.sharePopupView.findViewById(R.id.share_tecentweibo);
			mViewHolder.share_weixin = (TextView)mViewHolder.sharePopupView.findViewById(R.id.share_weixin);
			mViewHolder.share_weixin_moment = (TextView)mViewHolder.sharePopupView.findViewById(R.id.share_weixin_moment);
			mViewHolder.share_qzone = (TextView)mViewHolder.sharePopupView.findViewById(R.id.share_qzone);
			mViewHolder.share_qq = (TextView)mViewHolder.sharePopupView.findViewById(R.id.share_qq);
			mViewHolder.share_msg = (TextView)mViewHolder.sharePopupView.findViewById(R.id.share_msg);
			mViewHolder.share_email = (TextView)mViewHolder.sharePopupView.findViewById(R.id.share_email);
			
			mViewHolder.share_weibo.setOnClickListener(this);
			mViewHolder.share_tecentweibo.setOnClickListener(this);
			mViewHolder.share_weixin.setOnClickListener(this);
			mViewHolder.share_weixin_moment.setOnClickListener(this);
			mViewHolder.share_qzone.setOnClickListener(this);
			mViewHolder.share_qq.setOnClickListener(this);
			mViewHolder.share_msg.setOnClickListener(this);
			mViewHolder.share_email.setOnClickListener(this);
			
			ShareSDK.initSDK(this);
		}
		// Set outside the guard, so every call attaches the share button's listener.
		mViewHolder.cmsread_opt.setOnClickListener(this);
	}
	
	/**
	 * 显示分享面板(底部)
	 */
	public void ShowSharePopupWindow(){
		// Created on first display and reused. Its dismiss listener fades the shadow out.
		if(mViewHolder.sharePopupWindow == null){
	    	mViewHolder.sharePopupWindow = new PopupWindow(mViewHolder.sharePopupView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    	mViewHolder.sharePopupWindow.setFocusable(true);
	    	mViewHolder.sharePopupWindow.setOutsideTouchable(true);
	    	mViewHolder.sharePopupWindow.setTouchable(true);
	    	mViewHolder.sharePopupWindow.setAnimationStyle(R.style.popupFromBottomAnimation);
	    	mViewHolder.sharePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
	    	
	    	mViewHolder.sharePopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	    	
	    	mViewHolder.sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mViewHolder.popup_shadow.startAnimation(hideAnim);
					mViewHolder.popup_shadow.setVisibility(View.INVISIBLE);
				}
			});
		}
		
		mViewHolder.sharePopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		
		// 显示阴影
    	mViewHolder.popup_shadow.startAnimation(showAnim);
    	mViewHolder.popup_shadow.setVisibility(View.VISIBLE);
    }
	
	/**
	 * 分享到第三方平台
	 */
	private void showShare(String name) {

		// Closes the panel first. The progress dialog then stays up until the Handler receives a
		// result message.
		mViewHolder.sharePopupWindow.dismiss();
		
		mProgressDialog.show();
		
		Platform.ShareParams sp = new Platform.ShareParams();
		
		// Subject "X" with show URL "u" gives "X。详情：u".
		String text = mCms.getSubject() + "。详情：" + mCms.getShowurl();
		 
		// Each platform gets its own set of fields. A name outside these branches is shared with
		// empty parameters.
		if (name.equals(SinaWeibo.NAME)) {
			sp.setText(text);
		} else if (name.equals(TencentWeibo.NAME)) {
			sp.setText(text);
			sp.setImageUrl(mCms.getPostimg());
		} else if (name.equals(QZone.NAME)) {
			sp.setTitle(mCms.getSubject());
			sp.setTitleUrl(mCms.getShowurl()); // 标题的超链接
			sp.setText(text);
			sp.setSite("示例站点");
			sp.setSiteUrl("http://www.sample-site.example");
			sp.setImageUrl(mCms.getPostimg());
		} else if (name.equals(QQ.NAME)) {
			sp.setTitle(mCms.getSubject());
			sp.setTitleUrl(mCms.getShowurl()); // 标题的超链接
			sp.setText(text);
			sp.setImageUrl(mCms.getPostimg());
		} else if (name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME)) {
			// Both WeChat targets share as a web page, with title, text, image and link.
			sp.setShareType(Platform.SHARE_WEBPAGE);
			sp.setTitle(mCms.getSubject());
			sp.setText(text);
			sp.setImageUrl(mCms.getPostimg());
			sp.setUrl(mCms.getShowurl());
		}else if(name.equals(ShortMessage.NAME) || name.equals(Email.NAME)){
			sp.setTitle(mCms.getSubject());
			sp.setText(text);
		}

		// The listener does not touch the UI. It posts a coded message to the Handler instead.
		Platform pf = ShareSDK.getPlatform(name);
		pf.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				// 在这个方法填写出错后的警告提示
				Message msg = handler.obtainMessage();
				msg.what = SHARE_FAIL;
				msg.arg1 = action;
				msg.obj = t;
				handler.sendMessage(msg);
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				// 在这里添加分享后的回调
				Message m = handler.obtainMessage();
				m.what = SHARE_SUCCESS;
				CmsReadActivity.this.handler.sendMessage(m);
			}

			@Override
			public void onCancel(Platform platform, int action) {
				// 在这里添加取消后的操作(未必会有)
				Message m = handler.obtainMessage();
				m.what = SHARE_CANCEL;
				CmsReadActivity.this.handler.sendMessage(m);
			}
		});
		pf.share(sp);
	}

	/**
	 * Message codes that the listener sends and the Handler's switch reads.
	 */
	private final int SHARE_SUCCESS = 1;
	private final int SHARE_FAIL = 2;
	private final int SHARE_CANCEL = 3;

	/**
	 * Created as the activity is constructed, so handleMessage runs on the thread that built the
	 * activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String failtext;
			switch (msg.what) {
			case SHARE_SUCCESS:
				Toast.makeText(
						CmsReadActivity.this,
						getResources().getString(R.string.share_success),
						Toast.LENGTH_SHORT).show();
				break;
			case SHARE_FAIL:
				// Both WeChat client exceptions map to the same client-unavailable string.
				if (msg.obj instanceof WechatClientNotExistException) {
					failtext = getResources().getString(
							R.string.wechat_client_inavailable);
				} else if (msg.obj instanceof WechatTimelineNotSupportedException) {
					failtext = getResources().getString(
							R.string.wechat_client_inavailable);
				} else if ((msg.obj instanceof Throwable)
						&& msg.obj.toString() != null
						&& msg.obj.toString().contains(
								"prevent duplicate publication")) {
					failtext = getResources().getString(
							R.string.share_duplicate);
				} else if (msg.obj.toString().contains("error")) {
					failtext = getResources().getString(R.string.share_failed);
				} else {
					failtext = getResources().getString(R.string.share_failed);
				}
				Toast.makeText(CmsReadActivity.this, failtext,
						Toast.LENGTH_SHORT).show();
				break;
			case SHARE_CANCEL:
				Toast.makeText(
						CmsReadActivity.this,
						getResources().getString(R.string.share_cancel),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Runs after every message, recognised or not, so the dialog shown in showShare is
			// always hidden.
			mProgressDialog.hide();
		}
	};

	@Override
	public void onClick(View v) {
		// One listener serves the header buttons, the advert, the comment controls and every share
		// target, dispatching on the view id.
		switch(v.getId()){
			case R.id.cmsread_back:
				this.finish();
				break;
			case R.id.cmsread_page:
				ShowPopupWindow();
				break;
			case R.id.cmsread_opt:
				ShowSharePopupWindow();
				break;
			case R.id.cmsread_collect:
				if (isLogin) {
					doCollect();
				} else {
					Log.d("collectFlag222", String.valueOf(collectFlag));
					// Opens the login screen with 1. On return, onStart sees the changed login and
					// sets the favourite state up again.
					LoginRegActivity.actionStart(this, 1);
				}
				break;
			case R.id.cmsread_adv:
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Opens the advert's link_url in whatever app handles ACTION_VIEW for it.
				i.setData(Uri.parse(mCmsAdv.get("link_url")));
				this.startActivity(i);
				break;
			case R.id.cmsread_comment_text:
				if (isLogin) {
					ShowCommentPopupWindow();
				} else {
					LoginRegActivity.actionStart(this, 1);
				}
				break;
			case R.id.cmsread_comment_nums:
				CmsCommentActivity.actionStart(this,mCid);
				break;
			case R.id.comment_send:
				// Only reachable once the watcher has attached the listener, meaning the box has
				// text. The popup closes before the post begins.
				mCommentPopupWindow.dismiss();
				sendCommentWithHttp();
				break;
			case R.id.share_weibo:
				showShare(SinaWeibo.NAME);
				break;
			case R.id.share_weixin:
				showShare(Wechat.NAME);
				break;
			case R.id.share_weixin_moment:
				showShare(WechatMoments.NAME);
				break;
			case R.id.share_qzone:
				showShare(QZone.NAME);
				break;
			case R.id.share_qq:
				showShare(QQ.NAME);
				break;
			case R.id.share_tecentweibo:
				showShare(TencentWeibo.NAME);
				break;
			case R.id.share_msg:
				showShare(ShortMessage.NAME);
				break;
			case R.id.share_email:
				showShare(Email.NAME);
				break;
		}
	}

	// 返回按键监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history. Only when there is none does it fall
		// through to the default behaviour, which finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& mViewHolder.cmsread_content.canGoBack()) {
			mViewHolder.cmsread_content.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An inner class, so findViewById runs against this activity while its field initializers run.
	 * The share fields stay null until InitSharePopupView fills them.
	 */
	private class ViewHolder {
		public TextView popup_shadow = (TextView) findViewById(R.id.popup_shadow);
		public View progressBar = findViewById(R.id.loading_progress_bar);

		public TextView cmsread_back = (TextView) findViewById(R.id.cmsread_back);
		public TextView cmsread_opt = (TextView) findViewById(R.id.cmsread_opt);
		public TextView cmsread_page = (TextView) findViewById(R.id.cmsread_page);
		public TextView cmsread_collect = (TextView) findViewById(R.id.cmsread_collect);

		public View cmsread = findViewById(R.id.cmsread);
		public TextView cmsread_title = (TextView) findViewById(R.id.cmsread_title);
		public TextView cmsread_tip_origin = (TextView) findViewById(R.id.cmsread_tip_origin);
		public TextView cmsread_tip_web = (TextView) findViewById(R.id.cmsread_tip_web);
		public TextView cmsread_tip_author = (TextView) findViewById(R.id.cmsread_tip_author);
		public TextView cmsread_tip_time = (TextView) findViewById(R.id.cmsread_tip_time);
		public WebView cmsread_content = (WebView) findViewById(R.id.cmsread_content);

		public View cmsread_comment_wrap = findViewById(R.id.cmsread_comment_wrap);
		public TextView cmsread_comment_text = (TextView) findViewById(R.id.cmsread_comment_text);
		public TextView cmsread_comment_nums = (TextView) findViewById(R.id.cmsread_comment_nums);
		
		public View cms_relevance_layout = findViewById(R.id.cms_relevance_layout);
		
		public ImageView cmsread_adv = (ImageView) findViewById(R.id.cmsread_adv);
		public View cmsread_adv_wrap = findViewById(R.id.cmsread_adv_wrap);
		
		// 分享
		public View sharePopupView;
		public PopupWindow sharePopupWindow;
		public TextView share_weibo;
		public TextView share_tecentweibo;
		public TextView share_weixin;
		public TextView share_weixin_moment;
		public TextView share_qzone;
		public TextView share_qq;
		public TextView share_msg;
		public TextView share_email;
	}
}
