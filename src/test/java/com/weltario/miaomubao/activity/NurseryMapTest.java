/*
 * Exercises adding, editing and deleting nurseries and the map screens. Nurseries are seeded
 * through the HTTP client or the add screen. The test moves the map camera itself, and it delivers
 * location fixes and reverse-geocode results by calling the screens' listener methods directly.
 * Results travel between screens by capturing the started-for-result intent, building the target,
 * then replaying its result code and intent with receiveResult. settle pumps the main looper so
 * map and network callbacks run, titles lists the on-screen marker titles, and myNurseries reads
 * the stored list back from the server.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.Nursery;
import com.weltario.miaomubao.trade.TradeScreens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Nurseries and the map through the app's screens against the stand-in server. The AMap map view is
 * created with its markers (no tiles load here); AMap's own servers are absent, so the position the user picks
 * is where the test moves the map, a location fix is handed to the screen's location listener, and the
 * address of the picked point is handed to the picker's reverse-geocoding listener, as the SDK would.
 */
@RunWith(RobolectricTestRunner.class)
public class NurseryMapTest extends LoggedInScreens {

    /** The user consents at the first launch, which hands the consent to the AMap SDKs. */
    private void consentAtSplash() {
        // setup() runs the splash screen through create, start and resume. The consent dialog is
        // then the latest dialog, so it is fetched from ShadowDialog and its submit button
        // clicked.
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_submit).performClick();
    }

    private JSONArray myNurseries() throws Exception {
        // Reads the nursery list back from the server so assertions check stored state, not just
        // what the screen shows.
        return new JSONObject(get("/user/nurserys", "id", "0")).getJSONArray("nurserys");
    }

    private void createNursery(String name, double lat, double lng, String province, String city) throws Exception {
        // Note the order: locationCreateParams takes longitude before latitude, while this helper
        // takes latitude first.
        HttpClientManager.getClient().post(app, ApiRequestParams.apiUrl("/user/nursery/create"),
                ApiRequestParams.locationCreateParams(lng, lat, name, null, province, city, "", "", "", 10), callback);
        // Blocks until the reply arrives, so the nursery exists before any screen loads.
        await();
    }

    // add a nursery
    @Test
    public void addANurseryByPickingItsPointOnTheMap_theListShowsIt() throws Exception {
        // Consent is given first so the AMap-backed picker and add screen can use the SDK.
        consentAtSplash();
        ActivityController<MyNurseryActivity> listScreen = Robolectric.buildActivity(MyNurseryActivity.class).setup();
        MyNurseryActivity mine = listScreen.get();
        // The empty view becoming visible shows the list finished loading with no nurseries.
        waitFor(() -> mine.findViewById(R.id.lay_empty_view).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.tv_add_right_now).performClick();
        AddNurseryActivity add = Robolectric.buildActivity(AddNurseryActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();

        add.findViewById(R.id.tv_locale).performClick();
        // Started for a result, so the picker's result intent can later be replayed into the add
        // screen.
        Intent toPicker = shadowOf(add).getNextStartedActivityForResult().intent;
        PickNurseryFromMapActivity picker = Robolectric.buildActivity(PickNurseryFromMapActivity.class, toPicker).setup().get();
        AMap map = ((MapView) picker.findViewById(R.id.mv_map)).getMap();
        map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(30.25, 120.13)));   // the user drags the map there
        // Lets the camera move and the picker's reactions run before the place is confirmed.
        settle();
        picker.findViewById(R.id.tv_place).performClick();
        RegeocodeAddress place = new RegeocodeAddress();
        place.setProvince("浙江省");
        place.setCity("杭州市");
        place.setDistrict("西湖区");
        place.setFormatAddress("浙江省杭州市西湖区转塘街道");
        // Delivers the address as the SDK's success callback would, after which the picker sets
        // its result and finishes.
        picker.onRegeocodeSearched(new RegeocodeResult(null, place), AMapException.CODE_AMAP_SUCCESS);
        assertTrue(picker.isFinishing());
        // Replays the picker's result into the add screen, as the framework would on return.
        shadowOf(add).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The detail field keeps the formatted address minus the province, city and district:
        // removing 浙江省, 杭州市 and 西湖区 from 浙江省杭州市西湖区转塘街道 leaves 转塘街道.
        assertEquals("转塘街道", ((EditText) add.findViewById(R.id.et_detail)).getText().toString());

        ((EditText) add.findViewById(R.id.et_name)).setText("西湖苗圃");
        ((EditText) add.findViewById(R.id.et_area)).setText("12.5");
        add.findViewById(R.id.btn_submit).performClick();
        waitFor(add::isFinishing);   // (its toast may be overwritten by the SDK's own lookup, which fails here)
        assertTrue(add.isFinishing());
        JSONObject stored = myNurseries().getJSONObject(0);
        assertEquals("西湖苗圃", stored.getString("name"));
        assertEquals("杭州市", stored.getString("city"));
        // Compared within 0.001 degrees, since the stored value passes through JSON as a double.
        assertEquals(30.25, stored.getDouble("latitude"), 1e-3);

        // Cycles the list screen through pause and resume, as when the user returns to it, and
        // then waits for the new row.
        listScreen.pause().resume();
        waitFor(() -> mine.findViewById(R.id.item_tv_title) != null);
        assertEquals("西湖苗圃", ((TextView) mine.findViewById(R.id.item_tv_title)).getText().toString());
        assertEquals("转塘街道", ((TextView) mine.findViewById(R.id.item_tv_address)).getText().toString());
    }

    // edit, delete a nursery
    @Test
    public void editANurseryThenDeleteIt() throws Exception {
        createNursery("西湖苗圃", 30.25, 120.13, "浙江省", "杭州市");
        ActivityController<MyNurseryActivity> listScreen = Robolectric.buildActivity(MyNurseryActivity.class).setup();
        MyNurseryActivity mine = listScreen.get();
        waitFor(() -> mine.findViewById(R.id.item_ls_scroller) != null);
        // Tapping the row opens the add screen in edit mode with the nursery prefilled, as the
        // name check below shows.
        mine.findViewById(R.id.item_ls_scroller).performClick();
        AddNurseryActivity edit = Robolectric.buildActivity(AddNurseryActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        EditText name = edit.findViewById(R.id.et_name);
        assertEquals("西湖苗圃", name.getText().toString());
        name.setText("转塘苗圃");
        edit.findViewById(R.id.btn_submit).performClick();
        waitFor(edit::isFinishing);
        assertEquals("修改苗圃成功", ShadowToast.getTextOfLatestToast());
        assertEquals("转塘苗圃", myNurseries().getJSONObject(0).getString("name"));

        listScreen.pause().resume();
        waitFor(() -> mine.findViewById(R.id.item_tv_title) != null
                && "转塘苗圃".equals(((TextView) mine.findViewById(R.id.item_tv_title)).getText().toString()));
        // The row must be swiped open before its delete button is reachable.
        TradeScreens.swipeOpen(mine.findViewById(R.id.item_ls_scroller));
        TradeScreens.tap(mine.findViewById(R.id.item_tv_delete));
        waitFor(() -> "删除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, myNurseries().length());
    }

    @Test
    public void aNurseryNeedsANameAndAPoint() throws Exception {
        // Built without an intent, so every field starts empty. The name check comes before the
        // coordinate check, so each submit shows the next missing field.
        AddNurseryActivity add = Robolectric.buildActivity(AddNurseryActivity.class).setup().get();
        add.findViewById(R.id.btn_submit).performClick();
        assertEquals("苗圃名称不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_name)).setText("西湖苗圃");
        add.findViewById(R.id.btn_submit).performClick();
        assertEquals("苗圃坐标不能为空", ShadowToast.getTextOfLatestToast());
        // Lets any stray request land before confirming that nothing was stored.
        settle();
        assertEquals(0, myNurseries().length());
    }

    @Test
    public void theMapShowsNurseriesNearTheFixAndFindsOneByName() throws Exception {
        createNursery("西湖苗圃", 30.25, 120.13, "浙江省", "杭州市");
        createNursery("顺义苗圃", 40.13, 116.65, "北京市", "北京市");
        PlantMapActivity screen = Robolectric.buildActivity(PlantMapActivity.class).setup().get();
        AMap map = ((MapView) screen.findViewById(R.id.mv_map)).getMap();

        // The fix is 0.01 degrees from the first nursery, while the second lies about ten degrees
        // away; only the near one is asserted.
        AMapLocation fix = new AMapLocation("gps");   // the SDK's fix near West Lake (its locating servers are absent here)
        fix.setLatitude(30.26);
        fix.setLongitude(120.14);
        fix.setCity("杭州市");
        // Called directly because no real fix arrives; the screen then loads nurseries around this
        // point.
        screen.onLocationChanged(fix);
        waitFor(() -> titles(map).contains("西湖苗圃"));
        assertTrue(titles(map).contains("西湖苗圃"));

        screen.findViewById(R.id.ll_search_lay).performClick();
        Intent toSearch = shadowOf(screen).getNextStartedActivityForResult().intent;
        SearchNurseryActivity search = Robolectric.buildActivity(SearchNurseryActivity.class, toSearch).setup().get();
        ((EditText) search.findViewById(R.id.actionbar_et_title)).setText("顺义");
        ListView results = search.findViewById(R.id.xlv_search_result);
        // Typing the query triggers the search; the first result row showing means it returned.
        waitFor(() -> search.findViewById(R.id.item_tv_title) != null);
        assertEquals("顺义苗圃", ((TextView) search.findViewById(R.id.item_tv_title)).getText().toString());
        results.performItemClick(null, 1, 1);
        assertTrue(search.isFinishing());
        // Replaying the result moves the map screen's camera to the chosen nursery.
        shadowOf(screen).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        settle();
        assertEquals(40.13, map.getCameraPosition().target.latitude, 1e-3);
        assertTrue(titles(map).contains("顺义苗圃"));
    }

    @Test
    public void aNurseryFoundFromTheHomeSearchOpensTheMapAtIt() throws Exception {
        createNursery("顺义苗圃", 40.13, 116.65, "北京市", "北京市");
        SearchAtIndexActivity home = Robolectric.buildActivity(SearchAtIndexActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.actionbar_et_title)).setText("顺义");
        home.findViewById(R.id.ll_search_nursery).performClick();
        // Here the search is started without a result, so choosing a result opens the map screen
        // itself.
        SearchNurseryActivity search = Robolectric.buildActivity(SearchNurseryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> search.findViewById(R.id.item_tv_title) != null);
        ((ListView) search.findViewById(R.id.xlv_search_result)).performItemClick(null, 1, 1);
        PlantMapActivity screen = Robolectric.buildActivity(PlantMapActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        settle();
        AMap map = ((MapView) screen.findViewById(R.id.mv_map)).getMap();
        assertEquals(40.13, map.getCameraPosition().target.latitude, 1e-3);
        assertTrue(titles(map).contains("顺义苗圃"));
    }

    @Test
    public void fromAUsersHomeTheMapShowsTheirNurseries_aMarkerLeadsToTheirHomeAndNavigationNeedsAMapApp() throws Exception {
        createNursery("西湖苗圃", 30.25, 120.13, "浙江省", "杭州市");
        JSONObject stored = myNurseries().getJSONObject(0);
        ArrayList<Nursery> theirs = new ArrayList<>();
        // The list extra is built from the server's stored JSON, so the marker carries the real
        // creator id.
        theirs.add(new Nursery(stored));
        Intent intent = new Intent(app, PlantMapActivity.class).putExtra("INTENT_IS_FROM_USER_HOME", true)
                .putExtra("INTENT_MAP_NURSERY_LIST", theirs).putExtra("INTENT_MAP_WHOSE_NURSERY", "张三");
        PlantMapActivity screen = Robolectric.buildActivity(PlantMapActivity.class, intent).setup().get();
        AMap map = ((MapView) screen.findViewById(R.id.mv_map)).getMap();
        // getMapScreenMarkers returns only markers within view, so the camera is moved onto the
        // nursery first.
        map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(30.25, 120.13)));
        settle();
        // get() throws if no visible marker has that title, which fails the test.
        Marker marker = map.getMapScreenMarkers().stream().filter(m -> "西湖苗圃".equals(m.getTitle())).findFirst().get();

        View window = screen.getInfoWindow(marker);   // the window the map shows for a tapped marker
        window.findViewById(R.id.ll_title_lay).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(OtherUserHomeActivity.class.getName(), home.getComponent().getClassName());
        // The info window's title opens the creator's home by user id alone.
        assertEquals(stored.getString("create_userid"), home.getStringExtra("USER_ID_ONLY_HAVE_NOT_USER_INFO"));
        window.findViewById(R.id.ll_navi).performClick();
        // With no map navigation app installed, the navigation button only shows a toast.
        assertEquals("很抱歉，您还没有安装可用的地图导航软件", ShadowToast.getTextOfLatestToast());
    }

    /** Lets the map and the app's calls run for a moment. */
    private static void settle() throws InterruptedException {
        // Forty rounds of idling with 10 ms sleeps give background work about 0.4 seconds, plus
        // idle time, to post back to the main thread.
        for (int i = 0; i < 40; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Collects the titles of on-screen markers only, so a marker outside the current view is not
     * listed.
     */
    private static List<String> titles(AMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMapScreenMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }
}
