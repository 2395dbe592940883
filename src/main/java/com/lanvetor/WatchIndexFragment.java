/*
 * Shows one watch's detail page inside a ViewPager owned by the hosting WatchActivity: a header
 * image sized to the screen, names, price lines and spec fields, all taken from the WatchItem
 * passed in the arguments. Once those views are filled, it asks the server for the watch's
 * regional prices and appends one row per price when the reply arrives. The compare button toggles
 * the watch in CompareBo's list and keeps the activity's compare icon and counter in step with the
 * list size. Taps on the image, the btoc price row and the more link switch the activity's pager
 * to fixed page indexes.
 */
package com.lanvetor;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.bo.CompareBo;
import com.lanvetor.dm.WatchItem;
import com.lanvetor.dm.WatchPriceItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchIndexFragment extends Fragment implements View.OnClickListener {
	/**
	 * Read from the arguments in onCreate; every view and the price request draw on it.
	 */
	private WatchItem mData;
	private ViewHolder mViewHolder;
    /**
     * Filled by the price response and read by updateViews to build one row per entry.
     */
    private ArrayList<WatchPriceItem> mPriceData;
    
    /**
     * Holds the compare list keyed by the watch's pid as a string; initCompareView and
     * addToCompare both test that key.
     */
    private CompareBo mCompareBo;
    /**
     * The pager of the hosting WatchActivity; onClick moves it to other pages by index.
     */
    private ViewPager mViewPager;
    /**
     * Set in onCreateView before initViews, which reads widthPixels; updateViews uses density to
     * turn dp into pixels.
     */
    private DisplayMetrics dm;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions imageOptions;
    
    /**
     * Stores the item under "watchItem", the key onCreate reads back, so the fragment should be
     * built here rather than through a bare constructor.
     */
    public static Fragment newInstance(WatchItem data) {
    	WatchIndexFragment fragment = new WatchIndexFragment();
    	Bundle bundle = new Bundle();
    	bundle.putSerializable("watchItem", data);
    	fragment.setArguments(bundle);
    
    	return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading and failed images both show the same placeholder; RGB_565 stores 2 bytes per
        // pixel and has no alpha channel.
        imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loadbg)
				.showImageOnFail(R.drawable.image_loadbg)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
        mData = (WatchItem)getArguments().getSerializable("watchItem");
        mPriceData = new ArrayList<WatchPriceItem>();
        mCompareBo = new CompareBo(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The host must be a WatchActivity, or the cast throws ClassCastException.
    	WatchActivity myActivity = (WatchActivity)getActivity();
    	mViewPager = myActivity.mViewHolder.viewPager;
    	
    	mViewHolder = new ViewHolder();
    	mViewHolder.mView = inflater.inflate(R.layout.watch_index_fragment, container, false);
    	
    	dm = getActivity().getResources().getDisplayMetrics();
    	
    	// initViews must run first, since it looks up watch_index_compare, which initCompareView
    	// may change; the request goes last because its reply writes into the inflated view.
    	initViews();
    	initCompareView();
    	getPriceWithHttpClient();
    			
        return mViewHolder.mView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    public void initViews() {
    	mViewHolder.watch_index_img = (ImageView)mViewHolder.mView.findViewById(R.id.watch_index_img);
    	
        int width = dm.widthPixels;
		// Integer arithmetic multiplies before dividing, so a 1080 px wide screen gives 3240 / 4 =
		// 810 px of height.
		int height = width*3/4;
    	ViewGroup.LayoutParams lp =  mViewHolder.watch_index_img.getLayoutParams();
    	lp.width = width;// ImageView的宽
    	lp.height = height;// ImageView的高
    	mViewHolder.watch_index_img.setLayoutParams(lp);
    	
    	imageLoader.displayImage(mData.getPimg(), mViewHolder.watch_index_img, imageOptions);
    	
    	// The image count label and the tap-through to the pictures page are only set up when
    	// there is at least one image.
    	if (mData.getImgs() > 0) {
        	TextView watch_index_imgnum = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_imgnum);
        	watch_index_imgnum.setText("共"+mData.getImgs()+"张图");
        	mViewHolder.watch_index_img.setOnClickListener(this);
        	watch_index_imgnum.setOnClickListener(this);
        	watch_index_imgnum.setVisibility(View.VISIBLE);
		}
    
        mViewHolder.watch_index_compare = (ImageView)mViewHolder.mView.findViewById(R.id.watch_index_compare);
        mViewHolder.watch_index_compare.setOnClickListener(this);
        
        TextView watch_index_bsname = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_bsname);
    	TextView watch_index_pname = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_pname);
    	TextView watch_index_price = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_price);
    	TextView watch_index_price_currency = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_price_currency);
    	
    	TextView item_price = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_price);
    	View item_price_btoc = mViewHolder.mView.findViewById(R.id.watch_index_item_price_btoc);
    	TextView item_price_btoc_title = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_price_btoc_title);
    	TextView item_price_btoc_text = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_price_btoc_text);
    	
    	watch_index_bsname.setText(mData.getBrandname()+mData.getSeriesname());
    	watch_index_pname.setText(mData.getPname());
    	watch_index_price.setText(mData.getPrice());
    	
    	// An empty currency means the listed price is the official guide price; otherwise the
    	// price is a conversion, so the official line shows no quote.
    	if (mData.getPriceCurrency().isEmpty()) {
    		watch_index_price_currency.setText("(官方指导价)");
    		item_price.setText(getResources().getString(R.string.watch_index_price_official) + "："+mData.getPrice());
		}
    	else {
    		watch_index_price_currency.setText("("+mData.getPriceCurrency()+"价折合人民币)");
    		item_price.setText(getResources().getString(R.string.watch_index_price_official) + "："+"暂无报价");
    	}
    	
    	item_price_btoc_title.setText(getResources().getString(R.string.watch_index_price_btoc)+"：");
    	item_price_btoc_text.setText(mData.getBtocPrice());
    	// Only when a btoc price exists does its row get an arrow and link colour and become
    	// clickable.
    	if (mData.gethasBtocPrice()) {
    		Drawable d = getActivity().getResources().getDrawable(R.drawable.right_arrow_view);      
        	// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
        	// to its own minimum size.
        	d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight()); 
        	item_price_btoc_text.setCompoundDrawables(null, null, d, null); 
        	item_price_btoc_text.setTextColor(getResources().getColor(R.color.textLinkColor));
        	item_price_btoc.setOnClickListener(this);
        }
    	
    	TextView item_kerneltype = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_kerneltype);
    	TextView item_material = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_material);
    	TextView item_diameter = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_diameter);
    	TextView item_waterproof = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_waterproof);
    	TextView item_human = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_human);
    	TextView item_backthrough = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_backthrough);
    	TextView item_strap = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_strap);
    	TextView item_function = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_function);
    	
    	item_kerneltype.setText(mData.getKerneltype());
    	item_material.setText(mData.getMaterial());
    	item_diameter.setText(mData.getDiameter());
    	item_waterproof.setText(mData.getWaterproof());
    	item_human.setText(mData.getHuman());
    	item_backthrough.setText(mData.getBackthrough());
    	item_strap.setText(mData.getMaterialstrap());
    	item_function.setText(mData.getFunction());
    	
    	TextView item_more = (TextView)mViewHolder.mView.findViewById(R.id.watch_index_item_more);
    	item_more.setOnClickListener(this);
    }
    
    public void initCompareView() {
    	// The pid as a string, the same key addToCompare uses to add and remove the entry.
    	String key = String.valueOf(mData.getPid());
    	//对比列表中已经存在该项
		if (mCompareBo.mCompareHash.containsKey(key)) {
			mViewHolder.watch_index_compare.setImageResource(R.drawable.watch_compare_add_gray);
		}
		
		//更新顶部对比统计和按钮
		int num = mCompareBo.countCompares();
        WatchActivity myActivity = (WatchActivity)getActivity();
        if (num > 0) {
        	myActivity.mViewHolder.icon_compare_num.setText(String.valueOf(num));
			myActivity.mViewHolder.icon_compare.setImageDrawable(getResources().getDrawable(R.drawable.watch_compare_list));
		}
		else
        {
        	myActivity.mViewHolder.icon_compare_num.setText("");
        	myActivity.mViewHolder.icon_compare.setImageDrawable(getResources().getDrawable(R.drawable.watch_compare_list_gray));
        }
		myActivity.mViewHolder.icon_compare_num.setVisibility(View.VISIBLE);
    }
    
    /**
     * Appends one row per price below the existing items without removing earlier rows; it is
     * called only after a successful price response.
     */
    public void updateViews() {
    	LinearLayout wrap = (LinearLayout)mViewHolder.mView.findViewById(R.id.watch_index_item_wrap);
    	for (int i = 0; i < mPriceData.size(); i++) {
    		TextView tv = new TextView(getActivity());
    		// Each row is 44 dp high, for example 88 px at density 2.0, with 8 dp (16 px) of side
    		// padding set below.
    		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44*dm.density));
    		WatchPriceItem item = mPriceData.get(i);
    		// A record with area "A", price "100", currency "C" and price_rmb "650" gives "A：100C
    		// (折合:650)".
    		String s = String.valueOf(item.getArea()) + "："+ item.getPrice() + item.getCurrency() + " (折合:" + item.getPriceRmb() + ")";
        	tv.setText(s);
        	tv.setTextSize(14);
        	//垂直居中
        	tv.setGravity(Gravity.CENTER_VERTICAL);
        	tv.setBackgroundResource(R.drawable.shape_border_bottom);
        	tv.setPadding((int) (8*dm.density), 0, (int) (8*dm.density), 0);
        	wrap.addView(tv, lp);
		}
    }
    
    /**
     * Signs the request with a timestamp and a sign built from it and "watch.price", and sends
     * os=1 and the watch's pid; the handler runs when the reply comes back.
     */
    private void getPriceWithHttpClient() {
		// This is the main thread
		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "watch.price");
		
		RequestParams params = new RequestParams();
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		params.put("pid", mData.getPid());
		AsyncHttp.get("c=watch&a=price", params, new AsyncHttpResponseHandler() {
			// When the response returned by REST has Http response code '200'
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Nothing to show once the fragment has left its activity.
				if (getActivity() == null) {
					return;
				}
				// Decodes the body with the platform's default charset.
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					// A missing field makes a get call throw JSONException, which ends in the
					// data-error toast; records parsed before the failing one stay in mPriceData
					// but no rows are drawn.
					int error_code = jsonObject.getInt("error_code");

					if (error_code == 0) {
						JSONArray data = jsonObject.getJSONArray("data");
						// The prices of an earlier view of this fragment are replaced, not added to.
						mPriceData.clear();
						
						for (int i = 0; i < data.length(); i++) {
							JSONObject record = data.getJSONObject(i);
							WatchPriceItem item = new WatchPriceItem();
							item.setPid(record.getInt("pid"));
							item.setArea(record.getString("area"));
							item.setCurrency(record.getString("currency"));
							item.setPrice(record.getString("price"));
							item.setPriceRmb(record.getString("price_rmb"));
							mPriceData.add(item);
						}
						
						updateViews();
					} else {
						// A non-zero error_code carries a message that is shown to the user.
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.data_error),
							Toast.LENGTH_SHORT).show();
				}
			}

			// When the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(), getResources().getString(R.string.network_unaccess),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
    
    /**
     * Toggles this watch in the compare list: removing it recounts the list and greys the activity
     * icon at zero, while adding it stores "brand series pname" joined by spaces and marks the
     * icon active.
     */
    public void addToCompare() {
        String key = String.valueOf(mData.getPid());
        WatchActivity myActivity = (WatchActivity)getActivity();
        if (mCompareBo.mCompareHash.containsKey(key)) {
        	mCompareBo.removeCompareItem(key);
        	
        	int num = mCompareBo.countCompares();
        	if (num > 0) {
            	myActivity.mViewHolder.icon_compare_num.setText(String.valueOf(num));
    			myActivity.mViewHolder.icon_compare.setImageDrawable(getResources().getDrawable(R.drawable.watch_compare_list));
    		}
    		else
            {
            	myActivity.mViewHolder.icon_compare_num.setText("");
            	myActivity.mViewHolder.icon_compare.setImageDrawable(getResources().getDrawable(R.drawable.watch_compare_list_gray));
            }
        	
        	mViewHolder.watch_index_compare.setImageResource(R.drawable.watch_compare_add);
        	Toast.makeText(getActivity(), "取消对比", Toast.LENGTH_SHORT).show();
        }
        else {
            String value = String.format("%s %s %s", mData.getBrandname(), mData.getSeriesname(), mData.getPname());
            mCompareBo.addCompareItem(key, value);
            myActivity.mViewHolder.icon_compare_num.setText(String.valueOf(mCompareBo.countCompares()));
            mViewHolder.watch_index_compare.setImageResource(R.drawable.watch_compare_add_gray);
            myActivity.mViewHolder.icon_compare.setImageDrawable(getResources().getDrawable(R.drawable.watch_compare_list));
            Toast.makeText(getActivity(), "加入对比", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onClick(View v) {
        // The image and its count label open page 2, the btoc row page 5 and the more link page 1
        // of the activity's pager.
        switch (v.getId()) {
        case R.id.watch_index_img:
        case R.id.watch_index_imgnum:
        	mViewPager.setCurrentItem(2);
            break;
        case R.id.watch_index_compare:
        	addToCompare();
            break;
        case R.id.watch_index_item_price_btoc:
        	mViewPager.setCurrentItem(5);
        	break;
        case R.id.watch_index_item_more:
        	mViewPager.setCurrentItem(1);
        	break;
        default:
            break;
        }
    }
    
    /**
     * Keeps the inflated root and the two image views that are used outside initViews.
     */
    public class ViewHolder {
    	View mView;
    	
    	ImageView watch_index_img, watch_index_compare;
    }
}
