/*
 * Reads one event sign-up from JSON (row id, review state, version and user) and turns the state
 * into the label a list row shows. State and version have setters, so a screen can change them in
 * place without reloading the record.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

/**
 * A sign-up of a user to an event (/event/sign/users). state: 0 waiting for review, 1 passed,
 * 2 refused, 3 paid.
 */
public class EventUserSignedOrPaid {

    private int id, state, version;
    private XUser user;

    public EventUserSignedOrPaid(JSONObject json) {
        id = JsonUtils.getInt(json, "id");
        state = JsonUtils.getInt(json, "state");
        version = JsonUtils.getInt(json, "version");
        JSONObject u = JsonUtils.getJSONObject(json, "user");
        user = u == null ? null : new XUser(u);
    }

    public int getId() {
        return id;
    }

    public XUser getUser() {
        return user;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** The state as the text shown in the row. */
    public String calcState() {
        // An unknown state gives an empty label rather than failing; for example, state 4 shows
        // nothing.
        switch (state) {
            case 0:
                return "等待审核";
            case 1:
                return "报名成功";
            case 2:
                return "审核失败";
            case 3:
                return "已支付";
            default:
                return "";
        }
    }
}
