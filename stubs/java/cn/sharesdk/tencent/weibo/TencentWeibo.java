// Stand-in for ShareSDK's cn.sharesdk.tencent.weibo.TencentWeibo (Tencent Weibo): a platform whose shares complete.
package cn.sharesdk.tencent.weibo;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {

	public static final String NAME = "TencentWeibo";

	public TencentWeibo() {
		super(NAME);
	}
}
