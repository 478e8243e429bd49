/*
 * Checks the account screens against the test server of ScreenTestBase. Most tests first log in
 * through login(), then open activities with Robolectric, drive their views, and check the result
 * on screen, on the server or in shared preferences. Views filled from the network are awaited
 * with waitFor before they are read. The deep-link test needs no login. pageToken starts a web
 * screen and asks its script bridge for the token by reflection, the way a page script would.
 */
package com.weltario.miaomubao.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.trade.TradeScreens;
import com.theartofdev.edmodo.cropper.CropImage;
import com.weltario.miaomubao.activity.HistoryTradeActivity;
import com.weltario.miaomubao.activity.ImageCropActivity;
import com.weltario.miaomubao.activity.MessageNotificationActivity;
import com.weltario.miaomubao.activity.MyIdentificationActivity;
import com.weltario.miaomubao.activity.MyScoreActivity;
import com.weltario.miaomubao.activity.SettingActivity;
import com.weltario.miaomubao.activity.UpdateUserInfoActivity;
import com.weltario.miaomubao.activity.UserInfosActivity;
import com.weltario.miaomubao.activity.WebActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Settings, points, my profile, certification state, web pages and deep links. */
@RunWith(RobolectricTestRunner.class)
public class MeTest extends ScreenTestBase {
    /**
     * The phone number login() registers with. certify later finds the same account by it.
     */
    private static final String PHONE = "13900002222";

    /**
     * Registers the account on the test server, then marks the app as logged in with the returned
     * token. The token is returned so tests can also call the server directly.
     */
    private String login() throws Exception {
        String token = register(PHONE, "secret1", "苗友");
        loggedInAs(token, PHONE);
        return token;
    }

    /**
     * Reads a TextView's text by id. It throws if the id is not in the current layout, so wait
     * conditions that call it early first check that the view exists, as the score test does.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settings_pushPreferenceAndMessageSwitchesAreKept_helpOpensTheWebPage() throws Exception {
        login();
        SettingActivity settings = open(SettingActivity.class);
        // The switch asks through a dialog, and only its positive button turns push off. idle()
        // then lets the posted work run before the preference is read.
        click(settings, R.id.iv_notification);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The default here is true, so the check only passes if false was really written.
        assertFalse(app.getSharedPreferences("CONFORMANCE", 0).getBoolean("isNotification", true));

        click(settings, R.id.ll_message_notification);
        MessageNotificationActivity messages = next(settings, MessageNotificationActivity.class);
        click(messages, R.id.iv_switcher_quote);
        // Finishing and idling lets anything the screen saves on leaving run before the preference
        // is read.
        messages.finish();
        idle();
        // This is the stored value after one toggle, whatever the starting default was. The second
        // screen's toggle must invert it, so the test does not depend on that default.
        boolean quote = app.getSharedPreferences("SHARE_PREFERENCE_NAME", 0).getBoolean("KEY_QUOTE", true);
        MessageNotificationActivity again = open(MessageNotificationActivity.class);
        click(again, R.id.iv_switcher_quote);
        // The default passed is quote itself, so a key that was never written reads as unchanged
        // and fails.
        assertEquals(!quote, app.getSharedPreferences("SHARE_PREFERENCE_NAME", 0).getBoolean("KEY_QUOTE", quote));

        click(settings, R.id.ll_help);
        // Help starts the web screen with the page's address in the URL_ extra.
        Intent web = nextIntent(settings);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.treeshop.example/help/index.html", web.getStringExtra("URL_"));
    }

    @Test
    public void score_showsTheRedeemedCardsPointsAndItsLog() throws Exception {
        String token = login();
        // An entrust order for 500 is created and then paid. The history later shows it as -5.00,
        // so amounts are in hundredths, and the paid order gives the history a fee row besides the
        // card.
        String sid = call(token, "/entrust/incomplete/create", "plantid", "3", "amount", "500").get("sid").getAsString();
        server.markPaid(call(token, "/PaymentGateway/order", "order_id", sid, "order_type", "entrust", "amount", "500",
                "pay_type", "alipay").getAsJsonObject("data").get("out_trade_no").getAsString()); // paid online before
        // Redeeming this card gives the 100 points that both screens must show.
        call(token, "/card/exchange", "cardno", "MMB-0001");
        MyScoreActivity score = open(MyScoreActivity.class);
        // The null check guards text() while the score view is not in the layout yet. The wait
        // lasts until the server's 100 has arrived.
        waitFor(() -> score.findViewById(R.id.tv_score) != null && "100".equals(text(score, R.id.tv_score)));
        ListView list = score.findViewById(R.id.xlv_history_trade);
        // More rows than headers and footers means the log has loaded.
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals("100积分", text(score, R.id.item_tv_count));

        HistoryTradeActivity history = open(HistoryTradeActivity.class);
        waitFor(() -> history.findViewById(R.id.item_tv_count) != null);
        assertEquals("100积分", text(history, R.id.item_tv_count));
        assertEquals("积分卡充值", text(history, R.id.item_tv_name));
        ListView trades = history.findViewById(R.id.xlv_history_trade);
        // Header count + 1 is the second data row. The card top-up is read as the first row, and
        // the paid fee comes second.
        View paid = trades.getAdapter().getView(trades.getHeaderViewsCount() + 1, null, trades);
        assertEquals("委托费", ((TextView) paid.findViewById(R.id.item_tv_name)).getText().toString());
        assertEquals("-5.00元", ((TextView) paid.findViewById(R.id.item_tv_count)).getText().toString());
    }

    @Test
    public void profile_editedNicknameIsStoredAndShown() throws Exception {
        login();
        // Built with a controller rather than open(), so the test can pause and resume the same
        // screen later.
        ActivityController<UserInfosActivity> controller = Robolectric.buildActivity(UserInfosActivity.class).setup();
        UserInfosActivity infos = controller.get();
        waitFor(() -> "苗友".equals(text(infos, R.id.tv_nickname)));
        // Tapping the nickname row opens the edit screen with the current nickname already filled
        // in.
        TradeScreens.tap(infos.findViewById(R.id.ll_nickname));
        UpdateUserInfoActivity edit = next(infos, UpdateUserInfoActivity.class);
        assertEquals("苗友", text(edit, R.id.et_update));
        type(edit, R.id.et_update, "老苗");
        // The action bar's right button saves, and the edit screen finishes once the server has
        // taken the change.
        click(edit, R.id.actionbar_fl_rightest);
        waitFor(edit::isFinishing);
        // Reading the nickname back from the server checks the stored value, not just what is on
        // screen.
        assertEquals("老苗", call(savedToken(), "/user").getAsJsonObject("user").get("nickname").getAsString());

        // Pausing and resuming makes the profile screen load its data again, so it must then show
        // the new nickname.
        controller.pause().resume();
        waitFor(() -> "老苗".equals(text(infos, R.id.tv_nickname)));
    }

    @Test
    public void certification_statesComeFromTheServer_aPassedNameShowsInTheProfile() throws Exception {
        login();
        MyIdentificationActivity mine = open(MyIdentificationActivity.class);
        // A new account starts with both ID and enterprise certification not certified.
        waitFor(() -> "未认证".equals(text(mine, R.id.tv_cer_id_state)));
        assertEquals("未认证", text(mine, R.id.tv_cer_ent_state));

        // Submitting the ID details alone does not pass certification. certify does that on the
        // server for this phone.
        call(savedToken(), "/user/cer/id/update", "family_name", "张三", "id_no", "330100199001011234");
        server.certify(PHONE, "id"); // passed: the profile shows the certified name
        UserInfosActivity infos = open(UserInfosActivity.class);
        waitFor(() -> "张三".equals(text(infos, R.id.tv_full_name)));
    }

    @Test
    public void deepLinks_reachTheScreensTheirHostsName_webLinksAreUnwrapped() {
        // Each pair is a link and the simple name of the one activity that must take it.
        String[][] links = {{"weltario://bbs?gid=1", "GroupActivity"}, {"weltario://bbses?bbstag=x", "GroupListByTagActivity"},
                {"weltario://events?eventtag=x", "EventLiveTagActivity"}, {"weltario://userhome?userid=u1", "OtherUserHomeActivity"},
                {"weltario://supply?sid=s1", "SupplyDetailActivity"}, {"weltario://web?url=x", "WebActivity"}};
        for (String[] link : links) {
            // Resolved by the package manager against the manifest's intent filters, without
            // starting any activity.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])), 0);
            // Exactly one match is required, so no two screens claim the same host. The link
            // itself is the failure message.
            assertEquals(link[0], 1, found.size());
            assertTrue(link[0], found.get(0).activityInfo.name.endsWith("." + link[1]));
        }

        // The page address carries & and =, which would split the outer query unless encoded.
        String page = server.url() + "/app/help.html?a=1&b=2";
        // Uri.encode turns the page into a single url parameter. The screen must decode it and
        // load exactly the address it started from.
        WebActivity web = open(WebActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("weltario://web?url=" + Uri.encode(page))).setClass(app, WebActivity.class));
        WebView view = web.findViewById(R.id.web_simple_view);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void webPage_onlyAPageOfTheAppsHostReadsTheToken() throws Exception {
        String token = login();
        // A page on another host must not get the login token, while a page on the app's host gets
        // exactly the logged-in token.
        assertEquals("", pageToken("https://elsewhere.example/x.html"));
        assertEquals(token, pageToken("https://m.nursery-market.example/app/x.html"));
    }

    /** What a script of the page shown calls APPJS.getToken for, once the page has started loading. */
    private String pageToken(String page) throws Exception {
        // The page goes in through the URL_ extra, the same way the help button passes its page.
        WebActivity web = open(WebActivity.class, new Intent(app, WebActivity.class).putExtra("URL_", page));
        WebView view = web.findViewById(R.id.web_simple_view);
        // Robolectric's WebView runs no page, so onPageStarted is called directly. This lets the
        // screen learn which page is loading before the bridge is asked.
        shadowOf(view).getWebViewClient().onPageStarted(view, page, null);
        Object bridge = shadowOf(view).getJavascriptInterface("APPJS");
        // getToken is called by reflection, as a page script would call it. Its answer is a JSON
        // text, and only its token field is read.
        return new org.json.JSONObject((String) ReflectionHelpers.callInstanceMethod(bridge, "getToken")).getString("token");
    }

    @Test
    public void crop_savesTheSquareThePhotoWasCutTo() throws Exception {
        java.io.File photo = new java.io.File(app.getCacheDir(), "photo.png");
        // The photo is 200×100, so a square result shows that the crop really cut the photo.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageCropActivity crop = open(ImageCropActivity.class, new Intent(app, ImageCropActivity.class).putExtra("path", photo.getPath()));
        // The save button is only pressed once it shows, after the image has loaded.
        waitFor(() -> crop.findViewById(R.id.tv_setting1).getVisibility() == android.view.View.VISIBLE);
        click(crop, R.id.tv_setting1);
        waitFor(crop::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(shadowOf(crop).getResultIntent().hasExtra(CropImage.CROP_IMAGE_EXTRA_RESULT));
        // Counts the files in the cache whose names start with cropped. Exactly one must have been
        // written.
        java.io.File[] saved = app.getCacheDir().listFiles((dir, name) -> name.startsWith("cropped"));
        assertEquals(1, saved.length);
        android.graphics.Bitmap square = android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(square.getWidth(), square.getHeight());
    }
}
