/*
 * Reads one live-event message from JSON with its text, time and author, and orders messages by
 * id, so a sorted list runs oldest first.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

/**
 * A message of a live event; lists sort them by id, oldest first.
 */
public class EventMsg implements Comparable<EventMsg> {

    private int id;
    private String msg, create_time;
    private XUser create_user;

    public EventMsg(JSONObject json) {
        id = JsonUtils.getInt(json, "id");
        msg = JsonUtils.getString(json, "msg");
        create_time = JsonUtils.getString(json, "create_time");
        JSONObject user = JsonUtils.getJSONObject(json, "create_user");
        create_user = user == null ? null : new XUser(user);
    }

    public int getId() {
        return id;
    }

    public String getMsg() {
        return msg;
    }

    public String getCreate_time() {
        return create_time;
    }

    public XUser getCreate_user() {
        return create_user;
    }

    @Override
    public int compareTo(EventMsg other) {
        // Integer.compare avoids the overflow that subtracting ids could cause; for example ids 3
        // and 7 compare as negative, so 3 sorts first.
        return Integer.compare(id, other.id);
    }
}
