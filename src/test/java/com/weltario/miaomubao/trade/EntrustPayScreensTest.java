package com.weltario.miaomubao.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.ChooseRangeActivity;
import com.weltario.miaomubao.activity.MyAuthorizeActivity;
import com.weltario.miaomubao.activity.MyAuthorizeDetailActivity;
import com.weltario.miaomubao.activity.PayForActivity;
import com.weltario.miaomubao.activity.PlantAllianceActivity;
import com.weltario.miaomubao.activity.ReceivedAuthorizeActivity;
import com.weltario.miaomubao.activity.SendAuthorizeActivity;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Jobs F1-F4 and Q1: publish and pay an entrust, my entrusts, the broker's side, the broker alliance, paying. */
public class EntrustPayScreensTest extends TradeScreens {

    private String entrust(String owner, String plant, String amount) throws Exception {
        return call(owner, "/entrust/incomplete/create", "plant_name", plant, "unit", "株", "quantity", "50",
                "price", "12000", "province", "浙江省", "city", "杭州市", "postcode", "310000", "amount", amount).get("sid").getAsString();
    }

    private JsonObject myEntrust(String sid) throws Exception {
        return call(myToken, "/user/create/entrust", "sid", sid).getAsJsonObject("entrust");
    }

    @Test
    public void publishEntrust_withARegionAndAPhoto_goesOnToPayItsFee() throws Exception {
        signIn("13800000301");
        SendAuthorizeActivity form = open(SendAuthorizeActivity.class);
        click(form, R.id.btn_submit);
        assertEquals("品种不能为空", toast());

        // the plant search screen answers with the chosen plant
        click(form, R.id.tv_plant_name);
        Intent search = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(search, 2129, new Intent().putExtra("RESULT_SEARCH_INFO", new SearchPlant(0, "香樟", "株")));
        ((EditText) form.findViewById(R.id.et_plant_count)).setText("50");
        ((EditText) form.findViewById(R.id.et_plant_price)).setText("120");
        click(form, R.id.tv_plant_address);
        popup().findViewById(R.id.tv_pop_submit).performClick();

        // delivery region: the "+" cell opens the region list, the user checks one and confirms
        GridView ranges = form.findViewById(R.id.ngv_send_range);
        ranges.performItemClick(null, 0, 0);
        ChooseRangeActivity choose = next(form, ChooseRangeActivity.class);
        ListView regions = choose.findViewById(R.id.xlv_provinces);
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
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> pictures = new ArrayList<>();
        pictures.add(photo.getPath());
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("RESULT_MULTI_PICTURES", pictures));

        while (shadowOf(form).getNextStartedActivity() != null) ; // the picker screens, already answered
        click(form, R.id.btn_submit);
        waitFor("the pay screen", () -> shadowOf(form).peekNextStartedActivity() != null);
        PayForActivity pay = next(form, PayForActivity.class);
        String sid = pay.getIntent().getStringExtra("STRING_PAY_NO");
        JsonObject stored = myEntrust(sid);
        assertEquals("香樟", stored.get("plant_name").getAsString());
        assertEquals(200, stored.get("amount").getAsInt());
        assertEquals(150, stored.get("state").getAsInt()); // waits for its fee
        assertEquals(sid, text(pay, R.id.tv_pay_no));
        assertEquals("2.00", text(pay, R.id.tv_pay_price_all));
    }

    @Test
    public void pay_staysUnpaidWithoutWeChat_andClosesOnceTheOrderIsPaid() throws Exception {
        signIn("13800000302");
        String sid = entrust(myToken, "红枫", "500");
        Intent intent = new Intent(app, PayForActivity.class).putExtra("STRING_PAY_NO", sid).putExtra("FLOAT_PAY_PRICE_IN_CENTS", 500);
        PayForActivity pay = open(PayForActivity.class, intent);
        assertEquals("5.00", text(pay, R.id.tv_pay_price_all));

        click(pay, R.id.ll_pay_way_3); // WeChat Pay
        click(pay, R.id.btn_pay_now);
        waitFor("the order", () -> "您没有安装微信".equals(toast()));
        String outTradeNo = ReflectionHelpers.getField(pay, "outTradeNo");

        // WeChat reports success, but the server has no payment: the screen stays
        PayResp ok = new PayResp();
        ok.errCode = 0;
        WXPayEntryActivity wx = open(WXPayEntryActivity.class);
        wx.onResp(ok);
        waitFor("the unpaid answer", () -> true);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(pay.isFinishing());
        assertEquals(150, myEntrust(sid).get("state").getAsInt());

        server.markPaid(outTradeNo);
        open(WXPayEntryActivity.class).onResp(ok);
        waitFor("the paid answer", pay::isFinishing);
        assertEquals(1029, shadowOf(pay).getResultCode());
        assertEquals(200, myEntrust(sid).get("state").getAsInt());
    }

    @Test
    public void myEntrusts_openOneAndCancelIt() throws Exception {
        signIn("13800000303");
        String sid = entrust(myToken, "桂花", "0");
        MyAuthorizeActivity mine = open(MyAuthorizeActivity.class);
        ListView list = mine.findViewById(R.id.xlv_my_authorize);
        waitFor("my entrusts", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals("桂花", rowText(list, 0, R.id.item_tv_name));
        row(list, 0).findViewById(R.id.item_dsd_scroller).performClick();
        MyAuthorizeDetailActivity detail = next(mine, MyAuthorizeDetailActivity.class);
        waitFor("the entrust", () -> "桂花".equals(text(detail, R.id.tv_plant_name)));
        click(detail, R.id.tv_cancel_authorize);
        waitFor("the cancel", detail::isFinishing);
        assertEquals("取消成功", toast());
        assertEquals(50, myEntrust(sid).get("state").getAsInt());
    }

    @Test
    public void broker_acceptsAReceivedEntrust() throws Exception {
        String owner = token("13800000404");
        String sid = entrust(owner, "紫薇", "0");
        signIn("13800000304");
        ReceivedAuthorizeActivity received = open(ReceivedAuthorizeActivity.class);
        ListView list = received.findViewById(R.id.xlv_received_authorize);
        waitFor("received entrusts", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals("紫薇", rowText(list, 0, R.id.item_tv_name));
        row(list, 0).findViewById(R.id.item_tv_do_it_now1).performClick();
        waitFor("the accept", () -> "接受成功！可以开始询价".equals(toast()));
        JsonObject accept = call(owner, "/entrust/accepts", "sid", sid).getAsJsonArray("accepts").get(0).getAsJsonObject();
        assertEquals("13800000304", accept.getAsJsonObject("user").get("telephone").getAsString());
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
        assertEquals(3, call(myToken, "/user").getAsJsonObject("user").get("cer_intermediary").getAsInt());
        assertEquals("王林", call(myToken, "/user/cer/intermediary").getAsJsonObject("cer_intermediary").get("contact").getAsString());
    }
}
