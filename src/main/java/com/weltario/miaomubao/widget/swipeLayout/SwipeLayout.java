/*
 * Opens a delete menu by scrolling the whole layout sideways. The menu sits past the content's
 * right edge, so a scrollX from 0 up to the menu width slides it into view. onInterceptTouchEvent
 * decides when a drag is horizontal and takes over the gesture. onTouchEvent then moves the row
 * with the finger, and on release it snaps the row open or shut through the Scroller, which
 * computeScroll steps frame by frame. SwipeLayoutManager records which row is open.
 */
package com.weltario.miaomubao.widget.swipeLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A list row that swipes left to reveal a delete menu. The first child is the row's content, the
 * second the menu, laid out to the right of the content. Only one row is open at a time
 * ({@link SwipeLayoutManager}): touching another row first closes the open one.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Drives the snap animation that starts on release. computeScroll reads it on each frame.
     */
    private final Scroller scroller;
    private final int touchSlop;
    /**
     * downX and downY mark where the gesture began, for the slop test. lastX is the previous
     * finger position, used for the per-move scroll delta.
     */
    private float downX, downY, lastX;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private int menuWidth() {
        // Is 0 with no menu child, so the scroll clamp holds the row shut.
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 1) {
            View content = getChildAt(0);
            View menu = getChildAt(1);
            // FrameLayout puts both children at the left edge, so the menu is moved to sit flush
            // against the content's right side.
            menu.layout(content.getRight(), 0, content.getRight() + menu.getMeasuredWidth(), menu.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // When the manager refuses this row, another row's menu is closed, and the whole
                // gesture is taken, so this row's children get no click from that touch.
                if (!SwipeLayoutManager.getInstance().isCouldSwipe(this)) {
                    SwipeLayoutManager.getInstance().closeOpenInstance();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // Takes the gesture only once the finger has moved past the slop and mostly
                // sideways. The parent is then told to stop intercepting, so a vertical list
                // scroll cannot take the drag back.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While the manager blocks this row, every event is consumed and nothing moves.
        if (!SwipeLayoutManager.getInstance().isCouldSwipe(this)) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The scroll follows the finger. With a 200-pixel menu and scrollX at 190, a
                // 30-pixel move to the left gives 220, which is clamped to 200. A move to the
                // right past the start is clamped to 0.
                int x = (int) (getScrollX() + lastX - ev.getX());
                scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing past halfway opens the menu. With a 200-pixel menu, a release at 101
                // opens it and a release at 100 closes it.
                if (getScrollX() > menuWidth() / 2) {
                    openDeleteMenu();
                } else {
                    closeDeleteMenu();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void openDeleteMenu() {
        // Animates over only the distance left to full open, then registers this row as the one
        // that is open.
        scroller.startScroll(getScrollX(), 0, menuWidth() - getScrollX(), 0);
        invalidate();
        SwipeLayoutManager.getInstance().setOpenInstance(this);
    }

    /** Slides the row back over its menu. */
    public void closeDeleteMenu() {
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
        invalidate();
        // Clears the record only when it points at this row, so closing an unregistered row cannot
        // wipe another row's entry.
        if (SwipeLayoutManager.getInstance().isOpenInstance(this)) {
            SwipeLayoutManager.getInstance().setOpenInstance(null);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            // Keeps asking for frames until the Scroller reports that it has finished.
            postInvalidate();
        }
    }
}
