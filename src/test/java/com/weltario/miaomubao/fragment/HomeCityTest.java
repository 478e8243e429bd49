/*
 * Checks how MainActivity's home tab gets its city. It can come from the SelectLocationActivity
 * list, from a location fix passed straight to NewIndexFragment's listener, or from the list that
 * opens when location permission is refused. The chosen city is kept in an XConfig saved to shared
 * preferences. savedConfig reloads it each time, and the tests poll it because the save comes
 * after the click. The label is read after a pause and resume of the main screen, or polled
 * directly for a fix.
 */
package com.weltario.miaomubao.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.LoggedInScreens;
import com.weltario.miaomubao.activity.MainActivity;
import com.weltario.miaomubao.activity.SelectLocationActivity;
import com.weltario.miaomubao.beans._City;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.beans.XConfig;
import com.weltario.miaomubao.trade.TradeScreens;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The home city, chosen from the city list or taken from a location fix, kept and shown on the home tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeCityTest extends LoggedInScreens {

    /**
     * A fresh XConfig is filled from preferences on every call, so it shows the latest save rather
     * than an earlier copy.
     */
    private XConfig savedConfig() {
        XConfig config = new XConfig();
        SharedPrefsUtil.loadObject(app, config);
        return config;
    }

    /**
     * The list holds provinces first, then the cities of the chosen province. A row of any other
     * type gets a null name and never matches.
     */
    private static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            String rowName = o instanceof _Province ? ((_Province) o).getName() : o instanceof _City ? ((_City) o).getName() : null;
            if (name.equals(rowName)) {
                // No view is passed, and the position serves as both position and id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void chooseTheCityFromTheList_theHomeTabShowsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView location = main.findViewById(R.id.tv_location);
        // Tapping the label starts the picker. Its intent is reused below to build the picker, so
        // any extras carry over.
        location.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectLocationActivity.class.getName(), next.getComponent().getClassName());

        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, next).setup().get();
        ListView list = select.findViewById(R.id.lv_city_list);
        clickRow(list, "浙江省");
        // The second click, on a city of the chosen province, finishes the picker.
        clickRow(list, "杭州市");
        assertTrue(select.isFinishing());

        waitFor(() -> "杭州市".equals(savedConfig().getCity()));
        assertEquals("浙江省", savedConfig().getProvince());
        // Pausing and resuming the main screen lets the label be read after the saved city.
        controller.pause().resume();
        assertEquals("杭州市", location.getText().toString());
    }

    @Test
    public void aMunicipalityIsChosenWithoutACityListAndStandsForTheCity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SelectLocationActivity cancelled = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        // A first picker is left with 取消 and only has to finish. A second one then makes the
        // choice.
        TradeScreens.tap(cancelled.findViewById(R.id.tv_left_menu)); // 取消 leaves the picker
        assertTrue(cancelled.isFinishing());
        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        // A municipality is picked at the province level in one click and saved as both province
        // and city.
        clickRow(select.findViewById(R.id.lv_city_list), "北京市");
        assertTrue(select.isFinishing());
        waitFor(() -> "北京市".equals(savedConfig().getCity()));
        assertEquals("北京市", savedConfig().getProvince());
        controller.pause().resume();
        assertEquals("北京市", ((TextView) controller.get().findViewById(R.id.tv_location)).getText().toString());
    }

    @Test
    public void aFixSetsTheFirstCityAndAFixElsewhereAsksToSwitch() throws Exception {
        // Both location permissions are granted before the main screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Finds the home fragment among the fragments by type. get() throws if it is absent.
        NewIndexFragment home = (NewIndexFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewIndexFragment).findFirst().get();
        TextView location = main.findViewById(R.id.tv_location);

        // the location SDK's fix (its network locating and address lookup are absent here): Hangzhou, then Suzhou
        home.locationListener.onLocationChanged(fix("浙江省", "杭州市", 30.27, 120.15));
        // With no city saved yet, the first fix is saved and shown without asking.
        waitFor(() -> "杭州市".equals(savedConfig().getCity()));
        assertEquals("杭州市", location.getText().toString());

        home.locationListener.onLocationChanged(fix("江苏省", "苏州市", 31.30, 120.62));
        // A fix in another city opens a dialog instead. The saved city stays Hangzhou until the
        // switch is accepted.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("杭州市", savedConfig().getCity());
        // Accepting switches the city, and the fix's coordinates are saved too: 31.30 within 1e-5.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "苏州市".equals(savedConfig().getCity()));
        assertEquals("苏州市", location.getText().toString());
        assertEquals(31.30, savedConfig().getLatitude(), 1e-5);
    }

    @Test
    public void refusingLocationWithNoCityYetOpensTheCityList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On start the screen asks for location permission. The recorded request code and
        // permissions are replayed as the answer.
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        int denied = PackageManager.PERMISSION_DENIED;
        // Two denials, one for each of the two permissions that the request is expected to hold.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, denied});
        Intent next = shadowOf(main).getNextStartedActivity();
        // Other activities may have been started first, so started intents are skipped until the
        // picker is found or none remain.
        while (next != null && !SelectLocationActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertTrue(next != null);
    }

    /**
     * A fix with provider "gps" that carries only province, city and coordinates, enough for the
     * listener.
     */
    private static AMapLocation fix(String province, String city, double lat, double lng) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setProvince(province);
        fix.setCity(city);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        return fix;
    }
}
