/*
 * Lets an adapter pass a row's button click, with its position, to its host.
 */
package com.weltario.miaomubao.interfaces;

import android.view.View;

/**
 * The "more" (or delete) button of an adapter row was clicked.
 */
public interface OnItemMoreListener {

    void onItemMore(View view, int position);
}
