// A small stand-in for LitePal's LitePalApplication: an Application that keeps itself as the
// static context the local store opens its database with.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application
{
	private static Context sContext;

	public LitePalApplication()
	{
		sContext = this;
	}

	public static Context getContext()
	{
		if (sContext == null)
		{
			throw new IllegalStateException("The application must extend org.litepal.LitePalApplication");
		}
		return sContext;
	}
}
