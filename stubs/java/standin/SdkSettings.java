// Settings of the stand-ins for the sign-in and share SDKs (ShareSDK, Tencent open SDK) in
// stubs/java. Not part of any real SDK: it names the accounts the stand-ins answer with and keeps
// the last share, so that tests can pick the account and read what was shared.
package standin;

import cn.sharesdk.framework.Platform;

public final class SdkSettings {

	// Weibo account answered by SinaWeibo.showUser (the id must fit an int).
	public static int weiboId = 10001;
	public static String weiboScreenName = "weibo_user";
	public static String weiboAvatarLarge = "http://localhost:18080/static/weibo_avatar.png";
	public static String weiboToken = "weibo-token-10001";
	public static long weiboExpiresIn = 7776000L;

	// QQ account answered by Tencent.login and UserInfo.getUserInfo.
	public static String qqAccessToken = "qq-token-0001";
	public static String qqExpiresIn = "7776000";
	public static String qqOpenId = "QQOPENID0001";
	public static String qqNickname = "qq_user";
	public static String qqFigureurlQq2 = "http://localhost:18080/static/qq_avatar.png";

	// Last share handed to Platform.share: the platform name and its params; shareCount counts
	// all shares.
	public static String lastSharedPlatform;
	public static Platform.ShareParams lastShared;
	public static int shareCount;

	private SdkSettings() {
	}
}
