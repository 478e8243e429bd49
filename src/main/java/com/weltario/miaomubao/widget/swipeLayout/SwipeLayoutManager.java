/*
 * Keeps one shared record of which SwipeLayout has its delete menu open, so callers can allow
 * swiping only on that item or when none is open. The holder class delays creating the instance
 * until getInstance is first called.
 */
package com.weltario.miaomubao.widget.swipeLayout;

public class SwipeLayoutManager {

    private SwipeLayout openInstance;    //被打开的侧滑item

    private static class LazyHolder {
        private static final SwipeLayoutManager INSTANCE = new SwipeLayoutManager();
    }

    private SwipeLayoutManager() {
    }

    public static SwipeLayoutManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void setOpenInstance(SwipeLayout swipeLayout) {
        this.openInstance = swipeLayout;
    }

    /**
     * True when nothing is recorded as open, or when the given layout is the open one.
     */
    public boolean isCouldSwipe(SwipeLayout swipeLayout) {
        return isOpenInstance(swipeLayout) || openInstance == null;
    }

    public boolean isOpenInstance(SwipeLayout swipeLayout) {
        return swipeLayout == openInstance;
    }

    public void closeOpenInstance() {
        if (openInstance != null) {
            openInstance.closeDeleteMenu();
            openInstance = null;
        }
    }
}
