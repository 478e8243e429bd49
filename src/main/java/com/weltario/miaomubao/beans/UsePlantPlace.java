/*
 * Holds a usage region either as separate province, city and district parts or as one region
 * string. The part getters return "" instead of null, and getRegion prefers the joined parts
 * whenever any part is set.
 */
package com.weltario.miaomubao.beans;

/**
 * 使用地域
 */

public class UsePlantPlace {
    private String city;
    private String district;
    private String province;
    private String region;

    public String getCity() {
        return city == null ? "" : city;
    }

    public String getDistrict() {
        return district == null ? "" : district;
    }

    public String getProvince() {
        return province == null ? "" : province;
    }

    /**
     * Prefixes city and district with a space only when they are non-null. For example, province
     * "A", city null and district "C" gives "A C". region is returned, possibly null, only when
     * the joined string is empty, such as when all three parts are null.
     */
    public String getRegion() {
        String str = (province == null ? "" : province) + (city == null ? "" : " " + city) + (district == null ? "" : " " + district);
        if (str.equals("")) {
            return region;
        }
        return str;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setRegion(String region) {
        this.region = region;
    }


}
