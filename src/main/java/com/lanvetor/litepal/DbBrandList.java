/*
 * Row of the brand cache table: LitePal maps each private field below to a column, so renaming or
 * adding a field changes the table. The empty constructor lets LitePal build instances when it
 * reads rows.
 */
package com.lanvetor.litepal;

import org.litepal.crud.DataSupport;

/**
 * One cached brand of the brand list. Stored by LitePal.
 */
public class DbBrandList extends DataSupport
{
	private int bsid;
	private String bsname;
	private String bsenname;
	private String bimg;
	/**
	 * Stored as given by the caller; nothing here checks its length or case.
	 */
	private String firstletter;
	
	public DbBrandList()
	{
	}
	
	public void setBsid(int bsid)
	{
		this.bsid=bsid;
	}
	
	public void setBsname(String bsname)
	{
		this.bsname=bsname;
	}
	
	public void setBsenname(String bsenname)
	{
		this.bsenname=bsenname;
	}
	
	public void setBimg(String bimg)
	{
		this.bimg=bimg;
	}
	
	public void setFirstletter(String firstletter)
	{
		this.firstletter=firstletter;
	}
	
	public int getBsid()
	{
		return this.bsid;
	}
	
	public String getBsname()
	{
		return this.bsname;
	}
	
	public String getBsenname()
	{
		return this.bsenname;
	}
	
	public String getBimg()
	{
		return this.bimg;
	}
	
	public String getFirstletter()
	{
		return this.firstletter;
	}
}
