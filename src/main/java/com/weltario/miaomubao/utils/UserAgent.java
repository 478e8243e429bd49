/*
 * Builds the User-Agent string once from the package manager's version name and the device's Build
 * fields, then caches it in a static for every later call. The method is synchronized, so
 * concurrent first calls build the string only once. A call that comes before the first build and
 * passes a null context returns null.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The User-Agent the API requests carry: app package and version, Android release and device,
 * e.g. "com.weltario.miaomubao/3.2 (Android 14; Pixel 8)". Built once, so later calls may pass a
 * null context.
 */
public class UserAgent {

    private static String userAgent;

    public static synchronized String get(Context context) {
        if (userAgent == null && context != null) {
            // If the package lookup throws, the version part stays blank, and the string is still
            // built and cached without it.
            String version = "";
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            userAgent = context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; "
                    + Build.MODEL + ")";
        }
        return userAgent;
    }
}
