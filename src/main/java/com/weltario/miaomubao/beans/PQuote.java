/*
 * Holds one quote: location, price, quantity, state, star and accept values, the quoting user and
 * a nested Purchase. update fills these from JSON, and the JSON constructor simply calls it. A
 * checked flag backs the Checkable selection methods and is separate from the JSON data. media is
 * kept as a raw JSON string and parsed into Media_ entries only when getMediaList is called.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.interfaces.Checkable;
import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class PQuote implements Serializable, Checkable {

    private String pid;
    private String province;
    private String city;
    private String district;
    private String postcode;
    private int state;
    private int id;

    private int price;
    private String remark;
    private String create_time;
    private int quantity;
    private String sourceid;
    private int unread;
    private int plantid;
    private int star;
    private String plant_name;
    private int accept;

    private String media;

    private XUser create_user;//报价用户
    /**
     * Kept across update calls and refreshed in place once it exists.
     */
    private Purchase purchase;

    /**
     * Local selection state only: update never reads or writes it, so a re-parsed quote keeps its
     * selection.
     */
    private boolean checked = false;

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public XUser getCreate_user() {
        return create_user;
    }

    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }

    /**
     * Builds a new XUser from the string each time, replacing any previous user object.
     */
    public void setCreate_user(String create_user) {
        this.create_user = new XUser(create_user);
    }

    public String getCity() {
        return city;
    }

    public String getCreate_time() {
        return create_time;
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

    public String getPid() {
        return pid;
    }

    public int getPrice() {
        return price;
    }

    public String getProvince() {
        return province;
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

    public void setCity(String city) {
        this.city = city;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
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

    public void setPrice(int price) {
        this.price = price;
    }

    public void setProvince(String province) {
        this.province = province;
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

    public int getPlantid() {
        return plantid;
    }

    public void setPlantid(int plantid) {
        this.plantid = plantid;
    }

    public String getPlant_name() {
        return plant_name;
    }

    public void setPlant_name(String plant_name) {
        this.plant_name = plant_name;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getAccept() {
        return accept;
    }

    public void setAccept(int accept) {
        this.accept = accept;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    /**
     * Overwrites every listed field from json, including the user, which is read as a string and
     * passed to the String overload of setCreate_user. checked is left alone.
     */
    public void update(JSONObject json) {
        setProvince(JsonUtils.getString(json, "province"));
        setCity(JsonUtils.getString(json, "city"));
        setRemark(JsonUtils.getString(json, "remark"));
        setDistrict(JsonUtils.getString(json, "district"));
        setSourceid(JsonUtils.getString(json, "sourceid"));
        setMedia(JsonUtils.getString(json, "media"));
        setPid(JsonUtils.getString(json, "pid"));
        setCreate_time(JsonUtils.getString(json, "create_time"));
        setPostcode(JsonUtils.getString(json, "postcode"));

        setPrice(JsonUtils.getInt(json, "price"));
        setState(JsonUtils.getInt(json, "state"));
        setUnread(JsonUtils.getInt(json, "unread"));
        setId(JsonUtils.getInt(json, "id"));
        setQuantity(JsonUtils.getInt(json, "quantity"));
        setCreate_user(JsonUtils.getString(json, "create_user"));

        // An existing Purchase is updated in place, so references held elsewhere see the new data.
        // Otherwise a new one is built. Whatever getJsonObject returns for a missing key is passed
        // on as is.
        JSONObject purchaseJson = JsonUtils.getJsonObject(json, "purchase");
        if (purchase != null)
            purchase.update(purchaseJson);
        else
            setPurchase(new Purchase(purchaseJson));

        setStar(JsonUtils.getInt(json, "star"));
        setAccept(JsonUtils.getInt(json, "accept"));
        setPlantid(JsonUtils.getInt(json, "plantid"));
        setPlant_name(JsonUtils.getString(json, "plant_name"));

    }

    /**
     * Parses the media string on every call and returns a new list. The list is empty when media
     * is empty or cannot be parsed, and edits to it do not change media.
     */
    public List<Media_> getMediaList() {
        return Media_.parseJsonArray(media);
    }

    public PQuote() {
    }

    public PQuote(JSONObject json) {
        update(json);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
