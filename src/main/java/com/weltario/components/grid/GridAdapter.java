/*
 * Abstract data source for DuGrid: subclasses give the item count and a view per position.
 * notifyDataSetChanged asks the attached grid to rebuild and does nothing while no grid is
 * attached.
 */
package com.weltario.components.grid;

import android.view.View;

public abstract class GridAdapter {
    protected interface AdapterObserver {
        void onDataChanged();
    }

    private AdapterObserver observer;

    protected void attachObserver(AdapterObserver observer) {
        this.observer = observer;
    }

    public void notifyDataSetChanged() {
        if (observer != null) {
            observer.onDataChanged();
        }
    }

    protected abstract int getCount();

    protected abstract View getView(int position, View convertView);
}
