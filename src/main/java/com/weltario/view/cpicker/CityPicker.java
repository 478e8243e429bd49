/*
 * Combines three ScrollerNumberPicker columns for province, city and county, filled from
 * RegionDatabase. The province list is static and loaded only while it is empty, so every instance
 * shares one copy. onFinishInflate inflates the layout, seeds the city and county columns from the
 * first province and its first city, and attaches select listeners that each receive this picker.
 * The getters read the current selection from the columns.
 */
package com.weltario.view.cpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans._City;
import com.weltario.miaomubao.beans._Province;

import java.util.ArrayList;
import java.util.List;

import region.RegionDatabase;

public class CityPicker extends LinearLayout {
    private static final int defaultColumn = 1;
    /**
     * Shared by every CityPicker in the process; loadProvinces fills it only while it is empty.
     */
    static ArrayList provinces = new ArrayList();
    int cityIndex = -1;
    ScrollerNumberPicker cityView;
    int countyIndex = -1;
    ScrollerNumberPicker countyView;
    RegionDatabase dataSource = RegionDatabase.getInstance();
    @SuppressLint("HandlerLeak")
    Handler handler = new PickerHandler(this);
    int provinceIndex = -1;
    ScrollerNumberPicker provinceView;
    OnSelectingListener selectingListener;

    public CityPicker(Context context) {
        super(context);
        loadProvinces();
    }

    public CityPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadProvinces();
    }

    private void loadProvinces() {
        if (provinces.size() == 0) {
            this.dataSource.loadProvinces(provinces);
        }
    }

    public String getCity() {
        return this.cityView.getSelectedText();
    }

    /**
     * Joins the three selected names with single spaces; an empty column adds "", which leaves
     * doubled spaces.
     */
    public String getCity_string() {
        return this.provinceView.getSelectedText() + " " + this.cityView.getSelectedText() + " " + this.countyView.getSelectedText();
    }

    public String getCouny() {
        return this.countyView.getSelectedText();
    }

    /**
     * Uses the county column's selection when that column holds any data, otherwise the city's;
     * either gives "" when no item is selected.
     */
    public String getPostCode() {
        return this.countyView.getData().size() > 0 ? this.countyView.getSelectedPost() : this.cityView.getSelectedPost();
    }

    public String getProvince() {
        return this.provinceView.getSelectedText();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The column fields are assigned only here, after the layout is inflated into this view,
        // so every getter depends on onFinishInflate having run.
        LayoutInflater.from(getContext()).inflate(R.layout.city_picker, this);
        this.provinceView = (ScrollerNumberPicker) findViewById(R.id.province);
        this.cityView = (ScrollerNumberPicker) findViewById(R.id.city);
        this.countyView = (ScrollerNumberPicker) findViewById(R.id.couny);
        this.provinceView.setData(provinces);
        this.provinceView.setDefault(0);
        // Seeding goes only as far as data exists: no provinces leaves city and county untouched,
        // and a first province with no cities leaves the county column as it was.
        if (provinces.size() > 0) {
            List cities = this.dataSource.getCities(((_Province) provinces.get(0)).getId());
            this.cityView.setData(cities);
            this.cityView.setDefault(0);
            if (cities.size() > 0) {
                this.countyView.setData(this.dataSource.getDistricts(((_City) cities.get(0)).getId()));
                this.countyView.setDefault(0);
            }
        }
        this.provinceView.setOnSelectListener(new ProvinceSelectListener(this));
        this.cityView.setOnSelectListener(new CitySelectListener(this));
        this.countyView.setOnSelectListener(new CountySelectListener(this));
    }

    public void setOnSelectingListener(OnSelectingListener onSelectingListener) {
        this.selectingListener = onSelectingListener;
    }
}
