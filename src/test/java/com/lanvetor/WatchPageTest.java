/*
 * Drives WatchActivity for watches 1 and 2 and the unknown 99 against the test server. openWatch
 * waits until the view pager shows, tab taps a strip entry and waits for the matching fragment's
 * view, and text, rowText, tabs and names read what is on screen. Failed or late answers come from
 * setting server.maxClockSkew to -1 or server.pageSize to 5, each restored in a finally block.
 * remake rebuilds a fragment's view, so tests can check that nothing is shown twice or after the
 * page has been left. Collect, share and compare work through the activity's icons and its view
 * holder.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvetor.bo.CompareBo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.SdkSettings;

import java.util.function.Consumer;

/** The watch page: summary, specs, articles, online offers, collect, share, compare toggle. */
public class WatchPageTest extends BackendTestCase
{
	static WatchActivity openWatch(int pid)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchActivity.class).putExtra("pid", pid);
		WatchActivity a = start(WatchActivity.class, intent);
		// The pager turns visible only once the watch has loaded; for an unknown pid it stays
		// GONE. Every test that reads tabs relies on this wait.
		waitFor(() -> a.mViewHolder.viewPager.getVisibility() == View.VISIBLE);
		return a;
	}

	/** Taps a tab of the strip and returns that tab's page once it is built. */
	static View tab(WatchActivity a, int tab, Class<? extends Fragment> cls)
	{
		// The strip's children are in the pager's page order, so the tab index is also the page
		// index checked next.
		strip(a).getChildAt(tab).performClick();
		assertEquals(tab, a.mViewHolder.viewPager.getCurrentItem());
		// A one-slot array lets the lambda hand the view out; when several fragments match, the
		// last one with a view wins.
		View[] found = new View[1];
		waitFor(() -> {
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				if (cls.isInstance(f) && f.getView() != null) {
					found[0] = f.getView();
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String rowText(ListView list, int position, int id)
	{
		// A fresh row is built with no view to reuse, so the text comes from the adapter's data at
		// that position and not from a recycled row.
		return text(list.getAdapter().getView(position, null, list), id);
	}

	static ViewGroup strip(WatchActivity a)
	{
		// The tab texts are the children of the first child of the tabs container.
		return (ViewGroup) ((ViewGroup) a.findViewById(R.id.brand_channel_tabs)).getChildAt(0);
	}

	static String tabs(WatchActivity a)
	{
		ViewGroup strip = strip(a);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < strip.getChildCount(); i++) {
			s.append(((TextView) strip.getChildAt(i)).getText()).append(' ');
		}
		// trim drops the space after the last tab, so six tabs read "综述 参数 图片 文章 经销商 电商报价".
		return s.toString().trim();
	}

	@Test
	public void summaryShowsPicturesPricesSpecsAndRegionalPrices()
	{
		WatchActivity a = openWatch(1);
		assertEquals("综述 参数 图片 文章 经销商 电商报价", tabs(a));
		View v = tab(a, 0, WatchIndexFragment.class);
		assertEquals("共3张图", text(v, R.id.watch_index_imgnum));
		assertEquals("奥朗海洋系列", text(v, R.id.watch_index_bsname));
		assertEquals("A1001.1 海洋潜水表", text(v, R.id.watch_index_pname));
		assertEquals("¥52,000(官方指导价)", text(v, R.id.watch_index_price) + text(v, R.id.watch_index_price_currency));
		assertTrue(text(v, R.id.watch_index_item_price).endsWith("：¥52,000"));
		assertEquals("¥49,400起", text(v, R.id.watch_index_item_price_btoc_text));
		assertEquals("自动机械 精钢 42mm 300米 男表 是 橡胶 日历", text(v, R.id.watch_index_item_kerneltype) + " "
				+ text(v, R.id.watch_index_item_material) + " " + text(v, R.id.watch_index_item_diameter) + " "
				+ text(v, R.id.watch_index_item_waterproof) + " " + text(v, R.id.watch_index_item_human) + " "
				+ text(v, R.id.watch_index_item_backthrough) + " " + text(v, R.id.watch_index_item_strap) + " "
				+ text(v, R.id.watch_index_item_function));
		ViewGroup wrap = v.findViewById(R.id.watch_index_item_wrap);
		// The regional price rows are added after the summary is shown, so the test waits until
		// the last row is the European price before reading the rows.
		waitFor(() -> last(wrap).startsWith("欧洲"));
		assertEquals("香港：HK$56,000港币 (折合:¥51,500)", ((TextView) wrap.getChildAt(wrap.getChildCount() - 2)).getText().toString());
		assertEquals("欧洲：€6,500欧元 (折合:¥50,700)", last(wrap));

		// The offers line jumps to page 5, the online offers, and the picture count jumps to page
		// 2, the pictures.
		v.findViewById(R.id.watch_index_item_price_btoc).performClick();
		assertEquals(5, a.mViewHolder.viewPager.getCurrentItem());
		v.findViewById(R.id.watch_index_imgnum).performClick();
		assertEquals(2, a.mViewHolder.viewPager.getCurrentItem());
	}

	static String last(ViewGroup wrap)
	{
		View l = wrap.getChildAt(wrap.getChildCount() - 1);
		// A last child that is not text gives "", so the wait keeps polling instead of failing on
		// a cast.
		return l instanceof TextView ? ((TextView) l).getText().toString() : "";
	}

	@Test
	public void foreignPricedWatchWithoutOffersOrPhotos()
	{
		WatchActivity a = openWatch(2);
		assertEquals("综述 参数 图片 文章 经销商", tabs(a));
		View v = tab(a, 0, WatchIndexFragment.class);
		assertEquals("(欧元价折合人民币)", text(v, R.id.watch_index_price_currency));
		assertTrue(text(v, R.id.watch_index_item_price).endsWith("：暂无报价"));
		assertEquals("暂无报价", text(v, R.id.watch_index_item_price_btoc_text));
		// Watch 2 has no online offers: it shows five tabs, no click on the offers line and a
		// hidden picture count.
		assertFalse(v.findViewById(R.id.watch_index_item_price_btoc).hasOnClickListeners());
		assertEquals(View.GONE, v.findViewById(R.id.watch_index_imgnum).getVisibility());
	}

	@Test
	public void unknownWatchShowsTheServerError()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchActivity.class).putExtra("pid", 99);
		WatchActivity a = start(WatchActivity.class, intent);
		waitFor(() -> "手表不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.mViewHolder.viewPager.getVisibility());
	}

	@Test
	public void specificationsShowTheMovementOnlyWhenTheWatchHasOne()
	{
		View v = tab(openWatch(1), 1, WatchConfigFragment.class);
		assertEquals("155克 两年 13.5mm 精钢 是", text(v, R.id.watch_index_item_weight) + " "
				+ text(v, R.id.watch_index_item_quality) + " " + text(v, R.id.watch_index_item_thickness) + " "
				+ text(v, R.id.watch_index_item_materialcrown) + " " + text(v, R.id.watch_index_item_crownlock));
		assertEquals("圆形 黑色 漆面 条形刻度 黑色 折叠扣", text(v, R.id.watch_index_item_shape) + " "
				+ text(v, R.id.watch_index_item_color) + " " + text(v, R.id.watch_index_item_materialdial) + " "
				+ text(v, R.id.watch_index_itemtypetimesacle) + " " + text(v, R.id.watch_index_item_strapcolor) + " "
				+ text(v, R.id.watch_index_item_typebuckle));
		waitFor(() -> v.findViewById(R.id.kernel_wrap).getVisibility() == View.VISIBLE);
		assertEquals("ETA A2824-2 28800次/小时 天文台认证", text(v, R.id.kernel_kbrand) + " " + text(v, R.id.kernel_kname)
				+ " " + text(v, R.id.kernel_kfrequency) + " " + text(v, R.id.kernel_kverify));

		View none = tab(openWatch(2), 1, WatchConfigFragment.class);
		// settle lets any late answer arrive, so the GONE below is not just a movement block that
		// has not loaded yet.
		settle();
		assertEquals(View.GONE, none.findViewById(R.id.kernel_wrap).getVisibility());
	}

	@Test
	public void articlesOfTheWatchFilteredByType()
	{
		WatchActivity a = openWatch(1);
		View v = tab(a, 3, WatchCmsListFragment.class);
		ListView list = v.findViewById(R.id.cms_listview);
		// The article list holds two positions beyond its articles, the last one being the footer:
		// here a first page gives 12, and with pageSize 5 it gives 7.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		assertEquals("奥朗A1001深度评测", rowText(list, 1, R.id.cmslist_subject));

		v.findViewById(R.id.cms_listview_type).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView types = popup.getContentView().findViewById(R.id.cms_type_listview);
		// the types come in their own answer, which may follow the list
		waitFor(() -> types.getAdapter().getCount() == 5);
		assertEquals("全部 新闻 评测 行情 专题", names(types));
		// Position 2 is 评测, after 全部 and 新闻. The list is asked for again and shrinks to 3
		// positions, which is one article.
		types.performItemClick(null, 2, 0);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("评测", text(v, R.id.cms_listview_type));
		assertEquals("奥朗A1001深度评测", rowText(list, 1, R.id.cmslist_subject));

		list.performItemClick(null, 1, 0);
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(CmsReadActivity.class.getName(), read.getComponent().getClassName());
		// Row 1, the review, opens CmsReadActivity with that article's cid, 12.
		assertEquals(12, read.getIntExtra("cid", 0));
	}

	static String names(ListView list)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			s.append(rowText(list, i, R.id.cmstype_item_title)).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void onlineOffersLoadMoreAndOpenTheShop()
	{
		WatchActivity a = openWatch(1);
		// Page 5 holds the online offers: 12 positions at first and 13 after load-more, so the
		// second page adds one offer, which lands at row 11.
		View v = tab(a, 5, WatchBtocFragment.class);
		ListView list = v.findViewById(R.id.btoc_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		assertEquals("好表商城自营", rowText(list, 1, R.id.btoc_pro_saler));
		assertEquals("¥49,400", rowText(list, 1, R.id.btoc_pro_eprice));

		ListAdapter adapter = list.getAdapter();
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
		waitFor(() -> list.getAdapter().getCount() == 13);
		assertEquals("西城表店", rowText(list, 11, R.id.btoc_pro_saler));

		list.performItemClick(null, 11, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Tapping an offer opens that offer's buy page with an ACTION_VIEW intent.
		assertTrue(view.getDataString().endsWith("/static/buy/11.html"));
	}

	static View footer(ListView list)
	{
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** A page that failed stops the list's loading state, so that it can be asked for again. */
	@Test
	public void aPageThatFailedCanBeLoadedAgain()
	{
		WatchActivity a = openWatch(1);
		// Both paged lists must recover, offers first and then articles: offers grow from 12 to 13
		// positions, articles from 12 to 14.
		ListView offers = tab(a, 5, WatchBtocFragment.class).findViewById(R.id.btoc_listview);
		waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getCount() == 12);
		loadMoreAfterAFailure(offers, 13);
		ListView articles = tab(a, 3, WatchCmsListFragment.class).findViewById(R.id.cms_listview);
		waitFor(() -> articles.getAdapter() != null && articles.getAdapter().getCount() == 12);
		loadMoreAfterAFailure(articles, 14);
	}

	static void loadMoreAfterAFailure(ListView list, int count)
	{
		// A skew of -1 makes the server reject the page as expired. requestsAnswered and settle
		// make sure that error has been handled before the skew goes back to 600.
		server.maxClockSkew = -1;
		try {
			footer(list).performClick();
			requestsAnswered();
			settle();
		} finally {
			server.maxClockSkew = 600;
		}
		// The same footer is used again, and it works only if the failure ended the list's loading
		// state.
		footer(list).performClick();
		waitFor(() -> list.getAdapter().getCount() == count);
	}

	/** An answer that a later request has replaced is not shown. */
	@Test
	public void aTypeChosenWhileMoreArticlesLoadShowsOnlyThatType()
	{
		// With 5 articles per page, the article list has a second page to load while the type is
		// being changed.
		server.pageSize = 5;
		try {
			View v = tab(openWatch(1), 3, WatchCmsListFragment.class);
			ListView list = v.findViewById(R.id.cms_listview);
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
			v.findViewById(R.id.cms_listview_type).performClick();
			ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(R.id.cms_type_listview);
			waitFor(() -> types.getAdapter().getCount() == 5);
			// page 2 of all the articles is answered before 评测 is chosen, and handled after
			footer(list).performClick();
			requestsAnswered();
			types.performItemClick(null, 2, 0);
			requestsAnswered();
			settle();
			// Three positions with the review in row 1 mean only the 评测 result is shown, and the
			// earlier page-2 answer added nothing.
			assertEquals(3, list.getAdapter().getCount());
			assertEquals("奥朗A1001深度评测", rowText(list, 1, R.id.cmslist_subject));
		} finally {
			server.pageSize = 10;
		}
	}

	/** Answers, here errors, that arrive after the watch page was left are dropped. */
	@Test
	public void answersAfterTheWatchPageWasLeftAreDropped()
	{
		// Tab 0 rebuilds the summary page. Tab 2 rebuilds the specs and pictures pages and asks
		// for more articles. Tab 5 asks for more offers. The test passes if handling these error
		// answers after destroy throws nothing.
		leaveWhileAsking(0, a -> remake(a, WatchIndexFragment.class));
		leaveWhileAsking(2, a -> {
			remake(a, WatchConfigFragment.class);
			remake(a, WatchImgFragment.class);
			footer(a.findViewById(R.id.cms_listview)).performClick();
		});
		leaveWhileAsking(5, a -> footer(a.findViewById(R.id.btoc_listview)).performClick());
	}

	/** Opens a tab of watch 1 and lets it load; then its pages ask again, and the watch page is closed before the answers are handled. */
	static void leaveWhileAsking(int tab, Consumer<WatchActivity> ask)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchActivity.class).putExtra("pid", 1);
		// A controller is used here rather than start so that the activity can be paused, stopped
		// and destroyed below.
		ActivityController<WatchActivity> c = Robolectric.buildActivity(WatchActivity.class, intent).setup();
		waitFor(() -> c.get().mViewHolder.viewPager.getVisibility() == View.VISIBLE);
		strip(c.get()).getChildAt(tab).performClick();
		requestsAnswered();
		settle();
		// From here on the server rejects requests, so the answers handled after destroy are error
		// answers.
		server.maxClockSkew = -1;
		try {
			ask.accept(c.get());
			requestsAnswered();
			// The answers are already back, but they are handled only by the settle after destroy,
			// which is the case under test.
			c.pause().stop().destroy();
			settle();
		} finally {
			server.maxClockSkew = 600;
		}
	}

	/** A page whose view is made anew shows its rows once, and online offers from page 1 again. */
	@Test
	public void pagesMadeAnewShowTheirRowsOnce()
	{
		WatchActivity a = openWatch(1);
		ViewGroup prices = tab(a, 0, WatchIndexFragment.class).findViewById(R.id.watch_index_item_wrap);
		waitFor(() -> last(prices).startsWith("欧洲"));
		ViewGroup prices2 = remake(a, WatchIndexFragment.class).findViewById(R.id.watch_index_item_wrap);
		waitFor(() -> last(prices2).startsWith("欧洲"));
		// Equal child counts show that the price rows were not added a second time to the rebuilt
		// view.
		assertEquals(prices.getChildCount(), prices2.getChildCount());

		ListView groups = tab(a, 2, WatchImgFragment.class).findViewById(R.id.img_listview);
		waitFor(() -> groups.getAdapter() != null);
		int count = groups.getAdapter().getCount();
		ListView groups2 = remake(a, WatchImgFragment.class).findViewById(R.id.img_listview);
		waitFor(() -> groups2.getAdapter() != null);
		assertEquals(count, groups2.getAdapter().getCount());

		ListView offers = tab(a, 5, WatchBtocFragment.class).findViewById(R.id.btoc_listview);
		waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getCount() == 12);
		footer(offers).performClick();
		waitFor(() -> offers.getAdapter().getCount() == 13);
		ListView offers2 = remake(a, WatchBtocFragment.class).findViewById(R.id.btoc_listview);
		// After load-more the offers had 13 positions; the rebuilt view starts over at 12, which
		// is page 1 only.
		waitFor(() -> offers2.getAdapter() != null && offers2.getAdapter().getCount() == 12);
	}

	/** Detaches the page's fragment and attaches it again, as the back stack does, and returns its new view. */
	static View remake(WatchActivity a, Class<? extends Fragment> cls)
	{
		FragmentManager fm = a.getSupportFragmentManager();
		for (Fragment f : fm.getFragments()) {
			if (cls.isInstance(f)) {
				// Each commit is run at once with executePendingTransactions, so the new view
				// exists when getView is read. Only the first matching fragment is rebuilt.
				fm.beginTransaction().detach(f).commit();
				fm.executePendingTransactions();
				fm.beginTransaction().attach(f).commit();
				fm.executePendingTransactions();
				return f.getView();
			}
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	@Test
	public void collectAsksAGuestToLogInThenToggles()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchActivity.class).putExtra("pid", 1);
		ActivityController<WatchActivity> c = Robolectric.buildActivity(WatchActivity.class, intent).setup();
		WatchActivity a = c.get();
		click(a, R.id.watch_icon_collect);
		// A guest's collect tap opens the login screen and changes nothing else.
		assertEquals(LoginRegActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// zhangsan has watch 1 collected: coming back after the login asks the server again.
		c.pause().stop();
		loginAs("zhangsan", "123456");
		c.restart().resume();
		waitFor(() -> collectIcon(a) == R.drawable.collected);
		click(a, R.id.watch_icon_collect);
		waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The first tap removes the watch from the collection and swaps to the plain icon; the
		// next tap adds it back.
		assertEquals(R.drawable.collect, collectIcon(a));
		click(a, R.id.watch_icon_collect);
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	static int collectIcon(WatchActivity a)
	{
		// The resource that the left compound drawable was made from tells collected apart from
		// not collected.
		return shadowOf(a.mViewHolder.icon_collect.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void shareTheWatch()
	{
		WatchActivity a = openWatch(1);
		click(a, R.id.watch_icon_share);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.share_qzone).performClick();
		// Choosing a platform closes the popup. SdkSettings then records the platform and the
		// share data that the activity built from the watch's brand, series and name.
		assertFalse(popup.isShowing());
		assertEquals("QZone", SdkSettings.lastSharedPlatform);
		assertEquals("奥朗 A1001.1 海洋潜水表", SdkSettings.lastShared.getTitle());
		assertTrue(SdkSettings.lastShared.getTitleUrl().endsWith("/watch/show/1.html"));
		assertTrue(SdkSettings.lastShared.getText().startsWith("奥朗 海洋系列 A1001.1 海洋潜水表详细参数"));
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));

		click(a, R.id.watch_icon_share);
		popup.getContentView().findViewById(R.id.share_weixin).performClick();
		waitFor(() -> a.getString(R.string.wechat_client_inavailable).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void compareButtonTogglesTheWatchInTheCompareList()
	{
		// One entry, watch 2, is in the compare list before the page opens, so the counter starts
		// at "1".
		new CompareBo(RuntimeEnvironment.getApplication()).addCompareItem("2", "奥朗 海洋系列 A1002.1 海洋女士表");
		WatchActivity a = openWatch(1);
		View v = tab(a, 0, WatchIndexFragment.class);
		assertEquals("1", a.mViewHolder.icon_compare_num.getText().toString());
		v.findViewById(R.id.watch_index_compare).performClick();
		assertEquals("加入对比", ShadowToast.getTextOfLatestToast());
		assertEquals("2", a.mViewHolder.icon_compare_num.getText().toString());
		// Entries are keyed by the pid as a string and hold the brand, series and name text.
		assertEquals("奥朗 海洋系列 A1001.1 海洋潜水表", new CompareBo(a).mCompareHash.get("1"));

		v.findViewById(R.id.watch_index_compare).performClick();
		assertEquals("取消对比", ShadowToast.getTextOfLatestToast());
		assertEquals("1", a.mViewHolder.icon_compare_num.getText().toString());
		// The second tap removes key "1", and the counter drops back to 1.
		assertNull(new CompareBo(a).mCompareHash.get("1"));

		click(a, R.id.watch_icon_compare);
		// The compare icon in the bar opens the compare list itself.
		assertEquals(CompareListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
