/*
 * Opens a dealer's map from the first dealer row of a brand channel. It then checks in
 * ShopMapActivity that the dealer's marker sits at the map's centre and that its info window shows
 * the address and both phone numbers. Tapping the marker hides the window and tapping it again
 * shows it. The window's dial button then starts a dial intent for the first of the two numbers.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;

import org.junit.Test;

/** A dealer on the map (ShopMapActivity through the map stand-in), with the dial button there too. */
public class ShopMapTest extends BackendTestCase
{
	@Test
	public void dealerMapCentresTheMarkerWithItsInfoWindow()
	{
		Activity list = start(BrandChannelActivity.class, BrandsTest.brandIntent(1, 2, 0));
		DealerTest.row(DealerTest.dealers(list, 10), 0).findViewById(R.id.shop_item_map).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ShopMapActivity.class.getName(), intent.getComponent().getClassName());

		Activity map = start(ShopMapActivity.class, intent);
		settle();
		assertEquals("奥朗广州旗舰店", ((TextView) map.findViewById(R.id.title_view)).getText().toString());
		ViewGroup mapView = (ViewGroup) map.findViewById(R.id.shop_mapview);
		View marker = null;
		// The marker view is the child whose tag is a Marker; if several children match, the last
		// one is kept.
		for (int i = 0; i < mapView.getChildCount(); i++)
		{
			if (mapView.getChildAt(i).getTag() instanceof Marker)
			{
				marker = mapView.getChildAt(i);
			}
		}
		assertNotNull(marker);
		// Centred on the dealer: the marker's foot is the middle of the map.
		assertTrue(mapView.getHeight() > 0);
		// The horizontal centre may be off by 1 pixel, since halving an odd width or the marker's
		// summed edges can round either way.
		assertEquals(mapView.getWidth() / 2, (marker.getLeft() + marker.getRight()) / 2, 1);
		assertEquals(mapView.getHeight() / 2, marker.getBottom());
		assertEquals("广州市天河路1号", ((TextView) mapView.findViewById(R.id.map_pop_address)).getText().toString());
		assertEquals("020-12345678 ; 13800000001", ((TextView) mapView.findViewById(R.id.map_pop_tel)).getText().toString());

		marker.performClick();
		assertNull(mapView.findViewById(R.id.map_pop_address));
		marker.performClick();
		mapView.findViewById(R.id.map_pop_dial).performClick();
		Intent dial = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:020-12345678", dial.getDataString());
	}
}
