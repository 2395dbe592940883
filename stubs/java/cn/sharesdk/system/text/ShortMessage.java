// Stand-in for ShareSDK's cn.sharesdk.system.text.ShortMessage (text message): a platform whose shares complete.
package cn.sharesdk.system.text;

import cn.sharesdk.framework.Platform;

public class ShortMessage extends Platform {

	public static final String NAME = "ShortMessage";

	public ShortMessage() {
		super(NAME);
	}
}
