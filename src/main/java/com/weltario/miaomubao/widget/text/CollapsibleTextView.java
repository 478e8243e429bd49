/*
 * Shows text clipped to a set number of lines, with a tappable label below it that switches
 * between the clipped text and the full text. The inner TwoText holds two TextViews with the same
 * text, one line-limited and one not, and shows only one of them at a time. After each layout pass
 * the outer view compares the heights of the two children and hides the label when the clipped
 * text already fits. Size, color and line attributes are read once in init and copied onto the
 * children.
 */
package com.weltario.miaomubao.widget.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.MKUtil;

public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {
    private OnLayoutChangeListener mOnLayoutChangeListener = null;

    private TextView mMoreTextView;
    private TwoText mContentTextView;
    private int mContentSize = 16;
    private int mMoreSize = 14;
    private int mContentColor = Color.BLACK;
    private int mMoreColor = Color.BLACK;
    private int mContentLines = 3;
    private CharSequence mContentText;
    private CharSequence mMoreText;

    public CollapsibleTextView(Context context) {
        this(context, null, 0);
    }

    public CollapsibleTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollapsibleTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            // The numeric indices pick entries of the CollapsibleTextView styleable. Each fallback
            // is the field's current default, with sizes first converted from dp to pixels.
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CollapsibleTextView);
            mContentText = arr.getText(1);
            mContentSize = arr.getDimensionPixelOffset(3, pixel(mContentSize));
            mContentColor = arr.getColor(2, mContentColor);
            mContentLines = arr.getInt(0, mContentLines);
            mMoreText = arr.getText(4);
            mMoreSize = arr.getDimensionPixelOffset(6, pixel(mMoreSize));
            mMoreColor = arr.getColor(5, mMoreColor);
            arr.recycle();
        } else {
            // Without XML attributes the default sizes are still in dp, so they are converted
            // here. Both branches leave mContentSize and mMoreSize in pixels, which is why they
            // are applied with COMPLEX_UNIT_PX.
            mContentSize = pixel(mContentSize);
            mMoreSize = pixel(mMoreSize);
        }

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setClipChildren(false);
        if (mContentTextView == null) {
            // attrs is passed on, so the inner TextViews also take the standard TextView
            // attributes declared on this widget. Only the clipped child gets mContentLines as its
            // line limit.
            mContentTextView = new TwoText(context, attrs);
            mContentTextView.setText(mContentText);
            mContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContentSize);
            mContentTextView.setTextColor(mContentColor);
            mContentTextView.setMaxLines(mContentLines);
            addView(mContentTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (mMoreTextView == null) {
            mMoreTextView = new TextView(context);
            // Falls back to the built-in label when no more-text attribute is given or it is
            // empty. Clicks on the label reach onClick, which toggles the text.
            mMoreTextView.setText(TextUtils.isEmpty(mMoreText) ? "查看更多" : mMoreText);
            mMoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMoreSize);
            mMoreTextView.setTextColor(mMoreColor);
            mMoreTextView.setOnClickListener(this);
            addView(mMoreTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        if (mOnLayoutChangeListener == null) {
            // The listener is only created here. It is registered in onAttachedToWindow and
            // removed in onDetachedFromWindow, so it runs only while the view is in a window.
            mOnLayoutChangeListener = new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    adjustTextView();
                }
            };
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mOnLayoutChangeListener != null) {
            addOnLayoutChangeListener(mOnLayoutChangeListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mOnLayoutChangeListener != null) {
            removeOnLayoutChangeListener(mOnLayoutChangeListener);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        toggle();
    }

    /**
     * Uses the child heights from the last layout. When the clipped child is at least as tall as
     * the full one, no text is hidden, so the label goes away; for example, two lines of text with
     * a three-line limit give equal heights and no label. While the full text is shown it stays
     * taller, so the label remains to collapse it again.
     */
    private void adjustTextView() {
        if (mContentTextView != null && mMoreTextView != null) {
            int frameHeight = mContentTextView.getFrameHeight();
            int realHeight = mContentTextView.getRealHeight();
            if (frameHeight >= realHeight) {
                mMoreTextView.setVisibility(GONE);
            } else {
                mMoreTextView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 14 dp at density 2.625 gives 36.75 + 0.5 = 37.25, which the
     * cast turns into 37.
     */
    private int pixel(int dip) {
        float m = getResources().getDisplayMetrics().density;
        return (int) (dip * m + 0.5);
    }

    /**
     * This getter and the two below delegate to whichever inner TextView is visible, and return -1
     * when neither is.
     */
    public int getSelectionStart() {
        return mContentTextView.getSelectionStart();
    }

    public int getSelectionEnd() {
        return mContentTextView.getSelectionEnd();
    }

    public int getLineHeight() {
        return mContentTextView.getLineHeight();
    }

    /**
     * Each call flips TwoText between the clipped view and the full view.
     */
    public void toggle() {
        if (mContentTextView != null) {
            mContentTextView.expand();
        }
    }

    public boolean isExpanded() {
        return mContentTextView != null && mContentTextView.isExpanded();
    }

    /**
     * Sets the same text on both children so their heights can be compared.
     */
    public final void setText(CharSequence text) {
        mContentTextView.setText(text);
    }

    public final void setMovementMethod(MovementMethod movement) {
        mContentTextView.setMovementMethod(movement);
    }

    /**
     * Stacks two TextViews at the same origin with only one visible, and sizes itself to the
     * height of the visible one.
     */
    private static class TwoText extends ViewGroup {
        private final TextView mFrameTextView;
        private final TextView mRealTextView;
        private boolean mExpanded = false;

        private TwoText(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Both children get the same attrs; only setMaxLines later sets them apart.
            mRealTextView = new TextView(context, attrs);
            mFrameTextView = new TextView(context, attrs);
            expand();//默认为折叠状态
            addView(mFrameTextView);
            addView(mRealTextView);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Children are placed in this view's own coordinates, starting at the origin.
            mRealTextView.layout(0, 0, r - l, mRealTextView.getMeasuredHeight());
            // Both children are laid out even when GONE, so getHeight also gives a height for the
            // hidden one, which adjustTextView compares.
            mFrameTextView.layout(0, 0, r - l, mFrameTextView.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // measureChild does not skip GONE children, so both heights are computed on every
            // pass.
            measureChild(mFrameTextView, widthMeasureSpec, heightMeasureSpec);
            measureChild(mRealTextView, widthMeasureSpec, heightMeasureSpec);
            // The height is fixed with EXACTLY to the measured height of the visible child. If
            // neither child is visible, the parent's spec is used unchanged.
            if (mFrameTextView.getVisibility() == VISIBLE) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mFrameTextView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            } else if (mRealTextView.getVisibility() == VISIBLE) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mRealTextView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        private int getRealHeight() {
            return mRealTextView.getHeight();
        }

        private int getFrameHeight() {
            return mFrameTextView.getHeight();
        }

        /**
         * mExpanded is true while the clipped text is shown, meaning the next expand call reveals
         * the full text, so the visible state is its negation.
         */
        private boolean isExpanded() {
            return !mExpanded;
        }

        /**
         * The constructor's first call shows the clipped view and sets mExpanded to true. Later
         * calls alternate between the two views.
         */
        private void expand() {
            if (mExpanded) {// show the full text
                mFrameTextView.setVisibility(GONE);
                mRealTextView.setVisibility(VISIBLE);
            } else {// show the line-limited text
                mFrameTextView.setVisibility(VISIBLE);
                mRealTextView.setVisibility(GONE);
            }
            // Flipped after the views switch, so mExpanded decides which branch the next call
            // takes.
            mExpanded = !mExpanded;
        }

        private void setText(CharSequence text) {
            mFrameTextView.setText(text);
            mRealTextView.setText(text);
            // Spacing is applied to both children so they stay styled alike.
            MKUtil.setTextViewSpacing(mFrameTextView);
            MKUtil.setTextViewSpacing(mRealTextView);
        }

        private void setTextSize(int unit, float size) {
            mFrameTextView.setTextSize(unit, size);
            mRealTextView.setTextSize(unit, size);
        }

        private void setTextColor(int color) {
            mFrameTextView.setTextColor(color);
            mRealTextView.setTextColor(color);
        }

        /**
         * Only the clipped view gets a line limit here, which is what lets the full view grow
         * taller when the text overflows.
         */
        private void setMaxLines(int maxlines) {
            mFrameTextView.setMaxLines(maxlines);
        }

        private void setMovementMethod(MovementMethod movement) {
            mFrameTextView.setMovementMethod(movement);
            mRealTextView.setMovementMethod(movement);
        }

        private int getSelectionStart() {
            return mFrameTextView.getVisibility() == VISIBLE ? mFrameTextView.getSelectionStart() : (
                    mRealTextView.getVisibility() == VISIBLE ? mRealTextView.getSelectionStart() : -1
            );
        }

        private int getSelectionEnd() {
            return mFrameTextView.getVisibility() == VISIBLE ? mFrameTextView.getSelectionEnd() : (
                    mRealTextView.getVisibility() == VISIBLE ? mRealTextView.getSelectionEnd() : -1
            );
        }

        /**
         * Same visibility rule as the selection getters, with the line height taken from MKUtil.
         */
        private int getLineHeight() {
            return mFrameTextView.getVisibility() == VISIBLE ? MKUtil.getRealLineHeight(mFrameTextView) : (
                    mRealTextView.getVisibility() == VISIBLE ? MKUtil.getRealLineHeight(mRealTextView) : -1
            );
        }
    }
}
