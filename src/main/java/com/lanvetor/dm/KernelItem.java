/*
 * Collects the attributes of one movement record: three integer ids, names, two image URLs and a
 * set of specification values kept as text. Setters overwrite one field each and the one-line
 * getters return them unchanged, so no unit or number parsing takes place here.
 */
package com.lanvetor.dm;

public class KernelItem
{
	/**
	 * The three ids default to 0, which is also what a getter returns when the matching setter was
	 * never called.
	 */
	private int kid=0;			//机芯ID
	/**
	 * Stored next to ktname but never checked against it, so an id and a name from different
	 * records can sit in the same item.
	 */
	private int ktid=0;			//基础类型ID
	private int kbid=0;			//品牌类型ID
	private String kname;		//机芯名称
	private String ktname;		//基础机芯类型名称
	private String kbname;		//品牌机芯类型名称
	private String kimg;		//机芯正面图片URL
	private String kimgback;	//机芯背面图片URL
	
	/**
	 * Specification values are strings, so measures such as diameter, thickness or frequency keep
	 * whatever units and format the caller supplied and cannot be compared numerically without
	 * parsing.
	 */
	private String kbasekernel;		//基础机芯类型
	private String kwheel;			//摆轮
	private String kdiameter;		//直径
	private String kthickness;		//厚度
	private String kfrequency;		//频率
	private String khairspring;		//游丝
	private String kshock;			//减震
	private String kgems;			//宝石类型
	private String kparts;			//零部件
	private String kpowertime;		//动力时间
	/**
	 * Kept alongside kpowertime as its own field; the class does not decide which of the two
	 * applies to a given movement.
	 */
	private String kbatterylife;	//电池寿命
	private String kverify;			//官方验证
	
	public KernelItem()
	{
	}

	public void setKid(int kid)
	{
		this.kid=kid;
	}
	
	public void setKtid(int ktid)
	{
		this.ktid=ktid;
	}
	
	public void setKbid(int kbid)
	{
		this.kbid=kbid;
	}
	
	public void setKname(String kname)
	{
		this.kname=kname;
	}
	
	public void setKtname(String ktname)
	{
		this.ktname=ktname;
	}
	
	public void setKbname(String kbname)
	{
		this.kbname=kbname;
	}
	
	public void setKimg(String kimg)
	{
		this.kimg=kimg;
	}
	
	public void setKimgback(String kimgback)
	{
		this.kimgback=kimgback;
	}
	
	public void setKbasekernel(String kbasekernel)
	{
		this.kbasekernel=kbasekernel;
	}
	
	public void setKdiameter(String kdiameter)
	{
		this.kdiameter=kdiameter;
	}
	
	public void setKthickness(String kthickness)
	{
		this.kthickness=kthickness;
	}
	
	public void setKwheel(String kwheel)
	{
		this.kwheel=kwheel;
	}
	
	public void setKfrequency(String kfrequency)
	{
		this.kfrequency=kfrequency;
	}
	
	public void setKhairspring(String khairspring)
	{
		this.khairspring=khairspring;
	}
	
	public void setKshock(String kshock)
	{
		this.kshock=kshock;
	}
	
	public void setKgems(String kgems)
	{
		this.kgems=kgems;
	}
	
	public void setKparts(String kparts)
	{
		this.kparts=kparts;
	}
	
	public void setKpowertime(String kpowertime)
	{
		this.kpowertime=kpowertime;
	}
	
	public void setKbatterylife(String kbatterylife)
	{
		this.kbatterylife=kbatterylife;
	}
	
	public void setKverify(String kverify)
	{
		this.kverify=kverify;
	}
	
	
	/**
	 * Each getter returns its field as it stands, which is null for any string whose setter was
	 * never called.
	 */
	public int getKid(){return this.kid;}
	public int getKtid(){return this.ktid;}
	public int getKbid(){return this.kbid;}
	
	public String getKname(){return this.kname;}
	public String getKtname(){return this.ktname;}
	public String getKbname(){return this.kbname;}
	public String getKimg(){return this.kimg;}
	public String getKimgback(){return this.kimgback;}
	public String getKbasekernel(){return this.kbasekernel;}
	public String getKdiameter(){return this.kdiameter;}
	public String getKthickness(){return this.kthickness;}
	public String getKwheel(){return this.kwheel;}
	public String getKfrequency(){return this.kfrequency;}
	public String getKhairspring(){return this.khairspring;}
	public String getKshock(){return this.kshock;}
	public String getKgems(){return this.kgems;}
	public String getKparts(){return this.kparts;}
	public String getKpowertime(){return this.kpowertime;}
	public String getKbatterylife(){return this.kbatterylife;}
	public String getKverify(){return this.kverify;}
}
