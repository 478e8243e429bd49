/*
 * Holds one record with id, state, family_name, id_no, two picture strings, review, userid and
 * create_time, filled from a JSON object by reading keys named like each field. Ints come from
 * JsonUtils.getInt and text from JsonUtils.getString.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

/**
 * Plain mutable bean with no validation; the no-argument constructor leaves ints at 0 and strings
 * at null.
 */
public class CerId {private String create_time;
    private String family_name;
    private int id;
    private String id_no;
    private String id_pic;
    /**
     * Second picture string, read from its own key id_pic2 and independent of id_pic.
     */
    private String id_pic2;
    private String review;
    private int state;
    private String userid;

    public String getCreate_time() {
        return create_time;
    }

    public String getFamily_name() {
        return family_name;
    }

    public int getId() {
        return id;
    }

    public String getId_no() {
        return id_no;
    }

    public String getId_pic() {
        return id_pic;
    }

    public String getId_pic2() {
        return id_pic2;
    }

    public String getReview() {
        return review;
    }

    public int getState() {
        return state;
    }

    public String getUserid() {
        return userid;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setFamily_name(String family_name) {
        this.family_name = family_name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setId_no(String id_no) {
        this.id_no = id_no;
    }

    public void setId_pic(String id_pic) {
        this.id_pic = id_pic;
    }

    public void setId_pic2(String id_pic2) {
        this.id_pic2 = id_pic2;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public CerId() {
    }

    /**
     * The reads are independent of each other, so their order does not matter; ints are read
     * without a default argument, and create_time stays a string rather than a date.
     */
    public CerId(JSONObject jObject) {
        setId(JsonUtils.getInt(jObject, "id"));
        setState(JsonUtils.getInt(jObject, "state"));
        setFamily_name(JsonUtils.getString(jObject, "family_name"));
        setReview(JsonUtils.getString(jObject, "review"));
        setUserid(JsonUtils.getString(jObject, "userid"));
        setId_pic(JsonUtils.getString(jObject, "id_pic"));
        setId_no(JsonUtils.getString(jObject, "id_no"));
        setCreate_time(JsonUtils.getString(jObject, "create_time"));
        setId_pic2(JsonUtils.getString(jObject, "id_pic2"));
    }
}
