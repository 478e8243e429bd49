/*
 * Holds one banner entry read from a JSON object by its constructor, with plain getters and
 * setters for each field. toString returns the media string when one is set, so wherever the
 * object is turned into text, that text is the media value.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

@Deprecated
public class Banner {
    private String expired;
    private int id;
    private String media;
    private String remark;
    private int seq;
    private String tags;
    private String title;
    private String url;

    public Banner() {
    }

    /**
     * Fills each field from data through JsonUtils; seq arrives as an int, while every other field
     * except id is read as a string.
     */
    public Banner(JSONObject data) {
        this.setId(JsonUtils.getInt(data, "id"));
        this.setSeq(JsonUtils.getInt(data, "seq"));
        this.setRemark(JsonUtils.getString(data, "remark"));
        this.setTags(JsonUtils.getString(data, "tags"));
        this.setUrl(JsonUtils.getString(data, "url"));
        this.setMedia(JsonUtils.getString(data, "media"));
        this.setTitle(JsonUtils.getString(data, "title"));
        this.setExpired(JsonUtils.getString(data, "expired"));
    }

    public String getExpired() {
        return expired;
    }

    public int getId() {
        return id;
    }

    public String getMedia() {
        return media;
    }

    public String getRemark() {
        return remark;
    }

    public int getSeq() {
        return seq;
    }

    public String getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Falls back to Object's default form only when media is null; an empty media string is
        // returned as it is.
        return media == null ? super.toString() : media;
    }
}
