// Stand-in for ShareSDK's cn.sharesdk.wechat.utils.WechatTimelineNotSupportedException: the WeChat client cannot post to moments.
package cn.sharesdk.wechat.utils;

public class WechatTimelineNotSupportedException extends Throwable {

	private static final long serialVersionUID = 1L;

	public WechatTimelineNotSupportedException() {
		super("the WeChat client cannot post to moments");
	}
}
