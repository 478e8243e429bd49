/*
 * Draws a vertical wheel of text items built from a data list and scrolled by touch. Two indicator
 * lines mark the middle selection band, and gradient bands cover the top and bottom. setData
 * copies the list, and buildItems turns each entry into a PickerItem placed itemHeight apart;
 * scrolling state lives entirely in the items' offsets. Dragging shifts every item, and on release
 * finishScroll or flingBy runs, then notifySelected; ScrollRunnable and FlingRunnable run on new
 * threads, and offset changes post message 1 to the handler. Listeners hear about the item that
 * reports itself as selected.
 */
package com.weltario.view.cpicker;

import com.weltario.miaomubao.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.weltario.miaomubao.beans._City;
import com.weltario.miaomubao.beans._District;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScrollerNumberPicker extends View {
    private static final int DEFAULT_VISIBLE_COUNT = 5;
    private static final int MESSAGE_REDRAW = 1;
    /**
     * Set only in readAttributes to visibleCount × itemHeight, so a picker built from code alone
     * keeps 0.
     */
    float contentHeight;
    float textSize = 13.0f;
    private float gradientHeight = 48.0f;
    @SuppressLint("HandlerLeak")
    Handler handler = new ScrollHandler(this);
    private Paint paint;
    private boolean isLooping = false;
    private boolean isScrolling = false;
    private boolean isLayingOut = false;
    ArrayList items = new ArrayList();
    private List data = new ArrayList();
    OnSelectListener onSelectListener;
    float textSizeSelected = 15.0f;
    private long touchDownTime = 0;
    /**
     * In milliseconds. A release sooner than this after touch-down, with a drag longer than
     * minSlideDistance pixels, counts as a fling.
     */
    private long clickTimeout = 200;
    private boolean touchEnabled = true;
    private int minSlideDistance = 100;
    private int lineColor = -16777216;

    int itemHeight = 50;

    private int touchStartY;
    private int visibleCount = 7;
    int textColor = -16777216;
    int selectedColor = -65536;
    float viewWidth;

    public ScrollerNumberPicker(Context context) {
        super(context);
        // Data is still empty at construction, so there are no items until setData.
        buildItems();
    }

    public ScrollerNumberPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet);
        buildItems();
    }

    public ScrollerNumberPicker(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        readAttributes(context, attributeSet);
        buildItems();
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.ScrollerNumberPicker);
        // Resource dimensions come back in pixels, while the fallback values are returned as-is
        // and used as raw pixels.
        this.itemHeight = (int) obtainStyledAttributes.getDimension(R.styleable.ScrollerNumberPicker_itemHeight, 32.0f);
        this.textSize = obtainStyledAttributes.getDimension(R.styleable.ScrollerNumberPicker_textSize, 14.0f);
        this.textSizeSelected = obtainStyledAttributes.getDimension(R.styleable.ScrollerNumberPicker_textSizeSelected, 22.0f);
        this.visibleCount = obtainStyledAttributes.getInt(R.styleable.ScrollerNumberPicker_visibleCount, 7);
        this.textColor = obtainStyledAttributes.getColor(R.styleable.ScrollerNumberPicker_textColor, -16777216);
        this.selectedColor = obtainStyledAttributes.getColor(R.styleable.ScrollerNumberPicker_selectedColor, -65536);
        this.lineColor = obtainStyledAttributes.getColor(R.styleable.ScrollerNumberPicker_lineColor, -16777216);
        this.gradientHeight = obtainStyledAttributes.getDimension(R.styleable.ScrollerNumberPicker_gradientHeight, 48.0f);
        this.isLooping = obtainStyledAttributes.getBoolean(R.styleable.ScrollerNumberPicker_isLooping, false);
        this.touchEnabled = obtainStyledAttributes.getBoolean(R.styleable.ScrollerNumberPicker_touchEnabled, true);
        obtainStyledAttributes.recycle();
        // Computed only after both visibleCount and itemHeight are read.
        this.contentHeight = (float) (this.visibleCount * this.itemHeight);
    }

    /**
     * Holds the instance lock, which flingBy and animateScroll hold only while starting their
     * threads. It draws nothing while buildItems is rebuilding, and an exception from one item's
     * draw is printed and skips the rest of that frame.
     */
    private synchronized void drawItems(Canvas canvas) {
        if (!this.isLayingOut) {
            try {
                Iterator it = this.items.iterator();
                while (it.hasNext()) {
                    ((PickerItem) it.next()).draw(canvas);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return;
        }
    }

    /**
     * Passes the signed drag distance to FlingRunnable on a new thread and returns at once.
     */
    private synchronized void flingBy(int i) {
        new Thread(new FlingRunnable(this, i)).start();
    }

    private void drawIndicator(Canvas canvas) {
        if (this.paint == null) {
            this.paint = new Paint();
            this.paint.setColor(this.lineColor);
            this.paint.setAntiAlias(true);
            this.paint.setStrokeWidth(1.0f);
        }
        // The lines sit half an item above and below the centre, each moved 2 px inward:
        // contentHeight 224 and itemHeight 32 give y 98 and 126. The paint is created once, so its
        // colour is fixed at the first draw.
        canvas.drawLine(0.0f, (this.contentHeight / 2.0f) - ((float) (this.itemHeight / 2)) + 2.0f, this.viewWidth, (this.contentHeight / 2.0f) - ((float) (this.itemHeight / 2)) + 2.0f, this.paint);
        canvas.drawLine(0.0f, (this.contentHeight / 2.0f) + ((float) (this.itemHeight / 2)) - 2.0f, this.viewWidth, (this.contentHeight / 2.0f) + ((float) (this.itemHeight / 2)) - 2.0f, this.paint);
    }

    /**
     * Does nothing unless looping. With no item in the band, it shifts all items by the first
     * item's position when that is negative, otherwise by the last item's, then reports the first
     * selected item. With no items, i stays −1 and applyOffset only posts the message.
     */
    final void notifySelected() {
        if (this.isLooping) {
            // Nothing to realign while an item already sits in the selection band.
            for (PickerItem item : (ArrayList<PickerItem>) this.items) {
                if (item.isSelected()) {
                    return;
                }
            }
            int i = -1;
            if (this.items.size() > 0) {
                i = (int) ((PickerItem) this.items.get(0)).getPosition();
            }
            if (i < 0) {
                applyOffset(i);
            } else {
                applyOffset((int) ((PickerItem) this.items.get(this.items.size() - 1)).getPosition());
            }
            for (PickerItem pickerItem : (ArrayList<PickerItem>) this.items) {
                if (pickerItem.isSelected()) {
                    if (this.onSelectListener != null) {
                        this.onSelectListener.onSelected(pickerItem.index, pickerItem.text);
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Called on each move event with the distance from touch-down, not from the previous event,
     * and redraws through invalidate directly.
     */
    private void moveItems(int i) {
        for (PickerItem item : (ArrayList<PickerItem>) this.items) {
            item.moveBy(i);
        }
        invalidate();
    }

    /**
     * Paints a band gradientHeight tall at the top and bottom of the content area; both ends of
     * each gradient use the same colour.
     */
    private void drawGradient(Canvas canvas) {
        int i = 15921906;
        LinearGradient linearGradient = new LinearGradient(0.0f, 0.0f, 0.0f, this.gradientHeight, i, i, Shader.TileMode.MIRROR);
        Paint paint = new Paint();
        paint.setShader(linearGradient);
        canvas.drawRect(0.0f, 0.0f, this.viewWidth, this.gradientHeight, paint);
        int i2 = 15921906;
        LinearGradient linearGradient2 = new LinearGradient(0.0f, this.contentHeight - this.gradientHeight, 0.0f, this.contentHeight, i2, i2, Shader.TileMode.MIRROR);
        paint = new Paint();
        paint.setShader(linearGradient2);
        canvas.drawRect(0.0f, this.contentHeight - this.gradientHeight, this.viewWidth, this.contentHeight, paint);
    }

    /**
     * isLayingOut stays raised during the rebuild so drawItems skips drawing. Each item's text is
     * the entry's toString(), its post code is read only from _City or _District entries
     * (otherwise ""), and its base Y is index × itemHeight, for example 3 × 32 = 96. Offsets
     * restart at 0, which discards any previous scroll.
     */
    private void buildItems() {
        this.isLayingOut = true;
        this.items.clear();
        for (int i = 0; i < this.data.size(); i++) {
            String str = "";
            Object obj = this.data.get(i);
            if (obj instanceof _City) {
                str = ((_City) obj).getPostCode();
            } else if (obj instanceof _District) {
                str = ((_District) obj).getPostCode();
            }
            PickerItem pickerItem = new PickerItem(this);
            pickerItem.index = i;
            pickerItem.text = obj.toString();
            pickerItem.postCode = str;
            pickerItem.offset = 0;
            pickerItem.baseY = i * this.itemHeight;
            this.items.add(pickerItem);
        }
        this.isLayingOut = false;
    }

    /**
     * Moves items the same way as moveItems but posts message 1 to the handler instead of calling
     * invalidate.
     */
    final void offsetItems(int i) {
        for (PickerItem item : (ArrayList<PickerItem>) this.items) {
            item.moveBy(i);
        }
        Message message = new Message();
        message.what = 1;
        this.handler.sendMessage(message);
    }

    /**
     * Reports every selected item, not just the first, so onSelecting can fire more than once per
     * move event.
     */
    private void notifyScrolling() {
        if (this.onSelectListener != null) {
            for (PickerItem pickerItem : (ArrayList<PickerItem>) this.items) {
                if (pickerItem.isSelected()) {
                    this.onSelectListener.onSelecting(pickerItem.index, pickerItem.text);
                }
            }
        }
    }

    /**
     * Looks for the selected item from the top for a downward drag (positive i) and from the
     * bottom otherwise, reports it through onSelected and records its position, which stays 0 if
     * none is found. It then shifts every item by the drag distance and passes that position to
     * ScrollRunnable on a new thread.
     */
    final void finishScroll(int i) {
        int i2 = 0;
        int i3;
        if (i > 0) {
            i3 = 0;
            while (i3 < this.items.size()) {
                if (((PickerItem) this.items.get(i3)).isSelected()) {
                    i2 = (int) ((PickerItem) this.items.get(i3)).getPosition();
                    if (this.onSelectListener != null) {
                        this.onSelectListener.onSelected(((PickerItem) this.items.get(i3)).index, ((PickerItem) this.items.get(i3)).text);
                    }
                    break;
                } else {
                    i3++;
                }
            }
        } else {
            i3 = this.items.size() - 1;
            while (i3 >= 0) {
                if (((PickerItem) this.items.get(i3)).isSelected()) {
                    i2 = (int) ((PickerItem) this.items.get(i3)).getPosition();
                    if (this.onSelectListener != null) {
                        this.onSelectListener.onSelected(((PickerItem) this.items.get(i3)).index, ((PickerItem) this.items.get(i3)).text);
                    }
                    break;
                } else {
                    i3--;
                }
            }
        }
        for (PickerItem shift : (ArrayList<PickerItem>) this.items) {
            shift.shift(i + 0);
        }
        animateScroll(i2);
        Message message = new Message();
        message.what = 1;
        this.handler.sendMessage(message);
    }

    private synchronized void animateScroll(int i) {
        new Thread(new ScrollRunnable(this, i)).start();
    }

    /**
     * Shifts items only when some exist, but always posts message 1.
     */
    private void applyOffset(int i) {
        if (this.items.size() > 0) {
            for (PickerItem shift : (ArrayList<PickerItem>) this.items) {
                shift.shift(i);
            }
        }
        Message message = new Message();
        message.what = 1;
        this.handler.sendMessage(message);
    }

    /**
     * An index outside the item range throws IndexOutOfBoundsException.
     */
    public String getItemTextAt(int i) {
        return this.items == null ? "" : ((PickerItem) this.items.get(i)).text;
    }

    public boolean isScrolling() {
        return this.isScrolling;
    }

    public boolean isTouchEnabled() {
        return this.touchEnabled;
    }

    public List getData() {
        return this.data;
    }

    public int getListSize() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Returns the data index of the first item in the selection band, or −1 when no item is in it.
     */
    public int getSelected() {
        for (PickerItem pickerItem : (ArrayList<PickerItem>) this.items) {
            if (pickerItem.isSelected()) {
                return pickerItem.index;
            }
        }
        return -1;
    }

    public String getSelectedPost() {
        for (PickerItem pickerItem : (ArrayList<PickerItem>) this.items) {
            if (pickerItem.isSelected()) {
                return pickerItem.postCode;
            }
        }
        return "";
    }

    /**
     * Skips selected items with empty text and returns the first non-empty one trimmed, or "" if
     * none.
     */
    public String getSelectedText() {
        for (PickerItem pickerItem : (ArrayList<PickerItem>) this.items) {
            if (pickerItem.isSelected() && !TextUtils.isEmpty(pickerItem.text)) {
                return pickerItem.text.trim();
            }
        }
        return "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The order matters: indicator lines first, then items over them, then the gradient bands
        // over the items.
        drawIndicator(canvas);
        drawItems(canvas);
        drawGradient(canvas);
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
    }

    @Override
    protected void onMeasure(int i, int i2) {
        // getWidth reflects the last layout, so on the first pass it is 0 and the parent's
        // measurement stands. After that the height is fixed at visibleCount × itemHeight, for
        // example 7 × 32 = 224.
        super.onMeasure(i, i2);
        this.viewWidth = (float) getWidth();
        if (this.viewWidth != 0.0f) {
            setMeasuredDimension(getWidth(), this.visibleCount * this.itemHeight);
            this.viewWidth = (float) getWidth();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!this.touchEnabled) {
            return true;
        }
        int y = (int) motionEvent.getY();
        switch (motionEvent.getAction()) {
            case 0:
                this.isScrolling = true;
                this.touchStartY = (int) motionEvent.getY();
                this.touchDownTime = System.currentTimeMillis();
                break;
            case 1:
                int i;
                // Absolute drag distance. Example: down at y 400 and up at 250 after 150 ms gives
                // 150 > 100 and less than 200 ms, so it flings by −150.
                int i2 = y - this.touchStartY;
                if (i2 > 0) {
                    i = i2;
                } else {
                    i = i2 * -1;
                }
                // A quick, long swipe flings; anything else settles in place.
                if (System.currentTimeMillis() - this.touchDownTime >= this.clickTimeout || i <= this.minSlideDistance) {
                    finishScroll(y - this.touchStartY);
                } else {
                    flingBy(y - this.touchStartY);
                }
                // Runs as soon as finishScroll or flingBy returns, which is after their threads
                // start, not after they finish.
                notifySelected();
                this.isScrolling = false;
                break;
            case 2:
                moveItems(y - this.touchStartY);
                notifyScrolling();
                break;
        }
        return true;
    }

    /**
     * Copies the entries into the picker's own list and rebuilds, which resets every scroll
     * offset.
     */
    public void setData(List list) {
        this.data.clear();
        this.data.addAll(list);
        buildItems();
    }

    /**
     * Shifts all items by item i's position, or by −1 when i is at or past the item count; a
     * negative i throws.
     */
    public void setDefault(int i) {
        applyOffset(i < this.items.size() ? (int) ((PickerItem) this.items.get(i)).getPosition() : -1);
    }

    /**
     * When false, touches are still consumed but ignored.
     */
    public void setEnable(boolean z) {
        this.touchEnabled = z;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
