/*
 * Reads one group membership from JSON, keeping the member's state, type, review, applicant
 * reason, join time and user, and lets a screen change the state and type in place. The nested
 * Useful callback hands a screen a member together with its row's button and any other views, so
 * each screen decides what that button shows and does.
 */
package com.weltario.miaomubao.beans;

import android.view.View;
import android.widget.TextView;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

/**
 * A group membership (/group/members): the user, the member state (0 applied, 1 normal, 2 muted,
 * 40 removed, 41 blacklisted), the type (1 member, 52 administrator, 55 owner) and the reason an
 * applicant gave. models.GMembers holds the same record with an XUserInfo; the group screens
 * need the XUser, whose member_type/member_state they update.
 */
public class GMember {

    /**
     * Lets a screen decide what a row's action button shows and does for one member.
     */
    public interface Useful {
        /**
         * others is varargs and may be empty, so an implementation cannot count on extra views
         * being passed.
         */
        void howToUse(GMember member, TextView button, View... others);
    }

    private int id, state, type;
    private XUser user;
    private String review, reason, join_time;

    public GMember(JSONObject json) {
        id = JsonUtils.getInt(json, "id");
        state = JsonUtils.getInt(json, "state");
        type = JsonUtils.getInt(json, "type");
        JSONObject u = JsonUtils.getJSONObject(json, "user");
        // A missing user object leaves user null, so callers of getUser must check for it.
        user = u == null ? null : new XUser(u);
        review = JsonUtils.getString(json, "review");
        reason = JsonUtils.getString(json, "reason");
        join_time = JsonUtils.getString(json, "join_time");
    }

    public int getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public XUser getUser() {
        return user;
    }

    public String getReview() {
        return review;
    }

    public String getReason() {
        return reason;
    }

    public String getJoin_time() {
        return join_time;
    }
}
