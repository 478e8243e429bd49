/*
 * Holds the item list behind a banner and leaves it to subclasses to build, reuse and bind one
 * view per position. The single registered observer is told when notifyDataChanged is called, so
 * the banner can rebuild its views from the current list.
 */
package com.weltario.components.banner;

import android.view.View;

import java.util.List;

/**
 * Supplies the item views shown by a {@link DUBanner}.
 */
public abstract class BannerAdapter<T> {
    /**
     * Only one observer is kept, and setting another replaces the previous one.
     */
    private DataSetObserver observer;
    private List<T> data = null;

    /**
     * @param list data of banner
     */
    public BannerAdapter(List<T> list) {
        data = list;
    }

    protected int getCount() {
        // A null list counts as zero items.
        return (data == null) ? 0 : data.size();
    }

    public T getItem(int position) {
        // Positions outside 0..size-1 give null instead of throwing.
        if (position < data.size() && position >= 0) {
            return data.get(position);
        } else {
            return null;
        }
    }

    public void notifyDataChanged() {
        if (observer != null) {
            observer.onDataChanged();
        }
    }

    public void setDataSetObserver(DataSetObserver observer) {
        this.observer = observer;
    }

    /**
     * Receives the view now at this position in the banner, or null, and returns the view to show
     * there. Returning a different view makes the banner swap it in at the same index.
     */
    protected abstract View getView(int position, View paramView);

    protected abstract void bindView(View paramView, int position);

    public interface DataSetObserver {
        void onDataChanged();
    }
}
