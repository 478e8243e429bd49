/*
 * Arranges child views left to right and wraps them onto a new line when the next child would pass
 * the inner width, like words in a paragraph. Children come from a FlowAdapter: setAdapter
 * registers the layout as observer and rebuilds the children, and a later notifyDataSetChanged
 * repeats that rebuild. onMeasure sizes each child and totals line widths and heights. onLayout
 * repeats the same line breaking over the measured sizes to place the children. Clicks on
 * adapter-created children report their position to an OnItemClickListener.
 */
package com.weltario.components.flow;

import com.weltario.miaomubao.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;


import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup implements FlowAdapter.AdapterObserver {
    private FlowAdapter adapter;
    private int verticalSpacing = 5;
    private int horizontalSpacing = 5;

    /**
     * Trims surplus children from the end, then offers each remaining index's current child to the
     * adapter as convertView. Only a view different from the one offered is swapped in and given
     * the position tag and click handler; a reused view keeps the tag it got when first added at
     * that same index. Example: 5 children and a new count of 3 removes indices 4 and 3, then
     * offers 0 to 2 for reuse.
     */
    private void updateChildren() {
        int count = adapter == null ? 0 : adapter.getCount();
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }

        for (int i = 0; i < count; i++) {
            View reuse = getChildAt(i);
            View convertView = adapter.getView(i, reuse);
            if (reuse != convertView) {
                removeView(reuse);
                convertView.setTag(428999175, i);
                convertView.setOnClickListener(new OnClick());
                addView(convertView, i);
            }
        }
    }

    @Override
    public void onDataChanged() {
        updateChildren();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Two passes: first group the visible children into lines and record each line's height
        // and width, then place each line below the previous one.
        List<List<View>> views = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        List<View> lineViews = new ArrayList<>();

        int width = getWidth();
        int lineWidth = 0;
        int lineHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == GONE) {
                continue;
            }
            int wSpace = view.getMeasuredWidth();
            int hSpace = view.getMeasuredHeight();

            // Tested before the child is added, so a child wider than the whole line still gets a
            // line of its own. If this happens to the first child, an empty line of height 0 is
            // recorded first and places nothing. Example: inner width 100, spacing 5, widths 40,
            // 40, 40; totals go 45, then 90, and 90 + 40 = 130 > 100 wraps the third child.
            if (lineWidth + wSpace > width - getPaddingLeft() - getPaddingRight()) {//换行
                heights.add(lineHeight);
                views.add(lineViews);
                widths.add(lineWidth);

                // Line height carries verticalSpacing below the tallest child, so adding it to
                // current_top leaves the gap between lines.
                lineHeight = hSpace + verticalSpacing;
                lineWidth = 0;
                lineViews = new ArrayList<>();
            }
            lineWidth += wSpace + horizontalSpacing;
            lineHeight = Math.max(lineHeight, hSpace + verticalSpacing);
            lineViews.add(view);
        }
        // Stores the line still open when the loop ends, even when it is empty.
        heights.add(lineHeight);
        widths.add(lineWidth);
        views.add(lineViews);

        int left_x = getPaddingLeft();
        int top_y = getPaddingTop();
        int current_top = top_y;
        int lineCount = views.size();
        for (int i = 0; i < lineCount; i++) {
            List<View> lineView = views.get(i);
            int lHeight = heights.get(i);
            int current_left = left_x;
            for (int j = 0; j < lineView.size(); j++) {
                View childView = lineView.get(j);
                if (childView.getVisibility() == GONE) {
                    continue;
                }
                int cWidth = childView.getMeasuredWidth();
                int cHeight = childView.getMeasuredHeight();
                // Children are top-aligned within their line; a shorter child keeps its own
                // measured height and is not stretched to the line.
                childView.layout(current_left, current_top, current_left + cWidth, current_top + cHeight);
                current_left += cWidth + horizontalSpacing;
            }
            current_top += lHeight;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pLeft = getPaddingLeft();
        int pRight = getPaddingRight();
        int pTop = getPaddingTop();
        int pBottom = getPaddingBottom();

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int lineWidth = 0;
        int lineHeight = 0;
        int realWidth = 0;
        int realHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) {
                // A GONE last child still has to close the open line, because continue skips the
                // end-of-loop step below.
                if (i == count - 1) {
                    realWidth = Math.max(lineWidth, realWidth);
                    realHeight += lineHeight;
                }
                continue;
            }
            // Children are measured with this layout's own specs, and their measured sizes feed
            // both this pass and onLayout.
            measureChild(v, widthMeasureSpec, heightMeasureSpec);
            int wSpace = v.getMeasuredWidth();
            int hSpace = v.getMeasuredHeight() + verticalSpacing;

            // As in onLayout, a new line starts at wSpace plus horizontalSpacing, so line breaks
            // here match onLayout.
            if (lineWidth + wSpace > width - pLeft - pRight) {//换行
                realWidth = Math.max(realWidth, lineWidth);
                lineWidth = wSpace + horizontalSpacing;
                realHeight += lineHeight;
                lineHeight = hSpace;
            } else {//不换行
                lineWidth += wSpace + horizontalSpacing;
                lineHeight = Math.max(lineHeight, hSpace);
            }
            if (i == count - 1) {//最后一个子控件处理
                realWidth = Math.max(lineWidth, realWidth);
                realHeight += lineHeight;
            }
        }
        // Removes the spacing counted below the last line. Example: two lines of 30-pixel children
        // with spacing 5 total 35 + 35 = 70, trimmed to 65. A total of 10 or less, such as 0 with
        // no children, is left as is.
        if (realHeight > verticalSpacing * 2) {
            realHeight -= verticalSpacing;
        }
        // EXACTLY takes the parent's size. Any other mode uses content plus padding, where each
        // line's width includes one horizontalSpacing after its last child.
        int measuredWidth = widthMode == MeasureSpec.EXACTLY ? width : pLeft + realWidth + pRight;
        int measuredHeight = heightMode == MeasureSpec.EXACTLY ? heightSize : pTop + realHeight + pBottom;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setAdapter(FlowAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            adapter.attachObserver(this);
            updateChildren();
        }
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The position comes from the tag set in updateChildren under a fixed key. A tag that is not
     * an Integer raises the caught ClassCastException, and the click is dropped.
     */
    private class OnClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag(428999175);
            if (itemClickListener != null && tag != null) {
                try {
                    itemClickListener.onItemClick2((int) tag, FlowLayout.this, v);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick2(int position, View parent, View view);
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    /**
     * Spacing values from XML are dimension pixels. Without attributes, or when one is absent, the
     * 5-pixel defaults remain.
     */
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
            verticalSpacing = typedArray.getDimensionPixelOffset(R.styleable.FlowLayout_verticalSpacing, verticalSpacing);
            horizontalSpacing = typedArray.getDimensionPixelOffset(R.styleable.FlowLayout_horizontalSpacing, horizontalSpacing);
            typedArray.recycle();
        }
    }
}
