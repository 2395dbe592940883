/*
 * Builds a watch filter screen: each condition key in mParams holds the chosen option id, with 0
 * meaning no choice, and a row per key opens a side popup to change it. onCreate seeds mParams
 * from zero defaults and then from the arguments, and starts three independent requests. Their
 * answers fill the option lists and wire the row click listeners, so a row stays inert until its
 * data has arrived. Each change in a popup writes mParams, adjusts mParamsTotal (the count of
 * nonzero choices), refreshes the row text and asks the server for a new match count. The clear
 * button, shown only while mParamsTotal is positive, resets the choices, and the total line passes
 * mParams on to WatchSelActivity.
 */
package com.lanvetor;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.lanvetor.datasource.BrandsSideBar.OnTouchingLetterChangedListener;
import com.lanvetor.datasource.SimplePopupAdapter;
import com.lanvetor.dm.BrandsItem;
import com.lanvetor.dm.SimpleItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.lanvetor.utility.PinyinComparator;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the condition rows, the clear button, the search button and the
 * total line, and onClick dispatches on view id.
 */
public class WatchSelFragment extends Fragment implements OnClickListener{
	
	/**
	 * Root view from onCreateView; both popups are shown anchored to it.
	 */
	private View mView;
	private ViewHolder mViewHolder;
	/**
	 * Fade animations run on mPopupViewShadow when a popup opens or closes.
	 */
	private Animation hideAnim;
	private Animation showAnim;
	/**
	 * Screen metrics are read once in onCreate; the popup widths are taken from widthPixels.
	 */
	private DisplayMetrics dm;
	/**
	 * Dim overlay made visible while either popup is open and hidden again by the popups' dismiss
	 * listeners.
	 */
	private TextView mPopupViewShadow;

	/**
	 * One view, window and list serve every non-brand condition; initPopupWindow re-adapts the
	 * list for the key being opened.
	 */
	private View mPopupView;
	private PopupWindow mPopupWindow;
	private ListView mPopupListView;
	
	/**
	 * Brand popup parts, built in updateConditionBrandViews after the brand data arrives; the
	 * adapter also answers letter-to-position lookups for the side bar.
	 */
	private View mBrandPopupView;
	private PopupWindow mBrandPopupWindow;
	private ListView mBrandPopupListView;
	private BrandsItemPopupAdapter mBrandsItemPopupAdapter;

	private Bundle mBundle;
	/**
	 * Last count reported by the server, shown by updateResult.
	 */
	private int mTotal = 0;
	// total of params
	private int mParamsTotal = 0;
	/**
	 * Chosen option id per condition key, with 0 meaning "all"; every key, zero or not, is sent
	 * with each count request and passed on to the result screen.
	 */
	private HashMap<String, Integer> mParams;
	// number of the latest count request; an answer to an earlier one is dropped
	private int mLatestCount = 0;
	/**
	 * Option lists per key as parsed from the server, each led by a "全部" entry with id 0 except
	 * for "ko"; the "kseries" entry is swapped for the chosen brand's series list.
	 */
	private HashMap<String, ArrayList<SimpleItem>> mCondition;
	/**
	 * Popup titles per key, also shown as a row's text when its choice goes back to 0.
	 */
	private HashMap<String, String> mConditionName;
	/**
	 * Brands for the brand popup, led by a "全部" entry with id 0 and sorted with PinyinComparator
	 * once loaded.
	 */
	private ArrayList<BrandsItem> mConditionBrand;
	/**
	 * One letter per brand in arrival order, duplicates kept, starting with "★"; the brand side
	 * bar is built from this list.
	 */
	private ArrayList<String> mConditionBrandLetters;
	/**
	 * Series lists keyed by brand id as a string; each one except key "0" is led by a "全部" entry,
	 * and key "0" maps to an empty list.
	 */
	private HashMap<String, ArrayList<SimpleItem>> mConditionSeries;
	/**
	 * Row views and their value text, keyed by condition key; filled in _initViews and read by
	 * every later update.
	 */
	private HashMap<String, View> mConditionTv;
	private HashMap<String, TextView> mConditionTvText;

	public WatchSelFragment() {
		super();
	}
	
	/**
	 * Stores the bundle as the fragment arguments, so onCreate reads it back through getArguments.
	 */
	public WatchSelFragment(Bundle bundle) {
		super();
		setArguments(bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dm = getActivity().getResources().getDisplayMetrics();

		hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
		showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
		
		// The maps must exist before _initParams and the request handlers, which write into them.
		mParams = new HashMap<String, Integer>();
		mCondition = new HashMap<String, ArrayList<SimpleItem>>();
		mConditionName = new HashMap<String, String>();
		mConditionBrand = new ArrayList<BrandsItem>();
		mConditionBrandLetters = new ArrayList<String>();
		mConditionSeries = new HashMap<String, ArrayList<SimpleItem>>();
		
		mConditionTv = new HashMap<String, View>();
		mConditionTvText = new HashMap<String, TextView>();

		mBundle = getArguments();
		mViewHolder = new ViewHolder();

		// params conditions
		_initParams();
		// Runs after _initParams so values from the arguments override the zero defaults.
		_initParamsBundle();
		
		// The three requests run independently and may answer in any order; each handler updates
		// the views on its own, which is why the condition and brand handlers both cope with the
		// series row whichever arrives first.
		fetchConditionWithHttpClient();
		fetchBrandSeriesWithHttpClient();
		// The first count already covers any choices that came from the arguments.
		sendRequestWithHttpClient();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.watch_sel_fragment, container, false);
		// The request handlers started in onCreate use mConditionTv, mConditionTvText and
		// mViewHolder, which are filled here.
		_initViews();
		
		return mView;
	}
	
	/**
	 * Sets each of the 13 condition keys to 0; the clear button reuses this, and keys that came
	 * only from the arguments keep their values.
	 */
	private void _initParams() {
		mParams.put("kb", 0);
		mParams.put("kseries", 0);
		mParams.put("kp", 0);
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
		
		// reset the total of params
		mParamsTotal = 0;
	}
	
	private void _initParamsBundle() {
		// Without arguments, every key stays at 0 and mParamsTotal at 0.
		if (null != mBundle) {
			// initialize value of mParams
			Iterator<?> iterator = mBundle.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				// Bundle.getInt gives 0 for a key whose value is not an int, so such a key counts
				// as unset. Example: arguments {kb=12, kp=0} give kb=12, kp=0 and mParamsTotal 1.
				int value = mBundle.getInt(key);
				mParams.put(key, value);
				if (value > 0) mParamsTotal ++;
			}
		}
	}
	
	private void _initViews() {
		// The fragment's own layout carries the title, clear and search controls in place of the
		// action bar.
		ActionBar ab = getActivity().getActionBar();
		ab.hide();
		
		mViewHolder.viewTotal = (TextView) mView.findViewById(R.id.watch_sel_total);
		mViewHolder.viewTotal.setOnClickListener(this);
		mViewHolder.viewTitle = (TextView) mView.findViewById(R.id.watch_sel_title);
		mViewHolder.viewClear = (TextView) mView.findViewById(R.id.watch_sel_condition_clear);

		mViewHolder.viewSearch = (TextView) mView.findViewById(R.id.watch_search);
		mViewHolder.viewSearch.setOnClickListener(this);
		
		mPopupViewShadow = (TextView) mView.findViewById(R.id.popup_shadow);

		// Only the lookups happen here; click listeners for these rows are set by
		// updateConditionViews and updateConditionBrandViews once their option lists exist, so a
		// popup does not open before its list and view are ready.
		mConditionTv.put("kb", mView.findViewById(R.id.watch_sel_kb));
		mConditionTv.put("kseries", mView.findViewById(R.id.watch_sel_kseries));
		mConditionTv.put("kp", mView.findViewById(R.id.watch_sel_kp));
		mConditionTv.put("kh", mView.findViewById(R.id.watch_sel_kh));
		mConditionTv.put("kk", mView.findViewById(R.id.watch_sel_kk));
		mConditionTv.put("kq", mView.findViewById(R.id.watch_sel_kq));
		mConditionTv.put("kc", mView.findViewById(R.id.watch_sel_kc));
		mConditionTv.put("ks", mView.findViewById(R.id.watch_sel_ks));
		mConditionTv.put("kd", mView.findViewById(R.id.watch_sel_kd));
		mConditionTv.put("ky", mView.findViewById(R.id.watch_sel_ky));
		mConditionTv.put("kt", mView.findViewById(R.id.watch_sel_kt));
		mConditionTv.put("kf", mView.findViewById(R.id.watch_sel_kf));
		mConditionTv.put("kg", mView.findViewById(R.id.watch_sel_kg));
		
		mConditionTvText.put("kb", ((TextView)mView.findViewById(R.id.watch_sel_kb_text)));
		mConditionTvText.put("kseries", ((TextView)mView.findViewById(R.id.watch_sel_kseries_text)));
		mConditionTvText.put("kp", ((TextView)mView.findViewById(R.id.watch_sel_kp_text)));
		mConditionTvText.put("kh", ((TextView)mView.findViewById(R.id.watch_sel_kh_text)));
		mConditionTvText.put("kk", ((TextView)mView.findViewById(R.id.watch_sel_kk_text)));
		mConditionTvText.put("kq", ((TextView)mView.findViewById(R.id.watch_sel_kq_text)));
		mConditionTvText.put("kc", ((TextView)mView.findViewById(R.id.watch_sel_kc_text)));
		mConditionTvText.put("ks", ((TextView)mView.findViewById(R.id.watch_sel_ks_text)));
		mConditionTvText.put("kd", ((TextView)mView.findViewById(R.id.watch_sel_kd_text)));
		mConditionTvText.put("ky", ((TextView)mView.findViewById(R.id.watch_sel_ky_text)));
		mConditionTvText.put("kt", ((TextView)mView.findViewById(R.id.watch_sel_kt_text)));
		mConditionTvText.put("kf", ((TextView)mView.findViewById(R.id.watch_sel_kf_text)));
		mConditionTvText.put("kg", ((TextView)mView.findViewById(R.id.watch_sel_kg_text)));
		
		// update
		updateClearView();
	}
	
	/**
	 * Asks the server how many models match the current mParams and shows the answer in viewTotal;
	 * onCreate calls this before onCreateView has looked up viewTotal, so that first call skips
	 * the wait text.
	 */
	private void sendRequestWithHttpClient() {
		int os = 1;
		long t = BuildToken.buildTimestamp();
		// The signature is built from this timestamp and the action name, and both go out with the
		// request.
		String sign = BuildToken.buildSign(t, "sel.count");
		
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		// All keys are sent, including those still at 0.
		Iterator<?> iterator = mParams.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			params.put(key, mParams.get(key));
		}

		// wait message
		if (mViewHolder.viewTotal != null) {
			mViewHolder.viewTotal.setText(R.string.counting);
		}
		
		// Example: two choices in quick succession send requests 1 and 2; if the answer to 1
		// arrives after 2 was sent, mLatestCount is 2 and that answer is ignored.
		final int request = ++mLatestCount;
		AsyncHttp.get("c=sel&a=count", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The answer may come after the fragment has left its activity.
				if (getActivity() == null) return;
				// conditions changed again since this count was asked for
				if (request != mLatestCount) return;
				// The body is decoded with the platform default charset.
				String response = new String(responseBody);
				
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code == 0) {
						// error_code 0 means the body carries "total"; any other code carries
						// "error_msg", which is shown as a toast.
						mTotal = jsonObject.getInt("total");
						updateResult();
					} else {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON or a missing field lands here, and viewTotal keeps whatever
					// text it had.
					Toast.makeText(getActivity(), 
							getResources().getString(R.string.data_error),
							Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failure toast is shown for any request, not only the latest one.
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), 
						getResources().getString(R.string.network_unaccess),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Loads the option lists of the conditions into mCondition and their titles into
	 * mConditionName, then enables the rows.
	 */
	private void fetchConditionWithHttpClient() {
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "sel.condition");
		
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		
		AsyncHttp.get("c=sel&a=condition", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The answer may come after the fragment has left its activity.
				if (getActivity() == null) return;
				String response = new String(responseBody);
				
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						// Expected shape per key: {"name": ..., "items": [{"id", "name"}, ...]}; a
						// key already in the maps is overwritten.
						Iterator<?> iterator = data.keys();
						while (iterator.hasNext()) {
							String key = (String) iterator.next();
							JSONObject condition = data.getJSONObject(key);
							String name = condition.getString("name");
							JSONArray items = condition.getJSONArray("items");
							ArrayList<SimpleItem> list = new ArrayList<SimpleItem>();
							// Each list except "ko" gets a leading id-0 "全部" entry, so picking it
							// resets the condition.
							if (!key.equals("ko")) {
								SimpleItem sItem = new SimpleItem();
								sItem.setId(0);
								sItem.setName("全部");
								list.add(sItem);
							}
							
							for (int i = 0; i < items.length(); i++) {
								JSONObject item = items.getJSONObject(i);
								SimpleItem sItem = new SimpleItem();
								sItem.setId(item.getInt("id"));
								sItem.setName(item.getString("name"));
								list.add(sItem);
							}
							
							mCondition.put(key, list);
							mConditionName.put(key, name);
						}
						
						// add tv in condition
						updateConditionViews();
					} else {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), 
							getResources().getString(R.string.data_error),
							Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), 
						getResources().getString(R.string.network_unaccess),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Loads brands and their series in one response: key "0" holds the brand list, and each other
	 * key is a brand id as a string whose array holds that brand's series.
	 */
	private void fetchBrandSeriesWithHttpClient() {
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "brand.bs");
		
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		
		AsyncHttp.get("c=brand&a=bs", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The answer may come after the fragment has left its activity.
				if (getActivity() == null) return;
				String response = new String(responseBody);
				
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						Iterator<?> iterator = data.keys();
						while (iterator.hasNext()) {
							String key = (String) iterator.next();
							JSONArray bsArray = data.getJSONArray(key);
							ArrayList<SimpleItem> list = new ArrayList<SimpleItem>();
							
							// The brand list starts with a "全部" brand of id 0 filed under "★",
							// which also heads mConditionBrandLetters.
							if (key.equals("0")) {
								BrandsItem bItem = new BrandsItem();
								bItem.setBrandid(0);
								bItem.setBsname("全部");
								bItem.setFirstLetter("★");
								mConditionBrand.add(bItem);
								mConditionBrandLetters.add(bItem.getFirstLetter());
							} else {
								SimpleItem sItem = new SimpleItem();
								sItem.setId(0);
								sItem.setName("全部");
								list.add(sItem);
							}
							
							for (int i = 0; i < bsArray.length(); i++) {
								JSONObject record = bsArray.getJSONObject(i);
								if (key.equals("0")) {
									BrandsItem bItem = new BrandsItem();
									bItem.setBrandid(record.getInt("bsid"));
									bItem.setBsname(record.getString("bsname"));
									// Letters are upper-cased, and anything other than a single
									// letter A–Z goes under "#"; example: "g" becomes "G", while
									// "3" and "ab" become "#".
									String firstletter = record.getString("firstletter").toUpperCase();
									if (firstletter.matches("[A-Z]")) {
										bItem.setFirstLetter(firstletter);
									} else {
										bItem.setFirstLetter("#");
									}
									mConditionBrand.add(bItem);
									mConditionBrandLetters.add(bItem.getFirstLetter());
								} else {
									SimpleItem sItem = new SimpleItem();
									sItem.setId(record.getInt("bsid"));
									sItem.setName(record.getString("bsname"));
									list.add(sItem);
								}
							}
							// Also runs for key "0", storing an empty list there.
							mConditionSeries.put(key, list);
						}
						
						// add tv in condition
						updateConditionBrandViews();
					} else {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), 
							getResources().getString(R.string.data_error),
							Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), 
						getResources().getString(R.string.network_unaccess),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void updateResult() {
		// Example: mTotal 42 shows "共42个型号符合条件".
		mViewHolder.viewTotal.setText("共" + mTotal + "个型号符合条件");
	}
	
	/**
	 * Wires the non-brand condition rows once mCondition is filled, shows preselected option names
	 * and inflates the shared popup view.
	 */
	private void updateConditionViews() {
		// names of the brand and series conditions
		mConditionName.put("kb", "品牌");
		// These two titles are set here rather than parsed; the series title is needed by its
		// popup and when its choice returns to 0.
		mConditionName.put("kseries", "系列");

		// Also visits "kseries" if the brand handler already put a series list there, which
		// enables that row; mPopupView is set below before any click can reach it.
		Iterator<String> iterator = mCondition.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			
			// "ko" is parsed but gets no row listener here.
			if (!key.equals("ko")) {
				// selected value
				int currentid = mParams.get(key).intValue();
				// Each visited key is expected in mParams, mConditionTv and mConditionTvText; a
				// preselected id shows its option's name in link color, and an id missing from the
				// list leaves the row text as it was.
				if (currentid > 0) {
					ArrayList<SimpleItem> list = mCondition.get(key);
					for (int i = 0; i < list.size(); i++) {
						if (currentid == list.get(i).getId()) {
							mConditionTvText.get(key).setText(list.get(i).getName());
							mConditionTvText.get(key).setTextColor(getActivity().getResources().getColor(R.color.textLinkColor));
							break;
						}
					}
				}
				// set OnClickListener 
				mConditionTv.get(key).setOnClickListener(this);
			}
		}
		
		// initial a popupWindow
		mPopupView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_popupwindow, null);
		mPopupListView = (ListView) mPopupView.findViewById(R.id.pop_listview);
	}
	
	/**
	 * Wires the brand row, shows the preselected brand and series names, then builds the brand
	 * popup.
	 */
	private void updateConditionBrandViews() {
		// 品牌 set OnClickListener 
		mConditionTv.get("kb").setOnClickListener(this);
		
		int kb = mParams.get("kb").intValue();
		int kseries = mParams.get("kseries").intValue();
		
		// With no brand chosen, this method puts no series list in mCondition and leaves the
		// series row without a listener.
		if (kb > 0) {
			// load series data
			mCondition.put("kseries", mConditionSeries.get(String.valueOf(kb)));
			// enable 系列 set OnClickListener once its popup exists; before the conditions arrive,
			// updateConditionViews enables it then
			if (mPopupView != null) mConditionTv.get("kseries").setOnClickListener(this);

			// get intial value of Brands
			for (int i = 0; i < mConditionBrand.size(); i++) {
				// Match by brand id; example: kb 12 shows the name of the brand whose bsid is 12.
				if (kb == mConditionBrand.get(i).getBrandid()) {
					mConditionTvText.get("kb").setText(mConditionBrand.get(i).getBsname());
					mConditionTvText.get("kb").setTextColor(getActivity().getResources().getColor(R.color.textLinkColor));
					break;
				}
			}

		}
		
		if (kseries > 0) {
			// 系列 value
			ArrayList<SimpleItem> list = mCondition.get("kseries");
			for (int i = 0; i < list.size(); i++) {
				if (kseries == list.get(i).getId()) {
					mConditionTvText.get("kseries").setText(list.get(i).getName());
					mConditionTvText.get("kseries").setTextColor(getActivity().getResources().getColor(R.color.textLinkColor));
					break;
				}
			}
		}

		// initial a popupWindow
		mBrandPopupView = LayoutInflater.from(getActivity()).inflate(R.layout.brands_popupwindow, null);
		mBrandPopupListView = (ListView) mBrandPopupView.findViewById(R.id.brands_listview);
		
		PinyinComparator pinyinComparator = new PinyinComparator();
		// Sorting comes after the name lookup, which does not depend on order, and before the
		// adapter is built, so the popup shows the sorted list.
		Collections.sort(mConditionBrand, pinyinComparator);

		// fill the brands popup
		initBrandPopupWindow();
	}
	
	/**
	 * Shows the clear button in place of the title while any condition is set; otherwise shows the
	 * title and detaches the clear listener.
	 */
	private void updateClearView() {
		if (mParamsTotal > 0) {
			mViewHolder.viewTitle.setVisibility(View.GONE);
			mViewHolder.viewClear.setVisibility(View.VISIBLE);
			// set OnClickListener
			mViewHolder.viewClear.setOnClickListener(this);
		} else {
			mViewHolder.viewTitle.setVisibility(View.VISIBLE);
			mViewHolder.viewClear.setVisibility(View.INVISIBLE);
			// set OnClickListener
			mViewHolder.viewClear.setOnClickListener(null);
		}
	}
	
	/**
	 * Fills the brand popup: a list adapter with the current brand checked, item handling, a
	 * letter side bar on the right and the close button.
	 */
	public void initBrandPopupWindow() {
		mBrandsItemPopupAdapter = new BrandsItemPopupAdapter(getActivity(), 
				mConditionBrand, mParams.get("kb").intValue());
		mBrandPopupListView.setAdapter(mBrandsItemPopupAdapter);
		
	    mBrandPopupListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BrandsItem item = (BrandsItem) parent.getAdapter().getItem(position);
				int currentId = item.getBrandid();

				// Picking the brand already chosen only closes the popup.
				if (currentId != mParams.get("kb").intValue()) {
					// item checked refreshed
					mBrandsItemPopupAdapter.refresh(currentId);

					// set param value
					int previousId = mParams.get("kb").intValue();
					mParams.put("kb", currentId);
					
					// update brand series when brand changed default value 0
					if (mParams.get("kseries").intValue() > 0) mParamsTotal --;
					// Series ids belong to one brand, so a new brand sends kseries back to 0 and
					// lowers mParamsTotal if a series was set. Example: kb 5, kseries 7, total 2,
					// pick brand 9: the series reset gives 1, previousId 5 is nonzero so nothing
					// is added, and the total stays 1.
					mParams.put("kseries", 0);
					mConditionTvText.get("kseries").setText("全部");
					mConditionTvText.get("kseries").setTextColor(
							getActivity().getResources().getColor(R.color.gray));
					
					// update data
					sendRequestWithHttpClient();
					mConditionTvText.get("kb").setText(item.getBsname());
					
					// Brand 0 means no brand: gray text, series row disabled and total down by
					// one, since previousId must then be nonzero.
					if (currentId == 0) {
						mConditionTvText.get("kb").setTextColor(
								getActivity().getResources().getColor(R.color.gray));
						// disable 系列 OnClickListener
						mConditionTv.get("kseries").setOnClickListener(null);
						// decreace the total of params
						mParamsTotal --;
					} else {
						// A real brand loads its series into mCondition for the series popup; the
						// total rises only when moving from no brand, e.g. 0 to 9 gives +1 and 5
						// to 9 gives 0.
						mConditionTvText.get("kb").setTextColor(
								getActivity().getResources().getColor(R.color.textLinkColor));
						// update series data and enable 系列 OnClickListener once its popup exists
						mCondition.put("kseries", mConditionSeries.get(String.valueOf(currentId)));
						if (mPopupView != null) mConditionTv.get("kseries").setOnClickListener(WatchSelFragment.this);
						// increase the total of params
						if (previousId == 0) mParamsTotal ++;
					}

					// update clear view
					updateClearView();
				}
				// Dismissing runs the window's dismiss listener, which fades the shadow out.
				mBrandPopupWindow.dismiss();
			}
	    });
	    
	    // Converted from dp to pixels for the current density; example: density 2.0 gives dp10 =
	    // 20 and dp30 = 60 pixels.
	    int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
	    int dp30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
	    
	    // A 30 dp wide bar with 10 dp side padding, pinned right inside the popup's FrameLayout,
	    // with brands_dialog handed to it.
	    BrandsSideBar mBrandSidebar = new BrandsSideBar(getActivity(), mConditionBrandLetters);
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp30, FrameLayout.LayoutParams.MATCH_PARENT);
	    lp.gravity = Gravity.RIGHT;
	    mBrandSidebar.setLayoutParams(lp);
	    mBrandSidebar.setPadding(dp10, 0, dp10, 0);

	    TextView mBrandDialog = (TextView) mBrandPopupView.findViewById(R.id.brands_dialog);
	    mBrandSidebar.setTextView(mBrandDialog);

	    mBrandSidebar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {
	    	@Override
	    	public void onTouchingLetterChanged(String s) {
	    		//该字母首次出现的位置
	    		int position = mBrandsItemPopupAdapter.getPositionForSection(s.charAt(0));
	    		// The adapter returns -1 when no brand starts with the letter, and the list then
	    		// stays where it is.
	    		if (position != -1) {
	    			mBrandPopupListView.setSelection(position);
	    		}
	    	}
	    });
	    
	    FrameLayout brands_framelayout = (FrameLayout) mBrandPopupView.findViewById(R.id.brands_framelayout);
	    brands_framelayout.addView(mBrandSidebar); 

	    TextView close = (TextView) mBrandPopupView.findViewById(R.id.pop_close);
	    close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBrandPopupWindow.dismiss();
			}
		});
	    
	    TextView popTitle = (TextView) mBrandPopupView.findViewById(R.id.pop_title);
	    popTitle.setText("选择品牌");
	}
	
	/**
	 * Creates the brand PopupWindow on first use and shows it with the shadow; the kb row gets its
	 * listener only once mBrandPopupView exists.
	 */
	@SuppressWarnings("deprecation")
	public void ShowBrandPopupWindow() {
		int width = dm.widthPixels;
		
		if (mBrandPopupWindow == null) {
			// create popupWindow
			mBrandPopupWindow = new PopupWindow(mBrandPopupView, width*3/4, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			mBrandPopupWindow.setFocusable(true);
			mBrandPopupWindow.setOutsideTouchable(true);
			mBrandPopupWindow.setTouchable(true);
			mBrandPopupWindow.setAnimationStyle(R.style.popupAnimation);
			// A background drawable is set along with focusable and outside-touchable so a tap
			// outside dismisses the window.
			mBrandPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
			mBrandPopupWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					mPopupViewShadow.startAnimation(hideAnim);
					mPopupViewShadow.setVisibility(View.INVISIBLE);
				}
			});
		}
		
		// Shows the popup and fades the shadow in; the dismiss listener set above undoes the
		// shadow.
		mBrandPopupWindow.showAtLocation(mView, Gravity.RIGHT, -width/4, 0);
		mPopupViewShadow.startAnimation(showAnim);
		mPopupViewShadow.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Points the shared popup at one key: a fresh adapter over that key's options with the current
	 * id checked, a new item listener bound to the key, and the title; it must run before
	 * ShowPopupWindow for the same key.
	 */
	public void initPopupWindow(final String key) {
		final SimplePopupAdapter adapter = new SimplePopupAdapter(getActivity(), mCondition.get(key), mParams.get(key).intValue());
	    mPopupListView.setAdapter(adapter);
	    
	    mPopupListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SimpleItem item = (SimpleItem) parent.getAdapter().getItem(position);
				int currentId = item.getId();
				
				// Choosing the current option again only closes the popup.
				if (currentId != mParams.get(key).intValue()) {
					// item checked refreshed
					adapter.refresh(currentId);
					// set param value
					int previousId = mParams.get(key).intValue();
					mParams.put(key, currentId);
					// update data
					sendRequestWithHttpClient();
					// Example for one key: 0 to 3 raises mParamsTotal, 3 to 5 leaves it, 5 to 0
					// lowers it; going to 0 restores the condition's title as the row text.
					if (currentId == 0) {
						mConditionTvText.get(key).setText(mConditionName.get(key));
						mConditionTvText.get(key).setTextColor(getActivity().getResources().getColor(R.color.gray));
						// decreace the total of params
						mParamsTotal --;
					} else {
						mConditionTvText.get(key).setText(item.getName());
						mConditionTvText.get(key).setTextColor(getActivity().getResources().getColor(R.color.textLinkColor));
						// increase the total of params
						if (previousId == 0) mParamsTotal ++;
					}
					updateClearView();
				}
				mPopupWindow.dismiss();
			}
	    });
	    
	    TextView close = (TextView) mPopupView.findViewById(R.id.pop_close);
	    close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss
				mPopupWindow.dismiss();
			}
		});
	    
	    // The back button is hidden for this single-level list.
	    TextView popBack = (TextView) mPopupView.findViewById(R.id.pop_back);
	    popBack.setVisibility(View.GONE);
	    
	    TextView popTitle = (TextView) mPopupView.findViewById(R.id.pop_title);
	    popTitle.setText(mConditionName.get(key));
	}

	/**
	 * Same lazy creation, width and placement as ShowBrandPopupWindow, for the shared window whose
	 * content initPopupWindow has just set.
	 */
	@SuppressWarnings("deprecation")
	public void ShowPopupWindow(String key) {
		int width = dm.widthPixels;
		
		if (mPopupWindow == null) {
			// create popupWindow
			mPopupWindow = new PopupWindow(mPopupView, width*3/4, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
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
		
		mPopupWindow.showAtLocation(mView, Gravity.RIGHT, -width/4, 0);
		mPopupViewShadow.startAnimation(showAnim);
		mPopupViewShadow.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Copies every key of mParams, zeros included, into a bundle for WatchSelActivity.
	 */
	private void startActivity() {
		Bundle bundle = new Bundle();
		Iterator<?> iterator = mParams.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			bundle.putInt(key, mParams.get(key));
		}
		WatchSelActivity.actionStart(getActivity(), bundle);
	}

	@Override
	public void onClick(View v) {
		// Each condition row fills the shared popup for its key and then shows it; kb uses the
		// brand popup built when brand data arrived.
		switch (v.getId()) {
		// popup for 品牌
		case R.id.watch_sel_kb:
			ShowBrandPopupWindow();
			break;
		// popup for 系列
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
		// clear 
		case R.id.watch_sel_condition_clear:
			// reset all params to default
			_initParams();

			// update clear view
			updateClearView();

			// recount the result
			sendRequestWithHttpClient();
			
			// 品牌
			if (mBrandsItemPopupAdapter != null) {
				// The brand adapter exists only once brand data has loaded; its check moves back
				// to id 0.
				mBrandsItemPopupAdapter.refresh(0);
			}
			// disable 系列 OnClickListener
			mConditionTv.get("kseries").setOnClickListener(null);

			// 系列 and others
			Iterator<?> iterator = mConditionTvText.keySet().iterator();
			// Every row text goes to "全部" in gray, the series row included, while mCondition keeps
			// the last series list.
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				mConditionTvText.get(key).setText("全部");
				mConditionTvText.get(key).setTextColor(getActivity().getResources().getColor(R.color.gray));
			}
			break;
		// search
		case R.id.watch_search:
			SearchActivity.actionStart(getActivity());
			break;
		// open the result list of the selection
		case R.id.watch_sel_total:
			// Opens the result screen with the current choices.
			startActivity();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Header views looked up once in _initViews; the enclosing class reads these private fields
	 * directly.
	 */
	public class ViewHolder {
		private TextView viewTotal;
		private TextView viewTitle;
		private TextView viewClear;
		private TextView viewSearch;
	}
}
