/*
 * Row of the cached content list table, one per entry of a content type. LitePal maps each private
 * field to a column, so field names are column names. Rows are filled through the setters and read
 * back through the getters for display.
 */
package com.lanvetor.litepal;

import org.litepal.crud.DataSupport;

/**
 * One cached content list entry of a ctid; every row of a ctid carries the same hasnext. Stored by LitePal.
 */
public class DbCmsList extends DataSupport
{
	private int cid;
	/**
	 * Stored as a column but, unlike the other fields, it has no getter.
	 */
	private int ctid;
	private String postimg;
	/**
	 * A second image address stored beside postimg.
	 */
	private String postimg_big;
	private String subject;
	private String shortsubject;
	private String postdate;
	/**
	 * postdate and clicks are kept as text, so no date or number parsing happens here.
	 */
	private String clicks;
	/**
	 * Repeated on every row of the ctid, so whether more entries follow can be read from any
	 * single cached row.
	 */
	private boolean hasnext;
	
	public DbCmsList()
	{
	}
	
	public void setCid(int cid)
	{
		this.cid=cid;
	}
	
	public void setCtid(int ctid)
	{
		this.ctid=ctid;
	}
	
	public void setPostimg(String postimg)
	{
		this.postimg=postimg;
	}
	
	public void setPostimg_big(String postimg_big)
	{
		this.postimg_big=postimg_big;
	}
	
	public void setSubject(String subject)
	{
		this.subject=subject;
	}
	
	public void setShortsubject(String shortsubject)
	{
		this.shortsubject=shortsubject;
	}
	
	public void setPostdate(String postdate)
	{
		this.postdate=postdate;
	}
	
	public void setClicks(String clicks)
	{
		this.clicks=clicks;
	}
	
	public void setHasnext(boolean hasnext)
	{
		this.hasnext=hasnext;
	}
	
	public int getCid()
	{
		return this.cid;
	}
	
	public String getPostimg()
	{
		return this.postimg;
	}
	
	public String getPostimg_big()
	{
		return this.postimg_big;
	}
	
	public String getSubject()
	{
		return this.subject;
	}
	
	public String getShortsubject()
	{
		return this.shortsubject;
	}
	
	public String getPostdate()
	{
		return this.postdate;
	}
	
	public String getClicks()
	{
		return this.clicks;
	}
	
	public boolean isHasnext()
	{
		return this.hasnext;
	}
}
