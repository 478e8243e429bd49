/*
 * RecyclerView adapter base that holds an activity and a list, and hands holder creation and
 * binding to createItemViewHolder and bindItem.
 */
package com.weltario.miaomubao.utils;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseRVAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Activity activity;
    private List<T> data;
    private Object tag = null;

    public BaseRVAdapter() {
        // With a null list, getItemCount returns 0 and getItem returns null.
        this(null, null);
    }

    public BaseRVAdapter(Activity activity, List<T> data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Returns null for any position outside 0..count-1, so callers must handle null.
     */
    public T getItem(int position) {
        if (position < getItemCount() && position >= 0) {
            return data.get(position);
        }
        return null;
    }


    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns the held list itself.
     */
    public List<T> getData() {
        return data;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, final int position) {
        bindItem(holder, position);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    public abstract void bindItem(VH holder, int position);
}
