/*
 * Holds an id, unread count, type, state, update time, media, message string, session id and
 * session user built from a JSON object. The JSON constructor fills these nine fields through the
 * setters and turns session_user from a string into an XUser. session_user_id and maxPooling are
 * not read from the JSON and change only through their own setters.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

public class SessionModule {

    /**
     * id is a long and is read with JsonUtils.getLong, while the other numbers are ints read with
     * getInt.
     */
    private long id = 0;
    private int unread_count = 0;
    private int type = 0;
    private int state = 0;
    private String update_time;
    private String media;
    private String wmsg;
    private String sessionid;
    private XUser session_user;
    private String session_user_id;

    /**
     * Not part of the JSON mapping; it stays 0 until setMaxPooling is called.
     */
    private long maxPooling;

    public long getId() {
        return id;
    }

    public long getMaxPooling() {
        return maxPooling;
    }

    public String getMedia() {
        return media;
    }

    public XUser getSession_user() {
        return session_user;
    }

    public String getSession_user_id() {
        return session_user_id;
    }

    public String getSessionid() {
        return sessionid;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public int getUnread_count() {
        return unread_count;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public String getWmsg() {
        return wmsg;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMaxPooling(long maxPooling) {
        this.maxPooling = maxPooling;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setSession_user(XUser session_user) {
        this.session_user = session_user;
    }

    public void setSession_user_id(String session_user_id) {
        this.session_user_id = session_user_id;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnread_count(int unread_count) {
        this.unread_count = unread_count;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public void setWmsg(String wmsg) {
        this.wmsg = wmsg;
    }

    /**
     * Overload used by the JSON constructor; it wraps the raw string in a new XUser, replacing any
     * previous session user.
     */
    public void setSession_user(String user) {
        this.session_user = new XUser(user);
    }

    public SessionModule() {
    }

    /**
     * Each key is read under the same name as its field, so a new JSON field needs its own line
     * here to be filled.
     */
    public SessionModule(JSONObject object) {
        setId(JsonUtils.getLong(object, "id"));
        setUnread_count(JsonUtils.getInt(object, "unread_count"));
        setType(JsonUtils.getInt(object, "type"));
        setState(JsonUtils.getInt(object, "state"));
        setUpdate_time(JsonUtils.getString(object, "update_time"));
        setMedia(JsonUtils.getString(object, "media"));
        setWmsg(JsonUtils.getString(object, "wmsg"));
        setSessionid(JsonUtils.getString(object, "sessionid"));
        setSession_user(JsonUtils.getString(object, "session_user"));
    }
}
