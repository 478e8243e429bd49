/*
 * Subclasses supply only onScrollY. onScroll fills the height table and computes the offset on
 * every scroll event, and onScrollStateChanged does nothing.
 */
package com.weltario.miaomubao.interfaces;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list scroll listener that reports how far, in pixels, the list content is scrolled from its
 * top. Row heights are remembered as the rows are seen, so the offset of a row above the screen is
 * the sum of the heights of the rows before it.
 */
public abstract class OnScrollYListener implements AbsListView.OnScrollListener {

    private final ListView listView;
    private final SparseIntArray heights = new SparseIntArray();

    public OnScrollYListener(ListView listView) {
        this.listView = listView;
    }

    protected abstract void onScrollY(int scrolledY);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing is laid out yet, so there is no first row to measure.
        if (listView.getChildCount() == 0) {
            return;
        }
        for (int i = 0; i < listView.getChildCount(); i++) {
            // Keyed by adapter position; a later measurement of a row overwrites the earlier one.
            heights.put(firstVisibleItem + i, listView.getChildAt(i).getHeight());
        }
        View first = listView.getChildAt(0);
        int scrolledY = -first.getTop();
        // Rows above that were never on screen read as 0 from the SparseIntArray. For example,
        // three 100 px rows above and a first row 40 px off the top give 340.
        for (int i = 0; i < firstVisibleItem; i++) {
            scrolledY += heights.get(i);
        }
        onScrollY(scrolledY);
    }
}
