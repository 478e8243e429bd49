/*
 * Reads the default display's width, either raw in pixels or divided by the screen density to give
 * dp.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class WindowWidthUtils {

    public static int getWindowWidth(Context context) {
        // 加载窗口管理器
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        // DisplayMetrics
        // 为一种结构的类型，封装了在关于显示的一般信息，比如显示大小，密度或者字体。
        DisplayMetrics metrics = new DisplayMetrics();

        // getDefaultDisplay获取默认的显示界面
        // getMetrics以对象形式存储信息
        wm.getDefaultDisplay().getMetrics(metrics);
        // widthPixels is the display width in physical pixels as filled in by getMetrics.
        return metrics.widthPixels;
    }

    /**
     * 获取dp单位的宽度
     *
     * @param context 上下文
     * @return dp单位的宽度
     */
    public static int getWidth(Context context) {
        // 加载窗口管理器
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // DisplayMetrics
        // 为一种结构的类型，封装了在关于显示的一般信息，比如显示大小，密度或者字体。
        DisplayMetrics dm = new DisplayMetrics();
        // getDefaultDisplay获取默认的显示界面
        // getMetrics以对象形式存储信息
        wm.getDefaultDisplay().getMetrics(dm);
        // Dividing pixels by density gives dp, truncated to an int: 1080 px at density 3.0 gives
        // 360, and at 2.75 gives 392 from 392.7.
        return (int)(dm.widthPixels / dm.density);
    }
}
