/*
 * Stand-in for hongyang's base-rvadapter (com.zhy.adapter.recyclerview), which no Maven repository here serves.
 * Written from this app's callers: a RecyclerView adapter whose items all use one layout.
 */
package com.zhy.adapter.recyclerview;

import android.content.Context;

import java.util.List;

public abstract class CommonAdapter<T> extends MultiItemTypeAdapter<T> {
    protected int mLayoutId;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        super(context, datas);
        mLayoutId = layoutId;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return mLayoutId;
    }
}
