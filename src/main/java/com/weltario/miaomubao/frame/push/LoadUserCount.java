/*
 * Fetches the signed-in user's counters from the server's "/user/count" endpoint and passes the
 * "user_count" object to UserCountManager. Nothing is requested when no session token is stored,
 * and failed requests are ignored.
 */
package com.weltario.miaomubao.frame.push;

import android.text.TextUtils;

import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.net.MyHTTP;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.core.SingleCallback;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.pub.AppConstants;

import org.json.JSONObject;

public class LoadUserCount {

    /**
     * 加载消息
     */
    public static void loadMessage() {
        // Only the first slot of the session token array is checked; an empty or null token means
        // no logged-in session, so no request is sent.
        if (TextUtils.isEmpty(AppConstants.sessionToken[0])) return;

        MyHTTP.getHttpCompat()
                .get(MyApp.getInstance(), ServerApi.getUrl("/user/count"), null, new SingleCallback() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        JSONObject result = JsonUtils.getJSONObject(response);
                        // Stops when the body does not parse as a JSON object, leaving the current
                        // counts untouched.
                        if (result == null) return;
                        JSONObject user_count = JsonUtils.getJSONObject(result, "user_count");
                        // init is given the application context on every call before the update,
                        // so the manager gets a context even if nothing earlier set one up.
                        UserCountManager.getInstance().init(MyApp.getInstance()).updateCounts(user_count);
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {

                    }
                });
    }

}
