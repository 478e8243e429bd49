/*
 * A single callback carrying only the direction, not the distance scrolled.
 */
package com.weltario.miaomubao.interfaces;

/**
 * Reports the direction of a list scroll: 1 when scrolling down the content, -1 when back up.
 */
public interface ScrollOffsetListener {

    void onScrollDirection(int direction);
}
