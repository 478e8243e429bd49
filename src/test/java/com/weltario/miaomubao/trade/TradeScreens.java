/*
 * Base class for the trade screen tests. Before each test it starts a StandInServer, points the
 * app at it through a system property and resets the process-wide database helpers; after each
 * test it stops the server. A test signs a user in through the server's SMS login (token, signIn)
 * and opens screens with open or next, which keep each ActivityController so that backTo can drive
 * that screen's lifecycle later. The screens are driven by clicks, or by touch events sent through
 * the window, and each helper then idles the main looper. waitFor and settle let replies that come
 * in while the test sleeps reach the screen before the test asserts.
 */
package com.weltario.miaomubao.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.db.AreaDatabase;
import com.weltario.miaomubao.utils.AssetsDatabaseManager;
import com.weltario.miaomubao.standin.ServerCalls;
import com.weltario.miaomubao.standin.StandInServer;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the purchase/quote and entrust/payment screen tests share: the stand-in server, a signed-in user, waiting for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class TradeScreens {

    protected StandInServer server;
    protected Application app;
    /** The signed-in user's token, for checking what the server stored. */
    protected String myToken;
    private final HttpClient http = HttpClient.newHttpClient();

    @Before
    public void startServer() throws Exception {
        server = new StandInServer().start(0);
        com.weltario.miaomubao.net.cache.LRU.clearAll(); // cached replies outlive Robolectric's per-test app; a port may come again
        // Set again for every test, because each test's server has its own url.
        System.setProperty("miaomubao.server.url", server.url());
        app = RuntimeEnvironment.getApplication();
        // The region database helpers are process-wide singletons; each test has a fresh app. What the old
        // manager opened is closed first, or PlantDatabaseOperator keeps an open handle no manager knows of.
        AssetsDatabaseManager.getManager().closeDatabase("plant_type.db");
        // Nulling the static field lets the following init bind a new manager to this test's app,
        // instead of keeping the manager of an earlier test's app.
        ReflectionHelpers.setStaticField(AssetsDatabaseManager.class, "manager", null);
        AssetsDatabaseManager.init(app);
        // Cleared likewise, so the AreaDatabase instance of an earlier test's app is not reused.
        ReflectionHelpers.setStaticField(AreaDatabase.class, "instance", null);
    }

    @After
    public void stopServer() {
        // JUnit runs @After even when the test fails, so every test's server is stopped before the
        // next test starts its own.
        server.stop();
    }

    /** A server call as another client would make it (another user's side of a deal). */
    protected JsonObject call(String token, String path, String... kv) throws Exception {
        // kv holds names and values in turn. An empty body gives null. Any other body must be one
        // JSON object, or Gson throws.
        String body = ServerCalls.post(server, token, path, kv).body();
        return body.isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject();
    }

    protected String token(String phone) throws Exception {
        // Two calls in this order: the first has the server issue a login code for the phone, and
        // the second logs in with the code read back through server.smsCode. The returned value is
        // the reply's token field.
        call(null, "/sms/login/code", "moblie", phone);
        return call(null, "/sms/login", "moblie", phone, "code", server.smsCode(phone)).get("token").getAsString();
    }

    /** Signs the app's user in as the login screen leaves it: token and account saved, the user record stored. */
    protected XUser signIn(String phone) throws Exception {
        // myToken is set here so that tests can compare it with what the server stored for this
        // user.
        String token = myToken = token(phone);
        // The Gson object is turned into text and parsed again, because XUser's constructor takes
        // an org.json JSONObject.
        XUser user = new XUser(new JSONObject(call(token, "/user").getAsJsonObject("user").toString()));
        HttpClientManager.saveLogin(app, token, phone);
        HttpClientManager.refreshHeaders(app);
        SharedPrefsUtil.saveObject(app, user);
        return user;
    }

    /**
     * Controllers of the screens opened through open, keyed by activity. Entries are never
     * removed. A screen that was not opened this way has no entry, so backTo on it throws
     * NullPointerException.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before the test reads or taps them.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The user comes back to this screen from the one it opened. */
    protected void backTo(Activity activity) {
        // Leaving and coming back in lifecycle order: pause and stop, then restart, start and
        // resume. This way the screen's return callbacks run as they do when the user comes back.
        screens.get(activity).pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The popup the last tap showed (a picker), as the user sees it. */
    protected View popup() {
        // Throws NullPointerException if this app has not shown any popup yet.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    protected <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(app, cls));
    }

    /** Follows the screen the given one started, as the user's tap does. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // can be followed once. The class check fails with both names when the screen is the wrong
        // one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /** Lets the server's reply reach the screen: runs the main looper until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 10 seconds of wall-clock time, about every 20 ms. It idles the main
        // looper before each check so that posted callbacks run, and fails with the given text on
        // timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected void click(Activity a, int id) {
        // Unlike tap, this clicks the view whether or not it is shown, sized or showing anything;
        // only its existence is checked.
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view as a user can: see {@link #tappable}. */
    public static void tap(View v) {
        tappable(v).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's finger taps the middle of the view's part on the screen: a press and a release sent through the window. */
    public static void touch(View v) {
        // tappable runs first for its assertions and for its scroll into view, so the visible rect
        // measured next is where the view now sits.
        tappable(v);
        Rect seen = new Rect();
        v.getGlobalVisibleRect(seen);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share the same down time so that they form one gesture, with the release
            // 50 ms after the press. Each event is recycled after dispatch because obtain takes it
            // from a pool.
            MotionEvent e = MotionEvent.obtain(down, down + 50, action, seen.exactCenterX(), seen.exactCenterY(), 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets every reply still on its way reach the screen (a second load would be back by now). */
    public static void settle() throws InterruptedException {
        // Forty rounds of idling with a 5 ms sleep after each, roughly 200 ms in all.
        for (int i = 0; i < 40; i++, Thread.sleep(5)) shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user swipes a row (its sliding LovelyScroller) from right to left on the screen, and the row slides open. */
    public static void swipeOpen(View row) {
        View root = row.getRootView();
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The drag starts at 80% of the root's width, level with the row's middle, and moves left.
        // For example, on a 480 px wide root it starts at x 384 and releases at x 144.
        drag(root, root.getWidth() * 0.8f, at[1] + row.getHeight() / 2f, -1, 0);
        drawFrames(root);
    }

    /** The screen draws its frames while its rows slide (500 ms): drawing moves each row's Scroller on. */
    public static void drawFrames(View root) {
        // Each round moves the looper's clock on by 16 ms and draws the whole tree into an
        // offscreen bitmap. The rounds run ms = 0 to 592, which is 38 frames and 608 ms of clock,
        // past the 500 ms slide.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int ms = 0; ms <= 600; ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(frame);
        }
    }

    /** The user's finger pulls the list down from near its top, past its refresh trigger. */
    public static void pullDown(ListView list) {
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // Starts 10 px below the list's top edge at its horizontal middle and drags straight down
        // 240 px.
        drag(list.getRootView(), list.getWidth() / 2f, at[1] + 10, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's press at (x, y), moves of 40, 120 and 240 px along (dx, dy), and its release there, sent through the window. */
    private static void drag(View root, float x, float y, int dx, int dy) {
        long down = SystemClock.uptimeMillis();
        int[][] steps = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_MOVE, 240}, {MotionEvent.ACTION_UP, 240}};
        for (int[] step : steps) {
            // Each step's distance is multiplied by the direction: (-1, 0) moves left and (0, 1)
            // moves down. The event times track the distances in ms (0, 40, 120, 240), and the
            // release repeats the last move's point.
            MotionEvent e = MotionEvent.obtain(down, down + step[1], step[0], x + dx * step[1], y + dy * step[1], 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The view, scrolled to as a user would: it shows on the screen, has a size and a word (text or hint) or a picture, or a row holding one. */
    public static View tappable(View v) {
        // The name used in failure messages: the view's resource entry name when it has an id,
        // else its toString.
        String name = v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId());
        // With immediate set to true, the scrolling parents are asked to bring the whole view into
        // sight without animation before the checks run.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        assertTrue(name + " is not shown", onScreen(v) && v.getWidth() > 0 && v.getHeight() > 0);
        assertTrue(name + " shows no word or picture", showsSomething(v));
        return v;
    }

    /** The view shows within the screen, not below its bottom edge. */
    public static boolean onScreen(View v) {
        // getGlobalVisibleRect returns false when no part of the view is visible, for example when
        // it is scrolled past the bottom edge.
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    /**
     * A TextView counts if it has any text or a non-null hint, and an ImageView counts if it has a
     * drawable. Any other group counts when some shown child counts, searched depth first. A plain
     * view that is not a group never counts.
     */
    private static boolean showsSomething(View v) {
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) return false;
        if (v instanceof TextView) return ((TextView) v).getText().length() > 0 || ((TextView) v).getHint() != null;
        if (v instanceof ImageView) return ((ImageView) v).getDrawable() != null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (showsSomething(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /** The user taps the field, seeing what it asks for, and types into it. */
    protected void type(Activity a, int id, String text) {
        // The tap comes first, so the field must pass tappable's checks; its hint lets an empty
        // field pass. The text is then set directly, not typed as key events.
        tap(a, id);
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /** 编辑 in the title bar shows the screen's edit bar, 完成 hides it again. */
    protected void editAndDone(Activity a, int editBar) {
        // The label is read from actionbar_tv_rightest, but the taps go to its container
        // actionbar_fl_rightest.
        assertTrue(a.findViewById(R.id.actionbar_tv_rightest).isShown());
        assertEquals("编辑", text(a, R.id.actionbar_tv_rightest));
        tap(a, R.id.actionbar_fl_rightest);
        assertTrue(a.findViewById(editBar).isShown());
        assertEquals("完成", text(a, R.id.actionbar_tv_rightest));
        tap(a, R.id.actionbar_fl_rightest);
        assertFalse(a.findViewById(editBar).isShown());
        assertEquals("编辑", text(a, R.id.actionbar_tv_rightest));
    }

    /** A photo in the app's cache, as the picture picker hands it back. */
    protected String photo(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 bitmap compressed as a JPEG makes a small but real image file. The try block
            // closes the stream, so the file is complete before its path is returned.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The list's row for the item at position (after its header rows), as the user sees it. */
    protected static View row(ListView list, int position) {
        // Example: with 1 header row and adapter index 3 as the first visible position, item 2 is
        // at index 3, which is child 0. A row that is off screen is built fresh by the adapter and
        // is not attached to the list, so it serves for reading text, but tappable and touch fail
        // on it.
        int at = list.getHeaderViewsCount() + position;
        int child = at - list.getFirstVisiblePosition();
        if (child >= 0 && child < list.getChildCount()) return list.getChildAt(child);
        return list.getAdapter().getView(at, null, list);
    }

    /** The list's item rows, without its header and footer rows. */
    protected static int rows(ListView list) {
        // Example: 12 adapter entries with 1 header and 1 footer give 10 item rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A swipe on the list's first row opens it without opening its screen; the row's 删除 then deletes it, and the screen draws on while rows slide. */
    protected void swipeOpenAndDelete(Activity screen, ListView list) throws Exception {
        ShadowToast.reset(); // an earlier delete's toast is not this one's
        // The row count expected after the delete: one fewer than now.
        int left = rows(list) - 1;
        swipeOpen(row(list, 0));
        // No screen may have been started, meaning the swipe must not count as a tap on the row.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // touch sends the press through the window, so it reaches the delete button only where the
        // slid-open row shows it on the screen.
        touch(row(list, 0).findViewById(R.id.item_tv_delete));
        waitFor("the delete", () -> "删除成功！".equals(toast()));
        assertEquals(left, rows(list));
        drawFrames(list.getRootView());
    }

    protected static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
