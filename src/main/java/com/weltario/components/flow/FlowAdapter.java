/*
 * Abstract data source for FlowLayout: subclasses supply the item count and views.
 * notifyDataSetChanged forwards to the layout attached through attachObserver, which
 * FlowLayout.setAdapter must do before any notify.
 */
package com.weltario.components.flow;

import android.view.View;

public abstract class FlowAdapter {
    private AdapterObserver observer;

    public void notifyDataSetChanged() {
        observer.onDataChanged();
    }

    interface AdapterObserver {
        void onDataChanged();
    }

    void attachObserver(AdapterObserver observer) {
        this.observer = observer;
    }

    protected abstract int getCount();

    protected abstract View getView(int position, View convertView);
}
