// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView: an inflatable view with no tiles
// (a plain background) that places each marker as a tappable image at its point, relative to
// the map centre and zoom, and shows the info window's view above its point.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {

	private final BaiduMap mMap;
	private InfoWindow mInfoWindow;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMap = new BaiduMap(this);
		if (getBackground() == null) {
			setBackgroundColor(0xFFE6E2D8);
		}
	}

	public BaiduMap getMap() {
		return mMap;
	}

	// Nothing is rendered, so there is nothing to pause, resume or release.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	void addMarker(final Marker marker) {
		ImageView markerView = new ImageView(getContext());
		if (marker.mIcon != null) {
			markerView.setImageResource(marker.mIcon.mResId);
		}
		markerView.setContentDescription(marker.mTitle);
		markerView.setTag(marker);
		markerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.onMarkerClick(marker);
			}
		});
		addView(markerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void showInfoWindow(InfoWindow infoWindow) {
		hideInfoWindow();
		View view = infoWindow.mView;
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		mInfoWindow = infoWindow;
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void hideInfoWindow() {
		if (mInfoWindow != null) {
			removeView(mInfoWindow.mView);
			mInfoWindow = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		int height = bottom - top;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LatLng point;
			int yOffset = 0;
			if (child.getTag() instanceof Marker) {
				point = ((Marker) child.getTag()).mPosition;
			} else if (mInfoWindow != null && child == mInfoWindow.mView) {
				point = mInfoWindow.mPosition;
				yOffset = mInfoWindow.mYOffset;
			} else {
				continue;
			}
			if (point == null) {
				continue;
			}
			// The child's bottom centre sits on the point (moved by yOffset).
			int x = width / 2 + (int) Math.round(offsetX(point));
			int y = height / 2 + (int) Math.round(offsetY(point)) + yOffset;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			child.layout(x - w / 2, y - h, x - w / 2 + w, y);
		}
	}

	/**
	 * Pixels from the centre, on a Mercator world 256 * 2^zoom pixels wide.
	 */
	private double offsetX(LatLng point) {
		return (point.longitude - mMap.getCenter().longitude) / 360.0 * worldSize();
	}

	private double offsetY(LatLng point) {
		return (mercator(mMap.getCenter().latitude) - mercator(point.latitude)) * worldSize();
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mMap.getZoom());
	}

	private static double mercator(double latitude) {
		double rad = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
		return Math.log(Math.tan(Math.PI / 4 + rad / 2)) / (2 * Math.PI);
	}
}
