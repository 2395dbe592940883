/*
 * Shows one shop on a Baidu map. The launching Intent's extras are copied into a ShopItem, the map
 * is centred on the shop at zoom 17 with a marker, and an info window with the address, phone text
 * and a dial button opens at once. actionStart carries the bundle in; onCreate initialises the SDK
 * before inflating the layout, and reads the shop data before setMap uses it. Marker taps toggle
 * the info window, and the activity's lifecycle callbacks are forwarded to the MapView.
 */
package com.lanvetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.lanvetor.dm.ShopItem;

public class ShopMapActivity extends Activity implements View.OnClickListener{
	private ViewHolder mViewHolder;
	private PopViewHolder mPopViewHolder;
	private DisplayMetrics mDm;
	private Bundle mBundle;
	private ShopItem mShopItem;
	private BaiduMap mBaiduMap;
	
	/**
	 * Callers must put every key that getShopData reads into data; a missing int or double key
	 * reads as 0 and a missing string key reads as null.
	 */
	public static void actionStart(Context context, Bundle data) {
		Intent intent = new Intent(context, ShopMapActivity.class);
		intent.putExtras(data);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Baidu's SDK has to be initialised before setContentView inflates the layout that holds
		// the MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.shop_map_activity);
		
		mViewHolder = new ViewHolder();
		
		mDm = getResources().getDisplayMetrics();

		// Must run before the title is set and before setMap, because both read mShopItem.
		getShopData();
		
		mViewHolder.titleView.setText(mShopItem.getSname());
		mViewHolder.mapView.setVisibility(View.VISIBLE);
		
		mViewHolder.backView.setOnClickListener(this);
		
		setMap();
	}
	
	private void getShopData() {
		Intent intent = getIntent();
		mBundle = intent.getExtras();
		
		mShopItem = new ShopItem();
		
		mShopItem.setSid(mBundle.getInt("sid"));
		mShopItem.setSname(mBundle.getString("sname"));
		mShopItem.setStype(mBundle.getInt("stype"));
		mShopItem.setIsrepair(mBundle.getInt("isrepair"));
		mShopItem.setSaddress(mBundle.getString("saddress"));
		mShopItem.setStel(mBundle.getString("stel"));
		mShopItem.setSmobile(mBundle.getString("smobile"));
		
		// setXY takes latitude first, so setMap treats getX as latitude and getY as longitude.
		mShopItem.setXY(mBundle.getDouble("slatitude"),
				mBundle.getDouble("slongitude"));
	}
	
	private void setMap(){
		mBaiduMap = mViewHolder.mapView.getMap();
		
		Double lat = (mShopItem.getX());
		Double lng = (mShopItem.getY());
		LatLng point = new LatLng(lat, lng);
		// 17 is the zoom level the map opens at, centred on the shop.
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(point, 17);  
		mBaiduMap.setMapStatus(mapStatusUpdate);
		
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.map_marker);
		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap).title(mShopItem.getSname());
		mBaiduMap.addOverlay(option);
		
		mPopViewHolder = new PopViewHolder();
		
		// The phone text depends on which numbers are non-empty: both give "stel ; smobile", one
		// gives that number alone, and none gives a fixed fallback text and hides the dial button.
		String tel;
		if(!"".equals(mShopItem.getStel()) && !"".equals(mShopItem.getSmobile())){
			tel = mShopItem.getStel() + " ; " + mShopItem.getSmobile();
		}else if(!"".equals(mShopItem.getStel())){
			tel = mShopItem.getStel();
		}else if(!"".equals(mShopItem.getSmobile())){
			tel = mShopItem.getSmobile();
		}else{
			tel = "暂无电话";
			mPopViewHolder.dial.setVisibility(View.GONE);
		}
		
		// The popup is three quarters of the screen width, so a 1080 px wide screen gives 810 px;
		// its height wraps the content.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (mDm.widthPixels * 0.75),FrameLayout.LayoutParams.WRAP_CONTENT);
		mPopViewHolder.mapPop.setLayoutParams(lp);
		mPopViewHolder.address.setText(mShopItem.getSaddress());
		mPopViewHolder.tel.setText(tel);
		
		mPopViewHolder.dial.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String stel = mShopItem.getStel();
				String smobile = mShopItem.getSmobile();
				
				// When both numbers exist, only the landline stel is dialled. ACTION_DIAL opens
				// the dialer with the number filled in but does not place the call.
				if(!"".equals(stel) || !"".equals(smobile)){
					String tel;
					if("".equals(stel)){
						tel = smobile;
					}else{
						tel = stel;
					}
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		
		// The window opens at once, so willShowMapPop starts false: the first marker tap hides it
		// and the second tap shows it again.
		mPopViewHolder.infoWindow = new InfoWindow(mPopViewHolder.mView, point, -55);
		mBaiduMap.showInfoWindow(mPopViewHolder.infoWindow);
		
		// Tapping the marker toggles the info window
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				if(mPopViewHolder.willShowMapPop){
					mBaiduMap.showInfoWindow(mPopViewHolder.infoWindow);
					mPopViewHolder.willShowMapPop = false;
				}else{
					mBaiduMap.hideInfoWindow();
					mPopViewHolder.willShowMapPop = true;
				}
				return false;
			}
		});
	}
	
	/**
	 * The MapView needs the activity's lifecycle forwarded to it; onResume, onPause and onDestroy
	 * each pass their call on after the super call.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mViewHolder.mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mViewHolder.mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mViewHolder.mapView.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Looks up views from shop_map_activity, so it must be built after setContentView.
	 */
	private class ViewHolder {
		public MapView mapView;
		public TextView backView;
		public TextView titleView;

		public ViewHolder() {
			mapView = (MapView) findViewById(R.id.shop_mapview);
			backView = (TextView) findViewById(R.id.back_view);
			titleView = (TextView) findViewById(R.id.title_view);
		}
	}
	
	/**
	 * Inflates the info-window layout with no parent. mView is what the InfoWindow displays, and
	 * willShowMapPop records whether the next marker tap should show the window.
	 */
	private class PopViewHolder {
		public View mView;
		public View mapPop;
		public TextView address;
		public TextView tel;
		public TextView dial;
		public boolean willShowMapPop = false;
		public InfoWindow infoWindow;

		public PopViewHolder() {
			mView = LayoutInflater.from(ShopMapActivity.this).inflate(R.layout.shop_map_infowindow, null);
			mapPop = mView.findViewById(R.id.map_pop) ;
			address = (TextView) mView.findViewById(R.id.map_pop_address);
			tel = (TextView) mView.findViewById(R.id.map_pop_tel);
			dial = (TextView) mView.findViewById(R.id.map_pop_dial);
		}
	}
}
