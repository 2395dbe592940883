package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvetor.dm.BrandsItem;
import com.lanvetor.dm.SimpleItem;
import com.lanvetor.dm.WatchItem;
import com.lanvetor.utility.AsyncHttp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A series' watches, filtered by crowd, movement type and pattern, paged, opening a watch. */
public class SeriesChannelTest extends BackendTestCase
{
	static int rows(ListView lv)
	{
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Picks the entry named name in the right-side popup that the view opens. */
	static void pick(View opener, String name)
	{
		opener.performClick();
		ListView pop = popupList();
		for (int i = 0; i < pop.getCount(); i++) {
			Object item = pop.getItemAtPosition(i);
			if (name.equals(item instanceof SimpleItem ? ((SimpleItem) item).getName() : ((BrandsItem) item).getBsname())) {
				pop.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no " + name + " in the popup");
	}

	/** The list of the popup shown last: a condition popup or the brand popup. */
	static ListView popupList()
	{
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = content.findViewById(R.id.pop_listview);
		return list != null ? list : (ListView) content.findViewById(R.id.brands_listview);
	}

	/** The tap started WatchActivity for pid, and it opens. */
	static void opensWatch(Activity a, int pid)
	{
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WatchActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(pid, next.getIntExtra("pid", 0));
		assertFalse(start(WatchActivity.class, next).isFinishing());
	}

	/**
	 * Load-more from the footer fails on an error answer, then on a closed port; each time the
	 * footer can be used again. Ends with a third load-more that the stand-in answers.
	 */
	static void loadMoreAfterFailures(ListView lv)
	{
		View footer = lv.getAdapter().getView(lv.getCount() - 1, null, lv);
		long skew = server.maxClockSkew;
		String base = AsyncHttp.BASE_URL;
		try {
			server.maxClockSkew = -1;
			footer.performClick();
			waitFor(() -> "请求已过期，请校准手机时间".equals(ShadowToast.getTextOfLatestToast()));
			server.maxClockSkew = skew;
			AsyncHttp.BASE_URL = "http://localhost:1/api";
			footer.performClick();
			waitFor(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.maxClockSkew = skew;
			AsyncHttp.BASE_URL = base;
		}
		footer.performClick();
	}

	static SeriesChannelActivity open(int seriesid)
	{
		return start(SeriesChannelActivity.class, new Intent(RuntimeEnvironment.getApplication(), SeriesChannelActivity.class)
				.putExtra("seriesid", seriesid));
	}

	@Test
	public void seriesWatchesFilterPageAndOpen()
	{
		SeriesChannelActivity a = open(11);
		ListView lv = a.findViewById(R.id.series_channel_listview);
		TextView title = a.findViewById(R.id.page_title);
		waitFor(() -> "奥朗海洋系列".equals(title.getText().toString()) && rows(lv) == 10);
		assertEquals(View.GONE, a.findViewById(R.id.series_channel_pattern).getVisibility());

		// load-more: the footer row
		lv.getAdapter().getView(lv.getCount() - 1, null, lv).performClick();
		waitFor(() -> rows(lv) == 11);

		// crowd 女表 (watches 2 and 7), reloaded from page 1
		pick(a.findViewById(R.id.series_channel_human), "女表");
		waitFor(() -> rows(lv) == 2);
		assertEquals("女表", ((TextView) a.findViewById(R.id.series_channel_human)).getText().toString());
		// movement 石英 narrows it to watch 7
		pick(a.findViewById(R.id.series_channel_kerneltype), "石英");
		waitFor(() -> rows(lv) == 1);

		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		opensWatch(a, 7);
	}

	@Test
	public void loadMoreWorksAgainAfterFailedPages()
	{
		SeriesChannelActivity a = open(11);
		ListView lv = a.findViewById(R.id.series_channel_listview);
		TextView title = a.findViewById(R.id.page_title);
		waitFor(() -> "奥朗海洋系列".equals(title.getText().toString()) && rows(lv) == 10);
		loadMoreAfterFailures(lv);
		waitFor(() -> rows(lv) == 11);
	}

	@Test
	public void patternOnlyForSeriesWithSubSeries()
	{
		SeriesChannelActivity a = open(12);
		ListView lv = a.findViewById(R.id.series_channel_listview);
		waitFor(() -> rows(lv) == 2 && a.findViewById(R.id.series_channel_pattern).getVisibility() == View.VISIBLE);
		pick(a.findViewById(R.id.series_channel_pattern), "经典计时");
		waitFor(() -> rows(lv) == 1);
		assertEquals(13, ((WatchItem) lv.getItemAtPosition(lv.getHeaderViewsCount())).getPid());
	}

	@Test
	public void unknownSeriesShowsErrorAndBlankList()
	{
		SeriesChannelActivity a = open(99);
		waitFor(() -> a.findViewById(R.id.watch_listview_blank).getVisibility() == View.VISIBLE
				&& "系列不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.findViewById(R.id.series_channel_pattern).getVisibility());
	}
}
