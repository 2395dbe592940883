/*
 * Carries one watch product record: integer ids for the product, brand, series and movement, price
 * texts with two availability flags, names, an image, and many specification strings. Each setter
 * writes one field and each getter returns it unchanged, so no values are parsed, checked or
 * derived from one another. It implements Serializable, so a whole record can be written as one
 * object through Java serialization.
 */
package com.lanvetor.dm;

import java.io.Serializable;

public class WatchItem implements Serializable
{
	/**
	 * Checked when an object is deserialized; changing it makes data written with the earlier
	 * value fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID=1L;
	/**
	 * The integer ids default to 0, which a reader cannot tell apart from an id explicitly set to
	 * 0.
	 */
	private int pid=0;					//手表ID
	private int brandid=0;				//品牌ID
	/**
	 * Held next to seriesid with no check that the two belong together; the class only stores both
	 * numbers.
	 */
	private int seriesparentid=0;		//系列上级ID
	private int seriesid=0;				//系列ID
	/**
	 * Prices are strings, so they keep the caller's formatting and need parsing before any
	 * arithmetic or comparison.
	 */
	private String price;				//价格
	/**
	 * Set through setPriceCurrency and read through getPriceCurrency; nothing ties it to price, so
	 * changing one leaves the other as it was.
	 */
	private String sPriceCurrency;		//货币
	private String btocPrice;			//BTOC价格
	private String shopPrice;			//实体店价格
	/**
	 * Stored only as a number; the class holds no KernelItem, so a caller matches this id to a
	 * movement record itself.
	 */
	private int kernelid=0;				//机芯ID
	/**
	 * These flags are independent of btocPrice and shopPrice: setting a price string does not
	 * change its flag, so a caller must set both, and a flag can be false while a price string is
	 * present.
	 */
	private boolean hasBtocPrice=false;	//是否存在BTOC价格
	private boolean hasShopPrice=false;	//是否存在实体店价格
	private String pname;				//手表名称
	private String brandname;			//品牌名称
	private String seriesname;			//系列名称
	/**
	 * The s prefix on this and the following fields appears only in the field names; setters and
	 * getters drop it, so setPimg writes sPimg.
	 */
	private String sPimg;				//配图
	private String sKerneltype;			//机芯类型
	private String sMaterial;			//主要材料
	/**
	 * Measurements such as diameter, weight and thickness are text, so their units stay whatever
	 * the caller put in.
	 */
	private String sDiameter;			//表径
	private String sWaterproof;			//防水深度
	private String sWeight;				//重量
	private String sFunction;			//功能
	private String sHuman;				//人群
	private String sQuality;			//质量
	private String sThickness;			//表厚

	private String sMaterialglass;		//镜面与材质
	private String sShapeglass;			//镜面与形状
	private String sMaterialcrown;		//表冠与材质
	private String sCrownlock;			//表冠与固锁
	private String sBackthrough;		//透底
	private String sUnderlock;			//下锁

	private String sShape;				//外壳与形状
	private String sColor;				//外壳与颜色
	private String sMaterialdial;		//表盘与材质
	private String sTypetimesacle;		//表盘与刻度形式

	private String sMaterialstrap;		//表带材料
	private String sStrapcolor;			//表带颜色

	private String sMaterialbuckle;		//表扣/针材料
	private String sTypebuckle;			//表扣/针类型
	
	/**
	 * Both counts are kept as given and are not derived from any list, so they stay 0 until
	 * setImgs or setCmsnums runs.
	 */
	private int imgs=0; //配图数量
	private int cmsnums=0; //评论数
	
	private String showurl;
	
	public WatchItem()
	{

	}
	
	public void setPid(int pid)
	{
		this.pid=pid;
	}
	
	public void setBrandid(int brandid)
	{
		this.brandid=brandid;
	}
	
	public void setSeriesparentid(int seriesparentid)
	{
		this.seriesparentid=seriesparentid;
	}
	
	public void setSeriesid(int seriesid)
	{
		this.seriesid=seriesid;
	}
	
	public void setPrice(String price)
	{
		this.price=price;
	}
	
	public void setPriceCurrency(String priceCurrency)
	{
		this.sPriceCurrency=priceCurrency;
	}
	
	public void setBtocPrice(String btocPrice)
	{
		this.btocPrice=btocPrice;
	}
	
	public void setShopPrice(String shopPrice)
	{
		this.shopPrice=shopPrice;
	}
	
	/**
	 * Only writes the flag; btocPrice keeps its value either way.
	 */
	public void setHasBtocPrice(boolean hasBtocPrice)
	{
		this.hasBtocPrice=hasBtocPrice;
	}
	
	public void setHasShopPrice(boolean hasShopPrice)
	{
		this.hasShopPrice=hasShopPrice;
	}
	
	public void setPname(String pname)
	{
		this.pname=pname;
	}
	
	public void setBrandname(String brandname)
	{
		this.brandname=brandname;
	}
	
	public void setSeriesname(String seriesname)
	{
		this.seriesname=seriesname;
	}
	
	public void setPimg(String pimg)
	{
		this.sPimg=pimg;
	}
	
	public void setKerneltype(String kerneltype)
	{
		this.sKerneltype=kerneltype;
	}
	
	public void setMaterial(String material)
	{
		this.sMaterial=material;
	}
	
	public void setDiameter(String diameter)
	{
		this.sDiameter=diameter;
	}
	
	public void setWaterproof(String waterproof)
	{
		this.sWaterproof=waterproof;
	}
	
	public void setWeight(String weight)
	{
		this.sWeight=weight;
	}
	
	public void setHuman(String human)
	{
		this.sHuman=human;
	}
	
	public void setQuality(String quality)
	{
		this.sQuality=quality;
	}

	public void setThickness(String thickness)
	{
		this.sThickness=thickness;
	}

	public void setMaterialglass(String materialglass)
	{
		this.sMaterialglass=materialglass;
	}
	
	public void setShapeglass(String shapeglass)
	{
		this.sShapeglass=shapeglass;
	}
	
	public void setMaterialcrown(String materialcrown)
	{
		this.sMaterialcrown=materialcrown;
	}
	
	public void setCrownlock(String crownlock)
	{
		this.sCrownlock=crownlock;
	}
	
	public void setBackthrough(String backthrough)
	{
		this.sBackthrough=backthrough;
	}
	
	public void setUnderlock(String underlock)
	{
		this.sUnderlock=underlock;
	}

	public void setShape(String shape)
	{
		this.sShape=shape;
	}
	
	public void setColor(String color)
	{
		this.sColor=color;
	}
	
	public void setMaterialdial(String materialdial)
	{
		this.sMaterialdial=materialdial;
	}
	
	/**
	 * The field, setter and getter share the spelling Typetimesacle, so calling code must use that
	 * spelling exactly.
	 */
	public void setTypetimesacle(String typetimesacle)
	{
		this.sTypetimesacle=typetimesacle;
	}

	public void setMaterialstrap(String materialstrap)
	{
		this.sMaterialstrap=materialstrap;
	}

	public void setStrapcolor(String strapcolor)
	{
		this.sStrapcolor=strapcolor;
	}

	public void setMaterialbuckle(String materialbuckle)
	{
		this.sMaterialbuckle=materialbuckle;
	}

	public void setTypebuckle(String typebuckle)
	{
		this.sTypebuckle=typebuckle;
	}
	
	/**
	 * Writes sFunction, which is declared among the earlier specification fields although its
	 * setter comes later; the order has no effect.
	 */
	public void setFunction(String function)
	{
		this.sFunction=function;
	}
	
	public void setImgs(int imgs)
	{
		this.imgs=imgs;
	}
	
	public void setCmsnums(int cmsnums)
	{
		this.cmsnums=cmsnums;
	}
	
	/**
	 * Overwrites the movement id only; no movement details are loaded or cleared.
	 */
	public void setKernelid(int kernelid)
	{
		this.kernelid=kernelid;
	}
	
	public void setShowurl(String showurl)
	{
		this.showurl=showurl;
	}
	
	public int getPid()
	{
		return this.pid;
	}
	
	public int getBrandid()
	{
		return this.brandid;
	}
	
	public int getSeriesparentid()
	{
		return this.seriesparentid;
	}
	
	public int getSeriesid()
	{
		return this.seriesid;
	}
	
	public String getPrice()
	{
		return this.price;
	}
	
	public String getPriceCurrency()
	{
		return this.sPriceCurrency;
	}
	
	public String getBtocPrice()
	{
		return this.btocPrice;
	}
	
	public String getShopPrice()
	{
		return this.shopPrice;
	}
	
	/**
	 * Returns the flag as set by setHasBtocPrice, false by default, whether or not btocPrice is
	 * null.
	 */
	public boolean gethasBtocPrice()
	{
		return this.hasBtocPrice;
	}
	
	/**
	 * Same rule as gethasBtocPrice: shopPrice is not consulted.
	 */
	public boolean gethasShopPrice()
	{
		return this.hasShopPrice;
	}
	
	public String getPname()
	{
		return this.pname;
	}
	
	public String getBrandname()
	{
		return this.brandname;
	}
	
	public String getSeriesname()
	{
		return this.seriesname;
	}
	
	public String getPimg()
	{
		return this.sPimg;
	}
	
	public String getKerneltype()
	{
		return this.sKerneltype;
	}
	
	public String getMaterial()
	{
		return this.sMaterial;
	}
	
	public String getDiameter()
	{
		return this.sDiameter;
	}
	
	public String getWaterproof()
	{
		return this.sWaterproof;
	}
	
	public String getWeight()
	{
		return this.sWeight;
	}
	
	public String getHuman()
	{
		return this.sHuman;
	}
	
	public String getQuality()
	{
		return this.sQuality;
	}
	
	public String getThickness()
	{
		return this.sThickness;
	}
	
	public String getMaterialglass()
	{
		return this.sMaterialglass;
	}
	
	public String getShapeglass()
	{
		return this.sShapeglass;
	}
	
	public String getMaterialcrown()
	{
		return this.sMaterialcrown;
	}
	
	public String getCrownlock()
	{
		return this.sCrownlock;
	}
	
	public String getBackthrough()
	{
		return this.sBackthrough;
	}
	
	public String getUnderlock()
	{
		return this.sUnderlock;
	}
	
	public String getShape()
	{
		return this.sShape;
	}
	
	public String getColor()
	{
		return this.sColor;
	}
	
	public String getMaterialdial()
	{
		return this.sMaterialdial;
	}
	
	public String getTypetimesacle()
	{
		return this.sTypetimesacle;
	}
	
	public String getMaterialstrap()
	{
		return this.sMaterialstrap;
	}
	
	public String getStrapcolor()
	{
		return this.sStrapcolor;
	}
	
	public String getMaterialbuckle()
	{
		return this.sMaterialbuckle;
	}
	
	public String getTypebuckle()
	{
		return this.sTypebuckle;
	}
	
	public String getFunction()
	{
		return this.sFunction;
	}
	
	public int getImgs()
	{
		return this.imgs;
	}
	
	public int getCmsnums()
	{
		return this.cmsnums;
	}
	
	public int getKernelid()
	{
		return this.kernelid;
	}
	
	public String getShowurl()
	{
		return this.showurl;
	}
}
