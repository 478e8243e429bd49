/*
 * A vertical LinearLayout holding a two-copy text view and a tappable label under it; tapping the
 * label switches between a line-limited copy of the text and an unlimited copy. Both copies get
 * the same text, size, color and movement method, so only which copy is visible changes. While the
 * layout is attached to a window, a layout-change listener compares the heights of the two copies
 * after each layout pass. It hides the label when the line-limited copy is already as tall as the
 * full one. Line height and selection queries are answered from whichever copy is showing.
 */
package com.weltario.components.text;

import com.weltario.miaomubao.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;


public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {
    private View.OnLayoutChangeListener layoutChangeListener = null;
    /**
     * textSize and expandTextSize start as dp values; initViews replaces them with pixels, either
     * from the XML dimension or by converting these defaults, so after construction both hold px.
     */
    private int textSize = 16;
    private int expandTextSize = 14;
    private int textColor = Color.BLACK;
    private int expandTextColor = Color.BLACK;
    /**
     * Applied only to the collapsed copy; the full copy has no line limit.
     */
    private int maxLines = 3;

    private CharSequence contentText;
    private CharSequence expandText;

    private TwoText twoText;
    private TextView expandButton;

    public CollapsibleTextView(Context context) {
        this(context, null, 0);
    }

    public CollapsibleTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollapsibleTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    /**
     * Heights come from the last layout pass. TwoText measures and lays out both children even
     * when one is GONE, so fullHeight stays current. For example, a 3-line collapsed copy of 60px
     * against a 5-line full copy of 100px shows the label, while text that fits in 3 lines gives
     * equal heights and hides it.
     */
    private void updateExpandButtonVisibility() {
        if (twoText != null && expandButton != null) {
            if (twoText.getCollapsedHeight() >= twoText.getFullHeight()) {
                expandButton.setVisibility(GONE);
            } else {
                expandButton.setVisibility(VISIBLE);
            }
        }
    }

    private void initViews(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Indices follow the order of R.styleable.CollapsibleTextView: 0 line limit, 1 text, 2 text
            // color, 3 text size, 4 label text, 5 label color, 6 label size.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CollapsibleTextView);
            contentText = array.getText(R.styleable.CollapsibleTextView_text);
            // getDimensionPixelOffset truncates the XML dimension to whole pixels; the fallback is
            // the default converted from dp.
            textSize = array.getDimensionPixelOffset(R.styleable.CollapsibleTextView_textSize, dpToPx(textSize));
            textColor = array.getColor(R.styleable.CollapsibleTextView_textColor, textColor);
            maxLines = array.getInt(R.styleable.CollapsibleTextView_maxLines, maxLines);

            expandText = array.getText(R.styleable.CollapsibleTextView_expandText);
            expandTextSize = array.getDimensionPixelOffset(R.styleable.CollapsibleTextView_expandTextSize, dpToPx(expandTextSize));
            expandTextColor = array.getColor(R.styleable.CollapsibleTextView_expandTextColor, expandTextColor);
            array.recycle();
        } else {
            textSize = dpToPx(textSize);
            expandTextSize = dpToPx(expandTextSize);
        }

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClipChildren(false);

        // These null guards keep children from being added twice if initViews runs again.
        if (twoText == null) {
            // The same AttributeSet goes to TwoText and both inner TextViews, so XML TextView
            // attributes reach each copy before the explicit size, color and line-limit setters
            // override them.
            twoText = new TwoText(context, attrs);
            twoText.setText2(contentText);
            twoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            twoText.setTextColor(textColor);
            twoText.setCollapsedMaxLines(maxLines);
            addView(twoText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (expandButton == null) {
            expandButton = new TextView(context);
            // When no label text is given in XML, a built-in fallback label is used.
            expandButton.setText(TextUtils.isEmpty(expandText) ? "查看更多" : expandText);
            expandButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, expandTextSize);
            expandButton.setTextColor(expandTextColor);
            expandButton.setOnClickListener(this);
            addView(expandButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        // The listener is only created here; it is registered in onAttachedToWindow and removed in
        // onDetachedFromWindow.
        if (layoutChangeListener == null) {
            layoutChangeListener = new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateExpandButtonVisibility();
                }
            };
        }
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 14dp gives 38.5 + 0.5 = 39.0, so 39px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5);
    }

    /**
     * Only swaps which copy is visible; the label keeps its text and visibility until the next
     * layout pass runs the listener.
     */
    public void toggleExpand() {
        if (twoText != null) {
            twoText.toggle();
        }
    }

    /**
     * Delegates to the visible copy with line spacing removed, and returns -1 if neither copy is
     * visible.
     */
    public int getLineHeight() {
        return twoText.getVisibleLineHeight();
    }

    public int getSelectionEnd() {
        return twoText.getVisibleSelectionEnd();
    }

    public int getSelectionStart() {
        return twoText.getVisibleSelectionStart();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutChangeListener != null) {
            addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void onClick(View v) {
        toggleExpand();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before the superclass detaches, so no visibility update runs on
        // a detached view.
        if (layoutChangeListener != null) {
            removeOnLayoutChangeListener(layoutChangeListener);
        }
        super.onDetachedFromWindow();
    }

    public final void setMovementMethod(MovementMethod movementMethod) {
        twoText.setMovementMethod2(movementMethod);
    }

    /**
     * Both copies get the new text. The label's visibility is only reconsidered when a later
     * layout pass of this view fires the listener.
     */
    public final void setText(CharSequence text) {
        twoText.setText2(text);
    }

    /**
     * Overlays the two TextViews at the same origin and sizes itself to whichever one is visible.
     */
    private static class TwoText extends ViewGroup {
        private final TextView collapsedText;
        private final TextView fullText;
        /**
         * When true, the next toggle shows the full copy; when false, it shows the collapsed one.
         * The constructor's toggle leaves it true with the collapsed copy showing.
         */
        private boolean expanded = false;

        private void toggle() {
            if (expanded) {
                collapsedText.setVisibility(GONE);
                fullText.setVisibility(VISIBLE);
            } else {
                collapsedText.setVisibility(VISIBLE);
                fullText.setVisibility(GONE);
            }
            expanded = !expanded;
        }

        private int getCollapsedHeight() {
            return collapsedText.getHeight();
        }

        private int getVisibleLineHeight() {
            if (collapsedText.getVisibility() == VISIBLE) {
                return computeLineHeight(collapsedText);
            }
            if (fullText.getVisibility() == VISIBLE) {
                return computeLineHeight(fullText);
            }
            return -1;
        }

        private int getFullHeight() {
            return fullText.getHeight();
        }

        /**
         * Removes the spacing applyLineSpacing adds. With extra 0 and multiplier 1.2, a reported
         * 24px line becomes 24 / 1.2 + 0.5 = 20.5, truncated to 20. A positive extra takes
         * precedence and is subtracted instead.
         */
        private int computeLineHeight(TextView textView) {
            if (textView == null) {
                return 0;
            }
            int lineHeight = textView.getLineHeight();
            // getLineSpacingExtra and getLineSpacingMultiplier need API 16; on older platforms the
            // raw line height is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                float lineSpacingExtra = textView.getLineSpacingExtra();
                float lineSpacingMultiplier = textView.getLineSpacingMultiplier();
                if (lineSpacingExtra > 0) {
                    return (int) (lineHeight - lineSpacingExtra + 0.5f);
                } else if (lineSpacingMultiplier > 1f) {
                    return (int) ((lineHeight / lineSpacingMultiplier) + 0.5f);
                }
            }
            return lineHeight;
        }

        private int getVisibleSelectionEnd() {
            if (collapsedText.getVisibility() == VISIBLE) {
                return collapsedText.getSelectionEnd();
            }
            if (fullText.getVisibility() == VISIBLE) {
                return fullText.getSelectionEnd();
            }
            return -1;
        }

        private int getVisibleSelectionStart() {
            if (collapsedText.getVisibility() == VISIBLE) {
                return collapsedText.getSelectionStart();
            }
            if (fullText.getVisibility() == VISIBLE) {
                return fullText.getSelectionStart();
            }
            return -1;
        }

        private void setCollapsedMaxLines(int maxLines) {
            collapsedText.setMaxLines(maxLines);
        }

        private void setMovementMethod2(MovementMethod movementMethod) {
            collapsedText.setMovementMethod(movementMethod);
            fullText.setMovementMethod(movementMethod);
        }

        /**
         * Spacing is set again after every text change, so both copies keep the same multiplier
         * that computeLineHeight divides out.
         */
        private void setText2(CharSequence text) {
            collapsedText.setText(text);
            fullText.setText(text);
            applyLineSpacing(collapsedText);
            applyLineSpacing(fullText);
        }

        private void setTextColor(int textColor) {
            collapsedText.setTextColor(textColor);
            fullText.setTextColor(textColor);
        }

        private void setTextSize(int unit, float textSize) {
            collapsedText.setTextSize(unit, textSize);
            fullText.setTextSize(unit, textSize);
        }

        private void applyLineSpacing(TextView textView) {
            if (textView != null) {
                textView.setLineSpacing(0f, 1.2f);
            }
        }

        /**
         * toggle runs before the children are added, so the view starts collapsed, with the full
         * copy GONE.
         */
        private TwoText(Context context, AttributeSet attrs) {
            super(context, attrs);
            fullText = new TextView(context, attrs);
            collapsedText = new TextView(context, attrs);

            toggle();
            addView(collapsedText);
            addView(fullText);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Both children start at the top-left and span this view's width; they overlap, and
            // visibility decides which one is seen.
            fullText.layout(0, 0, r - l, fullText.getMeasuredHeight());
            collapsedText.layout(0, 0, r - l, collapsedText.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // measureChild does not skip GONE children, so both heights stay measured. The height
            // of the visible one then becomes this view's exact height.
            measureChild(collapsedText, widthMeasureSpec, heightMeasureSpec);
            measureChild(fullText, widthMeasureSpec, heightMeasureSpec);
            if (collapsedText.getVisibility() == VISIBLE) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(collapsedText.getMeasuredHeight(), MeasureSpec.EXACTLY));
            } else if (fullText.getVisibility() == VISIBLE) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(fullText.getMeasuredHeight(), MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
