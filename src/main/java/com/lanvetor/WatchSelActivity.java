/*
 * Lets the user narrow a paged list of watches by a set of filter conditions, then hands the
 * chosen filter ids back to the activity that started it. The current filter ids live in mParams.
 * Each key is seeded with 0, then overwritten from the launching intent's extras, and every list
 * request sends all of them along with the page number. Two more requests load the options for
 * each condition and the brand/series tree; their answers fill mCondition, mConditionBrand and
 * mConditionSeries and make the header views open one of two side popups. Picking an option writes
 * mParams, restarts at page 1 and asks for the list again, and going back returns mParams as the
 * result.
 */
package com.lanvetor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.datasource.BrandsItemPopupAdapter;
import com.lanvetor.datasource.BrandsSideBar;
import com.lanvetor.datasource.SimplePopupAdapter;
import com.lanvetor.datasource.WatchItemAdapter;
import com.lanvetor.dm.BrandsItem;
import com.lanvetor.dm.SimpleItem;
import com.lanvetor.dm.WatchItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.lanvetor.utility.PinyinComparator;
import com.lanvetor.view.XListView;
import com.lanvetor.view.XListView.IXListViewListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back view and for every condition header; onClick routes each
 * click by view id.
 */
public class WatchSelActivity extends Activity implements OnClickListener{
	private TextView back_view;
	/**
	 * Hidden on the first list answer, whether it succeeded or failed.
	 */
	private View mProgressBar;
	/**
	 * Shown only when a page-1 answer holds no items.
	 */
	private View mBlankView;
	private XListView xlistview;
	
	/**
	 * Rebuilt on each page-1 answer and only notified on later pages; it shares mWatchData rather
	 * than holding its own list.
	 */
	private WatchItemAdapter mAdapter;
	/**
	 * The one list behind the adapter: cleared when page 1 arrives, appended to for later pages.
	 */
	private ArrayList<WatchItem> mWatchData;
	/**
	 * Header view for each filter key; its keys match those of mParams and the cases in onClick.
	 */
	private HashMap<String, TextView> mConditionTv;
	/**
	 * Options for each condition key as sent by the condition request. The "kseries" entry is
	 * swapped for the series list of whichever brand is chosen.
	 */
	private HashMap<String, ArrayList<SimpleItem>> mCondition;
	/**
	 * Display name per key; a header falls back to this text when its filter is reset to id 0.
	 */
	private HashMap<String, String> mConditionName;
	/**
	 * Brand entries led by the id-0 entry. Sorted with PinyinComparator before the brand popup's
	 * adapter is built.
	 */
	private ArrayList<BrandsItem> mConditionBrand;
	/**
	 * One first letter per brand, in arrival order and with repeats, handed to the sidebar as its
	 * index letters.
	 */
	private ArrayList<String> mConditionBrandLetters;
	/**
	 * Series options keyed by brand id written as a string, for example "12". Each list is led by
	 * an id-0 entry.
	 */
	private HashMap<String, ArrayList<SimpleItem>> mConditionSeries;
	/**
	 * Built on first show and reused after that; the simple popup's content is swapped by
	 * initPopupWindow before each show.
	 */
	private PopupWindow mPopupWindow;
	private PopupWindow mBrandPopupWindow;
	private View mPopupView;
	private View mBrandPopupView;
	/**
	 * Dimming layer faded in when either popup opens and faded out on dismiss.
	 */
	private TextView mPopupViewShadow;
	private ListView mPopupListView;
	private ListView mBrandPopupListView;
	private Animation hideAnim;
	private Animation showAnim;
	/**
	 * Current filter id per key, where 0 means no filter on that key.
	 */
	private HashMap<String,Integer> mParams;
	private DisplayMetrics dm;
	/**
	 * Page to ask for next. It is 1 whenever the next answer must replace the list, and each
	 * answer with hasnext true moves it on by one.
	 */
	private int mPage = 1;
	private boolean mHasNext = false;
	// Number of the latest page request; an answer to an earlier one is dropped.
	private int mLatestRequest = 0;
	
	/**
	 * Opens the detail screen for the tapped watch by its pid. Attached only after a successful
	 * list answer.
	 */
	private OnItemClickListener xlistviewOnItemClickListener = new OnItemClickListener() {  
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Adapter listadapter = parent.getAdapter();
			WatchItem item = (WatchItem)listadapter.getItem(position);
			int pid = item.getPid();
			WatchActivity.actionStart(WatchSelActivity.this,pid);
        }
	};
	
	/**
	 * The context is cast to Activity, so it must be one. Each int in the bundle becomes a
	 * starting filter id, and the result comes back under request code 2.
	 */
	public static void actionStart(Context context, Bundle bundle) {
		Intent intent = new Intent(context, WatchSelActivity.class);
		intent.putExtras(bundle);
		((Activity)context).startActivityForResult(intent, 2);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch_sel_activity);
		// _initParams must run before the extras are read because it creates mParams; _initViews
		// must run before any request because the handlers use xlistview and mProgressBar.
		_initParams();
		_initViews();
		
		// Screen width from here sizes and places both popups.
		dm = getResources().getDisplayMetrics();
		hideAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
		showAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
		
		// The collections exist before the requests start because each answer handler writes into
		// them.
		mWatchData = new ArrayList<WatchItem>();
		mCondition = new HashMap<String,ArrayList<SimpleItem>>();
		mConditionName = new HashMap<String, String>();
		mConditionBrand = new ArrayList<BrandsItem>();
		mConditionBrandLetters = new ArrayList<String>();
		mConditionSeries = new HashMap<String,ArrayList<SimpleItem>>();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Each extra overwrites its zero default, and Bundle.getInt gives 0 for a value that is
		// not an int. Extra keys not seeded by _initParams are added too and then sent with every
		// list request.
		Iterator<?> it = bundle.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			mParams.put(key, bundle.getInt(key));
		}
		
		// The three requests run in parallel and may finish in any order. The brand code checks
		// mPopupView because the condition answer may not have arrived yet.
		fetchConditionWithHttpClient();
		fetchBrandSeriesWithHttpClient();
		sendRequestWithHttpClient();
	}
	
	/**
	 * Every key seeded here is sent with each list request and returned to the caller, even while
	 * its id is 0.
	 */
	private void _initParams(){
		mParams = new HashMap<String,Integer>();
		mParams.put("kb", 0);
		mParams.put("kseries", 0);
		mParams.put("kp", 0);
		mParams.put("ko", 0);
		mParams.put("kh", 0);
		mParams.put("kk", 0);
		mParams.put("kq", 0);
		mParams.put("kc", 0);
		mParams.put("ks", 0);
		mParams.put("kd", 0);
		mParams.put("ky", 0);
		mParams.put("kt", 0);
		mParams.put("kf", 0);
		mParams.put("kg", 0);
	}
	
	private void _initViews(){
		ActionBar ab = getActionBar();
		// The activity's own back_view takes the place of the hidden action bar.
		ab.hide();
		
		back_view = (TextView) findViewById(R.id.back_view);
		back_view.setOnClickListener(this);
		mBlankView = findViewById(R.id.watch_listview_blank);
		mProgressBar = findViewById(R.id.loading_progress_bar);
		mPopupViewShadow = (TextView) findViewById(R.id.popup_shadow);
		
		mConditionTv = new HashMap<String,TextView>();
		mConditionTv.put("kb", (TextView)findViewById(R.id.watch_sel_kb));
		mConditionTv.put("kseries", (TextView)findViewById(R.id.watch_sel_kseries));
		mConditionTv.put("kp", (TextView)findViewById(R.id.watch_sel_kp));
		mConditionTv.put("ko", (TextView)findViewById(R.id.watch_sel_ko));
		mConditionTv.put("kh", (TextView)findViewById(R.id.watch_sel_kh));
		mConditionTv.put("kk", (TextView)findViewById(R.id.watch_sel_kk));
		mConditionTv.put("kq", (TextView)findViewById(R.id.watch_sel_kq));
		mConditionTv.put("kc", (TextView)findViewById(R.id.watch_sel_kc));
		mConditionTv.put("ks", (TextView)findViewById(R.id.watch_sel_ks));
		mConditionTv.put("kd", (TextView)findViewById(R.id.watch_sel_kd));
		mConditionTv.put("ky", (TextView)findViewById(R.id.watch_sel_ky));
		mConditionTv.put("kt", (TextView)findViewById(R.id.watch_sel_kt));
		mConditionTv.put("kf", (TextView)findViewById(R.id.watch_sel_kf));
		mConditionTv.put("kg", (TextView)findViewById(R.id.watch_sel_kg));
		
		xlistview = (XListView) findViewById(R.id.watch_listview);
		// Starts enabled; each successful list answer turns it off when the server reports no
		// further page.
		xlistview.setPullLoadEnable(true);
        xlistview.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh restarts at page 1, so its answer clears the list instead of
				// appending.
				mPage = 1;
				sendRequestWithHttpClient();
			}

			@Override
			public void onLoadMore() {
				// Uses mPage as already advanced by the previous answer, so no increment is needed
				// here.
				sendRequestWithHttpClient();
			}       
        });
	}
	
	/**
	 * Builds a signed request from a timestamp and the action name "sel.list", plus the page and
	 * every filter id. For example, mPage 2 with kb 5 and all else 0 sends page=2, kb=5 and each
	 * other key as 0.
	 */
	private void sendRequestWithHttpClient() {
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "sel.list");
		
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		params.put("page", mPage);
		Iterator<?> it = mParams.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			params.put(key, mParams.get(key));
		}
		// Each call takes the next number. If request 3 is still pending when a filter pick sends
		// request 4, the answer to 3 finds 3 != 4 and is dropped.
		final int request = ++mLatestRequest;
		AsyncHttp.get("c=sel&a=list", params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	// A filter choice restarts at page 1 while an earlier page may still be on its way.
            	if(request != mLatestRequest)
            		return;
            	mProgressBar.setVisibility(View.GONE);
            	String response = new String(responseBody);
            	try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if(error_code == 0){
						// Only the page-1 answer clears, so a refresh or new filter replaces the
						// rows while load-more appends.
						if(mPage == 1)
							mWatchData.clear();
						JSONArray data = jsonObject.getJSONArray("data");
						// Read before the items are parsed; if it is missing, the catch below runs
						// and the list is left as it was.
						mHasNext = jsonObject.getBoolean("hasnext");
						for(int i=0;i<data.length();i++){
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
							mWatchData.add(item);
						}
						if(mPage > 1)
							mAdapter.notifyDataSetChanged();
						else{
							mAdapter = new WatchItemAdapter(WatchSelActivity.this, xlistview, mWatchData);
							xlistview.setAdapter(mAdapter);
							if(mWatchData.size()==0)
								mBlankView.setVisibility(View.VISIBLE);
							else
								mBlankView.setVisibility(View.GONE);
						}
						// Example: page 1 comes back with hasnext true, so mPage becomes 2 and the
						// next pull-up asks for page 2. With hasnext false, mPage stays put and
						// pull-up is disabled.
						if(mHasNext){
							mPage++;
							xlistview.setPullLoadEnable(true);
						}else
							xlistview.setPullLoadEnable(false);
						// Ends the refresh or load-more indicator on every outcome so the list is
						// not left spinning.
						onLoad();
						xlistview.setOnItemClickListener(xlistviewOnItemClickListener);
					}else{
						// A server-side error keeps the current rows and only shows the server's
						// message.
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(WatchSelActivity.this, error_msg, Toast.LENGTH_SHORT).show();
						onLoad();
					}
            	} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(WatchSelActivity.this, getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
					onLoad();
				}
        	}
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            	mProgressBar.setVisibility(View.GONE);
            	Toast.makeText(WatchSelActivity.this, getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
            	onLoad();
            }
        });
		
	}
	
	/**
	 * Asks for the option lists: data is an object keyed by condition key, and each value holds a
	 * display name and an items array.
	 */
	private void fetchConditionWithHttpClient(){
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "sel.condition");
		
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		AsyncHttp.get("c=sel&a=condition", params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	String response = new String(responseBody);
            	try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if(error_code == 0){
						JSONObject data = jsonObject.getJSONObject("data");
						Iterator<?> it = data.keys();
						while(it.hasNext()){
							String key = (String)it.next();
							JSONObject condition = data.getJSONObject(key);
							String name = condition.getString("name");
							JSONArray items = condition.getJSONArray("items");
							ArrayList<SimpleItem> list = new ArrayList<SimpleItem>();
							// Every condition except "ko" gets an id-0 "全部" entry first. Items
							// with ids 3 and 7 become [0, 3, 7] for "kp" but [3, 7] for "ko".
							if(!key.equals("ko")){
								SimpleItem sItem0 = new SimpleItem();
								sItem0.setId(0);
								sItem0.setName("全部");
								list.add(sItem0);
							}
							for(int i=0;i<items.length();i++){
								JSONObject item = items.getJSONObject(i);
								SimpleItem sItem = new SimpleItem();
								sItem.setId(item.getInt("id"));
								sItem.setName(item.getString("name"));
								list.add(sItem);
							}
							// Overwrites any list already stored under the same key, including one
							// set from the brand answer.
							mCondition.put(key, list);
							mConditionName.put(key, name);
						}
						// Runs only after all keys are stored, because it walks the whole of
						// mCondition.
						updateConditionViews();
					}else{
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(WatchSelActivity.this, error_msg, Toast.LENGTH_SHORT).show();
					}
            	} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(WatchSelActivity.this, getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
				}
        	}
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            	Toast.makeText(WatchSelActivity.this, getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	/**
	 * Asks for brands and series in one answer: data key "0" maps to brands, and every other key
	 * is a brand id mapping to that brand's series.
	 */
	private void fetchBrandSeriesWithHttpClient(){
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "brand.bs");
		
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		AsyncHttp.get("c=brand&a=bs", params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	String response = new String(responseBody);
            	try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if(error_code == 0){
						JSONObject data = jsonObject.getJSONObject("data");
						Iterator<?> it = data.keys();
						while(it.hasNext()){
							String key = (String)it.next();
							JSONArray bsArray = data.getJSONArray(key);
							ArrayList<SimpleItem> list = new ArrayList<SimpleItem>();
							// key "0" holds the brands, other keys hold the series of that brand
							if(key.equals("0")){
								BrandsItem bItem = new BrandsItem();
								bItem.setBrandid(0);
								bItem.setBsname("全部");
								// The id-0 entry is filed under the star letter, which also
								// becomes the first letter given to the sidebar.
								bItem.setFirstLetter("★");
								mConditionBrand.add(bItem);
								mConditionBrandLetters.add(bItem.getFirstLetter());
							}else{
								SimpleItem sItem = new SimpleItem();
								sItem.setId(0);
								sItem.setName("全部");
								list.add(sItem);
							}
							for(int i=0;i<bsArray.length();i++){
								JSONObject record = bsArray.getJSONObject(i);
								if(key.equals("0")){
									BrandsItem bItem = new BrandsItem();
									bItem.setBrandid(record.getInt("bsid"));
									bItem.setBsname(record.getString("bsname"));
									// The letter is upper-cased before the check, so "b" becomes
									// "B", while anything that is not one letter A to Z, such as
									// "1", is filed under the star.
									String firstletter = record.getString("firstletter").toUpperCase();
									if(firstletter.matches("[A-Z]"))
										bItem.setFirstLetter(firstletter);
									else
										bItem.setFirstLetter("★");
									mConditionBrand.add(bItem);
									mConditionBrandLetters.add(bItem.getFirstLetter());
								}else{
									SimpleItem sItem = new SimpleItem();
									sItem.setId(record.getInt("bsid"));
									sItem.setName(record.getString("bsname"));
									list.add(sItem);
								}
							}
							// Key "0" also gets an entry here, an empty list, because brands go to
							// mConditionBrand instead.
							mConditionSeries.put(key, list);
						}
						// Runs once every brand and series is stored, so the brand popup is built
						// from the full set.
						updateConditionBrandViews();
					}else{
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(WatchSelActivity.this, error_msg, Toast.LENGTH_SHORT).show();
					}
            	} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(WatchSelActivity.this, getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
				}
        	}
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            	Toast.makeText(WatchSelActivity.this, getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	/**
	 * Stops both pull indicators and stamps the list header with the current time as month-day and
	 * hour:minute:second.
	 */
	private void onLoad() {
        xlistview.stopRefresh();
        xlistview.stopLoadMore();
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
        String timestamp = dateFormat.format(now);
        xlistview.setRefreshTime(timestamp);
    }
	
	/**
	 * The condition answer may not name the brand and series filters, so their names are set here.
	 * The method also shows the name of any preset option, enables each header and inflates the
	 * shared popup view.
	 */
	private void updateConditionViews(){
		mConditionName.put("kb", "品牌");
		mConditionName.put("kseries", "系列");
		
		Iterator<String> it = mCondition.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			// A key from the server must also be in mParams, since the id is unboxed from it.
			int currentid = mParams.get(key);
			// Id 0 leaves the header's layout text as it is, so only a real preset filter is shown
			// highlighted.
			if(currentid>0){
				ArrayList<SimpleItem> list = mCondition.get(key);
				for(int i=0;i<list.size();i++){
					if(currentid == list.get(i).getId()){
						mConditionTv.get(key).setText(list.get(i).getName());
						mConditionTv.get(key).setTextColor(getResources().getColor(R.color.textLinkColor));
						break;
					}
				}
			}
			// Each header is made clickable whether or not it has a preset.
			mConditionTv.get(key).setOnClickListener(this);
		}
		// One inflated view serves every simple condition popup. Its becoming non-null is what the
		// brand code checks to know the condition answer has arrived.
		mPopupView = LayoutInflater.from(this).inflate(R.layout.simple_popupwindow, null);
		mPopupListView = (ListView) mPopupView.findViewById(R.id.pop_listview);
	}
	
	/**
	 * Restores the preset brand and series headers, builds and sorts the brand list, and prepares
	 * the brand popup.
	 */
	private void updateConditionBrandViews(){
		mConditionTv.get("kb").setOnClickListener(this);
		int kb = mParams.get("kb");
		int kseries = mParams.get("kseries");
		if(kb>0){
			// A preset brand such as kb 12 makes the series popup offer
			// mConditionSeries.get("12").
			mCondition.put("kseries", mConditionSeries.get(String.valueOf(kb)));
			// The series popup exists only after the condition response; if that comes later,
			// updateConditionViews sets this listener.
			if(mPopupView != null)
				mConditionTv.get("kseries").setOnClickListener(this);
			for(int i=0;i<mConditionBrand.size();i++){
				if(kb == mConditionBrand.get(i).getBrandid()){
					mConditionTv.get("kb").setText(mConditionBrand.get(i).getBsname());
					mConditionTv.get("kb").setTextColor(getResources().getColor(R.color.textLinkColor));
					break;
				}
			}
		}
		if(kseries>0){
			// Looks up the preset series name among the options just put under "kseries".
			ArrayList<SimpleItem> list = mCondition.get("kseries");
			for(int i=0;i<list.size();i++){
				if(kseries == list.get(i).getId()){
					mConditionTv.get("kseries").setText(list.get(i).getName());
					mConditionTv.get("kseries").setTextColor(getResources().getColor(R.color.textLinkColor));
					break;
				}
			}
		}
		mBrandPopupView = LayoutInflater.from(this).inflate(R.layout.brands_popupwindow, null);
		mBrandPopupListView = (ListView) mBrandPopupView.findViewById(R.id.brands_listview);
		
		PinyinComparator pinyinComparator = new PinyinComparator();
		// Only the brand entries are sorted; mConditionBrandLetters keeps arrival order and
		// already went to no one until the sidebar is built next.
		Collections.sort(mConditionBrand, pinyinComparator);
		
		initBrandPopupWindow();
	}
	
	/**
	 * The adapter is told the current brand id so it can mark it. The listener below changes
	 * filters only when a different brand is tapped.
	 */
	public void initBrandPopupWindow(){
		final BrandsItemPopupAdapter adapter = new BrandsItemPopupAdapter(this, mConditionBrand, mParams.get("kb"));
		
		mBrandPopupListView.setAdapter(adapter);
		mBrandPopupListView.setOnItemClickListener(new OnItemClickListener() {  
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter listadapter = parent.getAdapter();
				BrandsItem item = (BrandsItem)listadapter.getItem(position);
				int currentId = item.getBrandid();
				// Tapping the brand already chosen only closes the popup.
				if(currentId != mParams.get("kb")){
					adapter.refresh(currentId);
					mParams.put("kb", currentId);
					// Series belong to the old brand, so the series filter and its header are
					// reset before asking for page 1 again.
					mParams.put("kseries", 0);
					mConditionTv.get("kseries").setText(mConditionName.get("kseries"));
					mConditionTv.get("kseries").setTextColor(getResources().getColor(R.color.gray));
					mPage = 1;
					sendRequestWithHttpClient();
					// Choosing the id-0 brand clears the brand header and stops the series header
					// from opening a popup.
					if(currentId==0){
						mConditionTv.get("kb").setText(mConditionName.get("kb"));
						mConditionTv.get("kb").setTextColor(getResources().getColor(R.color.gray));
						mConditionTv.get("kseries").setOnClickListener(null);
					}else{
						mConditionTv.get("kb").setText(item.getBsname());
						mConditionTv.get("kb").setTextColor(getResources().getColor(R.color.textLinkColor));
						// The series options follow the new brand; the header is only made
						// clickable once the shared popup view exists.
						mCondition.put("kseries", mConditionSeries.get(String.valueOf(currentId)));
						if(mPopupView != null)
							mConditionTv.get("kseries").setOnClickListener(WatchSelActivity.this);
					}
				}
				mBrandPopupWindow.dismiss();
			}
		});
		
		// At a density of 2.0, dp10 is 20 px and dp30 is 60 px, giving a sidebar 60 px wide with
		// 20 px padding on each side.
		int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		int dp30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
		BrandsSideBar mBrandSidebar = new BrandsSideBar(this, mConditionBrandLetters);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp30, FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.RIGHT;
		mBrandSidebar.setLayoutParams(lp);
		mBrandSidebar.setPadding(dp10, 0, dp10, 0);
		TextView mBrandDialog = (TextView) mBrandPopupView.findViewById(R.id.brands_dialog);
		mBrandSidebar.setTextView(mBrandDialog);
		mBrandSidebar.setOnTouchingLetterChangedListener(new BrandsSideBar.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String s) {
				// Jumps to the first brand under the touched letter; -1 means no brand has that
				// letter, and then the list does not move.
				int position = adapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					mBrandPopupListView.setSelection(position);
				}
			}
		});
		
		FrameLayout brands_framelayout = (FrameLayout) mBrandPopupView.findViewById(R.id.brands_framelayout);
		// The sidebar is added once per call; this method runs from the brand answer handler.
		brands_framelayout.addView(mBrandSidebar);
		TextView close = (TextView) mBrandPopupView.findViewById(R.id.pop_close);
		close.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				mBrandPopupWindow.dismiss();
			}
		});
		TextView popTitle = (TextView) mBrandPopupView.findViewById(R.id.pop_title);
		popTitle.setText("选择品牌");
	}
	
	/**
	 * Built on first call and reused after that; the adapter and listeners come from
	 * initBrandPopupWindow.
	 */
	public void ShowBrandPopupWindow() {
		int width = dm.widthPixels;
		if (mBrandPopupWindow == null) {
			// Three quarters of the screen wide, so 810 px on a 1080 px screen.
			mBrandPopupWindow = new PopupWindow(mBrandPopupView, (int)(width*0.75), LayoutParams.MATCH_PARENT);
			mBrandPopupWindow.setFocusable(true);
			mBrandPopupWindow.setOutsideTouchable(true);
			mBrandPopupWindow.setTouchable(true);
			mBrandPopupWindow.setAnimationStyle(R.style.popupAnimation);
			mBrandPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
			mBrandPopupWindow.setOnDismissListener(new OnDismissListener() {
        	    @Override
        	    public void onDismiss() {
        	    	mPopupViewShadow.startAnimation(hideAnim);
        	    	mPopupViewShadow.setVisibility(View.INVISIBLE);
        	    }
        	});
		}
		// With Gravity.RIGHT, a width of 1080 gives an x offset of -270.
		mBrandPopupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.RIGHT, -(width/4), 0);
		mPopupViewShadow.startAnimation(showAnim);
		mPopupViewShadow.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Must run before each ShowPopupWindow because one view and list serve every key. Each call
	 * rebinds them to this key's options and current id, and needs mPopupView from
	 * updateConditionViews.
	 */
	public void initPopupWindow(final String key){
		TextView close = (TextView) mPopupView.findViewById(R.id.pop_close);
		final SimplePopupAdapter popupAdapter = new SimplePopupAdapter(this, mCondition.get(key), mParams.get(key));
		
		mPopupListView.setAdapter(popupAdapter);
		mPopupListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() { 
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter listadapter = parent.getAdapter();
                SimpleItem item = (SimpleItem)listadapter.getItem(position);
                int currentId = item.getId();
                // The adapter marks the new choice; mParams changes and the list restarts at page
                // 1 even when the same option is picked again.
                popupAdapter.refresh(currentId);
                mParams.put(key, currentId);
                mPage = 1;
                sendRequestWithHttpClient();
				// Id 0 resets the header to the condition name, but "ko" has no id-0 entry, so its
				// header always shows the option name.
				if(currentId==0&&!key.equals("ko")){
					mConditionTv.get(key).setText(mConditionName.get(key));
					mConditionTv.get(key).setTextColor(getResources().getColor(R.color.gray));
				}else{
					mConditionTv.get(key).setText(item.getName());
					mConditionTv.get(key).setTextColor(getResources().getColor(R.color.textLinkColor));
				}
				mPopupWindow.dismiss();
            }  
        });
		close.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		TextView pop_back = (TextView) mPopupView.findViewById(R.id.pop_back);
		// The back control in the shared layout is hidden because these popups have one level
		// only.
		pop_back.setVisibility(View.GONE);
		TextView popTitle = (TextView) mPopupView.findViewById(R.id.pop_title);
		popTitle.setText(mConditionName.get(key));
	}
	
	/**
	 * Same size, place and shadow handling as the brand popup.
	 */
	public void ShowPopupWindow(String key) {
		int width = dm.widthPixels;
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mPopupView, (int)(width*0.75), LayoutParams.MATCH_PARENT);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setTouchable(true);
			mPopupWindow.setAnimationStyle(R.style.popupAnimation);
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
			mPopupWindow.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                	mPopupViewShadow.startAnimation(hideAnim);
        	    	mPopupViewShadow.setVisibility(View.INVISIBLE);
                }
            });
		}
		mPopupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.RIGHT, -(width/4), 0);
		mPopupViewShadow.startAnimation(showAnim);
		mPopupViewShadow.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Copies every filter id into the result intent under its own key and finishes with result
	 * code 12.
	 */
	private void backToFragment(){
		Bundle bundle = new Bundle();
		Iterator<?> it = mParams.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			bundle.putInt(key, mParams.get(key));
		}
    	Intent intent = new Intent(this,MainActivity.class);
    	intent.putExtras(bundle);
    	setResult(12, intent);
    	finish();
    }
	
	@Override
	public void onClick(View v) {
		// The brand popup is already built when its answer arrives, so only show is called for it.
		// Every other key needs initPopupWindow first to load its options.
		switch(v.getId()){
			case R.id.back_view:
				backToFragment();
				break;
			case R.id.watch_sel_ko:
				initPopupWindow("ko");
				ShowPopupWindow("ko");
				break;
			case R.id.watch_sel_kb:
				ShowBrandPopupWindow();
				break;
			case R.id.watch_sel_kseries:
				initPopupWindow("kseries");
				ShowPopupWindow("kseries");
				break;
			case R.id.watch_sel_kp:
				initPopupWindow("kp");
				ShowPopupWindow("kp");
				break;
			case R.id.watch_sel_kh:
				initPopupWindow("kh");
				ShowPopupWindow("kh");
				break;
			case R.id.watch_sel_kk:
				initPopupWindow("kk");
				ShowPopupWindow("kk");
				break;
			case R.id.watch_sel_kq:
				initPopupWindow("kq");
				ShowPopupWindow("kq");
				break;
			case R.id.watch_sel_kc:
				initPopupWindow("kc");
				ShowPopupWindow("kc");
				break;
			case R.id.watch_sel_ks:
				initPopupWindow("ks");
				ShowPopupWindow("ks");
				break;
			case R.id.watch_sel_kd:
				initPopupWindow("kd");
				ShowPopupWindow("kd");
				break;
			case R.id.watch_sel_ky:
				initPopupWindow("ky");
				ShowPopupWindow("ky");
				break;
			case R.id.watch_sel_kt:
				initPopupWindow("kt");
				ShowPopupWindow("kt");
				break;
			case R.id.watch_sel_kf:
				initPopupWindow("kf");
				ShowPopupWindow("kf");
				break;
			case R.id.watch_sel_kg:
				initPopupWindow("kg");
				ShowPopupWindow("kg");
				break;
			default:
				break;
		}
    }

	@Override
	public void onBackPressed() {
		backToFragment();
	}
}
