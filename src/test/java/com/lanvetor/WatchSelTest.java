/*
 * Tests the watch finder on MainActivity's 找表 tab and the result list, WatchSelActivity, which
 * that tab opens for a result. finderTab starts MainActivity into the shared static main, and
 * shownFinder waits until the visible WatchSelFragment has its kb and kp openers ready. waitCount
 * waits for a given total line. holdRequests holds back chosen requests of the app's HTTP client
 * so a test can let them arrive late; the @After method releases any that a failing test left
 * held. Popup picks and row counts come from SeriesChannelTest.
 */
package com.lanvetor;

import static com.lanvetor.SeriesChannelTest.pick;
import static com.lanvetor.SeriesChannelTest.popupList;
import static com.lanvetor.SeriesChannelTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvetor.datasource.BrandsSideBar;
import com.lanvetor.dm.BrandsItem;
import com.lanvetor.dm.SimpleItem;
import com.lanvetor.dm.WatchItem;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


/** The finder with count, result list, refine and back; clearing the conditions. */
public class WatchSelTest extends BackendTestCase
{
	static MainActivity main;

	/** MainActivity's 找表 tab, once its conditions and brands have arrived. */
	static View finderTab()
	{
		// main is kept static so that shownFinder can find the tab again after the result list
		// returns.
		main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		click(main, R.id.menu_findwatch_layout);
		return shownFinder();
	}

	static View shownFinder()
	{
		View[] v = new View[1];
		waitFor(() -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments()) {
				if (f instanceof WatchSelFragment && !f.isHidden() && f.getView() != null) {
					v[0] = f.getView();
				}
			}
			// The tab counts as ready when kb and kp have listeners and the total starts with "共".
			// Hidden fragments are skipped, so after a rebuild only the shown one counts.
			return v[0] != null && v[0].findViewById(R.id.watch_sel_kb).hasOnClickListeners()
					&& v[0].findViewById(R.id.watch_sel_kp).hasOnClickListeners()
					&& text(v[0], R.id.watch_sel_total).startsWith("共");
		});
		return v[0];
	}

	static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void waitCount(View root, int n)
	{
		// For n = 14 the line reads "共14个型号符合条件".
		waitFor(() -> text(root, R.id.watch_sel_total).equals("共" + n + "个型号符合条件"));
	}

	/**
	 * Runs trigger while the app's requests whose address holds query are held before they are
	 * sent. The returned task lets them go, so that their answers come after the others.
	 */
	static Runnable holdRequests(Runnable trigger, String query)
	{
		CountDownLatch release = new CountDownLatch(1);
		HttpRequestInterceptor hold = (request, context) -> {
			if (request.getRequestLine().getUri().contains(query)) {
				try {
					// The interceptor runs on the thread that sends the request, so that request
					// waits here until the latch opens or 30 seconds pass.
					release.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		DefaultHttpClient http = (DefaultHttpClient) client().getHttpClient();
		http.addRequestInterceptor(hold);
		// The interceptor is removed before the latch opens, so requests made after the release
		// pass straight through. Running held again does nothing more to the latch, since
		// countDown on an open latch is a no-op.
		held = () -> {
			http.removeRequestInterceptorByClass(hold.getClass());
			release.countDown();
		};
		// trigger runs only after the interceptor is in place, so that its requests are caught.
		trigger.run();
		return held;
	}

	/** What holdRequests holds, let go at the latest when the test ends. */
	private static Runnable held = () -> { };

	@After
	public void letHeldRequestsGo()
	{
		held.run();
	}

	@Test
	public void finderCountListRefineAndBack()
	{
		View tab = finderTab();
		waitCount(tab, 14);
		// With no brand chosen, the series opener has no listener.
		assertFalse(tab.findViewById(R.id.watch_sel_kseries).hasOnClickListeners());

		// brand popup with its letter side bar; 奥朗 enables 系列 with its series
		tab.findViewById(R.id.watch_sel_kb).performClick();
		ListView brands = popupList();
		FrameLayout frame = (FrameLayout) brands.getParent();
		View bar = frame.getChildAt(frame.getChildCount() - 1);
		assertTrue(bar instanceof BrandsSideBar);
		// letters ★ A X #: touching X selects 星辰
		bar.layout(0, 0, 60, 400);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 250, 0));
		// The brand list is laid out so that its first visible position is computed after the
		// scroll.
		brands.layout(0, 0, 600, 40);
		assertEquals("星辰", ((BrandsItem) brands.getItemAtPosition(brands.getFirstVisiblePosition())).getBsname());
		pick(tab.findViewById(R.id.watch_sel_kb), "奥朗");
		waitCount(tab, 13);
		assertEquals("奥朗", text(tab, R.id.watch_sel_kb_text));
		tab.findViewById(R.id.watch_sel_kseries).performClick();
		ListView series = popupList();
		assertEquals("海洋系列", ((SimpleItem) series.getItemAtPosition(1)).getName());
		assertEquals("经典系列", ((SimpleItem) series.getItemAtPosition(2)).getName());
		// Three entries: position 0 and the brand's two series; position 0 is the one tapped.
		assertEquals(3, series.getCount());
		series.performItemClick(null, 0, 0);

		// a condition from sel.condition: 人群 男表
		pick(tab.findViewById(R.id.watch_sel_kh), "男表");
		// The popup just used has the 人群 title, which shows the crowd condition opened it.
		assertEquals("人群", text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.pop_title));
		waitCount(tab, 9);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.watch_sel_condition_clear).getVisibility());

		// the total opens the result list with the same conditions
		tab.findViewById(R.id.watch_sel_total).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
		// The result list is started for a result with request code 2, and its intent carries the
		// same conditions.
		assertEquals(2, sent.requestCode);
		WatchSelActivity sel = start(WatchSelActivity.class, sent.intent);
		ListView list = sel.findViewById(R.id.watch_listview);
		waitFor(() -> rows(list) == 9 && sel.findViewById(R.id.watch_sel_kk).hasOnClickListeners());
		assertEquals("男表", ((TextView) sel.findViewById(R.id.watch_sel_kh)).getText().toString());

		// refine to 石英 and sort by price, high to low: watches 13 then 4
		pick(sel.findViewById(R.id.watch_sel_kk), "石英");
		waitFor(() -> rows(list) == 2);
		pick(sel.findViewById(R.id.watch_sel_ko), "价格从高到低");
		// The wait holds until the sorted answer has replaced the unsorted one and watch 13 is
		// first.
		waitFor(() -> rows(list) == 2 && ((WatchItem) list.getItemAtPosition(list.getHeaderViewsCount())).getPid() == 13);
		assertEquals(4, ((WatchItem) list.getItemAtPosition(list.getHeaderViewsCount() + 1)).getPid());

		// Back returns 12 with the refined conditions; the finder tab is rebuilt with them
		sel.onBackPressed();
		// Back sets result code 12 with the refined conditions, and receiveResult hands them to
		// main as the system would.
		assertEquals(12, shadowOf(sel).getResultCode());
		shadowOf(main).receiveResult(sent.intent, 12, shadowOf(sel).getResultIntent());
		View again = shownFinder();
		waitCount(again, 2);
		assertEquals("奥朗", text(again, R.id.watch_sel_kb_text));
		assertEquals("石英", text(again, R.id.watch_sel_kk_text));
		// The brand came back with the result, so the series opener is enabled again.
		assertTrue(again.findViewById(R.id.watch_sel_kseries).hasOnClickListeners());
	}

	@Test
	public void resultListLoadsMoreAgainAfterFailedPages()
	{
		WatchSelActivity sel = start(WatchSelActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WatchSelActivity.class).putExtra("kb", 0));
		ListView list = sel.findViewById(R.id.watch_listview);
		waitFor(() -> rows(list) == 10 && sel.findViewById(R.id.watch_sel_kb).hasOnClickListeners()
				&& sel.findViewById(R.id.watch_sel_kk).hasOnClickListeners());
		SeriesChannelTest.loadMoreAfterFailures(list);
		waitFor(() -> rows(list) == 14);
	}

	@Test
	public void seriesWaitsForTheConditionsWhenTheBrandComesFirst() throws Exception
	{
		// the result list opened with a brand
		ActivityController<WatchSelActivity> c = Robolectric.buildActivity(WatchSelActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WatchSelActivity.class).putExtra("kb", 1));
		// setup runs while the condition requests are held, so the brand arrives before the
		// conditions.
		Runnable conditions = holdRequests(c::setup, "a=condition");
		WatchSelActivity sel = c.get();
		View series = sel.findViewById(R.id.watch_sel_kseries);
		waitFor(() -> sel.findViewById(R.id.watch_sel_kb).hasOnClickListeners());
		// performClick returns false while no listener is set, so the series popup cannot open
		// before the conditions come.
		assertFalse(series.performClick());
		conditions.run();
		waitFor(() -> series.hasOnClickListeners());
		ListView list = sel.findViewById(R.id.watch_listview);
		pick(series, "经典系列");
		waitFor(() -> rows(list) == 2);

		// the finder tab rebuilt with a brand
		View tab = finderTab();
		tab.findViewById(R.id.watch_sel_total).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
		Runnable tabConditions = holdRequests(() -> {
			// The tab is rebuilt from a result carrying kb 1. Idling the main looper inside the
			// trigger makes the rebuild send its condition request while that request is still
			// held.
			shadowOf(main).receiveResult(sent.intent, 12, new Intent().putExtra("kb", 1));
			shadowOf(Looper.getMainLooper()).idle();
		}, "a=condition");
		View again = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
		waitFor(() -> again.findViewById(R.id.watch_sel_kb).hasOnClickListeners() && text(again, R.id.watch_sel_total).startsWith("共"));
		// The tab follows the same order: brand first, with the series locked until the held
		// conditions are let go.
		assertFalse(again.findViewById(R.id.watch_sel_kseries).performClick());
		tabConditions.run();
		waitFor(() -> again.findViewById(R.id.watch_sel_kseries).hasOnClickListeners());
		pick(again.findViewById(R.id.watch_sel_kseries), "经典系列");
		waitCount(again, 2);
	}

	@Test
	public void answersAfterLeavingTheFinderAreDropped() throws Exception
	{
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		// The launch's own requests are finished first, so only the finder's requests remain.
		finishRequests();
		// The finder tab is opened and the activity destroyed while this thread holds the server
		// object's monitor. Then requestsAnswered and settle run after the destroy, and the test
		// passes if nothing throws.
		synchronized (server) {
			click(c.get(), R.id.menu_findwatch_layout);
			shadowOf(Looper.getMainLooper()).idle();
			c.pause().stop().destroy();
		}
		requestsAnswered();
		settle();
	}

	@Test
	public void clearResetsEveryConditionAndDisablesSeries()
	{
		View tab = finderTab();
		pick(tab.findViewById(R.id.watch_sel_kb), "奥朗");
		waitCount(tab, 13);
		pick(tab.findViewById(R.id.watch_sel_kseries), "经典系列");
		waitCount(tab, 2);
		pick(tab.findViewById(R.id.watch_sel_kg), "计时");
		waitCount(tab, 1);
		// With three conditions set, the clear control reads 清除条件.
		assertEquals("清除条件", text(tab, R.id.watch_sel_condition_clear));

		tab.findViewById(R.id.watch_sel_condition_clear).performClick();
		waitCount(tab, 14);
		for (int id : new int[] {R.id.watch_sel_kb_text, R.id.watch_sel_kseries_text, R.id.watch_sel_kg_text}) {
			assertEquals("全部", text(tab, id));
		}
		assertFalse(tab.findViewById(R.id.watch_sel_kseries).hasOnClickListeners());
		// After clearing, the title shows again and the clear control turns INVISIBLE, which keeps
		// its layout space.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.watch_sel_title).getVisibility());
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.watch_sel_condition_clear).getVisibility());
	}

	@Test
	public void brandAllResetsSeriesAndClearView()
	{
		View tab = finderTab();
		pick(tab.findViewById(R.id.watch_sel_kb), "奥朗");
		waitCount(tab, 13);
		pick(tab.findViewById(R.id.watch_sel_kseries), "经典系列");
		waitCount(tab, 2);
		// Choosing 全部 as the brand also resets the series to 全部 and locks it again.
		pick(tab.findViewById(R.id.watch_sel_kb), "全部");
		waitCount(tab, 14);
		assertEquals("全部", text(tab, R.id.watch_sel_kseries_text));
		assertFalse(tab.findViewById(R.id.watch_sel_kseries).hasOnClickListeners());
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.watch_sel_condition_clear).getVisibility());
	}
}
