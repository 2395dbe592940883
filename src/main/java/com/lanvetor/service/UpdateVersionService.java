/*
 * Downloads an update package on a worker thread and offers it for install. onStartCommand checks
 * the intent, picks the target file, sets mDownloading and starts the thread; download streams the
 * body to the file and posts progress back to the main thread. On success onDownloaded shows a
 * tap-to-install notification and opens the installer; on IOException a failure notification is
 * shown. Both paths clear mDownloading and call stopSelf, and every notification uses NOTIFY_ID,
 * so each replaces the previous one.
 */
package com.lanvetor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;

import com.lanvetor.application.BiaoApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件名：UpdateVersionService.java
 * 功能：下载新版本安装包，在通知栏显示进度，下载完成后打开安装界面
 * The intent carries "app_name" (the notification title) and "down_url". The file goes to
 * external storage under BiaoApplication.downloadDir, named after the URL's last path segment.
 */
public class UpdateVersionService extends Service
{
	/**
	 * One id for progress, finish and failure, so a single notification is updated in place.
	 */
	private final static int NOTIFY_ID = 1;
	private final static String CHANNEL_ID = "update";
	
	private NotificationManager mNotificationManager;
	private Handler mHandler;
	private String mAppName;
	/**
	 * Read and written only on the main thread, in onStartCommand and in runnables posted to
	 * mHandler.
	 */
	private boolean mDownloading = false;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Used only as a started service; binding is not supported.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Bound to the main looper so posted progress and result callbacks run on the main thread.
		mHandler = new Handler(Looper.getMainLooper());
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// one download at a time; a second start while it runs is ignored
		if (intent == null || mDownloading)
		{
			return START_NOT_STICKY;
		}
		mAppName = intent.getStringExtra("app_name");
		final String downUrl = intent.getStringExtra("down_url");
		if (downUrl == null || downUrl.length() == 0)
		{
			// Without a URL there is nothing to do, so the service ends at once.
			stopSelf();
			return START_NOT_STICKY;
		}
		// The last path segment names the file; for a URL with no path it is null and the fallback
		// name is used.
		String name = Uri.parse(downUrl).getLastPathSegment();
		if (name == null || name.length() == 0)
		{
			name = "update.apk";
		}
		File dir = new File(Environment.getExternalStorageDirectory(), BiaoApplication.downloadDir);
		final File file = new File(dir, name);
		
		// Set before the thread starts, so a start command arriving during the download is
		// ignored.
		mDownloading = true;
		// Shows the notification at 0% before the first byte arrives.
		showProgress(0);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Network access on the main thread throws NetworkOnMainThreadException, so
					// the download runs here.
					download(downUrl, file);
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							onDownloaded(file);
						}
					});
				}
				catch (IOException e)
				{
					e.printStackTrace();
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showNotification("下载失败", 0, false, null);
							mDownloading = false;
							stopSelf();
						}
					});
				}
			}
		}).start();
		return START_NOT_STICKY;
	}
	
	private void download(String downUrl, File file) throws IOException
	{
		File dir = file.getParentFile();
		// A directory that cannot be created fails the download through the IOException path.
		if (!dir.exists() && !dir.mkdirs())
		{
			throw new IOException("cannot create " + dir);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(downUrl).openConnection();
		InputStream in = null;
		OutputStream out = null;
		try
		{
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + code + " for " + downUrl);
			}
			// getContentLength returns -1 when the server sends no length; the total > 0 check
			// then leaves the bar at 0 and avoids dividing by zero.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastPercent = 0;
			int len;
			while ((len = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, len);
				done += len;
				if (total > 0)
				{
					// done is a long, so done * 100 does not overflow; 20,000 of 2,000,000 bytes
					// gives 1.
					final int percent = (int) (done * 100 / total);
					// the notification changes only when the percentage does
					if (percent > lastPercent)
					{
						lastPercent = percent;
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showProgress(percent);
							}
						});
					}
				}
			}
		}
		finally
		{
			// Runs on success and failure alike, so the connection is always released.
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
			conn.disconnect();
		}
	}
	
	/**
	 * Runs on the main thread: offers the package for install and stops the service.
	 */
	private void onDownloaded(File file)
	{
		Intent install = new Intent(Intent.ACTION_VIEW);
		// A file Uri with the package MIME type makes the system installer handle the intent.
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// A Service is not an activity, so starting an activity from it needs a new task.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// a file:// Uri in an intent is refused on Android 7+ unless the VM policy allows it
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		// FLAG_IMMUTABLE exists only from API 23, so it is added only there.
		int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			piFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pi = PendingIntent.getActivity(this, 0, install, piFlags);
		// Not ongoing, so the progress argument is ignored and the notification can be swiped away
		// or cancelled by a tap.
		showNotification("下载完成，点击安装", 100, false, pi);
		// The installer opens right away; the notification's intent opens it again later.
		startActivity(install);
		mDownloading = false;
		stopSelf();
	}
	
	private void showProgress(int percent)
	{
		showNotification("正在下载：" + percent + "%", percent, true, null);
	}
	
	private void showNotification(String text, int percent, boolean ongoing, PendingIntent pi)
	{
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channels exist from Android 8; low importance keeps the repeated progress updates
			// silent.
			mNotificationManager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, mAppName, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(mAppName)
			.setContentText(text)
			.setOngoing(ongoing)
			.setAutoCancel(!ongoing);
		// Only the ongoing progress notification gets a bar; a fresh builder each call means the
		// final ones have none.
		if (ongoing)
		{
			builder.setProgress(100, percent, false);
		}
		if (pi != null)
		{
			builder.setContentIntent(pi);
		}
		mNotificationManager.notify(NOTIFY_ID, builder.build());
	}
}
