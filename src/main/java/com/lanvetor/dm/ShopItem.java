/*
 * Describes one shop with text details, two int codes, a coordinate pair and a distance value, all
 * set and read through accessors.
 */
package com.lanvetor.dm;

public class ShopItem
{
	private int sid=0;
	private String sname;
	private int stype=0;
	private int isrepair=0;
	private String saddress;
	private String stel;
	private String smobile;
	/**
	 * setXY fills both coordinates at once; getX returns latitude and getY returns longitude, so a
	 * caller treating X as longitude would swap them.
	 */
	private double slatitude=0;
	private double slongitude=0;
	/**
	 * Set from outside and never computed from the coordinates here, so it stays 0 until
	 * setDistance runs.
	 */
	private double distance=0;
	
	public ShopItem()
	{
	}
	
	public void setSid(int sid)
	{
		this.sid=sid;
	}
	
	public void setSname(String sname)
	{
		this.sname=sname;
	}
	
	public void setStype(int stype)
	{
		this.stype=stype;
	}
	
	public void setIsrepair(int isrepair)
	{
		this.isrepair=isrepair;
	}
	
	public void setSaddress(String saddress)
	{
		this.saddress=saddress;
	}
	
	public void setStel(String stel)
	{
		this.stel=stel;
	}
	
	public void setSmobile(String smobile)
	{
		this.smobile=smobile;
	}
	
	/**
	 * Argument order is latitude then longitude: setXY(31.2, 121.5) makes getX() return 31.2 and
	 * getY() return 121.5.
	 */
	public void setXY(double latitude,double longitude)
	{
		this.slatitude=latitude;
		this.slongitude=longitude;
	}
	
	public void setDistance(double distance)
	{
		this.distance=distance;
	}
	
	public int getSid()
	{
		return this.sid;
	}
	
	public String getSname()
	{
		return this.sname;
	}
	
	public int getStype()
	{
		return this.stype;
	}
	
	public int getIsrepair()
	{
		return this.isrepair;
	}
	
	public String getSaddress()
	{
		return this.saddress;
	}
	
	public String getStel()
	{
		return this.stel;
	}
	
	public String getSmobile()
	{
		return this.smobile;
	}
	
	public double getX()
	{
		return this.slatitude;
	}
	
	public double getY()
	{
		return this.slongitude;
	}
	
	public double getDistance()
	{
		return this.distance;
	}
}
