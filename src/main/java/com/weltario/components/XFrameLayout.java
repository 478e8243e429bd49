/*
 * A frame layout that can derive one side from the other through a ratio read from XML attributes.
 * A positive widthRatio sets an exact height from the width and takes precedence. Otherwise a
 * positive heightRatio sets an exact width from the height. With neither, the view measures as a
 * plain FrameLayout.
 */
package com.weltario.components;

import com.weltario.miaomubao.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;


public class XFrameLayout extends FrameLayout {

    /**
     * A value of zero turns the ratio off, and so does a negative value, because only values above
     * 0 are checked.
     */
    private float widthRatio = 0.0f;
    private float heightRatio = 0.0f;

    public XFrameLayout(Context context) {
        this(context, null);
    }

    public XFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public XFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public XFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without attributes, as with the single-argument constructor, both ratios stay 0.
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XFrameLayout);

            // Attribute indices follow the order of the R.styleable.XFrameLayout array, so that array
            // and these indices must change together.
            widthRatio = a.getFloat(R.styleable.XFrameLayout_widthRatio, widthRatio);
            heightRatio = a.getFloat(R.styleable.XFrameLayout_heightRatio, heightRatio);

            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(widthRatio > 0) {
            // For example, a width spec of 400 px with widthRatio 0.75 gives an exact height of
            // 300. The int cast drops any fraction.
            final float width = (float)MeasureSpec.getSize(widthMeasureSpec) * widthRatio;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY));
        }else if(heightRatio > 0) {
            // For example, a height spec of 200 px with heightRatio 1.5 gives an exact width of
            // 300.
            final float height = (float)MeasureSpec.getSize(heightMeasureSpec) * heightRatio;
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY), heightMeasureSpec);
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
