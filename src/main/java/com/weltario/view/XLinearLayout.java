/*
 * LinearLayout that can set its own height from a ratio. onMeasure first measures normally, then
 * derives a height from the measured width or the screen height times the ratio. It can cap that
 * height at the natural height, and then measures again with the result as an exact height.
 */
package com.weltario.view;

import com.weltario.miaomubao.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;


/**
 * LinearLayout系列自定义属性
 * 1.aspectRatio=0，不动作
 * 2.aspectRatio!=0，相对控件宽度生效，计算实际高度
 * 3.useScreenHeight，计算时使用全屏高度，否则使用控件宽度
 * 4.matchMinHeight，实际高度与计算高度做比较，采用较小值
 */
@SuppressWarnings("unused")
public class XLinearLayout extends LinearLayout {

    /**
     * 0 disables the whole rule, and it is the default when the attribute is absent.
     */
    private float ratio = 0;
    private boolean matchMinHeight = false;
    private boolean useScreenHeight = false;
    private int screenHeight;

    public XLinearLayout(Context context) {
        this(context, null);
    }

    public XLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    @TargetApi(11)
    public XLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @TargetApi(21)
    public XLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    /**
     * 初始化属性
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.XLinearLayout);
            ratio = attributes.getFloat(R.styleable.XLinearLayout_XLinearLayout_aspectRatio, ratio);
            matchMinHeight = attributes.getBoolean(R.styleable.XLinearLayout_XLinearLayout_matchMinHeight, matchMinHeight);
            useScreenHeight = attributes.getBoolean(R.styleable.XLinearLayout_XLinearLayout_useScreenHeight, useScreenHeight);
            attributes.recycle();
        }

        // Screen height in pixels, read once when the view is constructed.
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio != 0) {
            // Measure normally first so the width and the natural height are this pass's values.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            float height;
            // Example: a measured width of 1080 and a ratio of 0.5 give 540; with useScreenHeight
            // on a 1920-pixel-tall display, the same ratio gives 960.
            if (!useScreenHeight)
                height = getMeasuredWidth() * ratio;
            else
                height = screenHeight * ratio;

            // With matchMinHeight the smaller of the natural height and the ratio height wins: a
            // natural height of 400 against 540 gives 400.
            if (matchMinHeight) {
                height = getMeasuredHeight() > height ? height : getMeasuredHeight();
            }
            // The float height is truncated to whole pixels, so 540.9 becomes 540.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
