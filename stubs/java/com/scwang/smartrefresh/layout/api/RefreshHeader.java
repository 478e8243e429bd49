/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no Maven repository here serves.
 * A header the layout shows above its content while it is pulled down and while it refreshes.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

/**
 * The library's RefreshHeader gets its state as RefreshState values, plus drag and finish
 * callbacks; this stub passes only two flags.
 */
public interface RefreshHeader {
    View getView();

    /** reached: pulled past the trigger distance; working: the refresh has started. */
    void onStateChanged(boolean reached, boolean working);
}
