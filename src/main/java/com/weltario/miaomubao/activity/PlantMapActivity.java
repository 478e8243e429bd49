/*
 * Shows nurseries on a 2D AMap map: either the ones passed in by the caller (when opened from a
 * user's home page) or those the server returns near the camera centre as the user pans. Start-up
 * reads the intent extras and sets up the map. Unless a specific nursery was passed, it also
 * registers itself as location source, so a one-shot fix centres the camera and triggers the first
 * nearby query. Every nursery marker goes through addNurseryMarker, which records it in markerMap
 * under its lat/lng string, so search results, query results and intent data never add a second
 * marker at the same spot. Tapping a marker's custom info window either opens the nursery owner's
 * home page or shows a bottom popup for navigating with an installed map app.
 */
package com.weltario.miaomubao.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Nursery;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.AmapErrorUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlantMapActivity extends BaseActivity implements LocationSource, AMapLocationListener, AMap.OnMarkerClickListener,
        AMap.OnCameraChangeListener, AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener {

    private AMap aMap;
    private MapView mapView;
    private boolean isFromUserHome = false;
    private Nursery mapClickedNursery;
    private ArrayList<Nursery> nurseryList;
    private AMapLocationClient locationClient;
    private BitmapDescriptor nurseryIcon;
    private String nurseryOwnerName;
    /**
     * Centre of the last nearby query; 0,0 means no query yet or the last one failed, which lets
     * the next camera stop query again.
     */
    private double queryLat = 0;
    private double queryLng = 0;
    /**
     * Latest device fix; 0 means no fix yet, which moveCameraTo treats as no position.
     */
    private double currentLat = 0;
    private double currentLng = 0;
    /**
     * Saved start position; it only counts when hasSavedLocation is true.
     */
    private double savedLat = 0;
    private double savedLng = 0;
    private String currentCity = null;
    private Marker locationMarker = null;
    private boolean hasSavedLocation = false;
    /**
     * Nursery markers keyed by Nursery.getLatLngString(); callers look here before adding so one
     * coordinate string gets one marker.
     */
    private Map<String, Marker> markerMap = new HashMap<>();
    /**
     * Passed as the request code when opening the search screen, but onActivityResult compares it
     * with the result code, so the search screen must finish with 451 as its result code for a
     * pick to be shown.
     */
    private final int mapRequestCode = 451;
    private PopupWindow navPopup = null;
    /**
     * Number of supported navigation apps found installed when the popup was first built; it is
     * not recounted on later calls.
     */
    private int navAppCount = 0;
    /**
     * 导航弹窗当前对应的标记
     */
    private Marker navTarget;

    /**
     * The map calls this when location display is on; the passed listener is not stored, and the
     * position is drawn by onLocationChanged's own marker instead.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        startLocation();
    }

    /**
     * Stops, destroys and nulls the client so the next startLocation builds a new one; a null
     * client is skipped.
     */
    @Override
    public void deactivate() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * Does nothing while a client exists, so callers wanting a fresh fix call deactivate first, as
     * the location button does. The client is set for a single high-accuracy fix delivered to
     * onLocationChanged; any exception while building it is only printed.
     */
    private void startLocation() {
        if (locationClient == null) {
            try {
                locationClient = new AMapLocationClient(this);
                AMapLocationClientOption locationClientOption = new AMapLocationClientOption();
                locationClientOption.setOnceLocation(true);
                locationClient.setLocationListener(this);
                locationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                locationClient.setLocationOption(locationClientOption);
                locationClient.startLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not used for display, because getInfoWindow returns a full custom view that the map uses in
     * place of the default frame.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Inflates a new view each time a window opens and binds both its navigation row and title row
     * to a MyMarkerClick holding this marker, so clicks act on the marker whose window is showing.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View infoContent = LayoutInflater.from(activity).inflate(R.layout.layout_marker_window, null);
        if (marker != null) {
            TextView title = infoContent.findViewById(R.id.tv_title_info);
            title.setText(marker.getTitle());
            MyMarkerClick myMarkerClick = new MyMarkerClick(marker);
            infoContent.findViewById(R.id.ll_navi).setOnClickListener(myMarkerClick);
            infoContent.findViewById(R.id.ll_title_lay).setOnClickListener(myMarkerClick);
        }
        return infoContent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_plant_map;
    }

    /**
     * Handles a nursery picked on the search screen: it gets a marker if none exists at its
     * lat/lng string, then its window is opened and the camera centred on it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == mapRequestCode) {
            Nursery serializableExtra = (Nursery) data.getSerializableExtra("INTENT_NURSERY_DATA");
            if (serializableExtra != null) {
                Marker marker = markerMap.get(serializableExtra.getLatLngString());
                /**
                 * 不存在于之前查询到的苗圃中，则添加标记
                 */
                if (marker == null) {
                    marker = addNurseryMarker(serializableExtra);
                }
                showNursery(serializableExtra);
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * Each time panning or zooming stops, the new centre goes to queryNurseries, which decides by
     * distance whether a request is needed.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        LatLng target = cameraPosition.target;
        double lat = target.latitude;
        double lng = target.longitude;
        queryNurseries(lat, lng);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_search_lay:
                startActivityForResult(new Intent(activity, SearchNurseryActivity.class), mapRequestCode);
                break;
            case R.id.iv_location:
                // moveCameraTo returns -1 when there is no fix yet (a coordinate of 0); the client
                // is then torn down and rebuilt, because startLocation ignores calls while one
                // exists.
                if (moveCameraTo(currentLat, currentLng) == -1) {
                    deactivate();
                    startLocation();
                }
                break;
            case R.id.iv_zoom_in:
                // These buttons replace the built-in zoom controls that initMap turns off.
                aMap.moveCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.iv_zoom_out:
                aMap.moveCamera(CameraUpdateFactory.zoomOut());
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MapView needs the activity lifecycle forwarded; onPause, onResume and
        // onSaveInstanceState do the same.
        mapView.onDestroy();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    /**
     * Runs for each fix from the one-shot client; error code 0 marks success, and anything else is
     * ignored.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null && location.getErrorCode() == 0) {
            // With a saved start position the camera goes there first; the checks below may move
            // it to the device instead.
            if (hasSavedLocation && !isFromUserHome) {
                moveCameraTo(savedLat, savedLng);
            }
            currentLat = location.getLatitude();
            currentLng = location.getLongitude();
            /**
             * 地图上添加标记
             */
            if (locationMarker == null) {
                // Created only on the first fix and centred on the point by anchor 0.5,0.5; later
                // fixes do not move it.
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.anchor(0.5f, 0.5f)
                        .position(new LatLng(currentLat, currentLng))
                        .draggable(false);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_round));
                locationMarker = aMap.addMarker(markerOptions);
            }
            String city = location.getCity();
            // With no city name, the fix only updates the coordinates and marker; no query or
            // camera move follows.
            if (TextUtils.isEmpty(city)) {
                return;
            }
            /**
             * 不存在保存的经纬度，先定位，后查询
             */
            if (!hasSavedLocation) {
                queryNurseries(currentLat, currentLng);
                moveCameraTo(currentLat, currentLng);
            }
            /**
             * 1.非用户界面跳转而来
             * 2.切换城市
             */
            else if (!isFromUserHome && (!city.contains(currentCity) && !currentCity.contains(city))) {
                // Cities count as different only when neither name contains the other, so for
                // example 杭州市 and 杭州 are treated as the same city. Confirming queries and centres
                // on the device; cancelling clears hasSavedLocation.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("定位您在" + city + "，是否切换？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                queryNurseries(currentLat, currentLng);
                                moveCameraTo(currentLat, currentLng);
                                switchCity(city, currentLat, currentLng);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hasSavedLocation = false;
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                switchCity(city, currentLat, currentLng);
            }
        }
    }

    /**
     * Returning false leaves the tap to the map's default handling instead of consuming it here.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Also tears down the location client, so no fix keeps arriving while paused.
        deactivate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Reads the extras: whether the map was opened from a user's home page, an optional
        // clicked nursery, an optional nursery list and the owner's name for the title. A failed
        // cast of a serializable extra is printed and leaves that field null.
        Intent intent = getIntent();
        isFromUserHome = intent.getBooleanExtra("INTENT_IS_FROM_USER_HOME", isFromUserHome);
        try {
            mapClickedNursery = (Nursery) intent.getSerializableExtra("INTENT_MAP_CLICKED_NURSERY");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            nurseryList = (ArrayList<Nursery>) intent.getSerializableExtra("INTENT_MAP_NURSERY_LIST");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        nurseryOwnerName = intent.getStringExtra("INTENT_MAP_WHOSE_NURSERY");
        mapView = (MapView) this.findViewById(R.id.mv_map);
        mapView.onCreate(savedInstanceState);
        nurseryIcon = BitmapDescriptorFactory.fromResource(R.drawable.me_nursery_map);
        TextView et = findViewById(R.id.tv_search_hint);
        et.setHint("搜索苗圃");

        // Counts a saved spot only with a non-empty city and both coordinates non-zero, matching
        // moveCameraTo's rule that 0 means no position.
        hasSavedLocation = TextUtils.isEmpty(currentCity) == false && savedLat != 0 && savedLng != 0;


        // From a user's home page the search bar is hidden and the title names the owner.
        if (isFromUserHome) {
            setTitle(nurseryOwnerName+"的苗圃");
            findViewById(R.id.ll_search_lay).setVisibility(View.GONE);
        } else {
            setTitle("苗圃地图");
        }
        /*
        如果有点击苗圃，则不需要打开定位功能
        否则在定位后，获取相关经纬度的苗圃信息，绘制在map上
         */
        initMap(mapClickedNursery != null ? false : true);
        // Must come after initMap because showNursery uses aMap; with no clicked nursery it does
        // nothing.
        showNursery(mapClickedNursery);
    }

    @Override
    protected void initListener() {
        /*
        isFromUserHome的情况下，都需要添加marker到地图界面上
         */
        if (isFromUserHome) {
            /*
            选中某苗圃，打开地图，添加该苗圃的marker
             */
            if (mapClickedNursery != null) {
                Marker marker = markerMap.get(mapClickedNursery.getLatLngString());
                if (marker == null) {
                    marker = addNurseryMarker(mapClickedNursery);
                }
            }
            /*
            从个人首页列表进入，为该用户的所有苗圃添加marker
             */
            else if (nurseryList != null) {
                for (Nursery nursery : nurseryList) {
                    Marker marker = markerMap.get(nursery.getLatLngString());
                    if (marker == null) {
                        marker = addNurseryMarker(nursery);
                    }
                }
            }
        }
    }

    @Override
    protected void initData() {
        // Wires the four map buttons to onClick.
        this.findViewById(R.id.ll_search_lay).setOnClickListener(this);
        this.findViewById(R.id.iv_location).setOnClickListener(this);
        this.findViewById(R.id.iv_zoom_in).setOnClickListener(this);
        this.findViewById(R.id.iv_zoom_out).setOnClickListener(this);
    }

    /**
     * Builds the map only once, since aMap is cached after the first call; the location source is
     * registered only when asked, that is when no nursery was passed in.
     */
    private void initMap(boolean addLocationSource) {
        if (aMap == null) {
            aMap = mapView.getMap();
            /**
             * 设置定位监听
             */
            if (addLocationSource) {
                aMap.setLocationSource(this);
            }
            /**
             * 设置默认定位按钮是否显示，非必需设置。
             */
            UiSettings uiSettings = aMap.getUiSettings();
            // Hides the built-in location and zoom buttons; the layout's own buttons handle these
            // in onClick.
            uiSettings.setLogoPosition(2);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            /**
             * 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
             */
            aMap.setMyLocationEnabled(true);
            aMap.setOnCameraChangeListener(this);
            // Starts at zoom level 11; later camera moves change only the centre and keep this
            // zoom.
            CameraUpdate zoomTo = CameraUpdateFactory.zoomTo(11);
            aMap.moveCamera(zoomTo);
            aMap.setInfoWindowAdapter(this);
            aMap.setOnMarkerClickListener(this);
            aMap.setOnInfoWindowClickListener(this);
        }
    }

    private void switchCity(String city, double lat, double lng) {
    }

    /**
     * Builds the popup on first use only, hiding the rows of navigation apps that are not
     * installed and counting the others. navTarget is updated on every call, so the row listeners,
     * created once, route to the marker tapped most recently.
     */
    private void showNavPopup(final Marker marker) {
        navTarget = marker;
        if (navPopup == null) {
            /**
             * 初始化popup的View
             */
            View popUpView = getLayoutInflater().inflate(R.layout.pop_map_nav, null);
            LinearLayout ll_navi_bd = (LinearLayout) popUpView.findViewById(R.id.ll_pop_navi_bd);
            LinearLayout ll_navi_gd = (LinearLayout) popUpView.findViewById(R.id.ll_pop_navi_gd);
            navPopup = ToastUtils.createPopupWindow(popUpView, true);
            /**
             * 查看手机是否安装此地图应用
             */
            if (!AmapErrorUtils.isAmapInstalled(this)) {
                ll_navi_gd.setVisibility(View.GONE);
            } else {
                navAppCount++;
            }
            if (!AmapErrorUtils.isBaiduMapInstalled(this)) {
                ll_navi_bd.setVisibility(View.GONE);
            } else {
                navAppCount++;
            }
            ll_navi_bd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Baidu route gets the device fix as origin and the marker as destination;
                    // the AMap row below passes only the destination.
                    AmapErrorUtils.openBaiduRoute(activity, currentLat, currentLng, navTarget.getPosition().latitude, navTarget.getPosition().longitude, navTarget.getTitle());
                }
            });
            ll_navi_gd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AmapErrorUtils.openNavigation(activity, navTarget.getPosition().latitude, navTarget.getPosition().longitude);
                }
            });
            // The blank area and the cancel row share this listener, which closes the popup.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navPopup != null && navPopup.isShowing()) {
                        navPopup.dismiss();
                    }
                }
            };
            popUpView.findViewById(R.id.v_more_pop_blank).setOnClickListener(onClickListener);
            popUpView.findViewById(R.id.ll_more_pop_cancel).setOnClickListener(onClickListener);
        }
        // With no app found, each tap shows a toast instead of the popup; otherwise the popup
        // appears at the bottom unless it is already visible.
        if (navAppCount == 0) {
            ToastUtils.showToast(activity, "很抱歉，您还没有安装可用的地图导航软件");
        } else if (!navPopup.isShowing()) {
            navPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Skips the request when the new centre is under 15 km from the last queried centre, and on
     * every call from a user's home page. Before any query the saved centre is 0,0, so the first
     * centre away from 0,0 passes. Example: the camera stops 10 km from the last query, so nothing
     * is sent; it stops 20 km away, so a request goes out and that point becomes the new centre.
     */
    private void queryNurseries(double lat, double lng) {
        /**
         * 如果查询范围在15公里内则不再查询
         */
        LatLng currentPosition = new LatLng(lat, lng);
        LatLng queryPosition = new LatLng(queryLat, queryLng);
        float lineDistance = AMapUtils.calculateLineDistance(currentPosition, queryPosition);
        if (lineDistance < 15000 || isFromUserHome)
            return;
        // Saved before the request finishes, so nearby camera moves do not repeat it; a failed
        // request clears it again.
        this.queryLat = lat;
        this.queryLng = lng;
        presenter.request(activity, ApiRequestParams.apiUrl("/user/distance/nurserys"), ApiRequestParams.location(lat, lng), new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String info) {
                // Resets only if no later query has replaced the saved centre, so a late failure
                // cannot erase a newer one and the next camera stop may retry.
                if (queryLat == lat && queryLng == lng) {
                    queryLat = 0;
                    queryLng = 0;
                }
            }

            @Override
            public void onSuccess(int statusCode, String info) {
                // Each returned nursery gets a marker unless one exists at its lat/lng string.
                // Markers are never removed here, so they build up as the user pans.
                JSONObject jsonObject = JsonUtils.parseObject(info);
                JSONArray nurserys = JsonUtils.getArray(jsonObject, "nurserys");
                if (!JsonUtils.isEmpty(nurserys)) {
                    for (int i = 0; i < nurserys.length(); i++) {
                        JSONObject obj = JsonUtils.getObject(nurserys, i);
                        Nursery nursery = new Nursery(obj);
                        Marker marker = markerMap.get(nursery.getLatLngString());
                        /**
                         * 不存在于之前查询到的苗圃中，则添加标记
                         */
                        if (marker == null) {
                            marker = addNurseryMarker(nursery);
                        }
                    }
                }
            }
        });
    }

    /**
     * Anchor 0.5,1 puts the bottom centre of the icon on the coordinate. The nursery is attached
     * for MyMarkerClick, and the marker is stored under its lat/lng string; a second nursery with
     * the same string would replace the map entry.
     */
    private Marker addNurseryMarker(Nursery nursery) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.anchor(0.5f, 1).position(new LatLng(nursery.getLatitude(), nursery.getLongitude()))
                .title(nursery.getName())
                .draggable(false);
        markerOptions.icon(nurseryIcon);
        Marker marker = aMap.addMarker(markerOptions);
        marker.setObject(nursery);
        markerMap.put(nursery.getLatLngString(), marker);
        return marker;
    }

    /**
     * Null does nothing; otherwise ensures a marker, opens its window and centres the camera
     * without changing the zoom.
     */
    private void showNursery(Nursery nursery) {
        if (nursery != null) {
            Marker marker = markerMap.get(nursery.getLatLngString());
            /**
             * 不存在于之前查询到的苗圃中，则添加标记
             */
            if (marker == null) {
                marker = addNurseryMarker(nursery);
            }
            marker.showInfoWindow();
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(marker.getPosition()));
        }
    }

    /**
     * A latitude or longitude of 0 counts as no position: returns -1 without moving, and 0 after
     * moving. For example, before any fix currentLat is 0, so the location button gets -1.
     */
    private int moveCameraTo(double lat, double lng) {
        if (lat == 0 || lng == 0) {
            return -1;
        }
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat, lng)));
        return 0;
    }

    /**
     * 监听自定义按钮点击
     */
    private class MyMarkerClick implements View.OnClickListener {

        private Marker marker;

        public MyMarkerClick(Marker marker) {
            this.marker = marker;
        }

        /**
         * The navigation row opens the popup for this marker. The title row opens the creator's
         * home page with create_userid, but only when the marker carries a Nursery with a
         * non-empty creator id.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_navi:
                    showNavPopup(this.marker);
                    break;
                case R.id.ll_title_lay:
                    if (marker != null) {
                        Object o = marker.getObject();
                        if (o != null && o instanceof Nursery) {
                            Nursery nursery = (Nursery) o;

                            String create_userid = nursery.getCreate_userid();
                            if (!TextUtils.isEmpty(create_userid)) {
                                Intent intent = new Intent(activity, OtherUserHomeActivity.class);
                                intent.putExtra("USER_ID_ONLY_HAVE_NOT_USER_INFO", create_userid);
                                startActivity(intent);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
