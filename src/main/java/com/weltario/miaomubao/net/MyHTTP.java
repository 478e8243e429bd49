/*
 * Gives the network layer one place to get the shared client and fresh parameter objects, and
 * keeps the token header in step with the stored login.
 */
package com.weltario.miaomubao.net;

import android.content.Context;
import android.text.TextUtils;

import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.core.HttpCompat;
import com.weltario.miaomubao.net.core.HttpCompat.ParamsCompat;
import com.weltario.miaomubao.net.ok.OKParamsImpl;

import java.util.Date;

/**
 * Static entry to the HttpCompat client that ServerApi's params are sent with. It is the same
 * OKHttpImpl as HttpClientManager.getClient(), so both send the same headers and login token.
 */
public class MyHTTP {

    private MyHTTP() {
    }

    public static HttpCompat getHttpCompat() {
        // The cast throws ClassCastException if the returned client is not an HttpCompat.
        return (HttpCompat) HttpClientManager.getClient();
    }

    public static ParamsCompat newParamsCompat() {
        // Every call returns a new, empty params object, so requests never share parameters.
        return new OKParamsImpl();
    }

    public static ParamsCompat newParamsCompat(String key, Object value) {
        // Returns put's result, so callers can chain further puts.
        return newParamsCompat().put(key, value);
    }

    /**
     * Stores the login and sends its token from now on; a null token (logged out) stops sending
     * the token header.
     */
    public static void updateTokenAndAccount(Context context, String token, String account) {
        HttpClientManager.saveLogin(context, token, account);
        // TextUtils.isEmpty treats "" as logged out, the same as null.
        if (TextUtils.isEmpty(token)) {
            getHttpCompat().removeHeader("X-Miao-Token");
        } else {
            getHttpCompat().addHeader("X-Miao-Token", token);
        }
    }

    public static Date serverDatetime() {
        return HttpClientManager.getServerDate();
    }
}
