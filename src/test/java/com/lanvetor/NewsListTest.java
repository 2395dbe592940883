/*
 * Exercises the news tab of MainActivity. Each test starts the activity, waits for the ViewPager's
 * adapter of type tabs, and reaches each tab's XListView through the fragment the adapter
 * instantiates. Row counts come from the adapter wrapped behind the header and footer; a footer
 * click loads the next page and a touch drag refreshes. Shared state is changed to force failures
 * (AsyncHttp.BASE_URL on a closed port, server.maxClockSkew -1, server.pageSize 3), and each
 * change is undone in finally. The LitePal tables for caches, types and articles are read and
 * edited directly to check the cache paths.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanvetor.dm.CmsListItem;
import com.lanvetor.litepal.DbCache;
import com.lanvetor.litepal.DbCmsList;
import com.lanvetor.litepal.DbCmsType;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.view.XListView;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The news tab of MainActivity, its type tabs and article lists, and their LitePal caches. */
public class NewsListTest extends BackendTestCase
{
	private MainActivity mMain;

	/**
	 * Keeps the activity in mMain for tabStrip and the intent checks; a second call replaces it
	 * with a new activity.
	 */
	private ViewPager startNewsTab()
	{
		mMain = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		final ViewPager pager = (ViewPager) mMain.findViewById(R.id.cmslist_viewpager);
		waitFor(() -> pager.getAdapter() != null);
		return pager;
	}

	/** A view of the tab's page (the pager keeps one fragment per tab). */
	private static View page(ViewPager pager, int position, int id)
	{
		// The fragment's view must already exist; otherwise getView returns null and this throws.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView().findViewById(id);
	}

	private static XListView list(ViewPager pager, int position)
	{
		return (XListView) page(pager, position, R.id.cms_listview);
	}

	/** The app's adapter behind the list's header and footer. */
	private static ListAdapter rows(XListView list)
	{
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		// A null adapter means the list has not been filled yet.
		return a == null ? null : a.getWrappedAdapter();
	}

	private static int count(XListView list)
	{
		ListAdapter a = rows(list);
		// -1 marks a list with no adapter, so a wait for 0 rows (an empty type) is not met before
		// the answer arrives.
		return a == null ? -1 : a.getCount();
	}

	private static View footer(XListView list)
	{
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		// The footer is the last item of the header/footer adapter, after all rows.
		return a.getView(a.getCount() - 1, null, list);
	}

	private ViewGroup tabStrip()
	{
		// The strip's first child holds one view per tab, so child 2 is the third tab.
		return (ViewGroup) ((ViewGroup) mMain.findViewById(R.id.cms_fragment_tabs)).getChildAt(0);
	}

	private static void pull(XListView list)
	{
		// A press at y 10, a move to y 400 and a release 100 ms later make a 390-pixel downward
		// drag, which the list takes as pull-to-refresh.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	@Test
	public void latestTabShowsSlideshowRowsAndPages()
	{
		final ViewPager pager = startNewsTab();
		assertEquals("最新", pager.getAdapter().getPageTitle(0));
		assertEquals("评测", ((TextView) tabStrip().getChildAt(2)).getText().toString());
		final XListView list = list(pager, 0);
		// 13 articles outside 行情: page 1 holds 10, the first five in the slideshow row
		waitFor(() -> count(list) == 6);
		// the slideshow row as laid out in the list: five slides, turning every 10 s
		final ViewPager slides = (ViewPager) list.findViewById(R.id.cms_viewpager);
		assertEquals(5, slides.getAdapter().getCount());
		View slide = (View) slides.getAdapter().instantiateItem(slides, 0);
		assertEquals("选表指南", ((TextView) slide.findViewById(R.id.viewpager_title)).getText().toString());
		// Advancing the main looper by ten seconds lets the slideshow turn once, from slide 0 to
		// slide 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, slides.getCurrentItem());
		// Index 1 of the wrapped adapter is the first article row, since index 0 is the slideshow.
		View row = rows(list).getView(1, null, list);
		assertEquals("奥朗旗舰店开业", ((TextView) row.findViewById(R.id.cmslist_subject)).getText().toString());
		assertEquals("66阅读", ((TextView) row.findViewById(R.id.cmslist_clicks)).getText().toString());

		footer(list).performClick();
		// Page 2 adds the remaining three articles: 6 + 3 = 9.
		waitFor(() -> count(list) == 9);
		// hasnext was false: load-more is off, a further pull-up asks for nothing
		footer(list).performClick();
		// settle lets any request run; the count staying at 9 shows that none was sent.
		settle();
		assertEquals(9, count(list));

		// A refresh reloads only the first page, so the count falls back from 9 to 6.
		pull(list);
		waitFor(() -> count(list) == 6);

		// List position 2 counts the list's header, so it is index 1 of the wrapped adapter, the
		// row with cid 8.
		list.performItemClick(null, 2, 0);
		Intent read = shadowOf(mMain).getNextStartedActivity();
		assertEquals(CmsReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(8, read.getIntExtra("cid", 0));
	}

	@Test
	public void typeTabsListTheirTypeAndEmptyTypeShowsBlank()
	{
		final ViewPager pager = startNewsTab();
		// Clicking the strip's second tab must move the pager to page 1.
		tabStrip().getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		final XListView news = list(pager, 1);
		// This type has 11 articles: 10 on the first page, newest first (cid 11), and 1 more after
		// the footer click.
		waitFor(() -> count(news) == 10);
		assertEquals(11, ((CmsListItem) rows(news).getItem(0)).getCid());
		footer(news).performClick();
		waitFor(() -> count(news) == 11);

		// The last tab's type has no articles, so its list gets an adapter with 0 rows and the
		// blank view is shown.
		final int last = pager.getAdapter().getCount() - 1;
		pager.setCurrentItem(last);
		settle();
		final XListView empty = list(pager, last);
		waitFor(() -> count(empty) == 0);
		assertEquals(View.VISIBLE, page(pager, last, R.id.cms_listview_blank).getVisibility());
	}

	private static String closedApi() throws Exception
	{
		// Binds a free port and closes it on return, so the URL names a port that is no longer
		// bound.
		try (ServerSocket closed = new ServerSocket(0))
		{
			return "http://localhost:" + closed.getLocalPort() + "/api";
		}
	}

	@Test
	public void firstStartWithBackendDownShowsToastAndNoTabs() throws Exception
	{
		// BASE_URL is static and shared by every test, so it is restored in finally.
		String api = AsyncHttp.BASE_URL;
		AsyncHttp.BASE_URL = closedApi();
		try
		{
			mMain = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
			waitFor(() -> mMain.getString(R.string.network_unaccess).equals(ShadowToast.getTextOfLatestToast()));
			// With no cache and no answer, the pager never gets an adapter and the progress bar is
			// hidden.
			assertEquals(null, ((ViewPager) mMain.findViewById(R.id.cmslist_viewpager)).getAdapter());
			assertEquals(View.GONE, mMain.findViewById(R.id.loading_progress_bar).getVisibility());
		}
		finally
		{
			AsyncHttp.BASE_URL = api;
		}
	}

	private static DbCache cache(String key)
	{
		// Returns the first row whose cache_key matches, or null when there is none.
		List<DbCache> l = DataSupport.where("cache_key = ?", key).find(DbCache.class);
		return l.isEmpty() ? null : l.get(0);
	}

	private static void setCache(String key, int expire)
	{
		// The new DbCache sets only cache_expire, and updateAll writes that field to every row
		// with this key.
		DbCache c = new DbCache();
		c.setCache_expire(expire);
		c.updateAll("cache_key = ?", key);
	}

	@Test
	public void staleCachesAreReplacedInPlace()
	{
		startNewsTab();
		waitFor(() -> cache("cms_type_0") != null && cache("cms_list_0") != null);
		setCache("cms_type_0", 1);  // expired
		setCache("cms_list_0", 5);  // newest cached article older than the server's 13
		// Before the restart the cache holds five type tabs and ten articles of the latest list
		// (ctid 0).
		assertEquals(5, DataSupport.findAll(DbCmsType.class).size());
		assertEquals(10, DataSupport.where("ctid = ?", "0").find(DbCmsList.class).size());

		// Starting again finds both caches stale and refetches. The rows must be overwritten, not
		// added to, so the counts stay at 5 and 10.
		startNewsTab();
		final long now = System.currentTimeMillis() / 1000;
		// The type cache's expiry becomes a time after now, in seconds, and the list cache's value
		// goes from 5 to the newest article id 13.
		waitFor(() -> cache("cms_type_0").getCache_expire() > now && cache("cms_list_0").getCache_expire() == 13);
		assertEquals(5, DataSupport.findAll(DbCmsType.class).size());
		assertEquals(10, DataSupport.where("ctid = ?", "0").find(DbCmsList.class).size());
	}

	@Test
	public void secondStartWithBackendDownShowsCache() throws Exception
	{
		ViewPager pager = startNewsTab();
		waitFor(() -> cache("cms_type_0") != null && cache("cms_list_0") != null);
		// The first start fills both caches; its tab count is kept to compare with the start from
		// cache.
		final int tabCount = pager.getAdapter().getCount();
		String api = AsyncHttp.BASE_URL;
		AsyncHttp.BASE_URL = closedApi();
		try
		{
			final ViewPager cached = startNewsTab();
			waitFor(() -> cached.getAdapter().getCount() == tabCount);
			assertEquals("新闻", cached.getAdapter().getPageTitle(1));
			final XListView list = list(cached, 0);
			// The cached first page gives the same 6 rows, and the unreachable backend still shows
			// its toast.
			waitFor(() -> count(list) == 6
					&& RuntimeEnvironment.getApplication().getString(R.string.network_unaccess).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(8, ((CmsListItem) rows(list).getItem(1)).getCid());
			assertEquals("66阅读", ((CmsListItem) rows(list).getItem(1)).getClicks());
		}
		finally
		{
			AsyncHttp.BASE_URL = api;
		}
	}

	@Test
	public void shortFirstPageShowsItsSlides()
	{
		// With pages of 3, the whole first page goes into the slideshow, leaving 1 row: the
		// slideshow itself, holding 3 slides.
		server.pageSize = 3;
		try
		{
			final XListView list = list(startNewsTab(), 0);
			waitFor(() -> count(list) == 1);
			assertEquals(3, ((ViewPager) list.findViewById(R.id.cms_viewpager)).getAdapter().getCount());
		}
		finally
		{
			server.pageSize = 10;
		}
	}

	@Test
	public void pageThatFailedCanBeAskedForAgain()
	{
		final ViewPager pager = startNewsTab();
		final XListView latest = list(pager, 0);
		final XListView news = list(pager, 1);
		waitFor(() -> count(latest) == 6 && count(news) == 10);
		// Both footer clicks now ask for page 2, and each gets the expiry error.
		server.maxClockSkew = -1;
		try
		{
			footer(latest).performClick();
			footer(news).performClick();
			// finishRequests lets both failures be handled before the toast is checked.
			finishRequests();
			assertEquals("请求已过期，请校准手机时间", ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			server.maxClockSkew = 600;
		}
		// With normal answers again, the same footers fetch page 2 (6 + 3 = 9 and 10 + 1 = 11), so
		// a failed page must not count as loaded.
		footer(latest).performClick();
		footer(news).performClick();
		waitFor(() -> count(latest) == 9 && count(news) == 11);
	}

	private static Intent main()
	{
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
	}

	@Test
	public void leavingBeforeFailuresAreHandledIsQuiet() throws Exception
	{
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, main()).setup();
		final ViewPager pager = (ViewPager) main.get().findViewById(R.id.cmslist_viewpager);
		waitFor(() -> pager.getAdapter() != null && count(list(pager, 0)) == 6 && count(list(pager, 1)) == 10);
		String api = AsyncHttp.BASE_URL;
		AsyncHttp.BASE_URL = closedApi();
		try
		{
			footer(list(pager, 0)).performClick();
			footer(list(pager, 1)).performClick();
			// the app is left once the failures have come, before the main thread handles them
			requestsAnswered();
			// The activity is destroyed while the failures wait on the main thread. settle then
			// runs them, and the test passes only if that throws nothing.
			main.pause().stop().destroy();
			settle();
		}
		finally
		{
			AsyncHttp.BASE_URL = api;
		}
	}

	/** The threads running code of the given class (its inner classes included). */
	private static List<Thread> threadsIn(Class<?> c)
	{
		List<Thread> found = new ArrayList<>();
		// A thread is added once even when several frames match. Matching on the class name plus
		// '$' finds nested and anonymous classes of c, not c's own methods.
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			for (StackTraceElement frame : stack)
			{
				if (frame.getClassName().startsWith(c.getName() + "$") && !found.contains(thread))
				{
					found.add(thread);
				}
			}
		});
		return found;
	}

	/** Starts the app with the database held, so that the given classes' cache readers wait, and leaves it. */
	private static void leaveWhileCacheIsRead(Class<?>... readers) throws InterruptedException
	{
		List<Thread> waiting = new ArrayList<>();
		synchronized (Connector.class)
		{
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, main()).setup();
			// Retries until every reader class has at least one thread; waiting is cleared on each
			// pass, so it holds only the threads from the last pass.
			waitFor(() -> {
				waiting.clear();
				for (Class<?> c : readers)
				{
					if (threadsIn(c).isEmpty())
					{
						return false;
					}
					waiting.addAll(threadsIn(c));
				}
				return true;
			});
			// The activity is destroyed while the lock is still held, before any reader gets the
			// database.
			main.pause().stop().destroy();
		}
		for (Thread t : waiting)
		{
			// Once the lock is released, the readers finish after the activity is gone; each join
			// is capped at 30 s.
			t.join(30000);
		}
		settle();
	}

	@Test
	public void leavingWhileCacheIsReadIsQuiet() throws Exception
	{
		startNewsTab();
		waitFor(() -> cache("cms_type_0") != null && cache("cms_list_0") != null && cache("cms_list_1") != null);
		// Exceptions on background threads don't fail a JUnit test, so a default handler collects
		// them and the list is checked at the end.
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try
		{
			// First pass: the type tabs are read from the cache.
			leaveWhileCacheIsRead(CmsFragment.class);
			// the type tabs from the backend, the article lists from the cache
			DataSupport.deleteAll(DbCache.class, "cache_key = ?", "cms_type_0");
			leaveWhileCacheIsRead(CmsIndexFragment.class, CmsListFragment.class);
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// An empty list prints as "[]", and any collected crash shows up in the failure message.
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void recreatedMainKeepsOneFragmentPerTab()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		// The brands tab is shown before recreate; the restored activity must keep that choice.
		click(controller.get(), R.id.menu_brand_layout);
		finishRequests();
		controller.recreate();
		finishRequests();
		// one news and one brands fragment, the brands tab still the one shown
		int cms = 0, brands = 0;
		// Recreating must reuse the restored fragments instead of adding new ones, so each kind is
		// counted and its hidden state checked.
		for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof CmsFragment) {
				cms++;
				assertTrue(f.isHidden());
			} else if (f instanceof BrandsFragment) {
				brands++;
				assertTrue(!f.isHidden());
			}
		}
		assertEquals(1, cms);
		assertEquals(1, brands);
	}
}
