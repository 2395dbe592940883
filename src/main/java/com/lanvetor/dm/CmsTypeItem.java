/*
 * Stores one content type entry, an id, name, parent id, type code and alias, each written by a
 * setter and returned unchanged by its getter.
 */
package com.lanvetor.dm;

public class CmsTypeItem
{
	private int ctid=0;
	private String ctname;
	/**
	 * Only a stored number; the class does not resolve it to another CmsTypeItem.
	 */
	private int parentid=0;
	private int cttype=0;
	private String ctalias;
	
	public CmsTypeItem()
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
	
	public void setParentid(int parentid)
	{
		this.parentid=parentid;
	}
	
	public void setCttype(int cttype)
	{
		this.cttype=cttype;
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
	
	public int getParentid()
	{
		return this.parentid;
	}
	
	public int getCttype()
	{
		return this.cttype;
	}
	
	public String getCtalias()
	{
		return this.ctalias;
	}
}
