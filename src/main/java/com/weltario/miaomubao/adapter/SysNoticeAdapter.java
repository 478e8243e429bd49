/*
 * Shows notice rows whose LovelyScroller can be swiped open to reveal a delete view, and remembers
 * which row is open across view recycling. getCount keeps the swipedStates array the same length
 * as the data. getView opens or closes each row's scroller to match that array. On a finger lift,
 * OnTouch classifies the gesture, rewrites the array and calls notifyDataSetChanged, so the state
 * change reaches the screen only through the next getView pass. Tapping delete only shows a toast
 * with the row position.
 */
package com.weltario.miaomubao.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.components.LovelyScroller;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.InboxModule;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.EmojiTextUtil;
import com.weltario.miaomubao.utils.ToastUtils;

public class SysNoticeAdapter extends AbsAdapter<InboxModule> {

    /**
     * One entry per row: 1 means the row's scroller should be shown opened, and any other value
     * means closed. The array is created and resized only in getCount.
     */
    private int[] swipedStates;
    /**
     * Index of the row most recently opened by a left swipe. Its entry is cleared before another
     * row is opened or on a right swipe.
     */
    private int swipedPosition;
    
    @Override
    public int getCount() {

        // The resize is done here so that swipedStates already matches the data size when getView
        // later indexes it by position.
        int count = super.getCount();
        if (swipedStates == null) {
            swipedStates = new int[count];
        } else if (swipedStates.length != count) {
            // Surviving rows keep their state. Growing from 3 to 5 rows copies entries 0 to 2 and
            // leaves the two new entries at 0 (closed). Shrinking from 5 to 2 keeps only entries 0
            // and 1.
            int[] temp = swipedStates.clone();
            swipedStates = new int[count];
            for (int i = 0; i < temp.length; i++) {
                if (i < count) {
                    swipedStates[i] = temp[i];
                }
            }
            // Without this reset, the next swipe would write swipedStates[swipedPosition] past the
            // end of the smaller array.
            if (swipedPosition >= count) {
                swipedPosition = 0;
            }
        }

        return count;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Rows are not built once the adapter has no activity.
        if (getActivity() == null) {
            return null;
        }

        NoticeViewHolder holder;
        // A fresh row view gets its own holder and listener pair, created once. A recycled view
        // reuses the holder stored in its tag.
        if (view == null) {
            holder = new NoticeViewHolder();
            holder.clickListener = new OnClick();
            holder.touchListener = new OnTouch();

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_notice, parent, false);
            holder.scroller = (LovelyScroller) view.findViewById(R.id.item_sll_scroller);
            holder.deleteView = (TextView) view.findViewById(R.id.item_tv_delete);
            holder.titleView = (TextView) view.findViewById(R.id.item_tv_title);
            holder.timeView = (TextView) view.findViewById(R.id.item_tv_time);

            holder.scroller.setOnTouchListener(holder.touchListener);
            holder.deleteView.setOnClickListener(holder.clickListener);

            view.setTag(holder);

        } else {
            holder = (NoticeViewHolder) view.getTag();
        }

        // Recycled views show different rows, so both listeners are pointed at the current
        // position on every bind.
        holder.touchListener.setPosition(position);
        holder.clickListener.setPosition(position);

        //恢复滑动状态
        if (swipedStates[position] == 1 && !holder.scroller.isOpened()) {
            // The scroller is opened or closed only when its current state differs from
            // swipedStates, so a recycled view left open by another row gets closed.
            holder.scroller.open();
        } else if (swipedStates[position] != 1 && holder.scroller.isOpened()) {
            holder.scroller.close();
        }

        // For a null item the text views keep whatever the recycled view showed before.
        InboxModule module = getItem(position);
        if (module != null) {
            holder.titleView.setText(EmojiTextUtil.parseEmoji(parent.getContext(), module.getWmsg()));
            holder.timeView.setText(ToastUtils.formatTime(module.getCreate_time()));
        }
        return view;
    }

    private class OnTouch implements View.OnTouchListener {

        private int position;
        /**
         * X coordinate of the ACTION_DOWN, relative to the touched view, used on ACTION_UP to
         * measure the horizontal movement.
         */
        private int downX;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every action returns true, so the scroller's own onTouchEvent never receives these
            // events. Opening and closing happen only through open() and close().
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //获取触点到控件左边的距离
                    downX = (int) event.getX();
                    // Returning true on ACTION_DOWN is what lets this listener receive the
                    // ACTION_UP of the same gesture.
                    return true;

                // Example: down at x 200 and up at 150 is a 50 px left swipe, which opens this
                // row. Up at 230 is a 30 px right swipe, which closes the last opened row. Up
                // anywhere from 180 to 220 counts as a tap.
                case MotionEvent.ACTION_UP:
                    //获取抬起点到控件左边的距离
                    float x = event.getX();
                    //左滑距离大于20
                    if (downX - x > 20.0F) {
                        //关闭之前打开的条目
                        swipedStates[swipedPosition] = 0;
                        //展开当前条目
                        swipedStates[swipedPosition = position] = 1;
                        //刷新列表
                        notifyDataSetChanged();
                    } else if (x - downX > 20.0F) {
                        //右滑，关闭之前打开的条目
                        swipedStates[swipedPosition] = 0;
                        // A right swipe clears only the entry at swipedPosition, whichever row was
                        // swiped.
                        notifyDataSetChanged();
                    } else {
                        // On a tap, this view's scroller is closed directly without touching
                        // swipedStates, and a toast shows the position.
                        LovelyScroller scroller = (LovelyScroller) v;
                        scroller.close();
                        ToastUtils.showToast(SysNoticeAdapter.this.getActivity(), "on fake item " + position + " click");
                    }
                    return true;

            }
            return true;
        }
    }

    private class OnClick extends AbsAdapterOnClick {
        @Override
        public void onClick(View v) {
            // The position field is inherited from AbsAdapterOnClick and set in getView before
            // each row is shown.
            ToastUtils.showToast(SysNoticeAdapter.this.getActivity(), "the " + position + " delete clicked !");
        }
    }

    /**
     * Kept in the row view's tag so that recycled views skip the findViewById lookups.
     */
    private class NoticeViewHolder {

        private OnTouch touchListener;
        private OnClick clickListener;
        private LovelyScroller scroller;
        private TextView deleteView;
        private TextView titleView;
        private TextView timeView;

    }

}
