/*
 * Abstract grid adapter whose subclasses give the item count and views; notifyDataSetChanged calls
 * the single observer set through setObserver and does nothing when none is set.
 */
package com.weltario.components.grid;

import android.view.View;

public abstract class DuGridAdapter {

    private Observer observer;

    protected void setObserver(Observer observer) {
        this.observer = observer;
    }

    protected void unsetObserver() {
        this.observer = null;
    }

    public void notifyDataSetChanged() {
        if (observer != null) {
            observer.notice();
        }
    }

    protected abstract int getCount();

    protected abstract View getView(int position, View v);

    /**
     * Default returns null for every position.
     */
    protected Object getItem(int position) {
        return null;
    }

    protected interface Observer {
        /**
         * Notify.
         */
        void notice();
    }

}
