package com.lanvetor.dm;

/**
 * One shop type from "saler.type": an id and a name, as SimpleItem holds them. Id 0 is "全部".
 */
public class ShopTypeItem extends SimpleItem
{
	public ShopTypeItem()
	{
	}
}
