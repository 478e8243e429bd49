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

    HttpRequest removeHeader(String key);

    String getUrl();

    /**
     * Value of the last server timestamp header seen, or null before any response.
     */
    String serverDate();

    void get(Context context, String url, RequestParams params, HttpCallback callback);

    void post(Context context, String url, RequestParams params, HttpCallback callback);

    void put(Context context, String url, RequestParams params, HttpCallback callback);

    /**
     * The calls that name no verb: a path that changes data (its last part is a write such as
     * create, delete, update, upload) is posted, any other path is read with get.
     */
    default void request(Context context, String url, RequestParams params, HttpCallback callback) {
        if (url != null && url.matches(".*/(create|delete|update|upload|review|read|star|empty|exchange|reset|passwd|login|code|register|resend|forgotpassword)(\\?.*)?")) {
            post(context, url, params, callback);
        } else {
            get(context, url, params, callback);
        }
    }

    default void submit(Context context, String url, RequestParams params, HttpCallback callback) {
        post(context, url, params, callback);
    }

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
