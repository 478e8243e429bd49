/*
 * A linear layout that can force its height to a ratio of its own measured width or of the display
 * height, as set by XML attributes. It measures once normally, derives the height from that pass,
 * then measures again with the height made exact.
 */
package com.weltario.components;

import com.weltario.miaomubao.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;


public class XLinearLayout extends LinearLayout {
    private float ratio = 0.0f;
    private boolean keepMinHeight = false;
    private boolean useScreenWidthBase = false;

    /**
     * The display height in pixels, read once when the attributes are read.
     */
    private int screenHeight;

    public XLinearLayout(Context context) {
        this(context, null);
    }

    public XLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public XLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public XLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XLinearLayout);

            ratio = a.getFloat(R.styleable.XLinearLayout_ratio, ratio);
            keepMinHeight = a.getBoolean(R.styleable.XLinearLayout_keepMinHeight, keepMinHeight);
            useScreenWidthBase = a.getBoolean(R.styleable.XLinearLayout_useScreenWidthBase, useScreenWidthBase);

            a.recycle();
        }

        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // A ratio of 0 leaves measuring entirely to LinearLayout.
        if (ratio != 0.0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // With useScreenWidthBase set, the base is the display height held in screenHeight.
            // Otherwise it is the width from the first pass: width 300 with ratio 0.5 gives 150.
            float height = ((float) screenHeight) * ratio;
            if (!useScreenWidthBase) {
                // getMeasuredWidth is the value from the measure pass just above.
                height = ((float) getMeasuredWidth()) * ratio;
            }
            if (keepMinHeight) {
                // With keepMinHeight set, the result is the smaller of the ratio height and the
                // measured height from the pass just above.
                height = (getMeasuredHeight() > height) ? height : getMeasuredHeight();
            }
            // The second pass makes the truncated height exact. Following the example, this is
            // 150, or 100 when keepMinHeight is set and the first pass measured 100.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
