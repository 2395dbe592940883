/*
 * Tests the A-Z brands tab of MainActivity and a brand's series grid in BrandChannelActivity
 * against the backend. brandIntent builds the extras the channel screen reads, and view waits
 * until a pager or fragment has attached a view. openBrandsTab starts MainActivity, switches to
 * the brands tab and waits for the three served brands. names flattens the rows so the order and
 * letters can be compared as one string. The cache tests seed or read the LitePal tables
 * DbBrandList and DbCache under the key brand_list_0, whose expiry is stored in seconds.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvetor.datasource.BrandsSideBar;
import com.lanvetor.dm.BrandsItem;
import com.lanvetor.litepal.DbBrandList;
import com.lanvetor.litepal.DbCache;
import com.lanvetor.utility.AsyncHttp;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

/** Brands A-Z (MainActivity tab 1) and a brand's series (BrandChannelActivity tab 系列). */
public class BrandsTest extends BackendTestCase
{
	/**
	 * Tab 0 is the series tab and tab 1 the articles tab, as the tests here and in
	 * BrandArticlesTest use them.
	 */
	static Intent brandIntent(int brandid, int tab, int areaid)
	{
		return new Intent(RuntimeEnvironment.getApplication(), BrandChannelActivity.class)
				.putExtra("brandid", brandid).putExtra("currentTab", tab).putExtra("shopAreaId", areaid);
	}

	/** The view once the pager or the fragment manager has put it in. */
	@SuppressWarnings("unchecked")
	static <T extends View> T view(Activity a, int id)
	{
		// The views sit inside fragments the pager creates later, so findViewById is null until
		// waitFor's looper runs have let them attach.
		waitFor(() -> a.findViewById(id) != null);
		// The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
		// at the caller.
		return (T) a.findViewById(id);
	}

	private static ListView openBrandsTab()
	{
		MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		click(main, R.id.menu_brand_layout);
		waitFor(() -> {
			ListView l = (ListView) main.findViewById(R.id.brands_listview);
			// The adapter is checked for null as well, because the tab's list exists before its
			// first answer sets an adapter.
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 3;
		});
		return (ListView) main.findViewById(R.id.brands_listview);
	}

	private static String names(ListView list)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			BrandsItem b = (BrandsItem) list.getAdapter().getItem(i);
			// Each row gives letter then name, e.g. "A" and a brand name become "A奥朗"; rows are
			// joined by one space.
			s.append(b.getFirstLetter()).append(b.getBsname()).append(' ');
		}
		// trim drops the space left after the last row.
		return s.toString().trim();
	}

	@Test
	public void brandsAtoZWithLetterBarOpenABrandAndComeFromTheCacheOffline() throws Exception
	{
		ListView list = openBrandsTab();
		// "3" is no letter A-Z: ★, put first; each letter heads its first row.
		assertEquals("★3D时计 A奥朗 X星辰", names(list));
		TextView heading = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.brands_item_letter);
		assertEquals(View.VISIBLE, heading.getVisibility());
		assertEquals("A", heading.getText().toString());

		FrameLayout frame = (FrameLayout) list.getRootView().findViewById(R.id.brands_framelayout);
		BrandsSideBar bar = (BrandsSideBar) frame.getChildAt(frame.getChildCount() - 1);
		// settle lets layout run so the bar has a height; the touch below is placed by that
		// height.
		settle();
		assertTrue(bar.getHeight() > 0);
		// The bar holds ★ A X; a touch in its lowest third is X.
		long now = SystemClock.uptimeMillis();
		// With three letters, y at five sixths of the height falls in the middle of the lowest
		// band; for a height of 600, y is 500, inside 400-600.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 5 / 6f, 0));
		TextView shown = (TextView) list.getRootView().findViewById(R.id.brands_dialog);
		assertEquals("X", shown.getText().toString());
		assertEquals(View.VISIBLE, shown.getVisibility());
		settle();
		// The list jumps to row 2, the first row under X.
		assertEquals(2, list.getSelectedItemPosition());

		// Row 1 is the A brand, whose id is 1, as the extra below confirms.
		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BrandChannelActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("brandid", -1));

		// The list was cached; a second start needs no backend.
		waitFor(() -> DataSupport.where("cache_key = ?", "brand_list_0").find(DbCache.class).size() == 1);
		String base = AsyncHttp.BASE_URL;
		// The socket is opened and closed at once, so the URL names a local port where nothing
		// listens and any request fails.
		try (ServerSocket closed = new ServerSocket(0))
		{
			AsyncHttp.BASE_URL = "http://localhost:" + closed.getLocalPort() + "/api";
		}
		try
		{
			// A fresh MainActivity must show the same three brands, which can now come only from
			// the cache.
			assertEquals("★3D时计 A奥朗 X星辰", names(openBrandsTab()));
		}
		finally
		{
			// Restored in finally so the next tests reach the backend again.
			AsyncHttp.BASE_URL = base;
		}
	}

	@Test
	public void expiredCacheIsShownThenReplacedFromTheBackend()
	{
		DbBrandList old = new DbBrandList();
		old.setBsid(9);
		old.setBsname("旧品牌");
		old.setBsenname("Old");
		old.setBimg("");
		old.setFirstletter("J");
		old.save();
		DbCache cache = new DbCache();
		cache.setCache_key("brand_list_0");
		// The expiry is seconds since the epoch minus 60, so the seeded row is already out of
		// date.
		cache.setCache_expire((int) (System.currentTimeMillis() / 1000 - 60));
		cache.save();

		ListView list = openBrandsTab();
		// By the time openBrandsTab returns, the three backend brands have replaced the single
		// cached one.
		assertEquals("★3D时计 A奥朗 X星辰", names(list));
		// The stored copy is rewritten too: three brand rows, and an expiry later than now.
		waitFor(() -> DataSupport.findAll(DbBrandList.class).size() == 3
				&& DataSupport.findAll(DbCache.class).get(0).getCache_expire() > System.currentTimeMillis() / 1000);
	}

	@Test
	public void leavingBeforeTheCachedBrandsAreReadCrashesNothing()
	{
		DbBrandList brand = new DbBrandList();
		brand.setBsid(1);
		brand.setBsname("奥朗");
		brand.setBsenname("Aolang");
		brand.setBimg("");
		brand.setFirstletter("A");
		brand.save();
		DbCache cache = new DbCache();
		cache.setCache_key("brand_list_0");
		// An expiry an hour ahead makes the tab use the cache without asking the backend.
		cache.setCache_expire((int) (System.currentTimeMillis() / 1000 + 3600));
		cache.save();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		// Lets MainActivity's own start-up requests finish so none of their answers lands during
		// the race below.
		finishRequests();

		AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The cache read runs on another thread, whose exception would not fail the test, so any
		// uncaught exception is recorded instead.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
		try
		{
			// The tab reads its cache on a thread of its own, which waits here until the app is gone.
			synchronized (Connector.class)
			{
				click(main.get(), R.id.menu_brand_layout);
				shadowOf(Looper.getMainLooper()).idle();
				main.pause().stop().destroy();
			}
			// Outside the lock the waiting thread resumes and delivers its rows after the activity
			// was destroyed; settle lets that delivery run.
			settle();
		}
		finally
		{
			// The previous handler is put back even if the steps above fail.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(crash.get());
	}

	@Test
	public void seriesGridListsEachSeriesOnceWhenItsViewIsMadeAgain()
	{
		BrandChannelActivity a = start(BrandChannelActivity.class, brandIntent(1, 0, 0));
		waitFor(() -> ((GridView) view(a, R.id.brand_channel_series_gridview)).getAdapter() != null);
		FragmentManager fm = a.getSupportFragmentManager();
		Fragment series = null;
		for (Fragment f : fm.getFragments())
		{
			series = f instanceof BrandChannelSeriesFragment ? f : series;
		}
		// Detaching and attaching again destroys and recreates the fragment's view, so its view
		// creation runs a second time.
		fm.beginTransaction().detach(series).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(series).commit();
		fm.executePendingTransactions();
		GridView grid = (GridView) series.getView().findViewById(R.id.brand_channel_series_gridview);
		waitFor(() -> grid.getAdapter() != null);
		// Brand 1 has two series; rows added again on the second view creation would give 4.
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void seriesGridOpensASeries()
	{
		BrandChannelActivity a = start(BrandChannelActivity.class, brandIntent(1, 0, 0));
		GridView grid = view(a, R.id.brand_channel_series_gridview);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("经典系列", ((BrandsItem) grid.getAdapter().getItem(1)).getBsname());

		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SeriesChannelActivity.class.getName(), next.getComponent().getClassName());
		// Row 1 is the series with id 12, passed on as the seriesid extra.
		assertEquals(12, next.getIntExtra("seriesid", -1));
	}

	@Test
	public void brandWithoutSeriesShowsBlankAndBrandIdZeroSendsNothing()
	{
		// Brand 3 has no series: an empty adapter and the blank view are expected.
		BrandChannelActivity a = start(BrandChannelActivity.class, brandIntent(3, 0, 0));
		GridView grid = view(a, R.id.brand_channel_series_gridview);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.series_listview_blank).getVisibility());

		// With brand id 0 the screen shows an error toast and sends nothing.
		BrandChannelActivity zero = start(BrandChannelActivity.class, brandIntent(0, 0, 0));
		settle();
		// showedToast searches every toast shown, not just the latest.
		assertTrue(ShadowToast.showedToast(a.getString(R.string.error_brandid)));
		GridView none = view(zero, R.id.brand_channel_series_gridview);
		// With no answer, no adapter is ever set.
		assertNull(none.getAdapter());
		// No answer came: the loading bar stays.
		assertEquals(View.VISIBLE, ((View) none.getParent()).findViewById(R.id.loading_progress_bar).getVisibility());
	}
}
