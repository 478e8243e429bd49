/*
 * Abstract adapter for a banner that holds an optional item list and at most one observer.
 * Subclasses supply the item views and click handling. After the list changes through setList,
 * notifyDataSetChanged forwards to the registered observer so it can refresh.
 */
package com.weltario.components.banner;

import android.view.View;

import java.util.List;

public abstract class DUBannerAdapter<T> {

    private List<T> tList = null;
    private Observer observer;

    public DUBannerAdapter() {
    }

    public DUBannerAdapter(List<T> tList) {
        this.tList = tList;
    }

    public void setList(List<T> ts) {
        this.tList = ts;
    }

    protected abstract View getView(int position, View convertView);

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        this.observer = null;
    }

    public void notifyDataSetChanged() {
        if (observer != null) {
            observer.notice();
        }
    }

    /**
     * A null list counts as zero items.
     */
    protected int getCount() {
        return tList == null ? 0 : tList.size();
    }

    /**
     * Returns null for a null list or any out-of-range position instead of throwing.
     */
    public T getItem(int position) {
        if (tList == null || position >= tList.size() || position < 0) {
            return null;
        }
        return tList.get(position);
    }

    public interface Observer {
        /**
         * Notify.
         */
        void notice();
    }

    protected abstract void onBannerClicked(View v, int position);

}
