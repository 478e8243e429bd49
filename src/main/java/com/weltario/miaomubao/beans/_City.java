/*
 * Holds one city-level region for the single-city picker: its id, parent link, name, postcode,
 * coordinates and an optional division code. The picker reads it through the Region methods getId,
 * getName and getPostCode, and toString returns the name so a list can show the object directly.
 */
package com.weltario.miaomubao.beans;

import com.weltario.components.SingleCityPicker;
import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

public class _City implements SingleCityPicker.Region {

    private int id;
    /**
     * Id of the parent region; it is read and written through getParentId and setParentId rather
     * than through the Region interface.
     */
    private int pid;
    private String name;
    private String postCode;
    private double lat;
    private double lng;
    /**
     * Stays null when the six-argument constructor is used; only the seven-argument constructor or
     * setDivisionCode fills it.
     */
    private String divisionCode;

    public _City(int id, int pid, String name, String postCode, double lat, double lng) {
        this.id = id;
        this.pid = pid;
        this.name = name;
        this.postCode = postCode;
        this.lat = lat;
        this.lng = lng;
    }

    public _City(int id, int pid, String name, String postCode, String divisionCode, double lat, double lng) {
        this.id = id;
        this.pid = pid;
        this.name = name;
        this.postCode = postCode;
        this.divisionCode = divisionCode;
        this.lat = lat;
        this.lng = lng;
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
        return pid;
    }

    public void setParentId(int pid) {
        this.pid = pid;
    }

    @Override
    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    /**
     * Writes only postcode and name, under the keys postcode and region; id, parent, coordinates
     * and division code are left out, so this JSON alone cannot rebuild the object.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "postcode", postCode);
        JsonUtils.put(json, "region", name);

        return json;
    }

    @Override
    public String toString() {
        return name;
    }
}
