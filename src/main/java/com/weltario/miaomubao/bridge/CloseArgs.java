/*
 * BridgeArgs that carries an Activity to bridge handlers, for example to close it.
 */
package com.weltario.miaomubao.bridge;

import android.app.Activity;

public final class CloseArgs implements BridgeArgs<Activity> {

    private Activity mActivity;
    public CloseArgs(Activity args) {
        this.mActivity = args;
    }
    @Override
    public Activity getArgs() {
        return mActivity;
    }
}
