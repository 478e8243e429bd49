package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.XUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** R3: report content from the detail screens' "more" entries through CreateIssueActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private SupplyScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new SupplyScreens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private static View popup(android.app.Activity a) {
        return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    @Test
    public void reportASupply_theServerStoresTheReportWithItsSourceAndType() throws Exception {
        screens.login("13800000031");
        String sid = screens.publish("紫薇", "株", 300, 1999, 3).getString("sid");
        screens.login("13800000032");

        SupplyDetailActivity detail = SupplyScreens.open(SupplyDetailActivity.class,
                new Intent(screens.app, SupplyDetailActivity.class).putExtra("ID", sid));
        SupplyScreens.waitFor(() -> "紫薇".equals(SupplyScreens.text(detail, R.id.tv_plant_name)));
        SupplyScreens.click(detail, R.id.iv_more);
        popup(detail).findViewById(R.id.ll_pop_supply_issue).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(CreateIssueActivity.class.getName(), next.getComponent().getClassName());

        CreateIssueActivity report = SupplyScreens.open(CreateIssueActivity.class, next);
        SupplyScreens.click(report, R.id.ll_issue_type2);
        ((EditText) report.findViewById(R.id.et_content)).setText("价格虚假");
        SupplyScreens.click(report, R.id.btn_submit);
        SupplyScreens.waitFor(report::isFinishing);
        assertEquals("举报成功！", SupplyScreens.toast());

        List<JsonObject> issues = screens.server.records("issue");
        assertEquals(1, issues.size());
        JsonObject issue = issues.get(0);
        assertEquals(sid, issue.get("source_id").getAsString());
        assertEquals(1, issue.get("source_type").getAsInt());
        assertEquals(2, issue.get("type").getAsInt());
        assertEquals("价格虚假", issue.get("issue").getAsString());
        assertEquals(screens.me.getUserid(), issue.get("create_userid").getAsString());
    }

    @Test
    public void topicAndUserHomeEntries_openTheReportWithTheirSource() throws Exception {
        XUser author = screens.login("13800000033");
        int gid = screens.call("/group/create", HttpClientManager.newRequestWithParam("name", "苗木小组")).getInt("id");
        int tid = screens.call("/group/topic/create", HttpClientManager.newRequest()
                .put("gid", gid).put("title", "红叶石楠").put("content", "出售红叶石楠")).getInt("id");
        screens.login("13800000034");

        // topic detail: "more" → 举报 reports the topic (type 6)
        TopicDetailActivity topic = SupplyScreens.open(TopicDetailActivity.class,
                new Intent().putExtra("TOPIC_ID", tid).putExtra("GROUP_ID", gid));
        SupplyScreens.waitFor(() -> SupplyScreens.text(topic, R.id.tv_content).contains("出售红叶石楠"));
        SupplyScreens.click(topic, R.id.ll_more_lay);
        ListView menu = (ListView) ((ViewGroup) ((ViewGroup) popup(topic)).getChildAt(1)).getChildAt(0);
        int row = -1;
        for (int p = 0; p < menu.getAdapter().getCount(); p++) {
            if (find(menu.getAdapter().getView(p, null, menu), "举报") != null) row = p;
        }
        assertTrue("no 举报 in the menu", row >= 0);
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        Intent toTopic = shadowOf(topic).getNextStartedActivity();
        assertEquals(CreateIssueActivity.class.getName(), toTopic.getComponent().getClassName());
        assertEquals(String.valueOf(tid), toTopic.getStringExtra("SOURCE_ID_WITH_TYPE"));
        assertEquals(6, toTopic.getIntExtra("SOURCE_TYPE", 0));

        // another user's home page, "more" screen: 举报 reports the user (type 4)
        OtherUserIndexMoreActivity more = SupplyScreens.open(OtherUserIndexMoreActivity.class,
                new Intent().putExtra("USER_INFO", author));
        SupplyScreens.click(more, R.id.ll_report);
        Intent toUser = shadowOf(more).getNextStartedActivity();
        assertEquals(CreateIssueActivity.class.getName(), toUser.getComponent().getClassName());
        assertEquals(author.getUserid(), toUser.getStringExtra("SOURCE_ID_WITH_TYPE"));
        assertEquals(4, toUser.getIntExtra("SOURCE_TYPE", 0));
    }
}
