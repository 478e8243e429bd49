/*
 * Scrolls a list of items vertically and selects the one that comes to rest on the middle line.
 * All positions follow from one float, offset, which is divided by itemHeight() to find the row on
 * the middle line. Touch events move offset directly. On release, settle picks the target row,
 * starts a Scroller animation toward it and notifies the listener at once. computeScroll then
 * copies each animation step back into offset until the animation ends. setData and
 * setSelectedItemPosition stop any animation and jump straight to the position.
 */
package com.weltario.components.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items (each shown by its toString()). The user drags or flings it; on
 * release it settles on the item nearest the middle line and reports that item to its
 * {@link OnItemSelectedListener}.
 */
public class WheelPicker extends View {

    /**
     * Number of rows the content height is divided into; the middle one of the 5 is the selected
     * row.
     */
    private static final int VISIBLE_ITEMS = 5;

    /**
     * Never null: setData replaces null with an empty list.
     */
    private List<?> data = new ArrayList<>();
    private int selectedPosition;
    private OnItemSelectedListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor = 0xFF969696;
    private final int selectedTextColor = 0xFF333333;
    private final float textSize;

    /** Scroll distance in px: item i sits on the middle line when offset == i * itemHeight. */
    private float offset;
    private float lastY;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        scroller = new Scroller(context);
    }

    /**
     * Shrinking the list pulls the selection back into range; for example, selection 5 with 3
     * items becomes 2, and an empty list gives 0.
     */
    public void setData(List data) {
        this.data = data == null ? new ArrayList<>() : data;
        if (selectedPosition > this.data.size() - 1) {
            selectedPosition = Math.max(0, this.data.size() - 1);
        }
        scroller.forceFinished(true);
        // The wheel jumps without animation and without notifying the listener.
        offset = selectedPosition * itemHeight();
        invalidate();
    }

    /** Moves the wheel to a position without telling the listener. */
    public void setSelectedItemPosition(int position) {
        // With an empty list, min(position, -1) gives -1, and the next line raises it back to 0.
        position = Math.max(0, Math.min(position, data.size() - 1));
        selectedPosition = Math.max(position, 0);
        scroller.forceFinished(true);
        offset = selectedPosition * itemHeight();
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Text shown for an item; subclasses may decorate it. */
    protected String textOf(Object item) {
        return String.valueOf(item);
    }

    /**
     * The content height is split into 5 rows; for example, 500 px with no padding gives 100 px
     * rows. Before layout, when the height is 0, it falls back to twice the text size.
     */
    private float itemHeight() {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return h > 0 ? h / (float) VISIBLE_ITEMS : textSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is 5 rows of twice the text size plus padding, and resolveSize lets
        // the parent's spec override it.
        int height = resolveSize((int) (textSize * 2 * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // itemHeight depends on the height, so offset is recomputed here; otherwise the selected
        // row would be drawn off the middle line after a resize.
        offset = selectedPosition * itemHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getWidth() / 2f;
        // Half of descent plus ascent is negative, so subtracting it moves the baseline down and
        // centres the glyphs on y.
        float textOffset = (paint.descent() + paint.ascent()) / 2;
        // Math.round sends a half-way offset forward; for example, offset 250 with 100 px rows
        // highlights row 3.
        int middle = Math.round(offset / itemHeight);
        // Draws from middle - 3 to middle + 3, one row beyond each visible edge, so rows sliding
        // in mid-scroll are already drawn.
        for (int i = middle - VISIBLE_ITEMS / 2 - 1; i <= middle + VISIBLE_ITEMS / 2 + 1; i++) {
            if (i < 0 || i >= data.size()) {
                continue;
            }
            // Row i is drawn i * itemHeight below the middle line, shifted up by offset.
            float y = centerY + i * itemHeight - offset;
            paint.setColor(i == middle ? selectedTextColor : textColor);
            canvas.drawText(textOf(data.get(i)), centerX, y - textOffset, paint);
        }
        paint.setColor(0xFFDCDCDC);
        // The two lines frame the middle row, half a row above and below the centre.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on an empty wheel go to the default handling, which prevents maxOffset from
        // going negative.
        if (data.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float maxOffset = (data.size() - 1) * itemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over vertical drags once the finger is
                    // on the wheel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                scroller.forceFinished(true);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging the finger down lowers offset and brings earlier items to the middle;
                // the result is clamped to 0..maxOffset.
                offset = Math.max(0, Math.min(maxOffset, offset - (event.getY() - lastY)));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is measured in px per second. Only speeds above 300 count as a fling.
                velocityTracker.computeCurrentVelocity(1000);
                float target = offset;
                int velocity = (int) velocityTracker.getYVelocity();
                if (Math.abs(velocity) > 300) {
                    // The scroller is used only to predict where the fling would end, and is
                    // stopped right after; settle then animates to the row nearest that end point.
                    // For example, an end of 430 with 100 px rows settles on row 4.
                    scroller.fling(0, (int) offset, 0, -velocity, 0, 0, 0, (int) maxOffset);
                    target = scroller.getFinalY();
                    scroller.forceFinished(true);
                }
                settle(Math.round(target / itemHeight()));
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    /** Snaps the wheel to a position and reports the item there. */
    private void settle(int position) {
        selectedPosition = Math.max(0, Math.min(position, data.size() - 1));
        float target = selectedPosition * itemHeight();
        // Animates offset from its current value to the row's position over 250 ms; computeScroll
        // applies each step.
        scroller.startScroll(0, (int) offset, 0, (int) (target - offset), 250);
        invalidate();
        // The listener fires when the snap starts, not when the animation finishes.
        if (listener != null) {
            listener.onItemSelected(this, data.get(selectedPosition), selectedPosition);
        }
    }

    @Override
    public void computeScroll() {
        // Runs on each redraw while the animation is active, which keeps the redraw loop going
        // until it ends.
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            postInvalidate();
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }
}
