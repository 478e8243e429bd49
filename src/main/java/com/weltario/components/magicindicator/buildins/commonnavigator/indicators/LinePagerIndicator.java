/*
 * Draws a rounded bar whose ends are interpolated between two titles' bounds as the pager scrolls,
 * optionally blending between per-page colours. The navigator first hands it every title's bounds
 * through onPositionDataProvide. Each onPageScrolled then recomputes the bar rectangle from the
 * current and next title and invalidates, and onDraw only paints that stored rectangle. Until the
 * first scroll callback after the bounds arrive, the rectangle is all zeros, so nothing visible is
 * drawn.
 */
package com.weltario.components.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.weltario.components.magicindicator.buildins.ArgbEvaluatorHolder;
import com.weltario.components.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.weltario.components.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

/**
 * A line under the selected title that slides to the next title as the pager scrolls.
 */
public class LinePagerIndicator extends View implements IPagerIndicator {

    /** The line spans the whole title. */
    public static final int MODE_MATCH_EDGE = 0;
    /** The line spans the title's text. */
    public static final int MODE_WRAP_CONTENT = 1;
    /** The line is lineWidth wide, centred under the title. */
    public static final int MODE_EXACTLY = 2;

    /**
     * Chooses which edges left and right read from each PositionData; any value other than the two
     * other named modes behaves as MODE_MATCH_EDGE.
     */
    private int mode = MODE_MATCH_EDGE;
    private float lineHeight;
    private float lineWidth;
    private float roundRadius;
    private float yOffset;
    private Integer[] colors;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();
    private List<PositionData> positionDataList;

    public LinePagerIndicator(Context context) {
        super(context);
        // Defaults are 3dp high and 10dp wide, converted to pixels; at density 2 that is 6px and
        // 20px.
        lineHeight = 3 * context.getResources().getDisplayMetrics().density;
        lineWidth = 10 * context.getResources().getDisplayMetrics().density;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public void setColors(Integer... colors) {
        this.colors = colors;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(lineRect, roundRadius, roundRadius, paint);
    }

    private float left(PositionData d) {
        if (mode == MODE_WRAP_CONTENT) {
            return d.mContentLeft;
        }
        if (mode == MODE_EXACTLY) {
            // Example: a title centred at 60 with lineWidth 30 gives a bar from 45 to 75.
            return d.horizontalCenter() - lineWidth / 2;
        }
        return d.mLeft;
    }

    private float right(PositionData d) {
        if (mode == MODE_WRAP_CONTENT) {
            return d.mContentRight;
        }
        if (mode == MODE_EXACTLY) {
            return d.horizontalCenter() + lineWidth / 2;
        }
        return d.mRight;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionDataList == null || positionDataList.isEmpty()) {
            return;
        }
        int last = positionDataList.size() - 1;
        // Both indices are clamped to the last title, so on the last page current and next are the
        // same and the bar stays put.
        PositionData current = positionDataList.get(Math.min(position, last));
        PositionData next = positionDataList.get(Math.min(position + 1, last));
        if (colors != null && colors.length > 0) {
            // Colours are clamped the same way, so with three colours page 5 uses the third one;
            // after the clamp the modulo leaves the index unchanged.
            int c = colors[Math.min(position, colors.length - 1) % colors.length];
            int n = colors[Math.min(position + 1, colors.length - 1) % colors.length];
            paint.setColor(ArgbEvaluatorHolder.eval(positionOffset, c, n));
        }
        // Linear interpolation: current left 0, next left 100 and positionOffset 0.25 give 25.
        float l = left(current) + (left(next) - left(current)) * positionOffset;
        float r = right(current) + (right(next) - right(current)) * positionOffset;
        // The bar sits at the bottom, raised by yOffset: view height 48, lineHeight 6 and yOffset
        // 0 give top 42 and bottom 48.
        lineRect.set(l, getHeight() - lineHeight - yOffset, r, getHeight() - yOffset);
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPositionDataProvide(List<PositionData> dataList) {
        positionDataList = dataList;
    }
}
