/*
 * Stand-in for the OneGreenHand emoji library (com.green.hand.library), which no Maven repository here serves.
 * An EditText for text with emoji; the emoji here are Unicode characters, which EditText edits as they are.
 */
package com.green.hand.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiEdittext extends EditText {
    public EmojiEdittext(Context context) {
        super(context);
    }

    public EmojiEdittext(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiEdittext(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
