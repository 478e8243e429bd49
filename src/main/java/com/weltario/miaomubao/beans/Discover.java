/*
 * Models one discover record with counters, state flags, location, text fields and a creating
 * XUser, and builds it from JSON in two ways that are not interchangeable. The static
 * parseFromJson takes a caller tag, passes "" as default for several strings and reads create_user
 * as a nested object inside a try, logging and going on if that fails. The JSONObject constructor
 * sets no tag, passes 0 defaults for ints, reads create_user as text and does not catch errors
 * from XUser. Equality depends on id alone.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class Discover implements Serializable {

    /**
     * The explicit zeros match the defaults Java already gives int and double fields.
     */
    private int id = 0;
    private int state = 0;
    private int comment_count = 0;
    private int type = 0;
    private int praise_count = 0;
    private int favorite_state = 0;
    private int source_id = 0;
    private int praise_state = 0;
    private int favorite_count = 0;
    private double longitude = 0;
    private double latitude = 0;
    private String wmsg;
    private String update_time;
    private String create_ip;
    private String create_time;
    private XUser create_user;
    private String media;
    private String review;
    private String address;
    /**
     * Not read from JSON; only parseFromJson or setTag fills it, and the JSONObject constructor
     * leaves it null.
     */
    private String tag;

    /**
     * Returns a new Discover with the tag set first; wmsg, media, update_time, create_ip and
     * create_time pass "" as their default, while review and address pass none.
     */
    public static Discover parseFromJson(JSONObject jObject, String tag) {
        Discover discover = new Discover();
        discover.setTag(tag);
        discover.setId(JsonUtils.getInt(jObject, "id", 0));
        discover.setWmsg(JsonUtils.getString(jObject, "wmsg", ""));
        discover.setMedia(JsonUtils.getString(jObject, "media", ""));
        discover.setUpdate_time(JsonUtils.getString(jObject, "update_time", ""));
        discover.setCreate_ip(JsonUtils.getString(jObject, "create_ip", ""));
        discover.setCreate_time(JsonUtils.getString(jObject, "create_time", ""));
        // Any exception from getObject or the XUser constructor is caught and logged with its
        // message, so create_user stays null and the remaining fields are still read.
        try {
            discover.setCreate_user(new XUser(JsonUtils.getObject(jObject, "create_user")));
        } catch (Exception e) {
            LogUtils.e("Bean Error: " + e.getMessage());
        }
        // These int reads pass no default, unlike id above, which passes 0.
        discover.setState(JsonUtils.getInt(jObject, "state"));
        discover.setFavorite_state(JsonUtils.getInt(jObject, "favorite_state"));
        discover.setComment_count(JsonUtils.getInt(jObject, "comment_count"));
        discover.setSource_id(JsonUtils.getInt(jObject, "source_id"));
        discover.setType(JsonUtils.getInt(jObject, "type"));
        discover.setPraise_count(JsonUtils.getInt(jObject, "praise_count"));
        discover.setLongitude(JsonUtils.getDouble(jObject, "longitude"));
        discover.setLatitude(JsonUtils.getDouble(jObject, "latitude"));
        discover.setPraise_state(JsonUtils.getInt(jObject, "praise_state"));
        discover.setFavorite_count(JsonUtils.getInt(jObject, "favorite_count"));
        discover.setReview(JsonUtils.getString(jObject, "review"));
        discover.setAddress(JsonUtils.getString(jObject, "address"));

        return discover;
    }

    /**
     * Two objects are equal when their ids render to the same decimal string, which for ints is
     * the same as equal ids: ids 42 and 42 both give "42" and return true; a null argument returns
     * false.
     */
    @Override
    public boolean equals(Object o) {
        super.equals(o);
        if (o == null) return false;
        Discover discover = (Discover) o;
        if (!(String.valueOf(this.getId())).equals(discover.getId() + "")) {
            return false;
        }
        return true;
    }

    public String getAddress() {
        return address;
    }

    public int getComment_count() {
        return comment_count;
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

    public int getFavorite_count() {
        return favorite_count;
    }

    public int getFavorite_state() {
        return favorite_state;
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMedia() {
        return media;
    }

    public int getPraise_count() {
        return praise_count;
    }

    public int getPraise_state() {
        return praise_state;
    }

    public String getReview() {
        return review;
    }

    public int getSource_id() {
        return source_id;
    }

    public int getState() {
        return state;
    }

    public String getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public String getWmsg() {
        return wmsg;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public void setCreate_ip(String create_ip) {
        this.create_ip = create_ip;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    /**
     * Overload taking JSON text; builds a new XUser from it, replacing any previous user.
     */
    public void setCreate_user(String json) {
        this.create_user = new XUser(json);
    }

    public void setFavorite_count(int favorite_count) {
        this.favorite_count = favorite_count;
    }

    public void setFavorite_state(int favorite_state) {
        this.favorite_state = favorite_state;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setPraise_count(int praise_count) {
        this.praise_count = praise_count;
    }

    public void setPraise_state(int praise_state) {
        this.praise_state = praise_state;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setSource_id(int source_id) {
        this.source_id = source_id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public void setWmsg(String wmsg) {
        this.wmsg = wmsg;
    }

    /**
     * Overload that stores the given XUser reference as is.
     */
    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }

    public Discover() {
    }

    /**
     * Unlike parseFromJson, create_user is read as a string and passed to setCreate_user(String)
     * with no try, so an exception from XUser leaves the constructor; tag stays null.
     */
    public Discover(JSONObject jObject) {
        setId(JsonUtils.getInt(jObject, "id", 0));
        setState(JsonUtils.getInt(jObject, "state", 0));
        setComment_count(JsonUtils.getInt(jObject, "comment_count", 0));
        setType(JsonUtils.getInt(jObject, "type", 0));
        setPraise_count(JsonUtils.getInt(jObject, "praise_count", 0));
        setFavorite_state(JsonUtils.getInt(jObject, "favorite_state", 0));
        setSource_id(JsonUtils.getInt(jObject, "source_id", 0));
        setPraise_state(JsonUtils.getInt(jObject, "praise_state", 0));
        setFavorite_count(JsonUtils.getInt(jObject, "favorite_count", 0));
        setWmsg(JsonUtils.getString(jObject, "wmsg"));
        setUpdate_time(JsonUtils.getString(jObject, "update_time"));
        setCreate_ip(JsonUtils.getString(jObject, "create_ip"));
        setCreate_time(JsonUtils.getString(jObject, "create_time"));
        setCreate_user(JsonUtils.getString(jObject, "create_user"));
        setMedia(JsonUtils.getString(jObject, "media"));
        setReview(JsonUtils.getString(jObject, "review"));
        setAddress(JsonUtils.getString(jObject, "address"));
        // longitude and latitude use getDouble without a default, in both build paths.
        setLongitude(JsonUtils.getDouble(jObject, "longitude"));
        setLatitude(JsonUtils.getDouble(jObject, "latitude"));
    }


}
