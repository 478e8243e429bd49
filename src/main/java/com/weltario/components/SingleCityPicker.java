/*
 * Shows a popup with three wheels for province, city and district, and reports the choice through
 * CityPickListener. Data comes from the AreaDatabase singleton. Provinces load once at
 * construction, and each lower list is fetched by the id of the region selected above it. The
 * constructor and onItemSelected keep the three lists, the three wheels and the three selected
 * regions in step: a change at one level reloads every level below it and selects the first entry
 * there. Submit passes the current selections, any of which may be null. A click on any of the
 * three bound views closes the popup.
 */
package com.weltario.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.weltario.components.wheelpicker.WheelPicker;
import com.weltario.components.wheelpicker.WheelScrollView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans._City;
import com.weltario.miaomubao.beans._District;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.db.AreaDatabase;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.List;

public class SingleCityPicker implements View.OnClickListener, WheelPicker.OnItemSelectedListener {
    private WheelScrollView provincePicker;
    private WheelScrollView cityPicker;
    private WheelScrollView districtPicker;

    private AreaDatabase database = AreaDatabase.getInstance();

    private PopupWindow popupWindow;

    private CityPickListener listener;

    /**
     * These lists back the wheels. Positions from onItemSelected index into them, so each list
     * must be replaced together with its wheel's data.
     */
    private List<_Province> provinces;

    private List<_City> cities;

    private List<_District> districts;


    /**
     * A selection stays null when its level has no data, and getAddress and the listener both have
     * to allow for that.
     */
    private Region selectedProvince, selectedCity, selectedDistrict;


    public static SingleCityPicker create(Context context, CityPickListener listener) {
        return new SingleCityPicker(context, listener);
    }


    private SingleCityPicker(Context context, CityPickListener listener) {
        //1 创建弹窗
        View view = LayoutInflater.from(context).inflate(R.layout.pop_pick_citys, null);

        provincePicker = (WheelScrollView) view.findViewById(R.id.wp_pop_province);
        cityPicker = (WheelScrollView) view.findViewById(R.id.wp_pop_city);
        districtPicker = (WheelScrollView) view.findViewById(R.id.wp_pop_district);


        //2 默认绑定事件
        view.findViewById(R.id.v_pick_city_pop_blank).setOnClickListener(this);
        view.findViewById(R.id.tv_pop_submit).setOnClickListener(this);
        view.findViewById(R.id.tv_pop_cancel).setOnClickListener(this);
        popupWindow = ToastUtils.createPopupWindow(view, true);


        this.listener = listener;


        //3 填充省市区
        this.provinces = database.getProvinces();

        provincePicker.setData(provinces);

        // A null or empty province list leaves all three selections null and the lower wheels with
        // no data.
        if (provinces != null && provinces.size() > 0) {
            selectedProvince = provinces.get(0);
            provincePicker.setSelectedItemPosition(0);

            // The cascade runs first province, its cities, first city, its districts.
            // onItemSelected repeats the same order on a change.
            cities = database.getCities(selectedProvince.getId());
            cityPicker.setData(cities);

            if (cities != null && cities.size() > 0) {
                selectedCity = cities.get(0);
                cityPicker.setSelectedItemPosition(0);

                districts = database.getDistricts(selectedCity.getId());
                districtPicker.setData(districts);

                if (districts != null && districts.size() > 0) {
                    selectedDistrict = districts.get(0);
                    districtPicker.setSelectedItemPosition(0);
                } else {
                    selectedDistrict = null;
                }

            } else {
                selectedCity = null;
                selectedDistrict = null;
            }

        } else { //获取不到省市区数据
            selectedProvince = null;
            selectedCity = null;
            selectedDistrict = null;
        }


        provincePicker.setOnItemSelectedListener(this);
        cityPicker.setOnItemSelectedListener(this);
        districtPicker.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
        //每级选中都有可能导致下级数据发生变化
        //联动
        try {
            // The picker's identity decides the level. The data argument is not used, and the
            // region is taken from the cached list at position.
            if (picker == provincePicker) {
                selectedProvince = provinces.get(position);

                cities = database.getCities(selectedProvince.getId());
                cityPicker.setData(cities);

                if (cities != null && cities.size() > 0) {
                    selectedCity = cities.get(0);
                    cityPicker.setSelectedItemPosition(0);

                    districts = database.getDistricts(selectedCity.getId());
                    districtPicker.setData(districts);

                    if (districts != null && districts.size() > 0) {
                        selectedDistrict = districts.get(0);
                        districtPicker.setSelectedItemPosition(0);
                    } else {
                        selectedDistrict = null;
                    }

                } else {
                    selectedCity = null;
                    selectedDistrict = null;
                    // The district list is cleared as well, so the district wheel does not keep
                    // showing the previous city's entries.
                    districts = null;
                    districtPicker.setData(districts);
                }

            } else if (picker == cityPicker) {
                selectedCity = cities.get(position);

                districts = database.getDistricts(selectedCity.getId());
                districtPicker.setData(districts);

                if (districts != null && districts.size() > 0) {
                    selectedDistrict = districts.get(0);
                    districtPicker.setSelectedItemPosition(0);
                } else {
                    selectedDistrict = null;
                }

            } else if (picker == districtPicker) {
                if (districts != null && districts.size() > 0) {
                    selectedDistrict = districts.get(position);
                } else {
                    selectedDistrict = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Joins the names that exist with single spaces. For example, province A and city B with no
     * district gives "A B". All null gives an empty string.
     */
    public String getAddress() {
        return ((selectedProvince != null) ? selectedProvince.getName() : "")
                + ((selectedCity != null) ? (" " + selectedCity.getName()) : "")
                + ((selectedDistrict != null) ? (" " + selectedDistrict.getName()) : "");
    }

    public void show(View parent) {
        if (popupWindow != null && !popupWindow.isShowing()) {
            // Centers the popup over the parent's window. A call while it is showing does nothing.
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Only submit reports a choice, and it does so before the popup is dismissed. Cancel and
        // the blank area only dismiss it.
        if (v.getId() == R.id.tv_pop_submit) {
            listener.onCityPicked(selectedProvince, selectedCity, selectedDistrict);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public interface CityPickListener {
        /**
         * 省市区
         */
        public void onCityPicked(Region province, Region city, Region district);
    }

    /**
     * 地区 接口
     */
    public interface Region {
        /**
         * Province and city ids are the keys passed to getCities and getDistricts to load the next
         * level.
         */
        public int getId();

        public String getName();

        public String getPostCode();
    }
}
