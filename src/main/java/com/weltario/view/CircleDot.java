/*
 * Draws a filled circle, optionally with short bold text centred in it, and always sizes itself to
 * a square of (radius + 1) × 2 pixels. Radius, colours, text and text size come from the CircleDot
 * XML attributes when present. setText changes the text at run time and triggers a redraw.
 */
package com.weltario.view;

import com.weltario.miaomubao.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;


@SuppressWarnings("unused")
public class CircleDot extends View {

    private String text;
    private Paint circlePaint, textPaint;
    /**
     * Radius in pixels after construction; the default 5 is treated as dp only when no attributes
     * are given.
     */
    private int radius = 5;
    private int fillColor = 0xffff0000;
    private int textColor = 0xffffffff;
    private float textSize = 4;
    private float density;

    public CircleDot(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public CircleDot(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CircleDot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(21)
    public CircleDot(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    /**
     * XML dimensions arrive already in pixels, so only the code-created path multiplies the
     * defaults by density: at density 3.0 the radius becomes 15 and the text size 12. When
     * attributes are present but a value is missing, the defaults 5 and 4 are used as raw pixels.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        density = getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircleDot);
            radius = attributes.getDimensionPixelOffset(R.styleable.CircleDot_CircleDot_radius, radius);
            fillColor = attributes.getColor(R.styleable.CircleDot_CircleDot_fillColor, fillColor);
            text = attributes.getString(R.styleable.CircleDot_CircleDot_text);
            textColor = attributes.getColor(R.styleable.CircleDot_CircleDot_textColor, textColor);
            textSize = attributes.getDimension(R.styleable.CircleDot_CircleDot_textSize, textSize);
            attributes.recycle();
        } else {
            radius = (int) (radius * density);
            textSize *= density;
        }

        circlePaint = new Paint();
        circlePaint.setColor(fillColor);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
        textPaint.setXfermode(mode);
    }

    public String getText() {
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre sits at (radius, radius), so the circle touches the left and top edges and
        // leaves two spare pixels on the right and bottom of the measured square.
        canvas.drawCircle(radius, radius, radius, circlePaint);
        if (!TextUtils.isEmpty(text)) {
            Rect rect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), rect);
            // Align.CENTER handles horizontal centring; the baseline is moved down by half the
            // text's bound height so the glyphs sit around the circle's centre.
            canvas.drawText(text, radius, radius + rect.height() / 2, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent constraints are ignored: with radius 15 the view is exactly 32 × 32 pixels.
        int measureWidth = (radius + 1) * 2;
        int measureHeight = (radius + 1) * 2;
        super.onMeasure(MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
