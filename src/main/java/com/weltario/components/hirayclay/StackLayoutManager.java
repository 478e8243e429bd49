package com.weltario.components.hirayclay;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays a RecyclerView's items out as a stack of cards: the current card in front, up to
 * maxStackCount cards behind it, each shifted by space px and scaled down by secondaryScale.
 * Swiping sideways slides the front card off (shrinking it by scaleRatio) and brings the next one
 * forward; when the stack settles on a card the {@link ItemChangeListener} is told its position.
 */
public class StackLayoutManager extends RecyclerView.LayoutManager {

    private final Config config;
    /** Scrolled distance in px; card i is in front when offset == i * cardWidth. */
    private int offset;
    private int cardWidth;
    private int settledPosition = -1;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private ItemChangeListener itemChangeListener;
    private RecyclerView recyclerView;

    public StackLayoutManager(Config config) {
        this.config = config;
    }

    public void setItemChangeListener(ItemChangeListener listener) {
        itemChangeListener = listener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            offset = 0;
            return;
        }
        if (cardWidth == 0) {
            View probe = recycler.getViewForPosition(0);
            measureChildWithMargins(probe, config.space * config.maxStackCount, 0);
            cardWidth = Math.max(1, getDecoratedMeasuredWidth(probe));
            removeAndRecycleView(probe, recycler);
            offset = Math.min(config.initialStackCount, getItemCount() - 1) * cardWidth;
            if (pendingPosition != RecyclerView.NO_POSITION) {
                offset = Math.min(pendingPosition, getItemCount() - 1) * cardWidth;
                pendingPosition = RecyclerView.NO_POSITION;
            }
        }
        offset = Math.min(offset, (getItemCount() - 1) * cardWidth);
        fill(recycler);
        notifySettled();
    }

    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int front = offset / cardWidth;
        float fraction = (offset % cardWidth) / (float) cardWidth;
        int last = Math.min(getItemCount() - 1, front + config.maxStackCount);
        // Back cards first, so the front card is drawn on top.
        for (int i = last; i >= front; i--) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, config.space * config.maxStackCount, 0);
            int w = getDecoratedMeasuredWidth(child);
            int h = getDecoratedMeasuredHeight(child);
            int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
            float depth = i - front - fraction;
            int left;
            float scale;
            if (depth < 0) {
                // The front card slides off to the left and shrinks as it goes.
                left = getPaddingLeft() + (int) (depth * cardWidth);
                scale = 1 + depth * config.scaleRatio;
            } else {
                left = getPaddingLeft() + (int) (depth * config.space);
                scale = (float) Math.pow(config.secondaryScale > 0 ? config.secondaryScale : 1, depth);
            }
            layoutDecoratedWithMargins(child, left, top, left + w, top + h);
            child.setPivotX(0);
            child.setPivotY(h / 2f);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        for (RecyclerView.ViewHolder holder : recycler.getScrapList().toArray(new RecyclerView.ViewHolder[0])) {
            recycler.recycleView(holder.itemView);
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0 || cardWidth == 0) {
            return 0;
        }
        int target = Math.max(0, Math.min(offset + dx, (getItemCount() - 1) * cardWidth));
        int consumed = target - offset;
        offset = target;
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        if (cardWidth == 0 && position >= 0) {
            pendingPosition = position;
            requestLayout();
        } else if (cardWidth > 0 && position >= 0 && position < getItemCount()) {
            offset = position * cardWidth;
            requestLayout();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state != RecyclerView.SCROLL_STATE_IDLE || cardWidth == 0) {
            return;
        }
        int nearest = Math.round(offset / (float) cardWidth);
        int dx = nearest * cardWidth - offset;
        if (dx != 0 && recyclerView != null) {
            recyclerView.smoothScrollBy(dx, 0);
        } else {
            notifySettled();
        }
    }

    private void notifySettled() {
        if (cardWidth == 0 || offset % cardWidth != 0) {
            return;
        }
        int position = offset / cardWidth;
        if (position != settledPosition) {
            settledPosition = position;
            if (itemChangeListener != null) {
                itemChangeListener.onItemChange(position);
            }
        }
    }
}
