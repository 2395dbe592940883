/*
 * Checks the upgrade path when the backend offers version 2 ("1.1"). Launching the app shows the
 * 软件升级 dialog, and its positive button starts UpdateVersionService with the app name and download
 * URL. Running that service by hand writes the file to external storage and posts a notification.
 * The version is set once for the class and reset afterwards, and the per-test backend reset is
 * disabled.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lanvetor.application.BiaoApplication;
import com.lanvetor.service.UpdateVersionService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The stand-in offers a version above the manifest's versionCode 1 (equal versions: StartAndLeaveTest). */
public class NewVersionTest extends BackendTestCase
{
	@BeforeClass
	public static void offerNewVersion()
	{
		server.reset();
		// This is set before any activity starts, so the launch-time version check already sees
		// the higher version.
		server.setVersion(2, "1.1");
	}

	/** Not reset per test: the application has sent its version request by the time @Before runs. */
	@Override
	public void resetBackend()
	{
	}

	@AfterClass
	public static void restoreVersion()
	{
		server.reset();
	}

	@Test
	public void upgradeDialogDownloadsTheNewVersion() throws Exception
	{
		Activity main = LaunchApp.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("软件升级", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the click's posted work before the started service is read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(main).getNextStartedService();
		assertEquals(UpdateVersionService.class.getName(), intent.getComponent().getClassName());
		assertEquals(main.getString(R.string.app_name), intent.getStringExtra("app_name"));
		String url = "http://localhost:" + server.port() + "/static/download/lanvetor-update.apk";
		assertEquals(url, intent.getStringExtra("down_url"));

		// Robolectric only records started services, so the service is built from the captured
		// intent and its start command is run directly.
		Robolectric.buildService(UpdateVersionService.class, intent).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// text returns null while there is no notification, so waitFor keeps polling until the
		// download-complete text appears.
		waitFor(() -> "下载完成，点击安装".equals(text(nm)));
		File file = new File(Environment.getExternalStorageDirectory(),
				BiaoApplication.downloadDir + "/lanvetor-update.apk");
		// The file must hold exactly the body the backend serves for that download path.
		assertEquals("placeholder download /static/download/lanvetor-update.apk\n",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(main.getString(R.string.app_name), done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	/**
	 * Reads the first notification's text. String.valueOf turns a missing text into the string
	 * "null", which still doesn't match the awaited text.
	 */
	private static String text(NotificationManager nm)
	{
		if (shadowOf(nm).getAllNotifications().isEmpty()) {
			return null;
		}
		return String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
