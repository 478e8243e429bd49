/*
 * Runs the launch path and the main shell against a server started for each test on a free port,
 * whose URL the app reads from a system property. The tests set up state as a returning user would
 * have it: consent stored under CONFORMANCE, and an SMS login token in the app's prefs and in
 * AppConstants.sessionToken. They then build activities with Robolectric, drain the main looper,
 * and follow the started intents screen by screen, since Robolectric only records them. waitFor
 * polls with real sleeps because much of the work runs on background threads that draining the
 * looper alone does not advance.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.PlantTypesBean;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.beans.XConfig;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.db.PlantDatabaseOperatorTest;
import com.weltario.miaomubao.models.XUserInfo;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.standin.ServerCalls;
import com.weltario.miaomubao.standin.StandInServer;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start-up and the main shell, as the user reaches them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Started before and stopped after every test.
     */
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port.
        server = new StandInServer().start(0);
        com.weltario.miaomubao.net.cache.LRU.clearAll(); // cached replies outlive Robolectric's per-test app; a port may come again
        // Set before any activity is built, so every app request in the test goes to this server.
        System.setProperty(ServerApi.SERVER_URL_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that nothing after this test reaches a stopped server.
        System.clearProperty(ServerApi.SERVER_URL_PROPERTY);
    }

    private static void idle() {
        // Two seconds of looper time lets delayed posts run without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static <T extends Activity> T start(Class<T> cls) {
        // setup takes the activity through create, start and resume, then the looper is drained.
        T a = Robolectric.buildActivity(cls).setup().get();
        idle();
        return a;
    }

    private static Class<?> next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Null when the activity started nothing.
        return i == null ? null : classOf(i);
    }

    private static Class<?> classOf(Intent i) {
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An intent naming an unknown class fails the test rather than erroring.
            throw new AssertionError(e);
        }
    }

    /** Logs in at the server as a user would by SMS code and keeps the token where the app keeps it. */
    private String logIn(String phone) throws Exception {
        // The parameter name moblie is the one the server reads, used as it stands; the server
        // then reports the code it sent.
        call(null, "/sms/login/code", "moblie", phone);
        String token = com.google.gson.JsonParser.parseString(
                call(null, "/sms/login", "moblie", phone, "code", server.smsCode(phone))).getAsJsonObject()
                .get("token").getAsString();
        // The token goes into both the prefs key the app reads at start and the in-memory slot, so
        // freshly started code and already running code both see the login.
        app.getSharedPreferences("USER_HEADER_FILE", 0).edit().putString("X-Miao-Token", token).commit();
        com.weltario.miaomubao.pub.AppConstants.sessionToken[0] = token;
        return token;
    }

    private String call(String token, String path, String... kv) throws Exception {
        return ServerCalls.post(server, token, path, kv).body();
    }

    private void agreedToPrivacy() {
        // Consent is recorded against the current versionCode, written as a string.
        int code = com.weltario.miaomubao.utils.ToastUtils.getPackageInfo(app).versionCode;
        app.getSharedPreferences("CONFORMANCE", 0).edit().putString("isPrivacyAgree", "" + code).commit();
    }

    @Test
    public void firstLaunchAsksForConsentThenTheGuideLeadsToLogIn() {
        SplashActivity splash = start(SplashActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first launch opens the consent dialog before anything else.
        assertEquals("隐私政策", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        dialog.findViewById(R.id.tv_dialog_submit).performClick();
        idle();
        // Accepting consent on a first launch leads to the guide.
        assertEquals(GuideActivity.class, next(splash));
        // Accepting also stores isNotification as true.
        assertTrue(app.getSharedPreferences("CONFORMANCE", 0).getBoolean("isNotification", false));

        GuideActivity guide = start(GuideActivity.class);
        guide.findViewById(R.id.iv_start).performClick();
        assertEquals(StartActivity.class, next(guide));
        StartActivity startScreen = start(StartActivity.class);
        startScreen.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class, next(startScreen));

        // the guide shows once: the next launch goes to the start screen
        assertEquals(StartActivity.class, next(start(SplashActivity.class)));
    }

    @Test
    public void decliningConsentClosesTheApp() {
        SplashActivity splash = start(SplashActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel).performClick();
        idle();
        // Declining finishes the splash and starts no screen at all.
        assertTrue(splash.isFinishing());
        assertNull(next(splash));
    }

    @Test
    public void aLoggedInLaunchOpensTheMainScreenWithTheUsersData() throws Exception {
        agreedToPrivacy();
        logIn("13900000001");
        // With consent and a token stored, the splash goes straight to the main screen.
        assertEquals(MainActivity.class, next(start(SplashActivity.class)));

        MainActivity main = start(MainActivity.class);
        XUser user = new XUser();
        // the main screen fetches the user and saves it on a background thread
        waitFor(() -> {
            // Each poll reloads the user from prefs; a telephone means the background save has
            // landed.
            SharedPrefsUtil.loadObject(main, user);
            return user.getTelephone() != null;
        });
        assertEquals("13900000001", user.getTelephone());

        // A single back press only shows the warning toast; the activity stays.
        main.onBackPressed();
        assertEquals(main.getString(R.string.double_click_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void theMainScreenSyncsThePlantDictionaryWhichTheHomeSearchLists() throws Exception {
        PlantDatabaseOperatorTest.withoutPlant(7);
        agreedToPrivacy();
        logIn("13900000003");
        MainActivity main = start(MainActivity.class);
        SharedPreferences prefs = main.getSharedPreferences("LAST_PLANT_ID", Context.MODE_PRIVATE);
        // Polls until the stored last plant id exceeds AppConstants.code, which shows the sync has
        // written it.
        waitFor(() -> prefs.getInt("LAST_PLANT_ID", 0) > AppConstants.code);
        assertEquals(12868 + 18, prefs.getInt("LAST_PLANT_ID", 0));

        SearchAtIndexActivity search = start(SearchAtIndexActivity.class);
        ((EditText) search.findViewById(R.id.actionbar_et_title)).setText("郁金");
        ListView list = search.findViewById(R.id.lv_search);
        // The wait needs more than one row, because item 1 is the entry checked.
        waitFor(() -> list.getAdapter().getCount() > 1);
        assertEquals("郁金香", ((SearchPlant) list.getAdapter().getItem(1)).getName());

        // home -> 分类: the categories come from the server
        PlantTypeActivity types = start(PlantTypeActivity.class);
        GridView grid = types.findViewById(R.id.ngv_types);
        // The category grid fills from the server's reply, so it is polled until it holds four.
        waitFor(() -> grid.getAdapter().getCount() == 4);
        assertEquals("乔木", ((PlantTypesBean) grid.getAdapter().getItem(0)).getPlant_type());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of draining the main looper and sleeping 5 ms, about five seconds. On
        // timeout it returns quietly, so the assertion that follows is what fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void theWorkbenchTabFirstAsksForARoleAndThenOpensItsPage() throws Exception {
        agreedToPrivacy();
        logIn("13900000002");
        MainActivity main = start(MainActivity.class);
        // With no role chosen yet, the workbench tab opens ChooseBusinessActivity instead of its
        // page.
        main.findViewById(R.id.tab5).performClick();
        assertEquals(ChooseBusinessActivity.class, next(main));
        start(ChooseBusinessActivity.class).findViewById(R.id.Rl_sell).performClick();
        idle();
        // After the choice, the original main screen shows the workbench tab selected.
        assertTrue(main.findViewById(R.id.tab5).isSelected());
        XConfig config = new XConfig();
        SharedPrefsUtil.loadObject(main, config);
        // Choosing Rl_sell stores business role 2 in the saved XConfig.
        assertEquals(2, config.getBusinessRole());
    }

    @Test
    public void theProfilePromptDoesNotComeBackOnceTheNicknameIsCompleted() throws Exception {
        agreedToPrivacy();
        String token = logIn("13900000004"); // a new number: no nickname yet
        String userId = com.google.gson.JsonParser.parseString(call(token, "/user")).getAsJsonObject()
                .getAsJsonObject("user").get("userid").getAsString();
        MainActivity main = start(MainActivity.class);
        Class<?>[] opened = {null};
        // The prompt is started asynchronously, so the test polls; opened is an array so the
        // lambda can assign to it.
        waitFor(() -> (opened[0] = nextScreen(main)) != null);
        assertEquals(CompleteAccountActivity.class, opened[0]);

        CompleteAccountActivity complete = start(CompleteAccountActivity.class);
        XUserInfo info = new XUserInfo();
        waitFor(() -> {
            SharedPrefsUtil.loadObject(complete, info); // the screen's own load of the user's info
            return info.getTelephone() != null;
        });
        ((EditText) complete.findViewById(R.id.et_complete_nickname)).setText("老苗");
        complete.findViewById(R.id.btn_complete_next).performClick();
        assertEquals(MainActivity.class, next(complete));
        // Waits until the server's users records contain the new nickname.
        waitFor(() -> server.records("users").toString().contains("老苗"));

        // the profile check writes the version code it checked here: zeroed, its write shows the check has run
        SharedPreferences checked = app.getSharedPreferences(userId, 0);
        checked.edit().putInt("USER_CHECK_INFO_CODE", 0).commit();
        MainActivity again = start(MainActivity.class);
        waitFor(() -> checked.getInt("USER_CHECK_INFO_CODE", 0) > 0);
        // A real wait of 3.5 seconds followed by idle gives any delayed prompt time to be started
        // before the check.
        Thread.sleep(3500);
        idle();
        // Neither CompleteAccountActivity nor any other screen is opened once the nickname exists.
        assertNull(nextScreen(again));
    }

    /** The next screen the activity started, past the permission requests it made. */
    private static Class<?> nextScreen(Activity a) {
        // Intents without a component, such as the permission requests, are skipped; the first
        // intent that names a class is returned.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) return classOf(i);
        }
        return null;
    }
}
