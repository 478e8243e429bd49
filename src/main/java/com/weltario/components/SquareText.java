/*
 * A text view whose height is measured with its width spec, so an exactly sized width gives a
 * square view.
 */
package com.weltario.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SquareText extends TextView {

    public SquareText(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public SquareText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
