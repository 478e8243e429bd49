/*
 * Stand-in for the Alivc player SDK (com.alivc.player), which no Maven repository here serves.
 * Plain stand-in, no playback engine: init() keeps the business id and the credential callback the app passes.
 */
package com.alivc.player;

import android.content.Context;

public class AliVcMediaPlayer {
    private static Context sContext;
    private static String sBusinessId;
    private static AccessKeyCallback sAccessKeyCallback;

    public static void init(Context context, String businessId, AccessKeyCallback callback) {
        sContext = context;
        sBusinessId = businessId;
        sAccessKeyCallback = callback;
    }
}
