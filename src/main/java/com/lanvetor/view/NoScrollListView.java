package com.lanvetor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 文件名：NoScrollListView.java
 * 功能：显示全部行、自身不滚动的ListView，放在可滚动的页面中使用
 */
public class NoScrollListView extends ListView
{
	public NoScrollListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * AT_MOST with the largest size lets the list measure every row, so it is as tall as all of
	 * them and the page around it does the scrolling.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
