package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvetor.dm.CmsListItem;
import com.lanvetor.dm.CmsTypeItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.view.XListView;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** A brand's articles (BrandChannelActivity tab 文章), filtered by news type. */
public class BrandArticlesTest extends BackendTestCase
{
	static ListAdapter rows(ListView list)
	{
		return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The spinner of an XListView's header (row 0) or footer (last row). */
	static View spinner(ListView list, int row)
	{
		return ((ViewGroup) ((ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(0)).getChildAt(0);
	}

	/** Points the app at a closed port until the returned address is put back. */
	static String closeBackend() throws Exception
	{
		String base = AsyncHttp.BASE_URL;
		try (ServerSocket closed = new ServerSocket(0))
		{
			AsyncHttp.BASE_URL = "http://localhost:" + closed.getLocalPort() + "/api";
		}
		return base;
	}

	/** Opens a brand and closes it while its requests are held; their answers, or failures, come after. */
	static void leaveBeforeTheAnswers(BackendTestCase test, int tab, boolean fail)
	{
		CountDownLatch left = new CountDownLatch(1);
		HttpRequestInterceptor hold = (request, context) -> {
			try {
				left.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (fail) {
				throw new ConnectException("network down");
			}
		};
		DefaultHttpClient http = (DefaultHttpClient) client().getHttpClient();
		http.addRequestInterceptor(hold);
		try
		{
			ActivityController<BrandChannelActivity> c = Robolectric.buildActivity(BrandChannelActivity.class,
					BrandsTest.brandIntent(1, tab, 0)).setup();
			// the pager makes all three tabs, whose requests are sent by then
			BrandsTest.view(c.get(), R.id.brand_channel_series_gridview);
			BrandsTest.view(c.get(), R.id.cms_listview);
			BrandsTest.view(c.get(), R.id.brand_channel_shop_listview);
			c.pause().stop().destroy();
			left.countDown();
			test.finishRequests();
		}
		finally
		{
			left.countDown();
			http.removeRequestInterceptorByClass(hold.getClass());
		}
	}

	@Test
	public void brandLeftBeforeItsRequestsFailCrashesNothing() throws Exception
	{
		leaveBeforeTheAnswers(this, 1, true);
	}

	/** A refresh answered with an error code, then a load-more that finds no backend. */
	static void failedRefreshAndLoadMoreStopSpinning(BackendTestCase test, XListView list) throws Exception
	{
		test.finishRequests();
		long skew = server.maxClockSkew;
		server.maxClockSkew = -1;
		try
		{
			list.RefreshAuto();
			assertEquals(View.VISIBLE, spinner(list, 0).getVisibility());
			test.finishRequests();
			assertEquals(View.GONE, spinner(list, 0).getVisibility());
		}
		finally
		{
			server.maxClockSkew = skew;
		}
		int footer = list.getAdapter().getCount() - 1;
		String base = closeBackend();
		try
		{
			list.getAdapter().getView(footer, null, list).performClick();
			assertEquals(View.VISIBLE, spinner(list, footer).getVisibility());
			test.finishRequests();
			assertEquals(View.GONE, spinner(list, footer).getVisibility());
		}
		finally
		{
			AsyncHttp.BASE_URL = base;
		}
	}

	@Test
	public void refreshAndLoadMoreThatFailStopSpinning() throws Exception
	{
		BrandChannelActivity a = start(BrandChannelActivity.class, BrandsTest.brandIntent(1, 1, 0));
		XListView list = BrandsTest.view(a, R.id.cms_listview);
		waitFor(() -> rows(list) != null && rows(list).getCount() == 10);
		failedRefreshAndLoadMoreStopSpinning(this, list);
	}

	@Test
	public void brandArticlesFilteredByType()
	{
		BrandChannelActivity a = start(BrandChannelActivity.class, BrandsTest.brandIntent(1, 1, 0));
		ListView list = BrandsTest.view(a, R.id.cms_listview);
		// Brand 1 has articles 1-12: the first page holds the newest ten.
		waitFor(() -> rows(list) != null && rows(list).getCount() == 10);
		assertEquals(12, ((CmsListItem) rows(list).getItem(0)).getCid());

		TextView header = (TextView) a.findViewById(R.id.cms_listview_type);
		header.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView types = (ListView) popup.getContentView().findViewById(R.id.cms_type_listview);
		// the types come in their own answer, which may follow the list
		waitFor(() -> types.getAdapter().getCount() == 5);
		assertEquals(0, ((CmsTypeItem) types.getAdapter().getItem(0)).getCtid());
		CmsTypeItem review = (CmsTypeItem) types.getAdapter().getItem(2);
		assertEquals("评测", review.getCtname());

		// The app sends its requests side by side through one client. Another request ends while
		// the type's list request is between taking its connection and adding its cookies: the list
		// must still come, not the network-failure toast of a request that read the other's connection.
		finishRequests();
		DefaultHttpClient http = (DefaultHttpClient) client().getHttpClient();
		AtomicBoolean once = new AtomicBoolean(true);
		HttpRequestInterceptor another = (request, context) -> {
			if (once.getAndSet(false)) {
				http.execute(new HttpGet(server.apiUrl() + "?c=cms&a=type"), client().getHttpContext()).getEntity().consumeContent();
			}
		};
		http.addRequestInterceptor(another, 0);
		types.performItemClick(types.getAdapter().getView(2, null, types), 2, 0);

		waitFor(() -> rows(list).getCount() == 1);
		http.removeRequestInterceptorByClass(another.getClass());
		assertEquals(12, ((CmsListItem) rows(list).getItem(0)).getCid());
		assertEquals("评测", header.getText().toString());
		assertFalse(popup.isShowing());
	}
}
