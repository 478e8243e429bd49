/*
 * A serializable bean for a supply record, filled only through its no-argument constructor and
 * setters. Its fields largely match Supply, but the measurements are int rather than long and
 * postcode is a long rather than a String. It also has rid and businesstype fields, and it lacks
 * some of Supply's fields, such as state. Equality depends only on the id, so two beans with the
 * same id count as the same record whatever their other fields hold.
 */
package com.weltario.miaomubao.beans;

import java.io.Serializable;

/**
 * No constructor is declared, so every field starts at its Java default (0 or null) until a setter
 * runs. Nothing here reads JSON.
 */
public class SupplysBean implements Serializable {

    private long seq;
    private int height;
    private int chest_diameter;
    private int ground_diameter;
    private int crown_range;
    private String create_time;
    private String plant_name;
    private String unit;
    private String city;
    private String district;
    private String media;
    private int favorite_state;
    private String last_time;
    private String sid;
    private String remark;
    private String province;
    private String create_ip;
    private int plantid;
    private int id;
    private int quantity;
    private int price;
    private XUser create_user;
    /**
     * Kept as a long here, unlike the String postcode in Supply, so a value with leading zeros
     * cannot keep them in this field.
     */
    private long postcode;
    private String py;
    private int digital;
    private int rid;
    private int plant_type_id;
    private int businesstype;
    private String plant_type;
    private String plant_type_media;
    private String expire_time;
    private String tags;//标签
    private int view_count;//查看数量
    private int name_type;//名称类型
    /**
     * This field is set only through setPlant_state and has no fallback. It stays 0 unless set,
     * whereas Supply's JSON constructor defaults it to 1.
     */
    private int plant_state;//苗木状态

    public int getPlant_state() {
        return plant_state;
    }

    public void setPlant_state(int plant_state) {
        this.plant_state = plant_state;
    }

    public int getName_type() {
        return name_type;
    }

    public void setName_type(int name_type) {
        this.name_type = name_type;
    }

    public int getView_count() {
        return view_count;
    }

    public String getTags() {
        return tags;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getChest_diameter() {
        return chest_diameter;
    }

    public void setChest_diameter(int chest_diameter) {
        this.chest_diameter = chest_diameter;
    }

    public int getGround_diameter() {
        return ground_diameter;
    }

    public void setGround_diameter(int ground_diameter) {
        this.ground_diameter = ground_diameter;
    }

    public int getCrown_range() {
        return crown_range;
    }

    public void setCrown_range(int crown_range) {
        this.crown_range = crown_range;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getPlant_name() {
        return plant_name;
    }

    public void setPlant_name(String plant_name) {
        this.plant_name = plant_name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public int getFavorite_state() {
        return favorite_state;
    }

    public void setFavorite_state(int favorite_state) {
        this.favorite_state = favorite_state;
    }

    public String getLast_time() {
        return last_time;
    }

    public void setLast_time(String last_time) {
        this.last_time = last_time;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCreate_ip() {
        return create_ip;
    }

    public void setCreate_ip(String create_ip) {
        this.create_ip = create_ip;
    }

    public int getPlantid() {
        return plantid;
    }

    public void setPlantid(int plantid) {
        this.plantid = plantid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public XUser getCreate_user() {
        return create_user;
    }

    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }

    public long getPostcode() {
        return postcode;
    }

    public void setPostcode(long postcode) {
        this.postcode = postcode;
    }

    public String getPy() {
        return py;
    }

    public void setPy(String py) {
        this.py = py;
    }

    public int getDigital() {
        return digital;
    }

    public void setDigital(int digital) {
        this.digital = digital;
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public int getPlant_type_id() {
        return plant_type_id;
    }

    public void setPlant_type_id(int plant_type_id) {
        this.plant_type_id = plant_type_id;
    }

    public int getBusinesstype() {
        return businesstype;
    }

    public void setBusinesstype(int businesstype) {
        this.businesstype = businesstype;
    }

    public String getPlant_type() {
        return plant_type;
    }

    public void setPlant_type(String plant_type) {
        this.plant_type = plant_type;
    }

    public String getPlant_type_media() {
        return plant_type_media;
    }

    public void setPlant_type_media(String plant_type_media) {
        this.plant_type_media = plant_type_media;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setView_count(int view_count) {
        this.view_count = view_count;
    }

    //判断id是否相等
    @Override
    public boolean equals(Object obj) {
        super.equals(obj);
        // A null argument is never equal. The comparison below needs a non-null bean to read its
        // id.
        if (obj == null) {
            return false;
        }
        // The argument is cast without a type check, so it must be a SupplysBean or a subclass.
        // Any other type raises ClassCastException rather than returning false.
        SupplysBean bean = (SupplysBean) obj;

        // Compares the decimal string forms of the two ids, which match exactly when the ints are
        // equal: ids 12 and 12 both give "12". Every other field, including seq and sid, is
        // ignored.
        boolean b3 = String.valueOf(getId()).equals("" + bean.getId());

        if (!b3) {
            return false;
        }

        return true;
    }
}
