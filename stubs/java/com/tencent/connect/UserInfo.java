// Stand-in for the Tencent open SDK's com.tencent.connect.UserInfo (no network): answers the
// listener on the main thread with the nickname and figureurl_qq_2 of the QQ account named in
// standin.SdkSettings, or with a UiError when the token is not signed in.
package com.tencent.connect;

import java.util.HashMap;

import org.json.JSONObject;

import standin.SdkSettings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

	private final QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final boolean signedIn = mToken != null && mToken.isSessionValid();
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("ret", Integer.valueOf(0));
		res.put("nickname", SdkSettings.qqNickname);
		res.put("figureurl_qq_2", SdkSettings.qqFigureurlQq2);
		final JSONObject response = new JSONObject(res);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (signedIn) {
					listener.onComplete(response);
				} else {
					listener.onError(new UiError(-1, "not signed in", null));
				}
			}
		});
	}
}
