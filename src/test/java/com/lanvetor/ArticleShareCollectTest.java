/*
 * Checks that article 12's read screen shares through its share panel and collects the article.
 * sharePanel opens the panel by clicking the options view and takes the latest popup Robolectric
 * recorded. The share tests then click one platform entry and inspect the platform name and params
 * left in SdkSettings. icon reads the collect view's left drawable so the collect test can follow
 * its state. Every wait goes through the inherited waitFor, which runs the main looper while the
 * backend answers.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SdkSettings;

/** Sharing an article through the share panel, and collecting it. */
public class ArticleShareCollectTest extends BackendTestCase
{
	/**
	 * Asserts the panel is showing, so a click that opened nothing fails here and not as a null
	 * later.
	 */
	private static PopupWindow sharePanel(CmsReadActivity activity)
	{
		click(activity, R.id.cmsread_opt);
		PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(panel.isShowing());
		return panel;
	}

	@Test
	public void shareToQqSendsTitleUrlAndImage()
	{
		CmsReadActivity activity = ArticleReadTest.read(12);
		PopupWindow panel = sharePanel(activity);
		panel.getContentView().findViewById(R.id.share_qq).performClick();
		// The panel closes as soon as a platform is picked, before any share result arrives.
		assertFalse(panel.isShowing());
		assertEquals(QQ.NAME, SdkSettings.lastSharedPlatform);
		Platform.ShareParams sp = SdkSettings.lastShared;
		assertEquals("奥朗A1001深度评测", sp.getTitle());
		assertEquals("http://www." + server.site + "/cms/read/12.html", sp.getTitleUrl());
		assertEquals(server.apiUrl().replace("/api", "/static/cms/12.png"), sp.getImageUrl());
		// The share text is the title, a fixed separator, then the same title URL checked above.
		assertEquals("奥朗A1001深度评测。详情：" + sp.getTitleUrl(), sp.getText());
		waitFor(() -> activity.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
		// Once the success toast is seen, the latest dialog shown during the share must already be
		// dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shareToWechatReportsMissingClient()
	{
		final CmsReadActivity activity = ArticleReadTest.read(12);
		sharePanel(activity).getContentView().findViewById(R.id.share_weixin).performClick();
		assertEquals(Wechat.NAME, SdkSettings.lastSharedPlatform);
		// The WeChat params carry the article address in getUrl, not in getTitleUrl as for QQ.
		assertEquals("http://www." + server.site + "/cms/read/12.html", SdkSettings.lastShared.getUrl());
		waitFor(() -> activity.getString(R.string.wechat_client_inavailable).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Returns 0 when the view has no left compound drawable (index 0), else the resource id the
	 * drawable was made from.
	 */
	private static int icon(CmsReadActivity activity)
	{
		Drawable d = ((TextView) activity.findViewById(R.id.cmsread_collect)).getCompoundDrawables()[0];
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void collectTurnsOnAndOffWhenLoggedIn()
	{
		CmsReadActivity guest = ArticleReadTest.read(12);
		click(guest, R.id.cmsread_collect);
		// A guest's click opens the login screen instead of collecting.
		assertEquals(LoginRegActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

		loginAs("zhangsan", "123456");
		final CmsReadActivity activity = ArticleReadTest.read(12);
		// article 12 is among zhangsan's collections
		waitFor(() -> icon(activity) == R.drawable.collected);
		// Each click toggles the collection; the toast is awaited before the icon is compared,
		// because the icon only changes with the answer.
		click(activity, R.id.cmsread_collect);
		waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.collect, icon(activity));
		click(activity, R.id.cmsread_collect);
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.collected, icon(activity));
	}
}
