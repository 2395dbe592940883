/*
 * Holds one content list entry: scalar fields such as ids, titles, dates and counts, plus two
 * optional string lists, all filled through setters. Getters return stored values directly except
 * getClicks, which appends a suffix, so callers get display text rather than the raw count.
 */
package com.lanvetor.dm;

import java.util.ArrayList;

public class CmsListItem
{
	private int cid=0; //ID
	private int ctid=0; //TYPE
	private String postimg; //预览图(小)
	private String postimg_big; //预览图(大)
	private String subject; //标题
	private String shortsubject; //短标题
	private String postdate; //发表时间
	/**
	 * Kept as a String and returned by getClicks with a suffix added, so the raw stored value
	 * cannot be read back through any getter.
	 */
	private String clicks; //浏览次数
	private String isoriginal; //是否原创
	private String origin; //内容来源
	private String originurl; //内容来源链接
	private String author; //作者
	private int comments=0; //评论数
	/**
	 * Set independently of pageinfo; nothing checks that the list length matches this count.
	 */
	private int totalpage=0;
	/**
	 * Null until setCinfo runs; the setter keeps the caller's list itself, so edits made to that
	 * list afterwards are seen through getCinfo.
	 */
	private ArrayList<String> cinfo=null;
	private ArrayList<String> pageinfo=null;
	private String showurl; 
	
	public CmsListItem()
	{
	}
	
	public void setCid(int cid)
	{
		this.cid=cid;
	}
	
	public void setCtid(int ctid)
	{
		this.ctid=ctid;
	}
	
	public void setPostimg(String postimg)
	{
		this.postimg=postimg;
	}
	
	public void setPostimgBig(String postimgBig)
	{
		this.postimg_big=postimgBig;
	}
	
	public void setSubject(String subject)
	{
		this.subject=subject;
	}
	
	public void setShortSubject(String shortSubject)
	{
		this.shortsubject=shortSubject;
	}
	
	public void setPostdate(String postdate)
	{
		this.postdate=postdate;
	}
	
	public void setClicks(String clicks)
	{
		this.clicks=clicks;
	}
	
	public void setIsoriginal(String isoriginal)
	{
		this.isoriginal=isoriginal;
	}
	
	public void setOrigin(String origin)
	{
		this.origin=origin;
	}
	
	public void setOriginurl(String originurl)
	{
		this.originurl=originurl;
	}
	
	public void setAuthor(String author)
	{
		this.author=author;
	}
	
	public void setComments(int comments)
	{
		this.comments=comments;
	}
	
	public void setTotalpage(int totalpage)
	{
		this.totalpage=totalpage;
	}
	
	public void setCinfo(ArrayList<String> cinfo)
	{
		this.cinfo=cinfo;
	}
	
	public void setPageinfo(ArrayList<String> pageinfo)
	{
		this.pageinfo=pageinfo;
	}
	
	public void setShowurl(String showurl)
	{
		this.showurl=showurl;
	}
	
	public int getCid()
	{
		return this.cid;
	}
	
	public int getCtid()
	{
		return this.ctid;
	}
	
	public String getPostimg()
	{
		return this.postimg;
	}
	
	public String getPostimgBig()
	{
		return this.postimg_big;
	}
	
	public String getSubject()
	{
		return this.subject;
	}
	
	public String getShortSubject()
	{
		return this.shortsubject;
	}
	
	public String getPostdate()
	{
		return this.postdate;
	}
	
	/**
	 * String concatenation turns a null clicks into the text null followed by the suffix; a stored
	 * "120" comes back as "120阅读".
	 */
	public String getClicks()
	{
		return this.clicks+"阅读";
	}
	
	public String getIsoriginal()
	{
		return this.isoriginal;
	}
	
	public String getOrigin()
	{
		return this.origin;
	}
	
	public String getOriginurl()
	{
		return this.originurl;
	}
	
	public String getAuthor()
	{
		return this.author;
	}
	
	public int getComments()
	{
		return this.comments;
	}
	
	public int getTotalpage()
	{
		return this.totalpage;
	}

	
	/**
	 * Returns the stored list itself, or null if setCinfo was never called, so callers must check
	 * for null before iterating.
	 */
	public ArrayList<String> getCinfo()
	{
		return this.cinfo;
	}
	
	public ArrayList<String> getPageinfo()
	{
		return this.pageinfo;
	}
	
	public String getShowurl()
	{
		return this.showurl;
	}
}
