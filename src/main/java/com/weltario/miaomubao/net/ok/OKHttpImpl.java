/*
 * Runs HTTP calls on OkHttp for both the HttpCompat and HttpRequest interfaces. init must run
 * before any request, since it creates the client, the main-thread handler and the response cache
 * that requests use. Each request copies the shared header map, then either enqueues, with results
 * posted to the main thread, or executes on the calling thread, with callbacks run there. When a
 * callback's cached() is true, successful bodies are stored under a key made from the URL and the
 * parameters' string form, and GETs first pass the stored body to onPreSuccess. Asynchronous
 * failures pass through operaFailure, which on a 403 clears the stored login and opens the login
 * screen.
 */
package com.weltario.miaomubao.net.ok;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.weltario.miaomubao.BuildConfig;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.beans.CerEnterprise;
import com.weltario.miaomubao.beans.CerId;
import com.weltario.miaomubao.beans.CerIntermediary;
import com.weltario.miaomubao.models.XUserInfo;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.MyHTTP;
import com.weltario.miaomubao.net.cache.LRU;
import com.weltario.miaomubao.net.core.HttpCompat;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.PreferenceUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

/**
 * OKHTTP::[其实关键是callback与ParamsCompat]
 * Also serves as the HttpRequest of HttpClientManager: its calls run through the same requests,
 * with an HttpCallback's isEnabled/onMessage standing for cached/onPreSuccess.
 */
public class OKHttpImpl implements HttpCompat, HttpRequest {

    /**
     * Holds response bodies keyed by the request string that doRequest or doSyncRequest receives.
     */
    private LRU mLRU;
    private Map<String, String> mHeaders;
    private OkHttpClient mOkHttpClient;
    private Handler mHandler;
    /**
     * Holds the last X-Miao-Timestamp header from an asynchronous response and stays null until
     * one arrives. It is written on OkHttp's callback thread.
     */
    private String mServerDate;
    private Context mContext;
    private PersistentCookieStore mCookieStore;
    /**
     * Only url() sets this field and only getUrl reads it; requests use their url argument.
     */
    private String mUrl;

    public OKHttpImpl() {
        mHeaders = new HashMap<>();
        mServerDate = null;
    }

    /**
     * Each call builds a new cookie store, client, handler and cache, replacing the earlier ones.
     */
    @Override
    public OKHttpImpl init(Context context) {
        mCookieStore = new PersistentCookieStore(context);
        OkHttpClient.Builder builder;
        builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                        // Stores every cookie a response sets, keyed by that response's URL.
                        if (list != null && list.size() > 0) {
                            for (Cookie cookie : list) {
                                mCookieStore.add(httpUrl, cookie);
                            }
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        return mCookieStore.get(httpUrl);
                    }
                });
        // Must run before build() so the socket factory becomes part of the client.
        setupSSL(builder);
        mOkHttpClient = builder.build();
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mLRU = LRU.init(context, BuildConfig.VERSION_CODE);
        return this;
    }

    /**
     * Uses the first X509TrustManager from the platform's default factory. If none is found or any
     * step throws, the builder keeps OkHttp's own TLS setup.
     */
    private void setupSSL(OkHttpClient.Builder builder) {
        X509TrustManager trustManager = null;
        SSLContext sslContext = null;
        try {
            // 使用系统默认的证书校验
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }
            if (trustManager != null) {
                sslContext = SSLContext.getInstance("TLS");
                // Null key managers send no client certificate; a null SecureRandom selects the
                // default source.
                sslContext.init(null, new TrustManager[]{trustManager}, null);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (sslContext != null) {
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        }
    }

    @Override
    public OKHttpImpl addHeader(String key, String value) {
        // A key added again replaces its old value. The map is copied into each request when it
        // starts, so a change affects only later calls.
        mHeaders.put(key, value);
        return this;
    }

    @Override
    public OKHttpImpl removeHeader(String key) {
        mHeaders.remove(key);
        return this;
    }

    @Override
    public String getHeader(String key) {
        return mHeaders.get(key);
    }

    @Override
    public HttpCompat clearHeaders() {
        mHeaders.clear();
        return this;
    }

    @Override
    public void get(Context context, String completeUrl, ParamsCompat paramsCompat, CallbackCompat callbackCompat) {
        // The query is appended after "?", so "/list" with a=1 becomes "/list?a=1". That full
        // string is also the cache key.
        if (paramsCompat != null) completeUrl += "?" + paramsCompat.paramGet();
        // Runs on the calling thread before the request is sent. The stored body may be absent.
        if (callbackCompat.cached()) callbackCompat.onPreSuccess(mLRU.getCache(completeUrl));
        Request.Builder builder = new Request.Builder().url(completeUrl).get();
        try {
            // If doRequest throws, the exception is only printed and the callback is never called.
            doRequest(context, completeUrl, builder, callbackCompat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getSync(Context context, String completeUrl, ParamsCompat paramsCompat, CallbackCompat callbackCompat) {
        if (paramsCompat != null) completeUrl += "?" + paramsCompat.paramGet();
        if (callbackCompat.cached()) callbackCompat.onPreSuccess(mLRU.getCache(completeUrl));
        Request.Builder builder = new Request.Builder().url(completeUrl).get();
        try {
            // Blocks until the response arrives, so it must not be called on Android's main
            // thread.
            doSyncRequest(completeUrl, builder, callbackCompat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postForm(Context context, String completeUrl, ParamsCompat paramsCompat, CallbackCompat callbackCompat) {
        // paramsCompat must not be null, because it is used outside the try block. POSTs never
        // read the cache first.
        RequestBody body = paramsCompat.paramForm();
        Request.Builder builder = new Request.Builder().url(completeUrl).post(body);
        try {
            // The cache key adds the parameters' toString form, which for OKParamsImpl is the
            // encoded query string.
            doRequest(context, completeUrl + "?" + paramsCompat, builder, callbackCompat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postSync(Context context, String completeUrl, ParamsCompat paramsCompat, CallbackCompat callbackCompat) {
        RequestBody body = paramsCompat.paramForm();
        Request.Builder builder = new Request.Builder().url(completeUrl).post(body);
        try {
            doSyncRequest(completeUrl + "?" + paramsCompat, builder, callbackCompat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postString(Context context, final String completeUrl, final String content, final String charset,
                           final String contentType, CallbackCompat callbackCompat) {
        // The body is encoded when OkHttp writes it. An unsupported charset then throws an
        // IOException, which reaches the callback as a failure with status 0.
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(contentType);
            }

            @Override
            public void writeTo(BufferedSink bufferedSink) throws IOException {
                bufferedSink.write(content.getBytes(charset));
            }
        };
        Request.Builder builder = new Request.Builder().url(completeUrl).post(requestBody);
        try {
            // The cache key contains the entire posted content.
            doRequest(context, completeUrl + "?" + content, builder, callbackCompat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public HttpRequest url(String url) {
        mUrl = url;
        return this;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public HttpRequest noCache() {
        // The header goes into the shared map, so it stays on every later request until it is
        // removed.
        return addHeader("Cache-Control", "no-cache");
    }

    /**
     * The params must also implement ParamsCompat, as OKParamsImpl does; any other type throws
     * ClassCastException.
     */
    @Override
    public void get(Context context, String url, RequestParams params, HttpCallback callback) {
        get(context, url, (ParamsCompat) params, compat(callback));
    }

    /**
     * Sent as a multipart form like postForm (so files upload), with no params as an empty body.
     */
    @Override
    public void post(Context context, String url, RequestParams params, HttpCallback callback) {
        // With null params the cache key ends in a bare "?".
        postForm(context, url, params == null ? new OKParamsImpl() : (ParamsCompat) params, compat(callback));
    }

    @Override
    public void put(Context context, String url, RequestParams params, HttpCallback callback) {
        // Works like post but with the PUT method. Nothing is read from the cache first.
        ParamsCompat paramsCompat = params == null ? new OKParamsImpl() : (ParamsCompat) params;
        RequestBody body = paramsCompat.paramForm();
        Request.Builder builder = new Request.Builder().url(url).put(body);
        try {
            doRequest(context, url + "?" + paramsCompat, builder, compat(callback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapts an HttpCallback: isEnabled decides caching, and a stored body reaches onMessage only
     * when it is non-null.
     */
    private static CallbackCompat compat(final HttpCallback callback) {
        return new CallbackCompat() {
            @Override
            public void onPreSuccess(String responseString) {
                if (responseString != null) callback.onMessage(responseString);
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                callback.onSuccess(statusCode, responseString);
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                callback.onFailure(statusCode, responseString);
            }

            @Override
            public boolean cached() {
                return callback.isEnabled();
            }
        };
    }

    @Override
    public String serverDate() {
        // Only asynchronous requests update this value; doSyncRequest does not read headers.
        return mServerDate;
    }

    @Override
    public void cancel(Object tag) {
    }

    private void doRequest(final Context context, final String allUrl, Request.Builder builder, final CallbackCompat callback) throws Exception {
        for (String key : mHeaders.keySet()) {
            builder.addHeader(key, mHeaders.get(key));
        }
        Call call = mOkHttpClient.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null exception becomes an empty message.
                String errMsg = (e == null) ? "" : e.getLocalizedMessage();
                LogUtils.d("-+request---- " + allUrl + "\nresult:\t" + errMsg);
                // Status 0 and a null header map mark a failure before any response arrived.
                postHandler(allUrl, null, context, mHandler, callback, false, 0, errMsg);
            }

            //都返回的是响应消息的body，参考LRU类，存储的是response的消息
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int statusCode = response.code();
                // string() reads the whole body into memory and closes it, on OkHttp's worker
                // thread.
                String responseString = response.body().string();
                LogUtils.d("-+request---- " + allUrl + "\nresult:\t" + responseString);
                Headers headers = response.headers();
                Map<String, String> headersMap = null;
                if (headers != null) {
                    headersMap = new HashMap<String, String>();
                    for (String key : headers.names()) {
                        // The header name is compared case-sensitively.
                        if ("X-Miao-Timestamp".equals(key)) {
                            mServerDate = headers.get(key);
                        }
                        headersMap.put(key, headers.get(key));
                    }
                }
                boolean success = response.isSuccessful();
                // Only 2xx bodies are stored, and only before they are delivered.
                if (success && callback.cached()) {
                    mLRU.setCache(allUrl, responseString);
                }
                postHandler(allUrl, headersMap, context, mHandler, callback, success, statusCode, responseString);
            }
        });
    }

    private void doSyncRequest(final String url, Request.Builder builder, final CallbackCompat callback) throws Exception {
        for (String key : mHeaders.keySet()) {
            builder.addHeader(key, mHeaders.get(key));
        }
        Call call = mOkHttpClient.newCall(builder.build());
        Response response = null;
        try {
            response = call.execute();
            int statusCode = response.code();
            String responseString = response.body().string();
            LogUtils.d("-+request---- " + url + "\nresult:\t" + responseString);
            if (response.isSuccessful()) {
                if (callback.cached()) mLRU.setCache(url, responseString);
                callback.onSuccess(statusCode, responseString);
            } else {
                callback.onFailure(statusCode, responseString);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Transport errors report status 0 and the message. Sync failures skip operaFailure,
            // so a 403 here does not log the user out.
            callback.onFailure(0, e.getLocalizedMessage());
        }
    }

    /**
     * Posts to the main looper so callbacks can touch views. On failure, operaFailure runs before
     * the callback.
     */
    private static void postHandler(final String completeUrl, final Map<String, String> headers, final Context context,
                                    Handler handler, final CallbackCompat callback, final boolean successful, final int statusCode, final String responseString) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (successful) {
                    callback.onSuccess(statusCode, responseString);
                } else {
                    operaFailure(context, completeUrl, statusCode, responseString);
                    callback.onFailure(statusCode, responseString);
                }
            }
        });
    }

    private static void operaFailure(Context context, String url, int statusCode, String responseBody) {
        if (context == null) return;
        // A 403 clears the saved user, user info and three certificate records, resets the token
        // and account, drops MyApp.imageList and starts the login screen.
        if (statusCode == 403) {//保存本地状态置空
            //跳到登录界面
            PreferenceUtil.clearAsync(context, XUser.class);
            PreferenceUtil.clearAsync(context, XUserInfo.class);
            PreferenceUtil.clearAsync(context, CerIntermediary.class);
            PreferenceUtil.clearAsync(context, CerId.class);
            PreferenceUtil.clearAsync(context, CerEnterprise.class);

            MyHTTP.updateTokenAndAccount(context, null, null);
            MyApp.imageList = null;
            // The login screen is named rather than imported, so the network layer does not
            // depend on the screens.
            Intent intent = new Intent().setClassName(context, "com.weltario.miaomubao.activity.LoginActivity");
            // NEW_TASK is required to start an activity from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            ToastUtils.showTextToast(context, "当前登录已失效，请重新登录");
        }
        // Reads the "error" field from a JSON response body.
        String errorKey = JsonUtils.getString(JsonUtils.getJSONObject(responseBody), "error");
        if (!TextUtils.isEmpty(errorKey)) {
            // Strips the leading "Bad Request (" and then the last character, so "Bad Request
            // (name required)" becomes "name required". A message without the prefix still loses
            // its final character.
            errorKey = errorKey.replaceFirst("Bad Request \\(", "");
            if (errorKey.length() > 0) {
                errorKey = errorKey.substring(0, errorKey.length() - 1);
            }
            // No toast for 403, which already showed its own, or for the message "gid错误".
            if (statusCode != 403 && !errorKey.equals("gid错误")) {
                ToastUtils.showTextToast(context, errorKey);
            }
        }

    }

}
