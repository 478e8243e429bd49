/*
 * ViewPager that records the latest disallow-intercept request. For touch events with more than
 * one pointer, it lifts that request for the length of the dispatch and then restores it. This
 * lets its own interception still see multi-finger gestures after a child has asked to keep
 * touches.
 */
package com.weltario.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BigImageViewPager extends ViewPager {

    private boolean disallowIntercept = false;

    public BigImageViewPager(Context context) {
        super(context);
    }

    public BigImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1 && disallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            boolean handle = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return handle;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Records the flag before passing it on, so dispatchTouchEvent knows whether interception
        // is currently blocked.
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
