/*
 * Lays out views supplied by a GridAdapter in a grid with a fixed number of equal-width columns.
 * setAdapter registers an observer and calls refreshChildren, which makes the child list match the
 * adapter's count and reuses the view at each index when the adapter hands it back. onMeasure sets
 * the height from the number of rows, and onLayout places children left to right, starting a new
 * row after every `columns` children. Clicks are wired up in addView, which tags each view with
 * the position that refreshChildren stores in currentPosition.
 */
package com.weltario.view.cg;

import com.weltario.miaomubao.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;


public class CustomGrid extends ViewGroup {
    /**
     * Key passed to View.setTag in addView; getTag with the same key returns the item position.
     */
    private static final int ITEM_TAG_KEY = 428999175;
    private GridAdapter adapter;
    private AdapterObserver adapterObserver;
    private int childHeight = 0;
    private int columns = 1;
    /**
     * The index refreshChildren is filling, stored here because addView has no position parameter
     * of its own to put in the tag.
     */
    private int currentPosition = 0;
    private int horSpacing = 2;
    private ItemClickHandler clickHandler;
    /**
     * Only read by onLayout's guard; the actual row count comes from the child count and columns.
     */
    private int rows = 0;
    OnItemClickListener onItemClickListener;
    private int verSpacing = 2;

    public CustomGrid(Context context) {
        super(context);
        this.adapterObserver = new GridDataObserver(this);
        initAttributes(context, null);
    }

    public CustomGrid(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.adapterObserver = new GridDataObserver(this);
        initAttributes(context, attributeSet);
    }

    public CustomGrid(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.adapterObserver = new GridDataObserver(this);
        initAttributes(context, attributeSet);
    }

    @TargetApi(21)
    public CustomGrid(Context context, AttributeSet attributeSet, int i, int i2) {
        super(context, attributeSet, i, i2);
        this.adapterObserver = new GridDataObserver(this);
        initAttributes(context, attributeSet);
    }

    /**
     * Needs a non-null adapter. It first removes surplus children from the end, for example 5
     * children with a count of 3 removes indices 4 then 3. Then it offers each position's existing
     * child (null past the end) to getView for reuse.
     */
    final void refreshChildren() {
        while (getChildCount() > this.adapter.getCount()) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < this.adapter.getCount(); i++) {
            this.currentPosition = i;
            View childAt = getChildAt(i);
            View itemView = this.adapter.getView(i, childAt);
            // When a different view comes back, the old child is detached from its real parent and
            // the new view is inserted at i, so the child count stays aligned with positions.
            if (childAt != itemView) {
                ViewGroup viewGroup = null;
                if (childAt != null) {
                    viewGroup = (ViewGroup) childAt.getParent();
                }
                if (viewGroup != null) {
                    viewGroup.removeView(childAt);
                }
                addView(itemView, i);
            }
        }
    }

    /**
     * Attributes from layout XML override the defaults and come back as pixel offsets, so the
     * early return skips density scaling. Only grids built in code scale the default spacing of 2,
     * for example 2 × 3.0 = 6 px. The click handler is created on both paths.
     */
    private void initAttributes(Context context, AttributeSet attributeSet) {
        this.clickHandler = new ItemClickHandler(this);
        float f = context.getResources().getDisplayMetrics().density;
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.CustomGrid);
            this.rows = obtainStyledAttributes.getInt(R.styleable.CustomGrid_rows, this.rows);
            this.columns = obtainStyledAttributes.getInt(R.styleable.CustomGrid_columns, this.columns);
            this.horSpacing = obtainStyledAttributes.getDimensionPixelOffset(R.styleable.CustomGrid_horSpacing, this.horSpacing);
            this.verSpacing = obtainStyledAttributes.getDimensionPixelOffset(R.styleable.CustomGrid_verSpacing, this.verSpacing);
            this.childHeight = obtainStyledAttributes.getDimensionPixelOffset(R.styleable.CustomGrid_childHeight, this.childHeight);
            obtainStyledAttributes.recycle();
            return;
        }
        this.verSpacing = (int) (((float) this.verSpacing) * f);
        this.horSpacing = (int) (f * ((float) this.horSpacing));
    }

    /**
     * Divides the width among the columns after subtracting the gaps between them, and integer
     * division drops the remainder. Example: width 320, 3 columns, spacing 2 gives (320 − 4) / 3 =
     * 105. The height is childHeight when positive, otherwise equal to the width, which gives
     * square cells. The second argument is not used.
     */
    private int[] calculateChildSize(int i, int i2) {
        int[] iArr = new int[2];
        iArr[0] = (i - (this.horSpacing * (this.columns - 1))) / this.columns;
        if (this.childHeight > 0) {
            iArr[1] = this.childHeight;
        } else {
            iArr[1] = iArr[0];
        }
        return iArr;
    }

    /**
     * ViewGroup's shorter addView overloads end up here. A view gets its tag and click handler
     * only if a listener was already set when it was added.
     */
    @Override
    public void addView(View view, int i, LayoutParams layoutParams) {
        super.addView(view, i, layoutParams);
        if (this.onItemClickListener != null) {
            view.setTag(ITEM_TAG_KEY, Integer.valueOf(this.currentPosition));
            view.setOnClickListener(this.clickHandler);
        }
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        if (this.rows > 0 || this.columns > 0) {
            int[] calculateChildSize = calculateChildSize(i3 - i, i4 - i2);
            int i5 = 0;
            int i6 = 0;
            for (int i7 = 0; i7 < getChildCount(); i7++) {
                View childAt = getChildAt(i7);
                // Re-measures only when the cached size differs, with both specs in exact mode
                // (1073741824 is MeasureSpec.EXACTLY), so every child ends up exactly cell-sized.
                if (!(calculateChildSize[0] == childAt.getMeasuredWidth() && calculateChildSize[1] == childAt.getMeasuredHeight())) {
                    childAt.measure(MeasureSpec.makeMeasureSpec(calculateChildSize[0], 1073741824), MeasureSpec.makeMeasureSpec(calculateChildSize[1], 1073741824));
                }
                // Each multiple of columns after index 0 starts a new row, moving down by cell
                // height plus verSpacing. Example: 3 columns, 105 px cells, spacing 2 puts child 4
                // at top 107 and left 105 + 2 = 107.
                if (!(i7 == 0 || i7 % this.columns != 0)) {
                    i5 += calculateChildSize[1] + this.verSpacing;
                    i6 = 0;
                }
                int i8 = (calculateChildSize[0] * i6) + (this.horSpacing * i6);
                childAt.layout(i8, i5, calculateChildSize[0] + i8, calculateChildSize[1] + i5);
                i6++;
            }
        }
    }

    @Override
    protected void onMeasure(int i, int i2) {
        int[] calculateChildSize = calculateChildSize(MeasureSpec.getSize(i), MeasureSpec.getSize(i2));
        // Row count is the ceiling of children / columns, so 7 children in 3 columns gives 3 rows.
        int childCount = getChildCount() % this.columns == 0 ? getChildCount() / this.columns : (getChildCount() / this.columns) + 1;
        // Adds a gap after every row, then removes the last one: 3 rows of 105 with spacing 2
        // gives 3 × 107 − 2 = 319.
        int i3 = ((childCount * (calculateChildSize[1] + this.verSpacing)) - this.verSpacing) + 0;
        // With no children or a non-positive height the default measurement stands; otherwise the
        // height is forced exact and the width spec passes through unchanged.
        if (getChildCount() <= 0 || i3 <= 0) {
            super.onMeasure(i, i2);
        } else {
            super.onMeasure(i, MeasureSpec.makeMeasureSpec(i3, 1073741824));
        }
    }

    /**
     * A non-null adapter gets the shared observer and fills the children immediately; null only
     * clears the field.
     */
    public void setAdapter(GridAdapter gridAdapter) {
        this.adapter = gridAdapter;
        if (this.adapter != null) {
            this.adapter.registerObserver(this.adapterObserver);
            refreshChildren();
        }
    }

    /**
     * These setters only store the value and request no layout, so a change appears on the next
     * measure and layout pass.
     */
    public void setChildHeight(int i) {
        this.childHeight = i;
    }

    public void setColumns(int i) {
        this.columns = i;
    }

    public void setHorSpacing(int i) {
        this.horSpacing = i;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setRows(int i) {
        this.rows = i;
    }

    public void setVerSpacing(int i) {
        this.verSpacing = i;
    }
}
