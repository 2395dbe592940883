/*
 * Checks MyCollectActivity, reached from the 我的 tab, against the test backend. Its article and
 * watch pages list what the logged-in user collected and open an item when tapped. In edit mode
 * they remove an item after a confirm, and they stop their loading indicators when a page fails.
 * They also must not crash on answers that arrive after the screen is destroyed. Helpers find a
 * fragment page's view, unwrap the app's adapter from HeaderViewListAdapter, tap rows past the
 * headers, detect the "正在加载..." text and press dialog buttons; openMeTab and answer also serve
 * MeTest.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvetor.dm.CmsListItem;
import com.lanvetor.dm.WatchItem;
import com.lanvetor.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** My collections from the 我的 tab, opening an item, and removing items in edit mode. */
public class MyCollectTest extends BackendTestCase
{
	static MainActivity openMeTab()
	{
		Bundle tab = new Bundle();
		// Tab 3 opens MainActivity on 我的.
		tab.putInt("fragmentTab", 3);
		return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(tab));
	}

	/** The activity the 我的 tab's row opens, built from its intent as the host would. */
	static <T extends FragmentActivity> T openFromMe(int row, Class<T> cls)
	{
		MainActivity main = openMeTab();
		click(main, row);
		// The started intent is consumed here and checked to name the expected class before the
		// activity is built from it.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	static View page(FragmentActivity activity, Class<? extends Fragment> cls)
	{
		// Returns the view of the first fragment of the class, and fails at once if the activity
		// has none.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	/** The app's own adapter behind the list's header and footer, once the list has loaded. */
	static ListAdapter loaded(ListView list)
	{
		waitFor(() -> list.getAdapter() != null);
		// The cast requires the list to wrap its adapter in a HeaderViewListAdapter, which it does
		// when it has header or footer views.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static void tapRow(ListView list, int row)
	{
		// Item positions count the header views, so row 0 of the data is at position
		// getHeaderViewsCount(); the view is null and the id 0.
		list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
	}

	/** Whether the list's pull-down header or pull-up footer still shows that it is loading. */
	static boolean loading(View v)
	{
		// For an XListView only the first and last views of its adapter, the pull-down header and
		// the pull-up footer, are searched; for other groups every child is searched for a
		// TextView reading 正在加载....
		if (v instanceof XListView) {
			HeaderViewListAdapter a = (HeaderViewListAdapter) ((XListView) v).getAdapter();
			return loading(a.getView(0, null, (XListView) v)) || loading(a.getView(a.getCount() - 1, null, (XListView) v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (loading(((ViewGroup) v).getChildAt(i))) {
					return true;
				}
			}
		}
		return v instanceof TextView && "正在加载...".equals(((TextView) v).getText().toString());
	}

	static void answer(int button)
	{
		// Clicks the button of the latest dialog, then idles the main looper so the work its
		// listener posts has run before the caller checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void collectedArticleAndWatchesListAndOpen()
	{
		loginAs("lisi", "abc123");
		Intent read = new Intent(RuntimeEnvironment.getApplication(), CmsReadActivity.class).putExtra("cid", 1);
		CmsReadActivity article = start(CmsReadActivity.class, read);
		// The tap is dropped until the app knows whether the article is collected; tap as a user would.
		waitFor(() -> {
			if ("收藏成功".equals(ShadowToast.getTextOfLatestToast())) {
				return true;
			}
			article.findViewById(R.id.cmsread_collect).performClick();
			return false;
		});

		MyCollectActivity collect = openFromMe(R.id.my_collect, MyCollectActivity.class);
		ListView articles = (ListView) page(collect, MyCollectCmsFragment.class).findViewById(R.id.mycollect_cms_listview);
		ListAdapter rows = loaded(articles);
		// lisi's article list then holds one item, cid 1, and tapping it opens the reader with
		// that cid.
		assertEquals(1, rows.getCount());
		assertEquals(1, ((CmsListItem) rows.getItem(0)).getCid());
		tapRow(articles, 0);
		assertEquals(1, shadowOf(collect).getNextStartedActivity().getIntExtra("cid", 0));

		ListView watches = (ListView) page(collect, MyCollectWatchFragment.class).findViewById(R.id.mycollect_watch_listview);
		// The first collected watch has pid 14, and tapping it opens WatchActivity with pid 14.
		assertEquals(14, ((WatchItem) loaded(watches).getItem(0)).getPid());
		tapRow(watches, 0);
		Intent watch = shadowOf(collect).getNextStartedActivity();
		assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
		assertEquals(14, watch.getIntExtra("pid", 0));
	}

	@Test
	public void editModeRemovesArticleAndWatch()
	{
		loginAs("zhangsan", "123456");
		MyCollectActivity collect = openFromMe(R.id.my_collect, MyCollectActivity.class);
		View cms = page(collect, MyCollectCmsFragment.class);
		ListView articles = (ListView) cms.findViewById(R.id.mycollect_cms_listview);
		ListAdapter rows = loaded(articles);
		// The count and first cid are kept so the removal can be checked; edit mode shows
		// collect_cancel on each row.
		int before = rows.getCount();
		int first = ((CmsListItem) rows.getItem(0)).getCid();
		cms.findViewById(R.id.mycollect_edit).performClick();
		assertEquals(View.VISIBLE, rows.getView(0, null, articles).findViewById(R.id.collect_cancel).getVisibility());

		tapRow(articles, 0);
		// In edit mode a tap asks for confirmation; the negative answer keeps every row and opens
		// nothing.
		answer(AlertDialog.BUTTON_NEGATIVE);
		settle();
		assertEquals(before, rows.getCount());
		assertNull(shadowOf(collect).getNextStartedActivity());
		tapRow(articles, 0);
		// The positive answer removes the tapped row once the server has answered.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> rows.getCount() == before - 1);
		assertTrue(((CmsListItem) rows.getItem(0)).getCid() != first);

		View watchPage = page(collect, MyCollectWatchFragment.class);
		ListView watches = (ListView) watchPage.findViewById(R.id.mycollect_watch_listview);
		ListAdapter watchRows = loaded(watches);
		// The watch at row 1 is removed the same way, seen when row 1 holds another pid.
		int pid = ((WatchItem) watchRows.getItem(1)).getPid();
		watchPage.findViewById(R.id.mycollect_edit).performClick();
		tapRow(watches, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ((WatchItem) watchRows.getItem(1)).getPid() != pid);

		// The server forgot both: a fresh list no longer holds them.
		collect = openFromMe(R.id.my_collect, MyCollectActivity.class);
		ListAdapter again = loaded((ListView) page(collect, MyCollectCmsFragment.class).findViewById(R.id.mycollect_cms_listview));
		assertTrue(((CmsListItem) again.getItem(0)).getCid() != first);
		ListAdapter watchesAgain = loaded((ListView) page(collect, MyCollectWatchFragment.class).findViewById(R.id.mycollect_watch_listview));
		assertTrue(((WatchItem) watchesAgain.getItem(1)).getPid() != pid);
	}

	@Test
	public void failedPagesStopTheListsIndicators()
	{
		loginAs("zhangsan", "123456");
		MyCollectActivity collect = openFromMe(R.id.my_collect, MyCollectActivity.class);
		XListView articles = (XListView) page(collect, MyCollectCmsFragment.class).findViewById(R.id.mycollect_cms_listview);
		XListView watches = (XListView) page(collect, MyCollectWatchFragment.class).findViewById(R.id.mycollect_watch_listview);
		loaded(articles);
		loaded(watches);
		// With maxClockSkew at -1 the next answers fail; both lists must show 正在加载... right after
		// the requests start and stop showing it once they fail.
		server.maxClockSkew = -1;
		try {
			articles.RefreshAuto();
			// 11 watches: the footer asks for page 2
			HeaderViewListAdapter rows = (HeaderViewListAdapter) watches.getAdapter();
			rows.getView(rows.getCount() - 1, null, watches).performClick();
			assertTrue(loading(articles) && loading(watches));
			waitFor(() -> !loading(articles) && !loading(watches));
		} finally {
			// The finally block sets the skew back to 600 for later requests.
			server.maxClockSkew = 600;
		}
	}

	@Test
	public void answersAfterLeavingAreDropped() throws Exception
	{
		loginAs("zhangsan", "123456");
		ActivityController<MyCollectActivity> controller = Robolectric.buildActivity(MyCollectActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyCollectActivity.class)).setup();
		XListView articles = (XListView) page(controller.get(), MyCollectCmsFragment.class).findViewById(R.id.mycollect_cms_listview);
		XListView watches = (XListView) page(controller.get(), MyCollectWatchFragment.class).findViewById(R.id.mycollect_watch_listview);
		loaded(articles);
		loaded(watches);
		// Both lists refresh while answers fail; after requestsAnswered the screen is paused,
		// stopped and destroyed, and settle runs what is still queued, so the test passes only if
		// handling those answers on a destroyed screen throws nothing.
		server.maxClockSkew = -1;
		try {
			articles.RefreshAuto();
			watches.RefreshAuto();
			requestsAnswered();
			controller.pause().stop().destroy();
			settle();
		} finally {
			server.maxClockSkew = 600;
		}
	}
}
