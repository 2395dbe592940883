/*
 * Pairs an id and a name with an optional list of ImgItem, which is stored and returned by
 * reference.
 */
package com.lanvetor.dm;

import java.util.ArrayList;

public class SimpleItem 
{
	private int id=0;
	private String name;
	/**
	 * Null until setImgItemList runs, so callers must check before iterating.
	 */
	private ArrayList<ImgItem> imgItemList=null;
	
	public SimpleItem()
	{
	
	}
	
	public void setId(int id)
	{
		this.id=id;
	}
	
	public void setName(String name)
	{
		this.name=name;
	}
	
	public void setImgItemList(ArrayList<ImgItem> imgItemList)
	{
		this.imgItemList=imgItemList;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public ArrayList<ImgItem> getImgItemList()
	{
		return this.imgItemList;
	}
}
