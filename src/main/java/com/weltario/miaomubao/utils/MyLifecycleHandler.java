/*
 * The counters are static, so every registered instance adds to the same two totals, and they only
 * ever grow.
 */
package com.weltario.miaomubao.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by MyApp for every activity; counts resumes and pauses to tell whether any screen of
 * the app is in the foreground.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int resumed;
    private static int paused;

    /** True while more activities have been resumed than paused. */
    public static boolean isApplicationInForeground() {
        // A pause always follows a resume, so resumed is ahead by one exactly while some activity
        // is between onResume and onPause. When switching screens, A pauses (1:1) before B resumes
        // (2:1), so for that moment the app reports background.
        return resumed > paused;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
