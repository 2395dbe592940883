// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor: a marker image, kept as
// its drawable resource.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	final int mResId;

	BitmapDescriptor(int resId) {
		mResId = resId;
	}
}
