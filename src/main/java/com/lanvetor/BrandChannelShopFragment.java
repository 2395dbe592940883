/*
 * Shows the shops of one brand in a paged pull-to-refresh list and lets the user narrow it by shop
 * area and shop type through a popup on the right. onCreate starts three independent async
 * requests, for the shop list, the area tree and the type list. Their handlers fill the shared
 * fields mData, mAreaData/mCurrentAreaData and mTypeData, which the list and popup adapters read.
 * The popup layout is inflated once per view and shared by both filters: each label tap first
 * rebinds the popup's adapter and item listener, then opens a new PopupWindow. Picking a filter or
 * pulling to refresh resets mPage to 1 and re-requests, while load-more asks for the page that the
 * last successful response advanced to.
 */
package com.lanvetor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.datasource.ShopAreaPopupAdapter;
import com.lanvetor.datasource.ShopItemAdapter;
import com.lanvetor.datasource.ShopTypePopupAdapter;
import com.lanvetor.dm.ShopAreaItem;
import com.lanvetor.dm.ShopItem;
import com.lanvetor.dm.ShopTypeItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.lanvetor.view.XListView;
import com.lanvetor.view.XListView.IXListViewListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BrandChannelShopFragment extends Fragment implements OnClickListener {
    /**
     * Created in onCreateView; the response handlers reach the list, the blank view and the
     * loading bar through it.
     */
    private ViewHolder mViewHolder;
    private ArrayList<ShopItem> mData; // 商家列表数据源
    /**
     * The list under key 0 holds the top-level areas and always starts with a synthetic "all"
     * entry whose said is 0, added by getAreaWithHttpClient.
     */
    private HashMap<Integer, ArrayList<ShopAreaItem>> mAreaData; // 商家区域数据源(按父区域id存放其子区域)
    /**
     * The list the area popup shows when it opens. It is replaced by the key-0 list once areas
     * arrive, and by the list that holds the chosen item after a selection.
     */
    private ArrayList<ShopAreaItem> mCurrentAreaData; // 弹出商家区域列表的数据源
    private ArrayList<ShopTypeItem> mTypeData; // 商家类型数据源
    private ShopItemAdapter mAdapter; // 商家列表适配器
    private ShopAreaPopupAdapter mShopAreaPopupAdapter; // 商家区域弹出列表适配器
    private ShopTypePopupAdapter mShopTypePopupAdapter; // 商家类型弹出列表适配器
    private OnShopItemListener mShopItemListener; // 商家列表按钮事件监听器
    /**
     * Copied from the response's "hasnext" flag. It decides whether mPage advances and whether
     * pull-to-load stays enabled.
     */
    private boolean mHasNext = false; // 数据是否能继续加载
    
    private Animation hideAnim; // 淡出动画
    private Animation showAnim; // 淡入动画
    private ProgressDialog mProgressDialog; // 等待提示框

    // 请求列表时传递的参数
    private int mBrandid; // 品牌id
    /**
     * A value of 0 means no area filter, because sendRequestWithHttpClient only sends the id when
     * it is greater than 0.
     */
    private int mAreaid; // 商家区域id
    /**
     * A value of 0 matches the synthetic "all" type entry, so choosing it drops the typeid
     * parameter.
     */
    private int mTypeid; // 商家类型id
    /**
     * The page to request next. Refreshing or changing a filter sets it to 1, and it is
     * incremented only after a successful response with hasnext true. For example, page 1
     * returning hasnext true makes it 2, so the next load-more asks for page 2.
     */
    private int mPage = 1; // 页码

    /**
     * Set to true when the chosen area is a child (parentid > 0). mCurrentAreaData then holds that
     * child list, so reopening the popup needs the back button.
     */
    private boolean mPopupViewAreaBack = false; // 商家区域列表是否显示返回按钮

    /**
     * The framework uses this no-argument constructor when it recreates the fragment; the
     * arguments Bundle is restored with it.
     */
    public BrandChannelShopFragment() {

    }

    @SuppressLint("ValidFragment")
    public BrandChannelShopFragment(int brandid, int shopAreaId) {
        // 通过setArguments保存参数，Fragment重新创建时参数能够保留，在onCreate()时获取
        Bundle bundle = new Bundle();
        // These keys must match the ones onCreate reads back.
        bundle.putInt("brandid", brandid);
        bundle.putInt("areaid", shopAreaId);
        setArguments(bundle);
    }

    /**
     * Reads the brand and area ids from the arguments, so every instance must carry an arguments Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取参数
        mBrandid = getArguments().getInt("brandid", 0);
        mAreaid = getArguments().getInt("areaid", 0);
        // The type filter always starts at "all", whatever the arguments hold.
        mTypeid = 0;

        mData = new ArrayList<ShopItem>();
        mAreaData = new HashMap<Integer, ArrayList<ShopAreaItem>>();
        mCurrentAreaData = new ArrayList<ShopAreaItem>(); // 区域未取到时弹出空列表
        mTypeData = new ArrayList<ShopTypeItem>();
        mShopItemListener = new OnShopItemListener();
        /* 设置退出动画 */
        hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
        /* 设置进入动画 */
        showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
        // One dialog is reused for every filter change. The popup item handlers show it, and both
        // list-response handlers dismiss it.
        mProgressDialog = new ProgressDialog(getActivity());

        // The three requests run concurrently with no ordering between them. The first list
        // request already uses the mAreaid from the arguments, before any area names are known.
        sendRequestWithHttpClient();
        getAreaWithHttpClient();
        getTypeWithHttpClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewHolder = new ViewHolder();
        mViewHolder.mView = inflater.inflate(R.layout.brand_channel_shop_fragment, container, false);
        mViewHolder.mBlankView = mViewHolder.mView.findViewById(R.id.shop_listview_blank);
        // The shadow is looked up in the host Activity's layout, not in this fragment's view, so
        // the host must contain R.id.popup_shadow.
        mViewHolder.mPopupShadow = (TextView) getActivity().findViewById(R.id.popup_shadow);
        mViewHolder.loadingProgressBar = mViewHolder.mView.findViewById(R.id.loading_progress_bar);

        // 初始化商家列表
        mViewHolder.xlistview = (XListView) mViewHolder.mView.findViewById(R.id.brand_channel_shop_listview);
        // Pull-to-load starts enabled; the list response turns it off once the server reports no
        // further page.
        mViewHolder.xlistview.setPullLoadEnable(true);
        mViewHolder.xlistview.setXListViewListener(new IXListViewListener() {
            @Override
            public void onRefresh() {
                // Restarting at page 1 makes the response handler clear mData before adding, so
                // the list is replaced rather than appended.
                mPage = 1;
                sendRequestWithHttpClient();
            }

            @Override
            public void onLoadMore() {
                // No reset here: the current mPage was already advanced by the previous successful
                // response.
                sendRequestWithHttpClient();
            }
        });
        
        // 弹出窗口
        mViewHolder.mPopupView = inflater.inflate(R.layout.simple_popupwindow, null);
        mViewHolder.mPopupListView = (ListView) mViewHolder.mPopupView.findViewById(R.id.pop_listview);
        // 商家区域
        mViewHolder.mPopupViewArea = (TextView) mViewHolder.mView.findViewById(R.id.brand_channel_shop_area);
        mViewHolder.mPopupViewArea.setOnClickListener(this);
        // 商家类型
        mViewHolder.mPopupViewType = (TextView) mViewHolder.mView.findViewById(R.id.brand_channel_shop_type);
        mViewHolder.mPopupViewType.setOnClickListener(this);

        return mViewHolder.mView;
    }

    /**
     * Binds the area adapter to mCurrentAreaData, with mAreaid marking the selected entry, and
     * shows the back button only when the remembered list is a child level.
     */
    public void InitShopAreaPopupWindow() {
        mShopAreaPopupAdapter = new ShopAreaPopupAdapter(getActivity(), mCurrentAreaData, mAreaid);
        mViewHolder.mPopupListView.setAdapter(mShopAreaPopupAdapter);
        final TextView back = (TextView) mViewHolder.mPopupView.findViewById(R.id.pop_back);
        if(mPopupViewAreaBack){
        	back.setVisibility(View.VISIBLE);
        }else{
        	back.setVisibility(View.GONE);
        }

        mViewHolder.mPopupListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                ShopAreaItem item = (ShopAreaItem) adapterView.getAdapter().getItem(position);
                int said = item.getSaid();
                // said 0 is the "all" entry and is never drilled into, even though key 0 exists.
                // For example, tapping an area with said 5 when mAreaData has key 5 lists its
                // children, while a said with no key is selected directly.
                if (!(said == 0) && mAreaData.containsKey(said)) {
                	// 所选区域有下级区域，则显示下级区域列表
                    mShopAreaPopupAdapter = new ShopAreaPopupAdapter(getActivity(), mAreaData.get(said), mAreaid);
                    mViewHolder.mPopupListView.setAdapter(mShopAreaPopupAdapter);
                    
                    back.setVisibility(View.VISIBLE);
                    back.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Refills the same adapter with the top-level list and leaves mAreaid
							// unchanged, so going back does not change the filter.
							mShopAreaPopupAdapter.refresh(mAreaData.get(0), mAreaid); //返回顶级区域列表
							back.setVisibility(View.GONE);
						}
                    });
                } else {
                	// 选择区域，并更新列表
                	if (item.getParentid() > 0) {
                		mPopupViewAreaBack = true;
                	} else {
                		mPopupViewAreaBack = false;
                	}
                	mAreaid = said;
                    // The popup now remembers the level that holds the chosen item; choosing "all"
                    // (parentid 0) brings back the top-level list.
                    mCurrentAreaData = mAreaData.get(item.getParentid()); //刷新父列表
                    mShopAreaPopupAdapter.refresh(mCurrentAreaData, mAreaid);
                    mViewHolder.mPopupViewArea.setText(item.getSaname()); // 更新文本
                    
                    // 刷新商家列表
                    mProgressDialog.setMessage("正在加载中...");
                    mProgressDialog.show();
                    // Resetting the page makes the response replace the list. The popup is closed
                    // at once, and the data arrives later through the handler.
                    mPage = 1;
                    sendRequestWithHttpClient();
                    mViewHolder.mPopupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Type choices form a flat list, so this popup never shows the back button.
     */
    public void InitShopTypePopupWindow() {
        mShopTypePopupAdapter = new ShopTypePopupAdapter(getActivity(), mTypeData, mTypeid);
        mViewHolder.mPopupListView.setAdapter(mShopTypePopupAdapter);
        // 弹出列表不需要"返回"按钮
        View back = mViewHolder.mPopupView.findViewById(R.id.pop_back);
        back.setVisibility(View.GONE);

        mViewHolder.mPopupListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                ShopTypeItem item = (ShopTypeItem) adapterView.getAdapter().getItem(position);
                // Choosing the "all" entry (id 0) removes the type filter from the next request.
                mTypeid = item.getId();
                mShopTypePopupAdapter.refresh(mTypeid);
                mViewHolder.mPopupViewType.setText(item.getName()); // 更新文本
                
                // 刷新列表
                mProgressDialog.setMessage("正在加载中...");
                mProgressDialog.show();
                mPage = 1;
                sendRequestWithHttpClient();
                mViewHolder.mPopupWindow.dismiss();
            }
        });
    }

    /**
     * A flag of 1 titles the popup for areas; any other value titles it for types. A new
     * PopupWindow wraps the shared mPopupView on each call.
     */
    public void ShowPopupWindow(int flag) {
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // The width is three quarters of the screen: on a 1080-pixel-wide display, for example,
        // 1080 * 3 / 4 = 810 pixels.
        mViewHolder.mPopupWindow = new PopupWindow(mViewHolder.mPopupView, width * 3 / 4,
                LayoutParams.MATCH_PARENT);
        mViewHolder.mPopupWindow.setFocusable(true);
        mViewHolder.mPopupWindow.setOutsideTouchable(true);
        mViewHolder.mPopupWindow.setTouchable(true);
        mViewHolder.mPopupWindow.setAnimationStyle(R.style.popupAnimation);
        mViewHolder.mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor));
        // Runs for every way of closing, whether the close button, an item pick or an outside tap,
        // and fades the shadow out.
        mViewHolder.mPopupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                mViewHolder.mPopupShadow.startAnimation(hideAnim);
                mViewHolder.mPopupShadow.setVisibility(View.INVISIBLE);
            }
        });

        // 显示阴影
        mViewHolder.mPopupShadow.startAnimation(showAnim);
        // The shadow fades in before the window is shown, matching the fade-out in the dismiss
        // listener.
        mViewHolder.mPopupShadow.setVisibility(View.VISIBLE);
        mViewHolder.mPopupWindow.showAtLocation(mViewHolder.mView, Gravity.RIGHT, -width / 4, 0);

        TextView close = (TextView) mViewHolder.mPopupView.findViewById(R.id.pop_close);
        // Re-set on each show; the closure reads mViewHolder.mPopupWindow, which now points at the
        // newly created window.
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewHolder.mPopupWindow.dismiss();
            }
        });

        TextView popTitle = (TextView) mViewHolder.mPopupView.findViewById(R.id.pop_title);
        if (flag == 1) {
            popTitle.setText(R.string.shop_area);
        } else {
            popTitle.setText(R.string.shop_type);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The Init method runs first, so the adapter and item listener are in place before the
            // window appears.
            case R.id.brand_channel_shop_area:
                // 弹出右侧区域列表菜单
                InitShopAreaPopupWindow();
                ShowPopupWindow(1);
                break;
            case R.id.brand_channel_shop_type:
                // 弹出右侧类型列表菜单
                InitShopTypePopupWindow();
                ShowPopupWindow(2);
                break;
        }
    }

    /**
     * Receives the call and map button taps from ShopItemAdapter rows.
     */
    private class OnShopItemListener implements ShopItemAdapter.OnShopItemButtonClickListener {

        @Override
        public void startPhone(ShopItem item) {
            String stel = item.getStel();
            String smobile = item.getSmobile();

            // The list parser stores "" for a JSON null number, so a shop with neither number does
            // nothing.
            if ("".equals(stel) && "".equals(smobile)) {
                // 没有电话号码
                return;
            }

            // The landline is preferred. For example, stel "" with smobile set dials the mobile
            // number.
            if ("".equals(stel)) {
                stel = smobile;
            }

            // 启动拨号
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + stel));
            // NEW_TASK lets the dial screen start as its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public void startMap(ShopItem item) {
            Double latitude = item.getX();
            Double longitude = item.getY();
            // 0.0 marks missing coordinates; the list parser sets both to 0.0 when either value is
            // "null" or empty.
            if (latitude == 0 || longitude == 0) {
                Toast.makeText(getActivity(), "此商家没有位置信息", Toast.LENGTH_SHORT).show();
                return;
            }

            // The shop's fields are passed under these keys to ShopMapActivity.actionStart.
            Bundle bundle = new Bundle();
            bundle.putInt("sid", item.getSid());
            bundle.putString("sname", item.getSname());
            bundle.putInt("stype", item.getStype());
            bundle.putInt("isrepair", item.getIsrepair());
            bundle.putString("saddress", item.getSaddress());
            bundle.putString("stel", item.getStel());
            bundle.putString("smobile", item.getSmobile());
            bundle.putDouble("slatitude", item.getX());
            bundle.putDouble("slongitude", item.getY());
            
            // 启动商家地图Activity
            ShopMapActivity.actionStart(getActivity(), bundle);
        }
    }

    private class ViewHolder {
        public View mView;
        public XListView xlistview; // 商家列表
        public View mBlankView; // 数据为空时显示
        public PopupWindow mPopupWindow; // 弹出窗口
        public View mPopupView; // 弹出窗口的布局
        public TextView mPopupShadow; // 弹出窗口的阴影
        public View loadingProgressBar; // 等待正在加载的提示
        public ListView mPopupListView; // 弹出列表
        public TextView mPopupViewArea; // 商家区域
        public TextView mPopupViewType; // 商家类型
    }

    // 请求商家列表
    private void sendRequestWithHttpClient() {
        // Each request builds a fresh timestamp and a sign derived from it and the method name, so
        // no sign is reused across calls.
        int os = 1;
        // 获得时间戳
        long t = BuildToken.buildTimestamp();
        // 利用时间戳和接口名生成sign
        String sign = BuildToken.buildSign(t, "saler.list");

        // 添加参数
        RequestParams params = new RequestParams();
        params.put("os", os);
        params.put("t", t);
        params.put("sign", sign);
        params.put("page", mPage);
        // Filters are only sent when they are positive, so 0 means unfiltered on the server side.
        if(mBrandid > 0){
        	params.put("brandid", mBrandid);
        }
        if (mAreaid > 0) {
            params.put("areaid", mAreaid);
        }
        if (mTypeid > 0) {
            params.put("typeid", mTypeid);
        }

        AsyncHttp.get("c=saler&a=list", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The response can arrive after the fragment has left its Activity; returning
                // early avoids touching a missing context.
                if (getActivity() == null) {
                    return;
                }
                // On success the blocking dialog and the first-load progress bar are both cleared.
                mProgressDialog.dismiss();
                mViewHolder.loadingProgressBar.setVisibility(View.GONE);

                String response = new String(responseBody);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    int error_code = jsonObject.getInt("error_code");
                    if (error_code == 0) {
                        // Page 1 replaces the old data; later pages append to it.
                        if (mPage == 1) {
                            mData.clear();
                        }

                        JSONArray data = jsonObject.getJSONArray("data");
                        mHasNext = jsonObject.getBoolean("hasnext");

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject list = data.getJSONObject(i);

                            ShopItem item = new ShopItem();
                            item.setSid(list.getInt("sid"));
                            item.setSname(list.getString("sname"));
                            item.setStype(list.getInt("stype"));
                            item.setIsrepair(list.getInt("isrepair"));
                            item.setSaddress(list.getString("saddress"));
                            // A JSON null phone number becomes "", the value startPhone checks
                            // for.
                            item.setStel(list.isNull("stel") ? "" : list.getString("stel"));
                            item.setSmobile(list.isNull("smobile") ? "" : list.getString("smobile"));

                            // For a JSON null value, org.json's getString yields the text "null",
                            // so the check below tests for that string as well as for empty text.
                            String slatitude = list.getString("slatitude");
                            String slongitude = list.getString("slongitude");

                            if (slatitude.equals("null") || slongitude.equals("null") || "".equals(slatitude)
                                    || "".equals(slongitude)) {

                                item.setXY(0.0, 0.0);
                            } else {
                                item.setXY(Double.parseDouble(slatitude), Double.parseDouble(slongitude));
                            }

                            mData.add(item);
                        }
                        
                        // Later pages only notify the existing adapter. Page 1 builds a new
                        // adapter and decides whether the blank view shows, so an empty later page
                        // never shows it.
                        if (mPage > 1) {
                            // 通知ListView数据有变化
                        	mAdapter.notifyDataSetChanged();
                        } else {
                        	mAdapter = new ShopItemAdapter(getActivity(), mData, mShopItemListener);
                            mViewHolder.xlistview.setAdapter(mAdapter);
                            if (mData.size() == 0) {
                                mViewHolder.mBlankView.setVisibility(View.VISIBLE);
                            } else {
                                mViewHolder.mBlankView.setVisibility(View.GONE);
                            }
                        }
                        // For example, a response for page 2 with hasnext true sets mPage to 3.
                        // With hasnext false, mPage stays put and pull-to-load is disabled.
                        if (mHasNext) {
                            ++mPage;
                            mViewHolder.xlistview.setPullLoadEnable(true);
                        } else {
                            mViewHolder.xlistview.setPullLoadEnable(false);
                        }
                        // onLoad runs on every path that reaches the list, so the refresh header
                        // and load-more footer always stop spinning.
                        onLoad();
                    } else {
                        // On a server error, mData and mPage are left as they were.
                        onLoad();
                        // 接口有返回错误信息
                        String error_msg = jsonObject.getString("error_msg");
                        Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoad();
                    // 数据解析错误
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (getActivity() == null) {
                    return;
                }
                // On failure mPage is not advanced, so a later load-more asks for the same page
                // again.
                mProgressDialog.dismiss();
                mViewHolder.loadingProgressBar.setVisibility(View.GONE);
                onLoad();
                // 接口连接错误
                Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stops both the refresh and the load-more indicators and stamps the header with the current
     * time as month-day hour:minute:second.
     */
    private void onLoad() {
        // 重置下拉刷新view和加载更多的view
        mViewHolder.xlistview.stopRefresh();
        mViewHolder.xlistview.stopLoadMore();

        // 获取系统时间
        Date now = new Date(); // 获取当前时间
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "MM-dd HH:mm:ss");
        String timestamp = dateFormat.format(now); // 设置当前时间的展示样式

        mViewHolder.xlistview.setRefreshTime(timestamp);
    }

    /**
     * Fetches every area in one flat array and groups it by parentid into mAreaData.
     */
    private void getAreaWithHttpClient() {
        int os = 1;
        long t = BuildToken.buildTimestamp();
        String sign = BuildToken.buildSign(t, "saler.area");

        // 添加参数
        RequestParams params = new RequestParams();
        params.put("os", os);
        params.put("t", t);
        params.put("sign", sign);
        // The pid is sent as a fixed string on every call.
        params.put("pid", "-1");

        AsyncHttp.get("c=saler&a=area", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (getActivity() == null) {
                    return;
                }
                String response = new String(responseBody);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    int error_code = jsonObject.getInt("error_code");
                    if (error_code == 0) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject list = data.getJSONObject(i);

                            int parentid = list.getInt("parentid");
                            ShopAreaItem item = new ShopAreaItem();
                            item.setSaid(list.getInt("said"));
                            item.setSaname(list.getString("saname"));
                            item.setParentid(parentid);
                            item.setOrder(list.getInt("order"));
                            // Items keep the response's order within each parent list; the "order"
                            // field is stored but not used for sorting here.
                            if (mAreaData.containsKey(parentid)) {
                                ArrayList<ShopAreaItem> al = mAreaData.get(parentid);
                                al.add(item);
                            } else {
                                ArrayList<ShopAreaItem> al = new ArrayList<ShopAreaItem>();

                                // The "all" entry is added only when the key-0 list is first
                                // created, so it stays first. Its said of 0 clears the area filter
                                // when chosen.
                                if (parentid == 0) {
                                    // 在0下面加一个“全部”item
                                    ShopAreaItem itemAll = new ShopAreaItem();
                                    itemAll.setSaid(parentid);
                                    itemAll.setSaname(getActivity().getResources().getString(R.string.all_shop_area));
                                    itemAll.setParentid(parentid);
                                    itemAll.setOrder(0);
                                    al.add(itemAll);
                                }

                                al.add(item);

                                mAreaData.put(parentid, al);
                            }
                        }
                        // The popup opens on the top-level list headed by "全部" (key 0); mAreaid
                        // may be an area from a dealer link, which need not head a list.
                        mCurrentAreaData = mAreaData.get(0);
                    } else {
                        // 接口有返回错误信息
                        String error_msg = jsonObject.getString("error_msg");
                        Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 数据解析错误
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (getActivity() == null) {
                    return;
                }
                // 接口连接错误
                Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the flat type list and prepends an "all" entry with id 0.
     */
    private void getTypeWithHttpClient() {
        int os = 1;
        long t = BuildToken.buildTimestamp();
        String sign = BuildToken.buildSign(t, "saler.type");

        // 添加参数
        RequestParams params = new RequestParams();
        params.put("os", os);
        params.put("t", t);
        params.put("sign", sign);

        AsyncHttp.get("c=saler&a=type", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (getActivity() == null) {
                    return;
                }
                String response = new String(responseBody);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    int error_code = jsonObject.getInt("error_code");
                    if (error_code == 0) {
                        // new 一个“全部”item
                        ShopTypeItem allitem = new ShopTypeItem();
                        allitem.setId(0);
                        allitem.setName(getActivity().getResources().getString(R.string.all_shop_type));
                        // The popup adapter is built from mTypeData only when the type popup
                        // opens, so types arriving later still appear there.
                        mTypeData.add(allitem);

                        JSONArray data = jsonObject.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject list = data.getJSONObject(i);

                            ShopTypeItem item = new ShopTypeItem();
                            item.setId(list.getInt("id"));
                            item.setName(list.getString("name"));

                            mTypeData.add(item);
                        }
                    } else {
                        // 接口有返回错误信息
                        String error_msg = jsonObject.getString("error_msg");
                        Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 数据解析错误
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed type request only shows a toast, and mTypeData stays as it was.
                if (getActivity() == null) {
                    return;
                }
                // 接口连接错误
                Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

}
