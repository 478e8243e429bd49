package com.weltario.components;

import android.content.Context;

/**
 * Converts between dp and pixels with the device's display density.
 */
public class DensityUtils {

    public static int dip2px(Context context, double dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    public static float px2dp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
