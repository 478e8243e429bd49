/*
 * A TextView that paints a coloured circle behind its centred text or, when the view is wider than
 * tall, a capsule. onMeasure widens the view to its height when it is narrower. draw fills the
 * shape with fillPaint before the normal TextView drawing. Colours come from the DuPointer
 * attributes, and setBackgroundColor recolours the fill.
 */
package com.weltario.components;

import com.weltario.miaomubao.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;


/**
 * 外形是圆形或椭圆形带颜色背景。内容是数字或文字。
 */
public class DuPointer2 extends AppCompatTextView {
    private Paint fillPaint;
    private PaintFlagsDrawFilter drawFilter;

    public DuPointer2(Context context) {
        this(context, null, 0);
    }

    public DuPointer2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuPointer2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint = new Paint();
        // Applied to the canvas in draw, it turns on anti-aliasing and bitmap filtering for
        // everything drawn there, the text included.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        int background = 0xFFFF0000;
        int textColor = 0xFFFFFFFF;
        if (attrs != null) {
            // Reuses the DuPointer attribute set, but reads only circleColor and textColor from
            // it.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DuPointer);
            background = a.getColor(R.styleable.DuPointer_circleColor, 0xFFFF0000);
            textColor = a.getColor(R.styleable.DuPointer_textColor, 0xFFFFFFFF);
            a.recycle();
        }
        fillPaint.setColor(background);
        fillPaint.setAntiAlias(true); // 平滑锯齿

        setTextColor(textColor);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // A square or tall view gets a circle of radius height / 2 at (r, r); integer division
        // makes a height of 25 give radius 12.
        if (width <= height) {
            final float radius = height / 2;
            canvas.drawCircle(radius, radius, radius, fillPaint);
        } else {
            RectF rectF = new RectF(0f, 0f, width, height);
            // Half the height as corner radius makes a capsule: a 60 × 24 view gets semicircular
            // ends of radius 12.
            final float radius = height / 2;
            canvas.drawRoundRect(rectF, radius, radius, fillPaint);

        }
        // The fill is painted before super.draw, so a background drawable set through the
        // delegating setters covers it, and the text is drawn over both.
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int dataWidth = getMeasuredWidth();
        int dataHeight = getMeasuredHeight();
        // 宽度不小于高度
        if (dataWidth < dataHeight) {
            // Remeasures with an exact width equal to the height, so a digit measured at 14 × 24
            // becomes 24 × 24; the height spec is passed through unchanged.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(dataHeight, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        }
    }

    @Deprecated
    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
    }

    @Deprecated
    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
    }

    /**
     * Sets the color of the round fill that draw paints under the text; no rectangular background
     * is set over it.
     */
    @Override
    public void setBackgroundColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Deprecated
    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
    }
}
