/*
 * A ListView that ignores the parent's height limit and measures to the full height of its rows,
 * so it does no scrolling of its own.
 */
package com.weltario.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoScrollListView extends ListView
{
	public NoScrollListView(Context context)
	{
		super(context);
	}

	public NoScrollListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NoScrollListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// MAX_VALUE shifted right by two still fits a MeasureSpec's 30-bit size field; AT_MOST
		// with that bound lets ListView measure every row.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
