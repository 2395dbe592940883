/*
 * Covers a watch's photo pages. WatchPageTest opens watch 1 and its 图片 tab, whose list has one row
 * per photo type, each with a grid of photos. Tapping a grid cell starts ImgReadActivity with the
 * photo id and the watch pid. The reader shows ImgReadFragment pages in a ViewPager with a
 * current/total lead, type buttons that move the pager, and save and share actions. Saving depends
 * on the storage state set through ShadowEnvironment, and sharing is checked through the fields
 * that SdkSettings records.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvetor.dm.ImgItem;

import com.lanvetor.application.BiaoApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.SdkSettings;

/** The watch's photos: grouped on the 图片 tab, read full screen, saved and shared. */
public class PhotoReadTest extends BackendTestCase
{
	/** Opens the reader as the 图片 tab of watch 1 does when the photo of that group and place is tapped. */
	static ImgReadActivity openPhoto(int group, int place)
	{
		WatchActivity watch = WatchPageTest.openWatch(1);
		View v = WatchPageTest.tab(watch, 2, WatchImgFragment.class);
		ListView list = v.findViewById(R.id.img_listview);
		waitFor(() -> list.getAdapter() != null);
		// The group's row view is built from the adapter to reach its grid, and place is the grid
		// position tapped.
		View row = list.getAdapter().getView(group, null, list);
		GridView grid = row.findViewById(R.id.img_group_grid);
		grid.performItemClick(null, place, 0);
		Intent intent = shadowOf(watch).getNextStartedActivity();
		ImgReadActivity a = start(ImgReadActivity.class, intent);
		// Returns only once the pager has its adapter, so callers can read the lead and the pager
		// right away.
		waitFor(() -> pager(a).getAdapter() != null);
		return a;
	}

	static ViewPager pager(ImgReadActivity a)
	{
		return a.findViewById(R.id.imgread_viewpager);
	}

	static String lead(ImgReadActivity a)
	{
		// The lead reads current/total, for example 2/3.
		return ((TextView) a.findViewById(R.id.imgread_pagelead)).getText().toString();
	}

	@Test
	public void photosGroupedByTypeOpenFullScreenAtTheTappedPhoto()
	{
		WatchActivity watch = WatchPageTest.openWatch(1);
		View v = WatchPageTest.tab(watch, 2, WatchImgFragment.class);
		ListView list = v.findViewById(R.id.img_listview);
		waitFor(() -> list.getAdapter() != null);
		// There are two photo groups; the second, 实拍图, holds a single photo with id 3.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("实拍图", ((TextView) row.findViewById(R.id.img_group_name)).getText().toString());
		GridView grid = row.findViewById(R.id.img_group_grid);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Intent intent = shadowOf(watch).getNextStartedActivity();
		assertEquals(3, intent.getIntExtra("id", 0));
		assertEquals(1, intent.getIntExtra("pid", 0));

		ImgReadActivity a = start(ImgReadActivity.class, intent);
		// The reader opens at the tapped photo: id 3 is the third of three, so the pager is at
		// item 2 and the lead reads 3/3.
		waitFor(() -> "3/3".equals(lead(a)));
		assertEquals(2, pager(a).getCurrentItem());
		// The origin line is only filled once that page's view is built, hence the wait.
		waitFor(() -> origin(a, 3) != null);
		assertEquals("图片来自：表友论坛网友 小王", origin(a, 3));

		pager(a).setCurrentItem(1);
		assertEquals("2/3", lead(a));
		// Type buttons move the pager: type 20 to item 2 (3/3), type 10 back to item 0 (1/3).
		click(a, R.id.imgread_type_20);
		assertEquals(2, pager(a).getCurrentItem());
		assertEquals("3/3", lead(a));
		click(a, R.id.imgread_type_10);
		assertEquals("1/3", lead(a));
		// A type with no photos gets no click listener.
		assertFalse(a.findViewById(R.id.imgread_type_30).hasOnClickListeners());
	}

	/** The origin line of the shown photo's page, or null while that page is not built. */
	static String origin(ImgReadActivity a, int id)
	{
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Fragments are matched by the ImgItem in their arguments. A hidden origin line gives
			// an empty string, which is kept apart from null for a page not yet built.
			if (f != null && f.getView() != null && ((ImgItem) f.getArguments().getSerializable("imgitem")).getId() == id) {
				TextView t = f.getView().findViewById(R.id.imgread_origininfo);
				return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
			}
		}
		return null;
	}

	@Test
	public void downloadSavesThePhotoUnlessThereIsNoSdCard()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Group 0, place 1 is the second photo, id 2, so the saved file is 2.png.
		ImgReadActivity a = openPhoto(0, 1);
		assertEquals("2/3", lead(a));
		File file = new File(Environment.getExternalStorageDirectory() + "/" + BiaoApplication.downloadDir + "/2.png");
		// Deleting the file first makes the length check below prove a new write.
		file.delete();
		click(a, R.id.imgread_download);
		assertEquals("图片保存到" + Environment.getExternalStorageDirectory() + "/" + BiaoApplication.downloadDir + "/2.png",
				ShadowToast.getTextOfLatestToast());
		// The toast with the path comes at once, but the file is written later, hence the wait.
		waitFor(() -> file.length() > 0);

		// With the card removed, saving only shows a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(a, R.id.imgread_download);
		assertEquals("SD卡不可用", ShadowToast.getTextOfLatestToast());
	}

	/** Before the photos have come, and for a watch without photos, save and share do nothing. */
	@Test
	public void saveAndShareWaitForAPhoto()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgReadActivity.class).putExtra("id", 0).putExtra("pid", 2);
		ImgReadActivity a = start(ImgReadActivity.class, intent);
		// The first save click comes before the photos arrive; the second save and the share click
		// come after.
		click(a, R.id.imgread_download);
		waitFor(() -> pager(a).getAdapter() != null);
		click(a, R.id.imgread_download);
		click(a, R.id.imgread_share);
		// Neither a toast nor a popup appears, so both actions did nothing.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	/** A source line without a user part shows the site alone. */
	@Test
	public void sourceWithoutUserShowsTheSite()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgReadActivity.class).putExtra("pid", 2);
		ImgReadActivity a = start(ImgReadActivity.class, intent);
		// A bare site and a site followed by an empty part after the bar give the same line,
		// ending in a space.
		for (String info : new String[] {"表友论坛", "表友论坛|"}) {
			ImgItem item = new ImgItem();
			item.setImgurl(server.apiUrl().replace("/api", "/static/img/3.png"));
			item.setImgorigininfo(info);
			// Each fragment is built directly around an ImgItem and added over the content, so
			// executePendingTransactions creates its view at once.
			ImgReadFragment f = new ImgReadFragment(item);
			a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
			a.getSupportFragmentManager().executePendingTransactions();
			assertEquals("图片来自：表友论坛网友 ", ((TextView) f.getView().findViewById(R.id.imgread_origininfo)).getText().toString());
		}
	}

	@Test
	public void shareThePhotoShown()
	{
		ImgReadActivity a = openPhoto(1, 0);
		click(a, R.id.imgread_share);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The first target records its platform and the shared title, the page URL with the #img3
		// anchor for photo 3, and the image URL.
		popup.getContentView().findViewById(R.id.share_weixin_moment).performClick();
		assertEquals("WechatMoments", SdkSettings.lastSharedPlatform);
		assertEquals("A1001.1 海洋潜水表 表友实拍实拍图片欣赏", SdkSettings.lastShared.getTitle());
		assertTrue(SdkSettings.lastShared.getUrl().endsWith("/watch/show/1.html#img3"));
		assertTrue(SdkSettings.lastShared.getImageUrl().endsWith("/static/img/3.png"));
		// That target then reports its client as unavailable through a toast.
		waitFor(() -> a.getString(R.string.wechat_client_inavailable).equals(ShadowToast.getTextOfLatestToast()));

		click(a, R.id.imgread_share);
		popup.getContentView().findViewById(R.id.share_weibo).performClick();
		// The other target shares text made of the brand, series and title, followed by a details
		// link.
		assertTrue(SdkSettings.lastShared.getText().startsWith("奥朗 海洋系列 A1001.1 海洋潜水表 表友实拍实拍图片欣赏。详情："));
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
	}
}
