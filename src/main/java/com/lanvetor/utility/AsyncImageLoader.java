/*
 * Fetches an image over HTTP on a background thread, caches it as a file and reports the decoded
 * Drawable or the error to a listener on the main thread. loadDrawable resolves the cache file
 * with getFile, downloads only when that file is missing, then decodes it. download writes to a
 * ".tmp" file and renames it into place. setCacheDir and setUseAttachPath change how later calls
 * name the file.
 */
package com.lanvetor.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件名：AsyncImageLoader.java
 * 功能：在后台线程下载图片并保存到cacheDir，完成后通过OnImageLoadListener通知
 * The file is cacheDir + the URL's last path segment, or cacheDir + the URL's whole path when
 * useAttachPath is true. The listener runs on the main thread.
 */
public class AsyncImageLoader 
{
	private Handler mHandler;
	private String mCacheDir;
	/**
	 * False names the file by the URL's last path segment alone.
	 */
	private boolean mUseAttachPath = false;
	
	public interface OnImageLoadListener
	{
		public void onLoaded(Drawable drawable, String imageUrl, String tag);
		public void onFailed(IOException exception, String imageUrl, String tag);
	}
	
	public AsyncImageLoader(Context context)
	{
		// The handler uses the main looper, so the listener runs on the main thread whichever
		// thread calls loadDrawable.
		this.mHandler = new Handler(context.getMainLooper());
		// The trailing slash lets a file name be appended directly.
		this.mCacheDir = context.getCacheDir().getAbsolutePath() + "/";
	}
	
	/**
	 * True when external storage is mounted and writable.
	 */
	public boolean sdCardExist()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public void setCacheDir(String cacheDir)
	{
		// Adds the slash when missing, so "/a/cache" and "/a/cache/" give the same paths.
		this.mCacheDir = cacheDir.endsWith("/") ? cacheDir : cacheDir + "/";
	}
	
	public void setUseAttachPath(boolean useAttachPath)
	{
		this.mUseAttachPath = useAttachPath;
	}
	
	/**
	 * Downloads imageUrl in the background unless its file is there already, then reports
	 * onLoaded or onFailed with the given tag.
	 */
	public void loadDrawable(final String imageUrl, final String tag, final OnImageLoadListener listener)
	{
		// The path is fixed at call time; later setter calls do not change a load already started.
		final File file = getFile(imageUrl);
		// Each call starts its own thread.
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					// A file already on disk is reused with no network request.
					if (!file.exists())
					{
						download(imageUrl, file);
					}
					// createFromPath returns null when the file cannot be decoded; that is turned
					// into an IOException so the listener gets onFailed.
					final Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
					if (drawable == null)
					{
						throw new IOException("not an image: " + imageUrl);
					}
					mHandler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							listener.onLoaded(drawable, imageUrl, tag);
						}
					});
				} 
				catch (final IOException e) 
				{
					mHandler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							listener.onFailed(e, imageUrl, tag);
						}
					});
				}
			}
		}).start();
	}
	
	private File getFile(String imageUrl)
	{
		String name;
		if (mUseAttachPath)
		{
			String path = Uri.parse(imageUrl).getPath();
			name = (path == null) ? "" : path.replaceFirst("^/+", "");
		}
		else
		{
			name = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
		}
		return new File(mCacheDir + name);
	}
	
	/**
	 * Writes to a temporary file first, so a broken download leaves no half image behind.
	 */
	private void download(String imageUrl, File file) throws IOException
	{
		File dir = file.getParentFile();
		// Subdirectories from attach paths are created here; a null parent means there is nothing
		// to create.
		if (dir != null && !dir.exists() && !dir.mkdirs())
		{
			throw new IOException("cannot create " + dir);
		}
		File tmp = new File(file.getAbsolutePath() + ".tmp");
		HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
		InputStream in = null;
		OutputStream out = null;
		try 
		{
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + code + " for " + imageUrl);
			}
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, len);
			}
			// Closing before the rename flushes every byte; clearing out stops the finally block
			// from closing it twice.
			out.close();
			out = null;
			if (!tmp.renameTo(file))
			{
				throw new IOException("cannot write " + file);
			}
		} 
		finally 
		{
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
			// After a successful rename the temporary file no longer exists, so this only removes
			// a partial download.
			tmp.delete();
			conn.disconnect();
		}
	}
}
