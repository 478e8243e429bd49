/*
 * Holds a flat set of plant, size, price, location, media, tag and creator fields, each with a
 * plain getter and setter and no other logic. Unlike Purchase, it has no JSON constructor, no
 * update method and no Serializable marker. Whatever builds it has to call the setters or fill the
 * fields by some other means. Times and media stay raw strings that nothing here parses. Every
 * field keeps its Java default, 0 or null, until it is set.
 */
package com.weltario.miaomubao.beans;

public class RelateBean {
    /**
     * Plain int code; this class holds no table that maps its values to text.
     */
    private int businesstype;
    private int chest_diameter;
    private String city;
    private String create_ip;
    /**
     * Creation, expiry and last times are all kept as unparsed strings; nothing here compares or
     * converts them.
     */
    private String create_time;
    /**
     * Stored as an XUser object; unlike Purchase there is no String overload of setCreate_user, so
     * a raw user string cannot be passed in directly.
     */
    private XUser create_user;
    private String create_userid;
    private int crown_range;
    private int digital;
    private String district;
    private String expire_time;
    private int ground_diameter;
    private int height;
    private int id;
    private String last_time;
    /**
     * Raw media string; there is no parsing helper like Purchase.getMedia_s here, so callers parse
     * it themselves.
     */
    private String media;
    private int name_type;
    private String plant_name;
    private int plant_state;
    /**
     * The plant type is spread over three fields: a name string, a numeric id and its own media
     * string.
     */
    private String plant_type;
    private int plant_type_id;
    private String plant_type_media;
    private int plantid;
    /**
     * Held as an int, so a code written with leading zeros loses them once stored.
     */
    private int postcode;
    private int price;
    private String province;
    private String py;
    private int quantity;
    private String remark;
    private int seq;
    private String sid;
    /**
     * Tags stay as a single string; nothing here splits them.
     */
    private String tags;
    private String unit;
    /**
     * Counter with no increment method; it changes only through setView_count.
     */
    private int view_count;

    public int getBusinesstype() {
        return businesstype;
    }

    public int getChest_diameter() {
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

    public XUser getCreate_user() {
        return create_user;
    }

    public String getCreate_userid() {
        return create_userid;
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

    public String getExpire_time() {
        return expire_time;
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

    public String getMedia() {
        return media;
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

    public String getPlant_type() {
        return plant_type;
    }

    public int getPlant_type_id() {
        return plant_type_id;
    }

    public String getPlant_type_media() {
        return plant_type_media;
    }

    public int getPlantid() {
        return plantid;
    }

    public int getPostcode() {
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

    public int getSeq() {
        return seq;
    }

    public String getSid() {
        return sid;
    }

    public String getTags() {
        return tags;
    }

    public String getUnit() {
        return unit;
    }

    public int getView_count() {
        return view_count;
    }

    public void setBusinesstype(int businesstype) {
        this.businesstype = businesstype;
    }

    public void setChest_diameter(int chest_diameter) {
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

    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }

    public void setCreate_userid(String create_userid) {
        this.create_userid = create_userid;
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

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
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

    public void setPlant_type(String plant_type) {
        this.plant_type = plant_type;
    }

    public void setPlant_type_id(int plant_type_id) {
        this.plant_type_id = plant_type_id;
    }

    public void setPlant_type_media(String plant_type_media) {
        this.plant_type_media = plant_type_media;
    }

    public void setPlantid(int plantid) {
        this.plantid = plantid;
    }

    public void setPostcode(int postcode) {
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

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setView_count(int view_count) {
        this.view_count = view_count;
    }
}
