/*
 * Models a quote read from JSON that holds a nested Purchase built from the object's "purchase"
 * entry. The JSON constructor runs fill for the flat fields and then creates a new Purchase.
 * update runs fill and then reuses the existing Purchase when one is present, so any reference to
 * it held elsewhere sees the new values. create_user arrives as text and is parsed into an
 * XUserInfo. media stays a raw string that getMediaList parses on each call.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class PQuote implements Serializable {
    private String create_time;
    private int id;
    private String media;
    private String province;
    private String city;
    private String district;
    private String remark;
    private String pid;
    private String sourceid;
    private int price;
    private int quantity;
    private String postcode;
    private int state;
    private int unread;
    private XUserInfo create_user;
    private Purchase purchase;

    public PQuote() {
    }

    /**
     * fill never touches purchase, which is why this constructor and update each handle the nested
     * object themselves, after the flat fields.
     */
    public PQuote(JSONObject jsonObj) {
        fill(jsonObj);
        setPurchase(new Purchase(JsonUtils.getJSONObject(jsonObj, "purchase")));
    }

    private void fill(JSONObject jsonObj) {
        setProvince(JsonUtils.getString(jsonObj, "province"));
        setCity(JsonUtils.getString(jsonObj, "city"));
        setRemark(JsonUtils.getString(jsonObj, "remark"));
        setDistrict(JsonUtils.getString(jsonObj, "district"));
        setSourceid(JsonUtils.getString(jsonObj, "sourceid"));
        setMedia(JsonUtils.getString(jsonObj, "media"));
        setPid(JsonUtils.getString(jsonObj, "pid"));
        setCreate_time(JsonUtils.getString(jsonObj, "create_time"));
        setPostcode(JsonUtils.getString(jsonObj, "postcode"));
        setPrice(JsonUtils.getInt(jsonObj, "price"));
        setState(JsonUtils.getInt(jsonObj, "state"));
        setUnread(JsonUtils.getInt(jsonObj, "unread"));
        setId(JsonUtils.getInt(jsonObj, "id"));
        setQuantity(JsonUtils.getInt(jsonObj, "quantity"));
        // Goes through the String overload, so the text is parsed by XUserInfo.parseFromString
        // rather than stored raw.
        setCreate_user(JsonUtils.getString(jsonObj, "create_user"));
    }

    public String getCity() {
        return city;
    }

    public String getCreate_time() {
        return create_time;
    }

    public XUserInfo getCreate_user() {
        return create_user;
    }

    public String getDistrict() {
        return district;
    }

    public int getId() {
        return id;
    }

    public String getMedia() {
        return media;
    }

    /**
     * Parses the stored media string on every call and returns a raw List. Nothing is cached, so a
     * later setMedia shows up on the next call.
     */
    public List getMediaList() {
        return Media_.parseJsonArray(media);
    }

    public String getPid() {
        return pid;
    }

    public String getPostcode() {
        return postcode;
    }

    public int getPrice() {
        return price;
    }

    public String getProvince() {
        return province;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getRemark() {
        return remark;
    }

    public String getSourceid() {
        return sourceid;
    }

    public int getState() {
        return state;
    }

    public int getUnread() {
        return unread;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreate_user(XUserInfo create_user) {
        this.create_user = create_user;
    }

    public void setCreate_user(String create_user) {
        this.create_user = XUserInfo.parseFromString(create_user);
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSourceid(String sourceid) {
        this.sourceid = sourceid;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    /**
     * fill runs first so the flat fields are current before the nested purchase is refreshed or
     * replaced.
     */
    public void update(JSONObject jsonObj) {
        fill(jsonObj);
        JSONObject purchaseObj = JsonUtils.getJSONObject(jsonObj, "purchase");
        // 已有采购信息时就地更新
        if (purchase != null) {
            purchase.update(purchaseObj);
        } else {
            // No Purchase yet, for example on an instance made with the no-argument constructor,
            // which leaves purchase null, so one is built from the JSON.
            setPurchase(new Purchase(purchaseObj));
        }
    }
}
