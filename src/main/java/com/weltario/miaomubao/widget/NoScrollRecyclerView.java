/*
 * A RecyclerView that, when measured, grows to the full height of its content instead of
 * scrolling, which makes it suitable for nesting inside another scrolling container.
 */
package com.weltario.miaomubao.widget;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;

public class NoScrollRecyclerView extends RecyclerView {
    public NoScrollRecyclerView(Context context) {
        super(context);
    }

    public NoScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 以很大的 AT_MOST 高度测量，使列表按全部内容高度展开，自身不再滚动。
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The size is shifted right by 2 so that it fits beside MeasureSpec's mode bits, giving
        // 536870911 pixels.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
