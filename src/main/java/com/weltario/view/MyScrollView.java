/*
 * ScrollView that reports its current vertical scroll offset to an OnScrollListener on every touch
 * event, before the base class handles the event. On finger lift it also posts a message,
 * delivered 5 ms later, to a ScrollHandler built with this view.
 */
package com.weltario.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 *  功能：可滚动的自定义ScrollView
 */
public class MyScrollView extends ScrollView {

    OnScrollListener scrollListener;

    Handler handler;
    int scrollY;

    public MyScrollView(Context context) {
        this(context, null);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        handler = new ScrollHandler(this);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollListener != null) {
            // The offset is read before super.onTouchEvent runs, so it is the position left by the
            // previous event, not by this one.
            scrollY = this.getScrollY();
            scrollListener.onScroll(scrollY);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                handler.sendMessageDelayed(handler.obtainMessage(), 5);
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

}
