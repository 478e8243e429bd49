/*
 * Represents a topic notice parsed by the static parseFromJson. It copies the source content,
 * time, ids and source type with the JsonUtils helpers and parses the nested create_user text into
 * an XUserInfo. The fields are boxed, so a TopicNotice created directly holds null in them until a
 * setter runs.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class TopicNotice implements Serializable {
    private String create_ip;
    private String create_time;
    private XUserInfo create_user;
    /**
     * groupid, id, source_type and topic_id are boxed Integers assigned from JsonUtils.getInt in
     * parseFromJson.
     */
    private Integer groupid;
    private Integer id;
    private String source_content;
    private Integer source_type;
    private Integer topic_id;

    /**
     * Each setter writes a different field, so the call order has no effect. Only create_user
     * passes through further parsing.
     */
    public static TopicNotice parseFromJson(JSONObject json) {
        TopicNotice notice = new TopicNotice();
        notice.setSource_content(JsonUtils.getString(json, "source_content"));
        notice.setCreate_ip(JsonUtils.getString(json, "create_ip"));
        notice.setCreate_time(JsonUtils.getString(json, "create_time"));
        notice.setCreate_user(JsonUtils.getString(json, "create_user"));
        notice.setSource_type(JsonUtils.getInt(json, "source_type"));
        notice.setId(JsonUtils.getInt(json, "id"));
        notice.setTopic_id(JsonUtils.getInt(json, "topic_id"));
        notice.setGroupid(JsonUtils.getInt(json, "groupid"));
        return notice;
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

    public Integer getGroupid() {
        return groupid;
    }

    public Integer getId() {
        return id;
    }

    public String getSource_content() {
        return source_content;
    }

    public Integer getSource_type() {
        return source_type;
    }

    public Integer getTopic_id() {
        return topic_id;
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
     * Delegates to XUserInfo.parseFromString. What ends up in create_user for null or malformed
     * text depends on that method.
     */
    public void setCreate_user(String json) {
        this.create_user = XUserInfo.parseFromString(json);
    }

    public void setGroupid(Integer groupid) {
        this.groupid = groupid;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setSource_content(String source_content) {
        this.source_content = source_content;
    }

    public void setSource_type(Integer source_type) {
        this.source_type = source_type;
    }

    public void setTopic_id(Integer topic_id) {
        this.topic_id = topic_id;
    }
}
