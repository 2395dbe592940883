// A small stand-in for LitePal's Connector: opens (creating on first use) the app's SQLite
// database on the LitePalApplication context.
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

public class Connector
{
	public static final String DB_NAME = "litepal_cache.db";

	private static SQLiteOpenHelper sHelper;
	private static Context sHelperContext;

	/**
	 * The database of the current application context. A new context (another application
	 * object) gets its own helper.
	 */
	public static synchronized SQLiteDatabase getDatabase()
	{
		Context context = LitePalApplication.getContext();
		if (sHelper == null || sHelperContext != context)
		{
			if (sHelper != null)
			{
				sHelper.close();
			}
			sHelperContext = context;
			sHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1)
			{
				@Override
				public void onCreate(SQLiteDatabase db)
				{
					// Tables are made on demand, one per model class.
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
				{
				}
			};
		}
		return sHelper.getWritableDatabase();
	}
}
