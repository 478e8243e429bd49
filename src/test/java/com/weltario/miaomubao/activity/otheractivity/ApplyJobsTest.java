/*
 * Drives the business-selection enrolment screens under Robolectric against the server that
 * TradeScreens provides. The selection screen is opened from a link. It starts the enrolment form,
 * and each product row of the form starts the supplies screen. The main test first creates two of
 * the user's supplies on the server. It then fills the form, meets each validation toast in turn,
 * picks the supplies through pick and attaches a photo by feeding back a gallery result. Finally
 * it reads the stored enrolment back from the server. The other tests cover a link without an id
 * and a user who is not certified.
 */
package com.weltario.miaomubao.activity.otheractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.MyIdentificationActivity;
import com.weltario.miaomubao.trade.TradeScreens;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Enrol in a business selection from its link (ApplyMainActivity), with my supplies and a photo. */
public class ApplyJobsTest extends TradeScreens {

    /**
     * Opens the selection screen as a link with id 1 in its query would. Both the enrolment test
     * and the certification test start here.
     */
    private ApplyMainActivity openApplyLink() {
        return open(ApplyMainActivity.class, new Intent(app, ApplyMainActivity.class).setData(Uri.parse("weltario://apply?id=1")));
    }

    /** Picks my supply of this name for the product at index, on the supplies screen its row opens. */
    private void pick(ApplyComiteActivity form, RecyclerView products, int index, String plant) throws Exception {
        // Tapping the row's plant picker makes the form start the supplies screen, which next
        // builds from what the form started.
        tap(products.getChildAt(index).findViewById(R.id.ll_getPlant));
        SelectApplyActivity select = next(form, SelectApplyActivity.class);
        RecyclerView supplies = select.findViewById(R.id.rlv);
        // The helper expects exactly two supplies listed, matching the two that the enrolment test
        // creates before it opens the link.
        waitFor("my supplies", () -> supplies.getChildCount() == 2);
        for (int i = 0; i < supplies.getChildCount(); i++) {
            View row = supplies.getChildAt(i);
            // Every row whose title matches is clicked, not only the first. A click picks the
            // supply and finishes the screen, as the assertion after the loop checks.
            if (plant.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) row.performClick();
        }
        assertTrue(select.isFinishing());
        // The picked name reaches the form's row later, so the row at the same index is polled
        // rather than read once.
        waitFor("the picked supply", () -> plant.equals(((TextView) products.getChildAt(index).findViewById(R.id.tv_plant)).getText().toString()));
    }

    @Test
    public void enrol_withTwoOfMySuppliesAndAPhoto_theEnrolmentIsStoredAndShown() throws Exception {
        signIn("13800000701");
        // Certifying this user makes tapping tv_state lead to the form instead of the
        // certification prompt that the last test meets.
        server.certify("13800000701", "id");
        // The returned sid is compared later with the supply_sid of the first stored item, and
        // sid2 with the second.
        String sid = call(myToken, "/supply/incomplete/create", "plant_name", "香樟", "unit", "株", "price", "12000").get("sid").getAsString();
        String sid2 = call(myToken, "/supply/incomplete/create", "plant_name", "红枫", "unit", "株", "price", "8000").get("sid").getAsString();

        ApplyMainActivity main = openApplyLink();
        waitFor("the selection", () -> main.findViewById(R.id.tv_state).getVisibility() == View.VISIBLE);
        tap(main, R.id.tv_state);
        // The certification check runs before the form opens, so the test waits until main has
        // started the next activity.
        waitFor("the certification check", () -> shadowOf(main).peekNextStartedActivity() != null);
        ApplyComiteActivity form = next(main, ApplyComiteActivity.class);
        waitFor("the form", () -> "优质苗木评选".equals(text(form, R.id.tv_top_title)));

        ((EditText) form.findViewById(R.id.et_reporter)).setText("萧山苗圃");
        ((EditText) form.findViewById(R.id.et_contacts)).setText("王林");
        ((EditText) form.findViewById(R.id.et_telephone)).setText("1380000070");
        // The phone number is checked before the products. "1380000070" has ten digits and gives
        // the phone toast.
        tap(form, R.id.tv_state);
        assertEquals("填写正确的手机号", toast());
        ((EditText) form.findViewById(R.id.et_telephone)).setText("13800000701");
        // Once the phone number is valid, the still empty product list gives the second toast.
        tap(form, R.id.tv_state);
        assertEquals("请将申报产品补充完整", toast());

        // two products, each one of my supplies with its remark; the first with a photo of its certificate
        RecyclerView products = form.findViewById(R.id.rlv);
        // The second row exists only after tv_add, so the first product is filled in before it is
        // added.
        pick(form, products, 0, "香樟");
        tap(form, R.id.tv_add);
        waitFor("the second product", () -> products.getChildCount() == 2);
        pick(form, products, 1, "红枫");
        ((EditText) products.getChildAt(0).findViewById(R.id.et_remark)).setText("树形端正，冠幅饱满");
        ((EditText) products.getChildAt(1).findViewById(R.id.et_remark)).setText("秋季叶色鲜红");
        // The first cell of the row's media grid holds the add button. It opens a popup whose
        // tv_pickImage starts the gallery for a result.
        tap(((ViewGroup) products.getChildAt(0).findViewById(R.id.ngv_media1)).getChildAt(0).findViewById(R.id.item_add));
        popup().findViewById(R.id.tv_pickImage).performClick();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        ArrayList<String> pictures = new ArrayList<>(List.of(photo("cert.jpg")));
        // The picture paths are returned under RESULT_MULTI_PICTURES, the extra the gallery result
        // is read from here.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("RESULT_MULTI_PICTURES", pictures));

        tap(form, R.id.tv_state);
        // The form finishes only once the enrolment has gone through, and the success toast
        // follows.
        waitFor("the enrolment", form::isFinishing);
        assertEquals("报名成功", toast());
        JsonObject stored = call(myToken, "/user/enroll/business").getAsJsonObject("enroll_business");
        assertEquals("萧山苗圃", stored.get("reporter").getAsString());
        // items is stored as a JSON string inside the enrolment, so it is parsed a second time.
        JsonArray items = JsonParser.parseString(stored.get("items").getAsString()).getAsJsonArray();
        assertEquals(2, items.size());
        JsonObject item = items.get(0).getAsJsonObject();
        assertEquals(sid, item.get("supply_sid").getAsString());
        assertEquals("树形端正，冠幅饱满", item.get("remark").getAsString());
        // The certificate photo was uploaded: its stored address lies under the server's
        // /uploads/.
        assertTrue(item.getAsJsonArray("intellectual_property").get(0).getAsString().startsWith(server.url() + "/uploads/"));
        assertEquals(sid2, items.get(1).getAsJsonObject().get("supply_sid").getAsString());

        // the selection page now offers to see the enrolment
        waitFor("the page", () -> main.findViewById(R.id.tv_see_apply).getVisibility() == View.VISIBLE);
        // After enrolling, the enrol button is gone and the button to see the enrolment shows
        // instead.
        assertEquals(View.GONE, main.findViewById(R.id.tv_state).getVisibility());
    }

    @Test
    public void aLinkWithoutAnId_opensTheSelection() throws Exception {
        signIn("13800002303");
        // The link has no query at all, yet the screen still loads a selection and stays open.
        ApplyMainActivity main = open(ApplyMainActivity.class, new Intent(app, ApplyMainActivity.class).setData(Uri.parse("weltario://apply")));
        waitFor("the selection", () -> main.findViewById(R.id.tv_state).getVisibility() == View.VISIBLE);
        assertFalse(main.isFinishing());
    }

    @Test
    public void enrol_withoutRealNameCertification_leadsToCertifying() throws Exception {
        signIn("13800000702");
        ApplyMainActivity main = openApplyLink();
        waitFor("the selection", () -> main.findViewById(R.id.tv_state).getVisibility() == View.VISIBLE);
        click(main, R.id.tv_state);
        // Without real-name certification a popup asks first. Its tv_sure starts
        // MyIdentificationActivity.
        waitFor("the prompt", () -> shadowOf(app).getLatestPopupWindow() != null);
        popup().findViewById(R.id.tv_sure).performClick();
        assertEquals(MyIdentificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Nothing was stored, so the server answers enroll_business as JSON null.
        assertTrue(call(myToken, "/user/enroll/business").get("enroll_business").isJsonNull());
    }
}
