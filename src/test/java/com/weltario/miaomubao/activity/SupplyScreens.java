/*
 * Gives the supply screen tests one shared harness. The constructor starts a StandInServer, points
 * ServerApi at it through a system property and initialises HttpClientManager on the Robolectric
 * application. stop undoes both the property and the server, so each test builds one in setup and
 * stops it in teardown. login and publish go through the same HTTP client the screens use, and
 * every reply is awaited by waitFor, which runs the main looper until a condition holds. The
 * static helpers open, click and text drive activities and then idle the looper, so posted work
 * has run before the test looks.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.standin.StandInServer;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Shared steps of the supply and QR screen tests: the stand-in server, a signed-in user, waiting for replies. */
final class SupplyScreens {

    /**
     * Every request in the test goes to this server, and its url also builds the media links that
     * publish sends.
     */
    final StandInServer server;
    final Application app;
    /**
     * Set by login to the user signed in last; a second login replaces it.
     */
    XUser me;

    SupplyScreens() throws Exception {
        server = new StandInServer().start(0);
        com.weltario.miaomubao.net.cache.LRU.clearAll(); // cached replies outlive Robolectric's per-test app; a port may come again
        // Set only after the server has started, because url() is read here; stop clears it again.
        System.setProperty(ServerApi.SERVER_URL_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        HttpClientManager.init(app);
    }

    void stop() {
        // Cleared as well as the server stopped, so a later test reads only the URL its own
        // constructor sets.
        System.clearProperty(ServerApi.SERVER_URL_PROPERTY);
        server.stop();
    }

    /** Signs in by SMS code, as the login screen does, and keeps the user where the screens read it. */
    XUser login(String phone) throws Exception {
        HttpRequest client = HttpClientManager.getClient();
        // The first call asks the server for a code; the second signs in with the code
        // server.smsCode returns for the same phone.
        call(client, "/sms/login/code", HttpClientManager.newRequestWithParam("moblie", phone));
        JSONObject r = call(client, "/sms/login",
                HttpClientManager.newRequest().put("moblie", phone).put("code", server.smsCode(phone)));
        // The token is saved before refreshHeaders runs, and both come before the /user request
        // below, so that request goes out after the new login is in place.
        HttpClientManager.saveLogin(app, r.getString("token"), phone);
        HttpClientManager.refreshHeaders(app);
        // A one-slot array is a holder the anonymous callback can write into; null means no reply
        // yet.
        final String[] body = new String[1];
        client.get(app, ApiRequestParams.apiUrl("/user"), null, reply(body));
        waitFor(() -> body[0] != null);
        // A failed request gives a body with no "user" key, so this line throws JSONException
        // instead of building a user.
        me = new XUser(new JSONObject(body[0]).getJSONObject("user"));
        SharedPrefsUtil.saveObject(app, me);
        return me;
    }

    /** A supply of mine, published as the publish screen sends it (one uploaded photo already on the server). */
    JSONObject publish(String plantName, String unit, int quantity, int priceCents, int plantState) throws Exception {
        // One media entry of type 1, whose url points at the server's uploads path.
        org.json.JSONArray media = new org.json.JSONArray().put(new JSONObject().put("url", server.url() + "/uploads/p.jpg").put("type", 1));
        return call(HttpClientManager.getClient(), "/supply/incomplete/create",
                ApiRequestParams.supplyCreateBasicParams(0, plantName, unit, String.valueOf(quantity), priceCents,
                        "江苏省", "南京市", "江宁区", 0, 0, 150, 0, plantState, "", "210000", media));
    }

    JSONObject call(String path, HttpRequest.RequestParams params) throws Exception {
        return call(HttpClientManager.getClient(), path, params);
    }

    private JSONObject call(HttpRequest client, String path, HttpRequest.RequestParams params) throws Exception {
        final String[] body = new String[1];
        client.post(app, ApiRequestParams.apiUrl(path), params, reply(body));
        waitFor(() -> body[0] != null);
        return new JSONObject(body[0]);
    }

    private static EmptyCallback reply(final String[] body) {
        return new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                body[0] = response;
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // A failure still fills the holder, so waitFor ends and the caller parses
                // {"failed":code}; a caller that then reads "token" or "sid" fails with a
                // JSONException rather than a timeout.
                body[0] = "{\"failed\":" + statusCode + "}";
            }
        };
    }

    /** Runs the main looper until the condition holds (replies and decodes arrive from other threads). */
    static void waitFor(BooleanSupplier condition) {
        // 2500 rounds with a 4 ms sleep each come to about 10 s, plus the time each idle takes;
        // the loop stops as soon as the condition holds.
        for (int i = 0; i < 2500 && !condition.getAsBoolean(); i++) { // about 10 s: a first, cold run decodes and answers slower
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle after the loop runs work queued during the final sleep before the
        // condition decides the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume; the idle after it runs what
        // those steps posted to the main looper.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        // Casts without a check, so the id must name a TextView or one of its subclasses.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        // Reads Robolectric's record of the latest toast, so it can still return a toast from an
        // earlier step.
        return ShadowToast.getTextOfLatestToast();
    }
}
