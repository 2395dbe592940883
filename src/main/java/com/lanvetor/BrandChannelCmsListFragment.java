/*
 * Lists one brand's CMS articles page by page, with a side popup that filters them by article
 * type. onCreate starts two requests, one for the article list and one for the type list, before
 * any view exists, so their callbacks rely on onCreateView having filled mViewHolder by the time a
 * response arrives. The fields mPage, mCtid and mHasNext drive paging: a refresh or a type change
 * resets mPage to 1, and each successful page that reports hasnext moves it forward. mCmsType is
 * one list shared with the popup's adapter and filled in place.
 */
package com.lanvetor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.datasource.CmsListItemAdapter;
import com.lanvetor.datasource.CmsTypePopupAdapter;
import com.lanvetor.dm.CmsListItem;
import com.lanvetor.dm.CmsTypeItem;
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

public class BrandChannelCmsListFragment extends Fragment {

	private ProgressDialog mProgressDialog;

	private CmsListItemAdapter mAdapter;

	private ViewHolder mViewHolder;

	private ArrayList<CmsListItem> cmsitemdata;

	private int mBrandid;

	/**
	 * Next page to request; it starts at 1 and is advanced only after a successful response.
	 */
	private int mPage = 1;

	private boolean mHasNext = false;

	private Animation hideAnim;

	private Animation showAnim;

	/**
	 * Selected article type; 0 means all types, and then no id is sent with the request.
	 */
	private int mCtid;

	private ArrayList<CmsTypeItem> mCmsType;

	private class ViewHolder {
		public View mView;
		public View mBlankView;
		public View mPopupView;
		public PopupWindow mPopupWindow;
		public TextView mPopupShadow;
		public XListView xlistview;
		public TextView mPopupViewType;
		public View loadingProgressBar;
	}

	/**
	 * The framework uses the no-argument constructor when it re-creates the fragment, and the
	 * arguments bundle restores brandid.
	 */
	public BrandChannelCmsListFragment() {}

	/**
	 * brandid is kept in the arguments rather than a field so that it survives re-creation.
	 */
	public BrandChannelCmsListFragment(int brandid) {
		Bundle args = new Bundle();
		args.putInt("brandid", brandid);
		this.setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
		showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
		mProgressDialog = new ProgressDialog(getActivity());
		this.mCtid = 0;
		this.mCmsType = new ArrayList<CmsTypeItem>();
		this.cmsitemdata = new ArrayList<CmsListItem>();
		// A missing brandid becomes 0, which leaves the brandid parameter out of the request.
		this.mBrandid = getArguments().getInt("brandid", 0);
		sendRequestWithHttpClient();
		getCmsTypeWithHttpClient();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mViewHolder = new ViewHolder();
		mViewHolder.mView = inflater.inflate(R.layout.cmslist_fragment, container, false);
		mViewHolder.mBlankView = mViewHolder.mView.findViewById(R.id.cms_listview_blank);
		mViewHolder.loadingProgressBar = mViewHolder.mView.findViewById(R.id.loading_progress_bar);
		// The shadow view is looked up in the host activity's layout, not in this fragment's view.
		mViewHolder.mPopupShadow = (TextView) getActivity().findViewById(R.id.popup_shadow);
		mViewHolder.xlistview = (XListView) mViewHolder.mView.findViewById(R.id.cms_listview);
		mViewHolder.xlistview.setPullLoadEnable(true);
		mViewHolder.xlistview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Going back to page 1 makes the success handler clear the list and build a new
				// adapter instead of appending.
				mPage = 1;
				sendRequestWithHttpClient();
			}

			@Override
			public void onLoadMore() {
				// Load-more requests the current mPage, which the previous success already
				// advanced.
				sendRequestWithHttpClient();
			}
		});
		mViewHolder.xlistview.setOnItemClickListener(xlistviewOnItemClickListener);
		// Inflated with no parent because it becomes the popup's content view.
		mViewHolder.mPopupView = inflater.inflate(R.layout.cmstype_popupwindow, null);
		InitPopupWindow();
		return mViewHolder.mView;
	}


	public void InitPopupWindow() {

		mViewHolder.mView.findViewById(R.id.cms_listview_type_wrap).setVisibility(View.VISIBLE);
		mViewHolder.mPopupViewType = (TextView) mViewHolder.mView.findViewById(R.id.cms_listview_type);
		mViewHolder.mPopupViewType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowPopupWindow();
			}
		});

		final ListView lv = (ListView) mViewHolder.mPopupView.findViewById(R.id.cms_type_listview);
		   
		// The adapter shares the mCmsType list object, which getCmsTypeWithHttpClient fills in
		// place and then notifies through this list view.
		final CmsTypePopupAdapter adapter = new CmsTypePopupAdapter(getActivity(), lv, mCmsType, mCtid);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Choosing a type resets paging to page 1 and reloads; the progress dialog shown
				// here is dismissed in both request callbacks.
				mViewHolder.mPopupWindow.dismiss();
				mProgressDialog.setMessage("正在加载中...");
				mProgressDialog.show();
				CmsTypeItem item = (CmsTypeItem) parent.getAdapter().getItem(position);
				mCtid = item.getCtid();
				mPage = 1;
				sendRequestWithHttpClient();
				adapter.refresh(mCtid);
				mViewHolder.mPopupViewType.setText(item.getCtname());
			}
		});

		TextView close = (TextView) mViewHolder.mPopupView.findViewById(R.id.cms_type_pop_close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mViewHolder.mPopupWindow.dismiss();
			}
		});
	}

	public void ShowPopupWindow() {
		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// The popup is built once, on first use, and reused on later taps.
		if (mViewHolder.mPopupWindow == null) {
			// The popup is three quarters of the screen wide, for example 810px on a 1080px
			// screen, and full height.
			mViewHolder.mPopupWindow = new PopupWindow(mViewHolder.mPopupView, width * 3 / 4, ViewGroup.LayoutParams.MATCH_PARENT);
			mViewHolder.mPopupWindow.setFocusable(true);
			mViewHolder.mPopupWindow.setOutsideTouchable(true);
			mViewHolder.mPopupWindow.setTouchable(true);
			mViewHolder.mPopupWindow.setAnimationStyle(R.style.popupAnimation);
			mViewHolder.mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
			mViewHolder.mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Dismissing the popup in any way fades the shadow out again.
					mViewHolder.mPopupShadow.startAnimation(hideAnim);
					mViewHolder.mPopupShadow.setVisibility(View.INVISIBLE);
				}
			});
		}
		mViewHolder.mPopupShadow.startAnimation(showAnim);
		mViewHolder.mPopupShadow.setVisibility(View.VISIBLE);
		// The popup is anchored on the right with an x offset of minus a quarter of the screen
		// width, for example -270px on a 1080px screen.
		mViewHolder.mPopupWindow.showAtLocation(mViewHolder.mView, Gravity.RIGHT, -width / 4, 0);
	}

	private void sendRequestWithHttpClient() {

		int os = 1;
		long t = BuildToken.buildTimestamp();
		// The signature is built from the same timestamp sent as t and from the action name, so
		// both must come from this one call.
		String sign = BuildToken.buildSign(t, "cms.list");

		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		params.put("page", mPage);
		// The type id is sent only for a specific type, and brandid only when it is positive.
		if (mCtid > 0) {
			params.put("id", mCtid);
		}
		if (mBrandid > 0) {
			params.put("brandid", mBrandid);
		}

		AsyncHttp.get("c=cms&a=list", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// If the fragment has left its activity, the response is dropped before any view
				// or resource is touched.
				if (getActivity() == null) {
					return;
				}

				mProgressDialog.dismiss();
				mViewHolder.loadingProgressBar.setVisibility(View.GONE);

				String response = new String(responseBody);

				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code == 0) {
						// A first-page response replaces the list, while later pages append to it.
						if (mPage == 1) {
							cmsitemdata.clear();
						}
						JSONArray data = jsonObject.getJSONArray("data");
						mHasNext = jsonObject.getBoolean("hasnext");
						for (int i = 0; i < data.length(); i++) {
							JSONObject list = data.getJSONObject(i);
							CmsListItem item = new CmsListItem();
							item.setCid(list.getInt("cid"));
							item.setPostimg(list.getString("postimg"));
							item.setSubject(list.getString("subject"));
							item.setPostdate(list.getString("postdate"));
							item.setClicks(list.getString("clicks"));
							cmsitemdata.add(item);
						}

						// mPage still holds the page this response answers, because it is only
						// incremented further down; a value above 1 means the existing adapter
						// just needs a refresh.
						if (mPage > 1) {
							mAdapter.notifyDataSetChanged();
						} else {
							mAdapter = new CmsListItemAdapter(getActivity(), mViewHolder.xlistview, cmsitemdata);
							mViewHolder.xlistview.setAdapter(mAdapter);
							// The blank view is updated only for a first page, since appended
							// pages cannot leave the list empty.
							if (cmsitemdata.size() == 0) {
								mViewHolder.mBlankView.setVisibility(View.VISIBLE);
							} else {
								mViewHolder.mBlankView.setVisibility(View.GONE);
							}
						}

						// For example, page 1 with hasnext true sets mPage to 2, so the next
						// load-more asks for page 2; when hasnext is false, pull-to-load is turned
						// off.
						if (mHasNext) {
							mPage++;
							mViewHolder.xlistview.setPullLoadEnable(true);
						} else {
							mViewHolder.xlistview.setPullLoadEnable(false);
						}

						onLoad();
					} else { // 失败
						onLoad();
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onLoad();
					Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (getActivity() == null) {
					return;
				}
				mProgressDialog.dismiss();
				mViewHolder.loadingProgressBar.setVisibility(View.GONE);
				onLoad();
				Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void getCmsTypeWithHttpClient() {

		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "cms.type");

		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);

		AsyncHttp.get("c=cms&a=type", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (getActivity() == null) {
					return;
				}
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code == 0) {
						// The synthetic first entry has ctid 0, which matches the all-types
						// meaning of mCtid 0.
						CmsTypeItem itemAll = new CmsTypeItem();
						itemAll.setCtid(0);
						itemAll.setCtname(getResources().getString(R.string.all_type));
						// Entries are appended to the shared list, so a second successful call
						// would add duplicates; onCreate calls this once.
						mCmsType.add(itemAll);
						JSONArray data = jsonObject.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject list = data.getJSONObject(i);
							CmsTypeItem item = new CmsTypeItem();
							item.setCtid(list.getInt("ctid"));
							item.setCtname(list.getString("ctname"));
							mCmsType.add(item);
						}
						((CmsTypePopupAdapter) ((ListView) mViewHolder.mPopupView.findViewById(R.id.cms_type_listview)).getAdapter()).notifyDataSetChanged();
					} else { // 失败
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private AdapterView.OnItemClickListener xlistviewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item comes from the adapter, so each row click opens the article with that row's
			// cid.
			CmsListItem item = (CmsListItem) parent.getAdapter().getItem(position);
			int cid = item.getCid();
			CmsReadActivity.actionStart(getActivity(), cid);
		}
	};

	/**
	 * Ends both the pull-to-refresh and the load-more states and stamps the header with the
	 * current time as month-day and hours:minutes:seconds.
	 */
	private void onLoad() {
		mViewHolder.xlistview.stopRefresh();
		mViewHolder.xlistview.stopLoadMore();
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
		String strDate = dateFormat.format(now);
		mViewHolder.xlistview.setRefreshTime(strDate);
	}

}
