/*
 * Tests the compare list and the side-by-side comparison of two watches. openList stores three
 * watches through CompareBo before CompareListActivity starts, so the list reads them on creation,
 * newest first. The comparison tests read CompareActivity's rows through rowView, which finds a
 * row by its parameter title. row joins the left and right values with "|", and color reads the
 * left value's text colour to follow the difference highlight. The remaining tests cover missing
 * or unknown ids, a list refilled when the user comes back, and clearing.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvetor.bo.CompareBo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The compare list and the side-by-side comparison. */
public class CompareTest extends BackendTestCase
{
	/** The compare list holding watches 1, 2 and 3, added in that order. */
	static CompareListActivity openList()
	{
		// Stored before start, since the list is built from what CompareBo holds when the activity
		// is created.
		CompareBo bo = new CompareBo(RuntimeEnvironment.getApplication());
		bo.addCompareItem("1", "奥朗 海洋系列 A1001.1 海洋潜水表");
		bo.addCompareItem("2", "奥朗 海洋系列 A1002.1 海洋女士表");
		bo.addCompareItem("3", "奥朗 海洋系列 A1003.1 海洋计时");
		return start(CompareListActivity.class, new Intent(RuntimeEnvironment.getApplication(), CompareListActivity.class));
	}

	static ListView list(CompareListActivity a)
	{
		return a.findViewById(R.id.compare_list);
	}

	@Test
	public void listComparesOnlyWithExactlyTwoSelected()
	{
		CompareListActivity a = openList();
		ListView list = list(a);
		assertEquals(3, list.getAdapter().getCount());
		// Row 0 holds the last watch added, so rows run 3, 2, 1.
		assertEquals("奥朗 海洋系列 A1003.1 海洋计时", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.pname)).getText().toString());
		View button = a.findViewById(R.id.compare_button);
		assertTrue(button.hasOnClickListeners());

		// performItemClick with a null view only fires the list's item listener for that position;
		// the button's listener is checked after each selection change.
		list.performItemClick(null, 2, 0);
		assertTrue(button.hasOnClickListeners());
		list.performItemClick(null, 0, 0);
		assertFalse(button.hasOnClickListeners());
		button.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());

		list.performItemClick(null, 2, 0);
		button.performClick();
		// The started intent carries the two ids as int extras, in the order asserted here.
		Intent compare = shadowOf(a).getNextStartedActivity();
		assertEquals(2, compare.getIntExtra("pid1", 0));
		assertEquals(1, compare.getIntExtra("pid2", 0));

		click(a, R.id.compare_add);
		Intent add = shadowOf(a).getNextStartedActivity();
		// The add button opens MainActivity on tab 2 with allowDbClick false.
		assertEquals(2, add.getIntExtra("fragmentTab", 0));
		assertFalse(add.getBooleanExtra("allowDbClick", true));
		MainActivity main = start(MainActivity.class, add);
		boolean finder = false;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// The flag is OR-ed over all fragments, so one visible WatchSelFragment is enough.
			finder |= f instanceof WatchSelFragment && f.isVisible();
		}
		assertTrue(finder);
	}

	@Test
	public void compareTwoSideBySideAndHighlightDifferences()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompareActivity.class).putExtra("pid1", 1).putExtra("pid2", 2);
		CompareActivity a = start(CompareActivity.class, intent);
		ListView list = a.findViewById(R.id.compare_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("奥朗海洋系列A1001.1 海洋潜水表", ((TextView) a.findViewById(R.id.compare_item_left)).getText().toString());
		assertEquals("奥朗海洋系列A1002.1 海洋女士表", ((TextView) a.findViewById(R.id.compare_item_right)).getText().toString());
		// row gives "left|right"; an empty right value leaves "A2824-2|" as asserted below.
		assertEquals("¥52,000 (官方指导价)|¥25,600 (欧元价折合人民币)", row(list, "指导价"));
		assertEquals("精钢|精钢", row(list, "表冠材质"));
		assertEquals("是|否", row(list, "表冠闭锁"));
		assertEquals("A2824-2|", row(list, "机芯型号"));

		int link = a.getResources().getColor(R.color.textLinkColor);
		// Before show-diff is turned on, even a differing row keeps a colour other than the link
		// colour.
		assertTrue(color(list, "表冠闭锁") != link);
		click(a, R.id.compare_showdiff);
		assertEquals(a.getString(R.string.compare_showdiff_cancel), ((TextView) a.findViewById(R.id.compare_showdiff)).getText().toString());
		assertEquals(link, color(list, "表冠闭锁"));
		// A row whose two values match keeps its colour while differences are shown.
		assertTrue(color(list, "表冠材质") != link);
		// A second click turns the highlight off again.
		click(a, R.id.compare_showdiff);
		assertTrue(color(list, "表冠闭锁") != link);
	}

	static View rowView(ListView list, String title)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with getView and no recycled view, so the whole list is
			// scanned for every lookup.
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.compare_param_title)).getText().toString())) {
				return row;
			}
		}
		// A missing title fails the test here rather than returning null.
		throw new AssertionError("no row " + title);
	}

	static String row(ListView list, String title)
	{
		View row = rowView(list, title);
		return ((TextView) row.findViewById(R.id.compare_param_left)).getText() + "|" + ((TextView) row.findViewById(R.id.compare_param_right)).getText();
	}

	static int color(ListView list, String title)
	{
		return ((TextView) rowView(list, title).findViewById(R.id.compare_param_left)).getCurrentTextColor();
	}

	@Test
	public void missingOrUnknownWatchIsNotCompared()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompareActivity.class).putExtra("pid1", 1);
		start(CompareActivity.class, intent);
		// With only pid1 the toast appears during start, before any request, so no wait is needed.
		assertEquals("对比数据不足", ShadowToast.getTextOfLatestToast());

		// An id the backend does not know yields its error toast after the answer, and no adapter
		// is set.
		CompareActivity a = start(CompareActivity.class, intent.putExtra("pid2", 99));
		waitFor(() -> "手表不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(((ListView) a.findViewById(R.id.compare_list)).getAdapter());
	}

	/** Watches added in the finder show when the user comes back to the list that was empty. */
	@Test
	public void listComingBackShowsWatchesAddedMeanwhile()
	{
		// Started without stored items, so the blank view shows.
		ActivityController<CompareListActivity> c = Robolectric.buildActivity(CompareListActivity.class).setup();
		CompareListActivity a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.listview_blank).getVisibility());
		// Items are added while the activity is stopped; only restart and resume can bring them
		// into the list.
		c.pause().stop();
		CompareBo bo = new CompareBo(a);
		bo.addCompareItem("1", "奥朗 海洋系列 A1001.1 海洋潜水表");
		bo.addCompareItem("2", "奥朗 海洋系列 A1002.1 海洋女士表");
		c.restart().start().resume();
		assertEquals(2, list(a).getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.listview_blank).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.compare_list_wrap).getVisibility());
	}

	@Test
	public void clearEmptiesTheListAndShowsTheBlankView()
	{
		CompareListActivity a = openList();
		click(a, R.id.compare_clear);
		// Clearing empties the stored items as well as the adapter.
		assertEquals(0, new CompareBo(a).countCompares());
		assertEquals(0, list(a).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.listview_blank).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.compare_list_wrap).getVisibility());
	}
}
