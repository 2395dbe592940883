/*
 * Holds a signed-in user's id, name, access token, expiry and avatar; unlike QQItem, the uid here
 * is an int that defaults to 0.
 */
package com.lanvetor.dm;

public class SinaWeiboItem
{
	private int uid=0;
	private String username;
	private String access_token;
	/**
	 * Kept as text with no parsing, so any expiry check has to be done by whoever reads it.
	 */
	private String expires_in;
	private String avatar;
	
	public SinaWeiboItem()
	{
	}
	
	public void setUid(int uid)
	{
		this.uid=uid;
	}
	
	public void setUsername(String username)
	{
		this.username=username;
	}
	
	public void setAccessToken(String accessToken)
	{
		this.access_token=accessToken;
	}
	
	public void setExpiresIn(String expiresIn)
	{
		this.expires_in=expiresIn;
	}
	
	public void setAvatar(String avatar)
	{
		this.avatar=avatar;
	}
	
	public int getUid()
	{
		return this.uid;
	}
	
	public String getUsername()
	{
		return this.username;
	}
	
	public String getAccessToken()
	{
		return this.access_token;
	}
	
	public String getExpiresIn()
	{
		return this.expires_in;
	}
	
	public String getAvatar()
	{
		return this.avatar;
	}
}
