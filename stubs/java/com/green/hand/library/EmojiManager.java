/*
 * Stand-in for the OneGreenHand emoji library (com.green.hand.library), which no Maven repository here serves.
 * Plain stand-in: the emoji here are Unicode characters, which Android draws itself, so there are no emoji
 * images to load at start-up; the set offered is EmojiBoard's.
 */
package com.green.hand.library;

import android.content.Context;

public class EmojiManager {
    public static void init(Context context) {
    }
}
