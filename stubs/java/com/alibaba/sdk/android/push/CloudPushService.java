/*
 * Stand-in for Aliyun's mobile push SDK (com.alibaba.sdk.android.push), which no Maven repository here serves.
 * The push service the app registers the device with and binds its user's account to.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);
}
