/*
 * Tests the supply screens tied to a signed-in user: a supply's detail, its publisher links and
 * favourite, the favourites list, the screen for a deleted supply, and the my-supplies list with
 * its refresh, delete and tabs. Supplies are created and changed on the test server through
 * SupplyScreens calls, then the screens are opened with Robolectric and checked against what they
 * show. The row helpers read the first data row by building it fresh from the adapter.
 * editThenCancel checks the long-press edit mode that the favourites and my-supplies lists share.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.trade.TradeScreens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My supplies listed, refreshed and deleted; a supply's detail, favourite and my favourites. */
@RunWith(RobolectricTestRunner.class)
public class SupplyTest {

    private SupplyScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new SupplyScreens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** Rows of a list (headers and footers of XListView left out). */
    private static int rows(ListView list) {
        // Header and footer views are subtracted from the adapter count, so an empty list gives 0.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The first row as the list shows it. */
    private static View row(ListView list) {
        // Builds the row at the first position after the headers, with no recycled view.
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A long press on the first row edits the list (删除 shows); 取消 in the title bar leaves edit mode. */
    private static void editThenCancel(Activity screen, int row) {
        // findViewById returns the first view with that id in the screen, which is the first row's
        // scroller.
        screen.findViewById(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // isShown is true only if the view and all of its ancestors are visible.
        assertTrue(screen.findViewById(R.id.tv_delete).isShown());
        TradeScreens.tap(screen.findViewById(R.id.tv_left_menu));
        assertFalse(screen.findViewById(R.id.tv_delete).isShown());
    }

    @Test
    public void supplyDetailShowsTheServersSupply_favouriteLandsInMyFavourites() throws Exception {
        screens.login("13800000011");
        // Published by one user, then a second user signs in, so the detail and the favourite are
        // seen by someone other than the seller.
        String sid = screens.publish("紫薇", "株", 300, 1999, 3).getString("sid");
        screens.login("13800000012");

        SupplyDetailActivity detail = SupplyScreens.open(SupplyDetailActivity.class,
                new Intent(screens.app, SupplyDetailActivity.class).putExtra("ID", sid));
        SupplyScreens.waitFor(() -> "紫薇".equals(SupplyScreens.text(detail, R.id.tv_plant_name)));
        // A price of 1999 cents shows as 19.99, and quantity 300 with unit 株 shows as 300株.
        assertEquals("19.99", SupplyScreens.text(detail, R.id.tv_plant_price));
        assertEquals("300株", SupplyScreens.text(detail, R.id.tv_plant_count));
        assertEquals("15厘米", SupplyScreens.text(detail, R.id.tv_plant_chest));
        assertEquals("容器苗", SupplyScreens.text(detail, R.id.tv_plant_state));

        // the publisher block: 全部供应 lists the seller's supplies, 进入主页 opens his home page
        TradeScreens.tap(detail.findViewById(R.id.tv_all_supplies));
        Intent all = shadowOf(detail).getNextStartedActivity();
        assertEquals(SearchableSupplyActivity.class.getName(), all.getComponent().getClassName());
        // The seller's id is read from the filter that 全部供应 set, and it is compared below with the
        // user passed to the home page, showing that both buttons name the same seller.
        Object seller = SearchableSupplyActivity.supplyFilter.getAndParameter("create_userid = ?");
        // Reset because supplyFilter is static and would otherwise carry into later steps and
        // tests.
        SearchableSupplyActivity.supplyFilter = null;
        TradeScreens.tap(detail.findViewById(R.id.tv_go_his_home));
        Intent home = shadowOf(detail).getNextStartedActivity();
        assertEquals(OtherUserHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(seller, ((com.weltario.miaomubao.beans.XUser) home.getSerializableExtra("USER_INFO")).getUserid());

        SupplyScreens.click(detail, R.id.ll_collection);
        SupplyScreens.waitFor(() -> "已收藏".equals(SupplyScreens.text(detail, R.id.tv_collection_state)));

        MyCollectionActivity favourites = SupplyScreens.open(MyCollectionActivity.class, new Intent());
        ListView list = favourites.findViewById(R.id.xlv_my_collection);
        // Exactly one favourite is expected: the supply favourited above.
        SupplyScreens.waitFor(() -> rows(list) == 1);
        assertEquals("紫薇", text(row(list), R.id.item_tv_name));

        // my favourites: edit mode left with 取消; a row swiped open is deleted by its 删除
        editThenCancel(favourites, R.id.item_ls_scroller);
        // The row has to be swiped open before its 删除 can be tapped.
        TradeScreens.swipeOpen(favourites.findViewById(R.id.item_ls_scroller));
        TradeScreens.tap(favourites.findViewById(R.id.item_tv_delete));
        SupplyScreens.waitFor(() -> rows(list) == 0);
    }

    @Test
    public void aSupplyThatIsGoneOpensTheDeletedScreen() throws Exception {
        screens.login("13800000013");
        JSONObject gone = screens.publish("红枫", "株", 50, 8800, 1);
        // Deleted by its "id", while the detail screen is opened by its "sid".
        screens.call("/supply/delete", HttpClientManager.newRequestWithParam("id", gone.getString("id")));
        SupplyDetailActivity detail = SupplyScreens.open(SupplyDetailActivity.class,
                new Intent(screens.app, SupplyDetailActivity.class).putExtra("ID", gone.getString("sid")));
        // The detail screen finishes itself once it learns the supply is gone, then starts the
        // deleted screen.
        SupplyScreens.waitFor(detail::isFinishing);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(DataIsDeletedActivity.class.getName(), next.getComponent().getClassName());
        DataIsDeletedActivity deleted = SupplyScreens.open(DataIsDeletedActivity.class, next);
        assertEquals("详情", SupplyScreens.text(deleted, R.id.tv_title));
        // The page is the first child of the content view, and its second child holds the message.
        android.view.ViewGroup page = (android.view.ViewGroup) ((android.view.ViewGroup) deleted.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("该内容已被删除", ((TextView) page.getChildAt(1)).getText().toString());
    }

    @Test
    public void mySuppliesListRefreshAndDelete() throws Exception {
        screens.login("13800000014");
        screens.publish("红枫", "株", 50, 8800, 1);

        MySupplyActivity mine = SupplyScreens.open(MySupplyActivity.class, new Intent());
        ListView list = mine.findViewById(R.id.xlv_my_supply);
        SupplyScreens.waitFor(() -> rows(list) == 1);
        View row = row(list);
        assertEquals("红枫", text(row, R.id.item_tv_name));
        // 8800 cents shows as 88.00.
        assertEquals("88.00", text(row, R.id.item_tv_price));

        row.findViewById(R.id.item_tv_refresh).performClick();
        SupplyScreens.waitFor(() -> "更新成功".equals(SupplyScreens.toast()));

        editThenCancel(mine, R.id.item_dsd_scroller);

        // The same row view built before edit mode is used again for the delete.
        row.findViewById(R.id.item_tv_delete).performClick();
        SupplyScreens.waitFor(() -> "删除成功！".equals(SupplyScreens.toast()));
        assertEquals(0, rows(list));
        // Asks the server directly, so the test checks that the delete reached it and not only the
        // list.
        JSONObject left = screens.call("/user/supplys", HttpClientManager.newRequest());
        assertEquals(0, left.getJSONArray("supplys").length());
    }

    @Test
    public void mySupplyTabs_publishedAndOfflineEachListTheirOwn() throws Exception {
        screens.login("13800000015");
        screens.publish("红枫", "株", 50, 8800, 1);
        // This second supply is the one made to expire.
        String expired = screens.publish("紫薇", "株", 30, 1999, 1).getString("sid");
        // its thirty days have run out
        screens.call("/supply/update", HttpClientManager.newRequest().put("sid", expired).put("expire_time",
                java.time.format.DateTimeFormatter.ISO_INSTANT.format(java.time.Instant.now().minusSeconds(86400).truncatedTo(java.time.temporal.ChronoUnit.SECONDS))));

        MySupplyActivity mine = SupplyScreens.open(MySupplyActivity.class, new Intent());
        ListView list = mine.findViewById(R.id.xlv_my_supply);
        // Both supplies show on the tab the screen opens with.
        SupplyScreens.waitFor(() -> rows(list) == 2);
        SupplyScreens.click(mine, R.id.fl_tab_3); // 已下线
        // Only the expired 紫薇 is on this tab, and its state text reads 已下线.
        SupplyScreens.waitFor(() -> rows(list) == 1 && "紫薇".equals(text(row(list), R.id.item_tv_name)));
        assertEquals("已下线", text(row(list), R.id.item_tv_state));
        SupplyScreens.click(mine, R.id.fl_tab_2); // 已发布
        // The 已发布 tab keeps only 红枫, which has not expired.
        SupplyScreens.waitFor(() -> rows(list) == 1 && "红枫".equals(text(row(list), R.id.item_tv_name)));
    }
}
