/*
 * Holds a record parsed from a JSON object: integer codes, strings and the user who created it.
 * The JSON constructor and update share one path, where update copies each key through JsonUtils
 * into a setter and create_user goes through XUserInfo.parseFromString. Two fields, media and
 * regional, stay as raw JSON text. getMediaList and getRegionalList turn them into lists, parsing
 * again on every call. A checked flag from Checkable is kept apart from the JSON data.
 */
package com.weltario.miaomubao.models;

import android.text.TextUtils;

import com.weltario.miaomubao.interfaces.Checkable;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable also covers the nested create_user, so writing an instance whose create_user is
 * non-null throws NotSerializableException unless XUserInfo is itself Serializable.
 */
public class Authorize implements Checkable, Serializable {

    private int id;
    private String create_time;
    private int height;
    private String plant_name;
    private int plant_state;
    private int plantid;
    private String last_time;
    private int seq;
    private int delivery_count;
    private String unit;
    private int digital;
    private String postcode;
    private String city;
    private String district;
    private String media;
    private String py;
    private int accept_state;
    private int commission;
    private int version;
    private int chest_diameter;
    private int ground_diameter;
    private String province;
    private int latest_accept_count;
    private int price;
    private int state;
    private String sid;
    private String create_ip;
    private String regional;
    private String latest_accept_time;
    private int crown_range;
    private String remark;
    private int quantity;
    private int unread;
    private XUserInfo create_user;
    private int accept_count;
    private int amount;
    private int name_type;
    /**
     * Selection state for Checkable. No JSON key feeds it, update never touches it, and it starts
     * false.
     */
    private boolean checked = false;

    /**
     * Leaves every int at 0 and every reference at null until setters or update fill them.
     */
    public Authorize() {}

    public Authorize(JSONObject jo) {
        // Only Object's constructor runs here, and update then fills all the JSON-backed fields.
        super();
        update(jo);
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

    public XUserInfo getCreate_user() {
        return create_user;
    }

    public int getCrown_range() {
        return crown_range;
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
     * Hands the raw media text to Media_.parseJsonArray on each call. Nothing is cached, so after
     * setMedia the next call reflects the new string.
     */
    public List getMediaList() {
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
     * Parses regional as a JSON array of objects and wraps each one in an EntrustRegional. A null
     * or empty string gives an empty list. On JSONException the stack trace is printed and the
     * list keeps only the entries added before the failure, so text that is not an array yields an
     * empty list, not an error.
     */
    public List getRegionalList() {
        List list = new ArrayList();
        JSONArray ja;
        if (!TextUtils.isEmpty(this.regional)) {
            try {
                ja = new JSONArray(this.regional);
                // Also checks JsonUtils.isEmpty before looping, on top of the length bound in the
                // for loop.
                if (!JsonUtils.isEmpty(ja)) {
                    for (int i = 0; i < ja.length(); i++) {
                        list.add(new EntrustRegional(JsonUtils.getJSONObjectAt(ja, i)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public String getRemark() {
        return remark;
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
     * Maps the numeric state code to a display label by exact match. Any value outside the eleven
     * listed cases, including the default 0, returns an empty string. For example, state 306
     * returns 审核成功 and state 301 returns "".
     */
    public String getStateStr() {

        String text = "";
        switch (state) {
            case 50:
                text = "已取消";
                break;
            case 100:
                text = "新委托";
                break;
            case 150:
                text = "等待付款";
                break;
            case 200:
                text = "已支付";
                break;
            case 500:
                text = "退款中";
                break;
            // Case order in a switch does not matter, so 300 listed after 500 is still matched
            // exactly.
            case 300:
                text = "等待审核";
                break;
            case 306:
                text = "审核成功";
                break;
            case 304:
                text = "审核失败";
                break;
            case 600:
                text = "等待推送";
                break;
            case 603:
                text = "已推送";
                break;
            case 505:
                text = "退款完成";
                break;
        }
        return text;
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

    @Override
    public boolean isChecked() {
        return checked;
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

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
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

    public void setCreate_user(XUserInfo create_user) {
        this.create_user = create_user;
    }

    /**
     * This is the overload update uses: it parses the creator from its JSON text with
     * XUserInfo.parseFromString. A literal null argument needs a cast, because both overloads
     * accept null.
     */
    public void setCreate_user(String json) {
        this.create_user = XUserInfo.parseFromString(json);
    }

    public void setCrown_range(int crown_range) {
        this.crown_range = crown_range;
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
     * Overwrites every JSON-backed field on each call, including keys missing from jo, which get
     * whatever JsonUtils returns for them. The checked flag is left untouched.
     */
    public void update(JSONObject jo){
        // The setters do not depend on each other, so their order can change freely. Each key's
        // absence is handled only by JsonUtils' own defaults.
        setId(JsonUtils.getInt(jo, "id"));
        setHeight(JsonUtils.getInt(jo, "height"));
        setCreate_time(JsonUtils.getString(jo, "create_time"));
        setPlant_name(JsonUtils.getString(jo, "plant_name"));
        setPlantid(JsonUtils.getInt(jo, "plantid"));
        setLast_time(JsonUtils.getString(jo, "last_time"));
        setSeq(JsonUtils.getInt(jo, "seq"));
        setUnit(JsonUtils.getString(jo, "unit"));
        setCity(JsonUtils.getString(jo, "city"));
        setDelivery_count(JsonUtils.getInt(jo, "delivery_count"));
        setDistrict(JsonUtils.getString(jo, "district"));
        setMedia(JsonUtils.getString(jo, "media"));
        setPy(JsonUtils.getString(jo, "py"));
        setAccept_state(JsonUtils.getInt(jo, "accept_state"));
        setCommission(JsonUtils.getInt(jo, "commission"));
        setState(JsonUtils.getInt(jo, "state"));
        setVersion(JsonUtils.getInt(jo, "version"));
        setSid(JsonUtils.getString(jo, "sid"));
        setChest_diameter(JsonUtils.getInt(jo, "chest_diameter"));
        setGround_diameter(JsonUtils.getInt(jo, "ground_diameter"));
        setProvince(JsonUtils.getString(jo, "province"));
        setLatest_accept_count(JsonUtils.getInt(jo, "latest_accept_count"));
        setPrice(JsonUtils.getInt(jo, "price"));
        setDigital(JsonUtils.getInt(jo, "digital"));
        setCreate_ip(JsonUtils.getString(jo, "create_ip"));
        setRegional(JsonUtils.getString(jo, "regional"));
        setLatest_accept_time(JsonUtils.getString(jo, "latest_accept_time"));
        setPostcode(JsonUtils.getString(jo, "postcode"));
        setCrown_range(JsonUtils.getInt(jo, "crown_range"));
        setRemark(JsonUtils.getString(jo, "remark"));
        setAccept_count(JsonUtils.getInt(jo, "accept_count"));
        setAmount(JsonUtils.getInt(jo, "amount"));
        setPlant_state(JsonUtils.getInt(jo, "plant_state"));
        setUnread(JsonUtils.getInt(jo, "unread"));
        setName_type(JsonUtils.getInt(jo, "name_type"));
        setQuantity(JsonUtils.getInt(jo, "quantity"));
        // create_user is read as a string, not a nested object, and is parsed by the String
        // overload of setCreate_user.
        setCreate_user(JsonUtils.getString(jo, "create_user"));
    }
}
