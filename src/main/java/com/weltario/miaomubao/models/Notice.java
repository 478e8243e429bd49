/*
 * Holds one notice record read from a JSON object, along with two local fields, tid and belong,
 * that parseFromJson fills next to the server fields. parseFromJson creates the instance and
 * stamps belong. It then copies each server field through JsonUtils and sets id last through
 * setId, which also copies the value into tid. to_user and create_user arrive as text and are
 * turned into XUserInfo objects by XUserInfo.parseFromString.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import com.weltario.miaomubao.MyApp;

import org.json.JSONObject;

public class Notice {
    private Integer id;
    private Integer type;
    private String wmsg;
    private String media;
    private String create_time;
    private Integer state;
    private XUserInfo create_user;
    private XUserInfo to_user;
    private Integer unread;
    private String create_ip;
    private String sessionid;

    /**
     * 本地字段
     */
    private Integer tid; //与id相同
    private String belong;

    /**
     * tid和belong不是后台返回的字段，在此处补上
     */
    public static Notice parseFromJson(JSONObject jsonObj) {
        Notice notice = new Notice();
        // belong is stamped from MyApp.getLogin_user_id() at parse time, so a notice parsed before that value
        // changes keeps the old one.
        notice.setBelong(MyApp.getLogin_user_id());
        // Every read except id passes an explicit third argument to JsonUtils: an empty string for
        // text fields and Integer 0 for numeric ones.
        notice.setWmsg(JsonUtils.getString(jsonObj, "wmsg", ""));
        notice.setType(JsonUtils.getInt(jsonObj, "type", Integer.valueOf(0)));
        notice.setMedia(JsonUtils.getString(jsonObj, "media", ""));
        notice.setState(JsonUtils.getInt(jsonObj, "state", Integer.valueOf(0)));
        notice.setCreate_ip(JsonUtils.getString(jsonObj, "create_ip", ""));
        notice.setSessionid(JsonUtils.getString(jsonObj, "sessionid", ""));
        notice.setCreate_time(JsonUtils.getString(jsonObj, "create_time", ""));
        // Both user fields are read as strings and then converted by XUserInfo.parseFromString,
        // the same path the String overloads of setTo_user and setCreate_user take.
        notice.setTo_user(XUserInfo.parseFromString(JsonUtils.getString(jsonObj, "to_user", "")));
        notice.setCreate_user(XUserInfo.parseFromString(JsonUtils.getString(jsonObj, "create_user", "")));
        notice.setUnread(JsonUtils.getInt(jsonObj, "unread", Integer.valueOf(0)));
        // id uses the two-argument getInt with no explicit default. Calling setId instead of
        // assigning the field keeps tid equal to id.
        notice.setId(JsonUtils.getInt(jsonObj, "id"));
        return notice;
    }

    public String getBelong() {
        return belong;
    }

    public String getCreate_ip() {
        return create_ip;
    }

    public String getCreate_time() {
        return create_time;
    }

    public XUserInfo getCreate_user() {
        return create_user;
    }

    public Integer getId() {
        return id;
    }

    public String getMedia() {
        return media;
    }

    public String getSessionid() {
        return sessionid;
    }

    public Integer getState() {
        return state;
    }

    public Integer getTid() {
        return tid;
    }

    public XUserInfo getTo_user() {
        return to_user;
    }

    public Integer getType() {
        return type;
    }

    public Integer getUnread() {
        return unread;
    }

    public String getWmsg() {
        return wmsg;
    }

    public void setBelong(String belong) {
        this.belong = belong;
    }

    public void setCreate_ip(String create_ip) {
        this.create_ip = create_ip;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreate_user(XUserInfo create_user) {
        this.create_user = create_user;
    }

    /**
     * String overload: parses the text into an XUserInfo, so callers holding raw text need not
     * convert it themselves.
     */
    public void setCreate_user(String create_user) {
        this.create_user = XUserInfo.parseFromString(create_user);
    }

    /**
     * Setting id always overwrites tid as well. setTid alone changes tid without touching id, so
     * the two match only while id was last set through this method.
     */
    public void setId(Integer id) {
        this.id = id;
        setTid(id);
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setTid(Integer tid) {
        this.tid = tid;
    }

    public void setTo_user(XUserInfo to_user) {
        this.to_user = to_user;
    }

    public void setTo_user(String to_user) {
        this.to_user = XUserInfo.parseFromString(to_user);
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setUnread(Integer unread) {
        this.unread = unread;
    }

    public void setWmsg(String wmsg) {
        this.wmsg = wmsg;
    }
}
