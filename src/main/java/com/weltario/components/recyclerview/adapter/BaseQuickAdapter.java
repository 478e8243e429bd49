/*
 * Binds a list of items into rows inflated from one layout resource. All header views are stacked
 * in a single vertical LinearLayout, which takes adapter position 0 when it has any child. Adapter
 * positions are turned into data positions by subtracting the header count before items are read
 * or reported to click listeners. Paging runs through onBindViewHolder: binding the last data row
 * posts one load-more request per data size, until loadMoreEnd or the not-full-page check turns it
 * off.
 */
package com.weltario.components.recyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items, each bound into one inflated row layout by
 * {@link #convert}. It can show header views above the rows, reports row and row-child clicks
 * with the item's position, and asks for the next page when the last row is bound.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    /**
     * View type used for the header row; data rows use type 0.
     */
    private static final int HEADER_VIEW = 0x00000111;

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected int mLayoutResId;
    protected List<T> mData;

    private LinearLayout headerLayout;
    private OnItemClickListener onItemClickListener;
    private OnItemChildClickListener onItemChildClickListener;

    private RequestLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private boolean loadMoreEnabled;
    /** Data size when the last page was asked for; the same size asks no second time. */
    private int requestedAtSize = -1;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        // The given list is kept as the live data, so edits to it change what the adapter shows;
        // null becomes an empty list.
        mData = data == null ? new ArrayList<T>() : data;
        mLayoutResId = layoutResId;
    }

    protected abstract void convert(K helper, T item);

    public List<T> getData() {
        return mData;
    }

    /** The item at a data position (headers not counted), or null outside the data. */
    public T getItem(int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    public int getHeaderLayoutCount() {
        // 0 or 1: however many header views there are, they occupy one adapter position.
        return headerLayout == null || headerLayout.getChildCount() == 0 ? 0 : 1;
    }

    public void addHeaderView(View header) {
        if (headerLayout == null) {
            headerLayout = new LinearLayout(header.getContext());
            headerLayout.setOrientation(LinearLayout.VERTICAL);
            headerLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        headerLayout.addView(header);
        // Only the first header adds a row; later ones grow the existing header layout without a
        // notify.
        if (headerLayout.getChildCount() == 1) {
            notifyItemInserted(0);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        onItemChildClickListener = listener;
    }

    /** Binding the last row of a page then asks the listener for the next one. */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        this.loadMoreListener = listener;
        this.recyclerView = recyclerView;
        loadMoreEnabled = true;
    }

    /** No further pages: the listener is not asked again. */
    public void loadMoreEnd(boolean gone) {
        loadMoreEnabled = false;
    }

    /** Turns load-more off when the rows bound so far don't fill the list (so there is no next page). */
    public void disableLoadMoreIfNotFullPage() {
        if (recyclerView == null) {
            return;
        }
        // Posted so it runs after the list has laid out; if item 0 and the last item are both
        // fully visible, everything fits on screen and load-more is turned off.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                // Only LinearLayoutManager and its subclasses are checked; other managers leave
                // load-more on.
                if (!(manager instanceof LinearLayoutManager) || getItemCount() == 0) {
                    return;
                }
                LinearLayoutManager lm = (LinearLayoutManager) manager;
                if (lm.findFirstCompletelyVisibleItemPosition() == 0
                        && lm.findLastCompletelyVisibleItemPosition() + 1 == getItemCount()) {
                    loadMoreEnabled = false;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return getHeaderLayoutCount() + mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < getHeaderLayoutCount() ? HEADER_VIEW : 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        if (viewType == HEADER_VIEW) {
            // The single header layout is reused for every header holder, so it is detached from
            // any previous parent first, since a view can have only one parent.
            ViewGroup oldParent = (ViewGroup) headerLayout.getParent();
            if (oldParent != null) {
                oldParent.removeView(headerLayout);
            }
            return (K) new BaseViewHolder(headerLayout);
        }
        final K holder = (K) new BaseViewHolder(mLayoutInflater.inflate(mLayoutResId, parent, false));
        // Header holders don't get the adapter reference; only row holders do.
        holder.adapter = this;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with a header, adapter position 3 is data position 2. The >= 0 check
                // filters out the header and a holder without a position.
                int position = holder.getAdapterPosition() - getHeaderLayoutCount();
                if (onItemClickListener != null && position >= 0) {
                    onItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (getItemViewType(position) == HEADER_VIEW) {
            return;
        }
        int dataPosition = position - getHeaderLayoutCount();
        convert(holder, getItem(dataPosition));
        // Fires once per data size: with 20 items, binding index 19 requests the next page,
        // rebinding it does not, and the next request waits until the data grows.
        if (loadMoreEnabled && loadMoreListener != null && dataPosition == mData.size() - 1
                && requestedAtSize != mData.size()) {
            requestedAtSize = mData.size();
            final RequestLoadMoreListener listener = loadMoreListener;
            // Posted so the listener runs after this bind pass rather than while RecyclerView is
            // binding.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadMoreRequested();
                }
            });
        }
    }

    void onChildClick(BaseViewHolder holder, View child) {
        // Same conversion as for row clicks, applied to clicks on a row's child views.
        int position = holder.getAdapterPosition() - getHeaderLayoutCount();
        if (onItemChildClickListener != null && position >= 0) {
            onItemChildClickListener.onItemChildClick(this, child, position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }
}
