/*
 * Stores one area entry with an id, name, parent id and ordering number, each set and returned
 * unchanged.
 */
package com.lanvetor.dm;

public class ShopAreaItem
{
	private int said=0;
	private String saname;
	private int parentid=0;
	/**
	 * The class does not sort by this value; it only carries it for a caller that does.
	 */
	private int order=0;
	
	public ShopAreaItem()
	{
	}
	
	public void setSaid(int said)
	{
		this.said=said;
	}
	
	public void setSaname(String saname)
	{
		this.saname=saname;
	}
	
	public void setParentid(int parentid)
	{
		this.parentid=parentid;
	}
	
	public void setOrder(int order)
	{
		this.order=order;
	}
	
	public int getSaid()
	{
		return this.said;
	}
	
	public String getSaname()
	{
		return this.saname;
	}
	
	public int getParentid()
	{
		return this.parentid;
	}
	
	public int getOrder()
	{
		return this.order;
	}
}
