/*
 * Lets a screen react to scroll position changes, receiving both the new and the previous offsets.
 */
package com.weltario.miaomubao.interfaces;

import com.weltario.components.ObservableScrollView;

/**
 * Receives the onScrollChanged calls of an ObservableScrollView.
 */
public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
