/*
 * Models one purchase item filled from a JSON object, plus a local checked flag used for
 * selection. The JSON constructor delegates to update, so building a new item and refreshing an
 * existing one run the same code, which overwrites the server fields on every call. update leaves
 * checked alone, so a selection survives a refresh. isValid parses the time and close_time strings
 * with ToastUtils.parseDate and compares the results. media is kept as raw text and parsed on
 * demand by getMedia_s.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.interfaces.Checkable;

import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Purchase item. It implements Checkable to expose the checked flag, which is local selection state and
 * is never read from JSON.
 */
public class Purchase implements Checkable, Serializable {
    private String city;
    private String close_time;
    private String create_time;
    private String district;
    private String media;
    private int plantid;
    /**
     * Only setTime assigns this field; update never sets it, yet isValid reads it as the start of
     * the comparison.
     */
    private String time;
    private String plant_name;
    private String unit;
    private String pid;
    private String sid;
    private String province;
    private String py;
    private int price;
    private int digital;
    private int quote_count;
    private int seq;
    private int height;
    private int chest_diameter;
    private int ground_diameter;
    private int crown_range;
    private int quantity;
    private String remark;
    private int plant_state;
    private int name_type;
    private int unread;
    private int unread_quote_count;
    private XUserInfo create_user;
    private int version;
    private int id;


    /**
     * Starts false under both constructors and changes only through setChecked.
     */
    private boolean checked = false;


    public Purchase() {
    }

    public Purchase(JSONObject jsonObj) {
        update(jsonObj);
    }

    public int getChest_diameter() {
        return chest_diameter;
    }

    public String getCity() {
        return city;
    }

    public String getClose_time() {
        return close_time;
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

    public String getMedia() {
        return media;
    }

    /**
     * Parses media into a raw List on each call; nothing is cached, so the result always reflects
     * the current media string.
     */
    public List getMedia_s() {
        return Media_.parseJsonArray(media);
    }

    public int getName_type() {
        return name_type;
    }

    public String getPid() {
        return pid;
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

    public int getQuote_count() {
        return quote_count;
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

    public String getTime() {
        return time;
    }

    public String getUnit() {
        return unit;
    }

    public int getUnread() {
        return unread;
    }

    public int getUnread_quote_count() {
        return unread_quote_count;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * 判断截止时间是否晚于time
     *
     * @return 是否有效
     */
    public boolean isValid() {
        // Neither parsed Date is checked for null before the comparison.
        Date sDate = ToastUtils.parseDate(time);
        Date eDate = ToastUtils.parseDate(close_time);
        // The comparison is strict. If close_time and time parse to the same instant, after
        // returns false and the item counts as invalid; a close_time one second later makes it
        // valid. PProject.calculateIsDone differs: there, equal instants already count as
        // finished.
        return eDate.after(sDate);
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

    public void setClose_time(String close_time) {
        this.close_time = close_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreate_user(XUserInfo create_user) {
        this.create_user = create_user;
    }

    /**
     * Parses the text with XUserInfo.parseFromString; update uses this overload for the
     * create_user entry.
     */
    public void setCreate_user(String create_user) {
        this.create_user = XUserInfo.parseFromString(create_user);
    }

    public void setCrown_range(int crown_range) {
        this.crown_range = crown_range;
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

    public void setMedia(String media) {
        this.media = media;
    }

    public void setName_type(int name_type) {
        this.name_type = name_type;
    }

    public void setPid(String pid) {
        this.pid = pid;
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

    public void setQuote_count(int quote_count) {
        this.quote_count = quote_count;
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

    public void setTime(String time) {
        this.time = time;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public void setUnread_quote_count(int unread_quote_count) {
        this.unread_quote_count = unread_quote_count;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Sets 29 of the 30 server fields on every call, including id and version; time is the one
     * field it leaves alone, and checked is local state. The order of the setters does not matter,
     * because none of them reads another field.
     */
    public void update(JSONObject jsonObj) {
        setQuote_count(JsonUtils.getInt(jsonObj, "quote_count"));
        setSeq(JsonUtils.getInt(jsonObj, "seq"));
        setHeight(JsonUtils.getInt(jsonObj, "height"));
        setCreate_time(JsonUtils.getString(jsonObj, "create_time"));
        setPlant_name(JsonUtils.getString(jsonObj, "plant_name"));
        setPlantid(JsonUtils.getInt(jsonObj, "plantid"));
        setId(JsonUtils.getInt(jsonObj, "id"));
        setUnit(JsonUtils.getString(jsonObj, "unit"));
        setCity(JsonUtils.getString(jsonObj, "city"));
        setClose_time(JsonUtils.getString(jsonObj, "close_time"));
        setDistrict(JsonUtils.getString(jsonObj, "district"));
        setMedia(JsonUtils.getString(jsonObj, "media"));
        setPy(JsonUtils.getString(jsonObj, "py"));
        setVersion(JsonUtils.getInt(jsonObj, "version"));
        setSid(JsonUtils.getString(jsonObj, "sid"));
        setChest_diameter(JsonUtils.getInt(jsonObj, "chest_diameter"));
        setGround_diameter(JsonUtils.getInt(jsonObj, "ground_diameter"));
        setProvince(JsonUtils.getString(jsonObj, "province"));
        setPrice(JsonUtils.getInt(jsonObj, "price"));
        setDigital(JsonUtils.getInt(jsonObj, "digital"));
        setUnread_quote_count(JsonUtils.getInt(jsonObj, "unread_quote_count"));
        setCrown_range(JsonUtils.getInt(jsonObj, "crown_range"));
        setRemark(JsonUtils.getString(jsonObj, "remark"));
        setPlant_state(JsonUtils.getInt(jsonObj, "plant_state"));
        setUnread(JsonUtils.getInt(jsonObj, "unread"));
        setName_type(JsonUtils.getInt(jsonObj, "name_type"));
        setQuantity(JsonUtils.getInt(jsonObj, "quantity"));
        // create_user is read as text and passed to the String overload, which parses it into an
        // XUserInfo.
        setCreate_user(JsonUtils.getString(jsonObj, "create_user"));
        setPid(JsonUtils.getString(jsonObj, "pid"));
    }
}
