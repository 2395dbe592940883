// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Marker: a marker on the map, shown by
// MapView as a tappable image.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

	final LatLng mPosition;
	final BitmapDescriptor mIcon;
	final String mTitle;

	Marker(LatLng position, BitmapDescriptor icon, String title) {
		mPosition = position;
		mIcon = icon;
		mTitle = title;
	}
}
