/*
 * Stand-in for hongyang's base-adapter (com.zhy.adapter.abslistview), which no Maven repository here serves.
 * Written from this app's callers: holds one list/grid item view and finds and caches its views by id.
 */
package com.zhy.adapter.abslistview;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();
    final View mConvertView;

    /**
     * Only the view is taken; the library's holder also takes a context, parent and position.
     */
    public ViewHolder(View itemView) {
        mConvertView = itemView;
        itemView.setTag(this);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
        return this;
    }
}
