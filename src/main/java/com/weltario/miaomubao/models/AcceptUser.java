package com.weltario.miaomubao.models;

import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

public class AcceptUser {

    private String create_time;
    private int id;
    private XUser user;

    /**
     * Unlike the other models here, user is read as a nested JSON object and passed to the
     * XUser constructor, not parsed from a string.
     */
    public AcceptUser(JSONObject jo){
        setId(JsonUtils.getInt(jo, "id"));
        setCreate_time(JsonUtils.getString(jo, "create_time"));
        setUser(new XUser(JsonUtils.getJSONObject(jo, "user")));
    }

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
}
