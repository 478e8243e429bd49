/*
 * ImageView whose height follows its width: onMeasure forces the height to the parent-given width
 * times aspectRatio, which is read from the XImageView aspectRatio attribute.
 */
package com.weltario.view;

import com.weltario.miaomubao.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;


/**
 * ImageView系列自定义属性
 *
 * 1.宽度固定，高度根据aspectRatio自适应.
 */
public class XImageView extends ImageView {

    /**
     * Defaults to 1, so without the attribute the view is square; a value of 0 turns the rule off
     * and the view measures normally.
     */
    private float aspectRatio = 1;

    public XImageView(Context context) {
        this(context, null);
    }

    public XImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    @TargetApi(11)
    public XImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @TargetApi(21)
    public XImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    /**
     * 初始化属性
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.XImageView);
            aspectRatio = attributes.getFloat(R.styleable.XImageView_XImageView_aspectRatio, aspectRatio);
            attributes.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a width of 1080 px with aspectRatio 0.5 gives an exact height of 540 px,
        // whatever height the parent asked for.
        if (aspectRatio != 0) {
            // The height is the width given by the parent times the ratio, as an exact spec.
            int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * aspectRatio);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
