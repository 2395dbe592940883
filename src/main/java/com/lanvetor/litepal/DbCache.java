package com.lanvetor.litepal;

import org.litepal.crud.DataSupport;

/**
 * One cache record: cache_key names the cached list, cache_expire is an expiry time in
 * epoch seconds or the newest cid, as the caller stores it. Stored by LitePal.
 */
public class DbCache extends DataSupport
{
	private String cache_key;
	private int cache_expire;
	
	public DbCache()
	{
	}
	
	public void setCache_key(String cache_key)
	{
		this.cache_key=cache_key;
	}
	
	public void setCache_expire(int cache_expire)
	{
		this.cache_expire=cache_expire;
	}
	
	public int getCache_expire()
	{
		return this.cache_expire;
	}
}
