/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no Maven repository here serves.
 * A footer the layout shows below its content while it is pulled up and while it loads more.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

/**
 * The library's RefreshFooter gets its state as RefreshState values, plus drag and finish
 * callbacks; this stub passes only two flags.
 */
public interface RefreshFooter {
    View getView();

    /** reached: pulled past the trigger distance; working: loading has started. */
    void onStateChanged(boolean reached, boolean working);
}
