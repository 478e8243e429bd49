/*
 * Holds one banner entry copied field by field from a JSON object: two ints and six strings, all
 * read through JsonUtils. toString returns the media string when it is present, so a Banner can be
 * shown or logged as its media value.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

public class Banner {

    private int id;
    private int seq;
    private String media;
    private String tags;
    private String expired;
    private String remark;
    private String url;
    private String title;

    public Banner(){}

    /**
     * Each key goes to the setter of the same name. The no-arg constructor leaves all fields at
     * null or 0 instead.
     */
    public Banner(JSONObject jo){
        setId(JsonUtils.getInt(jo, "id"));
        setSeq(JsonUtils.getInt(jo, "seq"));
        setRemark(JsonUtils.getString(jo, "remark"));
        setTags(JsonUtils.getString(jo, "tags"));
        setUrl(JsonUtils.getString(jo, "url"));
        setMedia(JsonUtils.getString(jo, "media"));
        setTitle(JsonUtils.getString(jo, "title"));
        setExpired(JsonUtils.getString(jo, "expired"));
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
        // When media is null, Object's default class-and-hash text is returned instead, so
        // toString never yields null.
        if(media == null){
            return super.toString();
        }
        return media;
    }
}
