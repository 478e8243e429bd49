/*
 * Holds one report entry: a creation time, a numeric id and the reporting user, filled by setters
 * or by the JSONObject constructor. That constructor reads the user field as a JSON string and
 * parses it into an XUserInfo.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ReportUser implements Serializable {
    private String create_time;
    private int id;
    private XUserInfo user;

    public ReportUser() {

    }

    public ReportUser(JSONObject json) {
        setCreate_time(JsonUtils.getString(json, "create_time"));
        setId(JsonUtils.getInt(json, "id"));
        // getString returns text, so this call picks the String overload of setUser, which passes
        // the text to XUserInfo.parseFromString.
        setUser(JsonUtils.getString(json, "user"));
    }

    public String getCreate_time() {
        return create_time;
    }

    public int getId() {
        return id;
    }

    public XUserInfo getUser() {
        return user;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUser(XUserInfo user) {
        this.user = user;
    }

    public void setUser(String jsonString) {
        user = XUserInfo.parseFromString(jsonString);
    }
}
