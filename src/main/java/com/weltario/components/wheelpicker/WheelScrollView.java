/*
 * Adds a unit text after every item label by overriding the text hook of WheelPicker, while
 * drawing and selection stay unchanged.
 */
package com.weltario.components.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A {@link WheelPicker} that shows a unit after each item, e.g. "2020年" or "5月".
 */
public class WheelScrollView extends WheelPicker {

    private String suffix = "";

    public WheelScrollView(Context context) {
        super(context);
    }

    public WheelScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuffix(String suffix) {
        // Null becomes an empty suffix, so labels never end in the text "null".
        this.suffix = suffix == null ? "" : suffix;
        invalidate();
    }

    @Override
    protected String textOf(Object item) {
        return super.textOf(item) + suffix;
    }
}
