/*
 * Robolectric tests that report content through CreateIssueActivity and check the issue record the
 * test server stores. Each test first sets up content over server calls as one user, then logs in
 * as a second user and drives the real screens: a detail screen's "more" control, then a popup or
 * list menu, then the report form. Every test gets a new SupplyScreens from setUp, which tearDown
 * stops. Assertions read the started intents, the toast and the stored "issue" records, whose
 * source_type tells which screen reported (1 supply, 6 topic, 61 comment, 4 user).
 */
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

/** Report content from the detail screens' "more" entries through CreateIssueActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Shared by the helpers and tests; it gives access to the app, the test server's records and
     * the logged-in user (me).
     */
    private SupplyScreens screens;

    @Before
    public void setUp() throws Exception {
        // Built anew before each test; the first test's count of exactly one issue record assumes
        // the records start empty.
        screens = new SupplyScreens();
    }

    @After
    public void tearDown() {
        // Pairs with setUp so that each test's screens are stopped before the next test builds its
        // own.
        screens.stop();
    }

    private static View popup(android.app.Activity a) {
        // Returns the most recently shown popup that Robolectric recorded, so it must be called
        // right after the tap that opens the menu; otherwise an older popup could come back.
        return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View find(View v, String text) {
        // Depth-first: the view itself is tested before its children, and only an exact match of
        // the whole text counts.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        // Null when no TextView in the tree carries the text, which lets callers test a row for a
        // match.
        return null;
    }

    @Test
    public void reportASupply_theServerStoresTheReportWithItsSourceAndType() throws Exception {
        // The supply is published by one user and reported by another, so create_userid below must
        // equal the second login.
        screens.login("13800000031");
        String sid = screens.publish("紫薇", "株", 300, 1999, 3).getString("sid");
        screens.login("13800000032");

        SupplyDetailActivity detail = SupplyScreens.open(SupplyDetailActivity.class,
                new Intent(screens.app, SupplyDetailActivity.class).putExtra("ID", sid));
        // The detail loads asynchronously; waiting for the plant name means the menu acts on a
        // loaded supply.
        SupplyScreens.waitFor(() -> "紫薇".equals(SupplyScreens.text(detail, R.id.tv_plant_name)));
        SupplyScreens.click(detail, R.id.iv_more);
        popup(detail).findViewById(R.id.ll_pop_supply_issue).performClick();
        // Robolectric records the started intent but does not start the screen, so the test opens
        // CreateIssueActivity itself from that intent.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(CreateIssueActivity.class.getName(), next.getComponent().getClassName());

        CreateIssueActivity report = SupplyScreens.open(CreateIssueActivity.class, next);
        // Picking the second reason row is what makes the stored type 2.
        SupplyScreens.click(report, R.id.ll_issue_type2);
        ((EditText) report.findViewById(R.id.et_content)).setText("价格虚假");
        SupplyScreens.click(report, R.id.btn_submit);
        // The form finishes itself after a successful submit, so finishing is the signal that the
        // server call has completed.
        SupplyScreens.waitFor(report::isFinishing);
        assertEquals("举报成功！", SupplyScreens.toast());

        List<JsonObject> issues = screens.server.records("issue");
        assertEquals(1, issues.size());
        JsonObject issue = issues.get(0);
        assertEquals(sid, issue.get("source_id").getAsString());
        // Reporting from the supply detail stores source_type 1.
        assertEquals(1, issue.get("source_type").getAsInt());
        assertEquals(2, issue.get("type").getAsInt());
        assertEquals("价格虚假", issue.get("issue").getAsString());
        assertEquals(screens.me.getUserid(), issue.get("create_userid").getAsString());
    }

    /** Taps the item of the showing "more" menu (PopupMore) that reads the given text. */
    private static void menuItem(android.app.Activity a, String text) {
        // Walks the PopupMore layout: the list is the first child of the popup root's second
        // child. A layout change there breaks this lookup.
        ListView menu = (ListView) ((ViewGroup) ((ViewGroup) popup(a)).getChildAt(1)).getChildAt(0);
        int row = -1;
        for (int p = 0; p < menu.getAdapter().getCount(); p++) {
            // Each row is built fresh with a null convertView so it can be searched; when several
            // rows match, the last one wins.
            if (find(menu.getAdapter().getView(p, null, menu), text) != null) row = p;
        }
        assertTrue("no " + text + " in the menu", row >= 0);
        // Clicks with a freshly built row, using the row index as both position and id.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
    }

    /** Sends the report screen the intent opens with the reason of that row picked; the report stored. */
    private JsonObject report(Intent intent, int reasonRow) {
        // The reasonRow parameter is a view id such as R.id.ll_issue_type3, not a row position;
        // clicking that view picks the reason.
        assertEquals(CreateIssueActivity.class.getName(), intent.getComponent().getClassName());
        CreateIssueActivity report = SupplyScreens.open(CreateIssueActivity.class, intent);
        SupplyScreens.click(report, reasonRow);
        SupplyScreens.click(report, R.id.btn_submit);
        SupplyScreens.waitFor(report::isFinishing);
        assertEquals("举报成功！", SupplyScreens.toast());
        List<JsonObject> issues = screens.server.records("issue");
        // Takes the last stored record as the one this submit produced, which lets the test report
        // several sources in turn.
        return issues.get(issues.size() - 1);
    }

    @Test
    public void topicCommentAndUserHomeEntries_reportTheirSourceWithThePickedReason() throws Exception {
        XUser author = screens.login("13800000033");
        // Group, topic and two comments are created as the author; cid keeps the id of the second
        // comment, which is long-pressed later.
        int gid = screens.call("/group/create", HttpClientManager.newRequestWithParam("name", "苗木小组")).getInt("id");
        int tid = screens.call("/group/topic/create", HttpClientManager.newRequest()
                .put("gid", gid).put("content", "出售红叶石楠")).getInt("id");
        screens.call("/group/topic/comment/create", HttpClientManager.newRequest().put("gid", gid).put("tid", tid).put("content", "有货"));
        int cid = screens.call("/group/topic/comment/create", HttpClientManager.newRequest()
                .put("gid", gid).put("tid", tid).put("content", "加微信细聊")).getInt("id");
        screens.login("13800000034");

        // topic detail: "more" → 举报 reports the topic (type 6)
        TopicDetailActivity.currentTopic = null; // opened by id: no topic handed over by a list
        TopicDetailActivity topic = SupplyScreens.open(TopicDetailActivity.class,
                new Intent().putExtra("TOPIC_ID", tid).putExtra("GROUP_ID", gid));
        ListView comments = topic.findViewById(R.id.xlv_discover_comment);
        // At least one real comment row must be loaded beyond the headers and footers before the
        // menu and the long-press can work.
        SupplyScreens.waitFor(() -> comments.getAdapter().getCount() > comments.getHeaderViewsCount() + comments.getFooterViewsCount());
        SupplyScreens.click(topic, R.id.ll_more_lay);
        menuItem(topic, "举报");
        JsonObject issue = report(shadowOf(topic).getNextStartedActivity(), R.id.ll_issue_type3);
        assertEquals(String.valueOf(tid), issue.get("source_id").getAsString());
        assertEquals(6, issue.get("source_type").getAsInt());
        assertEquals(3, issue.get("type").getAsInt());

        // a long-pressed comment (the second): 举报 reports that comment (type 61)
        int second = comments.getHeaderViewsCount() + 1;
        // Position is the header count plus one, the second comment; for example, one header makes
        // it position 2. The listener is called directly with that built row.
        comments.getOnItemLongClickListener().onItemLongClick(comments, comments.getAdapter().getView(second, null, comments), second, second);
        menuItem(topic, "举报");
        issue = report(shadowOf(topic).getNextStartedActivity(), R.id.ll_issue_type1);
        assertEquals(String.valueOf(cid), issue.get("source_id").getAsString());
        assertEquals(61, issue.get("source_type").getAsInt());
        assertEquals(1, issue.get("type").getAsInt());
        // The static field is cleared again so the topic shown here does not carry into later
        // tests.
        TopicDetailActivity.currentTopic = null;

        // another user's home page, "more" screen: 举报 reports the user (type 4)
        OtherUserIndexMoreActivity more = SupplyScreens.open(OtherUserIndexMoreActivity.class,
                new Intent().putExtra("USER_INFO", author));
        SupplyScreens.click(more, R.id.ll_report);
        Intent toUser = shadowOf(more).getNextStartedActivity();
        assertEquals(CreateIssueActivity.class.getName(), toUser.getComponent().getClassName());
        // The user report is checked only at the intent: the user's id goes in SOURCE_ID_WITH_TYPE
        // and type 4 in SOURCE_TYPE.
        assertEquals(author.getUserid(), toUser.getStringExtra("SOURCE_ID_WITH_TYPE"));
        assertEquals(4, toUser.getIntExtra("SOURCE_TYPE", 0));

        // opened from the home page before its user has loaded, the screen has no user: 举报 does nothing
        OtherUserIndexMoreActivity early = SupplyScreens.open(OtherUserIndexMoreActivity.class, new Intent());
        // The empty intent carries no USER_INFO, so the screen has no user to report.
        SupplyScreens.click(early, R.id.ll_report);
        // A null next intent means the tap started nothing.
        assertEquals(null, shadowOf(early).getNextStartedActivity());
    }
}
