// Stand-in for ShareSDK's cn.sharesdk.wechat.friends.Wechat: there is no WeChat client here, so every
// share ends in onError with WechatClientNotExistException.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	public Wechat() {
		super(NAME);
	}

	@Override
	protected Throwable shareError() {
		return new WechatClientNotExistException();
	}
}
