/*
 * Serializable set of app-wide settings: a first-install flag, an index location, a business role,
 * coordinates, and the chosen province, city, district, region and city code. Most fields start at
 * zero, false or an empty string; indexLocation and region start as null. getRegion builds a
 * display string from the parts and falls back to region.
 */
package com.weltario.miaomubao.beans;

import java.io.Serializable;

public class XConfig implements Serializable {
    private boolean isFirstInstalled = false;
    private String indexLocation;
    private int businessRole = 0;
    private double longitude = 0;
    /**
     * Read and written only by getLatitude and setLatitude. Java serialization uses field names,
     * so renaming this field changes the serialized form.
     */
    private double Latitude = 0;
    private String province = "";
    private String city = "";
    private String district = "";
    private String region;
    private String cityCode = "";

    public boolean isFirstInstalled() {
        return isFirstInstalled;
    }

    public void setIsFirstInstalled(boolean isFirstInstalled) {
        this.isFirstInstalled = isFirstInstalled;
    }

    public String getIndexLocation() {
        return indexLocation;
    }

    public void setIndexLocation(String indexLocation) {
        this.indexLocation = indexLocation;
    }

    public int getBusinessRole() {
        return businessRole;
    }

    public void setBusinessRole(int businessRole) {
        this.businessRole = businessRole;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Uses the same joining rule as UsePlantPlace.getRegion, but the parts here start as "" rather
     * than null. With only province "X" set, the result is "X" followed by two spaces. With all
     * three parts still "", the result is two spaces, not "". So region is returned only after
     * province, city and district have all been set to null.
     */
    public String getRegion() {
        String str = (province == null ? "" : province) + (city == null ? "" : " " + city) + (district == null ? "" : " " + district);
        if (str.equals("")) {
            return region;
        }
        return str;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }
}
