/*
 * Slides a LinearLayout's content by a fixed distance along one axis, toggling between a closed
 * and an opened offset. A swipe past the touch slop, or a direct call, runs open or close, which
 * start a 500 ms Scroller animation and report the new state to the ScrollListener. computeScroll
 * then applies the scroller's position frame by frame through scrollTo. onMeasure enlarges the
 * chosen axis by the scroll distance so there is room for the extra content to be revealed, while
 * the opened, dragging and enabled flags are shared by touch handling and the public toggle
 * methods.
 */
package com.weltario.components;

import com.weltario.miaomubao.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Scroller;


public class LovelyScroller extends LinearLayout
{
	public LovelyScroller(Context context)
	{
		this(context, null);
	}

	public LovelyScroller(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context, attrs);
	}

	@TargetApi(11)
	public LovelyScroller(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		init(context, attrs);
	}

	@TargetApi(21)
	public LovelyScroller(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		init(context, attrs);
	}

	/**
	 * Creates the Scroller first, since open, close and computeScroll all read it. Attribute
	 * values fall back to the field initializers; with no attributes, the distance is its
	 * initializer scaled by screen density.
	 */
	private void init(Context context, AttributeSet attrs)
	{
		scroller = new Scroller(context);

		if (attrs != null)
		{
			// 属性索引：0 = 滚动方向，1 = 是否启用，2 = 触发距离，3 = 滚动距离
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LovelyScroller);
			scrollDistance = array.getDimensionPixelOffset(R.styleable.LovelyScroller_scrollDistance, scrollDistance);
			touchSlop = array.getDimensionPixelOffset(R.styleable.LovelyScroller_touchSlop, touchSlop);
			orientation = array.getInt(R.styleable.LovelyScroller_orientation, 0);
			enabled = array.getBoolean(R.styleable.LovelyScroller_enabled, enabled);

			array.recycle();
		}
		else
		{
			scrollDistance = (int) (context.getResources().getDisplayMetrics().density * scrollDistance);
		}

		// A disabled scroller returns before the base position and the layout orientation are set.
		if (!enabled) return;

		// Orientation 1 is vertical and anything else horizontal; the base position is read from
		// the scroller before any scroll has run.
		if (orientation == 1)
		{
			basePosition = scroller.getStartY();
			setOrientation(LinearLayout.VERTICAL);
		}
		else
		{
			basePosition = scroller.getStartX();
			setOrientation(LinearLayout.HORIZONTAL);
		}
	}

	private boolean opened = false;

	public void close()
	{
		// Acts only when open and enabled, so a repeated call starts no second animation.
		if (opened && enabled)
		{
			opened = false;

			if (orientation == 1)
			{
				// Animates from scrollDistance back to zero on the active axis, keeping the other
				// axis where the scroller last left it.
				scroller.startScroll(scroller.getCurrX(), scrollDistance, 0, -scrollDistance, 500);
			}
			else
			{
				scroller.startScroll(scrollDistance, scroller.getCurrY(), -scrollDistance, 0, 500);
			}

			// The listener is told the new state synchronously, before the first animated frame is
			// drawn.
			if (listener != null) listener.onToggle(this, false);

			invalidate();

			dragging = false;
		}
	}

	public boolean isScrollFinished()
	{
		return scroller.isFinished();
	}

	@Override
	public void computeScroll()
	{
		// computeScrollOffset returns false once the animation ends, which stops the
		// postInvalidate loop.
		if (scroller.computeScrollOffset())
		{
			if (orientation == 1)
				scrollTo(0, scroller.getCurrY()); // 垂直滚动
			else
				scrollTo(scroller.getCurrX(), 0); // 水平滚动

			postInvalidate();
		}
	}

	private Scroller scroller;
	private int scrollDistance = 0;
	private int basePosition = 0;
	private float touchStart = 0;
	private int touchSlop = 20;
	private boolean dragging = false;

	public boolean isDragging()
	{
		return enabled && dragging;
	}

	public boolean isOpened()
	{
		return opened;
	}

	public void open()
	{
		if (!opened && enabled)
		{
			opened = true;

			if (orientation == 1)
			{
				scroller.startScroll(scroller.getCurrX(), basePosition, 0, scrollDistance, 500);
			}
			else
			{
				scroller.startScroll(basePosition, scroller.getCurrY(), scrollDistance, 0, 500);
			}


			if (listener != null) listener.onToggle(this, true);

			invalidate();

			dragging = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (scrollDistance == 0)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			// For example, a 1080 px wide spec with a scrollDistance of 200 measures the children
			// against an exact 1280 px, so the part revealed by opening sits beyond the right edge
			// while closed.
			if (this.orientation == LinearLayout.HORIZONTAL)
			{
				int width = MeasureSpec.getSize(widthMeasureSpec);
				super.onMeasure(MeasureSpec.makeMeasureSpec(width + scrollDistance, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else
			{
				int height = MeasureSpec.getSize(heightMeasureSpec);
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + scrollDistance, MeasureSpec.EXACTLY));
			}
		}
	}

	public interface ScrollListener
	{
		void onToggle(LovelyScroller playout, boolean expanded);
	}

	private ScrollListener listener;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (enabled)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					if (orientation == LinearLayout.VERTICAL)
						touchStart = event.getRawY();
					else
						touchStart = event.getRawX();

					dragging = true;
				}
				break;

				case MotionEvent.ACTION_UP:
				{
					dragging = false;
				}
				break;

				case MotionEvent.ACTION_MOVE:
				{
					float current;

					if (orientation == LinearLayout.VERTICAL)
					{
						current = event.getRawY();
					}
					else
					{
						current = event.getRawX();
					}

					// Moving left or up by more than touchSlop opens, and moving right or down
					// closes; with touchSlop 20, a press at 500 dragged to 470 gives 30 and opens.
					if ((touchStart - current > touchSlop) && !isOpened())
					{
						open();
					}
					else if ((current - touchStart > touchSlop) && isOpened())
					{
						close();
					}
				}
				break;
			}

			// The gesture is claimed while dragging, or once the animation has finished, even if
			// LinearLayout ignores it.
			return (super.onTouchEvent(event) || isDragging() || isScrollFinished());
		}
		else
		{
			return super.onTouchEvent(event);
		}
	}

	public void setScrollListener(ScrollListener listener)
	{
		this.listener = listener;
	}

	// 是否启用滚动
	private boolean enabled = true;

	public void setScrollerEnable(boolean enable)
	{
		if (this.enabled != enable)
		{
			this.enabled = enable;

			invalidate();
		}
	}

	private int orientation = LinearLayout.HORIZONTAL;
}
