// Stand-in for ShareSDK's cn.sharesdk.wechat.moments.WechatMoments: there is no WeChat client here, so every
// share ends in onError with WechatClientNotExistException.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public class WechatMoments extends Platform {

	public static final String NAME = "WechatMoments";

	public WechatMoments() {
		super(NAME);
	}

	@Override
	protected Throwable shareError() {
		return new WechatClientNotExistException();
	}
}
