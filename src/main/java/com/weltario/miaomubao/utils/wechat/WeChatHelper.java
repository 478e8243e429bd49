/*
 * Drives the WeChat login flow in steps. createAuthRequest builds an auth request with a random
 * state and remembers it in pendingState, and sendRequest hands the request to the shared IWXAPI.
 * When the result comes back, requestAccessToken checks the state and exchanges the code for an
 * access token, and fetchUserInfo then fetches the profile. Both HTTP calls run asynchronously
 * through OkHttp, and the token JSON and profile JSON are posted together on EventBus as
 * EVENT_USER_SUCCESS. createAuthRequest must run before requestAccessToken, or the state check
 * drops the response.
 */
package com.weltario.miaomubao.utils.wechat;

import android.content.Context;
import android.util.Log;

import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.utils.ToastUtil2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权和分享的帮助者
 */
public class WeChatHelper {


    private static IWXAPI api;

    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * State of the one outstanding auth request, or null when none is pending. It is volatile
     * because it is written by the thread that builds the request and read by whichever thread
     * handles the response. It is cleared after one match, so each state is accepted at most once.
     */
    private static volatile String pendingState;

    private WeChatHelper() {
    }

    /**
     * Hashes a random long into a fixed 32-character hex string, which is then used as the auth
     * request's state.
     */
    public static String generateState() {
        return Md5Util.md5(String.valueOf(STATE_RANDOM.nextLong()));
    }

    public static IWXAPI getApi(Context context) {
        // Double-checked locking: the outer check skips the lock once api exists, and the inner
        // check stops two threads from both creating it. The application context is passed so the
        // cached instance does not keep an activity alive.
        if (api == null) {
            synchronized (WeChatHelper.class) {
                if (api == null) {
                    api = WXAPIFactory.createWXAPI(context.getApplicationContext(), "YOUR_WECHAT_APP_ID");
                }
            }
        }
        return api;
    }

    /**
     * 请求AccessToken
     *
     * @param resp 微信回调AccessToken的参数封装
     */
    public static void requestAccessToken(SendAuth.Resp resp) {
        // The field is read once, so the comparison and the clearing act on the same value. A
        // response with no pending request, or with a different state, is dropped before any
        // network call.
        String expectedState = pendingState;
        if (expectedState == null || !expectedState.equals(resp.state)) {
            Log.d("fan12", "onFailure: ");
            return;
        }
        // Cleared before the token request goes out, so a repeated callback carrying the same
        // state fails the check above.
        pendingState = null;
        StringBuffer loginUrl = new StringBuffer();
        loginUrl.append("https://api.weixin.qq.com/sns/oauth2/access_token")
                .append("?appid=").append("YOUR_WECHAT_APP_ID")
                .append("&secret=").append("YOUR_WECHAT_APP_SECRET")
                .append("&code=").append(resp.code)
                .append("&grant_type=authorization_code");
        Log.d("urlurl", "https://api.weixin.qq.com/sns/oauth2/access_token");
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(loginUrl.toString()).get().build();
        // Callbacks run on OkHttp's threads, not the caller's. A failure is only logged, so no
        // event is posted and nothing downstream learns of it.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("fan12", "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once as a string, then both parsed here and passed on unchanged
                // as tokenJson.
                String responseData = response.body().string();
                Log.d("fan12", "onResponse: ");
                try {
                    JSONObject jsonObject = new JSONObject(responseData);


                    // A missing access_token or openid makes getString throw JSONException, which
                    // ends the flow without fetching the profile.
                    fetchUserInfo(jsonObject.getString("access_token"), jsonObject
                            .getString("openid"),responseData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private static void fetchUserInfo(String accessToken, String openId, final String tokenJson) {
        final String loginUrl = "https://api.weixin.qq.com/sns/userinfo"
                + "?access_token=" + accessToken + "&openid=" + openId;


        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(loginUrl).get().build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("fan12", "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                List<String> list = new ArrayList<>();
                // Subscribers rely on this order: index 0 holds the token JSON and index 1 holds
                // the user info JSON. The event is posted from the OkHttp callback thread.
                list.add(tokenJson);
                list.add(responseData);
                Log.d("fan123", "onResponse: " + responseData);
                EventMessage<List<String>> eventMessage = new EventMessage<>("EVENT_USER_SUCCESS", list);
                EventBus.getDefault().post(eventMessage);
            }
        });
    }


    /**
     * 发送请求
     *
     * @return true: 发送成功
     */
    public static boolean sendRequest(Context context, BaseReq request) {
        IWXAPI api = getApi(context);
        // If WeChat is not installed, the request is never sent, a toast is shown and false is
        // returned. Otherwise sendReq's own result is returned.
        if (api.isWXAppInstalled()) {
            return api.sendReq(request);
        } else {
            ToastUtil2.show2(context, "您还没有安装微信APP！");
            return false;
        }
    }

    /**
     * 组装微信授权的请求参数
     *
     * @return 请求参数
     */
    public static SendAuth.Req createAuthRequest() {
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        // The state is stored before the request is returned, so requestAccessToken can match the
        // response. Creating a second request replaces the state, so only the latest request's
        // response is accepted.
        request.state = generateState();
        pendingState = request.state;
        return request;
    }
}
