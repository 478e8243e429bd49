/*
 * Represents a province-level region for the single-city picker and offers static helpers that
 * build a display location from a province name and a city name. TWO_LEVEL_PROVINCE lists regions
 * with no separate city level, and getAbsCity, getAbsCity2 and isSpecial all consult it. A
 * province has no parent and no postcode, and its JSON form stores the id under the postcode key,
 * which the JSONObject constructor reads back.
 */
package com.weltario.miaomubao.beans;

import android.text.TextUtils;

import com.weltario.components.SingleCityPicker;
import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class _Province implements Serializable, SingleCityPicker.Region {

    /**
     * 北京市
     */
    public static final double LAT_BEIJING = 39.90403D;
    public static final double LNG_BEIJING = 116.407526D;

    /**
     * 特殊的二级行政区
     */
    private static final String[] TWO_LEVEL_PROVINCE = {
            "北京市",
            "上海市",
            "天津市",
            "重庆市",
            "香港特别行政区",
            "澳门特别行政区"
    };

    private double lat;
    private double lng;
    private String name;
    private int id;
    private String divisionCode;

    /**
     * @return 返回当前的位置（包括市）
     */
    public static String getAbsCity(String province, String city) {
        // A null or empty city becomes an empty string, so every return path gives a non-null
        // result.
        if (TextUtils.isEmpty(city))
            city = "";
        if (province == null)
            return city;
        province = province.trim();
        if (province.length() == 0)
            return city;
        // A name ending in the province character is an ordinary province, so the city alone is
        // returned.
        if (province.endsWith("省"))
            return city;
        // This is a substring match, so a short form is enough: for province 北京 and city 朝阳区 the
        // result is 北京, because 北京市 contains 北京.
        for (String e : TWO_LEVEL_PROVINCE) {
            if (e.contains(province))
                return province;
        }
        return city;
    }

    /**
     * 得到完整的省份和城市
     *
     * @param province 省份名字，可以为null
     * @param city     城市名字，可以为null
     * @return 完整的地址
     */
    public static String getAbsCity2(String province, String city) {
        if (TextUtils.isEmpty(city))
            city = "";
        if (province == null)
            return city;
        province = province.trim();
        if (province.length() == 0)
            return city;
        // Ordinary and unlisted provinces give the province, a space, then the city; with a null
        // city, 广东省 becomes "广东省 " with a trailing space.
        if (province.endsWith("省")) {
            return province + " " + city;
        }
        for (String e : TWO_LEVEL_PROVINCE) {
            if (e.contains(province))
                return province;
        }
        return province + " " + city;
    }

    public _Province(int id, String name, double lat, double lng) {
        this.id = id;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
    }

    public _Province(int id, String name, String divisionCode, double lat, double lng) {
        this.id = id;
        this.name = name;
        this.divisionCode = divisionCode;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Reads the id from the postcode key and the name from the region key, matching toJson;
     * coordinates and division code keep their defaults.
     */
    public _Province(JSONObject postCode) {
        setId(JsonUtils.getInt(postCode, "postcode"));
        setName(JsonUtils.getString(postCode, "region"));
    }

    public String getDivisionCode() {
        return divisionCode;
    }

    public void setDivisionCode(String divisionCode) {
        this.divisionCode = divisionCode;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        /* 永远都为0，即没有父地域 */
        return 0;
    }

    @Override
    public String getPostCode() {
        return null;
    }

    /**
     * 北京、上海、天津、重庆是两级行政区
     */
    public boolean isSpecial() {
        // Uses exact equality, unlike the substring test in getAbsCity, so 北京 without the suffix
        // does not count as special.
        boolean rs = false;
        for (String e : TWO_LEVEL_PROVINCE) {
            if (e.equals(getName())) {
                rs = true;
                break;
            }
        }
        return rs;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "postcode", id);
        JsonUtils.put(json, "region", name);

        return json;
    }

    @Override
    public String toString() {
        return name;
    }
}
