/*
 * Drives the my-comments screen through Robolectric against the backend the base class runs. A
 * user logs in, the screen is opened from the 我的 tab with MyCollectTest's helpers, and each of its
 * two fragment lists (received and sent) is read after its adapter is in place. Tests tap rows to
 * check the article intent, reply through the popup and reopen the screen to see the sent list
 * grow, and rebuild a fragment's view. Failure tests set server.maxClockSkew to -1 so requests are
 * refused, and put back 600 in finally so later tests get normal answers.
 */
package com.lanvetor;

import static com.lanvetor.MyCollectTest.loaded;
import static com.lanvetor.MyCollectTest.loading;
import static com.lanvetor.MyCollectTest.openFromMe;
import static com.lanvetor.MyCollectTest.page;
import static com.lanvetor.MyCollectTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvetor.dm.CmsCommentItem;
import com.lanvetor.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** My received and sent comments from the 我的 tab, opening the article, replying. */
public class MyCommentTest extends BackendTestCase
{
	/**
	 * Finds the comment ListView inside the page of the given fragment class. The cast needs
	 * cms_comment_listview to be a ListView; the failure tests cast it further to XListView.
	 */
	static ListView list(MyCommentActivity activity, Class<? extends android.support.v4.app.Fragment> tab)
	{
		return (ListView) page(activity, tab).findViewById(R.id.cms_comment_listview);
	}

	/**
	 * Unchecked cast: the adapter's items must be CmsCommentItem, otherwise the test fails with
	 * ClassCastException.
	 */
	static CmsCommentItem row(ListAdapter rows, int i)
	{
		return (CmsCommentItem) rows.getItem(i);
	}

	@Test
	public void receivedAndSentCommentsListAndOpenTheirArticle()
	{
		loginAs("zhangsan", "123456");
		MyCommentActivity comments = openFromMe(R.id.my_comment, MyCommentActivity.class);
		ListView received = list(comments, MyCommentReceiveFragment.class);
		ListAdapter rows = loaded(received);
		assertEquals(1, rows.getCount());
		assertEquals("lisi", row(rows, 0).getAuthor());
		// The row view is built straight from the adapter with no convertView, so the text checks
		// don't depend on the ListView having laid out its children.
		View shown = rows.getView(0, null, received);
		assertEquals("来自文章《" + row(rows, 0).getSubject() + "》", ((TextView) shown.findViewById(R.id.comment_subject)).getText().toString());
		assertEquals("我的评论：评测很详细，谢谢！", ((TextView) shown.findViewById(R.id.comment_content_parent)).getText().toString());
		tapRow(received, 0);
		// The article id travels as the int extra cid; the default is 0, so a missing extra fails
		// against 12 instead of passing.
		assertEquals(12, shadowOf(comments).getNextStartedActivity().getIntExtra("cid", 0));

		// The sent tab is read on the same activity instance, so both fragments exist at once.
		ListView sent = list(comments, MyCommentSendFragment.class);
		ListAdapter mine = loaded(sent);
		assertEquals(5, mine.getCount());
		assertEquals("机芯走时很准。", row(mine, 0).getComment());
		assertEquals("zhangsan", row(mine, 0).getAuthor());
		tapRow(sent, 0);
		assertEquals(12, shadowOf(comments).getNextStartedActivity().getIntExtra("cid", 0));
	}

	@Test
	public void replyToReceivedCommentShowsInSentList()
	{
		loginAs("zhangsan", "123456");
		MyCommentActivity comments = openFromMe(R.id.my_comment, MyCommentActivity.class);
		ListView received = list(comments, MyCommentReceiveFragment.class);
		loaded(received).getView(0, null, received).findViewById(R.id.comment_reply).performClick();
		// The reply popup is fetched from the application's shadow, which records the most
		// recently shown PopupWindow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		EditText box = (EditText) popup.getContentView().findViewById(R.id.comment_text);
		TextView send = (TextView) popup.getContentView().findViewById(R.id.comment_send);
		assertEquals("回复 lisi 的评论", box.getHint().toString());
		// While the box is empty the send button has no click listener, so tapping it does nothing
		// until text is entered.
		assertFalse(send.hasOnClickListeners());

		// Typed, as the box's watcher reads the text being edited.
		box.append("谢谢你的回复");
		send.performClick();
		// waitFor polls until the success toast appears; only then are the closed popup and the
		// emptied box checked.
		waitFor(() -> "评论发布成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(popup.isShowing());
		assertEquals("", box.getText().toString());

		// The screen is opened again so the sent list is fetched anew: the reply becomes row 0 and
		// the count goes from 5 to 6.
		comments = openFromMe(R.id.my_comment, MyCommentActivity.class);
		ListAdapter mine = loaded(list(comments, MyCommentSendFragment.class));
		assertEquals(6, mine.getCount());
		assertEquals("谢谢你的回复", row(mine, 0).getComment());
		// The reply takes the article id 12 of the comment it answers and links that comment as
		// its parent.
		assertEquals(12, row(mine, 0).getCid());
		assertEquals("同感，第二页很有用。", row(mine, 0).getParent().getComment());
	}

	@Test
	public void replyBoxKeeps140CharactersAndEmptyDisablesSend()
	{
		loginAs("zhangsan", "123456");
		MyCommentActivity comments = openFromMe(R.id.my_comment, MyCommentActivity.class);
		ListView received = list(comments, MyCommentReceiveFragment.class);
		loaded(received).getView(0, null, received).findViewById(R.id.comment_reply).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		EditText box = (EditText) popup.findViewById(R.id.comment_text);
		StringBuilder full = new StringBuilder();
		// 140 copies of one character fill the box exactly to the limit; one more character is
		// appended after that.
		for (int i = 0; i < 140; i++) {
			full.append('字');
		}
		box.append(full);
		box.append("多");
		// The 141st character is dropped, so the text still equals the 140-character string, and a
		// toast reports the limit.
		assertEquals(full.toString(), box.getText().toString());
		assertEquals("你输入的字数已经超过了140字限制！", ShadowToast.getTextOfLatestToast());
		// Send is enabled while the box is full; clearing the text removes its listener again.
		assertTrue(popup.findViewById(R.id.comment_send).hasOnClickListeners());
		box.getText().clear();
		assertFalse(popup.findViewById(R.id.comment_send).hasOnClickListeners());
	}

	/**
	 * Builds, creates, starts and resumes the activity directly from an explicit intent instead of
	 * through the 我的 tab. It returns the controller so tests can drive the lifecycle later.
	 */
	static ActivityController<MyCommentActivity> openComments()
	{
		return Robolectric.buildActivity(MyCommentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyCommentActivity.class)).setup();
	}

	/** Opens 我的评论 as zhangsan, waits for both lists, then has every request answer an error. */
	static ActivityController<MyCommentActivity> openLoadedAndFailNext()
	{
		loginAs("zhangsan", "123456");
		ActivityController<MyCommentActivity> controller = openComments();
		// Both lists must finish their first load before failures are switched on; otherwise the
		// initial requests would fail instead.
		loaded(list(controller.get(), MyCommentReceiveFragment.class));
		loaded(list(controller.get(), MyCommentSendFragment.class));
		// Callers must put this back to 600 in a finally block, because the backend is shared by
		// the later tests.
		server.maxClockSkew = -1;
		return controller;
	}

	@Test
	public void failedRefreshStopsTheListsIndicators()
	{
		MyCommentActivity comments = openLoadedAndFailNext().get();
		XListView received = (XListView) list(comments, MyCommentReceiveFragment.class);
		XListView sent = (XListView) list(comments, MyCommentSendFragment.class);
		try {
			// RefreshAuto starts a refresh on each list. loading must be true right after, then
			// turn false once the error answers are handled.
			received.RefreshAuto();
			sent.RefreshAuto();
			assertTrue(loading(received) && loading(sent));
			waitFor(() -> !loading(received) && !loading(sent));
		} finally {
			server.maxClockSkew = 600;
		}
	}

	@Test
	public void answersAfterLeavingAreDropped() throws Exception
	{
		ActivityController<MyCommentActivity> controller = openLoadedAndFailNext();
		XListView received = (XListView) list(controller.get(), MyCommentReceiveFragment.class);
		XListView sent = (XListView) list(controller.get(), MyCommentSendFragment.class);
		try {
			received.RefreshAuto();
			sent.RefreshAuto();
			// The backend has replied before the activity is torn down, so the replies are still
			// pending on the main thread. settle then runs them after destroy, and the test passes
			// only if nothing throws.
			requestsAnswered();
			controller.pause().stop().destroy();
			settle();
		} finally {
			server.maxClockSkew = 600;
		}
	}

	@Test
	public void listsViewBuiltAgainShowsTheRows()
	{
		loginAs("zhangsan", "123456");
		MyCommentActivity comments = openComments().get();
		FragmentManager fm = comments.getSupportFragmentManager();
		// A copy of the fragment list is walked, so the detach and attach transactions below can't
		// change the collection being iterated.
		for (Fragment f : new ArrayList<>(fm.getFragments())) {
			loaded((ListView) f.getView().findViewById(R.id.cms_comment_listview));
			// Detaching drops the fragment's view and attaching builds a new one.
			// executePendingTransactions makes each step take effect at once.
			fm.beginTransaction().detach(f).commit();
			fm.executePendingTransactions();
			fm.beginTransaction().attach(f).commit();
			fm.executePendingTransactions();
			// The rebuilt list must show its rows again and keep the progress bar hidden.
			assertTrue(loaded((ListView) f.getView().findViewById(R.id.cms_comment_listview)).getCount() > 0);
			assertEquals(View.GONE, f.getView().findViewById(R.id.loading_progress_bar).getVisibility());
		}
	}
}
