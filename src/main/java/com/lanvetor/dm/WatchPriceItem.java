package com.lanvetor.dm;

/**
 * One price of the watch whose id is pid, from "watch.price". The prices stay text as the server
 * sends them.
 */
public class WatchPriceItem
{
	private int pid=0;			//手表ID
	private String area;		//地区
	private String currency;	//货币
	private String price;		//当地价格
	private String priceRmb;	//折合人民币
	
	public WatchPriceItem()
	{
	}
	
	public void setPid(int pid)
	{
		this.pid=pid;
	}
	
	public void setArea(String area)
	{
		this.area=area;
	}
	
	public void setCurrency(String currency)
	{
		this.currency=currency;
	}
	
	public void setPrice(String price)
	{
		this.price=price;
	}
	
	public void setPriceRmb(String priceRmb)
	{
		this.priceRmb=priceRmb;
	}
	
	public String getArea()
	{
		return this.area;
	}
	
	public String getCurrency()
	{
		return this.currency;
	}
	
	public String getPrice()
	{
		return this.price;
	}
	
	public String getPriceRmb()
	{
		return this.priceRmb;
	}
}
