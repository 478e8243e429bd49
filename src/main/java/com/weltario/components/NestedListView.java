/*
 * A ListView that measures tall enough to show every row, so that it can sit inside a scrolling
 * parent.
 */
package com.weltario.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NestedListView extends ListView
{
	public NestedListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The largest size fits in the 30 bits a MeasureSpec leaves after its mode, and AT_MOST
		// makes ListView measure all rows.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
