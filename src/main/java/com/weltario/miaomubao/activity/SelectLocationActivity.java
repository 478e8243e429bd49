/*
 * Lets the user pick a location in one of two ways: from the device's current position, or by
 * choosing a province and then a city from a list. The chosen _Address goes to ObservableData
 * before the screen closes. On setup it checks location permission, builds a one-shot AMap client
 * when permission allows, and fills the shared items list with provinces from AreaDatabase.
 * Location fixes arrive on the AMap listener and pass through MyHander, which shows the city in
 * the header's addressView. Tapping that view either opens app settings or finishes with the fix,
 * depending on the locating flag.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.CityAdapter;
import com.weltario.miaomubao.beans._Address;
import com.weltario.miaomubao.beans._City;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.db.AreaDatabase;
import com.weltario.miaomubao.service.ObservableData;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectLocationActivity extends BaseActivity {
    private TextView titleView;
    private AMapLocation location;
    private CityAdapter cityAdapter;
    private TextView addressView;
    private ListView cityListView;
    /**
     * Message code that MyHander accepts; the listener tags every fix with it, and MyHander
     * ignores any other what value.
     */
    private final int defaultState = 1;
    /**
     * Backing list handed to CityAdapter in initBasic; it is only cleared and refilled in place,
     * so the adapter keeps seeing the same instance, and reassigning it would leave the adapter
     * showing stale rows.
     */
    private List<Object> items;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    /**
     * Starts this screen with request code 119; the picked address does not come back as an Intent
     * result but through ObservableData in finishWithAddress.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, SelectLocationActivity.class);
        activity.startActivityForResult(intent, 119);
    }

    public SelectLocationActivity() {
        this.items = new ArrayList<>();
        this.locationClient = null;
        this.locationOption = null;
        this.location = null;
        // A single address is built up across clicks, province name first and then city, so a city
        // pick still carries the province chosen before it.
        this.address = new _Address();
    }

    private _Province province;
    private _City city;
    private _Address address;


    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the list has a header view, so adapter positions are shifted by one
            Object selectItem = cityAdapter.getItem(position - 1);
            if (selectItem instanceof _Province) {
                province = (_Province) selectItem;
                Log.e("dev", province.toString());
                address.setPrivance(province.getName());
                int provinceId = province.getId();
                // An id of 0 marks the entry for the whole country: the province name is
                // overwritten with a fixed label and the screen closes with no city.
                if (provinceId != 0) {
                    // A special province finishes at the province level; other provinces load
                    // their cities, so the next click lands in the _City branch.
                    if (province.isSpecial()) {
                        finishWithAddress(address);
                    } else {
                        loadCities(provinceId);
                    }
                } else {
                    address.setPrivance("全国");
                    finishWithAddress(address);
                }
            } else if (selectItem instanceof _City) {
                city = (_City) selectItem;
                address.setCity(city.getName());
                finishWithAddress(address);
            }
        }
    };
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                // The fix is routed through the handler instead of touching views here; MyHander
                // updates the header.
                Message message = handler.obtainMessage();
                message.obj = aMapLocation;
                message.what = defaultState;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Built as a field initializer, so it binds to the looper of the thread that creates the
     * activity (the main thread), which lets dispatchMessage touch views.
     */
    private final MyHander handler = new MyHander();

    private class MyHander extends Handler {

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            if (msg.what == defaultState) {
                location = (AMapLocation) msg.obj;
                if (location != null) {
                    // Only a zero error code counts as a usable fix; a failed fix is still stored
                    // in location but leaves the header unchanged and the client running.
                    if (location.getErrorCode() == 0) {
                        addressView.setTag(location);
                        addressView.setText(location.getCity());
                        // Stops after the first good fix; the option is also set to once-location
                        // in initLocationClient.
                        locationClient.stopLocation();
                    }
                }
            }
        }
    }

    private void finishWithAddress(_Address address) {
        ObservableData.getInstance().postAddress(address);
        finish();
    }

    @Override
    protected void onSettingClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left_menu:
                finish();
                break;
            default:
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_address:
                // locating stays false until permission is confirmed and is reset on denial; in
                // that state the tap opens app settings instead of using a fix.
                if (!locating) {
                    openAppSettings();
                } else {
                    // A tap is ignored until a fix with a non-empty city has arrived.
                    if (location != null && !location.getCity().isEmpty()) {
                        address.setPrivance(location.getProvince());
                        address.setCity(location.getCity());
                        address.setDistrict(location.getDistrict());
                        finishWithAddress(address);
                    }
                }
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the AMap client; a null client is treated elsewhere as not started.
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    protected String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2 matches the request code passed to ActivityCompat.requestPermissions in
        // requestLocationPermissions.
        if (requestCode == 2) {
            if (!areAllGranted(grantResults)) {
                locating = false;
                DialogUtils.ShowMissingPermission.show(this, "", "苗木宝请求访问地理位置权限!", "取消", "确定");
                // Dialog code 0 puts a hint in the header text and code 1 opens app settings;
                // other codes do nothing.
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int code) {
                        switch (code) {
                            case 0:
                                addressView.setText("位置服务未授权，点击开启。");
                                break;
                            case 1:
                                openAppSettings();
                                break;
                            default:
                        }
                    }
                });
            } else {
                locating = true;
                initLocationClient();
                if (locationClient != null) {
                    locationClient.startLocation();
                }
            }
        }
    }

    private boolean locating=false;

    private void startLocationWithPermission() {
        // Only the fine permission is checked here, but both entries of permissions are passed on,
        // and requestLocationPermissions asks only for those that getDeniedPermissions returns.
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermissions(permissions);
        } else {
            locating = true;
            initLocationClient();
            if (locationClient != null) {
                locationClient.startLocation();
            }
        }
    }

    private void requestLocationPermissions(String... permissions) {

        List<String> deniedPermissions = getDeniedPermissions(permissions);
        // With nothing denied, no permission callback will arrive, so it starts locating here just
        // as the granted branch of onRequestPermissionsResult does.
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 2);
        } else {
            locating = true;
            initLocationClient();
            if (locationClient != null) {
                locationClient.startLocation();
            }
        }

    }

    private void initLocationClient() {
        // The early return keeps one client per activity, so repeated grant paths do not create
        // extra clients.
        if (locationClient != null) {
            return;
        }
        // If construction throws, the exception is only printed and locationClient stays null,
        // which is why every caller null-checks before startLocation.
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
            locationOption = new AMapLocationClientOption();
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationClient.setLocationListener(locationListener);
            locationOption.setOnceLocation(true);
            locationOption.setNeedAddress(true);
            locationClient.setLocationOption(locationOption);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the province rows with the cities of pid; it reads province, so the click handler
     * must set it before calling.
     */
    private void loadCities(int pid) {
        items.clear();
        if (province.isSpecial()) {
            titleView.setText("区县列表");
        } else {
            titleView.setText("城市列表");
        }
        List<_City> cities = AreaDatabase.getInstance().getCities(pid);
        items.addAll(cities);
        cityAdapter.notifyDataSetChanged();
        setTitle("选择城市");
    }

    /**
     * Needs cityAdapter and titleView from initBasic, so it must run after the header is inflated
     * and the adapter is set.
     */
    private void loadProvinces() {
        titleView.setText("省市列表");
        items.clear();
        List<_Province> provinces = AreaDatabase.getInstance().getProvinces();
        items.addAll(provinces);
        cityAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("选择省份");
        setLeftMenu("取消", 0);
        cityListView = (ListView) findViewById(R.id.lv_city_list);
        View header_city_list = getLayoutInflater().inflate(R.layout.header_city_list, null);
        addressView = (TextView) header_city_list.findViewById(R.id.tv_address);
        titleView = (TextView) header_city_list.findViewById(R.id.tv_list_title);
        // The header is added before setAdapter, the order older ListView versions require.
        cityListView.addHeaderView(header_city_list);
        cityAdapter = new CityAdapter(activity, items);
        cityListView.setAdapter(cityAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_location;
    }

    @Override
    protected void initListener() {
        // Permission check and location start come first; the province list is loaded whatever the
        // permission outcome.
        startLocationWithPermission();
        loadProvinces();
    }

    @Override
    protected void initData() {
        // addressView uses this activity's onClick, which handles tv_address and then delegates to
        // BaseActivity.
        cityListView.setOnItemClickListener(onItemClickListener);
        addressView.setOnClickListener(this);


    }
}
