/*
 * Holds one record with id, state and string fields for remark, review, userid, telephone,
 * contact, create_time and enterprise, filled from a JSON object by reading keys named like each
 * field. Every field here except remark also appears in CerEnterprise with the same name and type.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

/**
 * Plain mutable bean; values are stored as given, with no checks in any setter.
 */
public class CerIntermediary {
    private int id;
    private int state;
    private String remark;
    private String review;
    private String userid;
    private String telephone;
    private String contact;
    private String create_time;
    private String enterprise;

    public String getContact() {
        return contact;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public int getId() {
        return id;
    }

    public String getRemark() {
        return remark;
    }

    public String getReview() {
        return review;
    }

    public int getState() {
        return state;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getUserid() {
        return userid;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Leaves id and state at 0 and every string at null.
     */
    public CerIntermediary() {
    }

    /**
     * Each setter gets one key read; ints use JsonUtils.getInt without a default argument and
     * strings use JsonUtils.getString, so create_time stays text.
     */
    public CerIntermediary(JSONObject jObject) {
        setId(JsonUtils.getInt(jObject, "id"));
        setState(JsonUtils.getInt(jObject, "state"));
        setRemark(JsonUtils.getString(jObject, "remark"));
        setReview(JsonUtils.getString(jObject, "review"));
        setUserid(JsonUtils.getString(jObject, "userid"));
        setTelephone(JsonUtils.getString(jObject, "telephone"));
        setContact(JsonUtils.getString(jObject, "contact"));
        setCreate_time(JsonUtils.getString(jObject, "create_time"));
        setEnterprise(JsonUtils.getString(jObject, "enterprise"));
    }
}
