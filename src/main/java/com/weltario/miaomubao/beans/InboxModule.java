/*
 * Represents one inbox message read from JSON: id, type, state, unread count, message text, media,
 * creator IP, session id, creation time, and the create_user and to_user XUser objects. A shared
 * comparator orders instances by parsed creation time. The _local flag exists only on the Java
 * side, because the JSON constructor never sets it. Unlike DiscoverNotice, Events and Group, it
 * does not implement Serializable.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class InboxModule {

    /**
     * Parses both create_time strings with ToastUtils.parseDate and compares the Dates, so sorting
     * puts earlier messages first. If t1 was created before t2, compareTo returns a negative
     * number and t1 comes first. The strings are parsed again on every comparison, with nothing
     * cached.
     */
    public static final Comparator<InboxModule> comparator = new Comparator<InboxModule>() {
        @Override
        public int compare(InboxModule t1, InboxModule t2) {
            Date date1 = ToastUtils.parseDate(t1.getCreate_time());
            Date date2 = ToastUtils.parseDate(t2.getCreate_time());
            return date1.compareTo(date2);
        }
    };

    private long id = 0L;
    /**
     * _local is left at 0 by the JSON constructor and changes only through set_local.
     */
    private int type = 0, state = 0, unread = 0, _local = 0;
    private String wmsg, media, create_ip, create_time, sessionid;
    private XUser create_user, to_user;

    public InboxModule() {
    }

    public InboxModule(JSONObject json) {
        setId(JsonUtils.getLong(json, "id"));
        setType(JsonUtils.getInt(json, "type"));
        setState(JsonUtils.getInt(json, "state"));
        setUnread(JsonUtils.getInt(json, "unread"));
        setWmsg(JsonUtils.getString(json, "wmsg"));
        setMedia(JsonUtils.getString(json, "media"));
        setCreate_ip(JsonUtils.getString(json, "create_ip"));
        setSessionid(JsonUtils.getString(json, "sessionid"));
        setCreate_time(JsonUtils.getString(json, "create_time"));
        // Both users go through the String overloads below, each building a new XUser from the raw
        // string.
        setTo_user(JsonUtils.getString(json, "to_user"));
        setCreate_user(JsonUtils.getString(json, "create_user"));
    }

    public String getCreate_ip() {
        return create_ip;
    }

    public String getCreate_time() {
        return create_time;
    }

    public XUser getCreate_user() {
        return create_user;
    }

    public long getId() {
        return id;
    }

    public String getMedia() {
        return media;
    }

    public String getSessionid() {
        return sessionid;
    }

    public int getState() {
        return state;
    }

    public XUser getTo_user() {
        return to_user;
    }

    public int getType() {
        return type;
    }

    public int getUnread() {
        return unread;
    }

    public String getWmsg() {
        return wmsg;
    }

    public int get_local() {
        return _local;
    }

    public void setCreate_ip(String create_ip) {
        this.create_ip = create_ip;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }

    public void setId(long _id) {
        this.id = _id;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTo_user(XUser to_user) {
        this.to_user = to_user;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public void setWmsg(String wmsg) {
        this.wmsg = wmsg;
    }

    public void set_local(int _local) {
        this._local = _local;
    }

    /**
     * Replaces the creator with a new XUser built from the given text. The XUser overload above
     * stores an object as is.
     */
    public void setCreate_user(String create_user_json) {
        this.create_user = new XUser(create_user_json);
    }

    public void setTo_user(String to_user_json) {
        this.to_user = new XUser(to_user_json);
    }

}
