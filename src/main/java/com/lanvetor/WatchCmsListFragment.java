/*
 * Shows a paged list of content items for the pid of the WatchItem passed in, with a side popup
 * for picking a category that filters the list. onCreate starts two requests: one for the list and
 * one for the categories. onCreateView builds the views that both response handlers update, so the
 * handlers expect it to have run by the time they are called. sendRequestWithHttpClient is reached
 * from several places: pull-to-refresh, load-more and a category pick. It keeps its state in
 * mPage, mCtid and mHasNext, and it drops responses that no longer match them. The category list
 * fills mCmsType, which the popup's adapter shows.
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

public class WatchCmsListFragment extends Fragment {
	/**
	 * Read in onCreate from the "watchItem" argument; only its pid is used to build the requests.
	 */
	private WatchItem mWatchData;
	private int mPid;
	private ArrayList<CmsTypeItem> mCmsType;
	private ViewHolder mViewHolder;
	/**
	 * One-based number of the next page to request. A successful response advances it only when
	 * the server reports another page, and a refresh or a category pick sets it back to 1.
	 */
	private int mPage = 1;
	/**
	 * Selected category id. 0 means all categories, and in that case the "id" parameter is left
	 * out of the list request.
	 */
	private int mCtid;
	private boolean mHasNext = false;
	/**
	 * The same list object is handed to each new CmsListItemAdapter, so rows appended for later
	 * pages appear after notifyDataSetChanged without building a new adapter.
	 */
	private ArrayList<CmsListItem> cmslistdata;
	private CmsListItemAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private Animation hideAnim;
	private Animation showAnim;
	
	public WatchCmsListFragment()
	{
		super();
	}
	/**
	 * Only this constructor stores the item in the arguments, under the key that onCreate reads
	 * back.
	 */
	public WatchCmsListFragment(WatchItem data)
	{
		super();
		
		Bundle bundle = new Bundle(); 
		bundle.putSerializable("watchItem", data);
		this.setArguments(bundle);
	}
	
	/**
	 * Holds the inflated views and the lazily created popup so the handlers and popup methods can
	 * reach them.
	 */
	private class ViewHolder{
		public View mView; 
		public View mBlankView;
		public View mPopupView;
		public View loadingProgressBar;
		public TextView mPopupViewType;
		public TextView mPopupShadow;
		public PopupWindow mPopupWindow;
		
		public XListView xlistview;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCmsType = new ArrayList<CmsTypeItem>();
        cmslistdata = new ArrayList<CmsListItem>();
        mCtid = 0;
        // getArguments is expected to hold the item stored by the one-argument constructor.
        mWatchData = (WatchItem) getArguments().getSerializable("watchItem");
        mPid = mWatchData.getPid();
        hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
        showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
        
        mProgressDialog = new ProgressDialog(getActivity());
        
        // The two requests run independently, so either response may arrive first.
        this.sendRequestWithHttpClient();
        this.getCmsTypeWithHttpClient();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mViewHolder = new ViewHolder();
		
		mViewHolder.mView = inflater.inflate(R.layout.cmslist_fragment, container, false);
		mViewHolder.mBlankView = mViewHolder.mView.findViewById(R.id.cms_listview_blank);
		mViewHolder.loadingProgressBar = mViewHolder.mView.findViewById(R.id.loading_progress_bar);
		// The shadow is looked up in the hosting activity's layout, not in this fragment's view.
		mViewHolder.mPopupShadow = (TextView) this.getActivity().findViewById(R.id.popup_shadow);
		
		// 初始化XListView
		mViewHolder.xlistview = (XListView) mViewHolder.mView.findViewById(R.id.cms_listview);
		mViewHolder.xlistview.setPullLoadEnable(true);
		mViewHolder.xlistview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// A refresh keeps the current category and asks for page 1 again, and page 1
				// replaces the shown rows.
				mPage = 1;
                sendRequestWithHttpClient();
			}
			@Override
			public void onLoadMore() {
				// Asks for mPage, which the previous successful response already advanced past the
				// last page it loaded.
				sendRequestWithHttpClient();
			}
		});
		mViewHolder.xlistview.setOnItemClickListener(xlistviewOnItemClickListener);
		
		// 初始化弹出层
		mViewHolder.mPopupView = inflater.inflate(R.layout.cmstype_popupwindow, null);
		this.InitPopupWindow();	
		return mViewHolder.mView;
	}
	
	private AdapterView.OnItemClickListener xlistviewOnItemClickListener  =new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// The item comes from the list view's own adapter rather than from cmslistdata by
        	// index, so the position is resolved by whatever adapter the list view holds.
        	CmsListItem item = (CmsListItem) parent.getAdapter().getItem(position);
        	
        	int cid = item.getCid();
        	CmsReadActivity.actionStart(WatchCmsListFragment.this.getActivity(), cid);
        }
    };
	
	public void InitPopupWindow() {
		mViewHolder.mView.findViewById(R.id.cms_listview_type_wrap).setVisibility(View.VISIBLE);
		mViewHolder.mPopupViewType = (TextView) mViewHolder.mView.findViewById(R.id.cms_listview_type);
		mViewHolder.mPopupViewType.setOnClickListener(new View.OnClickListener(){     
            @Override
            public void onClick(View v) {              	
                ShowPopupWindow();                                                       
            }       
        });   
		ListView lv = (ListView) mViewHolder.mPopupView.findViewById(R.id.cms_type_listview);
		// Shares mCmsType, so categories added later by getCmsTypeWithHttpClient show up after a
		// notify.
		CmsTypePopupAdapter adapter = new CmsTypePopupAdapter(this.getActivity(), lv ,mCmsType, mCtid);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
            @Override 
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
            	// Dismissing here also runs the dismiss listener set in ShowPopupWindow, which
            	// hides the shadow.
            	mViewHolder.mPopupWindow.dismiss();
            	mProgressDialog.setMessage("正在加载中...");
            	mProgressDialog.show();
            	
            	// 获取元素
            	CmsTypeItem item = (CmsTypeItem) parent.getAdapter().getItem(position);   	
            	// 设置栏目
            	mCtid = item.getCtid();
            	// 请求数据
            	mPage = 1;
                // mCtid and mPage are set first so that the request, and its stale-response check,
                // use the new category.
                sendRequestWithHttpClient();
                adapter.refresh(mCtid);
                // 栏目
                mViewHolder.mPopupViewType.setText(item.getCtname());   
            }
		});
		TextView close = (TextView)mViewHolder.mPopupView.findViewById(R.id.cms_type_pop_close);
		close.setOnClickListener(new View.OnClickListener(){     
            @Override
            public void onClick(View v) {                                    
            	mViewHolder.mPopupWindow.dismiss();                                                       
            }       
        }); 
	}
	
	public void ShowPopupWindow() {
		// 分辨率
        DisplayMetrics dm = this.getActivity().getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// 显示弹出层
		if (mViewHolder.mPopupWindow == null)
		{
	        // Created once and reused. For example, on a screen 1080 px wide it is 810 px wide and
	        // as tall as its parent allows.
	        mViewHolder.mPopupWindow = new PopupWindow(mViewHolder.mPopupView,
	        		width * 3 / 4, ViewGroup.LayoutParams.MATCH_PARENT);
			mViewHolder.mPopupWindow.setFocusable(true);
			// Focus, outside touch and a background drawable together let a tap outside the popup
			// close it.
			mViewHolder.mPopupWindow.setOutsideTouchable(true);
			mViewHolder.mPopupWindow.setTouchable(true);
			mViewHolder.mPopupWindow.setAnimationStyle(R.style.popupAnimation);
	        mViewHolder.mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
	        
	        mViewHolder.mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mViewHolder.mPopupShadow.startAnimation(hideAnim);
					mViewHolder.mPopupShadow.setVisibility(View.INVISIBLE);
				}
	        });
		}
		
		mViewHolder.mPopupShadow.startAnimation(showAnim);
		mViewHolder.mPopupShadow.setVisibility(View.VISIBLE);
		// Placed at the right edge of mView with an x offset of minus a quarter of the width,
		// which is -270 px in the 1080 px example.
		mViewHolder.mPopupWindow.showAtLocation(mViewHolder.mView, Gravity.RIGHT, -width / 4, 0);
	}
	
	private void sendRequestWithHttpClient() {
		int os = 1;
		long t = BuildToken.buildTimestamp();
		// Signs the timestamp together with the action name "cms.list"; the category request signs
		// with "cms.type".
		String sign = BuildToken.buildSign(t, "cms.list");
		
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		params.put("page", mPage);
		params.put("pid", mPid);
		if (mCtid > 0)
		{
			params.put("id", mCtid);
		}
		// The page and category are captured at send time. For example, if page 3 of category 5 is
		// in flight and the user picks category 7, mPage becomes 1 and mCtid becomes 7, so the
		// page 3 response is ignored when it arrives.
		final int page = mPage;
		final int ctid = mCtid;

		AsyncHttp.get("c=cms&a=list", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Nothing to show once the fragment has left its activity, or once a refresh or
				// another category has asked for another list since this request.
				if (getActivity() == null || page != mPage || ctid != mCtid)
				{
					return;
				}

				// Both the dialog from a category pick and the initial progress bar are cleared
				// once a current response arrives.
				mProgressDialog.dismiss();
 			    mViewHolder.loadingProgressBar.setVisibility(View.GONE);
 			    
 			    // Decodes the body with the platform default charset.
 			    String response = new String(responseBody);
 			  
 				try{
 					// 将服务器返回的结果存放到实例中
 					JSONObject jsonObject = new JSONObject(response);
 					// A missing field throws JSONException, which the catch below turns into the
 					// data-error toast.
 					int error_code = jsonObject.getInt("error_code");

 					if (error_code == 0)
 					{
 						// 如果是第一页则首先清空原有的数据
 						if (mPage == 1)
 						{
 							// mPage equals the captured page here, so only a first-page response
 							// replaces the rows.
 							cmslistdata.clear();
 						}
 						 						
 						// hasnext
 						JSONArray data = jsonObject.getJSONArray("data");
 						mHasNext = jsonObject.getBoolean("hasnext");
 						for (int i = 0; i < data.length(); i++)
 						{
 							JSONObject list = data.getJSONObject(i);
 							CmsListItem item = new CmsListItem();
 							
 							item.setCid(list.getInt("cid"));
 							item.setPostimg(list.getString("postimg"));
 							item.setSubject(list.getString("subject"));
 							item.setPostdate(list.getString("postdate"));
 							item.setClicks(list.getString("clicks"));
 							
 							cmslistdata.add(item);
 						}
 						
 						// Later pages only notify the existing adapter. Page 1 builds a fresh
 						// adapter and decides whether the blank view is shown, so an empty first
 						// page shows the blank view.
 						if (mPage > 1)
 						{
 							mAdapter.notifyDataSetChanged();
 						}
 						else
 						{
 							mAdapter = new CmsListItemAdapter(getActivity(), mViewHolder.xlistview, cmslistdata);
 							mViewHolder.xlistview.setAdapter(mAdapter);
 							if (cmslistdata.size() == 0)
 							{
 								mViewHolder.mBlankView.setVisibility(View.VISIBLE);
 							}
 							else
 							{
 								mViewHolder.mBlankView.setVisibility(View.GONE);
 							}
 						}
 						
 						// For example, if page 1 reports hasnext, mPage becomes 2 for the next
 						// load-more. Otherwise load-more is switched off and mPage stays where it
 						// was.
 						if (mHasNext == true)
 						{
							mPage++;
							mViewHolder.xlistview.setPullLoadEnable(true);
						}
						else
						{
							mViewHolder.xlistview.setPullLoadEnable(false);
						}
 						
 						// Every branch ends in onLoad so the list's refresh and load-more
 						// indicators stop.
 						onLoad();  
 					}
 					// 错误提示
 					else
 					{
 						String error_msg = jsonObject.getString("error_msg");
 						Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
 						onLoad();
 					}
 				}
 				catch(JSONException e){
 					e.printStackTrace();
 					Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
 					onLoad();
 				}
 			}
 			
 			@Override
 			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
 				// Failures are not checked against mPage and mCtid, so even an outdated failure
 				// stops the indicators and shows the toast.
 				if (getActivity() == null)
 				{
 					return;
 				}
 				mProgressDialog.dismiss();
 				mViewHolder.loadingProgressBar.setVisibility(View.GONE);
 				onLoad();
 				
 				Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
 			}
 			
		});
	}
	
	/**
	 * Stops both indicators, since only one of them may be running, and stamps the list with the
	 * current month, day and 24-hour time.
	 */
	private void onLoad() {
		mViewHolder.xlistview.stopRefresh();
		mViewHolder.xlistview.stopLoadMore();
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
		String timestamp = dateFormat.format(now);
		mViewHolder.xlistview.setRefreshTime(timestamp);
	}
	
	/**
	 * Loads the category names for the popup. Unlike the list request, it sends no page or pid.
	 */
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
 				if (getActivity() == null)
 				{
 					return;
 				}
 			    String response = new String(responseBody);
 			  
 				try{
 					// 将服务器返回的结果存放到实例中
 					JSONObject jsonObject = new JSONObject(response);
 					int error_code = jsonObject.getInt("error_code");

 					if (error_code == 0)
 					{
 						// 全部选项
 						CmsTypeItem itemAll = new CmsTypeItem();
 						// The "all" entry uses ctid 0, which matches the default mCtid and means
 						// the list request is sent without an "id" parameter.
 						itemAll.setCtid(0);
 						itemAll.setCtname(getResources().getString(R.string.all_type));
 						mCmsType.add(itemAll);
 						
 						// 分类列表
 						JSONArray data = jsonObject.getJSONArray("data");
 						// Server categories follow the "all" entry in the order they were
 						// received, and each success appends to mCmsType without clearing it.
 						for (int i = 0; i < data.length(); i++)
 						{
 							JSONObject list = data.getJSONObject(i);
 							CmsTypeItem item = new CmsTypeItem();
 							
 							item.setCtid(list.getInt("ctid"));
 							item.setCtname(list.getString("ctname"));
 							
 							mCmsType.add(item);
 						}
 						// The popup's list may already be showing the list that was filled here.
 						ListView lv = (ListView) mViewHolder.mPopupView.findViewById(R.id.cms_type_listview);
 						((CmsTypePopupAdapter) lv.getAdapter()).notifyDataSetChanged();
 					}
 					// 错误提示
 					else
 					{
 						// A non-zero error_code shows the server's message; mCmsType is left
 						// unchanged.
 						String error_msg = jsonObject.getString("error_msg");
 						Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
 					}
 				}
 				catch(JSONException e){
 					e.printStackTrace();
 					Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
 				}
 			}
 			
 			@Override
 			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
 				// 如果有网络错误
 				if (getActivity() == null)
 				{
 					return;
 				}
 				Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
 			}
 			
		});
	}
}
