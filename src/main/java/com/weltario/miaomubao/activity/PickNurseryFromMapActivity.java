/*
 * Lets the user choose a nursery location by panning an AMap 2D map under a marker pinned at the
 * map's center. The activity serves as the map's LocationSource, running an AMapLocationClient
 * whose fixes drive the my-location dot. While the camera moves the place label shrinks away; when
 * it stops the label grows back and the camera target is stored as centerLatLng. Tapping the label
 * reverse-geocodes that point, strips province, city and district from the formatted address and
 * returns a Nursery with result code 330. MapView lifecycle calls are forwarded from the matching
 * activity callbacks.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Nursery;
import com.weltario.miaomubao.utils.AmapErrorUtils;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.ToastUtils;

public class PickNurseryFromMapActivity extends BaseActivity implements LocationSource,
        AMap.OnCameraChangeListener, AMapLocationListener, AMap.OnMapLoadedListener, GeocodeSearch.OnGeocodeSearchListener {

    private MapView mapView;
    private AMap aMap;

    private OnLocationChangedListener locationChangedListener;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    private GeocodeSearch geocodeSearch;

    private TextView placeText;
    private ImageView markerImage;
    private View horizontalDistanceView;
    private View verticalDistanceView;
    /**
     * These four sizes are filled in alignMarkerViews and are only read there.
     */
    private int horizontalDistance;
    private int verticalDistance;
    private int mapWidth;
    private int mapHeight;

    private ScaleAnimation zoomInAnimation;
    private ScaleAnimation zoomOutAnimation;

    /**
     * Null until the first onCameraChangeFinish; until then onClick passes taps on the label to
     * super.onClick instead of geocoding.
     */
    private LatLng centerLatLng = null;

    /**
     * 将标记图片对齐到地图中心
     */
    private void alignMarkerViews() {
        // The spacer sizes place the marker so its horizontal middle and its bottom edge meet the
        // map center. Example: a 1080×1600 map and a 60×80 marker give a horizontal spacer of 540
        // - 30 = 510 and a vertical spacer of 800 - 80 = 720. Runs from onMapLoaded, after layout,
        // so the widths and heights are real; the casts require both spacers to sit in a
        // LinearLayout.
        horizontalDistance = markerImage.getWidth();
        verticalDistance = markerImage.getHeight();
        mapWidth = mapView.getWidth();
        mapHeight = mapView.getHeight();
        int[] mapCenter = new int[]{mapWidth / 2, mapHeight / 2};
        LinearLayout.LayoutParams horizontalParams = (LinearLayout.LayoutParams) horizontalDistanceView.getLayoutParams();
        horizontalParams.width = mapCenter[0] - horizontalDistance / 2;
        horizontalDistanceView.setLayoutParams(horizontalParams);
        LinearLayout.LayoutParams verticalParams = (LinearLayout.LayoutParams) verticalDistanceView.getLayoutParams();
        verticalParams.height = mapCenter[1] - verticalDistance;
        verticalDistanceView.setLayoutParams(verticalParams);
    }


    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // The null check makes the setup run only once even if initMap is called again.
        if (aMap == null) {
            aMap = mapView.getMap();
            // 自定义系统定位蓝点
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            // 自定义定位蓝点图标
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_round));
            // 自定义精度范围的圆形边框颜色
            myLocationStyle.strokeColor(Color.BLACK);
            // 自定义精度范围的圆形填充颜色
            myLocationStyle.radiusFillColor(ColorUtils.getColor(activity, R.color.alpha_green));
            // 设置圆形的边框粗细
            myLocationStyle.strokeWidth(1.0f);
            // 自定义精度范围的圆形边框颜色
            myLocationStyle.strokeColor(ColorUtils.getColor(activity, R.color.blue_b346));

            aMap.setMyLocationStyle(myLocationStyle);
            // 设置定位监听
            aMap.setLocationSource(this);
            // 移动地图相机监听
            aMap.setOnCameraChangeListener(this);
            // 设置定位按钮可见
            aMap.getUiSettings().setMyLocationButtonEnabled(true);
            // 设置定位图层可见
            aMap.setMyLocationEnabled(true);
            // 设置地图加载监听
            aMap.setOnMapLoadedListener(this);
            // 设置地图缩放级别
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(11);
            // Starts at zoom level 11 before any location fix arrives.
            aMap.moveCamera(zoom);
            try {
                geocodeSearch = new GeocodeSearch(this);
                // Reverse-geocode results from onClick's query come back to onRegeocodeSearched.
                geocodeSearch.setOnGeocodeSearchListener(this);
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        // The listener is stored on every call, but a client is created and started only when none
        // exists; its fixes arrive in onLocationChanged.
        locationChangedListener = listener;
        if (locationClient == null) {
            try {
                locationClient = new AMapLocationClient(this);
                locationOption = new AMapLocationClientOption();
                // 设置定位监听
                locationClient.setLocationListener(this);
                // 设置为高精度定位模式
                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                // 设置定位参数
                locationClient.setLocationOption(locationOption);
                // 启动定位
                locationClient.startLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void deactivate() {
        // Stops and destroys the client and drops it, so the next activate builds a fresh one.
        // Called by the map and by onPause.
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Fires repeatedly while the map moves; the visibility check makes the shrink animation
        // play once per movement.
        if (placeText.getVisibility() == View.VISIBLE) {
            placeText.startAnimation(zoomInAnimation);
            placeText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Stores the final camera target, so a tap on the label geocodes the point under the
        // centered marker.
        placeText.startAnimation(zoomOutAnimation);
        placeText.setVisibility(View.VISIBLE);
        centerLatLng = cameraPosition.target;
    }

    /**
     * 定位成功后回调，通知修改地图中心
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // The listener is null after deactivate, so fixes that arrive later are dropped.
        if (locationChangedListener != null && aMapLocation != null) {
            // 显示系统小蓝点
            locationChangedListener.onLocationChanged(aMapLocation);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int errorCode) {
        // Any code other than success only shows the message AmapErrorUtils maps it to.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            // 解析result获取地址描述信息
            if (result != null && result.getRegeocodeAddress() != null) {
                RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
                // 省
                String province = regeocodeAddress.getProvince();
                // 市
                String city = regeocodeAddress.getCity();
                // 区县
                String area = regeocodeAddress.getDistrict();
                // 详细地址
                String placeName = regeocodeAddress.getFormatAddress();
                // Each non-empty part is removed with replaceFirst, which treats it as a regular
                // expression and removes only the first match. Example: "浙江省杭州市西湖区文三路" with
                // province 浙江省, city 杭州市 and district 西湖区 becomes "文三路".
                if (!TextUtils.isEmpty(placeName)) {
                    // 1.替换省
                    if (!TextUtils.isEmpty(province)) {
                        placeName = placeName.replaceFirst(province, "");
                    }
                    // 2.替换市
                    if (!TextUtils.isEmpty(city)) {
                        placeName = placeName.replaceFirst(city, "");
                    }
                    // 3.替换区县
                    if (!TextUtils.isEmpty(area)) {
                        placeName = placeName.replaceFirst(area, "");
                    }
                }
                // The Nursery takes longitude before latitude, both read from centerLatLng as it
                // stands when the result arrives.
                Nursery nursery = new Nursery(centerLatLng.longitude, centerLatLng.latitude, province, city, area, placeName);
                // 1.获取源意图
                Intent intent = getIntent();
                // 2.封装数据
                intent.putExtra("BUNDLE_RESULT_NURSERY", nursery);
                // 3.返回响应
                setResult(330, intent);
                // 4.关闭本页面
                finish();
            } else {
                ToastUtils.showToast(activity, "对不起，没有搜索到相关数据！");
            }
        } else {
            ToastUtils.showToast(activity, AmapErrorUtils.getAmapErrorMessage(errorCode));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stopping location here means updates run only while the activity is in the foreground;
        // the map calls activate again when it needs them.
        deactivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onMapLoaded() {
        alignMarkerViews();
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("添加苗圃地图");

        mapView = (MapView) findViewById(R.id.mv_map);
        mapView.onCreate(savedInstanceState);// 此方法必须调用

        // Runs after mapView.onCreate because initMap reads mapView.getMap.
        initMap();

        placeText = (TextView) findViewById(R.id.tv_place);
        markerImage = (ImageView) findViewById(R.id.iv_marker);
        horizontalDistanceView = findViewById(R.id.v_horizontal_distance);
        verticalDistanceView = findViewById(R.id.v_vertical_distance);
        // Both animations scale only the X axis around the default pivot at the left edge: zoomIn
        // shrinks the label from full width to zero, zoomOut grows it back.
        zoomInAnimation = new ScaleAnimation(1f, 0f, 1f, 1f);
        zoomOutAnimation = new ScaleAnimation(0f, 1f, 1f, 1f);
        zoomInAnimation.setDuration(300);
        zoomOutAnimation.setDuration(300);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // Routes label taps to this activity's onClick, which passes every other view on to
        // BaseActivity's onClick.
        placeText.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pick_nursery_from_map;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_place && centerLatLng != null) {
            LatLonPoint latLonPoint = new LatLonPoint(centerLatLng.latitude, centerLatLng.longitude);
            // Looks up addresses within 200 meters of the center point using AMap coordinates; the
            // answer arrives asynchronously in onRegeocodeSearched.
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);
        } else {
            super.onClick(v);
        }
    }
}
