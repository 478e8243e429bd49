/*
 * Drives the supply search screens end to end against the test server. Each test signs in,
 * publishes supplies, opens a starting screen and taps rows and tags as a user would. It then
 * follows the Intents those taps start and waits for the supply list to show the expected plant
 * names. Pickers started for a result are opened from their recorded Intent, and their result is
 * handed back with receiveResult in place of Android's own delivery. Two pieces of process-wide
 * state are reset: the static SearchableSupplyActivity.supplyFilter before each test, and the
 * plant dictionary database after it.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.DataLog;
import com.weltario.miaomubao.db.PlantDatabaseOperator;
import com.weltario.miaomubao.utils.AssetsDatabaseManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Search supplies from the home search, the hot tags and the categories; filter by area, state and sort. */
@RunWith(RobolectricTestRunner.class)
public class SupplySearchTest {

    /**
     * Built fresh for each test, so each test has its own server and sign-in.
     */
    private SupplyScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new SupplyScreens();
        // The filter is a static field, so a value left by a previous test would otherwise shape
        // this test's first list.
        SearchableSupplyActivity.supplyFilter = null;
    }

    @After
    public void tearDown() {
        screens.stop();
        // the plant dictionary is a process-wide file: the next test starts from the bundled one
        AssetsDatabaseManager dbs = AssetsDatabaseManager.getManager();
        java.io.File file = new java.io.File(dbs.getDatabase("plant_type.db").getPath());
        // Closed before its file is deleted, so the manager keeps no open handle on the file that
        // goes.
        dbs.closeDatabase("plant_type.db");
        SQLiteDatabase.deleteDatabase(file);
    }

    /** A supply of the signed-in user, of a dictionary plant, in a province and city, as the publish screen sends it. */
    private String publish(int plantId, String province, String city, int priceCents, int plantState) throws Exception {
        JSONArray media = new JSONArray().put(new JSONObject().put("url", screens.server.url() + "/uploads/p.jpg").put("type", 1));
        // The plant name is left empty and the plant is named by dictionary id, with quantity 100
        // of unit 株. The reply's "sid" is the value SupplyDetailActivity takes as its ID extra.
        return screens.call("/supply/incomplete/create", ApiRequestParams.supplyCreateBasicParams(plantId, "", "株", "100",
                priceCents, province, city, "", 0, 0, 0, 0, plantState, "", "", media)).getString("sid");
    }

    /** The plant dictionary synced from the server's plant logs, as MainActivity does at start. */
    private void syncPlants() throws Exception {
        // The manager is initialised with the application before any log is applied.
        AssetsDatabaseManager.init(screens.app);
        // Asks for the logs from id 0 and applies each one in the order the server lists them.
        JSONArray logs = screens.call("/plant/logs", ApiRequestParams.idOptionalParams(0)).getJSONArray("logs");
        for (int i = 0; i < logs.length(); i++) {
            PlantDatabaseOperator.getInstance().processLog(new DataLog(logs.getJSONObject(i)));
        }
    }

    /** The plant names the supply list shows, in order (list layout). */
    private static List<String> shown(Activity list) {
        ListView view = list.findViewById(R.id.xlv_supply_list);
        List<String> names = new ArrayList<>();
        // Positions run from the first row after the headers to the last one before the footers,
        // so header and footer views are never read as names.
        for (int p = view.getHeaderViewsCount(); p < view.getAdapter().getCount() - view.getFooterViewsCount(); p++) {
            // A new row is built for each position, with no recycled view, so it reflects the
            // adapter's current data even when the list has not been laid out.
            View row = view.getAdapter().getView(p, null, view);
            names.add(((TextView) row.findViewById(R.id.item_tv_name)).getText().toString());
        }
        return names;
    }

    private static boolean hasText(View v, String text) {
        // Checks the view itself and then every descendant, depth first, so a row matches if any
        // nested TextView shows exactly that text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Taps the list row that shows that text, as the user does. */
    private static void tapRow(ListView list, String text) {
        // Scans every adapter position, headers included, and stops at the first row whose text
        // matches.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            View row = list.getAdapter().getView(p, null, list);
            if (hasText(row, text)) {
                // performItemClick calls the list's item click listener with the row, its position
                // and its id, as a real tap would.
                list.performItemClick(row, p, list.getAdapter().getItemId(p));
                // The condition is already true, so the loop never runs; this only idles the main
                // looper once for the work the click posted.
                SupplyScreens.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The screen the last tap started, opened with the Intent it fired. */
    private static Activity follow(Activity from) {
        // getNextStartedActivity takes the Intent off the shadow's record, so each call follows a
        // newer start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        try {
            // The class is loaded from the Intent's component name and opened with that same
            // Intent, so its extras reach the new screen.
            return SupplyScreens.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the picker the list screen started for a result, taps that row, and hands its answer back. */
    private static void pick(SearchableSupplyActivity list, int entry, String... rows) {
        SupplyScreens.click(list, entry);
        // Uses the result-start record, which keeps the Intent that receiveResult has to match
        // below.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        Activity picker = follow(list, started.intent);
        // Rows are tapped in the order given, so a city picker gets the province before the city.
        for (String row : rows) {
            tapRow(picker.findViewById(R.id.lv_city_list), row);
        }
        // Hands the picker's result code and Intent to the list's onActivityResult.
        shadowOf(list).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Does what follow(Activity) does, but for an Intent already taken from a result-start record;
     * from is not used.
     */
    private static Activity follow(Activity from, Intent next) {
        try {
            return SupplyScreens.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeSearch_aPlantTypedAndChosenListsItsSupplies() throws Exception {
        screens.login("13800000021");
        // Two supplies in 南京市 are published before the dictionary sync, so the search screen can
        // suggest names from the synced dictionary.
        publish(4, "江苏省", "南京市", 800, 3);
        publish(3, "江苏省", "南京市", 12000, 1);
        syncPlants();

        SearchAtIndexActivity search = SupplyScreens.open(SearchAtIndexActivity.class, new Intent());
        ((EditText) search.findViewById(R.id.actionbar_et_title)).setText("红叶");
        ListView plants = search.findViewById(R.id.lv_search);
        // Waits until there is at least one suggestion row beyond the header and footer views
        // before tapping.
        SupplyScreens.waitFor(() -> plants.getAdapter().getCount() > plants.getHeaderViewsCount() + plants.getFooterViewsCount());
        tapRow(plants, "红叶石楠");

        Activity list = follow(search);
        // Only the 红叶石楠 supply should show; the other supply, of a different plant id, must be
        // filtered out.
        SupplyScreens.waitFor(() -> shown(list).equals(List.of("红叶石楠")));
        assertEquals("红叶石楠", shown(list).get(0));
        assertEquals("红叶石楠", SupplyScreens.text(list, R.id.tv_title_searched));

        // the same rows as a grid
        SupplyScreens.click(list, R.id.iv_right_menu);
        // Grid mode keeps the same ListView, and the first data row is read through
        // item_tv_plant_name_0.
        ListView grid = list.findViewById(R.id.xlv_supply_list);
        View cells = grid.getAdapter().getView(grid.getHeaderViewsCount(), null, grid);
        assertEquals("红叶石楠", ((TextView) cells.findViewById(R.id.item_tv_plant_name_0)).getText().toString());
    }

    @Test
    public void aTypedWordSearchesThePlantNamesOfSupplies() throws Exception {
        screens.login("13800000026");
        // Of the three plant names, only 紫薇 and 紫叶李 contain 紫, so 红枫 must not appear.
        screens.publish("紫薇", "株", 300, 1999, 3);
        screens.publish("紫叶李", "株", 100, 2999, 3);
        screens.publish("红枫", "株", 50, 8800, 1);

        SearchPlantUtilityActivity search = SupplyScreens.open(SearchPlantUtilityActivity.class,
                new Intent().putExtra("INTENT_SHOULD_NOT_RETURN_BOOL", true));
        ((EditText) search.findViewById(R.id.actionbar_et_title)).setText("紫");
        // The right action bar button runs the typed search; with INTENT_SHOULD_NOT_RETURN_BOOL
        // set, the screen starts the list that follow opens.
        SupplyScreens.click(search, R.id.actionbar_tv_right);
        Activity list = follow(search);
        SupplyScreens.waitFor(() -> shown(list).equals(List.of("紫叶李", "紫薇")));
        assertEquals(List.of("紫叶李", "紫薇"), shown(list));
        assertEquals("紫", SupplyScreens.text(list, R.id.tv_title_searched));
    }

    @Test
    public void filterByCityStateAndSort_theListFollowsEachChoice() throws Exception {
        screens.login("13800000022");
        // The assertions below tie id 1 to 银杏, id 2 to 樱花, id 3 to 香樟 and id 5 to 月季. Only id 3
        // has state 1, and only id 5 lies outside 南京市.
        publish(1, "江苏省", "南京市", 30000, 3);
        publish(2, "江苏省", "南京市", 20000, 3);
        publish(3, "江苏省", "南京市", 10000, 1);
        publish(5, "浙江省", "杭州市", 5000, 3);

        // "same city" from the plant search: the area picker opens the filtered list itself
        SearchPlantUtilityActivity search = SupplyScreens.open(SearchPlantUtilityActivity.class,
                new Intent().putExtra("INTENT_SHOULD_NOT_RETURN_BOOL", true));
        ListView tags = search.findViewById(R.id.lv_search);
        // The tag row at position 0 is built on its own, and its tv_tag_2b view is clicked
        // directly, because the row is not part of a laid-out list.
        tags.getAdapter().getView(0, null, tags).findViewById(R.id.tv_tag_2b).performClick();
        Activity city = follow(search);
        tapRow(city.findViewById(R.id.lv_city_list), "江苏省");
        tapRow(city.findViewById(R.id.lv_city_list), "南京市");
        SearchableSupplyActivity list = (SearchableSupplyActivity) follow(city);
        // The 南京市 filter keeps the three supplies there and drops 月季 in 浙江省.
        SupplyScreens.waitFor(() -> shown(list).equals(List.of("香樟", "樱花", "银杏")));
        assertEquals(List.of("香樟", "樱花", "银杏"), shown(list));
        assertEquals("南京市", SupplyScreens.text(list, R.id.tv_type_location_result));

        // State 3 shows as 容器苗, so this drops 香樟, the only state-1 supply, and leaves 樱花 and 银杏.
        pick(list, R.id.ll_type_state, "容器苗");
        SupplyScreens.waitFor(() -> shown(list).equals(List.of("樱花", "银杏")));
        assertEquals(List.of("樱花", "银杏"), shown(list));
        assertEquals("容器苗", SupplyScreens.text(list, R.id.tv_type_state_result));

        pick(list, R.id.ll_type_sort, "价格从高到低");
        // Price high to low puts 银杏 at 30000 ahead of 樱花 at 20000.
        SupplyScreens.waitFor(() -> shown(list).equals(List.of("银杏", "樱花")));
        assertEquals("价格从高到低", SupplyScreens.text(list, R.id.tv_type_sort_result));

        // the whole country drops the area term: the supply from another province comes back
        pick(list, R.id.ll_type_location, "全国");
        // The state and sort choices stay in force: 月季 at 5000 comes in last, and 香樟 stays out
        // under the state filter.
        SupplyScreens.waitFor(() -> shown(list).equals(List.of("银杏", "樱花", "月季")));
        assertEquals(List.of("银杏", "樱花", "月季"), shown(list));
        assertEquals("全国", SupplyScreens.text(list, R.id.tv_type_location_result));
    }

    @Test
    public void searchFromTheListTitle_aChosenPlantOrHotTagReplacesTheList() throws Exception {
        screens.login("13800000024");
        publish(1, "江苏省", "南京市", 30000, 3);
        publish(4, "浙江省", "杭州市", 800, 3);
        // Ids 1 and 3 are in 南京市 and id 4 is in 杭州市; the sync gives the plant search its names.
        publish(3, "江苏省", "南京市", 12000, 1);
        syncPlants();

        // the whole country from the area picker opens the unfiltered list
        FilterSupplyCityActivity area = SupplyScreens.open(FilterSupplyCityActivity.class,
                new Intent().putExtra("INTENT_BOOL_JUST_RETURN", false));
        // With INTENT_BOOL_JUST_RETURN false, the picker starts the list itself instead of
        // returning.
        tapRow(area.findViewById(R.id.lv_city_list), "全国");
        SearchableSupplyActivity list = (SearchableSupplyActivity) follow(area);
        // With no area term, all three supplies from both provinces come back.
        SupplyScreens.waitFor(() -> shown(list).size() == 3);

        // the title opens the plant search; a plant typed and chosen there narrows the list to it
        SupplyScreens.click(list, R.id.tv_title_searched);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        SearchPlantUtilityActivity search = (SearchPlantUtilityActivity) follow(list, started.intent);
        ((EditText) search.findViewById(R.id.actionbar_et_title)).setText("红叶");
        ListView plants = search.findViewById(R.id.lv_search);
        // Scans every position, not only data rows, and waits until a row showing 红叶石楠 exists
        // before tapping it.
        SupplyScreens.waitFor(() -> {
            for (int p = 0; p < plants.getAdapter().getCount(); p++) {
                if (hasText(plants.getAdapter().getView(p, null, plants), "红叶石楠")) return true;
            }
            return false;
        });
        tapRow(plants, "红叶石楠");
        // The search returns its choice as a result, and the list applies it only once
        // receiveResult hands it over.
        shadowOf(list).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        SupplyScreens.waitFor(() -> shown(list).equals(List.of("红叶石楠")));
        assertEquals("红叶石楠", SupplyScreens.text(list, R.id.tv_title_searched));

        // again: the chosen plant is in the history, and a hot tag replaces the filter and the title
        SupplyScreens.click(list, R.id.tv_title_searched);
        started = shadowOf(list).getNextStartedActivityForResult();
        SearchPlantUtilityActivity again = (SearchPlantUtilityActivity) follow(list, started.intent);
        ListView history = again.findViewById(R.id.lv_search);
        // The first data row of the history list is the plant chosen in the round before.
        assertEquals("红叶石楠", ((TextView) history.getAdapter().getView(history.getHeaderViewsCount(), null, history)
                .findViewById(R.id.item_tv_text1)).getText().toString());
        ViewGroup hot = again.findViewById(R.id.fl_tag_1);
        // Waits for the two hot tags the server serves before one is tapped.
        SupplyScreens.waitFor(() -> hot.getChildCount() == 2);
        for (int i = 0; i < hot.getChildCount(); i++) {
            if (hasText(hot.getChildAt(i), "乔木")) hot.getChildAt(i).performClick();
        }
        shadowOf(list).receiveResult(started.intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        // 乔木 lists 香樟 and 银杏 but not 红叶石楠, so the tag replaces the earlier plant filter rather
        // than narrowing it.
        SupplyScreens.waitFor(() -> shown(list).equals(List.of("香樟", "银杏")));
        assertEquals("乔木", SupplyScreens.text(list, R.id.tv_title_searched));
    }

    @Test
    public void moreThanAPage_theFooterAppendsTheNextPage() throws Exception {
        screens.login("13800000025");
        for (int i = 1; i <= 21; i++) {
            // Prices of 100·i cents for i = 1 to 21 give every row a different price text, so a
            // repeated or missing row shows in the set below.
            publish(1, "江苏省", "南京市", 100 * i, 3);
        }
        FilterSupplyCityActivity area = SupplyScreens.open(FilterSupplyCityActivity.class,
                new Intent().putExtra("INTENT_BOOL_JUST_RETURN", false));
        tapRow(area.findViewById(R.id.lv_city_list), "江苏省");
        tapRow(area.findViewById(R.id.lv_city_list), "南京市");
        SearchableSupplyActivity list = (SearchableSupplyActivity) follow(area);
        // The first page holds 20 rows, one short of all 21.
        SupplyScreens.waitFor(() -> shown(list).size() == 20);

        ListView rows = list.findViewById(R.id.xlv_supply_list);
        // The last adapter position is the footer, and clicking it asks for the next page.
        rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).performClick();
        SupplyScreens.waitFor(() -> shown(list).size() == 21);
        // Looked up again to read the list as it stands after the append.
        ListView view = list.findViewById(R.id.xlv_supply_list);
        java.util.Set<String> prices = new java.util.HashSet<>();
        for (int p = view.getHeaderViewsCount(); p < view.getAdapter().getCount() - view.getFooterViewsCount(); p++) {
            prices.add(((TextView) view.getAdapter().getView(p, null, view).findViewById(R.id.item_tv_price)).getText().toString());
        }
        // 21 distinct prices means the next page added the one missing supply rather than
        // repeating the first page.
        assertEquals(21, prices.size());
    }

    @Test
    public void hotTagAndCategory_eachListsTheSuppliesOfItsPlantType() throws Exception {
        screens.login("13800000023");
        publish(1, "江苏省", "南京市", 30000, 3);
        // Ids 1 and 4 are in the same city: 乔木 should list only the first and 灌木 only the second.
        publish(4, "江苏省", "南京市", 800, 3);

        // a hot tag the server serves for the supply search
        SearchPlantUtilityActivity search = SupplyScreens.open(SearchPlantUtilityActivity.class,
                new Intent().putExtra("INTENT_SHOULD_NOT_RETURN_BOOL", true));
        ViewGroup hot = search.findViewById(R.id.fl_tag_1);
        SupplyScreens.waitFor(() -> hot.getChildCount() == 2);
        for (int i = 0; i < hot.getChildCount(); i++) {
            if (hasText(hot.getChildAt(i), "乔木")) hot.getChildAt(i).performClick();
        }
        Activity tagged = follow(search);
        SupplyScreens.waitFor(() -> shown(tagged).equals(List.of("银杏")));
        assertEquals(List.of("银杏"), shown(tagged));
        assertEquals("乔木", SupplyScreens.text(tagged, R.id.tv_title_searched));

        // the category grid the server serves
        PlantTypeActivity types = SupplyScreens.open(PlantTypeActivity.class, new Intent());
        ViewGroup grid = types.findViewById(R.id.ngv_types);
        // Waits for the server's four categories before any cell is built.
        SupplyScreens.waitFor(() -> ((android.widget.GridView) grid).getAdapter().getCount() == 4);
        android.widget.GridView gridView = (android.widget.GridView) grid;
        View shrubs = null;
        for (int i = 0; i < gridView.getAdapter().getCount(); i++) {
            View cell = gridView.getAdapter().getView(i, null, gridView);
            // Keeps the last cell that shows 灌木; assertNotNull fails the test if no cell does.
            if (hasText(cell, "灌木")) shrubs = cell;
        }
        assertNotNull(shrubs);
        shrubs.performClick();
        // The tapped category starts the supply list filtered by its plant type.
        Activity typed = follow(types);
        SupplyScreens.waitFor(() -> shown(typed).equals(List.of("红叶石楠")));
        assertEquals(List.of("红叶石楠"), shown(typed));
    }
}
