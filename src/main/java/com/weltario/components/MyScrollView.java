/*
 * A ScrollView that logs scroll callbacks and passes each vertical offset from onOverScrolled to
 * one optional listener.
 */
package com.weltario.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.weltario.miaomubao.utils.LogUtils;

public class MyScrollView extends ScrollView
{
	private ScrollListener scrollListener;

	public MyScrollView(Context context)
	{
		this(context, null);
	}

	public MyScrollView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	private int lastScrollY;

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
	{
		LogUtils.log("-------------- onOverScrolled\t" + scrollX + "\t" + scrollY + "\t" + clampedX + "\t" + clampedY);

		// lastScrollY is updated only while a listener is set, and it is otherwise only written.
		if (scrollListener != null)
		{
			lastScrollY = scrollY;
			// Sends the scrollY argument, the offset super applies below, rather than getScrollY(),
			// which still holds the previous one.
			scrollListener.onScrolled(lastScrollY);
		}

		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		LogUtils.log("-------------- onScrollChanged\t" + l + "\t" + t + "\t" + oldl + "\t" + oldt);

		// Only logs, so scroll changes that don't pass through onOverScrolled reach no listener.
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public interface ScrollListener
	{
		void onScrolled(int scrollY);
	}

	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setOnScrollListener(ScrollListener listener)
	{
		scrollListener = listener;
	}
}
