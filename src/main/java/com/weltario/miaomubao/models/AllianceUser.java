/*
 * Builds a record from a JSON object that holds an int id and a user given as a string. The String
 * form of setUser hands that string to XUserInfo.parseFromString, and the other overload stores an
 * XUserInfo that is already built.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

@Deprecated
public class AllianceUser {

    private int id;
    private XUserInfo user;

    public AllianceUser(JSONObject jo){
        setId(JsonUtils.getInt(jo, "id"));
        setUser(JsonUtils.getString(jo, "user"));
    }


    public int getId() {
        return id;
    }

    public XUserInfo getUser() {
        return user;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUser(XUserInfo user) {
        this.user = user;
    }

    public void setUser(String userString) {
        this.user = XUserInfo.parseFromString(userString);
    }
}
