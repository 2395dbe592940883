/*
 * Row of the cached content type table; LitePal maps ctid, ctname and ctalias to columns, so
 * renaming a field renames its column.
 */
package com.lanvetor.litepal;

import org.litepal.crud.DataSupport;

/**
 * One cached content type. Stored by LitePal.
 */
public class DbCmsType extends DataSupport
{
	private int ctid;
	private String ctname;
	private String ctalias;
	
	public DbCmsType()
	{
	}
	
	public void setCtid(int ctid)
	{
		this.ctid=ctid;
	}
	
	public void setCtname(String ctname)
	{
		this.ctname=ctname;
	}
	
	public void setCtalias(String ctalias)
	{
		this.ctalias=ctalias;
	}
	
	public int getCtid()
	{
		return this.ctid;
	}
	
	public String getCtname()
	{
		return this.ctname;
	}
	
	public String getCtalias()
	{
		return this.ctalias;
	}
}
