package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.trade.TradeScreens;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import jp.wasabeef.richeditor.RichEditor;

/** Jobs O1-O3: create an event, run it (sign-ups, live), find and attend one (sign up, pay, watch). */
public class EventJobsTest extends TradeScreens {

    private JsonArray myEvents() throws Exception {
        return call(myToken, "/user/events").getAsJsonArray("events");
    }

    /** A photo in the app's cache, as the picture picker hands it back. */
    private String photo(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    @Test
    public void createEvent_paidWithCoverAndDescription_isStoredAndListedForReview() throws Exception {
        signIn("13800000501");
        MyCreatedEventActivity list = open(MyCreatedEventActivity.class);
        click(list, R.id.actionbar_fl_rightest); // 活动申请
        SendEventActivity form = next(list, SendEventActivity.class);

        click(form, R.id.btn_submit);
        assertEquals("活动主题不能为空", toast());

        ((EditText) form.findViewById(R.id.et_event_subject)).setText("春季苗木交流会");
        click(form, R.id.tv_event_start);
        popup().findViewById(R.id.tv_pop_submit).performClick();
        click(form, R.id.tv_event_end);
        popup().findViewById(R.id.tv_pop_submit).performClick();

        // the cover from the gallery, uploaded at once
        click(form, R.id.ll_event_cover);
        popup().findViewById(R.id.tv_pickImage).performClick();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("RESULT_SINGLE_PICTURE", photo("cover.jpg")));
        waitFor("the cover upload", () -> ReflectionHelpers.getField(form, "cover") != null);

        // a paid sign-up of 20 yuan
        click(form, R.id.iv_event_is_charge);
        ((EditText) form.findViewById(R.id.et_event_amount)).setText("20");

        // the description in the rich-text editor
        click(form, R.id.ll_event_desc);
        Intent descIntent = shadowOf(form).peekNextStartedActivityForResult().intent;
        EventDescActivity desc = next(form, EventDescActivity.class);
        ((RichEditor) desc.findViewById(R.id.eichEditor)).setHtml("<p>三月十日，杭州萧山</p>");
        click(desc, R.id.tv_finish);
        assertTrue(desc.isFinishing());
        shadowOf(form).receiveResult(descIntent, shadowOf(desc).getResultCode(), shadowOf(desc).getResultIntent());

        click(form, R.id.btn_submit);
        waitFor("the event", form::isFinishing);
        assertEquals("发布成功", toast());
        JsonObject stored = myEvents().get(0).getAsJsonObject();
        assertEquals("春季苗木交流会", stored.get("subject").getAsString());
        assertEquals("<p>三月十日，杭州萧山</p>", stored.get("description").getAsString());
        assertEquals(3, stored.get("sign").getAsInt());
        assertEquals(2000, stored.get("amount").getAsInt());
        assertTrue(stored.get("cover").getAsString().contains("/uploads/"));

        // back on my events, a pull shows it waiting for review
        list.onRefresh();
        ListView rows = list.findViewById(R.id.xlv_my_created_event);
        waitFor("my events", () -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        assertEquals("春季苗木交流会", rowText(rows, 0, R.id.item_live_title));
        assertEquals("等待审核", rowText(rows, 0, R.id.item_tv_content_describe));
    }
}
