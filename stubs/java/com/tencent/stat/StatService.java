// Stand-in for Tencent's stats SDK com.tencent.stat.StatService: events are dropped, nothing is
// sent.
package com.tencent.stat;

import android.content.Context;

public class StatService {

	public static void trackCustomEvent(Context context, String eventId, String... args) {
	}
}
