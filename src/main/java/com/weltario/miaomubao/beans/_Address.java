/*
 * A changeable holder for the chosen province, city and district, with plain getters and setters.
 * Nothing checks that the parts belong together or are all set, and being Serializable lets it
 * pass between screens.
 */
package com.weltario.miaomubao.beans;

import java.io.Serializable;

/**
 * The province, city and district picked on the location screen; fields left unset stay null.
 */
public class _Address implements Serializable {

    private String privance;
    private String city;
    private String district;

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
