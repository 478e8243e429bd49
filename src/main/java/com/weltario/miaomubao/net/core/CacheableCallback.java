package com.weltario.miaomubao.net.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A callback that asks the client for cached responses and keeps its own list of items. Items
 * recorded from one response can later be removed from other lists with clearCache. Additions that
 * throw, such as addAll with a null list, are printed and leave the list unchanged.
 */
public abstract class CacheableCallback<T> implements HttpCompat.CallbackCompat {

    private final List<T> mCacheList = new ArrayList<>();

    public int cacheSize() {
        return mCacheList.size();
    }

    @Override
    public boolean cached() {
        return true;
    }

    public void addAllToCache(List<T> dataList) {
        try {
            mCacheList.addAll(dataList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addToCache(T data) {
        try {
            mCacheList.add(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes from each given list every element equal to one held here. The held list itself is
     * not emptied. Nothing happens when no lists are passed or nothing is held, and a null list
     * only prints its exception.
     */
    public void clearCache(List... list) {
        if (list != null && list.length > 0 && mCacheList.size() != 0) {
            for (List ts : list) {
                try {
                    ts.removeAll(mCacheList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
