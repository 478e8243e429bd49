/*
 * Publishes supplies through SendSupplyActivity as a user would, on top of LoggedInScreens, which
 * provides app, waitFor and get against the server. The plant comes from SearchPlantActivity. The
 * helpers open it from the send screen, type a name, and hand its result back with receiveResult,
 * because Robolectric only records started activities. Before a test, syncPlants fills the local
 * plant dictionary from the server's logs, and dropPlants deletes it afterwards, so every test
 * starts from the same dictionary. One test checks a full publish against the stored record, the
 * photos and the list row; the other checks the order of the form's validations.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.DataLog;
import com.weltario.miaomubao.db.PlantDatabaseOperator;
import com.weltario.miaomubao.utils.AssetsDatabaseManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/** Publishing a supply with photos picked from the gallery and a plant from the dictionary. */
@RunWith(RobolectricTestRunner.class)
public class SendSupplyTest extends LoggedInScreens {

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private void popupClick(int id) {
        // Popups register on the application. After the click the main looper is drained, so
        // posted work lands before the test reads the fields.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types name into the plant picker the send screen opens; returns the picker, its "use name" header shown. */
    private SearchPlantActivity searchPlant(SendSupplyActivity send, String name) throws InterruptedException {
        // The click only records the picker's intent; the picker is then built from that intent
        // and taken through setup.
        send.findViewById(R.id.tv_plant_name).performClick();
        SearchPlantActivity search = Robolectric.buildActivity(SearchPlantActivity.class, shadowOf(send).getNextStartedActivity()).setup().get();
        // Typing starts the search. Results may arrive later, so callers that need rows wait for
        // them.
        type(search, R.id.actionbar_et_title, name);
        return search;
    }

    /** Hands the plant picker's answer back to the send screen. */
    private static void returnPlant(SendSupplyActivity send, SearchPlantActivity search) {
        // The picker must already have finished itself with a result before its answer is handed
        // back.
        assertTrue(search.isFinishing());
        // The picker's result code and intent are delivered to the send screen by hand, with the
        // picker's own starting intent as the request.
        shadowOf(send).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    /** Picks the first plant the dictionary finds for name. */
    private void pickPlant(SendSupplyActivity send, String name) throws InterruptedException {
        SearchPlantActivity search = searchPlant(send, name);
        ListView list = search.findViewById(R.id.lv_search);
        // Waits until rows beyond the headers and footers exist, that is, until the dictionary
        // search has answered.
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // The first real row comes right after the headers.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        returnPlant(send, search);
    }

    @After
    public void dropPlants() {
        // the plant dictionary is a process-wide file: the next test starts from the bundled one
        AssetsDatabaseManager dbs = AssetsDatabaseManager.getManager();
        // The path is read while the database is still open.
        File file = new File(dbs.getDatabase("plant_type.db").getPath());
        // Closed before the file is deleted, so the manager holds no handle to a deleted database.
        dbs.closeDatabase("plant_type.db");
        SQLiteDatabase.deleteDatabase(file);
    }

    /** The local plant dictionary as MainActivity's start-up sync fills it from /plant/logs. */
    private void syncPlants() throws Exception {
        // Logs from id 0, the whole history, are applied in server order through the same
        // PlantDatabaseOperator the app uses.
        JSONArray logs = new JSONObject(get("/plant/logs", "id", "0")).getJSONArray("logs");
        for (int i = 0; i < logs.length(); i++) {
            PlantDatabaseOperator.getInstance().processLog(new DataLog(logs.getJSONObject(i)));
        }
    }

    @Test
    public void publish_photosAreUploadedAndTheSupplyShowsInMySupplies() throws Exception {
        // Lets the gallery pick read the prepared photos.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Two photos are prepared under the cache directory before the send screen opens.
        Gallery.photos(app.getCacheDir(), 2);
        syncPlants();
        SendSupplyActivity send = Robolectric.buildActivity(SendSupplyActivity.class, new Intent(app, SendSupplyActivity.class)).setup().get();

        pickPlant(send, "银杏");
        assertEquals("银杏", ((TextView) send.findViewById(R.id.tv_plant_name)).getText().toString());
        // The unit comes from the dictionary entry, so it is filled in without being typed.
        assertEquals("株", ((TextView) send.findViewById(R.id.tv_plant_unit_count)).getText().toString());
        type(send, R.id.et_plant_count, "120");
        type(send, R.id.et_plant_price, "35.5");
        type(send, R.id.et_plant_chest, "8");
        send.findViewById(R.id.tv_plant_address).performClick();
        // The region popup is submitted unchanged; the text it leaves behind is kept to compare
        // with the stored fields.
        popupClick(R.id.tv_pop_submit);
        String origin = ((TextView) send.findViewById(R.id.tv_plant_address)).getText().toString();
        send.findViewById(R.id.tv_plant_state).performClick();
        // The third state row is stored as plant_state 3.
        popupClick(R.id.ll_plant_state3);

        GridView media = send.findViewById(R.id.ngv_media);
        // Tapping the first grid cell opens the media popup.
        media.performItemClick(media.getAdapter().getView(0, null, media), 0, 0);
        popupClick(R.id.tv_pickImage);
        Gallery.returnTo(send, Gallery.pick(send, 0, 1));
        // Three grid cells after the pick, although only two photos are uploaded below.
        assertEquals(3, media.getAdapter().getCount());

        send.findViewById(R.id.btn_submit).performClick();
        waitFor(send::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // On success the send screen opens MySupplyActivity and finishes itself.
        assertEquals(MySupplyActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());

        JSONObject supply = new JSONObject(get("/user/supplys", "x", "")).getJSONArray("supplys").getJSONObject(0);
        assertEquals("银杏", supply.getString("plant_name"));
        // Price is stored in hundredths: the typed 35.5 becomes 3550.
        assertEquals(3550, supply.getInt("price"));
        // Chest diameter is stored times ten: the typed 8 becomes 80.
        assertEquals(80, supply.getInt("chest_diameter"));
        assertEquals(3, supply.getInt("plant_state"));
        // The shown address is province, city and district joined by single spaces.
        assertEquals(origin, supply.getString("province") + " " + supply.getString("city") + " " + supply.getString("district"));
        JSONArray photos = new JSONArray(supply.getString("media"));
        assertTrue(Gallery.untouched());
        assertEquals(2, photos.length());
        for (int i = 0; i < 2; i++) {
            // Each stored url is fetched back, so the check covers what was uploaded, not just
            // what was recorded.
            try (InputStream in = new URL(photos.getJSONObject(i).getString("url")).openStream()) {
                byte[] jpeg = in.readAllBytes();
                // Each uploaded photo decodes as a bitmap 80 pixels wide.
                assertEquals(80, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
            }
        }

        MySupplyActivity mine = Robolectric.buildActivity(MySupplyActivity.class, new Intent(app, MySupplyActivity.class)).setup().get();
        ListView list = mine.findViewById(R.id.xlv_my_supply);
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("银杏", ((TextView) row.findViewById(R.id.item_tv_name)).getText().toString());
        // The list shows the stored 3550 with two decimals, as 35.50.
        assertEquals("35.50", ((TextView) row.findViewById(R.id.item_tv_price)).getText().toString());
    }

    @Test
    public void aPlantTypedInNeedsAUnit_aSupplyWithoutPhotosIsNotSent() throws Exception {
        syncPlants();
        SendSupplyActivity send = Robolectric.buildActivity(SendSupplyActivity.class, new Intent(app, SendSupplyActivity.class)).setup().get();
        // An empty form fails on the plant first.
        send.findViewById(R.id.btn_submit).performClick();
        assertEquals("品种不能为空", ShadowToast.getTextOfLatestToast());

        // a name the dictionary lacks, taken as typed ("使用 …")
        SearchPlantActivity search = searchPlant(send, "银杏王");
        ListView list = search.findViewById(R.id.lv_search);
        // Row 0 of the results is the entry that takes the name as typed; the click goes to its
        // inner ll_item, not to the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_item).performClick();
        returnPlant(send, search);
        assertEquals("银杏王", ((TextView) send.findViewById(R.id.tv_plant_name)).getText().toString());
        type(send, R.id.et_plant_count, "10");
        type(send, R.id.et_plant_price, "12");
        send.findViewById(R.id.tv_plant_address).performClick();
        popupClick(R.id.tv_pop_submit);
        send.findViewById(R.id.btn_submit).performClick();
        // A typed-in name has no unit from the dictionary, so the unit check is what fails now.
        assertEquals("单位不能为空", ShadowToast.getTextOfLatestToast());

        send.findViewById(R.id.tv_plant_unit_count).performClick();
        // Confirming the unit popup without choosing keeps its preselected unit.
        popupClick(R.id.tv_pop_sure);
        assertEquals("株", ((TextView) send.findViewById(R.id.tv_plant_unit_count)).getText().toString());
        send.findViewById(R.id.btn_submit).performClick();
        // Photos are checked last, and a failed check leaves the submit button enabled.
        assertEquals("图片不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(send.findViewById(R.id.btn_submit).isEnabled());
        // The looper is drained before the server is asked, so nothing posted could still send;
        // the server then holds no supplies.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, new JSONObject(get("/user/supplys", "x", "")).getJSONArray("supplys").length());
    }
}
