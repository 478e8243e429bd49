/*
 * Builds a bottom menu entirely in code: a list of text rows, an optional cancel row, and a blank
 * area above them, all inside a full-screen focusable PopupWindow. The adapter shares the menu
 * list, so each add, remove, update or clear edits that list in place and then calls
 * notifyDataSetChanged to redraw the rows. Tapping a row reports its position and PopMenu to
 * OnPopClick and then dismisses; tapping the blank area or cancel only dismisses. The tag fields
 * carry caller data and are never read here.
 */
package com.weltario.miaomubao.widget.pub;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weltario.miaomubao.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopupMore implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final Activity mActivity;
    private final Resources mResources;
    private final MenuAdapter mAdapter;
    /**
     * Fixed at construction. When false, the cancel row and its spacer are hidden and get no
     * listener.
     */
    private final boolean mHasCancel;

    private OnPopClick mOnPopClick;
    /**
     * Never reassigned after construction. It is only changed in place, so the adapter, which
     * holds the same list, sees every change.
     */
    private List<PopMenu> mPopMenus;
    private PopupWindow mWindow;
    private Object mTag;
    private int mIntegerTag;

    public interface OnPopClick {
        void onPopClick(int position, PopMenu menu);
    }

    public PopupMore setOnPopClick(OnPopClick l) {
        mOnPopClick = l;
        return this;
    }

    public PopupMore setOnItemSelectedListener(OnPopClick l) {
        return setOnPopClick(l);
    }

    /**
     * Each text becomes a PopMenu with the default colour; a null array gives an empty menu.
     */
    public PopupMore(Activity activity, String... texts) {
        this(activity, true, new ArrayList<PopMenu>());
        if (texts != null)
            for (String s : texts)
                addMenu(new PopMenu(s));
    }

    public PopupMore(Activity activity, PopMenu... menus) {
        this(activity, true, new ArrayList<PopMenu>());
        addMenu(menus);
    }

    /**
     * The given list is kept without copying, so later changes the caller makes appear after the
     * next notifyDataSetChanged.
     */
    public PopupMore(Activity activity, List<PopMenu> menus) {
        this(activity, true, menus);
    }

    public PopupMore(Activity activity, boolean hasCancel, PopMenu... menus) {
        this(activity, hasCancel, new ArrayList<PopMenu>());
        addMenu(menus);
    }

    public PopupMore(Activity activity, boolean hasCancel, List<PopMenu> menus) {
        mActivity = activity;
        mHasCancel = hasCancel;
        mResources = activity.getResources();
        // A null list becomes a new empty list, so the mutators never need a null check.
        if (menus == null)
            menus = new ArrayList<>();
        mPopMenus = menus;
        mAdapter = new MenuAdapter(mPopMenus);
        // init hands mAdapter to the ListView, so it must run after the adapter is created.
        init();
    }

    private void init() {
        LinearLayout llRoot = new LinearLayout(mActivity);
        LinearLayout llContent = new LinearLayout(mActivity);
        View vBlank = new View(mActivity);
        ListView lv = new ListView(mActivity);
        View vSpacing = new View(mActivity);
        TextView tvCancel = new TextView(mActivity);

        llRoot.setOrientation(LinearLayout.VERTICAL);
        llRoot.setBackgroundResource(R.color.transparent);

        llContent.setOrientation(LinearLayout.VERTICAL);
        llContent.setBackgroundResource(R.color.background);

        lv.setDivider(ContextCompat.getDrawable(mActivity, R.color.grey_rgb220));
        lv.setDividerHeight(1);
        lv.setSelector(ContextCompat.getDrawable(mActivity, R.color.transparent));

        vSpacing.setBackgroundResource(R.color.background);

        // Pixel units are used because getDimensionPixelOffset has already converted the
        // dimension; a scaled unit would scale it twice.
        tvCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimensionPixelOffset(R.dimen.s34));
        tvCancel.setSingleLine(true);
        tvCancel.setGravity(Gravity.CENTER);
        tvCancel.setBackgroundResource(R.drawable.listview_selector);
        tvCancel.setTextColor(mResources.getColor(R.color.text_color_base));
        tvCancel.setText("取消");

        // Zero height with weight 1 lets the blank view fill all space above the content, which
        // pushes the menu to the bottom.
        llRoot.addView(vBlank, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1));
        llContent.addView(lv, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        llContent.addView(vSpacing, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mResources.getDimensionPixelOffset(R.dimen.x20)));
        llContent.addView(tvCancel, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mResources.getDimensionPixelOffset(R.dimen.x90)));
        llRoot.addView(llContent, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        vBlank.setOnClickListener(this);

        if (!mHasCancel) {
            vSpacing.setVisibility(View.GONE);
            tvCancel.setVisibility(View.GONE);
        } else {
            tvCancel.setOnClickListener(this);
        }
        lv.setOnItemClickListener(this);
        lv.setAdapter(mAdapter);

        // Full-screen and focusable, so the blank view covers the rest of the screen and receives
        // taps outside the panel.
        mWindow = new PopupWindow(llRoot, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
        // The window paints this drawable behind the root layout, which is itself transparent.
        mWindow.setBackgroundDrawable(new ColorDrawable(0x90000000));
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The callback runs while the window is still showing; getItem would hand it null for an
        // out-of-range position.
        if (mOnPopClick != null)
            mOnPopClick.onPopClick(position, mAdapter.getItem(position));
        dismiss();
    }

    public PopupMore updateMenu(int position, String text) {
        // Out-of-range positions are ignored without error, unlike in removeMenu.
        if (mPopMenus != null && position >= 0 && position < mPopMenus.size()) {
            mPopMenus.get(position).setText(text);
            notifyDataSetChanged();
        }
        return this;

    }

    public PopupMore setItemText(int position, String text) {
        return updateMenu(position, text);
    }

    public PopupMore removeMenu(int position) {
        // Throws IndexOutOfBoundsException if position is out of range.
        mPopMenus.remove(position);
        notifyDataSetChanged();
        return this;
    }

    public PopupMore addMenu(PopMenu... menus) {
        if (menus != null) {
            // Null elements are added as they are; getView then leaves such a row's text and
            // colour as it found them.
            mPopMenus.addAll(Arrays.asList(menus));
            notifyDataSetChanged();
        }
        return this;
    }

    public PopupMore addItems(PopMenu... menus) {
        return addMenu(menus);
    }

    public PopupMore clearMenu() {
        mPopMenus.clear();
        notifyDataSetChanged();
        return this;
    }

    /**
     * Anchors to the activity's decor view, so no parent view is needed.
     */
    public void showDefault() {
        showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public void showDefault(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public void show(View parent) {
        showDefault(parent);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (mWindow != null)
            mWindow.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        // Does nothing when the window is already hidden, so blank, cancel and item taps can all
        // call it.
        if (mWindow != null && mWindow.isShowing())
            mWindow.dismiss();
    }

    public Object getTag() {
        return mTag;
    }

    public PopupMore setTag(Object tag) {
        mTag = tag;
        return this;
    }

    public int getIntegerTag() {
        return mIntegerTag;
    }

    public PopupMore setIntegerTag(int integerTag) {
        mIntegerTag = integerTag;
        return this;
    }

    /**
     * Every mutator here ends with this call; code that edits the shared list directly must call
     * it too before the rows change.
     */
    protected PopupMore notifyDataSetChanged() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        return this;
    }

    private static class MenuAdapter extends BaseAdapter {
        private final List<PopMenu> mMenus;
        /**
         * Set only when a new row is created. Recycled rows always come from an earlier creation,
         * so it is filled before any row reads it.
         */
        private int mDefaultColor;

        public MenuAdapter(List<PopMenu> menus) {
            mMenus = menus;
        }

        @Override
        public int getCount() {
            return mMenus == null ? 0 : mMenus.size();
        }

        @Override
        public PopMenu getItem(int position) {
            // Returns null instead of throwing for a negative or too-large position.
            return position < 0 || position >= getCount() ? null : mMenus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            // Rows are recycled: a new TextView is styled once, and a reused view only gets fresh
            // text and colour.
            if (convertView == null) {
                Context context = parent.getContext();
                tv = new TextView(context);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelOffset(R.dimen.s34));
                tv.setSingleLine(true);
                tv.setGravity(Gravity.CENTER);
                tv.setHeight(context.getResources().getDimensionPixelOffset(R.dimen.x90));
                tv.setBackgroundResource(R.drawable.listview_selector);
                mDefaultColor = context.getResources().getColor(R.color.text_color_base);
            } else {
                tv = (TextView) convertView;
            }
            PopMenu menu = getItem(position);
            if (menu != null) {
                tv.setText(menu.mText);
                // 0 means no custom colour, so new PopMenu("A") shows in text_color_base. A colour
                // whose int value is exactly 0 therefore cannot be chosen.
                if (menu.mColor != 0)
                    tv.setTextColor(menu.mColor);
                else
                    tv.setTextColor(mDefaultColor);
            }
            return tv;
        }
    }

    /**
     * One row: its text plus an optional colour int, where 0 means the adapter's default colour.
     */
    public static class PopMenu {
        private String mText;
        private int mColor;

        public PopMenu(String text) {
            this(text, 0);
        }

        public PopMenu(String text, int color) {
            mText = text;
            mColor = color;
        }

        /**
         * Returns null for a null array rather than an empty list; the List constructors turn that
         * null into an empty menu.
         */
        public static List<PopMenu> generateMenu(String... texts) {
            if (texts == null)
                return null;
            List<PopMenu> menus = new ArrayList<>();
            for (String s : texts)
                menus.add(new PopMenu(s));
            return menus;
        }

        public String getText() {
            return mText;
        }

        /**
         * The new text appears only after the owning PopupMore refreshes, as updateMenu does.
         */
        public PopMenu setText(String text) {
            mText = text;
            return this;
        }

        public int getColor() {
            return mColor;
        }

        public PopMenu setColor(int color) {
            mColor = color;
            return this;
        }
    }
}
