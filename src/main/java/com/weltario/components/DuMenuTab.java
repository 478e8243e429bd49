/*
 * Builds a horizontal row of equal-width tabs, each a FrameLayout holding a TextView at child 0
 * and a coloured bottom line at child 1, styled by a TabStyle stored as the item's plain tag. Each
 * item also carries its position under a private tag key, set when added and rewritten on every
 * measure. Clicks go through onClick to selectTab, which restores the previous item to unselected
 * colours, colours the new one, stores it in selectedView and, if asked, tells the listener.
 * setTitles appends tabs first and selects afterwards, so an index can only be selected once that
 * many tabs exist.
 */
package com.weltario.components;

import com.weltario.miaomubao.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;


/**
 * 横向菜单栏，每项下方有颜色标记，选中时切换文字和标记颜色。
 */
public class DuMenuTab extends LinearLayout implements View.OnClickListener
{

    private int lineHeight = 2; // 底部颜色线高度
    private int textSize = 14; // 文字大小
    private int marginLeft = 0;
    private int marginTop = 0;
    private int marginRight = 0;
    private int marginBottom = 0;
    private int textColor = 0xFF000000;
    private int selectedTextColor = 0xFF00FF00; // 绿色
    private int lineColor = 0x0;
    private int selectedLineColor = 0xFF00FF00; // 绿色
    /**
     * Fixed at construction, so every item uses this same key for its position tag.
     */
    private final int tagKey; // 在点击事件中，获取当前点击的序号。
    private OnTabSelectedListener listener;
    /**
     * Null until the first selection; an out-of-range setSelectedIndex recolours it but keeps the
     * reference.
     */
    private ViewGroup selectedView = null; // 当前选中view

    public DuMenuTab(Context context) {
        this(context, null, 0);
    }

    public DuMenuTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuMenuTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Computed before attributes are read and before the view has any parent.
        this.tagKey = getIndexKey();
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Defaults are converted to pixels, rounding to nearest: at density 3 the line is (int)6.5
        // = 6 px, and at scaledDensity 3 the text is (int)42.5 = 42 px.
        lineHeight = (int) (2 * metrics.density + 0.5f);
        textSize = (int) (14 * metrics.scaledDensity + 0.5f);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DuMenuTab);
            // Each attribute overrides the pixel default above; the dimensions come back already
            // in pixels.
            lineHeight = a.getDimensionPixelOffset(R.styleable.DuMenuTab_lineHeight, lineHeight);
            textSize = a.getDimensionPixelOffset(R.styleable.DuMenuTab_textSize, textSize);
            marginLeft = a.getDimensionPixelOffset(R.styleable.DuMenuTab_marginLeft, marginLeft);
            marginTop = a.getDimensionPixelOffset(R.styleable.DuMenuTab_marginTop, marginTop);
            marginRight = a.getDimensionPixelOffset(R.styleable.DuMenuTab_marginRight, marginRight);
            marginBottom = a.getDimensionPixelOffset(R.styleable.DuMenuTab_marginBottom, marginBottom);
            textColor = a.getColor(R.styleable.DuMenuTab_textColor, textColor);
            selectedTextColor = a.getColor(R.styleable.DuMenuTab_selectedTextColor, selectedTextColor);
            lineColor = a.getColor(R.styleable.DuMenuTab_lineColor, lineColor);
            selectedLineColor = a.getColor(R.styleable.DuMenuTab_selectedLineColor, selectedLineColor);
            a.recycle();
        }
    }

    /**
     * Picks the view's id when above 1, else the parent's positive id, else a positive hashCode,
     * else a constant, and then forces the result into the range View.setTag(int, Object) accepts.
     */
    private int getIndexKey() {
        int key;
        if (getId() > 1)
            key = getId();
        else {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null && parent.getId() > 0)
                key = parent.getId();
            else if (hashCode() > 0)
                key = hashCode();
            else
                key = 1675815;
        }
        // setTag(int, Object) throws for keys whose top byte is below 2, so a hashCode of
        // 0x00ABCDEF (top byte 0) becomes 0x02000000, while an id like 0x7F0A0012 (top byte 0x7F)
        // is kept.
        if (key >>> 24 < 2) { // tag key 需不小于 0x02000000
            key = 0x02000000; // 33554432
        }
        return key;
    }

    private void onTabClick(View view) { // when a tab is selected.
        selectTab(view, true);
    }

    /**
     * Views that are not ViewGroups or lack a TabStyle tag are ignored; notify false lets code
     * select a tab silently.
     */
    private void selectTab(View view, boolean notify) {
        if (view != null) {
            Object tag = view.getTag();
            Object indexObj = view.getTag(tagKey);
            // The index tag is set as the tab is added and refreshed in onMeasure.
            final int index = indexObj instanceof Integer ? (int) indexObj : 0;
            Log.d("DuMenuTab", "index is " + index);
            if (tag instanceof TabStyle && view instanceof ViewGroup) {
                TabStyle menu = (TabStyle) tag;
                ViewGroup itemWrap = (ViewGroup) view;
                // The previous item is reset using the unselected colours of the newly chosen
                // tab's style; tabs from addTab all share one set of colours. Clicking the tab
                // that is already selected resets it, recolours it, and notifies again.
                if (selectedView != null) {
                    ((TextView) selectedView.getChildAt(0)).setTextColor(menu.getTextColor());
                    selectedView.getChildAt(1).setBackgroundColor(menu.getLineColor());
                }
                // Child 0 must be a TextView and child 1 the line, as addTabView builds them; any
                // other layout fails the cast.
                selectedView = itemWrap;
                ((TextView) itemWrap.getChildAt(0)).setTextColor(menu.getSelectedTextColor());
                itemWrap.getChildAt(1).setBackgroundColor(menu.getSelectedLineColor());

                if (notify && listener != null)
                    listener.onTabSelected(index, menu);
            }
        }
    }

    /**
     * Appends one item built from any TabStyle; all sizes and margins are taken as pixels.
     */
    protected void addTabView(TabStyle menu) {
        Context context = getContext();
        FrameLayout itemWrap = new FrameLayout(context);
        TextView tv = new TextView(context);
        View view = new View(context);
        tv.setText(menu.getText());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu.getTextSize());
        tv.setTextColor(menu.getTextColor());
        // Horizontal padding is 10 raw pixels, not scaled by density.
        tv.setPadding(10, 0, 10, 0);
        tv.setSingleLine();
        view.setBackgroundColor(menu.getLineColor());
        FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        itemWrap.addView(tv, p1);
        FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                menu.getLineHeight(),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        p2.setMargins(menu.getMarginLeft(), menu.getMarginTop(),
                menu.getMarginRight(), menu.getMarginBottom());
        itemWrap.addView(view, p2);
        itemWrap.setTag(menu);
        // getChildCount() before addView equals the new item's position, so the third tab gets
        // index 2.
        itemWrap.setTag(tagKey, getChildCount());
        itemWrap.setOnClickListener(this);
        // Width 0 with weight 1 splits the row evenly: four tabs in a 400 px row get 100 px each.
        LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        addView(itemWrap, params);
    }

    /**
     * Wraps the layout-wide values from the attributes into a TabItem, so each tab keeps the
     * colours and sizes in effect when it was added.
     */
    public void addTab(CharSequence text) {
        TabItem item = new TabItem(
                text,
                lineHeight,
                textSize,
                textColor,
                selectedTextColor,
                lineColor,
                selectedLineColor);
        // Margins are not constructor arguments, so they go straight into the private fields,
        // which the enclosing class may access.
        item.marginLeft = marginLeft;
        item.marginTop = marginTop;
        item.marginRight = marginRight;
        item.marginBottom = marginBottom;
        addTabView(item);
    }

    /**
     * Always notifies, so the listener receives the initial selection.
     */
    public void setTitlesWithListener(int selectedIndex, OnTabSelectedListener listener,
                                      String... titles) {
        setTitles(selectedIndex, true, listener, titles);
    }

    public void setTitles(int selectedIndex, boolean notify,
                          OnTabSelectedListener listener, String... titles) {
        // Null or empty titles change nothing, not even the listener. Tabs are appended after any
        // existing ones, so two calls give both sets.
        if (titles != null && titles.length > 0) {
            for (String itemName : titles)
                addTab(itemName);
            // The listener is set before selecting, so with notify true it is told about
            // selectedIndex.
            setOnMenuSelectedListener(listener);
            setSelectedIndex(selectedIndex, notify);
        }
    }

    /**
     * A null listener keeps whatever listener is already set, because setOnMenuSelectedListener
     * ignores null, and that listener is still notified.
     */
    public void setTitlesNoListener(int selectedIndex, String... titles) {
        setTitles(selectedIndex, true, null, titles);
    }

    /**
     * An index outside 0 to childCount - 1, such as -1, only shows the current tab as unselected;
     * selectedView stays set and no listener is called.
     */
    public void setSelectedIndex(int index, boolean notify) {
        if (index < 0 || index >= getChildCount()) {
            if (selectedView != null) {
                Object tag = selectedView.getTag();
                if (tag instanceof TabStyle) {
                    TabStyle menu = (TabStyle) tag;
                    ((TextView) selectedView.getChildAt(0)).setTextColor(menu.getTextColor());
                    selectedView.getChildAt(1).setBackgroundColor(menu.getLineColor());
                }
            }
        } else
            selectTab(getChildAt(index), notify);
    }

    @Override
    public void onClick(View v) {
        onTabClick(v);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Rewritten on every measure, GONE children included, so each tag matches the current
            // child order after insertions or removals.
            child.setTag(tagKey, i);
            if (child.getVisibility() == View.GONE)
                continue;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;
            // The weights are set after super.onMeasure has run, so they take effect from the next
            // measure pass; the cast requires LinearLayout params, which addTabView supplies.
            params.weight = 1.0f;
            child.setLayoutParams(params);
        }
    }

    public void setOnMenuSelectedListener(OnTabSelectedListener listener) {
        // Null is ignored, so this method cannot remove a listener.
        if (listener != null) {
            this.listener = listener;
        }
    }

    public interface OnTabSelectedListener {
        /**
         * index is the item's position tag, or 0 if that tag is missing.
         */
        void onTabSelected(int index, TabStyle menu);
    }

    /**
     * Supplies the text, pixel sizes, margins and normal and selected colours for one tab;
     * selectTab reads the colours from it again on every selection.
     */
    public interface TabStyle {
        int getLineHeight();

        int getTextSize();

        int getTextColor();

        int getSelectedTextColor();

        int getLineColor();

        int getSelectedLineColor();

        CharSequence getText();

        int getMarginLeft();

        int getMarginTop();

        int getMarginRight();

        int getMarginBottom();

    }

    /**
     * Holds one tab's style; all values are fixed by the constructor except the margins, which
     * start at 0.
     */
    public static class TabItem implements TabStyle {
        private int textSize;
        private CharSequence text;
        private int textColor;
        private int selectedTextColor;
        private int lineHeight;
        private int lineColor;
        private int selectedLineColor;
        private int marginLeft = 0;
        private int marginTop = 0;
        private int marginRight = 0;
        private int marginBottom = 0;

        public TabItem(CharSequence text, int lineHeight, int textSize,
                       int textColor, int selectedTextColor,
                       int lineColor, int selectedLineColor) {
            this.text = text;
            this.lineHeight = lineHeight;
            this.textSize = textSize;
            this.textColor = textColor;
            this.selectedTextColor = selectedTextColor;
            this.lineColor = lineColor;
            this.selectedLineColor = selectedLineColor;
        }

        @Override
        public int getLineHeight() {
            return lineHeight;
        }

        @Override
        public int getTextSize() {
            return textSize;
        }

        @Override
        public int getTextColor() {
            return textColor;
        }

        @Override
        public int getSelectedTextColor() {
            return selectedTextColor;
        }

        @Override
        public int getLineColor() {
            return lineColor;
        }

        @Override
        public int getSelectedLineColor() {
            return selectedLineColor;
        }

        @Override
        public CharSequence getText() {
            return text;
        }

        @Override
        public int getMarginLeft() {
            return marginLeft;
        }

        @Override
        public int getMarginTop() {
            return marginTop;
        }

        @Override
        public int getMarginRight() {
            return marginRight;
        }

        @Override
        public int getMarginBottom() {
            return marginBottom;
        }
    }

}
