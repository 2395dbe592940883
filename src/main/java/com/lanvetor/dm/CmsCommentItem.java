/*
 * Models one comment as flat fields plus an optional link to another CmsCommentItem, each set and
 * read through paired accessors. The numeric parentid and the parent object are stored separately,
 * so a caller building a thread must set both to keep them in step.
 */
package com.lanvetor.dm;

public class CmsCommentItem
{
	private int id=0;
	private int cid=0;
	private String subject;
    /**
     * setParentid does not touch parent, and setParent does not update this id; 0 is only the
     * default, and the class gives it no further meaning.
     */
    private int parentid=0;
    /**
     * Null until setParent is called; the object passed in is kept by reference, so later changes
     * to it show through getParent.
     */
    private CmsCommentItem parent;
    private int authorid=0;
    private int attitude=0;
    private String author;
    private String author_avatar;
    private String comment;
    private String commenttime;
    private String commentip;
    private int floor=0;
    private int cflag=0;
    
	public CmsCommentItem()
	{
	}
	
	public void setId(int id)
	{
		this.id=id;
	}
	
	public void setCid(int cid)
	{
		this.cid=cid;
	}
	
	public void setSubject(String subject)
	{
		this.subject=subject;
	}
	
	public void setParentid(int parentid)
	{
		this.parentid=parentid;
	}
	
	public void setParent(CmsCommentItem parent)
	{
		this.parent=parent;
	}
	
	public void setAuthorid(int authorid)
	{
		this.authorid=authorid;
	}
	
	public void setAttitude(int attitude)
	{
		this.attitude=attitude;
	}
	
	public void setAuthor(String author)
	{
		this.author=author;
	}
	
	public void setAuthorAvatar(String authorAvatar)
	{
		this.author_avatar=authorAvatar;
	}
	
	public void setComment(String comment)
	{
		this.comment=comment;
	}
	
	public void setCommenttime(String commenttime)
	{
		this.commenttime=commenttime;
	}
	
	public void setCommentip(String commentip)
	{
		this.commentip=commentip;
	}
	
	public void setFloor(int floor)
	{
		this.floor=floor;
	}
	
	public void setCflag(int cflag)
	{
		this.cflag=cflag;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public int getCid()
	{
		return this.cid;
	}
	
	public String getSubject()
	{
		return this.subject;
	}
	
	public int getParentid()
	{
		return this.parentid;
	}
	
	public CmsCommentItem getParent()
	{
		return this.parent;
	}
	
	public int getAuthorid()
	{
		return this.authorid;
	}
	
	public int getAttitude()
	{
		return this.attitude;
	}
	
	public String getAuthor()
	{
		return this.author;
	}
	
	public String getAuthorAvatar()
	{
		return this.author_avatar;
	}
	
	public String getComment()
	{
		return this.comment;
	}
	
	public String getCommenttime()
	{
		return this.commenttime;
	}
	
	public String getCommentip()
	{
		return this.commentip;
	}
	
	public int getFloor()
	{
		return this.floor;
	}
	
	public int getCflag()
	{
		return this.cflag;
	}
}
