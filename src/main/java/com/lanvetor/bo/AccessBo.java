/*
 * Keeps one first-access flag in the private "accessBo" preferences. getIsFirstAccess returns true
 * until setHasFirstAccessed stores false, and clearAccess wipes the file, so the flag reads true
 * again.
 */
package com.lanvetor.bo;

import android.content.Context;
import android.content.SharedPreferences;

public class AccessBo 
{
	private Context mContext;
	
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;
	
	public AccessBo(Context context)
	{
		mContext           = context;
		mSharedPreferences = mContext.getSharedPreferences("accessBo",android.content.Context.MODE_PRIVATE);
		// One editor is shared by both writers, and each writer commits synchronously.
		mEditor            = mSharedPreferences.edit();
	}
	
	public void setHasFirstAccessed()
	{
		this.mEditor.putBoolean("isFirstAccess", false);
		this.mEditor.commit();
	}
	
	public boolean getIsFirstAccess()
	{
		 return this.mSharedPreferences.getBoolean("isFirstAccess", true);
	}
	
	public void clearAccess()
	{
		this.mEditor.clear();
		this.mEditor.commit();
	}
 
}
