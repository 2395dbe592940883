/*
 * Carries one brand record as seven values that setters fill in and getters read back unchanged,
 * with no checks or conversions between them.
 */
package com.lanvetor.dm;

public class BrandsItem
{
	/**
	 * Integer fields default to 0 and string fields to null, so an item read before its setters
	 * run reports brand 0 and null names.
	 */
	private int brandid=0;			//品牌ID
	private String bsname;			//品牌名称
	private String bsenname;		//品牌英文简称
	private String bimg;			//品牌图片
	private String firstletter;		//品牌英文首字母
	/**
	 * Stored as an int rather than a boolean, and the setter accepts any value with no range
	 * limit.
	 */
	private int hassub=0;			//有无子品牌
	private String parentname;		//品牌上级名称
	
	public BrandsItem()
	{
	}
	
	public void setBrandid(int brandid)
	{
		this.brandid=brandid;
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
	
	public void setFirstLetter(String firstLetter)
	{
		this.firstletter=firstLetter;
	}
	
	public void setHassub(int hassub)
	{
		this.hassub=hassub;
	}
	
	public void setParentName(String parentName)
	{
		this.parentname=parentName;
	}
	
	public int getBrandid()
	{
		return this.brandid;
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

	public String getFirstLetter()
	{
		return this.firstletter;
	}
	
	public int getHassub()
	{
		return this.hassub;
	}

	public String getParentName()
	{
		return this.parentname;
	}
}
