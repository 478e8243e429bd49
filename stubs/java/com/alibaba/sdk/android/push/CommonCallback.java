/*
 * Stand-in for Aliyun's mobile push SDK (com.alibaba.sdk.android.push), which no Maven repository here serves.
 * The callback through which the push service reports each call's outcome.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
