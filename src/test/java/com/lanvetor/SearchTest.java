/*
 * Searches watches from the finder tab. openSearch clicks the tab's search button and starts
 * SearchActivity with the captured intent, and search sets a keyword and fires the IME search
 * action as the keyboard would. Row counts, loading more after failures and opening a watch reuse
 * SeriesChannelTest's helpers.
 */
package com.lanvetor;

import static com.lanvetor.SeriesChannelTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Search watches by keyword from the 找表 tab. */
public class SearchTest extends BackendTestCase
{
	static SearchActivity openSearch()
	{
		View tab = WatchSelTest.finderTab();
		tab.findViewById(R.id.watch_search).performClick();
		Intent next = shadowOf(WatchSelTest.main).getNextStartedActivity();
		return start(SearchActivity.class, next);
	}

	static void search(SearchActivity a, String keyword)
	{
		EditText box = a.findViewById(R.id.search);
		box.setText(keyword);
		// IME_ACTION_SEARCH is passed to the box's editor-action handling, which starts the query.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void keywordListsPagesAndOpensWatch()
	{
		SearchActivity a = openSearch();
		ListView lv = a.findViewById(R.id.listview);
		search(a, "海洋");
		waitFor(() -> rows(lv) == 10 && lv.getVisibility() == View.VISIBLE);
		// The last list item is the footer; clicking it loads page 2, which adds the eleventh
		// watch.
		lv.getAdapter().getView(lv.getCount() - 1, null, lv).performClick();
		waitFor(() -> rows(lv) == 11);

		// Header views are skipped, so this taps row index 10, the eleventh watch, id 11.
		lv.performItemClick(null, lv.getHeaderViewsCount() + 10, 0);
		SeriesChannelTest.opensWatch(a, 11);
	}

	@Test
	public void loadMoreWorksAgainAfterFailedPages()
	{
		SearchActivity a = openSearch();
		ListView lv = a.findViewById(R.id.listview);
		search(a, "海洋");
		waitFor(() -> rows(lv) == 10 && lv.getVisibility() == View.VISIBLE);
		SeriesChannelTest.loadMoreAfterFailures(lv);
		waitFor(() -> rows(lv) == 11);
	}

	@Test
	public void noMatchShowsBlankAndEmptyKeywordSendsNothing()
	{
		SearchActivity a = openSearch();
		// An empty keyword is rejected before any request: the toast comes from the app, and the
		// progress bar stays hidden.
		search(a, "");
		settle();
		// the stand-in would answer an empty keyword with an error toast of its own
		assertEquals("关键词不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.loading_progress_bar).getVisibility());

		// A keyword with no matches hides the list and shows the blank view.
		search(a, "不存在的表");
		waitFor(() -> a.findViewById(R.id.listview_blank).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.listview).getVisibility());
	}
}
