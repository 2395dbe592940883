/*
 * Describes one image and the product names tied to it, with string and id fields set and read
 * through plain accessors. It implements Serializable, so instances can be written through Java
 * serialization and read back.
 */
package com.lanvetor.dm;

import java.io.Serializable;

public class ImgItem implements Serializable
{
	/**
	 * Checked when an object is deserialized; changing it makes data serialized with the earlier
	 * value fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID=1842666166910999167L;

	private int id=0;
	/**
	 * A second integer next to id; both default to 0 and neither is checked against the other.
	 */
	private int pid=0;
	private String imgurl;
	private String imgsize;
	private String imgtype;
	private String imgorigininfo;
	private String imginfo;
	private String showurl;
	/**
	 * These three names are plain strings kept on the image itself, so reading them needs no other
	 * lookup.
	 */
	private String brandname;
	private String seriesname;
	private String pname;
	
	public ImgItem()
	{
	}
	
	public void setId(int id)
	{
		this.id=id;
	}
	
	public void setPid(int pid)
	{
		this.pid=pid;
	}
	
	public void setImgurl(String imgurl)
	{
		this.imgurl=imgurl;
	}
	
	public void setImgsize(String imgsize)
	{
		this.imgsize=imgsize;
	}
	
	public void setImgtype(String imgtype)
	{
		this.imgtype=imgtype;
	}
	
	public void setImgorigininfo(String imgorigininfo)
	{
		this.imgorigininfo=imgorigininfo;
	}
	
	public void setImginfo(String imginfo)
	{
		this.imginfo=imginfo;
	}
	
	public void setShowurl(String showurl)
	{
		this.showurl=showurl;
	}
	
	public void setBrandname(String brandname)
	{
		this.brandname=brandname;
	}
	
	public void setSeriesname(String seriesname)
	{
		this.seriesname=seriesname;
	}
	
	public void setPname(String pname)
	{
		this.pname=pname;
	}
	
	
	public int getId()
	{
		return this.id;
	}
	
	public int getPid()
	{
		return this.pid;
	}
	
	public String getImgurl()
	{
		return this.imgurl;
	}
	
	public String getImgsize()
	{
		return this.imgsize;
	}
	
	public String getImgtype()
	{
		return this.imgtype;
	}
	
	public String getImgorigininfo()
	{
		return this.imgorigininfo;
	}
	
	public String getImginfo()
	{
		return this.imginfo;
	}
	
	public String getShowurl()
	{
		return this.showurl;
	}
	
	public String getBrandname()
	{
		return this.brandname;
	}
	
	public String getSeriesname()
	{
		return this.seriesname;
	}
	
	public String getPname()
	{
		return this.pname;
	}
}
