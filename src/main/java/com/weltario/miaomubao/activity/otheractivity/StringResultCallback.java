/*
 * Callback contract that hands back one string result to the caller.
 */
package com.weltario.miaomubao.activity.otheractivity;

public interface StringResultCallback {
    void onResult(String result);
}
