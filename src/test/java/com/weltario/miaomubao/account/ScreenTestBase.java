/*
 * Shared helpers for the account and Me screen tests. Each test gets its own server on a free
 * port, the app is pointed at it through a system property, and screens run under Robolectric on
 * the paused main looper. Server replies come back as tasks on that looper. So the helpers that
 * act on views idle it, and waitFor keeps idling and polling until a condition holds or about ten
 * seconds pass. call and register talk to the server directly, bypassing the app.
 */
package com.weltario.miaomubao.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.standin.ServerCalls;
import com.weltario.miaomubao.standin.StandInServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account and Me screens against the stand-in server: open, type, click, wait for the answer. */
abstract class ScreenTestBase {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and url() then carries the real one.
        server = new StandInServer().start(0);
        com.weltario.miaomubao.net.cache.LRU.clearAll(); // cached replies outlive Robolectric's per-test app; a port may come again
        System.setProperty(ServerApi.SERVER_URL_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // Cleared so that a later test cannot reach this stopped server's address.
        System.clearProperty(ServerApi.SERVER_URL_PROPERTY);
        server.stop();
    }

    protected <A extends Activity> A open(Class<A> cls) {
        return open(cls, new Intent(app, cls));
    }

    protected <A extends Activity> A open(Class<A> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, then idle runs
        // whatever those steps posted.
        A a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Opens the screen the given one started last, as the user would see it next. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A next(Activity from, Class<A> expected) {
        Intent intent = nextIntent(from);
        // Compares the started component's class name, so opening a wrong screen fails with both
        // names.
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("opened " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        // Reopens the screen with the started Intent, so its extras reach the new screen.
        return open(expected, intent);
    }

    protected Intent nextIntent(Activity from) {
        // A one-element array lets the lambda hand back what it took. getNextStartedActivity
        // removes the Intent it returns, so it must be kept on the first hit.
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(found[0]);
        return found[0];
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds (server answers come back on it). */
    protected static void waitFor(BooleanSupplier condition) {
        // 400 rounds with a 25 ms sleep each give about ten seconds, plus the time spent idling.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void tick(Activity a, int id) {
        ((CheckBox) a.findViewById(id)).setChecked(true);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Click handlers often post work, and idling runs it before the test looks at the result.
        idle();
    }

    protected static String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        // null when no toast has been shown yet.
        return t == null ? null : t.toString();
    }

    protected void waitForToast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    /** The token the app keeps after a login. */
    protected String savedToken() {
        // Returns "" when no login has been saved.
        return app.getSharedPreferences("USER_HEADER_FILE", 0).getString("X-Miao-Token", "");
    }

    /** A call straight to the stand-in server, to set up or check what it stores. */
    protected JsonObject call(String token, String path, String... kv) throws Exception {
        String body = ServerCalls.post(server, token, path, kv).body();
        // An empty reply becomes an empty JsonObject, so has() checks return false instead of the
        // parser failing.
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    /** Registers a user with a password on the server and returns its token. */
    protected String register(String phone, String password, String nickname) throws Exception {
        // The first call makes the server issue an SMS code, which is read back for the second
        // call.
        call(null, "/register", "moblie", phone);
        return call(null, "/register/user", "moblie", phone, "code", server.smsCode(phone),
                "passwd", password, "nickname", nickname).get("token").getAsString();
    }

    /** The app is logged in as this user, as a login screen leaves it. */
    protected void loggedInAs(String token, String phone) {
        // Saves the login, then refreshes the headers so later requests carry the token.
        HttpClientManager.saveLogin(app, token, phone);
        HttpClientManager.refreshHeaders(app);
    }
}
