/*
 * Base class for Robolectric tests of screens. Before each test it starts an in-process server,
 * points ServerApi at it through a system property, initialises the app's HTTP client and logs in
 * PHONE. After each test it clears the property and stops the server. Every request goes through
 * one shared callback, which stores the reply or a failure text in a single field. await polls the
 * main looper until that field is set and then resets it, so requests must be sent and awaited one
 * at a time. Helpers also find list rows by their text.
 */
package com.weltario.miaomubao.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.standin.StandInServer;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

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
    /**
     * Holds the last reply or "failed <status> <message>", and null while waiting. Only one
     * request may be outstanding, because a second reply would overwrite the first.
     */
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

    /** Logs in by SMS code through the app's client (an unknown number is registered), keeps the token as the app does and the user where the app keeps it; returns the user. */
    protected XUser logIn(String phone) throws Exception {
        HttpRequest client = HttpClientManager.getClient();
        // Drops the token header from any earlier login, so the code request and the login go out
        // without it. This lets logIn be called again for another number.
        client.removeHeader("X-Miao-Token");
        client.post(app, ApiRequestParams.apiUrl("/sms/login/code"), HttpClientManager.newRequestWithParam("moblie", phone), callback);
        await();
        HttpRequest.RequestParams params = HttpClientManager.newRequest().put("moblie", phone).put("code", server.smsCode(phone));
        client.post(app, ApiRequestParams.apiUrl("/sms/login"), params, callback);
        // The token is saved and the headers are rebuilt before /user is called, so that call
        // carries the new token.
        HttpClientManager.saveLogin(app, new JSONObject(await()).getString("token"), phone);
        HttpClientManager.refreshHeaders(app);
        XUser user = new XUser(new JSONObject(get("/user", "userid", "")).getJSONObject("user"));
        SharedPrefsUtil.saveObject(app, user);
        return user;
    }

    @After
    public void stop() {
        System.clearProperty(ServerApi.SERVER_URL_PROPERTY);
        server.stop();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1000 rounds of about 5 ms each, roughly five seconds, without failing.
        // Callers check the condition afterwards, and await then returns null.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Runs the tasks queued on the main looper, so callbacks and UI updates posted there
            // take effect between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    protected String await() throws InterruptedException {
        waitFor(() -> result != null);
        // Clearing result after reading it makes the next request start from null.
        String r = result;
        result = null;
        return r;
    }

    protected String get(String path, String key, String value) throws InterruptedException {
        HttpClientManager.getClient().get(app, ApiRequestParams.apiUrl(path),
                HttpClientManager.newRequestWithParam(key, value), callback);
        return await();
    }

    protected String post(String path, HttpRequest.RequestParams params) throws InterruptedException {
        HttpClientManager.getClient().post(app, ApiRequestParams.apiUrl(path), params, callback);
        return await();
    }

    /** The row of a list (built by the list's own adapter) whose texts hold the given text, or null. */
    protected static View row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A new view is built for each position with no convertView, so the row returned is
            // not one attached to the list.
            View v = adapter.getView(i, null, list);
            if (v != null && contains(v, text)) return v;
        }
        return null;
    }

    private static boolean contains(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        // Searches depth-first through nested ViewGroups and stops at the first TextView whose
        // text contains the string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
