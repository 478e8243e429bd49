/*
 * Posts the activity's finish on a main-looper Handler and pushes it back on every reset, so the
 * activity closes only after a full quiet period.
 */
package com.weltario.miaomubao.frame.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面闲置5分钟后自动关闭
 */
public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask;

    public InactivityTimer(final Activity activity) {
        finishTask = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        // The countdown starts as soon as the timer is built.
        reset();
    }

    /**
     * 有操作时重新计时
     */
    public void reset() {
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    public void shutdown() {
        // Call this when the screen is done; otherwise the posted task still runs later and keeps
        // the activity referenced until then.
        handler.removeCallbacks(finishTask);
    }
}
