/*
 * Drives the brand channel screen's dealer tab under Robolectric against the test backend. Each
 * test starts BrandChannelActivity from BrandsTest.brandIntent, or from a dealer link in an
 * article, and waits for the dealer list to reach a row count. It then checks paging, the area and
 * type filters in their popups, failed loads, and the call and map buttons. The helpers share no
 * state: they act on the activity and lists passed in and read rows through
 * BrandArticlesTest.rows.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvetor.dm.ShopItem;
import com.lanvetor.view.XListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A brand's dealers (tab 经销商, or a dealer link in an article) and calling a dealer. */
public class DealerTest extends BackendTestCase
{
	/** The dealer tab's list once its first page, the areas and the types have come. */
	static ListView dealers(Activity a, int count)
	{
		ListView list = BrandsTest.view(a, R.id.brand_channel_shop_listview);
		// BrandArticlesTest.rows can be null until the list has its adapter, so it is checked
		// before getCount; count is the expected number of rows, e.g. 10 for the brand's first
		// page.
		waitFor(() -> BrandArticlesTest.rows(list) != null && BrandArticlesTest.rows(list).getCount() == count);
		// Lets the work still queued after the first page run, so that the areas and types the
		// javadoc names have also come before the caller opens a popup.
		settle();
		return list;
	}

	static View row(ListView list, int position)
	{
		// A fresh view with no convertView, so each call inflates a new row whose buttons act on
		// the dealer at that position.
		return BrandArticlesTest.rows(list).getView(position, null, list);
	}

	private static String sids(ListView list)
	{
		ListAdapter rows = BrandArticlesTest.rows(list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++)
		{
			// Every item is cast to ShopItem, so the adapter must hold only dealers; the sids are
			// joined with spaces and trimmed, e.g. "1 4 6 9", so the result compares with equals.
			s.append(((ShopItem) rows.getItem(i)).getSid()).append(' ');
		}
		return s.toString().trim();
	}

	private static ListView popup(Activity a, int header)
	{
		click(a, header);
		// getLatestPopupWindow returns the popup the application showed most recently, so it must
		// be read right after the header click that opened it.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		return (ListView) p.getContentView().findViewById(R.id.pop_listview);
	}

	private static String titles(ListView l)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
		{
			// Each row is inflated anew from the popup's adapter and its popup_item_title text is
			// read; the titles are joined like the sids.
			s.append(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.popup_item_title)).getText()).append(' ');
		}
		return s.toString().trim();
	}

	private static void pick(ListView l, int position)
	{
		// Runs the list's item listener as a tap on that row would, with id 0, without going
		// through touch events.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, 0);
	}

	@Test
	public void dealersFilteredByAreaAndTypeFromPageOneWithLoadMore()
	{
		Activity a = start(BrandChannelActivity.class, BrandsTest.brandIntent(1, 2, 0));
		ListView list = dealers(a, 10);
		// The last view of the list's own adapter is the load-more footer; clicking it brings the
		// rows from 10 to 11, after which its first child is GONE.
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		waitFor(() -> BrandArticlesTest.rows(list).getCount() == 11);
		assertEquals(View.GONE, footer.getChildAt(0).getVisibility());

		// The top level lists 全部区域 and then the provinces; picking position 2 swaps in that
		// province's cities and shows pop_back, and back restores the top level.
		ListView areas = popup(a, R.id.brand_channel_shop_area);
		// pop_back lies outside the popup's list, so it is looked up from the root view of the
		// list's parent.
		View back = ((View) areas.getParent()).getRootView().findViewById(R.id.pop_back);
		assertEquals("全部区域 北京 广东", titles(areas));
		pick(areas, 2);
		assertEquals("广州 深圳", titles(areas));
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals("全部区域 北京 广东", titles(areas));
		pick(areas, 2);
		// Province at 2, then city at 0, selects 广州: the list narrows to sids 1 4 6 9 and the
		// header shows the city.
		pick(areas, 0);
		waitFor(() -> sids(list).equals("1 4 6 9"));
		assertEquals("广州", ((TextView) a.findViewById(R.id.brand_channel_shop_area)).getText().toString());

		ListView types = popup(a, R.id.brand_channel_shop_type);
		assertEquals("全部类型 专卖店 专柜 授权经销商 维修中心", titles(types));
		// With the area still 广州, type 4 (维修中心) narrows the list to 4 9, so the two filters
		// combine.
		pick(types, 4);
		waitFor(() -> sids(list).equals("4 9"));
		assertEquals("维修中心", ((TextView) a.findViewById(R.id.brand_channel_shop_type)).getText().toString());
	}

	@Test
	public void refreshAndLoadMoreThatFailStopSpinning() throws Exception
	{
		Activity a = start(BrandChannelActivity.class, BrandsTest.brandIntent(1, 2, 0));
		// The dealer list is an XListView, so the shared refresh and load-more check can run on it
		// once the first 10 rows have come.
		BrandArticlesTest.failedRefreshAndLoadMoreStopSpinning(this, (XListView) dealers(a, 10));
	}

	@Test
	public void areaPopupOpensWhenTheAreasDidNotCome()
	{
		long skew = server.maxClockSkew;
		// With the backend's maxClockSkew at -1 the test expects no areas, and the popup must
		// still open with an empty list; the finally block puts the old value back.
		server.maxClockSkew = -1;
		try
		{
			Activity a = start(BrandChannelActivity.class, BrandsTest.brandIntent(1, 2, 0));
			BrandsTest.view(a, R.id.brand_channel_shop_area);
			// The popup is opened only after the screen's requests have ended, so no late answer
			// can fill it.
			finishRequests();
			assertEquals(0, popup(a, R.id.brand_channel_shop_area).getAdapter().getCount());
		}
		finally
		{
			server.maxClockSkew = skew;
		}
	}

	@Test
	public void brandLeftBeforeItsAnswersComeCrashesNothing() throws Exception
	{
		BrandArticlesTest.leaveBeforeTheAnswers(this, 2, false);
	}

	@Test
	public void dealerLinkInAnArticleListsThatAreasDealers() throws Exception
	{
		// Reads CmsReadWebViewClient's source, relative to the working directory, and takes the
		// host from its regShop pattern, so the backend serves articles on the host whose links
		// that client matches.
		String source = new String(Files.readAllBytes(Paths.get("src/main/java/com/lanvetor/webview/CmsReadWebViewClient.java")),
				StandardCharsets.UTF_8);
		Matcher host = Pattern.compile("regShop = \"\\^http://\\(\\.\\*\\)([^/\"]+)/saler").matcher(source);
		assertTrue(host.find());
		String site = server.site;
		server.site = host.group(1);
		try
		{
			Activity read = start(CmsReadActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), CmsReadActivity.class).putExtra("cid", 13));
			WebView web = BrandsTest.view(read, R.id.cmsread_content);
			waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
			// The first shop.html?e= link in the HTML the WebView received goes to the client's
			// shouldOverrideUrlLoading, as a tap on it would; the activity it then starts is built
			// from that intent.
			Matcher link = Pattern.compile("href=\"([^\"]*shop\\.html\\?e=[^\"]*)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
			assertTrue(link.find());
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
			Activity a = start(BrandChannelActivity.class, shadowOf(read).getNextStartedActivity());
			// The link's area holds 4 dealers, the same sids as the 广州 filter, and the area popup
			// still offers the full top level.
			ListView list = dealers(a, 4);
			assertEquals("1 4 6 9", sids(list));
			assertEquals("全部区域 北京 广东", titles(popup(a, R.id.brand_channel_shop_area)));
		}
		finally
		{
			server.site = site;
		}
	}

	@Test
	public void phoneButtonDialsTheLandlineElseTheMobile()
	{
		Activity a = start(BrandChannelActivity.class, BrandsTest.brandIntent(1, 2, 0));
		ListView list = dealers(a, 10);
		// Row 0 has a landline, so the tel button dials it with ACTION_DIAL and
		// FLAG_ACTIVITY_NEW_TASK.
		row(list, 0).findViewById(R.id.shop_item_tel).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:020-12345678", dial.getDataString());
		assertTrue((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Row 5 has no landline, so the button dials its mobile number instead.
		row(list, 5).findViewById(R.id.shop_item_tel).performClick();
		assertEquals("tel:13800000006", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void dealerWithoutPhoneOrPositionHasGreyButtonsThatDoNothing()
	{
		Activity a = start(BrandChannelActivity.class, BrandsTest.brandIntent(1, 2, 0));
		// Row 1 is the dealer with neither a phone nor a position.
		View row = row(dealers(a, 10), 1);
		int grey = a.getResources().getColor(R.color.grayBorder);
		// Each of the two buttons must be drawn in grayBorder, and clicking it must start no
		// activity.
		for (int id : new int[] {R.id.shop_item_tel, R.id.shop_item_map})
		{
			TextView button = (TextView) row.findViewById(id);
			assertEquals(grey, button.getCurrentTextColor());
			button.performClick();
			assertNull(shadowOf(a).getNextStartedActivity());
		}
		// Not even startMap's "no location" toast: the grey map button has no listener.
		assertNull(ShadowToast.getLatestToast());
	}
}
