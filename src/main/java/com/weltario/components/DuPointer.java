/*
 * Draws a filled circular badge with optional bold centred text, shown as 99+ when the text is a
 * number above 99. The attributes are read once at construction into two paints. onMeasure settles
 * the radius: a radius attribute wins, otherwise the smaller dimension when either side is exact,
 * otherwise half the text width, otherwise a 5 px default. Each of these is stored in radius, so a
 * later measure takes the first branch once radius is above 0. onDraw paints nothing while radius
 * is 0.
 */
package com.weltario.components;

import com.weltario.miaomubao.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;


/**
 * 圆形消息数据提示点。
 */
public class DuPointer extends View
{

    private Paint circlePaint;
    private Paint textPaint;

    private final int defaultRadius = 5; // 宽高均非精确值且无文字时的默认半径
    private int radius = 0;
    private int circleColor = 0xFFFF0000;
    private String text;
    private int textColor = 0xFFFFFFFF;
    /**
     * Text size in pixels used when no textSize attribute is given.
     */
    private float textSize = 4;

    public DuPointer(Context context) {
        this(context, null, 0);
    }

    public DuPointer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuPointer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DuPointer);
            radius = a.getDimensionPixelOffset(R.styleable.DuPointer_radius, radius);
            circleColor = a.getColor(R.styleable.DuPointer_circleColor, circleColor);
            text = a.getString(R.styleable.DuPointer_text);
            textColor = a.getColor(R.styleable.DuPointer_textColor, textColor);
            textSize = a.getDimension(R.styleable.DuPointer_textSize, textSize); // px
            a.recycle();
        }
        circlePaint = new Paint();
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.FILL); // 填充
        circlePaint.setAntiAlias(true); // 平滑锯齿

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE); // 填充
        textPaint.setTypeface(Typeface.DEFAULT_BOLD); // 加粗
        textPaint.setTextAlign(Paint.Align.CENTER); // 中对准
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    /**
     * 若是数字，且大于99则返回99+。
     *
     * @param text 需要转换的文本
     * @return 转换后的字符串
     */
    private String formatText(String text) {
        // Non-numeric text throws NumberFormatException and null throws NullPointerException; both
        // are caught and the text is returned as is. So "abc" and "99" are kept, while "100" and
        // "99.5" become "99+".
        try {
            double number = Double.valueOf(text);
            return number > 99 ? "99+" : text;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Only redraws: the size from onMeasure is kept, so longer text gets no bigger badge.
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius > 0) {
            // Centred at (radius, radius), inside the (radius + 1) * 2 square that onMeasure gives
            // once radius is set.
            canvas.drawCircle(radius, radius, radius, circlePaint);

            String text = formatText(this.text);
            if (!TextUtils.isEmpty(text)) {
                Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
                // 使文字垂直居中的基线
                int baseline = radius - (fontMetrics.top + fontMetrics.bottom) / 2;
                // With top -20 and bottom 5, (top + bottom) / 2 truncates to -7, so the baseline
                // is radius + 7.
                canvas.drawText(text, radius, baseline, textPaint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;
        if (radius > 0) {
            // Radius 10 gives a 22 px square; forcing EXACTLY makes the parent's spec irrelevant.
            width = height = (radius + 1) * 2; // 半径加一后的直径
            widthMode = heightMode = MeasureSpec.EXACTLY; // 精准性值：fill_parent/match_parent or 具体值
        } else if (heightMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.EXACTLY) {
            // A 40 × 30 exact spec gives a 30 px square and radius 15; if the other side's size is
            // 0, both become 0 and radius stays 0.
            width = height = Math.min(heightSize, widthSize);
            radius = width / 2;
        } else {
            String text = formatText(this.text);
            if (!TextUtils.isEmpty(text)) {
                // A text width of 25.4 px rounds to 25, giving radius 12 in a 25 px square.
                width = (int) (textPaint.measureText(text) + 0.5f);
                radius = width / 2;
                height = width;
            } else {
                // 非精准性值：wrap_content。使用默认半径。
                radius = defaultRadius;
                width = height = defaultRadius * 2;
            }
            widthMode = heightMode = MeasureSpec.EXACTLY; // 精准性值
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, heightMode));
    }

}
