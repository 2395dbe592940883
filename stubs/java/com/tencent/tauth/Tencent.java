// Stand-in for the Tencent open SDK's com.tencent.tauth.Tencent (QQ sign-in, no network): login()
// signs in as the QQ account named in standin.SdkSettings and answers the listener on the main
// thread with access_token, expires_in and openid.
package com.tencent.tauth;

import java.util.HashMap;

import org.json.JSONObject;

import standin.SdkSettings;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {

	private final QQToken mToken = new QQToken();

	/**
	 * The app id is not checked: there is no server to check it against.
	 */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		mToken.setAccessToken(SdkSettings.qqAccessToken, SdkSettings.qqExpiresIn);
		mToken.setOpenId(SdkSettings.qqOpenId);
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("access_token", SdkSettings.qqAccessToken);
		res.put("expires_in", SdkSettings.qqExpiresIn);
		res.put("openid", SdkSettings.qqOpenId);
		final JSONObject response = new JSONObject(res);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
		return 0;
	}

	public QQToken getQQToken() {
		return mToken;
	}
}
