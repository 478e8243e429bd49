package com.weltario.miaomubao.frame.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.google.gson.JsonObject;
import com.weltario.components.DuPointer;
import com.google.gson.JsonParser;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.MainActivity;
import com.weltario.miaomubao.net.MyHTTP;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.standin.ServerCalls;
import com.weltario.miaomubao.standin.StandInServer;

import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push registration of the logged-in user and the unread counters, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PushAndCountsTest {

    private StandInServer server;
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new StandInServer().start(0);
        com.weltario.miaomubao.net.cache.LRU.clearAll(); // cached replies outlive Robolectric's per-test app; a port may come again
        System.setProperty("miaomubao.server.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("miaomubao.server.url");
    }

    /**
     * Posts the key/value pairs to the path, with the token or without one when it is null, and
     * parses the reply body as a JSON object.
     */
    private JsonObject call(String token, String path, String... kv) throws Exception {
        return JsonParser.parseString(ServerCalls.post(server, token, path, kv).body()).getAsJsonObject();
    }

    /** Logs in by SMS code at the server; returns the token. */
    private String logIn(String phone) throws Exception {
        call(null, "/sms/login/code", "moblie", phone);
        return call(null, "/sms/login", "moblie", phone, "code", server.smsCode(phone)).get("token").getAsString();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        await(done, 500);
    }

    private static void await(Callable<Boolean> done, int rounds) throws Exception {
        // Polls for at most rounds times 10 ms, idling the main looper each round so that posted
        // callbacks run. It returns without failing if the condition never holds, so callers
        // assert afterwards. For example, 500 rounds is about five seconds.
        for (int i = 0; i < rounds && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aMessageFromAnotherUserLightsTheCounterTheScreensRead() throws Exception {
        String me = logIn("13900000011");
        String myId = call(me, "/user").getAsJsonObject("user").get("userid").getAsString();
        // Another user sends the message before the app takes the recipient's token.
        call(logIn("13900000012"), "/inbox/create", "to_userid", myId, "content", "还有货吗");
        MyHTTP.updateTokenAndAccount(app, me, "13900000011");

        // As a fresh process: the counter keeps its listeners and counts in statics, and earlier tests' screens
        // (a message tab that reads the count) would still hear and change it.
        UserCountManager counts = UserCountManager.getInstance().init(app);
        counts.clearListeners();
        counts.saveCount("inbox_count", 0);
        counts.saveCount("quote_count", 0);
        final boolean[] heard = {false};
        counts.addListener(() -> heard[0] = true);
        // loadMessage fetches the counts from the server, and the listener is heard once they
        // arrive.
        LoadUserCount.loadMessage();
        await(() -> heard[0] && UserCountManager.getInstance().getCount("inbox_count") == 1);
        assertTrue(heard[0]);

        assertEquals(1, UserCountManager.getInstance().getCount("inbox_count"));
        // Only the inbox counter took the message, and the quote counter stays at 0.
        assertEquals(0, UserCountManager.getInstance().getCount("quote_count"));
    }

    @Test
    public void bindingTheUserRegistersThisDeviceWithTheServerOnlyWhenTheServerAccepts() throws Exception {
        String token = logIn("13900000013");
        String userId = call(token, "/user").getAsJsonObject("user").get("userid").getAsString();
        MyHTTP.updateTokenAndAccount(app, token, "13900000013");
        app.initCloudPush(app); // as MyApp does at start when notifications are on
        // The device id arrives asynchronously after push starts, so the test waits for it.
        await(() -> PushServiceFactory.getCloudPushService().getDeviceId() != null);
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        // PUSH_INFO preferences, keyed by device id, hold a value starting with the bound user's
        // id once the server has accepted the binding.
        SharedPreferences pushInfo = app.getSharedPreferences("PUSH_INFO", 0);

        server.stop(); // the device can't be created: nothing is marked, so the next bind tries again
        PushBindUser.getInstance().bind(app, userId);
        // A condition that never holds makes this a plain wait of 50 rounds, about half a second,
        // for the failed bind to finish.
        await(() -> false, 50);
        assertNull(pushInfo.getString(deviceId, null));

        // The server restarts on the same port read back from the property, so the app's address
        // still holds. The user then logs in again and the app's token is replaced before the
        // second bind.
        server = new StandInServer().start(java.net.URI.create(System.getProperty("miaomubao.server.url")).getPort());
        MyHTTP.updateTokenAndAccount(app, logIn("13900000013"), "13900000013");
        PushBindUser.getInstance().bind(app, userId);
        await(() -> pushInfo.getString(deviceId, null) != null);
        assertTrue(pushInfo.getString(deviceId, "").startsWith(userId));
    }

    /** Logs this user in with a nickname (so no profile prompt opens), counters zeroed as on a fresh install; counts the count answers heard. */
    private int[] loggedInWithFreshCounts(String phone) throws Exception {
        String token = logIn(phone);
        call(token, "/user/update", "nickname", "苗友");
        MyHTTP.updateTokenAndAccount(app, token, phone);
        // The token is also placed in AppConstants.sessionToken.
        com.weltario.miaomubao.pub.AppConstants.sessionToken[0] = token;
        UserCountManager counts = UserCountManager.getInstance().init(app);
        counts.clearListeners();
        // Zeroes every counter listed in countKeys, as on a fresh install.
        for (String key : UserCountManager.countKeys) counts.saveCount(key, 0);
        int[] answers = {0};
        // Each count answer increments answers[0]. The returned array lets the test see how many
        // have come.
        counts.addListener(() -> answers[0]++);
        return answers;
    }

    @Test
    public void theMessageBadgeShowsTheTrueCountAfterSeveralResumes() throws Exception {
        String stranger = logIn("13900000015");
        String me = logIn("13900000014");
        String myId = call(me, "/user").getAsJsonObject("user").get("userid").getAsString();
        // Two messages from another user, so the badge should read 2.
        call(stranger, "/inbox/create", "to_userid", myId, "wmsg", "还有货吗", "type", "1");
        call(stranger, "/inbox/create", "to_userid", myId, "wmsg", "在吗", "type", "1");
        int[] answers = loggedInWithFreshCounts("13900000014");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Opens the second tab before the resumes.
        main.get().findViewById(R.id.tab2).performClick();
        // Each round waits for one more count answer than before it. The first round needs no
        // pause, since setup already resumed the screen. After three answers the badge must still
        // read 2, not a sum of the answers such as 6.
        for (int resume = 1; resume <= 3; resume++) {
            int heard = answers[0];
            if (resume > 1) main.pause().resume();
            await(() -> answers[0] > heard);
        }
        DuPointer badge = main.get().findViewById(R.id.dp_has_new);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText());
    }

    @Test
    public void theHomeTilesDotShowsWithTheFirstCountAnswer() throws Exception {
        String buyer = logIn("13900000016");
        // Another user creates a project with a purchase line, which the logged-in user's first
        // count answer should show as the home dot.
        String pid = call(buyer, "/purchase/project/create", "name", "绿化").get("pid").getAsString();
        call(buyer, "/purchase/incomplete/create", "pid", pid, "plantid", "1", "quantity", "10");
        int[] answers = loggedInWithFreshCounts("13900000017");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the first count answer only; the dot must be visible by then.
        await(() -> answers[0] > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.dp_has_purchase).getVisibility());
    }
}
