/*
 * Holds one product entry of an enrolment form as plain fields with getters and setters, so Gson
 * can turn it into JSON by field name, and the snake_case names are the JSON keys. Nothing is
 * checked or copied: the lists are stored and returned as given, and any field left unset stays
 * null.
 */
package com.weltario.miaomubao.beans;

import java.util.List;

/**
 * One product of a business-contest enrolment: the supply entered, the image urls of its
 * intellectual-property and award certificates, and a remark. Sent as JSON with Gson.
 */
public class ApplyItemBean {

    /**
     * Set on its own, apart from the supply object below; this class does not keep the two in
     * step.
     */
    private String supply_sid;
    private Supply supply;
    private List<String> intellectual_property;
    private List<String> awards;
    private String remark;

    public String getSupply_sid() {
        return supply_sid;
    }

    public void setSupply_sid(String supply_sid) {
        this.supply_sid = supply_sid;
    }

    public Supply getSupply() {
        return supply;
    }

    public void setSupply(Supply supply) {
        this.supply = supply;
    }

    public List<String> getIntellectual_property() {
        return intellectual_property;
    }

    public void setIntellectual_property(List<String> intellectual_property) {
        this.intellectual_property = intellectual_property;
    }

    public List<String> getAwards() {
        return awards;
    }

    public void setAwards(List<String> awards) {
        this.awards = awards;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
