/*
 * LinearLayout that is measured larger than its parent allows, by scrollExtent along one axis. It
 * slides its content by that amount to reveal or hide the extra part. open and close start a 500
 * ms Scroller animation, and computeScroll applies each step with scrollTo; the listener is told
 * the new state when an animation starts. onTouchEvent turns a drag longer than touchSlop into
 * open (toward smaller coordinates) or close (toward larger ones), and when disabled, open, close
 * and the swipe handling do nothing.
 */
package com.weltario.view;

import com.weltario.miaomubao.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Scroller;


@SuppressWarnings("unused")
public class LovelyScroller extends LinearLayout {

    private final static int ORIENTATION_HORIZONTAL = 0;
    private final static int ORIENTATION_VERTICAL = 1;
    private final static int SCROLL_DURATION_MS = 500;
    private Scroller scroller;
    /**
     * True from the moment open starts an animation until close starts one, not only after the
     * animation ends.
     */
    private boolean opened = false;
    private boolean touching = false;
    private int scrollStart = 0;
    private float touchDownPos = 0;
    /**
     * Drag distance in pixels that a move must exceed before it opens or closes; the default 20 is
     * not scaled by density.
     */
    private int touchSlop = 20;
    private int scrollExtent = 0;
    /**
     * 0 means horizontal and 1 vertical, matching the integer read from the orientation attribute.
     */
    private int orientation = ORIENTATION_HORIZONTAL;
    private boolean enabled = true;
    private OnLovelyScrollListener scrollListener;

    public LovelyScroller(Context context) {
        this(context, null);
    }

    public LovelyScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    @TargetApi(11)
    public LovelyScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(21)
    public LovelyScroller(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    /**
     * 初始化属性
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        scroller = new Scroller(context);
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LovelyScroller);
            scrollExtent = attributes.getDimensionPixelOffset(R.styleable.LovelyScroller_LovelyScroller_scrollExtent, scrollExtent);
            touchSlop = attributes.getDimensionPixelOffset(R.styleable.LovelyScroller_LovelyScroller_touchSlop, touchSlop);
            orientation = attributes.getInt(R.styleable.LovelyScroller_LovelyScroller_orientation, ORIENTATION_HORIZONTAL);
            enabled = attributes.getBoolean(R.styleable.LovelyScroller_LovelyScroller_enabled, enabled);
            attributes.recycle();
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            // Code-created instances start with an extent of 0, which stays 0 after scaling, so
            // onMeasure then measures normally.
            scrollExtent *= density;
        }
        // The LinearLayout orientation is set only when scrolling is enabled at construction;
        // scrollStart is the fresh Scroller's start coordinate on the chosen axis.
        if (enabled) {
            if (orientation == ORIENTATION_VERTICAL) {
                scrollStart = scroller.getStartY();
                setOrientation(VERTICAL);
            } else {
                scrollStart = scroller.getStartX();
                setOrientation(HORIZONTAL);
            }
        }
    }

    /**
     * 开启，显示Scroller内部的view
     */
    public void open() {
        if (opened || !enabled)
            return;
        opened = true;

        if (orientation == ORIENTATION_VERTICAL) {
            // Animates from scrollStart to scrollStart + scrollExtent on the scroll axis and keeps
            // the other axis at its current value.
            scroller.startScroll(scroller.getCurrX(), scrollStart, 0, scrollExtent, SCROLL_DURATION_MS);
        } else
            scroller.startScroll(scrollStart, scroller.getCurrY(), scrollExtent, 0, SCROLL_DURATION_MS);

        if (scrollListener != null)
            scrollListener.onStateChanged(this, opened);

        invalidate();
        // Clearing touching ends the drag state reported by isDragging as soon as a swipe has
        // started the animation.
        touching = false;
    }

    /**
     * 关闭，收回，隐藏Scroller内部的view
     */
    public void close() {
        if (!opened || !enabled)
            return;
        opened = false;

        // Runs the reverse animation, starting at scrollExtent and moving back by the full extent,
        // whatever the current offset is.
        if (orientation == ORIENTATION_VERTICAL)
            scroller.startScroll(scroller.getCurrX(), scrollExtent, 0, -scrollExtent, SCROLL_DURATION_MS);
        else
            scroller.startScroll(scrollExtent, scroller.getCurrY(), -scrollExtent, 0, SCROLL_DURATION_MS);

        if (scrollListener != null)
            scrollListener.onStateChanged(this, opened);

        invalidate();
        touching = false;
    }

    /**
     * 状态：是否打开
     */
    public boolean isOpened() {
        return opened;
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation is done, which ends the
        // postInvalidate loop; the cross axis is pinned to 0.
        if (scroller.computeScrollOffset()) {
            if (orientation == ORIENTATION_VERTICAL)
                scrollTo(0, scroller.getCurrY());
            else
                scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    /**
     * 状态：是否正在拖动
     */
    public boolean isDragging() {
        return enabled && touching;
    }

    /**
     * 状态：是否滑动结束
     */
    public boolean isScrollFinished() {
        return scroller.isFinished();
    }

    /**
     * 状态：是否滑动启用
     */
    public boolean isScrollEnabled() {
        return enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a horizontal scroller given 1080 px with an extent of 200 is measured at
        // exactly 1280 px wide, so 200 px of content lie past the right edge of the space the
        // parent allotted until open scrolls them in.
        if (scrollExtent == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (orientation == ORIENTATION_HORIZONTAL) {
                int childWidthSize = MeasureSpec.getSize(widthMeasureSpec) + scrollExtent;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                int childHeightSize = MeasureSpec.getSize(heightMeasureSpec) + scrollExtent;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    // 每次的down事件必须要写，否则滑动会一次性滚动到位

    /**
     * 触摸滑动自动处理，禁用时会失效
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (orientation == ORIENTATION_VERTICAL) {
                        touchDownPos = event.getRawY();
                    } else {
                        touchDownPos = event.getRawX();
                    }
                    touching = true;
                    break;
                case MotionEvent.ACTION_UP:
                    touching = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float offset;

                    if (orientation == ORIENTATION_VERTICAL) {
                        offset = event.getRawY();
                    } else {
                        offset = event.getRawX();
                    }

                    // Raw screen positions are compared with the down position: down at 500 and a
                    // move to 470 with a slop of 20 gives 30 > 20 and opens; a move to 530 while
                    // open closes.
                    if ((touchDownPos - offset) > touchSlop && !isOpened()) {
                        open();
                    } else if ((offset - touchDownPos) > touchSlop && isOpened()) {
                        close();
                    }

                    break;
            }
            // Returning true while dragging, or when no animation is running, keeps the later
            // events of the gesture coming to this view.
            return super.onTouchEvent(event) || isDragging() || isScrollFinished();
        }
        return super.onTouchEvent(event);
    }

    /**
     * 滑动事件监听
     */
    public void setScrollListener(OnLovelyScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * 滑动启用设置
     */
    public void setScrollerEnable(boolean enable) {
        // Only the enabled flag and a redraw change here; the LinearLayout orientation chosen at
        // construction stays as it was.
        if (this.enabled != enable) {
            this.enabled = enable;
            invalidate();
        }
    }
}
