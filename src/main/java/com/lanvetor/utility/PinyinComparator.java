package com.lanvetor.utility;

import com.lanvetor.dm.BrandsItem;

import java.util.Comparator;

/**
 * 文件名：PinyinComparator.java
 * 功能：按品牌首字母排序，"★"在最前，其后A-Z，"#"（及其它）在最后
 * Items with the same letter keep their order (Collections.sort is stable).
 */
public class PinyinComparator implements Comparator<BrandsItem> 
{
	@Override
	public int compare(BrandsItem o1, BrandsItem o2) 
	{
		return rank(o1.getFirstLetter()) - rank(o2.getFirstLetter());
	}
	
	/** The place of a first letter in the brand order: "★" 0, A-Z 1-26, the rest 27. */
	public static int rank(String letter)
	{
		if (letter == null || letter.length() == 0)
		{
			return 27;
		}
		if (letter.startsWith("★"))
		{
			return 0;
		}
		char c = Character.toUpperCase(letter.charAt(0));
		if (c >= 'A' && c <= 'Z')
		{
			return 1 + (c - 'A');
		}
		return 27;
	}
}
