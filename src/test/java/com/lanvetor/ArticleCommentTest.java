/*
 * Robolectric tests of the comment screen reached from an article, run against the server of their
 * base class. The helpers open article 12 and follow its comment count to CmsCommentActivity. They
 * read rows through the adapter wrapped inside the XListView's HeaderViewListAdapter and drive the
 * comment popup by editing its EditText and clicking its send view. The tests cover the first page
 * and load-more, asking again for a page that failed, posting and replying, the empty and
 * 140-character checks, and a guest being sent to login.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvetor.dm.CmsCommentItem;
import com.lanvetor.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** An article's comment list, commenting and replying, and their checks. */
public class ArticleCommentTest extends BackendTestCase
{
	/**
	 * Opens the comment screen the way a user does and waits until count data rows are loaded. The
	 * intent check makes sure the tap leads to CmsCommentActivity.
	 */
	private static CmsCommentActivity comments(final int count)
	{
		CmsReadActivity article = ArticleReadTest.read(12);
		click(article, R.id.cmsread_comment_nums);
		Intent next = shadowOf(article).getNextStartedActivity();
		assertEquals(CmsCommentActivity.class.getName(), next.getComponent().getClassName());
		final CmsCommentActivity activity = start(CmsCommentActivity.class, next);
		// rows is null until the activity sets an adapter, hence the null check before the count.
		waitFor(() -> rows(activity) != null && rows(activity).getCount() == count);
		return activity;
	}

	/**
	 * Returns the activity's own adapter without the header and footer rows, so positions are data
	 * positions; it returns null before an adapter is set.
	 */
	private static ListAdapter rows(CmsCommentActivity activity)
	{
		HeaderViewListAdapter a = (HeaderViewListAdapter) ((XListView) activity.findViewById(R.id.cms_comment_listview)).getAdapter();
		return a == null ? null : a.getWrappedAdapter();
	}

	private static String row(CmsCommentActivity activity, int position, int id)
	{
		// Each call builds a new row view from the adapter. The result is the text, or null when
		// that child is not VISIBLE.
		View v = rows(activity).getView(position, null, null).findViewById(id);
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	private static PopupWindow popup()
	{
		// The popup shown last in the application, which here is the comment box.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static EditText box()
	{
		return (EditText) popup().getContentView().findViewById(R.id.comment_text);
	}

	/** Types into the box the way a keyboard does: the box's own text is edited in place. */
	private static void write(String text)
	{
		// Editing the Editable in place, not calling setText, runs the box's text watchers as
		// typing does.
		box().getText().replace(0, box().length(), text);
	}

	private static boolean send()
	{
		// performClick returns true only when a click listener ran; the empty-box test relies on a
		// false result.
		return popup().getContentView().findViewById(R.id.comment_send).performClick();
	}

	@Test
	public void commentListShowsFloorsAndQuotedParents()
	{
		final CmsCommentActivity activity = comments(10);
		assertEquals("收藏了。", row(activity, 0, R.id.comment_content));
		assertEquals("11楼", row(activity, 0, R.id.comment_floor));
		// The first row quotes no parent, so its parent view is not VISIBLE and row returns null.
		assertEquals(null, row(activity, 0, R.id.comment_content_parent));
		// comment 4 answers comment 3
		assertEquals(4, ((CmsCommentItem) rows(activity).getItem(7)).getId());
		assertEquals("夜光效果怎么样？", row(activity, 7, R.id.comment_content_parent));
		XListView list = (XListView) activity.findViewById(R.id.cms_comment_listview);
		// The last row of the full adapter is the footer. Clicking it loads the next page, which
		// here adds one row.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> rows(activity).getCount() == 11);
	}

	@Test
	public void pageThatFailedCanBeAskedForAgain()
	{
		final CmsCommentActivity activity = comments(10);
		XListView list = (XListView) activity.findViewById(R.id.cms_comment_listview);
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// With maxClockSkew at -1, the request gets the expired-request toast. The finally block
		// restores 600, so later tests see the usual setting even if the wait fails.
		server.maxClockSkew = -1;
		try
		{
			more.performClick();
			waitFor(() -> "请求已过期，请校准手机时间".equals(ShadowToast.getTextOfLatestToast()));
		}
		finally
		{
			server.maxClockSkew = 600;
		}
		// The same footer view is clicked again. The count reaching 11 shows that the failure left
		// load-more usable.
		more.performClick();
		waitFor(() -> rows(activity).getCount() == 11);
	}

	@Test
	public void commentAndReplyShowAtTheTop()
	{
		loginAs("zhangsan", "123456");
		final CmsCommentActivity activity = comments(10);
		click(activity, R.id.comment_text);
		assertTrue(popup().isShowing());
		write("好表");
		assertTrue(send());
		waitFor(() -> "评论发布成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("好表", row(activity, 0, R.id.comment_content));
		// The new comment is listed first with the next floor number, one past the 11 that the
		// first row showed.
		assertEquals("12楼", row(activity, 0, R.id.comment_floor));

		// reply to comment 10 (now the third row)
		assertEquals(10, ((CmsCommentItem) rows(activity).getItem(2)).getId());
		// The reply button sets the box hint to name the comment's author. The reply then appears
		// first, quoting its parent's content.
		rows(activity).getView(2, null, null).findViewById(R.id.comment_reply).performClick();
		assertEquals("回复 zhangsan 的评论", box().getHint().toString());
		write("同意");
		send();
		waitFor(() -> rows(activity).getCount() == 12);
		assertEquals("同意", row(activity, 0, R.id.comment_content));
		assertEquals("机芯走时很准。", row(activity, 0, R.id.comment_content_parent));
	}

	@Test
	public void emptyOrTooLongCommentIsRefused()
	{
		loginAs("zhangsan", "123456");
		final CmsCommentActivity activity = comments(10);
		click(activity, R.id.comment_text);
		write("x");
		write("");
		// Writing "x" and then clearing it leaves the box empty, and send does not act on it. A
		// single space does get through, but it is refused with the empty-content toast and no row
		// is added.
		assertFalse("send is off for an empty box", send());
		write(" ");
		send();
		waitFor(() -> "评论内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10, rows(activity).getCount());

		click(activity, R.id.comment_text);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 140; i++)
		{
			s.append('表');
		}
		// 140 characters are accepted. Appending one more shows the limit toast, and the box keeps
		// the 140, so the extra character is taken back.
		write(s.toString());
		box().getText().append('!');
		assertEquals("你输入的字数已经超过了140字限制！", ShadowToast.getTextOfLatestToast());
		assertEquals(s.toString(), box().getText().toString());
	}

	@Test
	public void guestIsSentToLoginThenCommentsFromTheArticle()
	{
		// Built through a kept controller so the lifecycle can be stepped later; no user is logged
		// in here yet.
		ActivityController<CmsReadActivity> controller = Robolectric.buildActivity(CmsReadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CmsReadActivity.class).putExtra("cid", 12)).setup();
		final CmsReadActivity article = controller.get();
		waitFor(() -> article.findViewById(R.id.cmsread).getVisibility() == View.VISIBLE);
		// For a guest, a tap on the article's comment box starts the login screen instead of
		// opening the box.
		click(article, R.id.cmsread_comment_text);
		assertEquals(LoginRegActivity.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());

		click(article, R.id.cmsread_comment_nums);
		final CmsCommentActivity list = start(CmsCommentActivity.class, shadowOf(article).getNextStartedActivity());
		waitFor(() -> rows(list) != null && rows(list).getCount() == 10);
		// The reply button on the comment list sends a guest to login as well.
		rows(list).getView(0, null, null).findViewById(R.id.comment_reply).performClick();
		assertEquals(LoginRegActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// back from the login screen the article notices the user (onStart) and takes the comment
		loginAs("lisi", "abc123");
		controller.pause().stop().restart().start().resume();
		click(article, R.id.cmsread_comment_text);
		write("第二页很有用");
		send();
		// The article's own count going from 11 to 12 shows the comment was posted from the
		// article screen. After a success the box is emptied.
		waitFor(() -> "12评".equals(ArticleReadTest.text(article, R.id.cmsread_comment_nums)));
		assertEquals("评论发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", box().getText().toString());
	}
}
