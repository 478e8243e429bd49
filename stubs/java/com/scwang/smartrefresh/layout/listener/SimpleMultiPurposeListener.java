/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no Maven repository here serves.
 * The listener SmartRefreshLayout calls when a pull-down refresh or a load-more starts; both do nothing here.
 */
package com.scwang.smartrefresh.layout.listener;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * The library's class also implements OnMultiPurposeListener, with empty drag and state callbacks.
 */
public class SimpleMultiPurposeListener {
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
    }

    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
    }
}
