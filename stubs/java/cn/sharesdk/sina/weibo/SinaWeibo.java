// Stand-in for ShareSDK's cn.sharesdk.sina.weibo.SinaWeibo: shares complete, and sign-in answers
// with the Weibo account named in standin.SdkSettings.
package cn.sharesdk.sina.weibo;

import java.util.HashMap;

import standin.SdkSettings;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;

public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	public SinaWeibo() {
		super(NAME);
	}

	@Override
	protected HashMap<String, Object> userInfo(PlatformDb db) {
		db.putToken(SdkSettings.weiboToken, SdkSettings.weiboExpiresIn);
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", Integer.valueOf(SdkSettings.weiboId));
		res.put("screen_name", SdkSettings.weiboScreenName);
		res.put("avatar_large", SdkSettings.weiboAvatarLarge);
		return res;
	}
}
