/*
 * Reads one event participant from JSON: the row id and, when the user object is present, an
 * XUser; with no user object, getUser returns null.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

/**
 * A user who joined an event (/event/join/users).
 */
public class EventMember {

    private int id;
    private XUser user;

    public EventMember(JSONObject json) {
        id = JsonUtils.getInt(json, "id");
        JSONObject u = JsonUtils.getJSONObject(json, "user");
        user = u == null ? null : new XUser(u);
    }

    public int getId() {
        return id;
    }

    public XUser getUser() {
        return user;
    }
}
