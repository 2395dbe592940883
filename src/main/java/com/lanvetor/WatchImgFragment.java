/*
 * Shows the images of one watch, grouped by image type, in a list loaded from the server.
 * newInstance stores the WatchItem in the arguments, onCreate reads it back and prepares
 * disk-cached image options, and onCreateView inflates the layout, gathers the list, blank and
 * progress views into a ViewHolder and sends the request. On success the JSON groups are rebuilt
 * into mImgData and handed to a new ImgGroupItemAdapter with the shared image options, and the
 * blank view appears only when there are no groups.
 */
package com.lanvetor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvetor.datasource.ImgGroupItemAdapter;
import com.lanvetor.dm.ImgItem;
import com.lanvetor.dm.SimpleItem;
import com.lanvetor.dm.WatchItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchImgFragment extends Fragment
{
    private WatchItem mData;
    /** ListView数据列表 */
    private ArrayList<SimpleItem> mImgData;
    /** ViewHolder */
    private ViewHolder mViewHolder;
    /** 图片显示设置（带缓存） */
    DisplayImageOptions imageOptions;

    public static Fragment newInstance(WatchItem data)
    {
        WatchImgFragment fragment = new WatchImgFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("watchItem", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Loading and failure share one placeholder drawable; RGB_565 uses 2 bytes per pixel
        // instead of 4 for ARGB_8888, so a 200x200 thumbnail takes 80,000 bytes rather than
        // 160,000.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loadbg)
                .showImageOnFail(R.drawable.image_loadbg)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Created once per fragment instance, so it outlives a recreated view and is cleared
        // before each refill.
        mImgData = new ArrayList<SimpleItem>();
        // Assumes the fragment was made through newInstance; without arguments getArguments()
        // returns null and this line throws.
        mData = (WatchItem) getArguments().getSerializable("watchItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A new holder for each created view, so the callbacks reach the views of the current
        // layout.
        mViewHolder = new ViewHolder();
        mViewHolder.fragmentView = inflater.inflate(R.layout.watch_imgshow_fragment, container, false);
        initViews();
        // Sent on every view creation; the watch's pid selects which images the server returns.
        getImgsWithHttpClient();
        return mViewHolder.fragmentView;
    }

    public void initViews()
    {
        mViewHolder.listView = (ListView) mViewHolder.fragmentView.findViewById(R.id.img_listview);
        mViewHolder.blankView = mViewHolder.fragmentView.findViewById(R.id.img_listview_blank);

        mViewHolder.loadingProgressBar = mViewHolder.fragmentView.findViewById(R.id.loading_progress_bar);
    }

    private void getImgsWithHttpClient()
    {
        int os = 1;
        // The same t is sent and used to build sign, so both must come from this one value.
        long t = BuildToken.buildTimestamp();
        String sign = BuildToken.buildSign(t, "img.show");

        RequestParams params = new RequestParams();
        params.put("os", os);
        params.put("t", t);
        params.put("sign", sign);
        params.put("pid", mData.getPid());

        AsyncHttp.get("c=img&a=show", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                // Nothing to show once the fragment has left its activity.
                if (getActivity() == null)
                {
                    return;
                }
                // Hidden before parsing, so the spinner disappears on every outcome that reaches
                // this point, including server and JSON errors.
                mViewHolder.loadingProgressBar.setVisibility(View.GONE);
                String response = new String(responseBody);
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    int error_code = jsonObject.getInt("error_code");
                    if (error_code == 0)
                    {
                        JSONArray data = jsonObject.getJSONArray("data");
                        // The groups of an earlier view of this fragment are replaced, not added to.
                        mImgData.clear();
                        // Each record becomes one group: imgtype is its id, imgtypename its title
                        // and imgdata its images; a record with three imgdata entries yields one
                        // SimpleItem holding three ImgItems.
                        for (int i = 0; i < data.length(); i++)
                        {
                            JSONObject record = data.getJSONObject(i);
                            SimpleItem item = new SimpleItem();
                            item.setId(record.getInt("imgtype"));
                            item.setName(record.getString("imgtypename"));
                            JSONArray imgdata = record.getJSONArray("imgdata");
                            ArrayList<ImgItem> imglist = new ArrayList<ImgItem>();
                            for (int j = 0; j < imgdata.length(); j++)
                            {
                                ImgItem imgItem = new ImgItem();
                                JSONObject imgRecord = imgdata.getJSONObject(j);
                                imgItem.setId(imgRecord.getInt("id"));
                                imgItem.setPid(imgRecord.getInt("pid"));
                                // The item's image URL is the thumbnail URL from the record.
                                imgItem.setImgurl(imgRecord.getString("thumb_imgurl"));
                                imgItem.setImgsize(imgRecord.getString("imgsize"));
                                imgItem.setImgtype(imgRecord.getString("imgtype"));
                                imgItem.setImgorigininfo(imgRecord.getString("imgorigininfo"));
                                imgItem.setImginfo(imgRecord.getString("imginfo"));

                                imglist.add(imgItem);
                            }
                            item.setImgItemList(imglist);
                            mImgData.add(item);
                        }


                        // A fresh adapter each time data arrives, built on the same list and image
                        // options.
                        ImgGroupItemAdapter adapter = new ImgGroupItemAdapter(getActivity(), mViewHolder.listView, mImgData, imageOptions);
                        mViewHolder.listView.setAdapter(adapter);

                        // Zero groups shows the blank view; a group whose imgdata is empty still
                        // counts as one group and keeps the blank view hidden.
                        if (mImgData.size() == 0)
                        {
                            mViewHolder.blankView.setVisibility(View.VISIBLE);
                        } else
                        {
                            mViewHolder.blankView.setVisibility(View.GONE);
                        }
                    } else
                    {
                        String error_msg = jsonObject.getString("error_msg");
                        Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                if (getActivity() == null)
                {
                    return;
                }
                // Cleared here too, so the spinner does not stay after a failed request; the list
                // and the blank view keep their state.
                mViewHolder.loadingProgressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Holds the views of the current layout so the response callbacks can reach them; replaced on
     * each onCreateView.
     */
    private class ViewHolder
    {
        public ListView listView;
        public View fragmentView;
        public View blankView;
        public View loadingProgressBar;
    }
}
