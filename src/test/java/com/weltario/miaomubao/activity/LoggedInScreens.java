package com.weltario.miaomubao.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Job tests' common part: the stand-in server in-process, a user logged in by SMS code through the app's client. */
public abstract class LoggedInScreens {

    protected static final String PHONE = "13800000001";

    protected StandInServer server;
    protected Application app;
    private String result;

    protected final EmptyCallback callback = new EmptyCallback() {
        @Override
        public void onSuccess(int statusCode, String response) {
            result = response;
        }

        @Override
        public void onFailure(int statusCode, String message) {
            result = "failed " + statusCode + " " + message;
        }
    };

    @Before
    public void start() throws Exception {
        server = new StandInServer().start(0);
        com.weltario.miaomubao.net.cache.LRU.clearAll(); // cached replies outlive Robolectric's per-test app; a port may come again
        System.setProperty(ServerApi.SERVER_URL_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        HttpClientManager.init(app);
        logIn(PHONE);
    }

    /** Logs in by SMS code through the app's client (an unknown number is registered) and keeps the token as the app does. */
    protected void logIn(String phone) throws Exception {
        HttpRequest client = HttpClientManager.getClient();
        client.removeHeader("X-Miao-Token");
        client.post(app, ApiRequestParams.apiUrl("/sms/login/code"), HttpClientManager.newRequestWithParam("moblie", phone), callback);
        await();
        HttpRequest.RequestParams params = HttpClientManager.newRequest().put("moblie", phone).put("code", server.smsCode(phone));
        client.post(app, ApiRequestParams.apiUrl("/sms/login"), params, callback);
        HttpClientManager.saveLogin(app, new JSONObject(await()).getString("token"), phone);
        HttpClientManager.refreshHeaders(app);
    }

    @After
    public void stop() {
        System.clearProperty(ServerApi.SERVER_URL_PROPERTY);
        server.stop();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    protected String await() throws InterruptedException {
        waitFor(() -> result != null);
        String r = result;
        result = null;
        return r;
    }

    protected String get(String path, String key, String value) throws InterruptedException {
        HttpClientManager.getClient().get(app, ApiRequestParams.apiUrl(path),
                HttpClientManager.newRequestWithParam(key, value), callback);
        return await();
    }
}
