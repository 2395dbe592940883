/*
 * Shows the specifications of one watch and, when the watch names a kernel, fetches that kernel's
 * details from the server and adds them below. newInstance stores the WatchItem in the arguments,
 * onCreate reads it back and makes an empty KernelItem, and onCreateView inflates the layout,
 * fills the watch fields through initViews and starts the request. The response handler copies the
 * JSON into mKernelData and then calls updateViews, which reveals the kernel section and writes
 * those fields into it. A server error, malformed JSON or a failed request ends in a short toast
 * instead of a view update.
 */
package com.lanvetor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.dm.KernelItem;
import com.lanvetor.dm.WatchItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance shows one watch and holds that watch, its kernel details once loaded, and the root
 * view that all view lookups go through.
 */
public class WatchConfigFragment extends Fragment implements View.OnClickListener
{
    /**
     * Starts empty in onCreate and is filled field by field from the kernel response just before
     * updateViews reads it.
     */
    private KernelItem mKernelData;
    private WatchItem mData;
    /**
     * Root of the inflated layout, set in onCreateView before initViews runs, so neither initViews
     * nor updateViews may be called earlier.
     */
    private View mView;

    /**
     * Puts the watch in the arguments under the key "watchItem", the same key onCreate reads;
     * because it lives in the arguments, the framework restores it when it recreates the fragment.
     */
    public static Fragment newInstance(WatchItem data)
    {
        WatchConfigFragment fragment = new WatchConfigFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("watchItem", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mKernelData = new KernelItem();
        // Assumes the fragment was made through newInstance: without arguments getArguments()
        // returns null and this line throws.
        mData = (WatchItem) getArguments().getSerializable("watchItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.watch_config_fragment, container, false);
        initViews();
        // A kernel id of zero or less means there is nothing to look up, so no request is sent and
        // updateViews never runs; for example kernelid 0 leaves only the watch fields, while
        // kernelid 12 sends kid=12.
        if (mData.getKernelid() > 0)
        {
            getKernelWithHttpClient();
        }
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Copies the watch's text fields into the four sections of the layout; it needs mView inflated
     * and mData loaded, and runs once for each created view.
     */
    public void initViews()
    {
        // Spec.
        TextView item_kerneltype = (TextView) mView.findViewById(R.id.watch_index_item_kerneltype);
        TextView item_material = (TextView) mView.findViewById(R.id.watch_index_item_material);
        TextView item_diameter = (TextView) mView.findViewById(R.id.watch_index_item_diameter);
        TextView item_waterproof = (TextView) mView.findViewById(R.id.watch_index_item_waterproof);
        TextView item_human = (TextView) mView.findViewById(R.id.watch_index_item_human);
        TextView item_backthrough = (TextView) mView.findViewById(R.id.watch_index_item_backthrough);
        TextView item_strap = (TextView) mView.findViewById(R.id.watch_index_item_strap);
        TextView item_function = (TextView) mView.findViewById(R.id.watch_index_item_function);

        item_kerneltype.setText(mData.getKerneltype());
        item_material.setText(mData.getMaterial());
        item_diameter.setText(mData.getDiameter());
        item_waterproof.setText(mData.getWaterproof());
        item_human.setText(mData.getHuman());
        item_backthrough.setText(mData.getBackthrough());
        item_strap.setText(mData.getMaterialstrap());
        item_function.setText(mData.getFunction());

        // Crafts
        TextView item_weight = (TextView) mView.findViewById(R.id.watch_index_item_weight);
        TextView item_quality = (TextView) mView.findViewById(R.id.watch_index_item_quality);
        TextView item_thickness = (TextView) mView.findViewById(R.id.watch_index_item_thickness);
        TextView item_materialglass = (TextView) mView.findViewById(R.id.watch_index_item_materialglass);
        TextView item_shapeglass = (TextView) mView.findViewById(R.id.watch_index_item_shapeglass);
        TextView item_materialcrown = (TextView) mView.findViewById(R.id.watch_index_item_materialcrown);
        TextView item_crownlock = (TextView) mView.findViewById(R.id.watch_index_item_crownlock);
        TextView item_underlock = (TextView) mView.findViewById(R.id.watch_index_item_underlock);

        item_weight.setText(mData.getWeight());
        item_quality.setText(mData.getQuality());
        item_thickness.setText(mData.getThickness());
        item_materialglass.setText(mData.getMaterialglass());
        item_shapeglass.setText(mData.getShapeglass());
        item_materialcrown.setText(mData.getMaterialcrown());
        item_crownlock.setText(mData.getCrownlock());
        item_underlock.setText(mData.getUnderlock());

        // Dial
        TextView item_shape = (TextView) mView.findViewById(R.id.watch_index_item_shape);
        TextView item_color = (TextView) mView.findViewById(R.id.watch_index_item_color);
        TextView materialdial = (TextView) mView.findViewById(R.id.watch_index_item_materialdial);
        TextView itemtypetimesacle = (TextView) mView.findViewById(R.id.watch_index_itemtypetimesacle);

        item_shape.setText(mData.getShape());
        item_color.setText(mData.getColor());
        materialdial.setText(mData.getMaterialdial());
        itemtypetimesacle.setText(mData.getTypetimesacle());

        // Strap
        TextView item_materialstrap = (TextView) mView.findViewById(R.id.watch_index_item_materialstrap);
        TextView item_strapcolor = (TextView) mView.findViewById(R.id.watch_index_item_strapcolor);
        TextView item_materialbuckle = (TextView) mView.findViewById(R.id.watch_index_item_materialbuckle);
        TextView item_typebuckle = (TextView) mView.findViewById(R.id.watch_index_item_typebuckle);
        item_materialstrap.setText(mData.getMaterialstrap());
        item_strapcolor.setText(mData.getStrapcolor());
        item_materialbuckle.setText(mData.getMaterialbuckle());
        item_typebuckle.setText(mData.getTypebuckle());
    }

    /**
     * Runs only from the success callback after mKernelData is filled; called before the response
     * it would show the values of a freshly constructed KernelItem.
     */
    public void updateViews()
    {
        mView.findViewById(R.id.kernel_wrap).setVisibility(View.VISIBLE);

        TextView kernel_kbrand = (TextView) mView.findViewById(R.id.kernel_kbrand);
        TextView kernel_kname = (TextView) mView.findViewById(R.id.kernel_kname);
        TextView kernel_kbasekernel = (TextView) mView.findViewById(R.id.kernel_kbasekernel);
        TextView kernel_kdiameter = (TextView) mView.findViewById(R.id.kernel_kdiameter);
        TextView kernel_kthickness = (TextView) mView.findViewById(R.id.kernel_kthickness);
        TextView kernel_kwheel = (TextView) mView.findViewById(R.id.kernel_kwheel);
        TextView kernel_kfrequency = (TextView) mView.findViewById(R.id.kernel_kfrequency);
        TextView kernel_khairspring = (TextView) mView.findViewById(R.id.kernel_khairspring);
        TextView kernel_kshock = (TextView) mView.findViewById(R.id.kernel_kshock);
        TextView kernel_kgems = (TextView) mView.findViewById(R.id.kernel_kgems);
        TextView kernel_kparts = (TextView) mView.findViewById(R.id.kernel_kparts);
        TextView kernel_kpowertime = (TextView) mView.findViewById(R.id.kernel_kpowertime);
        TextView kernel_kbatterylife = (TextView) mView.findViewById(R.id.kernel_kbatterylife);
        TextView kernel_kverify = (TextView) mView.findViewById(R.id.kernel_kverify);


        kernel_kbrand.setText(mKernelData.getKbname());
        kernel_kname.setText(mKernelData.getKname());
        kernel_kbasekernel.setText(mKernelData.getKbasekernel());
        kernel_kdiameter.setText(mKernelData.getKdiameter());
        kernel_kthickness.setText(mKernelData.getKthickness());
        kernel_kwheel.setText(mKernelData.getKwheel());
        kernel_kfrequency.setText(mKernelData.getKfrequency());
        kernel_khairspring.setText(mKernelData.getKhairspring());
        kernel_kshock.setText(mKernelData.getKshock());
        kernel_kgems.setText(mKernelData.getKgems());
        kernel_kparts.setText(mKernelData.getKparts());
        kernel_kpowertime.setText(mKernelData.getKpowertime());
        kernel_kbatterylife.setText(mKernelData.getKbatterylife());
        kernel_kverify.setText(mKernelData.getKverify());
    }

    /**
     * Requests the kernel whose id is the watch's kernelid; the request carries a fixed os value,
     * a fresh timestamp and a sign built from that timestamp and the action name "kernel.item".
     */
    private void getKernelWithHttpClient()
    {
        int os = 1;
        // The same t is sent and used to build sign, so both must come from this one value.
        long t = BuildToken.buildTimestamp();
        String sign = BuildToken.buildSign(t, "kernel.item");

        RequestParams params = new RequestParams();
        params.put("os", os);
        params.put("t", t);
        params.put("sign", sign);
        params.put("kid", mData.getKernelid());

        // The call returns at once; the response arrives later in the callbacks below, which
        // update mKernelData and the views directly.
        AsyncHttp.get("c=kernel&a=item", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                // Nothing to show once the fragment has left its activity.
                if (getActivity() == null)
                {
                    return;
                }
                // Decoded with the platform default charset, since no charset is given.
                String response = new String(responseBody);
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    // This getInt and the getString and getJSONObject calls below throw
                    // JSONException when a key is missing or has the wrong type, which jumps to
                    // the data_error toast without calling updateViews, even if some kernel fields
                    // were already set.
                    int error_code = jsonObject.getInt("error_code");
                    // Any nonzero error_code is treated as a refusal: its error_msg text is shown
                    // as sent and updateViews is not called.
                    if (error_code != 0)
                    {
                        String error_msg = jsonObject.getString("error_msg");
                        Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
                    } else
                    {
                        JSONObject data = jsonObject.getJSONObject("data");
                        mKernelData.setKid(data.getInt("kid"));
                        mKernelData.setKtid(data.getInt("ktid"));
                        mKernelData.setKbid(data.getInt("kbid"));
                        mKernelData.setKname(data.getString("kname"));
                        mKernelData.setKtname(data.getString("ktname"));
                        mKernelData.setKbname(data.getString("kbname"));
                        mKernelData.setKimg(data.getString("kimg"));
                        mKernelData.setKimgback(data.getString("kimgback"));
                        mKernelData.setKbasekernel(data.getString("kbasekernel"));
                        mKernelData.setKdiameter(data.getString("kdiameter"));
                        mKernelData.setKthickness(data.getString("kthickness"));
                        mKernelData.setKwheel(data.getString("kwheel"));
                        mKernelData.setKfrequency(data.getString("kfrequency"));
                        mKernelData.setKhairspring(data.getString("khairspring"));
                        mKernelData.setKshock(data.getString("kshock"));
                        mKernelData.setKgems(data.getString("kgems"));
                        mKernelData.setKparts(data.getString("kparts"));
                        mKernelData.setKpowertime(data.getString("kpowertime"));
                        mKernelData.setKbatterylife(data.getString("kbatterylife"));
                        mKernelData.setKverify(data.getString("kverify"));
                        // Called only after every field has been set, so the views never receive a
                        // half-filled kernel.
                        updateViews();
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
                // The kernel views are left as they were; only the toast reports the failed
                // request.
                Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v)
    {
    }
}
