/*
 * Lays out children in a fixed-column grid where every cell has the same size. Cell width is the
 * padded width minus the gaps, split evenly by column. Cell height comes from a width ratio or a
 * fixed height, or else equals the width. onMeasure forces every visible child to that exact cell
 * size and, when the grid's height is wrap-content or 0, computes its own height from the row
 * count. onLayout then places children row by row. Children come from a GridAdapter through the
 * same observer and rebuild scheme as FlowLayout, and taps report the item position.
 */
package com.weltario.components.grid;

import com.weltario.miaomubao.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;


public class DuGrid extends ViewGroup implements GridAdapter.AdapterObserver {
    private GridAdapter adapter;

    public DuGrid(Context context) {
        this(context, null);
    }

    /**
     * 0 means the row count is derived from visible items; a positive value fixes the number of
     * rows used for the height.
     */
    private int rows = 0;
    private int columns = 1;
    private int childHeight = 0;
    private int verticalSpacing = 5;
    private int horizontalSpacing = 5;
    /**
     * Ratio of cell height to cell width; a non-zero value wins over childHeight.
     */
    private float childHeightWeight = 0;

    /**
     * Priority is weight, then a fixed childHeight, then a square cell. Example: width 100 with
     * weight 0.75 gives 75; the int cast truncates, so weight 0.333 gives 33.
     */
    private int computeChildHeight(int childWidth) {
        if (childHeightWeight != 0) {
            return (int) (childWidth * childHeightWeight);
        } else if (childHeight != 0) {
            return childHeight;
        } else {
            return childWidth;
        } // 返回子View的高度
    }

    /**
     * Example: width 320, no padding, 3 columns, spacing 10. The gaps total 20, leaving 300, so
     * each cell is 100; any remainder from the integer division stays unused at the right.
     */
    private int computeChildWidth(int parentWidth) {
        int totalSpaceX = (columns - 1) * horizontalSpacing;
        // 计算出可以平均分配给每个子View的空间
        int averageSpaceX = parentWidth - totalSpaceX - getPaddingLeft() - getPaddingRight();
        return averageSpaceX / columns;
    } // 返回子View的宽度

    /**
     * Same trimming and reuse rule as FlowLayout: surplus children are removed from the end, and
     * only a view different from the one offered is replaced and tagged with its position.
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
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // 获取这个ViewGroup的宽度
        int parentWidth = r - l;
        // Recomputed from the final bounds rather than the measured width, so cells match the
        // space onLayout actually receives.
        int childWidth = computeChildWidth(parentWidth);
        int childHeight = computeChildHeight(childWidth);
        int curLeft = getPaddingLeft(); // 当前子View左上角的x坐标
        int curTop = getPaddingTop(); // 当前子View左上角的y坐标
        int curColumn = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children take no cell; the next visible child fills the slot instead.
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // 超出右边界时换行并摆放到第一列
            if (curColumn >= columns) {
                curLeft = getPaddingLeft();
                curTop += verticalSpacing + childHeight;
                curColumn = 0;
            }
            // 摆放当前子View
            child.layout(curLeft, curTop, curLeft + childWidth, curTop + childHeight);
            curLeft += horizontalSpacing + childWidth; // 摆放完后改变下一个子View的左上角的x坐标
            curColumn++;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /** 期望的宽度 **/
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int childWidth = computeChildWidth(sizeWidth);
        /** 子View的高度 **/
        int childHeight = computeChildHeight(childWidth);
        // EXACTLY specs force every visible child to the cell size, whatever its own layout params
        // ask for.
        int childWidthSpec  =  MeasureSpec.makeMeasureSpec(childWidth,  MeasureSpec.EXACTLY) ;
        int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY) ;
        // 测量每一个View
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        // A height of WRAP_CONTENT or 0 makes the grid size itself. Any other value falls through
        // to the default measure with the original spec.
        if (lp != null && (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT || lp.height == 0)) {
            int lineCount = 0;
            if (rows > 0) {
                lineCount = rows;
            } else {
                // With an adapter the count comes from it, and getChildAt may return null for
                // indices not yet added, hence the null check below.
                int count = adapter == null ? getChildCount() : adapter.getCount();
                if (count != 0) {
                    // 统计GONE的子View数量
                    int goneCount = 0;
                    for (int i = 0; i < count; i++) {
                        View child = getChildAt(i);
                        if (child != null) {
                            if(child.getVisibility() == View.GONE) {
                                goneCount++;
                            }
                        }
                    }
                    // Example: 7 visible items in 3 columns give 7 % 3 = 1, so 7 / 3 + 1 = 3 rows;
                    // 6 items give exactly 2.
                    count -= goneCount;
                    lineCount = count % columns;
                    // 计算行数
                    lineCount = (count / columns) + ((lineCount == 0 ? 0 : 1));
                }
            }
            // 垂直间距的数量
            int verticalSpacingCount = lineCount - 1;
            // 测量需要的高度值 ， 测量需要的高度值末尾要加上间距 ，
            int heightSize = lineCount * childHeight + (verticalSpacingCount * verticalSpacing);
            // A height of zero (no rows, or cells of height 0) skips the override and leaves the
            // parent's spec. Example: 3 rows of 100 with spacing 10 and padding 8 top and bottom
            // give 300 + 20 + 16 = 336.
            if (heightSize > 0) {// 父控件真正分发的heightMeasureSpec应该是测量需要的高度值
                heightSize += getPaddingTop() + getPaddingBottom();
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
            }
        }
        // ViewGroup inherits View's default measure, which for an EXACTLY spec yields exactly the
        // height built above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAdapter(GridAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            adapter.attachObserver(this);
            updateChildren();
        }
    }

    /**
     * Read on the next onMeasure; 0 goes back to counting rows from the items.
     */
    public void setGridRows(int rows) {
        this.rows = rows;
    }

    public void setGridColumn(int columns) {
        this.columns = columns;
    }

    public void setChildHeightWeight(float childHeightWeight) {
        this.childHeightWeight = childHeightWeight;
    }

    public void setGridHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    public void setGridVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    private OnClick clickListener = new OnClick();

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private class OnClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The position is the Integer tag set in updateChildren. A non-Integer tag is caught,
            // and the click is dropped.
            Object tag = v.getTag(428999175);
            if (itemClickListener != null && tag != null) {
                try {
                    itemClickListener.onItemClick((int) tag, v);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int i, View view);
    }

    /**
     * XML dimensions are already pixels. Without attributes, the 5-pixel spacing defaults are
     * multiplied by screen density instead, so 5 becomes 15 at density 3. A columns value of 0 or
     * below is raised to a single column here.
     */
    public DuGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DuGrid);
            rows = typedArray.getInteger(R.styleable.DuGrid_rows, rows);
            columns = typedArray.getInteger(R.styleable.DuGrid_columns, columns);
            childHeightWeight = typedArray.getFloat(R.styleable.DuGrid_childHeightWeight, childHeightWeight);
            childHeight = typedArray.getDimensionPixelOffset(R.styleable.DuGrid_childHeight, childHeight);
            verticalSpacing = typedArray.getDimensionPixelOffset(R.styleable.DuGrid_verticalSpacing, verticalSpacing);
            horizontalSpacing = typedArray.getDimensionPixelOffset(R.styleable.DuGrid_horizontalSpacing, horizontalSpacing);
            typedArray.recycle();
        } else {
            float density = getResources().getDisplayMetrics().density;
            verticalSpacing *= density;
            horizontalSpacing *= density;
        }
        if (columns < 1) {
            columns = 1;
        }
    }
}
