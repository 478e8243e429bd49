/*
 * Stand-in for the OneGreenHand emoji library (com.green.hand.library), which no Maven repository here serves.
 * A TextView for text with emoji; the emoji here are Unicode characters, which TextView draws as they are.
 */
package com.green.hand.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiTextview extends TextView {
    public EmojiTextview(Context context) {
        super(context);
    }

    public EmojiTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
