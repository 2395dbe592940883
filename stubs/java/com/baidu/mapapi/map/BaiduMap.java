// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap: keeps the map state (centre,
// zoom, overlays) of its MapView, which shows the markers and the info window; no tiles.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {

	private final MapView mMapView;
	private LatLng mCenter = new LatLng(0, 0);
	private float mZoom = 12;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private OnMarkerClickListener mMarkerClickListener;

	BaiduMap(MapView mapView) {
		mMapView = mapView;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.mTarget != null) {
			mCenter = update.mTarget;
		}
		mZoom = update.mZoom;
		mMapView.requestLayout();
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay();
		mOverlays.add(overlay);
		// Only markers reach the MapView here; other overlays are kept in the list but never
		// drawn, unlike the SDK, which draws them on the map.
		if (overlay instanceof Marker) {
			mMapView.addMarker((Marker) overlay);
		}
		return overlay;
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		mMapView.showInfoWindow(infoWindow);
	}

	public void hideInfoWindow() {
		mMapView.hideInfoWindow();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	void onMarkerClick(Marker marker) {
		if (mMarkerClickListener != null) {
			mMarkerClickListener.onMarkerClick(marker);
		}
	}

	LatLng getCenter() {
		return mCenter;
	}

	float getZoom() {
		return mZoom;
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}
}
