/*
 * Describes one seller offer for a watch, keyed by pid, as nine fields that are set and read one
 * by one with no logic between them.
 */
package com.lanvetor.dm;

public class BtocProItem
{
	private int pid=0;			//手表ID
	/**
	 * Kept as a double while the price next to it is a String; the class never relates the two or
	 * computes one from the other.
	 */
	private double discount=0;	//折扣
	/**
	 * Held as text, so whatever formatting the supplied string carries passes through to getEprice
	 * unchanged.
	 */
	private String eprice;		//专卖店售价
	private String eurl;		//专卖店售价连接
	private String saler;		//经销商
	private String salerurl;	//经销商URL
	private String website;		//网站名称
	private String websitelogo;	//网站LOGO
	private String websiteurl;	//网站网址
	
	public BtocProItem()
	{
	}
	
	public void setPid(int pid)
	{
		this.pid=pid;
	}
	
	public void setDiscount(double discount)
	{
		this.discount=discount;
	}
	
	public void setEprice(String eprice)
	{
		this.eprice=eprice;
	}
	
	public void setEurl(String eurl)
	{
		this.eurl=eurl;
	}
	
	public void setSaler(String saler)
	{
		this.saler=saler;
	}
	
	public void setSalerurl(String salerurl)
	{
		this.salerurl=salerurl;
	}
	
	public void setWebsite(String website)
	{
		this.website=website;
	}
	
	public void setWebsitelogo(String websitelogo)
	{
		this.websitelogo=websitelogo;
	}
	
	public void setWebsiteurl(String websiteurl)
	{
		this.websiteurl=websiteurl;
	}
	
	public int getPid()
	{
		return this.pid;
	}
	
	public double getDiscount()
	{
		return this.discount;
	}
	
	public String getEprice()
	{
		return this.eprice;
	}
	
	public String getEurl()
	{
		return this.eurl;
	}
	
	public String getSaler()
	{
		return this.saler;
	}
	
	public String getSalerurl()
	{
		return this.salerurl;
	}
	
	public String getWebsite()
	{
		return this.website;
	}
	
	public String getWebsitelogo()
	{
		return this.websitelogo;
	}
	
	public String getWebsiteurl()
	{
		return this.websiteurl;
	}
}
