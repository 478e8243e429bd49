package com.weltario.miaomubao.activity.otheractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.MyIdentificationActivity;
import com.weltario.miaomubao.trade.TradeScreens;

import org.junit.Test;

/** Job P1: enrol in a business selection from its link (ApplyMainActivity), with one of my supplies. */
public class ApplyJobsTest extends TradeScreens {

    private ApplyMainActivity openApplyLink() {
        return open(ApplyMainActivity.class, new Intent(app, ApplyMainActivity.class).setData(Uri.parse("weltario://apply?id=1")));
    }

    @Test
    public void enrol_withOneOfMySupplies_theEnrolmentIsStoredAndShown() throws Exception {
        signIn("13800000701");
        server.certify("13800000701", "id");
        String sid = call(myToken, "/supply/incomplete/create", "plant_name", "香樟", "unit", "株", "price", "12000").get("sid").getAsString();

        ApplyMainActivity main = openApplyLink();
        waitFor("the selection", () -> main.findViewById(R.id.tv_state).getVisibility() == View.VISIBLE);
        click(main, R.id.tv_state);
        waitFor("the certification check", () -> shadowOf(main).peekNextStartedActivity() != null);
        ApplyComiteActivity form = next(main, ApplyComiteActivity.class);
        waitFor("the form", () -> "优质苗木评选".equals(text(form, R.id.tv_top_title)));

        ((EditText) form.findViewById(R.id.et_reporter)).setText("萧山苗圃");
        ((EditText) form.findViewById(R.id.et_contacts)).setText("王林");
        ((EditText) form.findViewById(R.id.et_telephone)).setText("13800000701");
        ((EditText) form.findViewById(R.id.et_telephone)).setText("1380000070");
        click(form, R.id.tv_state);
        assertEquals("填写正确的手机号", toast());
        ((EditText) form.findViewById(R.id.et_telephone)).setText("13800000701");
        click(form, R.id.tv_state);
        assertEquals("请将申报产品补充完整", toast());

        // the product: one of my supplies, picked from my list, and its remark
        RecyclerView products = form.findViewById(R.id.rlv);
        View product = products.getChildAt(0);
        product.findViewById(R.id.ll_getPlant).performClick();
        SelectApplyActivity select = next(form, SelectApplyActivity.class);
        RecyclerView supplies = select.findViewById(R.id.rlv);
        waitFor("my supplies", () -> supplies.getChildCount() > 0);
        assertEquals("香樟", ((TextView) supplies.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        supplies.getChildAt(0).performClick();
        assertTrue(select.isFinishing());
        waitFor("the picked supply", () -> "香樟".equals(((TextView) products.getChildAt(0).findViewById(R.id.tv_title)).getText().toString()));
        ((EditText) products.getChildAt(0).findViewById(R.id.et_remark)).setText("树形端正，冠幅饱满");

        click(form, R.id.tv_state);
        waitFor("the enrolment", form::isFinishing);
        assertEquals("报名成功", toast());
        JsonObject stored = call(myToken, "/user/enroll/business").getAsJsonObject("enroll_business");
        assertEquals("萧山苗圃", stored.get("reporter").getAsString());
        JsonObject item = JsonParser.parseString(stored.get("items").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(sid, item.get("supply_sid").getAsString());
        assertEquals("树形端正，冠幅饱满", item.get("remark").getAsString());

        // the selection page now offers to see the enrolment
        waitFor("the page", () -> main.findViewById(R.id.tv_see_apply).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.tv_state).getVisibility());
    }

    @Test
    public void enrol_withoutRealNameCertification_leadsToCertifying() throws Exception {
        signIn("13800000702");
        ApplyMainActivity main = openApplyLink();
        waitFor("the selection", () -> main.findViewById(R.id.tv_state).getVisibility() == View.VISIBLE);
        click(main, R.id.tv_state);
        waitFor("the prompt", () -> shadowOf(app).getLatestPopupWindow() != null);
        popup().findViewById(R.id.tv_sure).performClick();
        assertEquals(MyIdentificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(call(myToken, "/user/enroll/business").get("enroll_business").isJsonNull());
    }
}
