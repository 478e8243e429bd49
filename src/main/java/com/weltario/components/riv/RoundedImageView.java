/*
 * Draws its image clipped to a rounded rectangle or an oval, and can tie its height to its width.
 * The constructor reads the three styled attributes once. onMeasure applies the ratio after the
 * normal measure pass. onDraw builds the clip path from the current size and padding on every
 * draw. setRatio changes the ratio later and triggers a new layout.
 */
package com.weltario.components.riv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.weltario.miaomubao.R;

/**
 * ImageView drawn with rounded corners (riv_corner_radius) or as an oval (riv_oval). With a ratio
 * set (riv_ratio or {@link #setRatio(float)}) its height follows its width: height = width x ratio.
 */
public class RoundedImageView extends AppCompatImageView {

    private float cornerRadius;
    private boolean oval;
    /** Height divided by width; 0 leaves the height to the layout. */
    private float ratio;

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without attributes, all three settings stay at zero or false, so the view acts as a
        // plain image view.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
            cornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, 0);
            oval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
            ratio = a.getFloat(R.styleable.RoundedImageView_riv_ratio, 0);
            a.recycle();
        }
    }

    public void setRatio(float ratio) {
        // A new layout is requested only when the ratio really changes, which avoids layout passes
        // on repeated calls.
        if (this.ratio != ratio) {
            this.ratio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width chosen by the normal pass is kept and only the height is replaced; for
        // example, width 300 with ratio 0.75 gives height (int) 225.0 = 225.
        if (ratio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) (width * ratio));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no oval and no positive radius, the clip path is skipped entirely.
        if (!oval && cornerRadius <= 0) {
            super.onDraw(canvas);
            return;
        }
        // The clip area is the content box inside the padding, so padding stays outside the
        // rounding.
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        clipPath.reset();
        if (oval) {
            clipPath.addOval(bounds, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        // Saving and then restoring to the returned count limits the clip to this image, so later
        // drawing on the same canvas is not clipped.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
