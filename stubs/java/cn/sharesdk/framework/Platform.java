// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (no network): share() records the
// params in standin.SdkSettings and calls the listener back once on the main thread; showUser()
// answers with the account a platform knows (only SinaWeibo knows one).
package cn.sharesdk.framework;

import java.util.HashMap;

import standin.SdkSettings;

import android.os.Handler;
import android.os.Looper;

public abstract class Platform {

	public static final int SHARE_WEBPAGE = 4;

	static final int ACTION_USER_INFOR = 8;
	static final int ACTION_SHARE = 9;

	private final String mName;
	private final PlatformDb mDb = new PlatformDb();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private PlatformActionListener mListener;

	protected Platform(String name) {
		mName = name;
	}

	/**
	 * Only web authorization exists here, so the setting changes nothing.
	 */
	public void SSOSetting(boolean disabled) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public PlatformDb getDb() {
		return mDb;
	}

	public void removeAccount() {
		mDb.clear();
	}

	/**
	 * Authorizes and fetches the profile; the listener gets it in onComplete, or onError when the
	 * platform has no account.
	 */
	public void showUser(String account) {
		final PlatformActionListener listener = mListener;
		final HashMap<String, Object> res = userInfo(mDb);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (res == null) {
					listener.onError(Platform.this, ACTION_USER_INFOR, new Throwable(mName + ": no account"));
				} else {
					listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
				}
			}
		});
	}

	/**
	 * Records the share and calls the listener back exactly once.
	 */
	public void share(ShareParams sp) {
		SdkSettings.lastSharedPlatform = mName;
		SdkSettings.lastShared = sp;
		SdkSettings.shareCount++;
		final PlatformActionListener listener = mListener;
		final Throwable error = shareError();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (error != null) {
					listener.onError(Platform.this, ACTION_SHARE, error);
				} else {
					listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		});
	}

	/**
	 * The signed-in profile, after storing its token in db; null when the platform has no account.
	 */
	protected HashMap<String, Object> userInfo(PlatformDb db) {
		return null;
	}

	/**
	 * Why a share fails on this platform, or null when it completes.
	 */
	protected Throwable shareError() {
		return null;
	}

	public static class ShareParams {
		private String mText;
		private String mTitle;
		private String mTitleUrl;
		private String mImageUrl;
		private String mSite;
		private String mSiteUrl;
		private String mUrl;
		private int mShareType;

		public void setText(String text) {
			mText = text;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public void setTitleUrl(String titleUrl) {
			mTitleUrl = titleUrl;
		}

		public void setImageUrl(String imageUrl) {
			mImageUrl = imageUrl;
		}

		public void setSite(String site) {
			mSite = site;
		}

		public void setSiteUrl(String siteUrl) {
			mSiteUrl = siteUrl;
		}

		public void setUrl(String url) {
			mUrl = url;
		}

		public void setShareType(int shareType) {
			mShareType = shareType;
		}

		// Getters for reading the recorded share.
		public String getText() {
			return mText;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getTitleUrl() {
			return mTitleUrl;
		}

		public String getImageUrl() {
			return mImageUrl;
		}

		public String getSite() {
			return mSite;
		}

		public String getSiteUrl() {
			return mSiteUrl;
		}

		public String getUrl() {
			return mUrl;
		}

		public int getShareType() {
			return mShareType;
		}
	}
}
