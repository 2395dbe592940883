/*
 * Shows one model's photos in a swipeable pager, with a top bar, a row of five image-type tabs, a
 * share popup and a download button. onCreate reads the model id and a focused picture id from the
 * intent, then requests the image list over HTTP. The response fills three structures that share
 * page positions: the items, their ids, and a map from image type to the index of that type's
 * first image. _updateViews then wires the pager, tabs and share popup. _updateLead keeps
 * mCurrentIndex, the page counter and the tab colours in step with the pager, and sharing and
 * downloading act on the item at mCurrentIndex.
 */
package com.lanvetor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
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

import com.lanvetor.datasource.ImgReadPagerAdapter;
import com.lanvetor.dm.ImgItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.AsyncImageLoader;
import com.lanvetor.utility.BuildToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the top bar, the type tabs and every share target, dispatching on view id.
 */
public class ImgReadActivity extends FragmentActivity implements View.OnClickListener{
	/**
	 * Created in onCreate right after setContentView, because its field initializers look views up
	 * in that layout.
	 */
	private ViewHolder mViewHolder;
	/**
	 * Page index of the shown image, written by _updateLead and read by showShare and downloadImg;
	 * it stays 0 until the list has loaded.
	 */
	private int mCurrentIndex = 0;
	/**
	 * 型号id
	 */
	private int mPid;
	/**
	 * 进入此页面时关注的某一个图片id
	 */
	private int mPicId;
	/**
	 * 此型号的图片ID集合
	 */
	private ArrayList<Integer> mImgIds;
	/**
	 * 此型号的图片集合
	 */
	private ArrayList<ImgItem> mImgs;
	/**
	 * 此型号的图片类型和该类型第一张图片位置的对应表
	 */
	private HashMap<Integer, Integer> mImgGroupIndex;
	/**
	 * The same two fade animations are reused for both bars and for the popup shadow.
	 */
	private Animation hideAnim;
	private Animation showAnim;
	/**
	 * 等待对话框
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Message codes posted by the share listener in showShare and read by the handler below.
	 */
	private final int SHARE_SUCCESS = 1;
	private final int SHARE_FAIL = 2;
	private final int SHARE_CANCEL = 3;
	/**
	 * 处理异步程序
	 */
	private Handler handler = new Handler() {
		// The handler is built on the thread that creates the activity, so the toasts and the
		// dialog call run on that thread's looper. The share listener never touches the UI itself.
		public void handleMessage(Message msg) {
			String tips;
			// Every branch, including an unknown code, ends by hiding the progress dialog that
			// showShare opened.
			switch (msg.what) {
				case SHARE_SUCCESS:
					tips = getResources().getString(R.string.share_success);
					Toast.makeText(ImgReadActivity.this, tips, Toast.LENGTH_SHORT).show();
					break;
				// The failure text starts as the generic one and is refined by the type of
				// msg.obj. Both WeChat exceptions map to the client-unavailable text. Any other
				// Throwable switches to the duplicate text only when its string contains "prevent
				// duplicate publication". A non-Throwable containing "error" keeps the generic
				// text.
				case SHARE_FAIL:
					tips = getResources().getString(R.string.share_failed);
					if (msg.obj instanceof WechatClientNotExistException) {
						tips = getResources().getString(R.string.wechat_client_inavailable);
					} else if (msg.obj instanceof WechatTimelineNotSupportedException) {
						tips = getResources().getString(R.string.wechat_client_inavailable);
					} else if (msg.obj instanceof Throwable) {
						if (msg.obj.toString() != null && msg.obj.toString().contains("prevent duplicate publication")) {
							tips = getResources().getString(R.string.share_duplicate);
						}
					} else {
						if (msg.obj.toString().contains("error")) {
							tips = getResources().getString(R.string.share_failed);
						}
					}
					Toast.makeText(ImgReadActivity.this, tips, Toast.LENGTH_SHORT).show();
					break;
				case SHARE_CANCEL:
					tips = getResources().getString(R.string.share_cancel);
					Toast.makeText(ImgReadActivity.this, tips, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
			// 等待对话框消失
			mProgressDialog.hide();
		}
	};

	/**
	 * The extra keys "id" (picture to focus) and "pid" (model) must match the keys read in
	 * onCreate.
	 */
	public static void actionStart(Context context,int id,int pid) {
		Intent intent = new Intent(context, ImgReadActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("pid", pid);
		context.startActivity(intent);
	}

	/**
	 * The field initializers call findViewById when the holder is constructed. The share-target
	 * fields and the popup stay null until InitPopupView and ShowPopupWindow fill them.
	 */
	private class ViewHolder {
		public View imgread_toplead = findViewById(R.id.imgread_toplead);
		public TextView imgread_back = (TextView) findViewById(R.id.imgread_back);
		public TextView imgread_pagelead = (TextView)findViewById(R.id.imgread_pagelead);
		public ImageView imgread_share = (ImageView) findViewById(R.id.imgread_share);
		public ImageView imgread_download = (ImageView) findViewById(R.id.imgread_download);
		public View imgread_typelead = findViewById(R.id.imgread_typelead);
		public TextView imgread_type_10 = (TextView) findViewById(R.id.imgread_type_10);
		public TextView imgread_type_20 = (TextView) findViewById(R.id.imgread_type_20);
		public TextView imgread_type_30 = (TextView) findViewById(R.id.imgread_type_30);
		public TextView imgread_type_40 = (TextView) findViewById(R.id.imgread_type_40);
		public TextView imgread_type_50 = (TextView) findViewById(R.id.imgread_type_50);
		/**
		 * Dim layer that fades in while the share popup is open and fades out when it is
		 * dismissed.
		 */
		public View popup_shadow = (TextView) findViewById(R.id.popup_shadow);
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
		public ViewPager imgread_viewpager;

		/**
		 * Only back and download get listeners here. The type tabs and the share button get theirs
		 * in _updateViews and InitPopupView, so they do nothing before the data arrives.
		 */
		public ViewHolder() {
			imgread_back.setOnClickListener(ImgReadActivity.this);
			imgread_download.setOnClickListener(ImgReadActivity.this);
			imgread_viewpager = (ViewPager)findViewById(R.id.imgread_viewpager);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imgread_activity);
		getActionBar().hide();
		mViewHolder = new ViewHolder();
		hideAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
		showAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
		// 创建一个ProgressDialog
		mProgressDialog = new ProgressDialog(ImgReadActivity.this);
		Intent intent = getIntent();
		// A missing extra gives 0, which focuses a picture only if the server returns an image
		// with id 0.
		mPicId = intent.getIntExtra("id", 0);
		mPid = intent.getIntExtra("pid", 0);

		// The lists must exist before the request starts, because the response callback appends to
		// them.
		mImgIds = new ArrayList<Integer>();
		mImgs = new ArrayList<ImgItem>();
		mImgGroupIndex = new HashMap<Integer,Integer>();
		// The request is asynchronous; the pager stays empty until onSuccess calls _updateViews.
		_getImgsWithHttp();
	}

	/**
	 * Builds a signed GET: a timestamp t, a sign that BuildToken derives from t and the action
	 * name "img.show", os fixed at 1, and the model id.
	 */
	private void _getImgsWithHttp(){
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t,"img.show");
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		params.put("pid", mPid);
		AsyncHttp.get("c=img&a=show", params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// new String(byte[]) decodes with the platform default charset.
				String response = new String(responseBody);
				try {
					// The expected shape is error_code plus data, an array of groups, each with
					// imgtype and an imgdata array of records. A non-zero code shows error_msg
					// instead.
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code == 0) {
						JSONArray data = jsonObject.getJSONArray("data");
						// Groups are appended in server order, so each type's images are
						// contiguous. Example: type 10 with 3 images, then type 20 with 2, gives
						// pages 0–2 and 3–4 and the map {10:0, 20:3}.
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							JSONArray recordArr = item.getJSONArray("imgdata");
							for(int j=0;j<recordArr.length();j++){
								JSONObject record = recordArr.getJSONObject(j);
								ImgItem imgItem = new ImgItem();
								imgItem.setId(record.getInt("id"));
								imgItem.setPid(record.getInt("pid"));
								// The type is taken from the group and stored as a string, which
								// _updateLead compares with "10" to "50".
								imgItem.setImgtype(item.getString("imgtype"));
								imgItem.setImginfo(record.getString("imginfo"));
								imgItem.setImgorigininfo(record.getString("imgorigininfo"));
								imgItem.setImgurl(record.getString("imgurl"));
								imgItem.setShowurl(record.getString("showurl"));
								imgItem.setBrandname(record.getString("brandname"));
								imgItem.setSeriesname(record.getString("seriesname"));
								imgItem.setPname(record.getString("pname"));
								mImgs.add(imgItem);
								mImgIds.add(imgItem.getId());
								// size()-1 is the index of the image just added, so only a group's
								// first image is recorded. A group with an empty imgdata gets no
								// entry, and a repeated type overwrites the earlier index.
								if(j == 0){
									mImgGroupIndex.put(item.getInt("imgtype"),mImgIds.size()-1);
								}
							}
						}
						// Reached only after every group parses. A JSONException part way through
						// leaves the lists partly filled and skips _updateViews.
						_updateViews();
					} else {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(ImgReadActivity.this,error_msg,Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(ImgReadActivity.this, getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
				}

			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On network failure the lists stay empty, so the share and download guards return
				// early.
				Toast.makeText(ImgReadActivity.this, getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Runs once per successful load, after the lists and the map are complete.
	 */
	private void _updateViews() {
		//这里须用getSupportFragmentManager，因为Fragment来自v4支持库
	    ImgReadPagerAdapter adapter = new ImgReadPagerAdapter(getApplicationContext(),getSupportFragmentManager(),mImgs);
	    // The adapter receives mImgs, so a page position equals a list index, which mImgIds and
	    // mImgGroupIndex rely on.
	    mViewHolder.imgread_viewpager.setAdapter(adapter);
	    //跳转到第一个关注的位置
	    int index = mImgIds.indexOf(mPicId);
	    // An id that is not in the list leaves the pager on its first page, and the lead shows that page.
	    if(index != -1){
	    	// The jump is not animated, and _updateLead is called directly because the page-change
	    	// listener is only attached further down.
	    	mCurrentIndex = index;
	    	mViewHolder.imgread_viewpager.setCurrentItem(mCurrentIndex);
	    	_updateLead(index);
	    }else if(!mImgs.isEmpty()){
	    	_updateLead(0);
	    }
	    
	    // Only types present in the map become clickable with this listener; _updateLead greys the
	    // tabs of the others.
	    if(mImgGroupIndex.containsKey(10)){
	    	mViewHolder.imgread_type_10.setClickable(true);
		    mViewHolder.imgread_type_10.setOnClickListener(this);
	    }
	    if(mImgGroupIndex.containsKey(20)) {
	    	mViewHolder.imgread_type_20.setClickable(true);
	    	mViewHolder.imgread_type_20.setOnClickListener(this);
	    }
	    if(mImgGroupIndex.containsKey(30)) {
	    	
	    	mViewHolder.imgread_type_30.setClickable(true);
	    	mViewHolder.imgread_type_30.setOnClickListener(this);
	    }
	    if(mImgGroupIndex.containsKey(40)){
	    	mViewHolder.imgread_type_40.setClickable(true);
	    	mViewHolder.imgread_type_40.setOnClickListener(this);
	    }
	    if(mImgGroupIndex.containsKey(50)){
	    	mViewHolder.imgread_type_50.setClickable(true);
	    	mViewHolder.imgread_type_50.setOnClickListener(this);
	    }
	    
	    // Attached after the initial jump, so from here on each swipe updates mCurrentIndex and
	    // the lead.
	    mViewHolder.imgread_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				_updateLead(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	    
	    
	    //预先初始化分享代码
	    InitPopupView();
	}
	
	/**
	 * 显示和隐藏顶部和底部导航
	 */
	private void _showTitleAndLead(){
		// The top bar's visibility decides the state of both bars, so they always appear or hide
		// together.
		if(mViewHolder.imgread_toplead.getVisibility() == View.GONE){
			mViewHolder.imgread_toplead.startAnimation(showAnim);
			mViewHolder.imgread_toplead.setVisibility(View.VISIBLE);
			mViewHolder.imgread_typelead.startAnimation(showAnim);
			mViewHolder.imgread_typelead.setVisibility(View.VISIBLE);
		}else{
			mViewHolder.imgread_toplead.startAnimation(hideAnim);
			mViewHolder.imgread_toplead.setVisibility(View.GONE);
			mViewHolder.imgread_typelead.startAnimation(hideAnim);
			mViewHolder.imgread_typelead.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 更新导航
	 * @param position
	 */
	private void _updateLead(int position){
		// position must lie in [0, size); mImgs.get below throws for anything else.
		mCurrentIndex = position;
		// Example: position 2 of 7 images gives "3/7".
		String pagelead = String.valueOf(position+1)+"/"+mImgIds.size();
		mViewHolder.imgread_pagelead.setText(pagelead);
		ImgItem item = mImgs.get(position);
		// Each tab is first reset, white if its type is in the map and gray otherwise, then the
		// switch recolours the current type's tab. A type string outside "10" to "50" matches no
		// case, so no tab is highlighted.
		String imgtype = item.getImgtype();
		//还原所有字体的颜色
		if(mImgGroupIndex.containsKey(10)){
			mViewHolder.imgread_type_10.setTextColor(getResources().getColor(R.color.white));
		}else{
			mViewHolder.imgread_type_10.setTextColor(getResources().getColor(R.color.gray));
		}
		if(mImgGroupIndex.containsKey(20)){
			mViewHolder.imgread_type_20.setTextColor(getResources().getColor(R.color.white));
		}else{
			mViewHolder.imgread_type_20.setTextColor(getResources().getColor(R.color.gray));
		}
		if(mImgGroupIndex.containsKey(30)){
			mViewHolder.imgread_type_30.setTextColor(getResources().getColor(R.color.white));
		}else{
			mViewHolder.imgread_type_30.setTextColor(getResources().getColor(R.color.gray));
		}
		if(mImgGroupIndex.containsKey(40)){
			mViewHolder.imgread_type_40.setTextColor(getResources().getColor(R.color.white));
		}else{
			mViewHolder.imgread_type_40.setTextColor(getResources().getColor(R.color.gray));
		}
		if(mImgGroupIndex.containsKey(50)){
			mViewHolder.imgread_type_50.setTextColor(getResources().getColor(R.color.white));
		}else{
			mViewHolder.imgread_type_50.setTextColor(getResources().getColor(R.color.gray));
		}
		//特别加亮当前所在原图类型
		switch(imgtype){
		case "10":
			mViewHolder.imgread_type_10.setTextColor(getResources().getColor(R.color.textLinkColor));
			break;
		case "20":
			mViewHolder.imgread_type_20.setTextColor(getResources().getColor(R.color.textLinkColor));
			break;
		case "30":
			mViewHolder.imgread_type_30.setTextColor(getResources().getColor(R.color.textLinkColor));
			break;
		case "40":
			mViewHolder.imgread_type_40.setTextColor(getResources().getColor(R.color.textLinkColor));
			break;
		case "50":
			mViewHolder.imgread_type_50.setTextColor(getResources().getColor(R.color.textLinkColor));
			break;
		}
	}

	/**
	 * 初始化分享窗口
	 */
	public void InitPopupView() {
		// The null check makes inflation, listener setup and ShareSDK.initSDK run only once, while
		// the share button's listener is set on every call.
		if (mViewHolder.sharePopupView == null) {
			mViewHolder.sharePopupView = LayoutInflater.from(this).inflate(R.layout.share_popupwindow_bottom, null);
			TextView close = (TextView) mViewHolder.sharePopupView.findViewById(R.id.pop_close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The close button is only reachable inside a shown popup, so ShowPopupWindow
					// has already created sharePopupWindow.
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

			// 初始化分享SDK
			ShareSDK.initSDK(this);
		}
		// Because _updateViews calls this method, the share button responds only after the images
		// have loaded.
		mViewHolder.imgread_share.setOnClickListener(this);
	}

	/**
	 * 显示分享窗口
	 */
	public void ShowPopupWindow() {
		// Nothing to share until an image has loaded.
		if (mImgs.isEmpty()) {
			return;
		}
		// The popup is created on first use and reused afterwards; the guard above ensures
		// mCurrentIndex has an item to share.
		if (mViewHolder.sharePopupWindow == null) {
			mViewHolder.sharePopupWindow = new PopupWindow(mViewHolder.sharePopupView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			// With the background drawable set below, these flags let a touch outside the popup
			// dismiss it, which also fires the dismiss listener.
			mViewHolder.sharePopupWindow.setFocusable(true);
			mViewHolder.sharePopupWindow.setOutsideTouchable(true);
			mViewHolder.sharePopupWindow.setTouchable(true);
			mViewHolder.sharePopupWindow.setAnimationStyle(R.style.popupFromBottomAnimation);
			mViewHolder.sharePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));

			mViewHolder.sharePopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// Every dismissal, whether from the close button, an outside touch or showShare, fades
			// the shadow out here.
			mViewHolder.sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mViewHolder.popup_shadow.startAnimation(hideAnim);
					mViewHolder.popup_shadow.setVisibility(View.INVISIBLE);
				}
			});
		}
		// Full width and anchored to the bottom of the window's decor view.
		mViewHolder.sharePopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		mViewHolder.popup_shadow.startAnimation(showAnim);
		mViewHolder.popup_shadow.setVisibility(View.VISIBLE);
	}

	/**
	 * 处理具体分享类型
	 * 
	 * @param name
	 */
	private void showShare(String name) {
		// The popup closes first; the progress dialog stays up until the handler hides it on
		// success, failure or cancel.
		mViewHolder.sharePopupWindow.dismiss();
		mProgressDialog.show();
		Platform.ShareParams sp = new Platform.ShareParams();
		// The item comes from mCurrentIndex, which ShowPopupWindow's empty check keeps within
		// range.
		ImgItem item = mImgs.get(mCurrentIndex);
		// text是分享文本，必须的
		String title = item.getPname()+" "+item.getImginfo()+"实拍图片欣赏";
		String text = item.getBrandname()+" "+item.getSeriesname()+" "+item.getPname()+" "+item.getImginfo()+"实拍图片欣赏。详情："+item.getShowurl();
		// Fields vary by target. SinaWeibo gets text only, TencentWeibo adds the image, QZone and
		// QQ add a title, title link and image, both WeChat targets share a web page at showurl,
		// and SMS and email get a title and text. Any other name leaves sp empty.
		if (name.equals(SinaWeibo.NAME)) {
			sp.setText(text);
		} else if (name.equals(TencentWeibo.NAME)) {
			sp.setText(text);
			sp.setImageUrl(item.getImgurl());
		} else if (name.equals(QZone.NAME)) {
			sp.setTitle(title);
			sp.setTitleUrl(item.getShowurl());
			sp.setText(text);
			sp.setSite("示例站点");
			sp.setSiteUrl("http://www.watchsite.example");
			sp.setImageUrl(item.getImgurl());
		} else if (name.equals(QQ.NAME)) {
			sp.setTitle(title);
			// Unlike QZone, whose title link is the show page, QQ's title link points at the image
			// URL.
			sp.setTitleUrl(item.getImgurl()); // 标题的超链接
			sp.setText(text);
			sp.setImageUrl(item.getImgurl());
		} else if (name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME)) {
			// title标题，微信、QQ（新浪微博不需要标题）
			sp.setShareType(Platform.SHARE_WEBPAGE);
			sp.setTitle(title);
			sp.setText(text);
			sp.setImageUrl(item.getImgurl());
			sp.setUrl(item.getShowurl());
		} else if (name.equals(ShortMessage.NAME) || name.equals(Email.NAME)) {
			sp.setTitle(title);
			sp.setText(text);
		}
		// The listener callbacks only post messages; the handler turns them into a toast and hides
		// the dialog.
		Platform pf = ShareSDK.getPlatform(name);
		pf.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onCancel(Platform platform, int action) {
				// 发送取消
				Message m = handler.obtainMessage();
				m.what = SHARE_CANCEL;
				handler.sendMessage(m);
			}
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				// 发送成功的消息
				Message m = handler.obtainMessage();
				m.what = SHARE_SUCCESS;
				handler.sendMessage(m);
			}
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				// 发送失败
				Message msg = handler.obtainMessage();
				msg.what = SHARE_FAIL;
				// The action and the throwable are passed along so the handler can choose the message.
				msg.arg1 = action;
				msg.obj = t;
				handler.sendMessage(msg);
			}
		});
		pf.share(sp);
	}

	@Override
	public void onClick(View view) {
		// The ids are layout resource ids, so tabs, top-bar buttons and popup entries all land in
		// this one switch.
		switch (view.getId()) {
		case R.id.imgread_back:// 点击返回
			finish();
			break;
		case R.id.imgread_share:// 分享
			ShowPopupWindow();
			break;
		case R.id.imgread_download:// 下载
			downloadImg();
			break;
		case R.id.imgread_type_10:
			// Jumps with animation to the first image of the type and updates the lead at once.
			// Repeating _updateLead for the same position from onPageSelected gives the same
			// result.
			if(mImgGroupIndex.containsKey(10)){
				mViewHolder.imgread_viewpager.setCurrentItem(mImgGroupIndex.get(10),true);
				_updateLead(mImgGroupIndex.get(10));
			}
			break;
		case R.id.imgread_type_20:
			if(mImgGroupIndex.containsKey(20)){
				mViewHolder.imgread_viewpager.setCurrentItem(mImgGroupIndex.get(20),true);
				_updateLead(mImgGroupIndex.get(20));
			}
			break;
		case R.id.imgread_type_30:
			if(mImgGroupIndex.containsKey(30)){
				mViewHolder.imgread_viewpager.setCurrentItem(mImgGroupIndex.get(30),true);
				_updateLead(mImgGroupIndex.get(30));
			}
			break;
		case R.id.imgread_type_40:
			if(mImgGroupIndex.containsKey(40)){
				mViewHolder.imgread_viewpager.setCurrentItem(mImgGroupIndex.get(40),true);
				_updateLead(mImgGroupIndex.get(40));
			}
			break;
		case R.id.imgread_type_50:
			if(mImgGroupIndex.containsKey(50)){
				mViewHolder.imgread_viewpager.setCurrentItem(mImgGroupIndex.get(50),true);
				_updateLead(mImgGroupIndex.get(50));
			}
			break;
		case R.id.share_weibo:// 分享到微博
			showShare(SinaWeibo.NAME);
			break;
		case R.id.share_weixin:// 分享到微信好友
			showShare(Wechat.NAME);
			break;
		case R.id.share_weixin_moment:// 分享到微信朋友圈
			showShare(WechatMoments.NAME);
			break;
		case R.id.share_qzone:// 分享到QQ空间
			showShare(QZone.NAME);
			break;
		case R.id.share_qq:// 分享到QQ好友
			showShare(QQ.NAME);
			break;
		case R.id.share_tecentweibo:// 分享到腾讯微博
			showShare(TencentWeibo.NAME);
			break;
		case R.id.share_msg:// 发送短信
			showShare(ShortMessage.NAME);
			break;
		case R.id.share_email:// 发送邮件
			showShare(Email.NAME);
			break;
		}
	}
	
	/**
	 * Both callbacks are empty, so load results are ignored; downloadImg shows its toast straight
	 * after calling loadDrawable, whatever the outcome.
	 */
	private class OnPostimgLoadListener implements AsyncImageLoader.OnImageLoadListener{
		@Override
		public void onLoaded(Drawable drawable, String imageUrl, String tag) {
			
		}
		
		@Override
		public void onFailed(IOException exception, String imageUrl, String tag) {
			
		}
	}
	
	private void downloadImg(){
		// Nothing to save until an image has loaded.
		if (mImgs.isEmpty()) {
			return;
		}
		// A new loader is made per download, with its cache directory set to the download folder
		// on external storage.
		AsyncImageLoader loader = new AsyncImageLoader(this);
		if(loader.sdCardExist()){
			String path = Environment.getExternalStorageDirectory()+"/biao12/download/";
			loader.setCacheDir(path);
			loader.setUseAttachPath(false);
			ImgItem item = mImgs.get(mCurrentIndex);
			String url = item.getImgurl();
			// The URL serves as both the address and the tag of the load.
			loader.loadDrawable(url, url, new OnPostimgLoadListener());
			// The file name is the text after the last '/'. For example ".../a/b.jpg" gives
			// "b.jpg", and a URL without '/' yields the whole URL because lastIndexOf returns -1.
			String imgname = url.substring(url.lastIndexOf("/")+1);
			Toast.makeText(this, "图片保存到"+path+imgname, Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(this, "SD卡不可用", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// The share dialog is only hidden after each share, so its window is released here.
		mProgressDialog.dismiss();
		// Dismissing before super.onDestroy releases the dialog's window while the activity still
		// exists.
		super.onDestroy();
	}
}
