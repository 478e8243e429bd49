/*
 * Holds one enterprise record with two int values, id and state, and eleven string fields, and can
 * be filled from a JSON object by reading keys named like the fields. The JSON constructor reads
 * ints with JsonUtils.getInt and text with JsonUtils.getString; every value can also be read and
 * replaced through its own getter and setter.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

/**
 * Plain mutable bean; setters replace values without any checks.
 */
public class CerEnterprise {
    private int id;
    /**
     * A plain int here; its values are whatever the JSON source sends.
     */
    private int state;
    private String director_id;
    private String director_name;
    private String licence_pic;
    private String review;
    private String userid;
    private String telephone;
    private String contact;
    /**
     * Kept as the string from the JSON, not parsed into a date type.
     */
    private String create_time;
    private String enterprise;
    private String licence_no;
    private String director_pic;

    public String getContact() {
        return contact;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getDirector_id() {
        return director_id;
    }

    public String getDirector_name() {
        return director_name;
    }

    public String getDirector_pic() {
        return director_pic;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public int getId() {
        return id;
    }

    public String getLicence_no() {
        return licence_no;
    }

    public String getLicence_pic() {
        return licence_pic;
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

    public void setDirector_id(String director_id) {
        this.director_id = director_id;
    }

    public void setDirector_name(String director_name) {
        this.director_name = director_name;
    }

    public void setDirector_pic(String director_pic) {
        this.director_pic = director_pic;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLicence_no(String licence_no) {
        this.licence_no = licence_no;
    }

    public void setLicence_pic(String licence_pic) {
        this.licence_pic = licence_pic;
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
    public CerEnterprise() {
    }

    /**
     * getInt is called without a default argument, unlike beans in this package that pass one, so
     * a missing id or state gets whatever JsonUtils.getInt returns by itself. The reads are
     * independent, so their order does not matter.
     */
    public CerEnterprise(JSONObject jObject) {
        setId(JsonUtils.getInt(jObject, "id"));
        setState(JsonUtils.getInt(jObject, "state"));
        setDirector_id(JsonUtils.getString(jObject, "director_id"));
        setDirector_id(JsonUtils.getString(jObject, "director_id"));
        setDirector_name(JsonUtils.getString(jObject, "director_name"));
        setLicence_pic(JsonUtils.getString(jObject, "licence_pic"));
        setLicence_pic(JsonUtils.getString(jObject, "licence_pic"));
        setReview(JsonUtils.getString(jObject, "review"));
        setUserid(JsonUtils.getString(jObject, "userid"));
        setTelephone(JsonUtils.getString(jObject, "telephone"));
        setContact(JsonUtils.getString(jObject, "contact"));
        setCreate_time(JsonUtils.getString(jObject, "create_time"));
        setEnterprise(JsonUtils.getString(jObject, "enterprise"));
    }
}
