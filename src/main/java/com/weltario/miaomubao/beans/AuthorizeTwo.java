/*
 * Holds the same record as Authorize, parsed from a JSON object, but without a reference time
 * field and without the validity methods that depend on one. update copies each key into its
 * field, and the JSON constructor only delegates to it. The raw JSON strings media and regional
 * are turned into lists only when getMediaList and getRegionalList are called, and create_user is
 * wrapped in an XUser when it is set. getStateStr maps the numeric state to a display label. A
 * checked flag, kept through Checkable, records whether the item is selected in a list.
 */
package com.weltario.miaomubao.beans;

import android.text.TextUtils;

import com.weltario.miaomubao.interfaces.Checkable;
import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeTwo implements Serializable, Checkable {
    /**
     * Selection flag for Checkable, false at creation. update does not touch it, and it is
     * serialized along with the data fields.
     */
    private boolean checked = false;

    private int accept_count;
    private int accept_state;
    private int amount;
    private int chest_diameter;
    private String city;
    private int commission;
    private String create_ip;
    private String create_time;
    /**
     * Stored as an XUser built from the JSON string by the String overload of setCreate_user.
     */
    private XUser create_user;
    private int crown_range;
    private String deliver_time;
    private int delivery_count;
    private int digital;
    private String district;
    private int ground_diameter;
    private int height;
    private int id;
    private String last_time;
    private int latest_accept_count;
    private String latest_accept_time;
    /**
     * Raw JSON array text that getMediaList parses again on each call.
     */
    private String media;
    private int name_type;
    private String plant_name;
    private int plant_state;
    private int plantid;
    private String postcode;
    private int price;
    private String province;
    private String py;
    private int quantity;
    /**
     * Raw JSON array text, parsed into EntrustRegional items only on request.
     */
    private String regional;
    private String remark;
    private String review;
    /**
     * update never assigns it, so it holds 0 unless setSeq is called.
     */
    private int seq;
    private String sid;
    /**
     * Numeric status code that getStateStr turns into a label.
     */
    private int state;
    private String unit;
    private int unread;
    private int version;

    /**
     * Every field starts at its Java default (0, null, false) until the setters or update fill it.
     */
    public AuthorizeTwo() {
    }

    /**
     * Builds a populated instance by running update on the new object.
     */
    public AuthorizeTwo(JSONObject data) {
        this.update(data);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getAccept_count() {
        return accept_count;
    }

    public int getAccept_state() {
        return accept_state;
    }

    public int getAmount() {
        return amount;
    }

    public int getChest_diameter() {
        return chest_diameter;
    }

    public String getCity() {
        return city;
    }

    public int getCommission() {
        return commission;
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

    public int getCrown_range() {
        return crown_range;
    }

    public String getDeliver_time() {
        return deliver_time;
    }

    public int getDelivery_count() {
        return delivery_count;
    }

    public int getDigital() {
        return digital;
    }

    public String getDistrict() {
        return district;
    }

    public int getGround_diameter() {
        return ground_diameter;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public String getLast_time() {
        return last_time;
    }

    public int getLatest_accept_count() {
        return latest_accept_count;
    }

    public String getLatest_accept_time() {
        return latest_accept_time;
    }

    public String getMedia() {
        return media;
    }

    /**
     * Media_.parseJsonArray produces a new list each time, so edits to that list do not change
     * media.
     */
    public List<Media_> getMediaList() {
        return Media_.parseJsonArray(media);
    }

    public int getName_type() {
        return name_type;
    }

    public String getPlant_name() {
        return plant_name;
    }

    public int getPlant_state() {
        return plant_state;
    }

    public int getPlantid() {
        return plantid;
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

    public String getPy() {
        return py;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getRegional() {
        return regional;
    }

    /**
     * Returns a new list with one EntrustRegional for each array element, in order. A null or
     * empty regional, or text that does not parse as a JSON array, gives an empty list rather than
     * null.
     */
    public List<EntrustRegional> getRegionalList() {
        List<EntrustRegional> res = new ArrayList<>();
        // Skips parsing when the key was missing or empty; TextUtils.isEmpty returns true for
        // null.
        if (!TextUtils.isEmpty(regional)) {
            try {
                // A JSONException here is raised before anything is added, so the catch below
                // returns an empty list.
                JSONArray jsonArray = new JSONArray(regional);
                if (!JsonUtils.isEmpty(jsonArray)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = JsonUtils.getJSONObject(jsonArray, i);
                        res.add(new EntrustRegional(jsonObject));
                    }
                }
            } catch (JSONException e) {
                // The error is printed and swallowed; a caller sees the same empty list it would
                // get for "[]".
                e.printStackTrace();
            }
        }
        return res;
    }

    public String getRemark() {
        return remark;
    }

    public String getReview() {
        return review;
    }

    public int getSeq() {
        return seq;
    }

    public String getSid() {
        return sid;
    }

    public int getState() {
        return state;
    }

    /**
     * Maps state to a fixed Chinese label. For example, 100 gives "新委托" and 603 gives "已推送".
     */
    public String getStateStr() {
        // Returned unchanged for codes not listed, so an unknown or default 0 state gives an empty
        // string.
        String res = "";
        switch (state) {
            case 100:
                res = "新委托";
                break;
            case 150:
                res = "等待付款";
                break;
            case 200:
                res = "已支付";
                break;
            case 300:
                res = "等待审核";
                break;
            case 304:
                res = "审核失败";
                break;
            case 306:
                res = "审核成功";
                break;
            case 500:
                res = "退款中";
                break;
            case 505:
                res = "退款完成";
                break;
            case 50:
                res = "已取消";
                break;
            case 600:
                res = "等待推送";
                break;
            case 603:
                res = "已推送";
                break;
        }
        return res;
    }

    public String getUnit() {
        return unit;
    }

    public int getUnread() {
        return unread;
    }

    public int getVersion() {
        return version;
    }

    public void setAccept_count(int accept_count) {
        this.accept_count = accept_count;
    }

    public void setAccept_state(int accept_state) {
        this.accept_state = accept_state;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setChest_diameter(int chest_diameter) {
        this.chest_diameter = chest_diameter;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCommission(int commission) {
        this.commission = commission;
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
     * Creates a new XUser from the raw string and replaces any previous one. update uses this
     * overload.
     */
    public void setCreate_user(String createUser) {
        this.create_user = new XUser(createUser);
    }

    public void setCrown_range(int crown_range) {
        this.crown_range = crown_range;
    }

    public void setDeliver_time(String deliver_time) {
        this.deliver_time = deliver_time;
    }

    public void setDelivery_count(int delivery_count) {
        this.delivery_count = delivery_count;
    }

    public void setDigital(int digital) {
        this.digital = digital;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setGround_diameter(int ground_diameter) {
        this.ground_diameter = ground_diameter;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLast_time(String last_time) {
        this.last_time = last_time;
    }

    public void setLatest_accept_count(int latest_accept_count) {
        this.latest_accept_count = latest_accept_count;
    }

    public void setLatest_accept_time(String latest_accept_time) {
        this.latest_accept_time = latest_accept_time;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setName_type(int name_type) {
        this.name_type = name_type;
    }

    public void setPlant_name(String plant_name) {
        this.plant_name = plant_name;
    }

    public void setPlant_state(int plant_state) {
        this.plant_state = plant_state;
    }

    public void setPlantid(int plantid) {
        this.plantid = plantid;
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

    public void setPy(String py) {
        this.py = py;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRegional(String regional) {
        this.regional = regional;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Overwrites each data field from data; seq and checked are left as they were. Unlike
     * Authorize.update, it takes no time argument because this class has no time field. The values
     * come through JsonUtils.getInt and getString, so the handling of missing keys belongs to
     * those helpers.
     */
    public void update(JSONObject data) {
        this.setId(JsonUtils.getInt(data, "id"));
        this.setHeight(JsonUtils.getInt(data, "height"));
        this.setCreate_time(JsonUtils.getString(data, "create_time"));
        this.setPlant_name(JsonUtils.getString(data, "plant_name"));
        this.setPlantid(JsonUtils.getInt(data, "plantid"));
        this.setLast_time(JsonUtils.getString(data, "last_time"));
        this.setUnit(JsonUtils.getString(data, "unit"));
        this.setCity(JsonUtils.getString(data, "city"));
        this.setDelivery_count(JsonUtils.getInt(data, "delivery_count"));
        this.setDistrict(JsonUtils.getString(data, "district"));
        this.setMedia(JsonUtils.getString(data, "media"));
        this.setPy(JsonUtils.getString(data, "py"));
        this.setAccept_state(JsonUtils.getInt(data, "accept_state"));
        this.setCommission(JsonUtils.getInt(data, "commission"));
        this.setState(JsonUtils.getInt(data, "state"));
        this.setVersion(JsonUtils.getInt(data, "version"));
        this.setSid(JsonUtils.getString(data, "sid"));
        this.setChest_diameter(JsonUtils.getInt(data, "chest_diameter"));
        this.setGround_diameter(JsonUtils.getInt(data, "ground_diameter"));
        this.setProvince(JsonUtils.getString(data, "province"));
        this.setLatest_accept_count(JsonUtils.getInt(data, "latest_accept_count"));
        this.setPrice(JsonUtils.getInt(data, "price"));
        this.setDigital(JsonUtils.getInt(data, "digital"));
        this.setCreate_ip(JsonUtils.getString(data, "create_ip"));
        this.setRegional(JsonUtils.getString(data, "regional"));
        this.setLatest_accept_time(JsonUtils.getString(data, "latest_accept_time"));
        this.setPostcode(JsonUtils.getString(data, "postcode"));
        this.setCrown_range(JsonUtils.getInt(data, "crown_range"));
        this.setRemark(JsonUtils.getString(data, "remark"));
        this.setAccept_count(JsonUtils.getInt(data, "accept_count"));
        this.setAmount(JsonUtils.getInt(data, "amount"));
        this.setPlant_state(JsonUtils.getInt(data, "plant_state"));
        this.setUnread(JsonUtils.getInt(data, "unread"));
        this.setName_type(JsonUtils.getInt(data, "name_type"));
        this.setQuantity(JsonUtils.getInt(data, "quantity"));
        // The String overload runs here, so the creator is built as an XUser from the JSON text.
        this.setCreate_user(JsonUtils.getString(data, "create_user"));
        this.setReview(JsonUtils.getString(data, "review"));
        this.setDeliver_time(JsonUtils.getString(data, "deliver_time"));
    }
}
