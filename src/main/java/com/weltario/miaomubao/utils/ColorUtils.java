/*
 * Most methods pass straight through to ContextCompat and DrawableCompat; only getTintedDrawable
 * and toColorString add behaviour of their own.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Colour and drawable lookups that work on every API level.
 */
public class ColorUtils {

    public static int getColor(Context context, @ColorRes int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Drawable getDrawable(Context context, @DrawableRes int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    /** A mutable, tintable copy of the drawable, so tinting it leaves other users untouched. */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableId) {
        Drawable drawable = getDrawable(context, drawableId);
        // A null drawable comes back as null instead of being wrapped.
        return drawable == null ? null : DrawableCompat.wrap(drawable).mutate();
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /** The colour as "#rrggbb". */
    public static String toColorString(Context context, @ColorRes int colorId) {
        // The mask drops the alpha byte, so 0xFF2F7BE9 becomes "#2f7be9"; %06x keeps leading
        // zeros, so 0xFF0000FF gives "#0000ff".
        return String.format("#%06x", getColor(context, colorId) & 0xFFFFFF);
    }
}
