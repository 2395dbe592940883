/*
 * Shows one watch's detail screen: it loads the product by id from the server, then builds a
 * tabbed pager over it and lets the user favourite the watch or share it to social platforms.
 * onCreate reads the pid, binds views through ViewHolder, sends the detail request and, for a
 * logged-in user, asks whether the watch is already favourited. The detail response fills the
 * shared WatchItem, and only then are the pager, tabs and share popup created. The collectFlag
 * guard keeps favourite requests one at a time, and share callbacks report through a Handler that
 * shows the outcome and hides the progress dialog.
 */
package com.lanvetor;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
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

import com.astuetz.PagerSlidingTabStrip;
import com.lanvetor.bo.UserBo;
import com.lanvetor.datasource.WatchPagerAdapter;
import com.lanvetor.dm.WatchItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchActivity extends FragmentActivity implements View.OnClickListener{
	
	//dispatch to main ui thread
	private final int SHARE_SUCCESS = 1;
	/**
	 * Message codes in msg.what: the share listener posts them to handler, whose switch picks the
	 * toast to show.
	 */
	private final int SHARE_FAIL = 2;
	private final int SHARE_CANCEL = 3;
	/**
	 * Login state as last seen; onStart compares it with the stored user to notice a login or
	 * logout made on another screen.
	 */
	private boolean isLogin = false;
	/**
	 * Whether this watch is in the user's favourites, as last reported by the server; it picks
	 * both the icon and whether the next toggle sends add or cancel.
	 */
	private boolean isCollected = false;
	/**
	 * True while a favourite query or toggle request is in flight; doCollect ignores taps while it
	 * is set, and both callbacks of each request clear it.
	 */
	private boolean collectFlag = false;
	
	private int mPid;
	public ViewHolder mViewHolder;
	ProgressDialog mProgressDialog;
	/**
	 * Filled by the detail response and handed to the pager adapter and the share text, so its
	 * fields are empty until that response succeeds.
	 */
	private WatchItem mData;
	private FragmentManager mFragmentManager;
	/**
	 * Tab titles in display order: five fixed entries, plus a sixth appended when the response
	 * reports a B2C price.
	 */
	private ArrayList<String> mTab;
	DisplayImageOptions imageOptions;
	private Animation showAnim;
	private Animation hideAnim;
	private UserBo mUserBo;//user Object
	
	/**
	 * Starts this screen for one product; the pid extra is the id sent as "pid" in the detail
	 * request and as "fromid" in favourite requests.
	 */
	public static void actionStart(Context context, int pid) {
		Intent intent = new Intent(context, WatchActivity.class);
		intent.putExtra("pid", pid);
		context.startActivity(intent);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_activity);
        // A missing extra gives 0, which is still sent to the server as the product id.
        mPid = getIntent().getIntExtra("pid", 0);
        mFragmentManager = getSupportFragmentManager();
        hideAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
	    showAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
	    // Reused for every share: showShare shows it and handler hides it whenever a result
	    // message arrives.
	    mProgressDialog = new ProgressDialog(this);
	    
	    imageOptions = new  DisplayImageOptions.Builder()
	    	     .showImageOnLoading(R.drawable.image_loadbg)
	    	     .showImageOnFail(R.drawable.image_loadbg)
	    	     .cacheOnDisk(true)
	    	     .bitmapConfig(Bitmap.Config.RGB_565)//默认为Config.ARGB_8888
	    	     .build();
        mData = new WatchItem();
        mTab = new ArrayList<String>();
        mTab.add("综述");
        mTab.add("参数");
        mTab.add("图片");
        mTab.add("文章");
        mTab.add("经销商");
        // Views must be bound before the request, because its callbacks use mViewHolder to hide
        // the loading bar and fill the pager.
        initViews();
        sendRequestWithHttpClient();
        
        // The request above is asynchronous, so its callback runs after this method returns;
        // mUserBo exists by then even though it is created after the request is sent.
        mUserBo = new UserBo(this);
        isLogin = mUserBo.isExists();
        initCollect();
	}

	@Override
    protected void onStart() {
        super.onStart();
        // On the first start isLogin was just set in onCreate, so nothing is re-fetched; after
        // returning from the login screen the stored state differs and the favourite icon is
        // refreshed.
        if (mUserBo.isExists() != isLogin) {//登录状态已改变，重新获取收藏状态
        	isLogin = mUserBo.isExists();
        	initCollect();
        }
	}

	private void initViews() {
		ActionBar ab = getActionBar();
        ab.hide();
        
        // ViewHolder calls findViewById in its constructor, so it only works after setContentView.
        mViewHolder = new ViewHolder();//new viewHolder obj && init data in viewHolder
        mViewHolder.backView.setOnClickListener(this);//返回
        mViewHolder.icon_collect.setOnClickListener(this);
        mViewHolder.icon_compare.setOnClickListener(this);
	}
	
	/**
	 * Loads the product detail; the signature covers the timestamp and the method name
	 * "watch.show".
	 */
	private void sendRequestWithHttpClient() {
		// 参数
        int os = 1;
        long t = BuildToken.buildTimestamp();
        String sign = BuildToken.buildSign(t, "watch.show");
        RequestParams params = new RequestParams();
        params.put("os", os);
        params.put("t", t);
        params.put("sign", sign);
        params.put("pid", mPid);
		AsyncHttp.get("c=watch&a=show", params, new AsyncHttpResponseHandler() {
		    // 请求成功时调用      
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { 
		    	// The loading bar is hidden on every outcome; on an error the pager stays hidden,
		    	// so the screen shows only the toast.
		    	mViewHolder.loadingProgressBar.setVisibility(View.GONE);
		    	String response = new String(responseBody);
		    	try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					// A nonzero error_code means the server refused the request, and the server's
					// own error_msg is shown as it is.
					if (error_code != 0) {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(WatchActivity.this, error_msg, Toast.LENGTH_SHORT).show();
					} else {
						// Any key missing or of the wrong type throws JSONException and falls to
						// the data-error toast; setters already called keep their values, but no
						// pager is built.
						JSONObject data = jsonObject.getJSONObject("data");
						mData.setPid(data.getInt("pid"));
						mData.setBrandid(data.getInt("brandid"));
						mData.setPname(data.getString("pname"));
						mData.setBrandname(data.getString("brandname"));
						mData.setSeriesname(data.getString("seriesname"));
						mData.setPimg(data.getString("pimg"));
						mData.setPrice(data.getString("price"));
						
						mData.setPriceCurrency(data.getString("price_currency"));
						mData.setHasShopPrice(data.getBoolean("hasshopprice"));
						mData.setShopPrice(data.getString("shopprice"));
						mData.setHasBtocPrice(data.getBoolean("hasbtocprice"));
						mData.setBtocPrice(data.getString("btocprice"));
						
						mData.setKerneltype(data.getString("kerneltype"));
						mData.setMaterial(data.getString("material"));
						mData.setDiameter(data.getString("diameter"));
						mData.setWaterproof(data.getString("waterproof"));
						mData.setHuman(data.getString("human"));
						mData.setBackthrough(data.getString("backthrough"));
						mData.setMaterialstrap(data.getString("materialstrap"));
						mData.setFunction(data.getString("function"));
						mData.setQuality(data.getString("quality"));
						mData.setWeight(data.getString("weight"));
						mData.setThickness(data.getString("thickness"));
						mData.setMaterialglass(data.getString("materialglass"));
						mData.setShapeglass(data.getString("shapeglass"));
						mData.setMaterialcrown(data.getString("materialcrown"));
						mData.setCrownlock(data.getString("crownlock"));
						mData.setBackthrough(data.getString("backthrough"));
						mData.setUnderlock(data.getString("underlock"));
						mData.setShape(data.getString("shape"));
						mData.setColor(data.getString("color"));
						mData.setMaterialdial(data.getString("materialdial"));
						mData.setTypetimesacle(data.getString("typetimesacle"));
						mData.setMaterialstrap(data.getString("materialstrap"));
						mData.setStrapcolor(data.getString("strapcolor"));
						mData.setMaterialbuckle(data.getString("materialbuckle"));
						mData.setTypebuckle(data.getString("typebuckle"));
						
						mData.setImgs(data.getInt("imgs"));
						mData.setCmsnums(data.getInt("cmsnums"));
						mData.setKernelid(data.getInt("kernelid"));
						mData.setShowurl(data.getString("showurl"));
						
						// With a B2C price the tab list becomes six entries; this must happen
						// before initViewPager, because the adapter receives mTab.
						if (mData.gethasBtocPrice()) { //b2c报价 是否存在 
							mTab.add("电商报价");
						}
						
						initViewPager();
						initTabs();
						// The share icon gets its listener only here, so share cannot be opened
						// until the detail has loaded and the popup view exists.
						InitPopupView();
					}
				} catch (JSONException e) {
					Toast.makeText(WatchActivity.this, getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
				}
		    }
		    // 网络请求出现失败时调用
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, 
		    Throwable error) {
		    	mViewHolder.loadingProgressBar.setVisibility(View.GONE);
		        Toast.makeText(WatchActivity.this, getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show(); 
		    }
		});
	}
	
	private void initViewPager() {
		// The adapter receives the tab titles and the filled WatchItem; the pager was hidden until
		// now.
		WatchPagerAdapter adapter = new WatchPagerAdapter(mViewHolder.viewPager, mFragmentManager, mTab, mData, imageOptions);
	    mViewHolder.viewPager.setAdapter(adapter);
	    mViewHolder.viewPager.setVisibility(View.VISIBLE);
	}
	
	private void initTabs() {
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.brand_channel_tabs);
		tabs.setDividerColorResource(R.color.transparent);
		tabs.setIndicatorColorResource(R.color.textLinkColor);
		tabs.setUnderlineColorResource(R.color.grayBorder);
		tabs.setCurrentTextColorResource(R.color.textLinkColor);
		tabs.setTabBackground(R.color.transparent);
		
		// Sizes are converted to pixels from the display metrics and truncated by the int cast; at
		// density 2.0, 3 dp gives a 6 px indicator and 5 dp gives 10 px padding and margin.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm));
		// Zero dp gives a 0 px underline, so only the indicator is drawn.
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, dm));
		tabs.setTabPaddingLeftRight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm));
		tabs.setTabMarginLeftRight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm));
		// Sp units also scale with the user's font size; at a scaled density of 2.0, 16 sp gives
		// 32 px.
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
		
		// Binding to the pager must follow initViewPager, since the strip reads its tab titles
		// from the adapter already set.
		tabs.setViewPager(mViewHolder.viewPager);
	}
	
	/**
	 * Asks whether this user has already favourited the product; wuser is built from the stored
	 * uid and password, and type 0 with fromid names the product.
	 */
	private void getCollectWithHttpClient() {
		// 参数
        int os = 1;
        long t = BuildToken.buildTimestamp();
        String sign = BuildToken.buildSign(t, "collect.exist");
        String token = BuildToken.buildToken(t, "collect.exist");
        String uid = mUserBo.getUserInfo().get("uid");
        String password = mUserBo.getUserInfo().get("password");
        String wuser = BuildToken.buildWuser(uid, password);
        RequestParams params = new RequestParams();
        params.put("os", os);
        params.put("t", t);
        params.put("sign", sign);
        params.put("token", token);
        params.put("uid", uid);
        params.put("wuser", wuser);
        params.put("type", 0);
        params.put("fromid", mPid);
		AsyncHttp.post("c=collect&a=exist", params, new AsyncHttpResponseHandler() {
		    // 请求成功时调用      
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { 
		    	// Cleared first so later taps can toggle the favourite whatever the response
		    	// holds.
		    	collectFlag = false;
		    	String response = new String(responseBody);
		    	try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code != 0) {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(WatchActivity.this, error_msg, Toast.LENGTH_SHORT).show();
					} else {
						// The "collected" key is read from the top level of the response, not from
						// a data object.
						isCollected = jsonObject.getBoolean("collected");
						updateCollectView();
					}
				} catch (JSONException e) {
					Toast.makeText(WatchActivity.this, getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
				}
		    }
		    // 网络请求出现失败时调用
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, 
		    Throwable error) {
		    	collectFlag = false;
		        Toast.makeText(WatchActivity.this, getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show(); 
		    }
		});
	}
	
	/**
	 * Called from onCreate and from onStart after a login change; the click listener set in
	 * initViews is set again here.
	 */
	private void initCollect() {
		mViewHolder.icon_collect.setOnClickListener(this);
		if (isLogin) {
			// The guard is raised before the query, so a tap on the icon during the query does
			// nothing instead of sending a toggle based on stale state.
			collectFlag = true;
			getCollectWithHttpClient();
		} else {
			// A guest has no favourites, whatever the previous user had.
			isCollected = false;
			updateCollectView();
		}
	}
	
	/**
	 * The icon state is shown by the left compound drawable: "collected" when favourited,
	 * "collect" otherwise.
	 */
	private void updateCollectView() {
		if (isCollected) {
			mViewHolder.icon_collect.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.collected), null, null, null);
		} else {
			mViewHolder.icon_collect.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.collect), null, null, null);
		}
	}

	/**
	 * Only one toggle can be in flight; a second tap before the reply is dropped, not queued.
	 */
	private void doCollect() {
		if (!collectFlag) {
			collectFlag = true;
			doCollectWithHttp();
		}
	}
	
	/**
	 * Toggles the favourite; the action is picked from the current isCollected, so a favourited
	 * watch sends "cancel" and any other sends "add".
	 */
	private void doCollectWithHttp() {
		// 参数
        int os = 1;
        long t = BuildToken.buildTimestamp();
        String sign = BuildToken.buildSign(t, "collect.dorun");
        String token = BuildToken.buildToken(t, "collect.dorun");
        String uid = mUserBo.getUserInfo().get("uid");
        String password = mUserBo.getUserInfo().get("password");
        String wuser = BuildToken.buildWuser(uid, password);
        RequestParams params = new RequestParams();
        params.put("os", os);
        params.put("t", t);
        params.put("sign", sign);
        params.put("token", token);
        params.put("uid", uid);
        params.put("wuser", wuser);
        params.put("type", 0);
        params.put("fromid", mPid);
        if (isCollected) {
        	params.put("do", "cancel");//添加add，取消cancel
        } else {
        	params.put("do", "add");
        }
		AsyncHttp.post("c=collect&a=dorun", params, new AsyncHttpResponseHandler() {
		    // 请求成功时调用      
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { 
		    	collectFlag = false;
		    	String response = new String(responseBody);
		    	try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code != 0) {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(WatchActivity.this, error_msg, Toast.LENGTH_SHORT).show();
					} else {
						// The icon and the toast follow the "collected" state the server returns
						// rather than flipping the local flag, so a reply of false after "add"
						// shows as not favourited.
						isCollected = jsonObject.getBoolean("collected");
						updateCollectView();
						if (isCollected) {
							Toast.makeText(WatchActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(WatchActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					Toast.makeText(WatchActivity.this, getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
				}
		    }
		    // 网络请求出现失败时调用
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, 
		    Throwable error) {
		    	collectFlag = false;
		        Toast.makeText(WatchActivity.this, getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show(); 
		    }
		});
	}
	
	//把想定义的异步Msg的逻辑初始化到handle定义中
	private Handler handler = new Handler() { 
		// The handler is created while the activity is constructed, so these messages run on the
		// main thread, where toasts and the dialog can be touched.
		@Override
		public void handleMessage(Message msg) { 
		switch (msg.what) { 
		case SHARE_SUCCESS: 
			Toast.makeText(WatchActivity.this, getResources().getString(R.string.share_success), Toast.LENGTH_SHORT).show();
			break;
		case SHARE_FAIL: 
			String failtext;
			// Both WeChat client exceptions map to the same "client unavailable" text.
			if(msg.obj instanceof WechatClientNotExistException) {
				failtext = getResources().getString(R.string.wechat_client_inavailable);
			}else if(msg.obj instanceof WechatTimelineNotSupportedException){
				failtext = getResources().getString(R.string.wechat_client_inavailable);
			}else if(msg.obj instanceof Throwable && (msg.obj.toString()!= null) && (msg.obj.toString().contains("prevent duplicate publication"))){
				failtext = getResources().getString(R.string.share_duplicate);
			}else if(msg.obj.toString().contains("error")){
				failtext = getResources().getString(R.string.share_failed);
			}else{
				failtext = getResources().getString(R.string.share_failed);
			}
			Toast.makeText(WatchActivity.this, failtext, Toast.LENGTH_SHORT).show();
			break;
		case SHARE_CANCEL: 
			Toast.makeText(WatchActivity.this, getResources().getString(R.string.share_cancel), Toast.LENGTH_SHORT).show();
			break;
		} 
		// Runs after every message, including codes the switch does not handle, so each share
		// result ends the progress dialog.
		mProgressDialog.hide();
		}
	}; 
	
	//分享弹窗只创建一次，并初始化ShareSDK
	public void InitPopupView() {
		// The popup view is inflated and wired only once, and the SDK initialised only once, even
		// if this method is called again.
		if (mViewHolder.sharePopupView == null) {
			mViewHolder.sharePopupView = LayoutInflater.from(this).inflate(R.layout.share_popupwindow_bottom, null);
			
			TextView close = (TextView) mViewHolder.sharePopupView.findViewById(R.id.pop_close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewHolder.sharePopupWindow.dismiss();
				}
			});
			
			mViewHolder.share_weibo = (TextView) mViewHolder.sharePopupView.findViewById(R.id.share_weibo);
			mViewHolder.share_tecentweibo = (TextView) mViewHolder.sharePopupView.findViewById(R.id.share_tecentweibo);
			mViewHolder.share_weixin = (TextView) mViewHolder.sharePopupView.findViewById(R.id.share_weixin);
			mViewHolder.share_weixin_moment = (TextView) mViewHolder.sharePopupView.findViewById(R.id.share_weixin_moment);
			mViewHolder.share_qzone = (TextView) mViewHolder.sharePopupView.findViewById(R.id.share_qzone);
			mViewHolder.share_qq = (TextView) mViewHolder.sharePopupView.findViewById(R.id.share_qq);
			mViewHolder.share_msg = (TextView) mViewHolder.sharePopupView.findViewById(R.id.share_msg);
			mViewHolder.share_email = (TextView) mViewHolder.sharePopupView.findViewById(R.id.share_email);
			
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
		// Set on every call, so the share icon works once any detail response has succeeded.
		mViewHolder.icon_share.setOnClickListener(this);
	}
	
	/**
	 * Needs sharePopupView from InitPopupView; the PopupWindow is built on first show and reused
	 * afterwards.
	 */
	public void ShowPopupWindow() {
		if (mViewHolder.sharePopupWindow == null) {
			mViewHolder.sharePopupWindow = new PopupWindow(mViewHolder.sharePopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mViewHolder.sharePopupWindow.setFocusable(true);
			mViewHolder.sharePopupWindow.setOutsideTouchable(true); 
			mViewHolder.sharePopupWindow.setTouchable(true);
			mViewHolder.sharePopupWindow.setAnimationStyle(R.style.popupFromBottomAnimation);
			// A background drawable lets the window be dismissed by outside touches and the back
			// key along with setOutsideTouchable.
			mViewHolder.sharePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
			mViewHolder.sharePopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			// Every dismissal, from the close button, an outside touch or a share starting, fades
			// out the shadow that was faded in on show.
			mViewHolder.sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mViewHolder.popup_shadow.startAnimation(hideAnim);
					mViewHolder.popup_shadow.setVisibility(View.INVISIBLE);
				}
			});
		}
		mViewHolder.sharePopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		mViewHolder.popup_shadow.startAnimation(showAnim);
		mViewHolder.popup_shadow.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Closes the popup, shows progress and shares the product to the named platform; the dialog
	 * stays up until a listener callback reaches handler.
	 */
	private void showShare(String name) {
		mViewHolder.sharePopupWindow.dismiss();
		mProgressDialog.show();
		Platform.ShareParams sp  = new Platform.ShareParams();

		// One text is shared by all platforms: brand, series and model names followed by a fixed
		// description and the product page URL.
		String text = mData.getBrandname() + " " + mData.getSeriesname() + " " + mData.getPname() + "详细参数、大量实拍图片、相关导购品鉴文章及最全的经销商信息。详情：" + mData.getShowurl();
		if (name.equals(SinaWeibo.NAME)) {
			sp.setText(text);
		} else if (name.equals(TencentWeibo.NAME)) {
			sp.setText(text);
			sp.setImageUrl(mData.getPimg());
		} else if (name.equals(QZone.NAME)) {
			sp.setTitle(mData.getBrandname() + " " + mData.getPname());
			sp.setTitleUrl(mData.getShowurl());
			sp.setText(text);
			sp.setSite("示例站点");
			sp.setSiteUrl("http://www.site.example");
			sp.setImageUrl(mData.getPimg());
		} else if (name.equals(QQ.NAME)) {
			sp.setTitle(mData.getBrandname() + " " + mData.getPname());
			sp.setTitleUrl(mData.getShowurl());
			sp.setText(text);
			sp.setImageUrl(mData.getPimg());
		} else if (name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME)) {
			// WeChat targets get a web-page share, so the URL, title and image come together as a
			// link card.
			sp.setShareType(Platform.SHARE_WEBPAGE);
			sp.setTitle(mData.getBrandname() + " " + mData.getPname());
			sp.setText(text);
			sp.setImageUrl(mData.getPimg());
			sp.setUrl(mData.getShowurl());
		} else if (name.equals(ShortMessage.NAME) || name.equals(Email.NAME)) {
			sp.setTitle(mData.getBrandname() + " " + mData.getPname());
			sp.setText(text);
		}
		
		Platform pf = ShareSDK.getPlatform(name);
		pf.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				// Each callback only posts a message; the toast and dialog are handled in handler
				// on the main thread.
				Message msg = handler.obtainMessage();
                msg.what = SHARE_FAIL;//all action into Msg, dispatch after
                msg.arg1 = action;
                msg.obj  = t;
                handler.sendMessage(msg);
			}
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
				// by Msg to main Thread 
				Message m = handler.obtainMessage();
				m.what = SHARE_SUCCESS;
				handler.sendMessage(m);
			}
			@Override
			public void onCancel(Platform platform, int action) {
				Message m = handler.obtainMessage();
				m.what = SHARE_CANCEL;
				handler.sendMessage(m);
			}});

		// 执行分享
		pf.share(sp);
	}
	
	@Override
	public void onClick(View v) {
		// One listener serves the top bar icons and the share buttons, so the action is picked by
		// view id.
		switch (v.getId()) {
			case R.id.back_view:
				finish();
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
			case R.id.watch_icon_compare:
	        	CompareListActivity.actionStart(WatchActivity.this);
	            break;
	        case R.id.watch_icon_collect:
	        	if (isLogin) {
	        		doCollect();
	        	} else {
	        		// A guest is sent to login; the favourite state updates in onStart when this
	        		// screen returns, not from a result here.
	        		LoginRegActivity.actionStart(WatchActivity.this, 1);
	        	}
	            break;
	        case R.id.watch_icon_share:
	        	ShowPopupWindow();
	            break;
			default:
				break;
		}
	}
	
	/**
	 * Inner class, so its constructor can call the activity's findViewById; the share fields are
	 * filled later by InitPopupView and the popup window by ShowPopupWindow.
	 */
	public class ViewHolder {
	    public ViewPager viewPager;
	    public TextView backView;
	    public View loadingProgressBar;
	    public View popup_shadow;
		public TextView icon_share;
	    public TextView icon_collect;
	    public ImageView icon_compare;
	    public TextView icon_compare_num;
	    public View sharePopupView;
		public TextView share_weibo;
		public TextView share_weixin;
		public TextView share_weixin_moment;
		public TextView share_msg;
		public TextView share_qzone;
		public TextView share_tecentweibo;
		public TextView share_qq;
		public TextView share_email;
		public PopupWindow sharePopupWindow;
	    
	    public ViewHolder() {
	        viewPager = (ViewPager) findViewById(R.id.watch_viewpager);
	        backView = (TextView) findViewById(R.id.back_view);
	        loadingProgressBar = findViewById(R.id.loading_progress_bar);
	        popup_shadow = findViewById(R.id.popup_shadow);
	        icon_share = (TextView) findViewById(R.id.watch_icon_share);
	        icon_collect = (TextView) findViewById(R.id.watch_icon_collect);
	        icon_compare = (ImageView) findViewById(R.id.watch_icon_compare);
	        icon_compare_num = (TextView) findViewById(R.id.watch_icon_compare_num);
	    }
	}

	/**
	 * Adds nothing to the base behaviour; a login made after the login screen opens is picked up
	 * in onStart.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	protected void onDestroy() {
		// The share dialog is only hidden after each share, so its window is released here.
		mProgressDialog.dismiss();
		super.onDestroy();
	}
}
