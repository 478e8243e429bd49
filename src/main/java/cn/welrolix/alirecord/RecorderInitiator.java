package cn.welrolix.alirecord;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Prepares live recording once per process and remembers whether this device can record: it needs
 * a camera and a microphone.
 */
public class RecorderInitiator {

    private static RecorderInitiator sInitiator;

    private final boolean success;

    public static void init(Context context) {
        if (sInitiator == null) {
            synchronized (RecorderInitiator.class) {
                if (sInitiator == null) {
                    sInitiator = new RecorderInitiator(context);
                }
            }
        }
    }

    /**
     * False until init has run on a device with a camera and a microphone.
     */
    public static boolean isSuccess() {
        return sInitiator != null && sInitiator.success;
    }

    private RecorderInitiator(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        success = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
}
