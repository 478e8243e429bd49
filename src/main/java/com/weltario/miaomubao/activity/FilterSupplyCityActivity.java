/*
 * Lets the user pick a supply origin region: a two-level list of provinces and then cities, read
 * from AreaDatabase, under a header row that shows the current city from a one-shot AMap fix. A
 * pick goes through returnFilter. Depending on INTENT_BOOL_JUST_RETURN, it either hands the key
 * and value back to the caller with result code 6231 or opens SearchableSupplyActivity with a
 * matching filter. Location runs in this order: permission check, then request, then
 * onRequestPermissionsResult, then initLocationClient and startLocation, then the listener, then
 * the handler, which fills the header. The locating flag records whether location was started and
 * decides what a tap on the header does.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.beans._City;
import com.weltario.miaomubao.beans._District;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.db.AreaDatabase;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterSupplyCityActivity extends BaseActivity {
    private final int mode = 1;
    /**
     * True once location has been started and false after a denial. onClick uses it to choose
     * between opening the app settings and applying the located city.
     */
    private boolean locating = false;

    /**
     * Last result delivered by the client; it is stored even when its error code is non-zero.
     */
    private AMapLocation location = null;
    private AMapLocationClient locationClient = null;//定位实例
    private AMapLocationClientOption locationOption = null;//定位参数

    private ListView cityListView;
    private TextView addressView;
    private CityAdapter cityAdapter;
    /**
     * The same list backs cityAdapter; the loaders clear and refill it, then call
     * notifyDataSetChanged.
     */
    private List<Object> cityItems = new ArrayList<>();
    private TextView listTitleView;

    private _Province selectedProvince;
    private _City selectedCity;
    private _District selectedDistrict;
    /**
     * Defaults to returning the choice to the caller; the intent extra can switch to opening the
     * search screen instead.
     */
    private boolean justReturn = true;

    /**
     * Asks only for the permissions getDeniedPermissions reports, using request code 2, which
     * onRequestPermissionsResult matches. If none are missing, location starts right away.
     */
    private void requestPermissions(String... permissions) {
        List<String> deniedPermissions = getDeniedPermissions(permissions);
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

    protected String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Only fine location is checked here. The request path also covers coarse location, which
     * requestPermissions filters again.
     */
    private void checkLocationPermission() {
        int checkFlag = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkFlag != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(locationPermissions);
        } else {
            locating = true;
            initLocationClient();
            if (locationClient != null) {
                locationClient.startLocation();
            }
        }
    }

    /**
     * Does nothing if a client already exists. The options ask for a single high-accuracy fix with
     * address data, so getCity can be filled. A thrown exception is only printed, which is why
     * every caller checks the client for null before starting.
     */
    private void initLocationClient() {
        if (locationClient != null)
            return;
        try{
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
     * Each non-null result is passed to locationHandler as message 1 rather than handled here.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                Message msg = locationHandler.obtainMessage();
                msg.obj = aMapLocation;
                msg.what = 1;
                locationHandler.sendMessage(msg);
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so dispatchMessage may update views.
     */
    Handler locationHandler = new MyHandler();
    private class MyHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            if(msg.what == 1) {
                location = (AMapLocation) msg.obj;
                // Only error code 0 fills the header. The result is also stored as the view's tag,
                // and the client is stopped after the first good fix.
                if (location != null && location.getErrorCode() == 0) {
                    addressView.setTag(location);
                    addressView.setText(location.getCity());
                    locationClient.stopLocation();
                }
            }
        }
    }

    /**
     * The first row is a synthetic entry with id 0 that stands for the whole province: 全市 for
     * special provinces and 全省 for the others. The database cities follow it.
     */
    private void loadCities(int provinceId) {
        cityItems.clear();
        if (selectedProvince.isSpecial()) {
            listTitleView.setText("区县列表");
            cityItems.add(new _City(0, provinceId, "全市", "0", 0, 0));
        } else {
            listTitleView.setText("城市列表");
            cityItems.add(new _City(0, provinceId, "全省", "0", 0, 0));
        }
        List<_City> city = AreaDatabase.getInstance().getCities(provinceId);
        cityItems.addAll(city);
        cityAdapter.notifyDataSetChanged();
    }

    /**
     * Top level: a synthetic 全国 entry with id 0 comes first, then every province from the
     * database.
     */
    private void loadProvinces() {
        listTitleView.setText("省市列表");
        cityItems.clear();
        cityItems.add(new _Province(0, "全国", 0, 0));
        List<_Province> province = AreaDatabase.getInstance().getProvinces();
        cityItems.addAll(province);
        cityAdapter.notifyDataSetChanged();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list's header view takes position 0, so row positions are shifted by one. For
            // example, a tap on position 1 reads item 0, the 全国 entry.
            Object object = cityAdapter.getItem(position - 1);
            if (object instanceof _Province) {
                selectedProvince = (_Province) object;
                int provinceId = selectedProvince.getId();
                // Id 0 is the synthetic nationwide entry.
                if (provinceId != 0) {
                    // Special provinces return at once as a province filter; the others open their
                    // city list.
                    if (selectedProvince.isSpecial()) {
                        returnFilter("province", selectedProvince.getName());
                    } else {
                        loadCities(provinceId);
                    }
                } else {
                    returnFilter("province", "全国");
                }
            } else if (object instanceof _City) {
                selectedCity = (_City) object;
                // The synthetic whole-province row yields the province filter; real cities return
                // a city filter whether or not the province is special.
                if (selectedCity.getId() == 0) {
                    returnFilter("province", selectedProvince.getName());
                } else {
                    if (selectedProvince.isSpecial()) {
                        returnFilter("city", selectedCity.getName());
                    } else {
                        returnFilter("city", selectedCity.getName());
                    }
                }
            } else if (object instanceof _District) {
                selectedDistrict = (_District) object;
                if (selectedDistrict.getId() == 0) {
                    returnFilter("city", selectedCity.getName());
                } else {
                    returnFilter("district", selectedDistrict.getName());
                }
            }
        }
    };

    /**
     * The key is one of province, city or district, and the value is a region name. In both modes
     * the activity finishes afterwards.
     */
    private void returnFilter(String key, String value) {
        if (justReturn) {
            Intent intent = getIntent();
            intent.putExtra("RESULT_KEY", key);
            intent.putExtra("RESULT_VALUE", value);
            setResult(6231, intent);
        } else {
            String cond = key + " = ?";
            Object para = value;
            // Nationwide has no name to match, so the condition becomes id > ? with 0, selecting
            // every row with a positive id. For example, province/广东 gives province = ? with 广东.
            if ("province".equals(key) && "全国".equals(value)) {
                cond = "id > ?";
                para = 0;
            }
            Intent intent = new Intent(activity, SearchableSupplyActivity.class);
            intent.putExtra("INTENT_SUPPLY_TITLE_STRING", value);
            // The filter goes through a static field of the target activity and is set before that
            // activity starts.
            SearchableSupplyActivity.supplyFilter = new Supply.SupplyFilter().andParameter(cond, para);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onSettingClick(View v) {
        if (v.getId() == R.id.tv_left_menu) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_address) {
            // When location is not active, tapping the header sends the user to the app settings.
            // Otherwise it applies the located city, once a fix with a non-empty city exists.
            if (!locating) {
                openAppSettings();
            } else {
                if (location != null && !location.getCity().isEmpty()) {
                    returnFilter("city", location.getCity());
                }
            }
        }
        super.onClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code used in requestPermissions.
        if(requestCode == 2) {
            if(!areAllGranted(grantResults)) {
                locating = false;
                DialogUtils.ShowMissingPermission.show(this, "",
                        "苗木宝请求访问地理位置权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int result) {
                        // Result 0 (取消) leaves a prompt in the header; result 1 (确定) opens the app
                        // settings.
                        if(result == 0) {
                            addressView.setText("位置服务未授权，点击开启。");
                        } else if(result == 1) {
                            openAppSettings();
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

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("苗源地");
        setLeftMenu("取消", 0);
        // The caller's extra overrides the default; without it, the choice is returned to the
        // caller.
        justReturn = getIntent().getBooleanExtra("INTENT_BOOL_JUST_RETURN", justReturn);
        cityListView = (ListView) findViewById(R.id.lv_city_list);
        View headerView = getLayoutInflater().inflate(R.layout.header_city_list, null);
        addressView = (TextView) headerView.findViewById(R.id.tv_address);
        listTitleView = (TextView) headerView.findViewById(R.id.tv_list_title);
        // Added before the adapter is attached in initListener.
        cityListView.addHeaderView(headerView);
        // Built here over cityItems and attached to the list in initListener.
        cityAdapter = new CityAdapter(activity, cityItems);

        // Location starts as soon as the screen is set up.
        checkLocationPermission();
    }

    @Override
    protected void initListener() {
        cityListView.setAdapter(cityAdapter);
        // Needs listTitleView and cityAdapter, both created in initBasic.
        loadProvinces();
    }

    @Override
    protected void initData() {
        cityListView.setOnItemClickListener(itemClickListener);
        addressView.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_filter_supply_city;
    }
}
