/*
 * Represents a comment on a topic, built through the static parseFromJson. It copies the text,
 * time, location and id fields with the JsonUtils helpers. The two user fields, create_user and
 * to_user, arrive as JSON text and become XUser objects from the beans package, not the XUserInfo
 * used by the other models here. Each string setter stores null instead of an XUser when the text
 * is null or empty. Unlike the other models shown, it does not implement Serializable.
 */
package com.weltario.miaomubao.models;

import android.text.TextUtils;

import com.weltario.miaomubao.beans.XUser;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

public class TopicComment {
    private String address;
    private String content;
    private String create_ip;
    private String create_time;
    /**
     * Null when the comment's create_user text was null or empty, because setCreate_user(String)
     * skips constructing an XUser in that case.
     */
    private XUser create_user;
    /**
     * Boxed types are used, but each is filled from JsonUtils.getInt or getDouble, so whether they can
     * be null depends on those helpers.
     */
    private Integer id;
    private Double latitude;
    private Double longitude;
    private String media;
    private String review;
    private Integer source_id;
    private Integer state;
    private XUser to_user;
    private Integer topic_id;

    /**
     * The setters run independently, so their order has no effect. Each user field goes through
     * its own String overload, which checks for empty text first.
     */
    public static TopicComment parseFromJson(JSONObject json) {
        TopicComment comment = new TopicComment();
        comment.setCreate_user(JsonUtils.getString(json, "create_user"));
        // to_user goes through the same string parse as create_user, so both depend on
        // the XUser(String) parse.
        comment.setTo_user(JsonUtils.getString(json, "to_user"));
        comment.setMedia(JsonUtils.getString(json, "media"));
        comment.setReview(JsonUtils.getString(json, "review"));
        comment.setAddress(JsonUtils.getString(json, "address"));
        comment.setContent(JsonUtils.getString(json, "content"));
        comment.setCreate_ip(JsonUtils.getString(json, "create_ip"));
        comment.setCreate_time(JsonUtils.getString(json, "create_time"));
        comment.setLongitude(JsonUtils.getDouble(json, "longitude"));
        comment.setLatitude(JsonUtils.getDouble(json, "latitude"));
        comment.setState(JsonUtils.getInt(json, "state"));
        comment.setSource_id(JsonUtils.getInt(json, "source_id"));
        comment.setTopic_id(JsonUtils.getInt(json, "topic_id"));
        comment.setId(JsonUtils.getInt(json, "id"));
        return comment;
    }

    public String getAddress() {
        return address;
    }

    public String getContent() {
        return content;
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

    public Integer getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getMedia() {
        return media;
    }

    public String getReview() {
        return review;
    }

    public Integer getSource_id() {
        return source_id;
    }

    public Integer getState() {
        return state;
    }

    public XUser getTo_user() {
        return to_user;
    }

    public Integer getTopic_id() {
        return topic_id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setContent(String content) {
        this.content = content;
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

    public void setCreate_user(String json) {
        // TextUtils.isEmpty is true for both null and zero-length text, so either yields a null
        // create_user. Any other text, including text that is not valid JSON, goes straight to new
        // XUser.
        this.create_user = (TextUtils.isEmpty(json) ? null : new XUser(json));
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setSource_id(Integer source_id) {
        this.source_id = source_id;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setTo_user(XUser to_user) {
        this.to_user = to_user;
    }

    public void setTo_user(String json) {
        // Same rule as setCreate_user(String): null or empty text leaves to_user null, and
        // anything else is handed to the XUser constructor.
        this.to_user = (TextUtils.isEmpty(json) ? null : new XUser(json));
    }

    public void setTopic_id(Integer topic_id) {
        this.topic_id = topic_id;
    }
}
