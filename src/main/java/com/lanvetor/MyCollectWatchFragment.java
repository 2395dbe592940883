/*
 * Shows the signed-in user's saved watches as a paged, pull-to-refresh list and lets the user
 * remove entries. sendRequestWithHttpClient fetches page mPage. Its handler replaces the rows in
 * mWatchData on page 1 and appends them otherwise. reloadListView then binds or notifies the
 * adapter that shares that list, advances mPage while the server reports more, and calls onLoad to
 * end the pull animations. The edit button flips isEditing, which turns a row tap from opening the
 * watch screen into a confirm dialog; confirming sends a cancel request and, on success, drops
 * that item from mWatchData.
 */
package com.lanvetor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.application.BiaoApplication;
import com.lanvetor.bo.UserBo;
import com.lanvetor.datasource.MyCollectWatchItemAdapter;
import com.lanvetor.dm.WatchItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.lanvetor.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏中手表收藏列表
 */
public class MyCollectWatchFragment extends Fragment implements View.OnClickListener{
    private ViewHolder mViewHolder;
    private UserBo mUserBo;
    private ArrayList<WatchItem> mWatchData;
    private MyCollectWatchItemAdapter mAdapter;
    /**
     * Next page to request: it starts at 1, a refresh resets it to 1, and reloadListView
     * increments it only when the last answer said hasnext.
     */
    private int mPage = 1;
    /**
     * Copied from the last successful answer's hasnext; it decides whether mPage advances and
     * whether load-more stays enabled.
     */
    private boolean mHasNext = false;
    /**
     * True while the list is in remove mode; the edit button toggles it and a rebuilt view resets
     * it to false.
     */
    private boolean isEditing;
    private ProgressDialog mProgressDialog;
    /**
     * Set when the user confirms a cancel and cleared when that request answers, success or
     * failure; while it is set, doCollect opens no dialog.
     */
    boolean mCflag;
    /**
     * Index into mWatchData for the row the confirm dialog is about; doCollectWithHttp reads it
     * when building the request.
     */
    int mPosition;

    /**
     * Holds the views found in onCreateView; a new holder replaces it each time the view is built,
     * and the network callbacks read the field, so they use the current widgets.
     */
    private class ViewHolder {
        public XListView xlistview;
        public TextView collect_edit;
        public View loadingProgressBar;
        public View mBlankView;
        public View mView;
    }

    /**
     * Outside edit mode a tap opens the watch detail screen for the item's pid; in edit mode it
     * starts the confirm-and-cancel flow instead.
     */
    private AdapterView.OnItemClickListener xlistviewOnItemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!isEditing) {
                WatchItem watchItem = (WatchItem) parent.getAdapter().getItem(position);
                int pid = watchItem.getPid();
                WatchActivity.actionStart(getActivity(), pid);
            } else {
                // In edit mode the adapter's item id, not the click position, is passed on as
                // the index into mWatchData.
                int index = (int) parent.getAdapter().getItemId(position);
                doCollect(index);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWatchData = new ArrayList<>();
        mProgressDialog = new ProgressDialog(getActivity());
        BiaoApplication applicationContext = (BiaoApplication) getActivity().getApplication();
        mUserBo = applicationContext.mUserBo;

        sendRequestWithHttpClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewHolder = new ViewHolder();
        mViewHolder.mView = inflater.inflate(R.layout.mycollect_watch_fragment, container, false);
        mViewHolder.mBlankView = mViewHolder.mView.findViewById(R.id.listview_blank);
        mViewHolder.loadingProgressBar = mViewHolder.mView.findViewById(R.id.loading_progress_bar);

        mViewHolder.collect_edit = (TextView) mViewHolder.mView.findViewById(R.id.mycollect_edit);
        mViewHolder.collect_edit.setOnClickListener(this);

        mViewHolder.xlistview = (XListView) mViewHolder.mView.findViewById(R.id.mycollect_watch_listview);
        // Enabled here as a start; reloadListView later turns load-more on or off according to
        // hasnext.
        mViewHolder.xlistview.setPullLoadEnable(true);
        mViewHolder.xlistview.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Going back to page 1 makes the response handler clear mWatchData before adding
                // rows, so a refresh replaces the list rather than growing it.
                mPage = 1;
                sendRequestWithHttpClient();
            }

            @Override
            public void onLoadMore() {
                // Requests mPage as it stands, because reloadListView already advanced it after a
                // page that had a successor.
                sendRequestWithHttpClient();
            }
        });
        mViewHolder.xlistview.setOnItemClickListener(xlistviewOnItemClickListener);

        // A view built again after the list has loaded gets its rows from a fresh first page,
        // as the old adapter belongs to the old view.
        if (mAdapter != null) {
            mAdapter = null;
            isEditing = false;
            mPage = 1;
            sendRequestWithHttpClient();
        }
        return mViewHolder.mView;
    }

    /**
     * Builds a signed GET for the collection list: one timestamp t feeds both sign and token for
     * the collect.list method, wuser comes from the stored uid and password, and page is mPage as
     * read at call time.
     */
    private void sendRequestWithHttpClient() {
        int os = 1;
        long t = BuildToken.buildTimestamp();
        String sign = BuildToken.buildSign(t, "collect.list");
        String token = BuildToken.buildToken(t, "collect.list");
        HashMap<String, String> userinfo = mUserBo.getUserInfo();
        // userinfo must hold both uid and password; a missing key makes toString throw a
        // NullPointerException here.
        String wuser = BuildToken.buildWuser(userinfo.get("uid").toString(), userinfo.get("password").toString());

        RequestParams params = new RequestParams();
        params.put("os", os);
        params.put("t", t);
        params.put("sign", sign);
        params.put("token", token);
        params.put("type", 0);
        params.put("uid", userinfo.get("uid").toString());
        params.put("wuser", wuser);
        params.put("page", mPage);

        AsyncHttp.get("c=collect&a=list", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The answer may come after the user has left the screen.
                if (getActivity() == null) {
                    return;
                }
                // The dialog and the inline spinner are both hidden whatever the answer turns out
                // to be.
                mProgressDialog.dismiss();
                mViewHolder.loadingProgressBar.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int error_code = jsonObject.getInt("error_code");
                    if (error_code == 0) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        // hasnext is stored before the items are parsed, so it is updated even
                        // when the loop below fails; mPage does not advance in that case because
                        // reloadListView is not reached.
                        mHasNext = jsonObject.getBoolean("hasnext");
                        // If an item lacks a field, JSONException stops the loop, and neither
                        // mWatchData nor the list view changes.
                        ArrayList<WatchItem> items = new ArrayList<>();
                        for (int i=0;i<data.length();i++) {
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

                            items.add(item);
                        }

                        // For example, a refresh has set mPage to 1, so the old rows are dropped
                        // and replaced; a load-more with mPage 2 appends to the rows already
                        // shown.
                        if (mPage == 1) {
                            mWatchData.clear();
                        }
                        mWatchData.addAll(items);
                        reloadListView();
                    } else {
                        // If error_msg is absent, getString throws and the catch below shows the
                        // generic data error instead.
                        String error_msg = jsonObject.getString("error_msg");
                        Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
                        onLoad();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_error),Toast.LENGTH_SHORT).show();
                    onLoad();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (getActivity() == null) {
                    return;
                }
                mProgressDialog.dismiss();
                mViewHolder.loadingProgressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
                onLoad();
            }
        });
    }

    /**
     * Creates the adapter once over mWatchData itself, so later changes need only a notify. The
     * blank view is decided only when the page just shown was page 1, and only an empty first page
     * shows it. mPage advances afterwards, e.g. from 1 to 2 when hasnext was true, so the next
     * load-more asks for page 2.
     */
    private void reloadListView() {
        if (mAdapter == null) {
            mAdapter = new MyCollectWatchItemAdapter(getActivity(), mViewHolder.xlistview, mWatchData);
            mViewHolder.xlistview.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        if (mPage == 1) {
            if (mWatchData.size() == 0) {
                mViewHolder.mBlankView.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.mBlankView.setVisibility(View.GONE);
            }
        }

        if (mHasNext) {
            mPage++;
            mViewHolder.xlistview.setPullLoadEnable(true);
        } else {
            mViewHolder.xlistview.setPullLoadEnable(false);
        }

        onLoad();
    }

    /**
     * Stops both the refresh and the load-more animation, whichever was running, and stamps the
     * header with the current local time as month-day hour:minute:second.
     */
    private void onLoad() {
        mViewHolder.xlistview.stopRefresh();
        mViewHolder.xlistview.stopLoadMore();
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss",
                Locale.getDefault());
        String timestamp = dateFormat.format(now);
        mViewHolder.xlistview.setRefreshTime(timestamp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mycollect_edit:
                if (mAdapter != null) {
                    if (isEditing) {
                        isEditing = false;
                        mViewHolder.collect_edit.setText(getResources().getString(R.string.collect_edit));
                    } else {
                        isEditing = true;
                        mViewHolder.collect_edit.setText(getResources().getString(R.string.collect_edit_cancel));
                    }
                    mAdapter.notifyEditChanged(isEditing);
                }
                break;
            default: break;
        }
    }

    /**
     * Stores the index and asks for confirmation. Only the positive button starts the request, and
     * it also sets mCflag, so later taps open no dialog until the answer arrives.
     */
    private void doCollect(int position) {
        if (!mCflag) {
            mPosition = position;
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(R.string.do_cancel_collect)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCflag = true;
                            doCollectWithHttp();
                        }
                    }).setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    /**
     * Sends a signed POST with do=cancel for the watch at mPosition. The WatchItem is captured
     * before sending, so the success handler removes that object even if mPosition changes
     * meanwhile.
     */
    private void doCollectWithHttp() {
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
        params.put("type", 0); // 类型，0是手表收藏
        // mPosition must be a valid index into mWatchData here, or get throws
        // IndexOutOfBoundsException.
        final WatchItem item = mWatchData.get(mPosition);
        params.put("fromid", item.getPid());
        params.put("do", "cancel");

        AsyncHttp.post("c=collect&a=dorun", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (getActivity() == null) {
                    return;
                }
                // Cleared before parsing, so even an unreadable answer lets the user confirm
                // another cancel.
                mCflag = false;
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int error_code = jsonObject.getInt("error_code");
                    if (error_code != 0) {
                        String error_msg = jsonObject.getString("error_msg");
                        Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // The item itself is removed, as a refresh meanwhile may have replaced
                        // the list. The adapter shares the list, so the notify shows the removal.
                        mWatchData.remove(item);
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), "取消收藏成功", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_error),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (getActivity() == null) {
                    return;
                }
                // As on success, the flag is cleared so the user can try again after a network
                // failure.
                mCflag = false;
                Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
