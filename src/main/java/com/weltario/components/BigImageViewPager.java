/*
 * A ViewPager that records the last disallow-intercept request, so that events with two or more
 * pointers can be dispatched with that request lifted and then restored.
 */
package com.weltario.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class BigImageViewPager extends ViewPager
{

    /**
     * Mirrors the last value passed to requestDisallowInterceptTouchEvent by any caller, because
     * ViewGroup keeps its own flag private.
     */
    private boolean disallowIntercept = false;

    public BigImageViewPager(Context context) {
        super(context);
    }

    public BigImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 多指操作时临时允许父控件拦截，分发后恢复
        if (ev.getPointerCount() > 1 && disallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            // Restoring true also sets the field back, so later multi-pointer events take this
            // branch again.
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
