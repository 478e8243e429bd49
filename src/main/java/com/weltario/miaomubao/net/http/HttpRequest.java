package com.weltario.miaomubao.net.http;

import android.content.Context;

/**
 * HTTP 请求接口契约。
 * 定义请求的链式配置（URL、缓存、头部）与三种请求方法、取消机制及回调规范。
 */
public interface HttpRequest {

    HttpRequest url(String url);

    HttpRequest noCache();

    HttpRequest addHeader(String key, String value);

    String getUrl();

    void get(Context context, String url, RequestParams params, HttpCallback callback);

    void post(Context context, String url, RequestParams params, HttpCallback callback);

    void put(Context context, String url, RequestParams params, HttpCallback callback);

    /**
     * Takes Object rather than Context so requests can be cancelled by whatever tag they were
     * started with.
     */
    void cancel(Object context);

    interface RequestParams {

        @Override
        String toString();

        RequestParams put(String key, Object value);

        /**
         * Gives the parameters as a JSON body, while toString gives the form of the same
         * parameters.
         */
        String toJsonString();

        <T> T getParams();
    }

    /**
     * 回调直接提供原始回调内容，如果需要自己判断，直接实现此处。
     * 返回的json字符串由实现方自行解析
     */
    interface HttpCallback {

        /**
         * 是否启用回调处理
         */
        boolean isEnabled();

        /**
         * @param msg       返回内容字符串
         */
        void onMessage(String msg);

        /**
         * 请求失败时
         */
        void onFailure(int statusCode, String message);

        /**
         * 成功时
         */
        void onSuccess(int statusCode, String response);
    }
}
