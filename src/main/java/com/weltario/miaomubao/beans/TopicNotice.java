/*
 * Holds one notice linked to a topic by topic_id and groupid, filled once from JSON by the static
 * parseFromJson factory. The factory reads every field through JsonUtils and turns the
 * "create_user" string into an XUser through the String overload of setCreate_user. There is no
 * update-from-JSON method, so after parsing a notice changes only through its setters.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class TopicNotice implements Serializable {
    private String create_ip;
    private String create_time;
    private XUser create_user;
    private int groupid;
    private int id ;
    private String source_content;
    private int source_type;
    private int topic_id ;

    /**
     * Passes json directly to each JsonUtils call with no early return. What a null json or an
     * absent key produces is therefore decided by JsonUtils and by XUser(String), which receives
     * the "create_user" text.
     */
    public static TopicNotice parseFromJson(JSONObject json) {
        TopicNotice obj = new TopicNotice();
        obj.setSource_content(JsonUtils.getString(json,"source_content"));
        obj.setCreate_ip(JsonUtils.getString(json,"create_ip"));
        obj.setCreate_time(JsonUtils.getString(json,"create_time"));
        obj.setCreate_user(JsonUtils.getString(json,"create_user"));
        obj.setSource_type(JsonUtils.getInt(json,"source_type"));
        obj.setId(JsonUtils.getInt(json,"id"));
        obj.setTopic_id(JsonUtils.getInt(json,"topic_id"));
        obj.setGroupid(JsonUtils.getInt(json,"groupid"));
        return obj;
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

    public int getGroupid() {
        return groupid;
    }

    public int getId() {
        return id;
    }

    public String getSource_content() {
        return source_content;
    }

    public int getSource_type() {
        return source_type;
    }

    public int getTopic_id() {
        return topic_id;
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

    /**
     * Builds a new XUser from a JSON string on each call; parseFromJson uses this overload for the
     * "create_user" key.
     */
    public void setCreate_user(String create_user) {
        this.create_user = new XUser(create_user);
    }

    public void setGroupid(int groupid) {
        this.groupid = groupid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSource_content(String source_content) {
        this.source_content = source_content;
    }

    public void setSource_type(int source_type) {
        this.source_type = source_type;
    }

    public void setTopic_id(int topic_id) {
        this.topic_id = topic_id;
    }
}
