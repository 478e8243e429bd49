/*
 * Builds a supply listing from one server JSON object, reading numeric sizes as longs and counts
 * and codes as ints. The nested create_user text is parsed into an XUserInfo. The constructor then
 * compares the record's last_time against a caller-supplied local time and stores the result in
 * isValid. The media field stays a raw string and is parsed into a list only when getMediaList is
 * called. The checked flag is separate from the JSON, starts false and is changed only through
 * setChecked.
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
 * Supply listing model; implements Checkable for the checked flag, and computes isValid once at
 * construction from the server timestamps.
 */
public class Supply implements Checkable,Serializable {
    private long chest_diameter;
    private String city;
    private String create_ip;
    private String create_time;
    private XUserInfo create_user;
    private long crown_range;
    private int digital;
    private String district;
    private int favorite_id;
    private int favorite_state;
    private long ground_diameter;
    private long height;
    private int id;
    /**
     * Starts true, so a Supply made with the no-argument constructor counts as valid until
     * setIsValid says otherwise. The JSON constructor always overwrites it.
     */
    private boolean isValid = true;
    private String last_time;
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
    private String remark;
    private long seq;
    private String sid;
    private String unit;
    private int version;
    /**
     * Selection state for list UIs. It is never read from JSON, so every newly built Supply starts
     * unchecked.
     */
    private boolean checked=false;

    public Supply() {

    }

    /**
     * localTime and the record's last_time decide isValid; both must be strings that
     * ToastUtils.parseDate accepts.
     */
    public Supply(JSONObject json, int validSeconds, String localTime) {
        // Each field is read once, in any order, except last_time, which must be assigned before
        // the final calculateValid call reads it.
        seq = JsonUtils.getLong(json, "seq");
        height = JsonUtils.getLong(json, "height");
        chest_diameter = JsonUtils.getLong(json, "chest_diameter");
        ground_diameter = JsonUtils.getLong(json, "ground_diameter");
        crown_range = JsonUtils.getLong(json, "crown_range");
        create_time = JsonUtils.getString(json, "create_time");
        plant_name = JsonUtils.getString(json, "plant_name");
        unit = JsonUtils.getString(json, "unit");
        // city is the only string read with an explicit fallback, "", passed to the helper. The
        // other strings use the two-argument getString.
        city = JsonUtils.getString(json, "city", "");
        district = JsonUtils.getString(json, "district");
        media = JsonUtils.getString(json, "media");
        last_time = JsonUtils.getString(json, "last_time");
        sid = JsonUtils.getString(json, "sid");
        province = JsonUtils.getString(json, "province");
        create_ip = JsonUtils.getString(json, "create_ip");
        remark = JsonUtils.getString(json, "remark");
        // plant_state passes a fallback of 1 to the helper, whereas the other ints use the
        // two-argument getInt.
        plant_state = JsonUtils.getInt(json, "plant_state", 1);
        plantid = JsonUtils.getInt(json, "plantid");
        id = JsonUtils.getInt(json, "id");
        favorite_state = JsonUtils.getInt(json, "favorite_state");
        version = JsonUtils.getInt(json, "version");
        quantity = JsonUtils.getInt(json, "quantity");
        price = JsonUtils.getInt(json, "price");
        // create_user arrives as JSON text and is parsed here. Its result depends on what
        // XUserInfo.parseFromString returns for that text.
        create_user = XUserInfo.parseFromString(JsonUtils.getString(json, "create_user"));
        postcode = JsonUtils.getString(json, "postcode");
        py = JsonUtils.getString(json, "py");
        digital = JsonUtils.getInt(json, "digital");
        favorite_id = JsonUtils.getInt(json, "favorite_id");
        name_type = JsonUtils.getInt(json, "name_type");
        // Uses last_time, assigned above, as the reference time. For example, with validSeconds
        // 3600, a last_time one hour and one second before localTime gives false.
        isValid = calculateValid(validSeconds, localTime, last_time);
    }

    // Valid while no more than validSeconds have passed from timefix to localTime
    private boolean calculateValid(int validSeconds, String localTime, String timefix) {
        Date localTimeDate = ToastUtils.parseDate(localTime);
        Date fixDate = ToastUtils.parseDate(timefix);
        // The millisecond difference is truncated to whole seconds. A gap of 1999 ms gives 1, and
        // a localTime earlier than timefix gives a negative value, which always passes the check
        // below.
        long timeInterval = (localTimeDate.getTime() - fixDate.getTime()) / 1000;
        // The limit is inclusive. A timefix 60 s before localTime with validSeconds 60 gives 60 <=
        // 60, so the record is valid, and 61 s gives invalid.
        return timeInterval <= validSeconds;
    }

    public long getChest_diameter() {
        return chest_diameter;
    }

    public String getCity() {
        return city;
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

    public long getCrown_range() {
        return crown_range;
    }

    public int getDigital() {
        return digital;
    }

    public String getDistrict() {
        return district;
    }

    public int getFavorite_id() {
        return favorite_id;
    }

    public int getFavorite_state() {
        return favorite_state;
    }

    public long getGround_diameter() {
        return ground_diameter;
    }

    public long getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public String getLast_time() {
        return last_time;
    }

    public String getMedia() {
        return media;
    }

    /**
     * The media string is parsed again on every call through Media_.parseJsonArray, so callers
     * that loop over it should keep the returned raw List rather than call this repeatedly.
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

    public String getRemark() {
        return remark;
    }

    public long getSeq() {
        return seq;
    }

    public String getSid() {
        return sid;
    }

    public String getUnit() {
        return unit;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    public boolean isValid() {
        return isValid;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setChest_diameter(long chest_diameter) {
        this.chest_diameter = chest_diameter;
    }

    public void setCity(String city) {
        this.city = city;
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

    public void setCrown_range(long crown_range) {
        this.crown_range = crown_range;
    }

    public void setDigital(int digital) {
        this.digital = digital;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setFavorite_id(int favorite_id) {
        this.favorite_id = favorite_id;
    }

    public void setFavorite_state(int favorite_state) {
        this.favorite_state = favorite_state;
    }

    public void setGround_diameter(long ground_diameter) {
        this.ground_diameter = ground_diameter;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The only way to change isValid after construction. It does not recompute from last_time, so
     * the stored value and the timestamps can disagree.
     */
    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public void setLast_time(String last_time) {
        this.last_time = last_time;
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

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
