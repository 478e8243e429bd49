/*
 * Caches a row's child views by id and wires child clicks to the owning adapter. getView looks a
 * child up with findViewById only on its first request and serves later requests from the cache.
 * setText and addOnClickListener both go through getView. The adapter field must be set before a
 * wired child is clicked, or the click is dropped.
 */
package com.weltario.components.recyclerview.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder of {@link BaseQuickAdapter}: finds a row's child views once and keeps them, and
 * forwards clicks on the children named by {@link #addOnClickListener(int)} to the adapter.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * Child views keyed by view id, filled lazily by getView.
     */
    private final SparseArray<View> views = new SparseArray<>();
    /**
     * Owning adapter, left package-visible so it can be assigned from inside the package; while it
     * is null, child clicks are ignored.
     */
    BaseQuickAdapter adapter;

    public BaseViewHolder(View view) {
        super(view);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast: asking for the wrong view type throws ClassCastException at the caller's
        // assignment, not here.
        return (T) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    /** Clicks on this child reach the adapter's OnItemChildClickListener with the row's position. */
    public BaseViewHolder addOnClickListener(int viewId) {
        View view = getView(viewId);
        // A missing id is skipped silently, so chained calls keep working.
        if (view != null) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked on each click rather than when wiring, so a holder wired before its
                    // adapter was set still reports clicks later.
                    if (adapter != null) {
                        adapter.onChildClick(BaseViewHolder.this, v);
                    }
                }
            });
        }
        return this;
    }
}
