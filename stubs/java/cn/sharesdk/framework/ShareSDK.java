// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: hands out the stand-in platforms by
// name; nothing is registered or sent anywhere.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

	/**
	 * Nothing to set up: there is no app key and no server.
	 */
	public static void initSDK(Context context) {
	}

	/**
	 * A new platform of that name, or null for a name no platform has.
	 */
	public static Platform getPlatform(String name) {
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo();
		} else if (TencentWeibo.NAME.equals(name)) {
			return new TencentWeibo();
		} else if (QZone.NAME.equals(name)) {
			return new QZone();
		} else if (QQ.NAME.equals(name)) {
			return new QQ();
		} else if (Wechat.NAME.equals(name)) {
			return new Wechat();
		} else if (WechatMoments.NAME.equals(name)) {
			return new WechatMoments();
		} else if (ShortMessage.NAME.equals(name)) {
			return new ShortMessage();
		} else if (Email.NAME.equals(name)) {
			return new Email();
		}
		return null;
	}
}
