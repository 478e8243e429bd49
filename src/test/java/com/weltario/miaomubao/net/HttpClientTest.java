/*
 * Exercises the app's HTTP client layers end to end against a StandInServer started on a free port
 * for each test. start() launches the server, clears the LRU reply cache, points
 * ServerApi.SERVER_URL_PROPERTY at the server's url and initialises HttpClientManager, in that
 * order. stop() clears the property and stops the server. Requests are fired with one of two
 * callbacks that write a single result string. await() pumps the main looper until that string
 * appears, then clears it so the next await starts empty. login() has to run first in any test
 * that needs the token header.
 */
package com.weltario.miaomubao.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.core.HttpCompat;
import com.weltario.miaomubao.net.core.SingleCallback;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.standin.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The app's HTTP client against the stand-in server on 127.0.0.1, reached through the miaomubao.server.url setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientTest {

    /**
     * Every test here logs in with this number, and the server's smsCode lookup is keyed by it.
     */
    private static final String PHONE = "13800000001";

    private StandInServer server;
    private Application app;
    /**
     * A callback sets this to "status body" on success or "failed status message" on failure.
     * await() reads and resets it, so only one request can be outstanding at a time.
     */
    private String result;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port, so url() can differ from test to test.
        server = new StandInServer().start(0);
        com.weltario.miaomubao.net.cache.LRU.clearAll(); // cached replies outlive Robolectric's per-test app; a port may come again
        // This has to follow start(0) because the url contains the port just chosen. stop() clears
        // the property so it does not reach the next test.
        System.setProperty(ServerApi.SERVER_URL_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        HttpClientManager.init(app);
    }

    @After
    public void stop() {
        System.clearProperty(ServerApi.SERVER_URL_PROPERTY);
        server.stop();
    }

    /**
     * Parses a reply body and turns a parse failure into an AssertionError that carries the body,
     * so the failing test shows what came back.
     */
    private static JSONObject json(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new AssertionError(body, e);
        }
    }

    /** Waits for a callback, running the main looper the client posts its callbacks to. */
    private String await() throws InterruptedException {
        // Up to 1000 rounds, each idling the main looper and sleeping 5 ms, which is roughly five
        // seconds plus idle time. The loop stops as soon as a callback has set result, and null
        // comes back if none fires in time.
        for (int i = 0; i < 1000 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        String r = result;
        // Cleared so that a later await cannot return this same answer again.
        result = null;
        return r;
    }

    /**
     * Callback for HttpRequest calls. Both outcomes write result in the format that await() hands
     * back.
     */
    private final EmptyCallback callback = new EmptyCallback() {
        @Override
        public void onSuccess(int statusCode, String response) {
            result = statusCode + " " + response;
        }

        @Override
        public void onFailure(int statusCode, String message) {
            result = "failed " + statusCode + " " + message;
        }
    };

    /**
     * Same two formats as callback, for the HttpCompat path reached through MyHTTP.
     */
    private final SingleCallback compatCallback = new SingleCallback() {
        @Override
        public void onSuccess(int statusCode, String response) {
            result = statusCode + " " + response;
        }

        @Override
        public void onFailure(int statusCode, String message) {
            result = "failed " + statusCode + " " + message;
        }
    };

    /**
     * Drops everything up to the first space. For example, "200 {\"token\":\"t\"}" gives
     * "{\"token\":\"t\"}". Applied twice to "failed 400 {...}", it strips both "failed" and "400".
     */
    private static String body(String result) {
        return result.substring(result.indexOf(' ') + 1);
    }

    /** Logs in by SMS code as the login screen does, through getClient(), and stores the token. */
    private void login() throws Exception {
        HttpRequest client = HttpClientManager.getClient();
        // Drops any token header left from an earlier login, so the two SMS calls go out without
        // one.
        client.removeHeader("X-Miao-Token");
        client.post(app, ApiRequestParams.apiUrl("/sms/login/code"), HttpClientManager.newRequestWithParam("moblie", PHONE), callback);
        assertTrue(await().startsWith("200 "));
        // The code is read back from the server, which records the code it issued for PHONE, so
        // the login call carries a valid one.
        HttpRequest.RequestParams params = HttpClientManager.newRequest().put("moblie", PHONE).put("code", server.smsCode(PHONE));
        client.post(app, ApiRequestParams.apiUrl("/sms/login"), params, callback);
        String token = json(body(await())).optString("token");
        assertTrue(token.length() > 0);
        // saveLogin stores the token, and refreshHeaders then applies it to the client, so later
        // getClient() requests carry it.
        HttpClientManager.saveLogin(app, token, PHONE);
        HttpClientManager.refreshHeaders(app);
    }

    @Test
    public void getClientRequestsReachTheServer_theTokenIsSent_theCallbackGetsTheUserAndTheServerTime() throws Exception {
        login();
        // Two seconds of slack on each side allow for request time; the server date has to fall
        // inside that window.
        long before = System.currentTimeMillis() - 2000;
        HttpClientManager.getClient().get(app, ApiRequestParams.apiUrl("/user"), null, callback);
        String r = await();
        assertTrue(r, r.startsWith("200 "));
        assertEquals(PHONE, json(body(r)).getJSONObject("user").getString("telephone"));
        long serverTime = HttpClientManager.getServerDate().getTime();
        assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis() + 2000);
    }

    @Test
    public void serverApiParamsThroughMyHttpArePostedAndAnswered() throws Exception {
        login();
        MyHTTP.getHttpCompat().postForm(app, ServerApi.getUrl("/discover/followed/create"),
                ServerApi.watchUserOrNot("kefu"), compatCallback);
        assertEquals("OK", json(body(await())).getString("message"));
    }

    @Test
    public void aNon2xxWithAnErrorBodyReachesTheFailureCallbackWithItsText() throws Exception {
        HttpRequest.RequestParams params = HttpClientManager.newRequest().put("moblie", PHONE).put("passwd", "wrong");
        HttpClientManager.getClient().post(app, ApiRequestParams.apiUrl("/login"), params, callback);
        String r = await();
        assertTrue(r, r.startsWith("failed 400 "));
        // The failure message is itself "400 {...}" inside result, so body is applied twice to
        // reach the JSON.
        assertEquals("Bad Request (手机号或密码错误)", json(body(body(r))).getString("error"));
        // The test expects the client to show the text inside the parentheses of the error as a
        // toast.
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEnabledCollectingCallbackGetsTheLastAnswerForTheUrlBeforeTheFreshOne() throws Exception {
        final StringBuilder cached = new StringBuilder();
        CollectingCallback<String> collecting = new CollectingCallback<String>() {
            @Override
            public void onMessage(String msg) {
                cached.append(msg);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                result = statusCode + " " + response;
            }

            @Override
            public void onFailure(int statusCode, String message) {
                result = "failed " + statusCode + " " + message;
            }
        };
        String url = ApiRequestParams.apiUrl("/banners/home");
        HttpClientManager.getClient().get(app, url, ApiRequestParams.tagParams("homepage"), collecting);
        String first = body(await());
        // Nothing is cached for this url before the first answer, so onMessage has not been called
        // yet.
        assertEquals("", cached.toString());
        HttpClientManager.getClient().get(app, url, ApiRequestParams.tagParams("homepage"), collecting);
        // Checked straight after get() returns and before await() pumps the looper: the previous
        // body for the same url has already reached onMessage at that point, ahead of the fresh
        // reply.
        assertEquals(first, cached.toString());
        assertTrue(await().startsWith("200 "));
    }

    @Test
    public void a403ClearsTheLoginAndOpensTheLoginScreen() throws Exception {
        login();
        // A token the server never issued makes the next authorised call answer 403.
        HttpClientManager.saveLogin(app, "stale", PHONE);
        HttpClientManager.refreshHeaders(app);
        HttpClientManager.getClient().get(app, ApiRequestParams.apiUrl("/user"), null, callback);
        assertTrue(await().startsWith("failed 403 "));
        // The test expects a 403 to clear the token in three places: the AppConstants slot, the
        // USER_HEADER_FILE preferences and the header on the MyHTTP client.
        assertTrue(TextUtils.isEmpty(AppConstants.sessionToken[0]));
        assertNull(app.getSharedPreferences("USER_HEADER_FILE", Context.MODE_PRIVATE).getString("X-Miao-Token", null));
        assertNull(MyHTTP.getHttpCompat().getHeader("X-Miao-Token"));
        // The test also expects the 403 to start LoginActivity, which is checked by class name.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.weltario.miaomubao.activity.LoginActivity", next.getComponent().getClassName());
    }

    @Test
    public void aFileIsUploadedAsMultipartAndServedBackFromTheReturnedUrl() throws Exception {
        login();
        File file = File.createTempFile("photo", ".jpg");
        // These bytes are compared byte for byte after the download, so any change made by the
        // multipart encoding or by the server fails the test.
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 0, 4, (byte) 0xff, (byte) 0xd9};
        Files.write(file.toPath(), bytes);
        HttpCompat.ParamsCompat params = ServerApi.uploadFile(file);
        MyHTTP.getHttpCompat().postForm(app, ServerApi.getUrl("/user/image/upload"), params, compatCallback);
        String image = json(body(await())).getString("image");
        // The returned url has to point at this server's uploads path, so it can be fetched
        // directly with URL.openStream.
        assertTrue(image, image.startsWith(server.url() + "/uploads/"));
        try (InputStream in = new URL(image).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
