/*
 * Shows one watch series as a paged, pull-to-refresh list loaded from the server, with filter
 * popups that narrow the list. onCreate reads the series id from the intent and starts two
 * requests in parallel: the list request, which fills mData page by page, and the condition
 * request, which builds the filter option lists and the title. Choosing a filter stores its id in
 * a field, resets mPage to 1 and reissues the list request, whose parameters are read from those
 * fields. mLatestRequest lets only the newest list answer through. All three filters share one
 * inflated popup view, rebound each time a filter opens.
 */
package com.lanvetor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.datasource.SimplePopupAdapter;
import com.lanvetor.datasource.WatchItemAdapter;
import com.lanvetor.dm.BrandsItem;
import com.lanvetor.dm.SimpleItem;
import com.lanvetor.dm.WatchItem;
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

public class SeriesChannelActivity extends Activity implements View.OnClickListener {

	/**
	 * Single list of loaded watches kept across pages; a page-1 answer clears it in place and
	 * later pages append to it.
	 */
	private ArrayList<WatchItem> mData;
	/**
	 * Recreated on every page-1 answer; later pages only notify it, which works because mPage
	 * rises above 1 only after a page-1 answer has built it.
	 */
	private WatchItemAdapter mAdapter;
	
	private ViewHolder mViewHolder;
	/**
	 * Defaults to 0 when the extra is absent; the condition request always sends it, and the list
	 * request sends it unless a pattern is chosen.
	 */
	private int mSeriesid;
	
	/**
	 * Filter ids use 0 for no filter, matching the id-0 head entry of each option list; at 0 the
	 * list request omits ktid and hid and falls back to mSeriesid.
	 */
	private int mPatternid = 0;
	private int mKtid = 0;
	private int mHid = 0;
	/**
	 * Next page to ask for. For example, page 1 succeeds with hasnext true, so mPage becomes 2 and
	 * the next load-more asks for page 2.
	 */
	private int mPage = 1;
	private boolean mHasNext = false;
	// Number of the latest page request; an answer to an earlier one is dropped.
	private int mLatestRequest = 0;
	
	/**
	 * Fade animations for the shadow view behind the popup.
	 */
	private Animation hideAnim;
	private Animation showAnim;
	
	private BrandsItem mSeries;
	/**
	 * Option lists built by the condition answer, each with an id-0 head entry; they stay null
	 * until that answer succeeds, and mPattern gets entries only when hassub is 1.
	 */
	private ArrayList<SimpleItem> mPattern;
	private ArrayList<SimpleItem> mKernelType;
	private ArrayList<SimpleItem> mHuman;
	private int mHassub;
	/**
	 * Shown when a filter is picked and dismissed by whichever list answer or failure comes next.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * 启动手表型号列表
	 */
	public static void actionStart(Context context, int seriesid) {
		Intent intent = new Intent(context, SeriesChannelActivity.class);
		// The key must match the one onCreate reads; any other key leaves the series id at 0.
		intent.putExtra("seriesid", seriesid);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_channel_activity);
		
		hideAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
		showAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
		
		mProgressDialog = new ProgressDialog(this);
		// Views must be bound before the requests start, since their callbacks and the filter
		// listeners all go through mViewHolder.
		_initViews();
		mData = new ArrayList<WatchItem>();
		mSeriesid = getIntent().getIntExtra("seriesid", 0);
		// The two requests are independent, so their answers may come back in either order.
		sendRequestWithHttpClient();
		fetchConditionWithHttpClient();
	}
	
	private void _initViews(){
		ActionBar ab = getActionBar();
		ab.hide();
		
		// ViewHolder calls findViewById, so it must be built after setContentView.
		mViewHolder = new ViewHolder();
		mViewHolder.back_view.setOnClickListener(this);
		
		mViewHolder.xlistview.setPullLoadEnable(true);
		mViewHolder.xlistview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Restarting at page 1 makes the answer clear mData; the chosen filters are kept.
				mPage = 1;
				sendRequestWithHttpClient();
			}

			@Override
			public void onLoadMore() {
				// Uses the current mPage, which the last successful answer has already advanced.
				sendRequestWithHttpClient();
			}
		});
	}
	
	private void sendRequestWithHttpClient() {
		int os = 1;
		long t = BuildToken.buildTimestamp();
		// The sign is built by BuildToken from this timestamp and the method name; the condition
		// request uses its own method name.
		String sign = BuildToken.buildSign(t, "watch.list");
		
		RequestParams params = new RequestParams();
		// A chosen pattern replaces the series id. For example, with mSeriesid 10 and mPatternid
		// 25, seriesid=25 is sent.
		if(mPatternid > 0){
			params.put("seriesid", mPatternid);
		}else {
			params.put("seriesid", mSeriesid);
		}
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		params.put("page", mPage);
		if(mKtid > 0){
			params.put("ktid", mKtid);
		}
		if(mHid > 0){
			params.put("hid", mHid);
		}
		
		// The number is captured in a final local so the callback can compare it with the counter
		// once the answer arrives.
		final int request = ++mLatestRequest;
		AsyncHttp.get("c=watch&a=list", params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A filter choice restarts at page 1 while an earlier page may still be on its way.
				if(request != mLatestRequest){
					return;
				}
				// Loading indicators are cleared on every accepted answer, including server errors
				// and bad JSON.
				mProgressDialog.dismiss();
				mViewHolder.mLoadingProgressBar.setVisibility(View.GONE);
				// Decoded with the platform default charset.
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code == 0) {
						// Reads mPage as it is now; after a refresh or filter change it is 1, so
						// old rows are dropped.
						if(mPage == 1){
							mData.clear();
						}
						JSONArray data = jsonObject.getJSONArray("data");
						mHasNext = jsonObject.getBoolean("hasnext");
						for (int i = 0; i < data.length(); i++) {
							JSONObject list = data.getJSONObject(i);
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
							mData.add(item);
						}
						
						// Only page-1 answers update the blank view, so it reflects whether the
						// filtered result is empty.
						if(mPage > 1){
							mAdapter.notifyDataSetChanged();
						}else{
							mAdapter = new WatchItemAdapter(SeriesChannelActivity.this, mViewHolder.xlistview, mData);
							mViewHolder.xlistview.setAdapter(mAdapter);
							if (mData.size() == 0) {
								mViewHolder.mBlankView.setVisibility(View.VISIBLE);
							} else {
								mViewHolder.mBlankView.setVisibility(View.GONE);
							}
						}
						
						// mPage advances only while the server reports more pages; otherwise
						// pull-to-load is switched off and mPage stays as it is.
						if (mHasNext) {
							mPage++;
							mViewHolder.xlistview.setPullLoadEnable(true);
						} else {
							mViewHolder.xlistview.setPullLoadEnable(false);
						}
						// Ends both the refresh and the load-more spinners, whichever one was
						// running.
						onLoad();
						
						// Set after each success; it assigns the same listener instance each time.
						mViewHolder.xlistview.setOnItemClickListener(xlistviewOnItemClickListener);
					} else {
						// A server-reported error leaves mData and mPage unchanged and shows the
						// server's message.
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(SeriesChannelActivity.this, error_msg, Toast.LENGTH_SHORT).show();
						onLoad();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(SeriesChannelActivity.this, getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
					onLoad();
				}
			}
			
			// On network failure mPage is unchanged, so the next load-more asks for the same page
			// again.
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mProgressDialog.dismiss();
				mViewHolder.mLoadingProgressBar.setVisibility(View.GONE);
				Toast.makeText(SeriesChannelActivity.this, getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
				onLoad();
			};
		});
	}
	
	/**
	 * Stops both list spinners and stamps the refresh time as month-day and 24-hour time.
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
	 * Always asks by the top series id, with no page or filter, so the option lists do not depend
	 * on the current selection.
	 */
	private void fetchConditionWithHttpClient() {
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "watch.condition");
		
		RequestParams params = new RequestParams();
		params.put("seriesid", mSeriesid);
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		
		AsyncHttp.get("c=watch&a=condition", params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						// Lists are rebuilt from scratch on each success rather than appended to.
						mPattern = new ArrayList<SimpleItem>();
						mKernelType = new ArrayList<SimpleItem>();
						mHuman = new ArrayList<SimpleItem>();
						
						mSeries = new BrandsItem();
						JSONObject series = data.getJSONObject("series");
						mSeries.setBsname(series.getString("bsname"));
						mSeries.setParentName(series.getString("parentname"));
						mSeries.setHassub(series.getInt("hassub"));
						// Copied to a field because both the pattern parsing below and updateViews
						// branch on it.
						mHassub = mSeries.getHassub();
						
						// The pattern array is read only when hassub is 1; its head entry has id 0
						// and the select-pattern label, so picking it clears mPatternid.
						if(mHassub == 1){
							SimpleItem d = new SimpleItem();
							d.setId(0);
							d.setName(getResources().getString(R.string.sel_pattern));
							mPattern.add(d);
							
							JSONArray pattern = data.getJSONArray("pattern");
							for (int i = 0; i < pattern.length(); i++) {
								JSONObject item = pattern.getJSONObject(i);
								SimpleItem kv = new SimpleItem();
								kv.setId(item.getInt("bsid"));
								kv.setName(item.getString("bsname"));
								mPattern.add(kv);
							}
						}
						
						// Head entry with id 0; picking it sets mKtid to 0, which drops ktid from
						// the list request.
						SimpleItem def = new SimpleItem();
						def.setId(0);
						def.setName(getResources().getString(R.string.all_type));
						mKernelType.add(def);
						
						JSONArray kerneltype = data.getJSONArray("libkerneltype");
						for (int i = 0; i < kerneltype.length(); i++) {
							JSONObject item = kerneltype.getJSONObject(i);
							SimpleItem kv = new SimpleItem();
							kv.setId(item.getInt("ktid"));
							kv.setName(item.getString("ktname"));
							mKernelType.add(kv);
						}
						
						SimpleItem defa = new SimpleItem();
						defa.setId(0);
						defa.setName(getResources().getString(R.string.all_type));
						mHuman.add(defa);
						
						JSONArray human = data.getJSONArray("libhuman");
						for (int i = 0; i < human.length(); i++) {
							JSONObject item = human.getJSONObject(i);
							SimpleItem kv = new SimpleItem();
							kv.setId(item.getInt("hid"));
							kv.setName(item.getString("hname"));
							mHuman.add(kv);
						}
						
						// Reached only after all lists are built; a parse error earlier skips it,
						// so the filter labels never get click listeners and no popup can open on
						// incomplete lists.
						updateViews();
					} else {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(SeriesChannelActivity.this, error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(SeriesChannelActivity.this, getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
				}
			}
			
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(SeriesChannelActivity.this, getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
			};
		});
	}
	
	private void updateViews(){
		// Parent name and series name are joined with no separator.
		mViewHolder.page_title.setText(mSeries.getParentName() + mSeries.getBsname());
		mViewHolder.series_channel_human.setOnClickListener(this);
		mViewHolder.series_channel_kerneltype.setOnClickListener(this);
		
		// The pattern label is shown and wired only when hassub is 1; otherwise its visibility is
		// left as the layout sets it.
		if(mHassub == 1){
			mViewHolder.series_channel_pattern.setVisibility(View.VISIBLE);
			mViewHolder.series_channel_pattern.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each filter first rebinds the shared popup list to its own options and handler, then
		// opens the window with the matching title.
		switch (v.getId()) {
			case R.id.back_view:
				finish();
				break;
			case R.id.series_channel_human:
				InitHumanPopupWindow();
				ShowPopupWindow(1);
				break;
			case R.id.series_channel_kerneltype:
				InitKerneltypePopupWindow();
				ShowPopupWindow(2);
				break;
			case R.id.series_channel_pattern:
				InitPatternPopupWindow();
				ShowPopupWindow(3);
				break;
		}
	}

	/**
	 * The adapter gets the current mKtid. Rebinding replaces the shared list's click handler, so
	 * only the last opened filter's handler is active.
	 */
	public void InitKerneltypePopupWindow(){
		final SimplePopupAdapter adapter = new SimplePopupAdapter(this,mKernelType, mKtid);
		mViewHolder.mPopupListView.setAdapter(adapter);
		
		mViewHolder.mPopupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SimpleItem item = (SimpleItem)parent.getAdapter().getItem(position);
				mKtid = item.getId();
				// The adapter is told the new id while it is still on screen.
				adapter.refresh(mKtid);
				mViewHolder.series_channel_kerneltype.setText(item.getName());
				mProgressDialog.setMessage("正在加载中...");
				mProgressDialog.show();
				// Page 1 makes the answer clear mData; bumping mLatestRequest in the request makes
				// any page still loading be ignored.
				mPage = 1;
				sendRequestWithHttpClient();
				// Dismissing runs the window's dismiss listener, which fades the shadow out.
				mViewHolder.mPopupWindow.dismiss();
			}
		});
	}
	
	public void InitHumanPopupWindow(){
		// Same flow as the kernel-type popup, storing the pick in mHid.
		final SimplePopupAdapter adapter = new SimplePopupAdapter(this, mHuman, mHid);
		mViewHolder.mPopupListView.setAdapter(adapter);
		
		mViewHolder.mPopupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SimpleItem item = (SimpleItem)parent.getAdapter().getItem(position);
				mHid = item.getId();
				adapter.refresh(mHid);
				mViewHolder.series_channel_human.setText(item.getName());
				mProgressDialog.setMessage("正在加载中...");
				mProgressDialog.show();
				mPage = 1;
				sendRequestWithHttpClient();
				mViewHolder.mPopupWindow.dismiss();
			}
		});
	}
	
	public void InitPatternPopupWindow(){
		// Same flow, storing the pick in mPatternid, which replaces the series id in the list
		// request.
		final SimplePopupAdapter adapter = new SimplePopupAdapter(this, mPattern, mPatternid);
		mViewHolder.mPopupListView.setAdapter(adapter);
		
		mViewHolder.mPopupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SimpleItem item = (SimpleItem)parent.getAdapter().getItem(position);
				mPatternid = item.getId();
				adapter.refresh(mPatternid);
				mViewHolder.series_channel_pattern.setText(item.getName());
				mProgressDialog.setMessage("正在加载中...");
				mProgressDialog.show();
				mPage = 1;
				sendRequestWithHttpClient();
				mViewHolder.mPopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * 显示右侧选择窗口
	 * @param flag 1:人群;2:机芯类型;其他:款式
	 */
	public void ShowPopupWindow(int flag){
		// Screen width sets both the popup width and its offset.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		
		// A new window is made on each open around the same inflated view. For example, a
		// 1080-px-wide screen gives an 810-px popup and an x offset of -270.
		mViewHolder.mPopupWindow = new PopupWindow(mViewHolder.mPopupView, width * 3 / 4, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		mViewHolder.mPopupWindow.setFocusable(true);
		// Focusable and outside-touchable, with a background set, so a touch outside dismisses it
		// and runs the shadow-hiding listener.
		mViewHolder.mPopupWindow.setOutsideTouchable(true);
		mViewHolder.mPopupWindow.setTouchable(true);
		mViewHolder.mPopupWindow.setAnimationStyle(R.style.popupAnimation);
		
		Drawable drawable = getResources().getDrawable(R.drawable.bgcolor);
		mViewHolder.mPopupWindow.setBackgroundDrawable(drawable);
		
		mViewHolder.mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				mViewHolder.mPopupShadow.startAnimation(hideAnim);
				mViewHolder.mPopupShadow.setVisibility(View.INVISIBLE);
			}
		});
		
		// The shadow fades in before the window appears and fades out in onDismiss.
		mViewHolder.mPopupShadow.startAnimation(showAnim);
		mViewHolder.mPopupShadow.setVisibility(View.VISIBLE);
		
		mViewHolder.mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.RIGHT, -width / 4, 0);
		
		// The close listener is set again on each open, on the same view each time.
		TextView close = (TextView)mViewHolder.mPopupView.findViewById(R.id.pop_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewHolder.mPopupWindow.dismiss();
			}
		});
		
		TextView back = (TextView)mViewHolder.mPopupView.findViewById(R.id.pop_back);
		// The popup layout's back control is hidden for these single-level lists.
		back.setVisibility(View.GONE);
		
		TextView popTitle = (TextView)mViewHolder.mPopupView.findViewById(R.id.pop_title);
		if(flag == 1){
			popTitle.setText(R.string.sel_human);
		}else if(flag == 2){
			popTitle.setText(R.string.sel_kerneltype);
		}else{
			popTitle.setText(R.string.sel_pattern);
		}
	}
	
	/**
	 * Opens the watch detail screen for the tapped row's pid.
	 */
	private AdapterView.OnItemClickListener xlistviewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			WatchItem item = (WatchItem)parent.getAdapter().getItem(position);
			int pid = item.getPid();
			WatchActivity.actionStart(SeriesChannelActivity.this, pid);
		}
	};
	
	/**
	 * Built inside the activity so it can use the activity's findViewById; the popup view is
	 * inflated once with no parent and reused by every PopupWindow.
	 */
	private class ViewHolder{
		public TextView back_view;
		public TextView page_title;
		public TextView series_channel_human;
		public TextView series_channel_kerneltype;
		public TextView series_channel_pattern;
		public XListView xlistview;
		public View mBlankView;
		public View mLoadingProgressBar;
		public TextView mPopupShadow;
		public PopupWindow mPopupWindow;
		public ListView mPopupListView;
		public View mPopupView;
		
		public ViewHolder(){
			this.back_view = (TextView)findViewById(R.id.back_view);
			this.page_title = (TextView)findViewById(R.id.page_title);
			this.mBlankView = findViewById(R.id.watch_listview_blank);
			this.mLoadingProgressBar = findViewById(R.id.loading_progress_bar);
			
			this.series_channel_human = (TextView)findViewById(R.id.series_channel_human);
			this.series_channel_kerneltype = (TextView)findViewById(R.id.series_channel_kerneltype);
			this.series_channel_pattern = (TextView)findViewById(R.id.series_channel_pattern);
			this.xlistview = (XListView)findViewById(R.id.series_channel_listview);
			
			this.mPopupShadow = (TextView)findViewById(R.id.popup_shadow);
			
			this.mPopupView = LayoutInflater.from(SeriesChannelActivity.this).inflate(R.layout.simple_popupwindow, null);
			this.mPopupListView = (ListView)mPopupView.findViewById(R.id.pop_listview);
		}
	}
}
