/*
 * Robolectric tests of the purchase and quote screens, built on the TradeScreens helpers. Each
 * test seeds data through server calls under user tokens, then signs in, opens a screen and drives
 * it with clicks, touches, swipes and popup menus. Two things are checked: what the screen lists
 * or opens, and what the server holds afterwards. Screens load asynchronously, so every check on a
 * list waits with waitFor. Where a second load follows within a second, the test sleeps first,
 * because the screen drops loads asked that soon.
 */
package com.weltario.miaomubao.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.AddProjectListActivity;
import com.weltario.miaomubao.activity.MainActivity;
import com.weltario.miaomubao.activity.MyPurchaseProjectActivity;
import com.weltario.miaomubao.activity.MyQuoteActivity;
import com.weltario.miaomubao.activity.PurchaseDetailActivity;
import com.weltario.miaomubao.activity.PurchaseProjectDetailActivity;
import com.weltario.miaomubao.activity.ReceivedAllQuoteActivity;
import com.weltario.miaomubao.activity.ReceivedPurchaseActivity;
import com.weltario.miaomubao.activity.ReceivedQuoteFilterActivity;
import com.weltario.miaomubao.activity.ReportPriceDetail2Activity;
import com.weltario.miaomubao.activity.ReportPriceDetailActivity;
import com.weltario.miaomubao.activity.SeachMyQuoteActivity;
import com.weltario.miaomubao.activity.SeachReceivedPurchaseActivity;
import com.weltario.miaomubao.activity.SearchReceivedAllQuoteActivity;
import com.weltario.miaomubao.activity.SendPurchaseChoiceActivity;
import com.weltario.miaomubao.activity.SendPurchaseManualActivity;
import com.weltario.miaomubao.activity.SendReportPriceActivity;

import com.weltario.components.SingleDatetimePicker;
import com.weltario.components.wheelpicker.WheelPicker;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/** Publish a purchase, my projects, received quotes, received purchases, quote, my quotes. */
public class PurchaseQuoteScreensTest extends TradeScreens {

    /**
     * Formats now plus the given days as a UTC ISO timestamp. inDays(5) gives a closing time five
     * days ahead and inDays(-1) one that has already passed, which puts a project in the ended
     * tab.
     */
    private static String inDays(int days) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.now().plus(days, ChronoUnit.DAYS));
    }

    /** A buyer's published project with one item; returns the item's sid. */
    private String publishPurchase(String buyer, String plant) throws Exception {
        // State "50" is the pushed state, per the tabs test below; the project closes in five
        // days, so it stays open.
        String pid = call(buyer, "/purchase/project/create", "project", "河道绿化", "province", "浙江省",
                "city", "杭州市", "postcode", "310000", "close_time", inDays(5), "state", "50").get("pid").getAsString();
        // Adds a single item of 100 株 to that project; its sid is what sellers quote on.
        return call(buyer, "/purchase/incomplete/create", "pid", pid, "plant_name", plant, "quantity", "100",
                "unit", "株").get("sid").getAsString();
    }

    private void pickFirstRegion() {
        // Confirms the region popup without turning any wheel, so whatever the wheels show on
        // opening is taken.
        popup().findViewById(R.id.tv_pop_submit).performClick();
    }

    private static void tab(android.app.Activity screen, int index) {
        ((ViewGroup) screen.findViewById(R.id.dmt_menus)).getChildAt(index).performClick();
    }

    private JsonArray quotesTo(String buyer) throws Exception {
        // Quotes the given buyer has received, as the server lists them; the starring tests rely
        // on newest-first order.
        return call(buyer, "/purchase/user/quotes").getAsJsonArray("purchase_quotes");
    }

    @Test
    public void publishManually_createsTheProjectAndOpensItsItemForm() throws Exception {
        signIn("13800000101");
        SendPurchaseChoiceActivity choice = open(SendPurchaseChoiceActivity.class);
        click(choice, R.id.xll_purchase_manual);
        SendPurchaseManualActivity form = next(choice, SendPurchaseManualActivity.class);

        click(form, R.id.ll_add_plant);
        // With no project name, adding an item is refused before any other field is checked.
        assertEquals("项目名称不能为空！", toast());

        ((EditText) form.findViewById(R.id.et_project_name)).setText("河道绿化");
        click(form, R.id.tv_plant_address);
        pickFirstRegion();
        click(form, R.id.tv_limit_time);
        popup().findViewById(R.id.tv_pop_submit).performClick(); // today
        click(form, R.id.ll_add_plant);
        // A closing time of today is rejected, because it must lie after the current time.
        assertEquals("结束时间必须大于当前时间！", toast());
        click(form, R.id.tv_limit_time);
        // the user turns the year wheel one year on (the wheel runs from 50 years back, so index 51 is next year)
        SingleDatetimePicker picker = ReflectionHelpers.getField(form, "datetimePicker");
        WheelPicker years = popup().findViewById(R.id.wp_pop_1);
        // The picker's listener is called directly with index 51, as a scroll of the wheel would
        // call it.
        picker.onItemSelected(years, null, 51);
        popup().findViewById(R.id.tv_pop_submit).performClick();
        click(form, R.id.ll_add_plant);
        // Peeking leaves the intent in place so next() can still take it; the wait covers the
        // project-create call that runs before the item form opens.
        waitFor("the item form", () -> org.robolectric.Shadows.shadowOf(form).peekNextStartedActivity() != null);
        AddProjectListActivity item = next(form, AddProjectListActivity.class);
        String pid = item.getIntent().getStringExtra("STRING_PID");
        // The pid handed to the item form must name a project the server holds under the typed
        // name.
        JsonObject project = call(myToken, "/purchase/project", "pid", pid).getAsJsonObject("purchase_project");
        assertEquals("河道绿化", project.get("project").getAsString());
    }

    @Test
    public void myProjects_fromTheMeTab_listsThePublishedProjectAndOpensIt() throws Exception {
        signIn("13800000102");
        publishPurchase(myToken, "香樟");
        MainActivity main = open(MainActivity.class);
        click(main, R.id.tab4);
        tap(main, R.id.ll_my_procurement); // 我的采购
        MyPurchaseProjectActivity mine = next(main, MyPurchaseProjectActivity.class);
        ListView list = mine.findViewById(R.id.xlv_my_purchase);
        waitFor("my projects", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals("河道绿化", rowText(list, 0, R.id.item_tv_name));
        // Tapping a row's scroller opens the project's detail screen.
        row(list, 0).findViewById(R.id.item_dsd_scroller).performClick();
        PurchaseProjectDetailActivity detail = next(mine, PurchaseProjectDetailActivity.class);
        ((android.view.ViewGroup) detail.findViewById(R.id.dmt_menus)).getChildAt(1).performClick(); // the project tab
        waitFor("the project detail", () -> {
            android.widget.TextView name = detail.findViewById(R.id.tv_project_name);
            // The name view is checked for null first, since it may not exist until the project
            // tab's content is built.
            return name != null && "河道绿化".contentEquals(name.getText());
        });
    }

    @Test
    public void myProjects_aDraftOpensOnATap_aSwipeDeletesOneOfItsPurchasesAndThenTheDraft() throws Exception {
        signIn("13800000109");
        String pid = call(myToken, "/purchase/project/create", "project", "公园改造", "province", "浙江省", "city", "杭州市",
                "postcode", "310000", "close_time", inDays(5), "state", "0").get("pid").getAsString(); // a draft
        // Three purchases go into the draft, so one swipe-delete leaves two rows.
        for (String plant : new String[] {"香樟", "银杏", "红枫"})
            call(myToken, "/purchase/incomplete/create", "pid", pid, "plant_name", plant, "quantity", "10", "unit", "株");
        MyPurchaseProjectActivity mine = open(MyPurchaseProjectActivity.class);
        ListView projects = mine.findViewById(R.id.xlv_my_purchase);
        waitFor("my projects", () -> rows(projects) == 1);
        // A draft opens the manual form for editing rather than a detail screen.
        touch(row(projects, 0).findViewById(R.id.item_tv_name));
        SendPurchaseManualActivity form = next(mine, SendPurchaseManualActivity.class);

        ListView purchases = form.findViewById(R.id.xlv_plant_list);
        waitFor("the draft's purchases", () -> rows(purchases) == 3);
        String first = rowText(purchases, 0, R.id.item_tv_name);
        swipeOpenAndDelete(form, purchases);
        assertEquals(2, call(myToken, "/purchase/project/purchases", "pid", pid).getAsJsonArray("purchases").size());
        String left = rowText(purchases, 0, R.id.item_tv_name);
        // After the deletion the first row shows a different plant, so the list was refreshed and
        // not just closed.
        assertTrue(!left.equals(first));
        touch(row(purchases, 0).findViewById(R.id.item_tv_name)); // the purchase left is shown closed and opens
        AddProjectListActivity edit = next(form, AddProjectListActivity.class);
        // The edit screen receives the purchase that is left through the PURCHASE_INFO extra.
        assertEquals(left, ((com.weltario.miaomubao.beans.Purchase) edit.getIntent().getSerializableExtra("PURCHASE_INFO")).getPlant_name());

        // Swipe-deleting the draft on the project list removes it from the server too, leaving no
        // projects.
        swipeOpenAndDelete(mine, projects);
        assertEquals(0, call(myToken, "/purchase/projects").getAsJsonArray("purchase_projects").size());
    }

    @Test
    public void receivedQuotes_listTheSellersQuoteAndOpenIt() throws Exception {
        signIn("13800000103");
        String sid = publishPurchase(myToken, "香樟");
        String seller = token("13800000203");
        // Prices are sent in hundredths: 1250 is shown as 12.50 and 1300 as 13.00.
        for (String price : new String[] {"1250", "1300"})
            call(seller, "/purchase/quote/create", "sid", sid, "price", price, "quantity", "80", "province", "浙江省",
                    "city", "杭州市", "postcode", "310000");

        ReceivedAllQuoteActivity quotes = open(ReceivedAllQuoteActivity.class);
        ListView list = quotes.findViewById(R.id.xlv_all_quote);
        waitFor("the received quote", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // Letting any further load finish before counting would expose a duplicate append of the
        // same quotes.
        settle();
        assertEquals(2, rows(list)); // each listed once
        // Row 1 holds the 1250 quote, so the 1300 quote, sent later, is listed above it.
        assertEquals("12.50", rowText(list, 1, R.id.item_tv_price));
        row(list, 0).findViewById(R.id.item_dsd_scroller).performClick();
        ReportPriceDetailActivity detail = next(quotes, ReportPriceDetailActivity.class);
        // The detail is judged loaded once the quantity of 80 shows.
        waitFor("the quote detail", () -> text(detail, R.id.tv_plant_count).startsWith("80"));
        swipeOpenAndDelete(quotes, list);
        // The swipe-delete must reach the server, leaving the buyer one quote.
        assertEquals(1, quotesTo(myToken).size());
        touch(row(list, 0).findViewById(R.id.item_tv_name)); // the quote left is shown closed and opens
        ReportPriceDetailActivity left = next(quotes, ReportPriceDetailActivity.class);
        waitFor("the quote left", () -> text(left, R.id.tv_plant_price).startsWith("12.5"));
        editAndDone(open(SearchReceivedAllQuoteActivity.class), R.id.rl_quote_bottom); // the search screen's edit bar
    }

    @Test
    public void receivedPurchases_listOtherBuyersItemsAndOpenOne() throws Exception {
        // The purchase is published by another buyer before signing in, so it appears among the
        // signed-in user's received purchases.
        publishPurchase(token("13800000204"), "银杏");
        signIn("13800000104");
        ReceivedPurchaseActivity received = open(ReceivedPurchaseActivity.class);
        ListView list = received.findViewById(R.id.xlv_purchase_list);
        waitFor("received purchases", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()
                && "银杏".equals(rowText(list, 0, R.id.item_tv_name)));
        row(list, 0).findViewById(R.id.item_dsd_scroller).performClick();
        PurchaseDetailActivity detail = next(received, PurchaseDetailActivity.class);
        waitFor("the purchase detail", () -> "银杏".equals(text(detail, R.id.tv_name)));
        swipeOpenAndDelete(received, list);
        editAndDone(open(SeachReceivedPurchaseActivity.class), R.id.xlv_purchase_bottom); // the search screen's edit bar
    }

    @Test
    public void quote_onAReceivedPurchaseReachesTheBuyer() throws Exception {
        String buyer = token("13800000205");
        publishPurchase(buyer, "银杏");
        signIn("13800000105");
        ReceivedPurchaseActivity received = open(ReceivedPurchaseActivity.class);
        ListView list = received.findViewById(R.id.xlv_purchase_list);
        waitFor("received purchases", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // The row's quote-now control opens the quote form for that purchase.
        row(list, 0).findViewById(R.id.item_tv_do_it_now).performClick();
        SendReportPriceActivity quote = next(received, SendReportPriceActivity.class);

        click(quote, R.id.btn_submit);
        // The price is checked first and the origin region after it; quantity is typed together
        // with the price, so its own check is not exercised here.
        assertEquals("价格不能为空", toast());
        type(quote, R.id.et_plant_price, "12.5");
        type(quote, R.id.et_plant_count, "80");
        click(quote, R.id.btn_submit);
        assertEquals("苗源地不能为空", toast());
        tap(quote, R.id.tv_plant_address);
        pickFirstRegion();
        click(quote, R.id.btn_submit);
        waitFor("the quote sent", quote::isFinishing);
        assertEquals("报价成功！", toast());
        JsonObject sent = quotesTo(buyer).get(0).getAsJsonObject();
        // The typed 12.5 reaches the buyer as 1250, stored in hundredths.
        assertEquals(1250, sent.get("price").getAsInt());
        assertEquals(80, sent.get("quantity").getAsInt());
    }

    @Test
    public void myQuotes_listTheQuoteISentAndOpenIt() throws Exception {
        String sid = publishPurchase(token("13800000206"), "红枫");
        signIn("13800000106");
        for (String price : new String[] {"3000", "3100"})
            call(myToken, "/purchase/quote/create", "sid", sid, "price", price, "quantity", "20", "province", "浙江省",
                    "city", "杭州市", "postcode", "310000");
        MyQuoteActivity mine = open(MyQuoteActivity.class);
        ListView list = mine.findViewById(R.id.xlv_all_quote);
        waitFor("my quotes", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // Row 1 shows 30.00, the 3000 quote; the later 3100 quote sits above it.
        assertEquals("30.00", rowText(list, 1, R.id.item_tv_price));
        // Opens row 1, so the detail must show the 3000 quote's quantity 20 and a price starting
        // with 30.
        row(list, 1).findViewById(R.id.item_dsd_scroller).performClick();
        ReportPriceDetail2Activity detail = next(mine, ReportPriceDetail2Activity.class);
        waitFor("the quote detail", () -> text(detail, R.id.tv_plant_count).startsWith("20"));
        assertTrue(text(detail, R.id.tv_plant_price).startsWith("30"));
        swipeOpenAndDelete(mine, list);
        touch(row(list, 0).findViewById(R.id.item_tv_name)); // the quote left is shown closed and opens
        ReportPriceDetail2Activity left = next(mine, ReportPriceDetail2Activity.class);
        // A price starting with 30 rather than 31 shows that the 3000 quote is the one left after
        // the deletion.
        waitFor("the quote left", () -> text(left, R.id.tv_plant_price).startsWith("30"));
    }

    @Test
    public void myProjects_tabsFilterByStateAndPlusOpensTheChooser() throws Exception {
        signIn("13800000108");
        publishPurchase(myToken, "香樟"); // 河道绿化: pushed, open five more days
        call(myToken, "/purchase/project/create", "project", "公园改造", "province", "浙江省", "city", "杭州市",
                "postcode", "310000", "close_time", inDays(-1), "state", "50");
        MyPurchaseProjectActivity mine = open(MyPurchaseProjectActivity.class);
        ListView list = mine.findViewById(R.id.xlv_my_purchase);
        // The default tab lists both projects before any filtering.
        waitFor("my projects", () -> rows(list) == 2);

        tab(mine, 2); // 已推送
        waitFor("the pushed project alone", () -> rows(list) == 1 && "河道绿化".equals(rowText(list, 0, R.id.item_tv_name)));
        tab(mine, 3); // 已结束
        waitFor("the ended project alone", () -> rows(list) == 1 && "公园改造".equals(rowText(list, 0, R.id.item_tv_name)));
        assertEquals("已结束", rowText(list, 0, R.id.item_tv_state));

        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_setting1).getVisibility());
        // The action bar's setting slot shows a plus sign, and tapping it opens the publish
        // chooser.
        assertEquals("+", text(mine, R.id.tv_setting1));
        click(mine, R.id.tv_setting1);
        next(mine, SendPurchaseChoiceActivity.class);
    }

    @Test
    public void myQuotes_starredTabListsOnlyStarred_editMarksAllRead() throws Exception {
        String buyer = token("13800000207");
        String maple = publishPurchase(buyer, "红枫");
        String ginkgo = publishPurchase(buyer, "银杏");
        signIn("13800000107");
        for (String sid : new String[] {maple, ginkgo}) {
            call(myToken, "/purchase/quote/create", "sid", sid, "price", "3000", "quantity", "20", "province", "浙江省",
                    "city", "杭州市", "postcode", "310000");
        }
        // Index 1 of the buyer's newest-first list is the 红枫 quote, so only that quote is starred.
        String starred = quotesTo(buyer).get(1).getAsJsonObject().get("id").getAsString(); // newest first: 红枫 is the older
        call(myToken, "/purchase/quote/star", "id", starred, "star", "1");
        MyQuoteActivity mine = open(MyQuoteActivity.class);
        ListView list = mine.findViewById(R.id.xlv_all_quote);
        waitFor("my quotes", () -> rows(list) == 2);
        assertEquals("我的报价", text(mine, R.id.actionbar_tv_title));

        // The tab label is the first child of the menu bar's third child.
        android.widget.TextView starTab = (android.widget.TextView) ((ViewGroup) ((ViewGroup) mine.findViewById(R.id.dmt_menus)).getChildAt(2)).getChildAt(0);
        assertEquals("星标", starTab.getText().toString());
        // A label that is fully transparent or tiny would pass the text check yet be unseen; alpha
        // above zero and size above 10 rule that out.
        assertTrue("the tab's word shows", android.graphics.Color.alpha(starTab.getCurrentTextColor()) > 0 && starTab.getTextSize() > 10);
        Thread.sleep(1100); // the screen drops a load asked within a second of the last one, as a user is slower
        tab(mine, 2); // 星标
        waitFor("the starred quote alone", () -> rows(list) == 1 && "红枫".equals(rowText(list, 0, R.id.item_tv_name)));

        click(mine, R.id.actionbar_fl_rightest); // 编辑
        assertEquals(View.VISIBLE, mine.findViewById(R.id.rl_quote_bottom).getVisibility());
        click(mine, R.id.tv_all); // nothing checked: the menu offers 标记为已读 for all
        // The same PopupMore layout walk as menu().
        ListView menu = (ListView) ((ViewGroup) ((ViewGroup) popup()).getChildAt(1)).getChildAt(0);
        assertEquals("标记为已读", ((com.weltario.miaomubao.widget.pub.PopupMore.PopMenu) menu.getAdapter().getItem(0)).getText());
        // With nothing checked, clicking position 0 applies mark-as-read to all the quotes listed.
        menu.performItemClick(null, 0, 0);
        waitFor("edit mode left", () -> "编辑".equals(text(mine, R.id.actionbar_tv_rightest)));
        assertEquals(View.GONE, mine.findViewById(R.id.rl_quote_bottom).getVisibility());
        // The server must report no unread quotes left for the signed-in user.
        assertEquals(0, call(myToken, "/purchase/user/create/quotes", "unread", "1").getAsJsonArray("purchase_quotes").size());
    }

    @Test
    public void searchMyQuotes_theFilterScreensStarReachesTheList() throws Exception {
        String buyer = token("13800000208");
        signIn("13800000108");
        for (String sid : new String[] {publishPurchase(buyer, "红枫"), publishPurchase(buyer, "银杏")}) {
            call(myToken, "/purchase/quote/create", "sid", sid, "price", "3000", "quantity", "20", "province", "浙江省",
                    "city", "杭州市", "postcode", "310000");
        }
        // Stars index 1 of the buyer's newest-first list, the older 红枫 quote.
        call(myToken, "/purchase/quote/star", "id", quotesTo(buyer).get(1).getAsJsonObject().get("id").getAsString(), "star", "1");
        SeachMyQuoteActivity search = open(SeachMyQuoteActivity.class);
        click(search, R.id.tv_type_sort); // 筛选
        // The filter screen is opened by hand from the recorded intent, and its result is handed
        // back with receiveResult, because Robolectric does not pass results between the screens
        // itself.
        Intent filterIntent = shadowOf(search).getNextStartedActivityForResult().intent;
        ReceivedQuoteFilterActivity filter = open(ReceivedQuoteFilterActivity.class, filterIntent);
        click(filter, R.id.tv_star_already);
        click(filter, R.id.tv_sure);
        shadowOf(search).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        ListView list = search.findViewById(R.id.xlv_all_quote);
        waitFor("the starred quote alone", () -> rows(list) == 1 && "红枫".equals(rowText(list, 0, R.id.item_tv_name)));
        editAndDone(search, R.id.rl_quote_bottom);

        // Starring the second quote only on the server; the list shows it only after it asks
        // again.
        call(myToken, "/purchase/quote/star", "id", quotesTo(buyer).get(0).getAsJsonObject().get("id").getAsString(), "star", "1");
        Thread.sleep(1100); // the screen drops a load asked within a second of the last one, as a user is slower
        pullDown(list); // the list is asked again
        waitFor("both starred quotes", () -> rows(list) == 2);
        assertEquals(View.VISIBLE, list.getVisibility());

        // Unstarring 红枫 should leave 银杏 as the only starred quote once the tab reloads.
        call(myToken, "/purchase/quote/star", "id", quotesTo(buyer).get(1).getAsJsonObject().get("id").getAsString(), "star", "0");
        Thread.sleep(1100);
        tab(search, 2); // 星标: the tab asks for the starred quotes again
        waitFor("the one quote still starred", () -> rows(list) == 1 && "银杏".equals(rowText(list, 0, R.id.item_tv_name)));
    }

    @Test
    public void receivedPurchases_aRowMarkedReadLeavesEditModeWithNothingChecked() throws Exception {
        publishPurchase(token("13800000209"), "银杏");
        signIn("13800000109");
        ReceivedPurchaseActivity received = open(ReceivedPurchaseActivity.class);
        ListView list = received.findViewById(R.id.xlv_purchase_list);
        waitFor("the received purchase", () -> rows(list) == 1);
        click(received, R.id.actionbar_fl_rightest); // 编辑
        // In edit mode a tap on the row checks it instead of opening it, and the bottom button
        // then reads 标记.
        row(list, 0).findViewById(R.id.item_dsd_scroller).performClick();
        assertEquals("标记", text(received, R.id.tv_all));
        click(received, R.id.tv_all);
        // Menu position 1 marks the checked row as read, which also leaves edit mode.
        menu().performItemClick(null, 1, 1); // 标记为已读
        waitFor("edit mode left", () -> "编辑".equals(text(received, R.id.actionbar_tv_rightest)));

        click(received, R.id.actionbar_fl_rightest); // 编辑 again: nothing is checked, so the menu acts on all
        // Entering edit mode again starts with nothing checked, so the button reads 全部 and the
        // menu leads with delete.
        assertEquals("全部", text(received, R.id.tv_all));
        click(received, R.id.tv_all);
        assertEquals("删除", ((com.weltario.miaomubao.widget.pub.PopupMore.PopMenu) menu().getAdapter().getItem(0)).getText());
    }

    /** The list of the more-menu showing. */
    private ListView menu() {
        // The list is the first child of the popup root's second child, the same layout walk the
        // report tests use.
        return (ListView) ((ViewGroup) ((ViewGroup) popup()).getChildAt(1)).getChildAt(0);
    }
}
