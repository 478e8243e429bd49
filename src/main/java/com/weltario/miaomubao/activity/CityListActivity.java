/*
 * Lets the user pick a city, either from the current position given by the AMap location client or
 * from a province-then-city list read from the local city database. The choice is saved and
 * returned to the caller. Setup builds a header with the located address and the list title and
 * prepares a one-shot high-accuracy location request. That request starts once fine location
 * permission is granted, and permission is asked for first when it is not. Location results reach
 * the header through a Handler message. List taps either move from a province to its cities or
 * finish with a choice through saveLastLocation.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.CityAdapter;
import com.weltario.miaomubao.beans._City;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.db.CityDataOperator;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class CityListActivity extends BaseActivity implements AMapLocationListener, AdapterView.OnItemClickListener {
    /**
     * 定位权限请求码
     */
    public static final int REQUEST_LOCATION_PERMISSIONS = 2;

    /**
     * 选择位置后回传的 resultCode
     */
    public static final int RESULT_CITY_CHOSEN = 408;

    private ListView lv_city_list;
    private TextView tv_location;
    private TextView tv_list_title;

    /**
     * Preferences file named LAST_LOCATION that holds the last chosen city and its coordinates
     * under the keys below.
     */
    private SharedPreferences last_location;
    public static final String LAST_LOCATION = "LAST_LOCATION";
    public static final String LAST_LOCATION_CITY = "LAST_LOCATION_CITY";
    public static final String LAST_LOCATION_LAT = "LAST_LOCATION_LAT";
    public static final String LAST_LOCATION_LNG = "LAST_LOCATION_LNG";

    /**
     * One header view is added to the list, so list positions run one ahead of adapter positions.
     */
    private final int headCount = 1;
    private CityAdapter adapter;
    /**
     * 定位所需权限
     */
    protected String[] mNeedPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // 高德定位客户端及其参数
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Location callbacks are posted here as message 1 so this Handler updates the header. The
     * location object is kept as the header's tag for a later tap to reuse.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                //定位结果返回
                case 1:
                    AMapLocation location = (AMapLocation) msg.obj;
                    // Only error code 0 counts as a fix; otherwise the header text stays as it
                    // was. On success location is stopped, though the option already asks for a
                    // single fix.
                    if (location != null && location.getErrorCode() == 0) {
                        tv_location.setTag(location);
                        tv_location.setText(location.getCity());
                        locationClient.stopLocation();
                    }
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_city_list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is destroyed and both references are cleared.
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }


    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("城市列表");
        setLeftMenu("取消", 0);
        lv_city_list = (ListView) findViewById(R.id.lv_city_list);
        View view = getLayoutInflater().inflate(R.layout.header_city_list, null);
        tv_location = (TextView) view.findViewById(R.id.tv_address);
        tv_list_title = (TextView) view.findViewById(R.id.tv_list_title);
        // The header is added here, before initData sets the adapter, and it shifts every adapter
        // row by headCount.
        lv_city_list.addHeaderView(view);
        last_location = getSharedPreferences(LAST_LOCATION, Context.MODE_PRIVATE);
        // The adapter shares provinces_cities, which loadProvince and loadCityByPid refill in
        // place.
        adapter = new CityAdapter(mContext, provinces_cities);
        // initLocation runs before the permission check because both branches may call
        // startLocation on the client.
        initLocation();
        // 地理位置未授予权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            checkPermissions(mNeedPermissions);
        } else {
            // 启动定位
            locationClient.startLocation();
            tv_location.setText("正在定位中...");
        }

    }


    private void checkPermissions(String... permissions) {
        List<String> needRequestPermissionList = findDeniedPermissions(permissions);
        // An empty list means every permission is granted with no rationale pending, so location
        // starts at once.
        if (null != needRequestPermissionList
                && needRequestPermissionList.size() > 0) {
            // Every listed permission that still needs asking is requested together under code REQUEST_LOCATION_PERMISSIONS,
            // and the reply arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    needRequestPermissionList.toArray(
                            new String[needRequestPermissionList.size()]),
                    REQUEST_LOCATION_PERMISSIONS);
        } else {
            // 启动定位
            locationClient.startLocation();
            tv_location.setText("正在定位中...");
        }
    }

    /**
     * 获取权限集中需要申请权限的列表
     *
     * @param permissions
     * @return
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<String>();
        for (String perm : permissions) {
            // A permission is listed when it is not granted, or when
            // shouldShowRequestPermissionRationale returns true for it.
            if (ContextCompat.checkSelfPermission(this,
                    perm) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    this, perm)) {
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only replies to REQUEST_LOCATION_PERMISSIONS are handled. On any denial a dialog offers
        // button 0, which writes a denial message in the header, or button 1, which opens app
        // settings.
        if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
            if (!verifyPermissions(grantResults)) {
                DialogUtils.ShowMissingPermission.show(this, "温馨提示", "苗木宝请求访问地理位置权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int buttonid) {
                        switch (buttonid) {
                            case 0:
                                tv_location.setText("位置服务未经您允许");
                                break;
                            case 1:
                                openAppSettings();
                                break;
                        }
                    }
                });

            } else {
                // 启动定位
                locationClient.startLocation();
                tv_location.setText("正在定位中...");
            }

        }
    }

    private boolean verifyPermissions(int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            // An empty grantResults array passes this loop and counts as granted.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens this app's own details page in system settings.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }


    @Override
    protected void initListener() {
        lv_city_list.setOnItemClickListener(this);
        // The header's address view takes clicks through this activity's onClick.
        tv_location.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        lv_city_list.setAdapter(adapter);
        loadProvince();
    }

    private void initLocation() {
        try {
            // 初始化定位
            locationClient = new AMapLocationClient(getApplicationContext());
            // 初始化AMapLocationClientOption对象
            locationOption = new AMapLocationClientOption();
            // 设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            locationOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
            // 设置定位监听
            locationClient.setLocationListener(this);
            // 设置是否只定位一次,默认为false
            locationOption.setOnceLocation(true);
            // 设置是否返回地址信息（默认返回地址信息）
            locationOption.setNeedAddress(true);
            // 给定位客户端对象设置定位参数
            locationClient.setLocationOption(locationOption);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSettingClick(View v) {
        // Only the left menu closes the screen; other setting clicks are ignored.
        if (v.getId() == R.id.tv_left_menu) finish();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Null results are dropped; the rest go to mHandler as message 1.
        if (amapLocation != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = amapLocation;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }

    private List<Object> provinces_cities = new ArrayList<>();//当前页面所有的城市
    private List<_Province> provinces_only;

    // 加载所有省份
    private void loadProvince() {
        tv_list_title.setText("省市列表");
        // Provinces are read from the database once and cached; later calls reuse provinces_only.
        if (provinces_only == null || provinces_only.size() == 0) {
            provinces_only = CityDataOperator.getOperator().getProvince();
        }
        provinces_cities.clear();
        provinces_cities.addAll(provinces_only);
        adapter.notifyDataSetChanged();
    }

    // 加载指定省份下面的城市
    private void loadCityByPid(int id) {
        // lastProvince must be set before this call, as onItemClick does, because the title uses
        // its name.
        tv_list_title.setText("城市列表(" + lastProvince.getName() + ")");
        provinces_cities.clear();
        List<_City> city = CityDataOperator.getOperator().getCityByPid(id);
        provinces_cities.addAll(city);
        adapter.notifyDataSetChanged();
        // The fetched city list is cleared only after addAll has copied its references, so the
        // shown rows stay.
        city.clear();
    }

    private _Province lastProvince = null;
    private _City lastCity = null;

    /**
     * 初始化listview的点击事件监听
     *
     * @param parent ListView
     * @param view   被选中的item所持有的View
     * @param position
     * @param id
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position counts the header, so subtracting headCount maps list position 1 to adapter
        // item 0.
        Object item = adapter.getItem(position - headCount);
        if (item instanceof _Province) {
            lastProvince = (_Province) item;
            // A special province is chosen at once with its own coordinates; any other province
            // opens its city list.
            if (lastProvince.isSpecial()) {
                saveLastLocation(lastProvince.getName(), lastProvince.getLat(), lastProvince.getLng());
            } else {
                loadCityByPid(lastProvince.getId());
            }
        } else if (item instanceof _City) {
            lastCity = (_City) item;
            saveLastLocation(lastCity.getName(), lastCity.getLat(), lastCity.getLng());
        }

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.tv_address) {
            String tv_address = tv_location.getText().toString();
            Object obj = tv_location.getTag();
            // Saving from the header needs a stored AMapLocation, which is only set when a fix
            // succeeded.
            if (obj instanceof AMapLocation) {
                if (!tv_address.contains("定位") || !tv_address.contains("位置")) {
                    AMapLocation location = (AMapLocation) obj;
                    saveLastLocation(tv_address, location.getLatitude(), location.getLongitude());
                }
            }
        } else {
            super.onClick(v);
        }
    }

    /*
    * 保存位置并回传
    * @param location_city
    * @param lat    纬度
    * @param lng   经度
    * */
    private void saveLastLocation(String location_city, double lat, double lng) {
        // Coordinates are stored as floats in preferences but put into the intent extras as
        // doubles.
        SharedPreferences.Editor editor = last_location.edit();
        editor.putString(LAST_LOCATION_CITY, location_city);
        editor.putFloat(LAST_LOCATION_LAT, (float) lat);
        editor.putFloat(LAST_LOCATION_LNG, (float) lng);
        // apply writes in the background, so the activity can finish right away.
        editor.apply();
        /*将定位数据回传*/
        Intent intent = getIntent();
        intent.putExtra(LAST_LOCATION_CITY, location_city);
        intent.putExtra(LAST_LOCATION_LAT, lat);
        intent.putExtra(LAST_LOCATION_LNG, lng);
        setResult(RESULT_CITY_CHOSEN, intent);

        // finish comes after setResult, so the caller receives RESULT_CITY_CHOSEN.
        finish();

    }
}
