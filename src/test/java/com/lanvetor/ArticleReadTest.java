/*
 * Robolectric tests of CmsReadActivity against the server of their base class. They cover the
 * article's fields and HTML, the related watches and ad, the page picker popup, an external and a
 * missing article, and the links in an article body. ArticleCommentTest also uses the static
 * helpers read, text, html and pageFinished. No web engine runs here, so pageFinished calls the
 * WebView client's onPageFinished by hand. In the same way, follow calls shouldOverrideUrlLoading
 * and then builds whatever activity the client started.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvetor.webview.MainWebViewClient;
import com.lanvetor.webview.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reading an article, its page list, the links in it and the ad under it. */
public class ArticleReadTest extends BackendTestCase
{
	static CmsReadActivity read(int cid)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CmsReadActivity.class).putExtra("cid", cid);
		final CmsReadActivity activity = start(CmsReadActivity.class, intent);
		// Waits until the cmsread layout turns VISIBLE, so callers receive an article that has
		// been filled in.
		waitFor(() -> activity.findViewById(R.id.cmsread).getVisibility() == View.VISIBLE);
		return activity;
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String html(CmsReadActivity activity)
	{
		// The HTML last passed to loadDataWithBaseURL, which is the page the activity built for
		// its WebView.
		return shadowOf((WebView) activity.findViewById(R.id.cmsread_content)).getLastLoadDataWithBaseURL().data;
	}

	/** The WebView engine's part: the page has finished loading. */
	static void pageFinished(CmsReadActivity activity)
	{
		WebView web = (WebView) activity.findViewById(R.id.cmsread_content);
		// The client is called directly, and about:blank stands in for the URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
	}

	@Test
	public void readShowsArticleThenRelatedWatchesAndAd()
	{
		CmsReadActivity activity = read(12);
		assertEquals("奥朗A1001深度评测", text(activity, R.id.cmsread_title));
		assertEquals(activity.getString(R.string.cmsread_origin_biao12), text(activity, R.id.cmsread_tip_origin));
		assertEquals("本站", text(activity, R.id.cmsread_tip_web));
		assertEquals("评测组", text(activity, R.id.cmsread_tip_author));
		assertEquals("2024-03-28", text(activity, R.id.cmsread_tip_time));
		assertEquals("11评", text(activity, R.id.cmsread_comment_nums));
		String html = html(activity);
		assertTrue(html, html.contains("<title>奥朗A1001深度评测</title>") && html.contains("第一页") && html.contains("第二页"));
		pageFinished(activity);
		final View related = activity.findViewById(R.id.cms_relevance_layout);
		final View ad = activity.findViewById(R.id.cmsread_adv_wrap);
		// The related list and the ad are waited for only after the page has been marked finished.
		waitFor(() -> related.getVisibility() == View.VISIBLE && ad.getVisibility() == View.VISIBLE);
		ListView watches = (ListView) activity.findViewById(R.id.cms_relevance_listview);
		assertEquals(2, watches.getAdapter().getCount());
		// Position 1 is the second related watch; its pid, 14, goes into the started intent.
		watches.performItemClick(null, 1, 0);
		assertEquals(14, shadowOf(activity).getNextStartedActivity().getIntExtra("pid", 0));

		// the ad keeps its 640x160 ratio, a tap opens its link
		View img = activity.findViewById(R.id.cmsread_adv);
		int screen = activity.getResources().getDisplayMetrics().widthPixels;
		// The height is the screen width times 160/640, e.g. 1080 px gives 270 px. The integer
		// result must equal the layout height exactly.
		assertEquals(screen * 160 / 640, img.getLayoutParams().height);
		img.performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The ad link is the API base with /api replaced by the static page path, so the check
		// follows whatever address the server runs at.
		assertEquals(server.apiUrl().replace("/api", "/static/adv/1.html"), open.getDataString());
	}

	@Test
	public void externalArticleShowsItsSourceAndMissingOneTheError()
	{
		CmsReadActivity activity = read(3);
		assertEquals(activity.getString(R.string.cmsread_origin_out), text(activity, R.id.cmsread_tip_origin));
		assertEquals("钟表周刊", text(activity, R.id.cmsread_tip_web));
		final CmsReadActivity missing = start(CmsReadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CmsReadActivity.class).putExtra("cid", 999));
		waitFor(() -> "文章不存在".equals(ShadowToast.getTextOfLatestToast()));
		// Id 999 does not exist, so only the toast appears and the content layout never becomes
		// VISIBLE.
		assertTrue(missing.findViewById(R.id.cmsread).getVisibility() != View.VISIBLE);
	}

	@Test
	public void pageButtonListsPagesAndShowsThePicked()
	{
		CmsReadActivity activity = read(12);
		click(activity, R.id.cmsread_page);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView pages = (ListView) popup.getContentView().findViewById(R.id.pop_listview);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals("机芯与走时", pages.getAdapter().getItem(1));
		// Picking the second page closes the popup and reloads the HTML with only that page's
		// content.
		pages.performItemClick(null, 1, 1);
		assertFalse(popup.isShowing());
		String html = html(activity);
		assertTrue(html, html.contains("第二页") && !html.contains("第一页"));
	}

	/** The link host of the app's router, read from its source so that it is written nowhere else. */
	static String routerHost() throws Exception
	{
		// The path is read relative to the working directory, so the test must run from the module
		// root where src/main lies.
		String src = new String(Files.readAllBytes(Paths.get("src/main/java/com/lanvetor/webview/CmsReadWebViewClient.java")),
				StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("regIndex = \"\\^http://\\(\\.\\*\\)(.+?)\\(/\\*\\)\\$\"").matcher(src);
		assertTrue("no index pattern in the router", m.find());
		return m.group(1);
	}

	/** A tap on a link: the engine asks the app's client, the host starts the activity it asks for. */
	@SuppressWarnings("unchecked")
	private static Activity follow(CmsReadActivity from, String url) throws Exception
	{
		WebView web = (WebView) from.findViewById(R.id.cmsread_content);
		// True means the client took the link itself. A null next intent means it started no
		// activity, and follow then returns null.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		Intent next = shadowOf(from).getNextStartedActivity();
		// setup runs the started activity through create, start and resume, so its views and
		// extras can be checked.
		return next == null ? null : Robolectric.buildActivity(
				(Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
	}

	private static int newsTab(Activity main)
	{
		final ViewPager pager = (ViewPager) main.findViewById(R.id.cmslist_viewpager);
		// The pager's adapter is set later, so this waits for it before reading which tab is
		// selected.
		waitFor(() -> pager.getAdapter() != null);
		return pager.getCurrentItem();
	}

	private static int extra(Activity a, Class<?> screen, String key)
	{
		// Fails with the activity's string form if it is a different screen; otherwise returns the
		// int extra, or -1 if it is absent.
		assertTrue(String.valueOf(a), screen.isInstance(a));
		return a.getIntent().getIntExtra(key, -1);
	}

	@Test
	public void linksOpenTheirScreens() throws Exception
	{
		String site = server.site;
		// The server's site is set to the router's host so the article's links use the host the
		// client matches; the finally block restores the old value.
		server.site = routerHost();
		try
		{
			CmsReadActivity activity = read(13);
			List<String> links = new ArrayList<String>();
			// Takes every href from the article HTML and undoes the &amp; escaping, so query
			// strings reach the client as a tapped link would.
			Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html(activity));
			while (m.find())
			{
				links.add(m.group(1).replace("&amp;", "&"));
			}
			// Article 13 holds twelve links, which are checked in order below.
			assertEquals(12, links.size());
			assertEquals(12, extra(follow(activity, links.get(0)), CmsReadActivity.class, "cid"));
			assertEquals(2, newsTab(follow(activity, links.get(1))));   // cms/review.html: 评测
			assertEquals(1, newsTab(follow(activity, links.get(2))));   // cms/list/1.html: 新闻
			assertEquals(1, extra(follow(activity, links.get(3)), BrandChannelActivity.class, "brandid"));
			assertEquals(11, extra(follow(activity, links.get(4)), SeriesChannelActivity.class, "seriesid"));
			assertEquals(1, extra(follow(activity, links.get(5)), WatchActivity.class, "pid"));
			for (int i = 6; i <= 8; i++)                                // dealers: brand, area
			{
				Activity a = follow(activity, links.get(i));
				assertEquals(2, extra(a, BrandChannelActivity.class, "currentTab"));
				// Links 6 and 7 carry brand 1 and area 21; link 8 carries brand 2 and no area,
				// which reads as 0.
				assertEquals(i == 8 ? 2 : 1, extra(a, BrandChannelActivity.class, "brandid"));
				assertEquals(i == 8 ? 0 : 21, extra(a, BrandChannelActivity.class, "shopAreaId"));
			}
			assertNull(follow(activity, links.get(9)));                // a shop page: not handled
			assertEquals(0, newsTab(follow(activity, links.get(10)))); // site root
			// The last link opens WebViewActivity, whose MainWebViewClient has loaded the same
			// URL, and its loading progress bar is GONE.
			Activity a = follow(activity, links.get(11));
			assertTrue(a instanceof WebViewActivity);
			WebView web = (WebView) a.findViewById(R.id.webview_show);
			assertTrue(shadowOf(web).getWebViewClient() instanceof MainWebViewClient);
			assertEquals(links.get(11), shadowOf(web).getLastLoadedUrl());
			assertEquals(View.GONE, a.findViewById(R.id.loading_progress_bar).getVisibility());
		}
		finally
		{
			server.site = site;
		}
	}
}
