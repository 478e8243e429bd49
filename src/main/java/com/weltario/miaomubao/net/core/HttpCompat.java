/*
 * Declares the HTTP client contract: init with a Context, a shared header set edited by chainable
 * methods, GET and form POST in asynchronous and blocking forms, and a raw string POST.
 * ParamsCompat renders parameters as a query string or a form body. CallbackCompat receives
 * results, and its cached() flag lets an implementation such as OKHttpImpl hand over a stored
 * response before the real one.
 */
package com.weltario.miaomubao.net.core;

import android.content.Context;

/**
 * 提供的网络请求统一接口
 */
public interface HttpCompat {

    HttpCompat init(Context context);

    HttpCompat addHeader(String key, String value);

    HttpCompat removeHeader(String key);

    String getHeader(String key);

    HttpCompat clearHeaders();

    void get(Context context, String url, ParamsCompat params, CallbackCompat callback);

    /**
     * The blocking variant; in OKHttpImpl its callbacks run on the calling thread.
     */
    void getSync(Context context, String url, ParamsCompat params, CallbackCompat callback);

    void postForm(Context context, String url, ParamsCompat params, CallbackCompat callback);

    void postSync(Context context, String url, ParamsCompat params, CallbackCompat callback);

    /**
     * Sends content encoded in charset, with MediaType as the Content-Type.
     */
    void postString(Context context, String url, String content, String charset, String MediaType, CallbackCompat callback);

    String serverDate();

    void cancel(Object tag);

    interface ParamsCompat {
        ParamsCompat put(String key, Object value);

        String paramGet();

        <T> T paramForm();

        @Override
        String toString();
    }

    interface CallbackCompat {
        void onPreSuccess(String responseString);

        void onSuccess(int statusCode, String responseString);

        void onFailure(int statusCode, String responseString);

        /**
         * In OKHttpImpl, true means the stored body for the same request goes to onPreSuccess
         * first and successful bodies are stored.
         */
        boolean cached();
    }

}
