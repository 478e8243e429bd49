package com.weltario.miaomubao.models;

import bt.s_2;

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

    /**
     * Leaves every String null and both ints 0, so toString falls back to Object's form until
     * setMedia is called.
     */
    public Banner(){}

    public Banner(JSONObject jo){
        setId(s_2.getInt(jo, "id"));
        setSeq(s_2.getInt(jo, "seq"));
        setRemark(s_2.getString(jo, "remark"));
        setTags(s_2.getString(jo, "tags"));
        setUrl(s_2.getString(jo, "url"));
        setMedia(s_2.getString(jo, "media"));
        setTitle(s_2.getString(jo, "title"));
        setExpired(s_2.getString(jo, "expired"));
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

    /**
     * Returns media whenever it is set, so an empty media gives an empty string. Only a null media
     * falls back to Object's class-and-hash text.
     */
    @Override
    public String toString() {
        if(media == null){
            return super.toString();
        }
        return media;
    }
}
