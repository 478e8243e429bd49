/*
 * isTranslucentOrFloating tells whether an activity is affected, and fixOrientation clears the
 * orientation it requested. Neither changes anything but the activity passed in.
 */
package com.weltario.miaomubao.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;

import java.lang.reflect.Field;

/**
 * Android 8.0 refuses a fixed orientation on a translucent or floating activity (it throws
 * "Only fullscreen opaque activities can request orientation"); these helpers detect such an
 * activity and clear its requested orientation.
 */
public class ActivityUtils {

    public static boolean isTranslucentOrFloating(Activity activity) {
        // Reads both window attributes from the activity's current theme; a missing attribute
        // counts as false.
        TypedArray array = activity.obtainStyledAttributes(new int[]{
                android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        try {
            return array.getBoolean(0, false) || array.getBoolean(1, false);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if reading throws.
            array.recycle();
        }
    }

    /** Sets the activity's requested orientation back to unspecified; true when that worked. */
    public static boolean fixOrientation(Activity activity) {
        try {
            // Reads a private field by reflection. Any failure, such as the field not existing,
            // ends in the catch and returns false.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo info = (ActivityInfo) field.get(activity);
            info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
