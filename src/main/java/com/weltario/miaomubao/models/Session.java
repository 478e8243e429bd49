/*
 * Turns one chat session JSON object into a Session through the static parseFromJson. It copies
 * each scalar field with the JsonUtils helpers and parses the nested session_user text into an
 * XUserInfo through the String setter overload. The remaining members are plain accessors, so a
 * caller may also build a Session by hand. It would then set belong itself, because only
 * parseFromJson fills it from app state.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import com.weltario.miaomubao.MyApp;

import org.json.JSONObject;

/**
 * Chat session model; every instance built by parseFromJson is tagged with MyApp.getLogin_user_id() as its owner,
 * not a value from the JSON.
 */
public class Session {
    private String belong;
    /**
     * The numeric fields are boxed, so on a Session made with new Session() they stay null until a
     * setter runs, rather than reading as zero.
     */
    private Integer id;
    private String media;
    private XUserInfo session_user;
    private String sessionid;
    private Integer state;
    private Integer type;
    private Integer unread_count;
    private String update_time;
    private String wmsg;

    /**
     * Reads one session object; belong comes from app state, so parsing the same JSON under a
     * different MyApp.getLogin_user_id() yields a different owner.
     */
    public static Session parseFromJson(JSONObject object) {
        Session session = new Session();
        session.setBelong(MyApp.getLogin_user_id());
        session.setState(JsonUtils.getInt(object, "state"));
        session.setUnread_count(JsonUtils.getInt(object, "unread_count"));
        session.setType(JsonUtils.getInt(object, "type"));
        session.setId(JsonUtils.getInt(object, "id"));
        session.setUpdate_time(JsonUtils.getString(object, "update_time"));
        session.setMedia(JsonUtils.getString(object, "media"));
        session.setWmsg(JsonUtils.getString(object, "wmsg"));
        session.setSessionid(JsonUtils.getString(object, "sessionid"));
        // The raw text goes to the String overload of setSession_user, which replaces any
        // session_user held before with the result of XUserInfo.parseFromString.
        session.setSession_user(JsonUtils.getString(object, "session_user"));
        return session;
    }

    public String getBelong() {
        return belong;
    }

    public Integer getId() {
        return id;
    }

    public String getMedia() {
        return media;
    }

    public XUserInfo getSession_user() {
        return session_user;
    }

    public String getSessionid() {
        return sessionid;
    }

    public Integer getState() {
        return state;
    }

    public Integer getType() {
        return type;
    }

    public Integer getUnread_count() {
        return unread_count;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public String getWmsg() {
        return wmsg;
    }

    public void setBelong(String belong) {
        this.belong = belong;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setSession_user(XUserInfo session_user) {
        this.session_user = session_user;
    }

    /**
     * This overload takes the user's JSON text. Both overloads take a reference type, so a bare
     * null argument only compiles with a cast that picks one of them.
     */
    public void setSession_user(String json) {
        this.session_user = XUserInfo.parseFromString(json);
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setUnread_count(Integer unread_count) {
        this.unread_count = unread_count;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public void setWmsg(String wmsg) {
        this.wmsg = wmsg;
    }
}
