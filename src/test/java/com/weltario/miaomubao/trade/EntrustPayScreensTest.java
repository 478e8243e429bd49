/*
 * UI tests for the entrust screens, run under Robolectric against the server that TradeScreens
 * provides. Each test sets up its state with direct server calls (token, call, certify,
 * pushEntrust, markPaid), then clicks through real activities. It checks both what the screens
 * show and what the server stored. Each test signs in with its own phone number, so one test's
 * data cannot match another's. Screens load over the network asynchronously, so every check after
 * a click goes through waitFor, and settle() runs before rows are counted. The entrust states
 * checked are 150 while the fee is owed, 200 once paid and 50 after a cancel.
 */
package com.weltario.miaomubao.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.AcceptedAuthorizeActivity;
import com.weltario.miaomubao.activity.AuthorizeSearchActivity;
import com.weltario.miaomubao.activity.BeAuthorizedUserActivity;
import com.weltario.miaomubao.activity.ChooseBusinessActivity;
import com.weltario.miaomubao.activity.ChooseRangeActivity;
import com.weltario.miaomubao.activity.MainActivity;
import com.weltario.miaomubao.activity.MyAuthorizeActivity;
import com.weltario.miaomubao.activity.MyAuthorizeDetailActivity;
import com.weltario.miaomubao.activity.MyIdentificationActivity;
import com.weltario.miaomubao.activity.PayForActivity;
import com.weltario.miaomubao.activity.PlantAllianceActivity;
import com.weltario.miaomubao.activity.ReceivedAuthorizeActivity;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.ReceivedAuthorizeDetailActivity;
import com.weltario.miaomubao.activity.SendAuthorizeActivity;
import com.weltario.miaomubao.beans.DataLog;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.db.PlantDatabaseOperator;
import com.weltario.miaomubao.utils.WeChatHelper;
import com.weltario.miaomubao.widget.pub.PopupMore;
import com.weltario.miaomubao.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Publish and pay an entrust, my entrusts, the broker's side, the broker alliance, paying. */
public class EntrustPayScreensTest extends TradeScreens {

    /**
     * Creates an entrust for owner directly on the server, with fixed quantity, price and region,
     * and returns its sid. The tests treat amount "0" as already paid. A non-zero amount leaves
     * the entrust at state 150 waiting for its fee.
     */
    private String entrust(String owner, String plant, String amount) throws Exception {
        return call(owner, "/entrust/incomplete/create", "plant_name", plant, "unit", "株", "quantity", "50",
                "price", "12000", "province", "浙江省", "city", "杭州市", "postcode", "310000", "amount", amount).get("sid").getAsString();
    }

    /**
     * Reads the signed-in user's own entrust by sid, for checking state after UI actions.
     */
    private JsonObject myEntrust(String sid) throws Exception {
        return call(myToken, "/user/create/entrust", "sid", sid).getAsJsonObject("entrust");
    }

    @Test
    public void publishEntrust_withARegionAndAPhoto_goesOnToPayItsFee() throws Exception {
        // The user is created through token() before certify, then signed in on the device.
        token("13800000301");
        server.certify("13800000301", "id"); // the form shows to a certified user
        signIn("13800000301");
        SendAuthorizeActivity form = open(SendAuthorizeActivity.class);
        // An empty form stops at its first check, the plant name, with a toast.
        click(form, R.id.btn_submit);
        assertEquals("品种不能为空", toast());

        // the plant search screen answers with the chosen plant
        click(form, R.id.tv_plant_name);
        // The search screen is never run: the form is handed the chosen plant directly as that
        // screen's result.
        Intent search = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(search, 2129, new Intent().putExtra("RESULT_SEARCH_INFO", new SearchPlant(0, "香樟", "株")));
        ((EditText) form.findViewById(R.id.et_plant_count)).setText("50");
        ((EditText) form.findViewById(R.id.et_plant_price)).setText("120");
        click(form, R.id.tv_plant_address);
        // Confirms the address popup with whatever it has selected.
        popup().findViewById(R.id.tv_pop_submit).performClick();

        // delivery region: the "+" cell opens the region list, the user checks one and confirms
        GridView ranges = form.findViewById(R.id.ngv_send_range);
        ranges.performItemClick(null, 0, 0);
        ChooseRangeActivity choose = next(form, ChooseRangeActivity.class);
        ListView regions = choose.findViewById(R.id.xlv_provinces);
        // Header and footer views count as adapter items, so the list has loaded only once it
        // holds more than those.
        waitFor("the region list", () -> regions.getAdapter().getCount() > regions.getHeaderViewsCount() + regions.getFooterViewsCount());
        row(regions, 2).performClick();
        click(choose, R.id.tv_setting1);
        assertTrue(choose.isFinishing());
        backTo(form);

        // a photo from the gallery
        GridView media = form.findViewById(R.id.ngv_media);
        media.performItemClick(null, 0, 0);
        popup().findViewById(R.id.tv_pickImage).performClick();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        File photo = new File(app.getCacheDir(), "entrust.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small real JPEG, so the picked path points at a decodable image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> pictures = new ArrayList<>();
        pictures.add(photo.getPath());
        // The gallery answers with file paths under RESULT_MULTI_PICTURES.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("RESULT_MULTI_PICTURES", pictures));

        while (shadowOf(form).getNextStartedActivity() != null) ; // the picker screens, already answered
        click(form, R.id.btn_submit);
        // Submit does its work asynchronously, and the pay screen being started is the sign that
        // it finished.
        waitFor("the pay screen", () -> shadowOf(form).peekNextStartedActivity() != null);
        PayForActivity pay = next(form, PayForActivity.class);
        // The pay screen receives the new entrust's sid as STRING_PAY_NO, and that sid is used to
        // read the entrust back.
        String sid = pay.getIntent().getStringExtra("STRING_PAY_NO");
        JsonObject stored = myEntrust(sid);
        assertEquals("香樟", stored.get("plant_name").getAsString());
        // The fee is kept in cents: a stored amount of 200 is shown as "2.00", just as 500 shows
        // "5.00" in the pay test.
        assertEquals(200, stored.get("amount").getAsInt());
        assertEquals(150, stored.get("state").getAsInt()); // waits for its fee
        assertEquals(sid, text(pay, R.id.tv_pay_no));
        assertEquals("2.00", text(pay, R.id.tv_pay_price_all));
    }

    /** The view under root showing exactly this text, as the user finds it. */
    private static View withText(View root, String text) {
        // Depth-first search that checks a view before its children and returns the first TextView
        // whose whole text equals text, or null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = withText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    @Test
    public void pay_theWeChatRequestLeavesTheApp_theScreenClosesOnlyOnceTheOrderIsPaid() throws Exception {
        signIn("13800000302");
        String sid = entrust(myToken, "红枫", "500");
        // FLOAT_PAY_PRICE_IN_CENTS 500 is shown as "5.00".
        Intent intent = new Intent(app, PayForActivity.class).putExtra("STRING_PAY_NO", sid).putExtra("FLOAT_PAY_PRICE_IN_CENTS", 500);
        PayForActivity pay = open(PayForActivity.class, intent);
        assertEquals("5.00", text(pay, R.id.tv_pay_price_all));

        // WeChat is installed: in place of the SDK's IWXAPI, one that keeps what sendReq is given
        List<BaseReq> sent = new ArrayList<>();
        // isWXAppInstalled and sendReq answer true, and sendReq also records its request because
        // sent.add returns true inside the &&. Other boolean methods answer false, int methods 0
        // and everything else null.
        IWXAPI weChat = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, m, args) ->
                m.getName().equals("isWXAppInstalled") || m.getName().equals("sendReq") && sent.add((BaseReq) args[0])
                        ? Boolean.TRUE : m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? 0 : null);
        // The api field is swapped for the proxy. The old value is restored in finally, even when
        // the test fails.
        Object installed = ReflectionHelpers.getStaticField(WeChatHelper.class, "api");
        ReflectionHelpers.setStaticField(WeChatHelper.class, "api", weChat);
        try {
            ((View) withText(pay.getWindow().getDecorView(), "微信支付").getParent()).performClick();
            click(pay, R.id.btn_pay_now);
            waitFor("the pay request", () -> !sent.isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(WeChatHelper.class, "api", installed);
        }
        PayReq req = (PayReq) sent.get(0);
        assertTrue(req.checkArgs());
        assertEquals("YOUR_WECHAT_APP_ID", req.appId);
        String outTradeNo = ReflectionHelpers.getField(pay, "outTradeNo");
        // The request's prepayId is the order's outTradeNo, read from the activity.
        assertEquals(outTradeNo, req.prepayId);

        // WeChat reports success, but the server has no payment: the screen stays
        PayResp ok = new PayResp();
        ok.errCode = 0;
        WXPayEntryActivity wx = open(WXPayEntryActivity.class);
        wx.onResp(ok);
        waitFor("the unpaid answer", () -> true);
        // Gives the paid query time to answer before the looper runs its callback.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // WeChat reports success but the server has recorded no payment, so the screen stays open
        // and the entrust stays at 150.
        assertFalse(pay.isFinishing());
        assertEquals(150, myEntrust(sid).get("state").getAsInt());

        // Once the server marks the order paid, the same success report closes the screen with
        // result code 1029 and the entrust reaches 200.
        server.markPaid(outTradeNo);
        open(WXPayEntryActivity.class).onResp(ok);
        waitFor("the paid answer", pay::isFinishing);
        assertEquals(1029, shadowOf(pay).getResultCode());
        assertEquals(200, myEntrust(sid).get("state").getAsInt());
    }

    @Test
    public void myEntrusts_fromTheMeTab_openOneAndCancelIt() throws Exception {
        signIn("13800000303");
        String sid = entrust(myToken, "桂花", "0");
        MainActivity main = open(MainActivity.class);
        click(main, R.id.tab4);
        tap(main, R.id.ll_my_delegation); // 我的委托
        MyAuthorizeActivity mine = next(main, MyAuthorizeActivity.class);
        ListView list = mine.findViewById(R.id.xlv_my_authorize);
        waitFor("my entrusts", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals("桂花", rowText(list, 0, R.id.item_tv_name));
        // The row's content sits inside item_dsd_scroller, which takes the click that opens the
        // detail.
        row(list, 0).findViewById(R.id.item_dsd_scroller).performClick();
        MyAuthorizeDetailActivity detail = next(mine, MyAuthorizeDetailActivity.class);
        waitFor("the entrust", () -> "桂花".equals(text(detail, R.id.tv_plant_name)));
        click(detail, R.id.tv_cancel_authorize);
        waitFor("the cancel", detail::isFinishing);
        assertEquals("取消成功", toast());
        // A cancelled entrust is stored with state 50.
        assertEquals(50, myEntrust(sid).get("state").getAsInt());
    }

    @Test
    public void myEntrusts_aSwipeDeletesAPushedOne_thePaidOneLeftInItsRowShowsClosedAndOpens() throws Exception {
        signIn("13800000312");
        List<String> sids = new ArrayList<>();
        // With newest first, 香樟 is row 0. Pushing indexes 0 and 2 pushes 石楠 and 香樟, leaving the
        // paid 樱花 unpushed.
        for (String plant : new String[] {"石楠", "樱花", "香樟"}) sids.add(entrust(myToken, plant, "0")); // listed newest first
        server.pushEntrust(sids.get(0));
        server.pushEntrust(sids.get(2));
        MyAuthorizeActivity mine = open(MyAuthorizeActivity.class);
        ListView list = mine.findViewById(R.id.xlv_my_authorize);
        waitFor("my entrusts", () -> rows(list) == 3);
        assertEquals("香樟", rowText(list, 0, R.id.item_tv_name));

        // Removes the top row, the pushed 香樟, which leaves two entrusts on the server.
        swipeOpenAndDelete(mine, list); // 已推送 swipes
        assertEquals(2, call(myToken, "/user/create/entrusts").getAsJsonArray("entrusts").size());

        // the paid 樱花, which does not swipe, takes the open row: drawn closed, and a tap opens it
        assertEquals("樱花", rowText(list, 0, R.id.item_tv_name));
        // The row now showing 樱花 has to have its delete button hidden, so the open state of the
        // deleted row did not carry over.
        assertFalse(onScreen(row(list, 0).findViewById(R.id.item_tv_delete)));
        touch(row(list, 0).findViewById(R.id.item_tv_name));
        MyAuthorizeDetailActivity detail = next(mine, MyAuthorizeDetailActivity.class);
        waitFor("the entrust", () -> "樱花".equals(text(detail, R.id.tv_plant_name)));
    }

    @Test
    public void broker_acceptsAReceivedEntrust() throws Exception {
        String owner = token("13800000404");
        String sid = entrust(owner, "紫薇", "0");
        server.pushEntrust(sid);
        // The broker signs in after the owner's entrust has been pushed, so it is in the received
        // list from the start.
        signIn("13800000304");
        ReceivedAuthorizeActivity received = open(ReceivedAuthorizeActivity.class);
        ListView list = received.findViewById(R.id.xlv_received_authorize);
        waitFor("received entrusts", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals("紫薇", rowText(list, 0, R.id.item_tv_name));
        row(list, 0).findViewById(R.id.item_tv_do_it_now1).performClick();
        waitFor("the accept", () -> "接受成功！可以开始询价".equals(toast()));
        JsonObject accept = call(owner, "/entrust/accepts", "sid", sid).getAsJsonArray("accepts").get(0).getAsJsonObject();
        assertEquals("13800000304", accept.getAsJsonObject("user").get("telephone").getAsString());

        // the search: an entrust found by its plant is accepted there, and the screen stays
        String cherry = entrust(owner, "樱花", "0");
        // plantid 2 links the entrust to a plant, so the plant search below can find it by name.
        call(owner, "/entrust/update", "sid", cherry, "plantid", "2");
        server.pushEntrust(cherry);
        // Loads every plant log from id 0 into the local plant database, so the search screen
        // finds 樱花 locally.
        for (com.google.gson.JsonElement log : call(myToken, "/plant/logs", "id", "0").getAsJsonArray("logs")) { // the app's plant sync
            PlantDatabaseOperator.getInstance().processLog(new DataLog(new org.json.JSONObject(log.toString())));
        }
        AuthorizeSearchActivity search = open(AuthorizeSearchActivity.class);
        ((EditText) search.findViewById(R.id.actionbar_et_title)).setText("樱花");
        ListView plants = search.findViewById(R.id.lv_search);
        waitFor("the plant", () -> rows(plants) == 1);
        // ListView positions count headers, so the first plant's position is offset by the header
        // count.
        plants.performItemClick(row(plants, 0), plants.getHeaderViewsCount(), 0);
        ListView found = search.findViewById(R.id.xlv_received_authorize);
        waitFor("the searched entrust", () -> rows(found) == 1 && "樱花".equals(rowText(found, 0, R.id.item_tv_name)));
        // Reset so the wait below sees the toast from this accept and not the identical earlier
        // one.
        org.robolectric.shadows.ShadowToast.reset();
        row(found, 0).findViewById(R.id.item_tv_do_it_now1).performClick();
        waitFor("the accept", () -> "接受成功！可以开始询价".equals(toast()));
        assertEquals(1, call(owner, "/entrust/accepts", "sid", cherry).getAsJsonArray("accepts").size());
        assertFalse(search.isFinishing());
        editAndDone(search, R.id.xlv_purchase_bottom);
        // 编辑, then 全部 with nothing checked: 标记为已读 for all, which leaves edit mode
        tap(search, R.id.actionbar_fl_rightest);
        click(search, R.id.tv_all);
        ((ListView) ((ViewGroup) ((ViewGroup) popup()).getChildAt(1)).getChildAt(0)).performItemClick(null, 1, 1);
        waitFor("edit mode left", () -> "编辑".equals(text(search, R.id.actionbar_tv_rightest)));
        assertFalse(search.findViewById(R.id.xlv_purchase_bottom).isShown());
        assertFalse(search.isFinishing());
        waitFor("the reload", () -> rows(found) > 0);
        settle();
        // Marking all as read reloads the list, and the found entrust has to appear only once
        // afterwards.
        assertEquals(1, rows(found)); // the found entrust once
    }

    @Test
    public void seller_theReceivedEntrustsTileOpensThem_oneIsAcceptedFromItsDetail() throws Exception {
        String owner = token("13800000407");
        call(owner, "/user/update", "nickname", "林园");
        String open = entrust(owner, "紫薇", "0"), expired = entrust(owner, "樱花", "0");
        entrust(owner, "海棠", "0"); // paid but not pushed: no one receives it yet
        server.pushEntrust(open);
        server.pushEntrust(expired);
        // A last_time in the past expires this entrust, so the 即将结束 tab leaves only 紫薇.
        call(owner, "/entrust/update", "sid", expired, "last_time", "2020-01-01T00:00:00Z");
        signIn("13800000307");

        // the workbench as a seller: 收到的委托书
        MainActivity main = open(MainActivity.class);
        click(main, R.id.tab5);
        // Choosing the sell role turns the main screen into the workbench.
        click(next(main, ChooseBusinessActivity.class), R.id.Rl_sell);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the main screen turns to the workbench after 200 ms
        click(main, R.id.ll_receiveProtocol);
        ReceivedAuthorizeActivity received = next(main, ReceivedAuthorizeActivity.class);
        ListView list = received.findViewById(R.id.xlv_received_authorize);
        // Both pushed entrusts are listed before filtering, and the unpushed 海棠 is not.
        waitFor("received entrusts", () -> rows(list) == 2);
        ((ViewGroup) received.findViewById(R.id.dmt_menus)).getChildAt(1).performClick(); // 即将结束: the open ones
        waitFor("the open entrusts", () -> rows(list) == 1 && "紫薇".equals(rowText(list, 0, R.id.item_tv_name)));

        row(list, 0).findViewById(R.id.item_dsd_scroller).performClick();
        ReceivedAuthorizeDetailActivity detail = next(received, ReceivedAuthorizeDetailActivity.class);
        waitFor("the entrust", () -> "紫薇".equals(text(detail, R.id.tv_plant_name)));
        click(detail, R.id.btn_opera0);
        waitFor("the accept", () -> "接受成功！可以开始询价".equals(toast()));
        assertTrue(detail.findViewById(R.id.ll_user_info).isShown()); // who entrusted it
        assertEquals("林园", text(detail, R.id.tv_name));
        tap(detail, R.id.tv_go_his_home);
        // The link opens the owner's home page.
        assertEquals(OtherUserHomeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        AcceptedAuthorizeActivity accepted = open(AcceptedAuthorizeActivity.class);
        ListView mine = accepted.findViewById(R.id.xlv_received_authorize);
        waitFor("accepted entrusts", () -> rows(mine) > 0);
        // Only 紫薇 was accepted, so the accepted list has that one row.
        assertEquals(1, rows(mine));
        assertEquals("紫薇", rowText(mine, 0, R.id.item_tv_name));

        // the broker page counts the entrusts received
        withText(main.findViewById(R.id.tab_title), "经纪人").performClick();
        // The broker tab counts both received entrusts, the expired one included.
        waitFor("the broker's counts", () -> "2".equals(text(main, R.id.tv_receive)));
    }

    /** The names of the entrusts that the list shows, in order. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Collects the row names so that list order and duplicates can be compared before and
        // after an action.
        for (int i = 0; i < rows(list); i++) names.add(rowText(list, i, R.id.item_tv_name));
        return names;
    }

    @Test
    public void receivedEntrusts_allMarkedReadInEditMode_eachShownOnce() throws Exception {
        String owner = token("13800002301");
        // Each entrust is pushed as soon as it is created.
        for (String plant : new String[] {"紫薇", "樱花"}) server.pushEntrust(entrust(owner, plant, "0"));
        signIn("13800002302");
        ReceivedAuthorizeActivity received = open(ReceivedAuthorizeActivity.class);
        ListView list = received.findViewById(R.id.xlv_received_authorize);
        waitFor("received entrusts", () -> rows(list) == 2);
        List<String> shown = names(list);

        // 编辑, then 全部 with nothing checked: 标记为已读 for all, which leaves edit mode and reloads the list
        tap(received, R.id.actionbar_fl_rightest);
        tap(received, R.id.tv_all);
        ((ListView) ((ViewGroup) ((ViewGroup) popup()).getChildAt(1)).getChildAt(0)).performItemClick(null, 1, 1);
        waitFor("all marked read", () -> "成功！".equals(toast()));
        waitFor("the reload", () -> rows(list) > 0);
        settle();
        assertEquals("编辑", text(received, R.id.actionbar_tv_rightest));
        // After the reload, the same entrusts show in the same order, with none repeated.
        assertEquals(shown, names(list));
    }

    @Test
    public void acceptedEntrusts_aSwipeDeletesOne_checkedRowsAreDeleted_allAreMarkedRead_eachRemainingOnce() throws Exception {
        String owner = token("13800000408");
        List<String> sids = new ArrayList<>();
        for (String plant : new String[] {"紫薇", "樱花", "海棠", "玉兰"}) {
            sids.add(entrust(owner, plant, "0"));
            server.pushEntrust(sids.get(sids.size() - 1));
        }
        signIn("13800000311");
        // The broker accepts all four directly on the server, so the list starts with four rows.
        for (String sid : sids) call(myToken, "/entrust/accept/create", "sid", sid);
        AcceptedAuthorizeActivity accepted = open(AcceptedAuthorizeActivity.class);
        ListView mine = accepted.findViewById(R.id.xlv_received_authorize);
        waitFor("accepted entrusts", () -> rows(mine) == 4);

        // a swipe opens a row without opening its detail, and its 删除 deletes it
        List<String> left = names(mine);
        swipeOpen(row(mine, 0).findViewById(R.id.item_tv_name)); // on the entrust's name, not its buttons
        // The swipe must not open the detail.
        assertNull(shadowOf(accepted).getNextStartedActivity());
        touch(row(mine, 0).findViewById(R.id.item_tv_delete));
        waitFor("the delete", () -> "删除成功！".equals(toast()));
        settle();
        left.remove(0);
        assertEquals(left, names(mine));

        // a long press lets rows be checked, a tap checks one, and 删除 at the bottom deletes the checked rows
        org.robolectric.shadows.ShadowToast.reset();
        // A long press enters edit mode, and the click that follows checks row 0.
        row(mine, 0).findViewById(R.id.item_dsd_scroller).performLongClick();
        row(mine, 0).findViewById(R.id.item_dsd_scroller).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(accepted, R.id.tv_delete);
        waitFor("the delete", () -> "删除成功！".equals(toast()));
        settle();
        left.remove(0);
        assertEquals(left, names(mine)); // each remaining entrust once
        // Deleting the checked rows also leaves edit mode, hiding the bottom 删除.
        assertFalse(accepted.findViewById(R.id.tv_delete).isShown()); // 删除 leaves with edit mode

        // 全部 beside it, no row checked, offers 删除 and 标记为已读 for the whole list
        tap(accepted, R.id.tv_all);
        ListView menu = (ListView) ((ViewGroup) ((ViewGroup) popup()).getChildAt(1)).getChildAt(0);
        // With no row checked, item 1 of the menu is 标记为已读.
        assertEquals("标记为已读", ((PopupMore.PopMenu) menu.getAdapter().getItem(1)).getText());
        menu.performItemClick(null, 1, 1);
        waitFor("all marked read", () -> "成功！".equals(toast()));
        settle();
        assertEquals(left, names(mine));
    }

    @Test
    public void sendEntrust_anUncertifiedUserIsSentToCertification() throws Exception {
        signIn("13800000308");
        SendAuthorizeActivity form = open(SendAuthorizeActivity.class);
        // An uncertified user sees btn_go instead of the form, and it leads to
        // MyIdentificationActivity.
        assertTrue(form.findViewById(R.id.btn_go).isShown());
        click(form, R.id.btn_go);
        next(form, MyIdentificationActivity.class);
    }

    @Test
    public void myEntrusts_aPaidOnePushedToBrokersListsWhoAcceptedIt_theTabsFilter() throws Exception {
        signIn("13800000309");
        // This entrust waits for its fee and is never pushed, so it appears only under 未推送.
        entrust(myToken, "桂花", "500"); // waits for its fee
        String paid = entrust(myToken, "红枫", "0");
        server.pushEntrust(paid);
        String broker = token("13800000409");
        call(broker, "/user/update", "nickname", "王经纪");
        call(broker, "/entrust/accept/create", "sid", paid);

        MyAuthorizeActivity mine = open(MyAuthorizeActivity.class);
        ListView list = mine.findViewById(R.id.xlv_my_authorize);
        waitFor("my entrusts", () -> rows(list) == 2);
        ViewGroup tabs = mine.findViewById(R.id.dmt_menus);
        tabs.getChildAt(1).performClick(); // 未推送
        waitFor("the unpushed", () -> rows(list) == 1 && "桂花".equals(rowText(list, 0, R.id.item_tv_name)));
        tabs.getChildAt(2).performClick(); // 已推送
        waitFor("the pushed", () -> rows(list) == 1 && "红枫".equals(rowText(list, 0, R.id.item_tv_name)));
        assertEquals("已推送", rowText(list, 0, R.id.item_tv_state));
        // The pushed entrust's row shows the one broker who accepted it.
        assertEquals("1 接受", rowText(list, 0, R.id.item_tv_accept_count));

        row(list, 0).findViewById(R.id.item_dsd_scroller).performClick();
        BeAuthorizedUserActivity who = next(mine, BeAuthorizedUserActivity.class);
        ListView users = who.findViewById(R.id.xlv_authorized_user);
        waitFor("who accepted", () -> rows(users) == 1);
        assertEquals("王经纪", rowText(users, 0, R.id.item_tv_name));
    }

    @Test
    public void alliance_aBrokerOpensTheReceivedEntrusts() throws Exception {
        token("13800000310");
        // Certified as an intermediary, the user sees the received-entrusts row on the alliance
        // screen.
        server.certify("13800000310", "intermediary");
        signIn("13800000310");
        PlantAllianceActivity alliance = open(PlantAllianceActivity.class);
        View row = (View) withText(alliance.getWindow().getDecorView(), "收到的委托书").getParent();
        assertTrue(row.isShown());
        row.performClick();
        next(alliance, ReceivedAuthorizeActivity.class);
    }

    @Test
    public void alliance_aUserWhoIsNoBrokerApplies_theContactIsRequired() throws Exception {
        signIn("13800000305");
        PlantAllianceActivity alliance = open(PlantAllianceActivity.class);
        ((EditText) alliance.findViewById(R.id.et_contact)).setText("");
        click(alliance, R.id.btn_submit);
        assertEquals("请填写联系人", toast());

        ((EditText) alliance.findViewById(R.id.et_contact)).setText("王林");
        click(alliance, R.id.btn_submit);
        waitFor("the application", () -> "申请审核中".equals(text(alliance, R.id.btn_submit)));
        // After the application, the server has cer_intermediary at 3 and keeps the contact that
        // was entered.
        assertEquals(3, call(myToken, "/user").getAsJsonObject("user").get("cer_intermediary").getAsInt());
        assertEquals("王林", call(myToken, "/user/cer/intermediary").getAsJsonObject("cer_intermediary").get("contact").getAsString());
    }
}
