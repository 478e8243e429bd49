/*
 * Holds a creation time, an id and an XUser, filled from JSON by the second constructor.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ReportUser implements Serializable {

    private String create_time;
    private int id;
    private XUser user;

    public String getCreate_time() {
        return create_time;
    }

    public int getId() {
        return id;
    }

    public XUser getUser() {
        return user;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUser(XUser user) {
        this.user = user;
    }

    /**
     * Overload used by the JSON constructor; it wraps the raw user string in a new XUser rather
     * than storing the text.
     */
    public void setUser(String user) {
        this.user = new XUser(user);
    }

    public ReportUser() {
    }

    public ReportUser(JSONObject object) {
        setCreate_time(JsonUtils.getString(object, "create_time"));
        setId(JsonUtils.getInt(object, "id"));
        setUser(JsonUtils.getString(object, "user"));
    }
}
