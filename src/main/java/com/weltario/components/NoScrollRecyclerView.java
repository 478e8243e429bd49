/*
 * A RecyclerView whose height is never capped by its parent, so that it can grow with its content
 * inside another scrolling container.
 */
package com.weltario.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class NoScrollRecyclerView extends RecyclerView
{
	public NoScrollRecyclerView(Context context)
	{
		super(context);
	}

	public NoScrollRecyclerView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NoScrollRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Replaces the parent's height spec with AT_MOST and nearly the largest size a MeasureSpec
		// holds, MAX_VALUE shifted right two bits to clear the mode bits.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
