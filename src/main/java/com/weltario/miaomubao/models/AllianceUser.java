package com.weltario.miaomubao.models;

import bt.s_2;

import org.json.JSONObject;

@Deprecated
public class AllianceUser {

    private int id;
    private XUserInfo user;

    public AllianceUser(JSONObject jo){
        setId(s_2.getInt(jo, "id"));
        setUser(s_2.getString(jo, "user"));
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

    /**
     * With two overloads, setUser(null) does not compile until the null is cast to XUserInfo or
     * String.
     */
    public void setUser(XUserInfo user) {
        this.user = user;
    }

    public void setUser(String userString) {
        this.user = XUserInfo.parseFromString(userString);
    }
}
