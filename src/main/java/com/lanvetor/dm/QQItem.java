/*
 * Holds a signed-in user's uid, name, access token, expiry and avatar as strings, filled by
 * setters and read back unchanged.
 */
package com.lanvetor.dm;

public class QQItem
{
	private String uid;
	private String username;
	private String access_token;
	/**
	 * Kept as a String; the class does not parse it or compare it with the clock, so any expiry
	 * check falls to the caller.
	 */
	private String expires_in;
	private String avatar;
	
	public QQItem()
	{
	}
	
	public void setUid(String uid)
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
	
	public String getUid()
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
