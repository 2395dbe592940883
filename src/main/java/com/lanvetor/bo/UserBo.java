/*
 * Stores the signed-in user's fields in the private "userBo" preferences, where a uid greater than
 * 0 means a user is signed in. setUserInfo writes all six fields in one commit, and getUserInfo
 * reads them back as strings, with guest values as fallbacks. logout clears the file, so isExists
 * becomes false.
 */
package com.lanvetor.bo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class UserBo 
{
	private Context mContext;
	
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;
	
	public UserBo(Context context)
	{
		mContext           = context;
		mSharedPreferences = mContext.getSharedPreferences("userBo",android.content.Context.MODE_PRIVATE);
		mEditor            = mSharedPreferences.edit();
	}
	
	/**
	 * 
	 * @return 是否存在已登陆的用户
	 */
	public boolean isExists()
	{
		 int  uid = mSharedPreferences.getInt("uid", 0);
		 
		 return uid > 0;
	}
	
	public HashMap<String, String> getUserInfo()
	{
		HashMap<String, String> user = new HashMap<String, String>();
		
		// The uid is stored as an int and turned back into a string here, so a missing uid reads
		// as "0".
		user.put( "uid", String.valueOf(mSharedPreferences.getInt("uid", 0)) );
		user.put( "username", mSharedPreferences.getString("username", "游客") );
		user.put( "password", mSharedPreferences.getString("password", "000000") );
		user.put( "avatar", mSharedPreferences.getString("avatar", "") );
		
		user.put( "credit_name", mSharedPreferences.getString("credit_name", "威望") );
		user.put( "credit_value", mSharedPreferences.getString("credit_value", "0") );
		
		return user;
	}
	
	public void setUserInfo(HashMap<String, String> user)
	{
		// A missing or non-numeric "uid" makes parseInt throw before any put runs, so nothing is
		// saved.
		this.mEditor.putInt("uid", Integer.parseInt(user.get("uid")));
		this.mEditor.putString("username", user.get("username"));
		this.mEditor.putString("password", user.get("password"));
		this.mEditor.putString("avatar", user.get("avatar"));
		
		this.mEditor.putString("credit_name", user.get("credit_name"));
		this.mEditor.putString("credit_value", user.get("credit_value"));
		
		this.mEditor.commit();
	}
	
	/**
	 * 退出登录
	 */
	public void logout()
	{
		this.mEditor.clear();
		this.mEditor.commit();	
	}
	
}
