package com.weltario.miaomubao.beans;

import java.io.Serializable;

/**
 * A picked region: province (spelt privance by its callers), city and district.
 */
public class _Address implements Serializable {

    private String privance, city, district;

    public String getPrivance() {
        return privance;
    }

    public void setPrivance(String privance) {
        this.privance = privance;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }
}
