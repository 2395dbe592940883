/*
 * Runs a keyword search screen whose results arrive page by page from a signed HTTP GET and fill a
 * list that supports pull-up loading. Submitting the keyboard action stores the keyword, and
 * onSearch then resets to page 1 and calls sendRequestWithHttpClient. Its response handler parses
 * the JSON into the shared mWatchList, and showResult either rebuilds or refreshes the adapter,
 * then advances mPage only when the server reports more pages. mLatestRequest makes stale
 * successful answers drop out. The keyword is saved across activity recreation so the search is
 * run again, and tapping a row opens WatchActivity with that row's pid.
 */
package com.lanvetor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lanvetor.datasource.WatchItemAdapter;
import com.lanvetor.dm.WatchItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.lanvetor.view.XListView;
import com.lanvetor.view.XListView.IXListViewListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements OnClickListener {

	private WatchItemAdapter mAdapter;

	private ViewHolder mViewHolder;

	private ArrayList<WatchItem> mWatchList;

	/**
	 * Next page number to request. It is reset to 1 by a new search or refresh and incremented in
	 * showResult only after a page whose hasnext was true.
	 */
	private int mPage = 1;

	private String mKeyword;

	private boolean mHasNext = false;

	// Number of the latest page request; an answer to an earlier one is dropped.
	private int mLatestRequest = 0;

	/**
	 * Starts the screen with no extras, so it always opens with an empty keyword.
	 */
	public static void actionStart(Context context) {
		Intent intent = new Intent(context, SearchActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		// One list instance is kept for the activity's life. Later pages append to it and a new
		// first page clears it, so every adapter built in showResult shares it.
		mWatchList = new ArrayList<WatchItem>();
		_initViews();

		// Bundle.getString returns the default when the stored keyword is null, so a screen that
		// never searched restores "" and does not search.
		if (savedInstanceState != null) {
			mKeyword = savedInstanceState.getString("keyword", "");
			if (mKeyword.length() > 0)
				onSearch();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("keyword", mKeyword);
	}

	private void _initViews() {
		ActionBar ab = getActionBar();
		ab.hide();

		mViewHolder = new ViewHolder();

		mViewHolder.search_cancel.setOnClickListener(this);
		mViewHolder.search_closeview.setOnClickListener(this);

		mViewHolder.search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_ACTION_UNSPECIFIED also covers an Enter key press. Returning false below
				// leaves the event to the editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
					mKeyword = mViewHolder.search.getText().toString();
					// An empty keyword only shows a toast and sends nothing, but the field's empty
					// text is still written to mKeyword.
					if (mKeyword.length() < 1)
						Toast.makeText(SearchActivity.this, "关键词不能为空", Toast.LENGTH_SHORT).show();
					else {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
						onSearch();
					}
				}
				return false;
			}
		});
		mViewHolder.search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// INVISIBLE rather than GONE keeps the clear button's space in the layout while
				// the field is empty.
				if (s.length() > 0) {
					mViewHolder.search_closeview.setVisibility(View.VISIBLE);
				} else {
					mViewHolder.search_closeview.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Only pull-up loading is enabled. onLoadMore sends mPage, which showResult has already
		// advanced past the last loaded page.
		mViewHolder.listView.setPullLoadEnable(true);
		mViewHolder.listView.setPullRefreshEnable(false);
		mViewHolder.listView.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
				mPage = 1;
				sendRequestWithHttpClient();
			}

			@Override
			public void onLoadMore() {
				sendRequestWithHttpClient();
			}
		});
	}

	/**
	 * Hides the list and the blank view and shows the spinner, so only the loading state is
	 * visible until the first page answers.
	 */
	private void onSearch() {
		mPage = 1;
		hideView();
		hideBlank();
		showLoading();
		sendRequestWithHttpClient();
	}

	private void sendRequestWithHttpClient() {
		// Each request carries a fresh timestamp and a sign built from it and "search.watch", plus
		// the page and keyword.
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "search.watch");
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		params.put("page", mPage);
		params.put("keyword", mKeyword);
		// The handler captures this number. Say a page-2 load is sent as request 3 and a new
		// search then sends request 4; when request 3 answers, it no longer equals mLatestRequest
		// and is ignored.
		final int request = ++mLatestRequest;
		AsyncHttp.get("c=search&a=watch", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A new search restarts at page 1 while an earlier page may still be on its way.
				if (request != mLatestRequest)
					return;
				hideLoading();
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code == 0) {
						// On page 1 the old results are replaced; later pages append. For example,
						// page 1 returns 10 items with hasnext true, mPage becomes 2, and a
						// load-more adds the next items after those 10.
						if (mPage == 1)
							mWatchList.clear();

						JSONArray data = jsonObject.getJSONArray("data");
						mHasNext = jsonObject.getBoolean("hasnext");
						// A row missing any of these keys throws JSONException, which is caught
						// below. Rows parsed before it stay in mWatchList, and showResult is not
						// called.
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
							mWatchList.add(item);
						}
						showResult();
					} else {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(SearchActivity.this, error_msg, Toast.LENGTH_SHORT).show();
						onLoad();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.data_error),
							Toast.LENGTH_SHORT).show();
					onLoad();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				hideLoading();
				Toast.makeText(SearchActivity.this, getResources().getString(R.string.network_unaccess),
						Toast.LENGTH_SHORT).show();
				onLoad();
			}
		});
	}

	private void showResult() {
		// A page above 1 means an adapter built for page 1 already wraps mWatchList, so a notify
		// is enough.
		if (mPage > 1) {
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter = new WatchItemAdapter(SearchActivity.this, mViewHolder.listView, mWatchList);
			mViewHolder.listView.setAdapter(mAdapter);

			// An empty first page shows the blank view and leaves the list hidden from onSearch.
			if (mWatchList.size() == 0) {
				showBlank();
			} else {
				hideBlank();
				showView();
			}
		}

		if (mHasNext) {
			mPage++;
			mViewHolder.listView.setPullLoadEnable(true);
		} else {
			mViewHolder.listView.setPullLoadEnable(false);
		}

		onLoad();

		// Set again on every result; the handler replaces any earlier one.
		mViewHolder.listView.setOnItemClickListener(xlistviewOnItemClickListener);
	}

	/**
	 * Ends both the refresh and load-more animations and labels the list with the current time as
	 * month-day hour:minute:second.
	 */
	private void onLoad() {
		mViewHolder.listView.stopRefresh();
		mViewHolder.listView.stopLoadMore();
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
		String timestamp = dateFormat.format(now);
		mViewHolder.listView.setRefreshTime(timestamp);
	}

	/**
	 * Reads the WatchItem at the clicked position from the list's adapter and opens WatchActivity
	 * with its pid.
	 */
	private AdapterView.OnItemClickListener xlistviewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 点击事件
			WatchItem item = (WatchItem) parent.getAdapter().getItem(position);
			int pid = item.getPid();

			WatchActivity.actionStart(SearchActivity.this, pid);
		}
	};

	private void showView() {
		mViewHolder.listView.setVisibility(View.VISIBLE);
	}

	private void hideView() {
		mViewHolder.listView.setVisibility(View.GONE);
	}

	private void showLoading() {
		mViewHolder.loadingProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		mViewHolder.loadingProgressBar.setVisibility(View.GONE);
	}

	private void showBlank() {
		mViewHolder.blankView.setVisibility(View.VISIBLE);
	}

	private void hideBlank() {
		mViewHolder.blankView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Clearing the text fires the watcher, which hides the clear button again. Cancel closes
		// the activity.
		switch (v.getId()) {
		case R.id.search_closeview:
			mViewHolder.search.setText("");
			break;

		case R.id.search_cancel:
			finish();
			break;
		}
	}

	/**
	 * The field initializers call findViewById when the holder is constructed, so it must be
	 * created after setContentView, as onCreate does through _initViews.
	 */
	private class ViewHolder {

		public EditText search = (EditText) findViewById(R.id.search);

		public TextView search_cancel = (TextView) findViewById(R.id.search_cancel);

		public TextView search_closeview = (TextView) findViewById(R.id.search_closeview);

		public XListView listView = (XListView) findViewById(R.id.listview);

		public View blankView = findViewById(R.id.listview_blank);

		public View loadingProgressBar = findViewById(R.id.loading_progress_bar);
	}
}
