// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb: the token and expiry a platform holds
// after sign-in.
package cn.sharesdk.framework;

public class PlatformDb {

	private String mToken;
	private long mExpiresIn;

	public String getToken() {
		return mToken;
	}

	public long getExpiresIn() {
		return mExpiresIn;
	}

	public void putToken(String token, long expiresIn) {
		mToken = token;
		mExpiresIn = expiresIn;
	}

	void clear() {
		mToken = null;
		mExpiresIn = 0;
	}
}
