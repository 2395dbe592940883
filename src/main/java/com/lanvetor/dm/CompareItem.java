/*
 * Represents one row of a side-by-side comparison: a group title, a parameter title and key, and
 * two values, each kept exactly as set.
 */
package com.lanvetor.dm;

public class CompareItem 
{
	private String groupTitle;
	private String paramTitle;
	private String paramKey;
	/**
	 * Both value fields start null; the class never compares them, it only stores the two strings
	 * for a caller to show or compare.
	 */
	private String paramValue1;
	private String paramValue2;
	
	public CompareItem()
	{

	}
	
	public void setGroupTitle(String groupTitle)
	{
		this.groupTitle=groupTitle;
	}
	
	public void setParamTitle(String paramTitle)
	{
		this.paramTitle=paramTitle;
	}
	
	public void setParamKey(String paramKey)
	{
		this.paramKey=paramKey;
	}
	
	public void setParamValue1(String paramValue1)
	{
		this.paramValue1=paramValue1;
	}
	
	public void setParamValue2(String paramValue2)
	{
		this.paramValue2=paramValue2;
	}
	
	public String getGroupTitle()
	{
		return this.groupTitle;
	}
	
	public String getParamTitle()
	{
		return this.paramTitle;
	}
	
	public String getParamKey()
	{
		return this.paramKey;
	}
	
	public String getParamValue1()
	{
		return this.paramValue1;
	}
	
	public String getParamValue2()
	{
		return this.paramValue2;
	}
}
