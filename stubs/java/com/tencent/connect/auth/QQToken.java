// Stand-in for the Tencent open SDK's com.tencent.connect.auth.QQToken: the signed-in QQ session.
package com.tencent.connect.auth;

public class QQToken {

	private String mAccessToken;
	private String mExpiresIn;
	private String mOpenId;

	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		mExpiresIn = expiresIn;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mExpiresIn != null && mOpenId != null;
	}
}
