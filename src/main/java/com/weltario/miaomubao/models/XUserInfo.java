/*
 * Holds one user's profile, including certification flags and follow counters, and converts it
 * between JSON and objects. Text enters through parseFromString, which parses it and hands the
 * JSONObject to the constructor, which calls updateFromJson to fill the fields. toString goes the
 * other way through JsonUtils.toJsonObject. updateCerIntermediary later refreshes a smaller set of
 * fields on the same object. setTelephone ignores empty values, so a stored number survives both
 * update paths.
 */
package com.weltario.miaomubao.models;

import android.text.TextUtils;

import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class XUserInfo implements Serializable {

    private String account;
    private String address;
    private String avatar;
    /**
     * Kept as text and read with getString, unlike followeds_count, which is an Integer.
     */
    private String beingfolloweds_count;
    private String belong;
    private String city;
    private String contact;
    private String cover;
    private String create_time;
    private Integer discovers_count;
    private String district;
    private String email;
    /**
     * Starts at 0 here, but updateFromJson reads it with 1 as the fallback, so a JSON-built object
     * and a bare one can differ when that fallback applies.
     */
    private Integer enable = 0;
    private String enterprise;
    private String family_name;
    /**
     * follow_state, followeds_count and discovers_count have no initializer, so unlike the other
     * Integer fields they are null until set.
     */
    private Integer follow_state;
    private Integer followeds_count;
    private Integer id = 0;
    private Integer level = 0;
    /**
     * Its name matches the key updateFromJson reads, spelled the same way, so change both
     * together.
     */
    private String moblie;
    private String nickname;
    private String postcode;
    private String province;
    private String remark;
    private String review;
    private String scope;
    private Integer score = 0;
    private String signature;
    private Integer state = 0;
    private String telephone;
    private String update_time;
    private String userid;
    private Integer version = 0;
    private Integer cer_enterprise = 0;
    private Integer cer_id = 0;
    private Integer cer_intermediary = 0;

    @Override
    public String toString() {
        JSONObject jsonObject = JsonUtils.toJsonObject(this);
        return jsonObject.toString();
    }


    /**
     * Returns null for null or empty text and for text JSONObject cannot parse, logging the error
     * in the latter case, so callers must check for null.
     */
    public static XUserInfo parseFromString(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                // Only the JSONObject constructor here can throw the checked JSONException, since
                // updateFromJson declares none.
                return parseFromJson(obj);
            } catch (JSONException e) {
                LogUtils.e("Bean Error: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Never returns null itself, because the JSON object is passed straight to the constructor.
     */
    public static XUserInfo parseFromJson(JSONObject u) {
        return new XUserInfo(u);
    }


    /**
     * Leaves the declared defaults: fields initialised with = 0 hold 0, and the rest are null.
     */
    public XUserInfo() {
    }


    /**
     * All field filling is delegated to updateFromJson, so construction and a later refresh fill
     * the same fields the same way.
     */
    public XUserInfo(JSONObject u) {
        updateFromJson(u);
    }

    public String getAccount() {
        return account;
    }

    public String getAddress() {
        return address;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBeingfolloweds_count() {
        return beingfolloweds_count;
    }

    public String getBelong() {
        return belong;
    }

    public Integer getCer_enterprise() {
        return cer_enterprise;
    }

    public Integer getCer_id() {
        return cer_id;
    }

    public Integer getCer_intermediary() {
        return cer_intermediary;
    }

    public String getCity() {
        return city;
    }

    public String getContact() {
        return contact;
    }

    public String getCover() {
        return cover;
    }

    public String getCreate_time() {
        return create_time;
    }

    public Integer getDiscovers_count() {
        return discovers_count;
    }

    public String getDistrict() {
        return district;
    }

    public String getEmail() {
        return email;
    }

    public Integer getEnable() {
        return enable;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public String getFamily_name() {
        return family_name;
    }

    public Integer getFollow_state() {
        return follow_state;
    }

    public Integer getFolloweds_count() {
        return followeds_count;
    }

    public Integer getId() {
        return id;
    }

    public Integer getLevel() {
        return level;
    }

    public String getMoblie() {
        return moblie;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getProvince() {
        return province;
    }

    public String getRemark() {
        return remark;
    }

    public String getReview() {
        return review;
    }

    public String getScope() {
        return scope;
    }

    public Integer getScore() {
        return score;
    }

    public String getSignature() {
        return signature;
    }

    public Integer getState() {
        return state;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public String getUserid() {
        return userid;
    }

    public Integer getVersion() {
        return version;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBeingfolloweds_count(String beingfolloweds_count) {
        this.beingfolloweds_count = beingfolloweds_count;
    }

    public void setBelong(String belong) {
        this.belong = belong;
    }

    public void setCer_enterprise(Integer cer_enterprise) {
        this.cer_enterprise = cer_enterprise;
    }

    public void setCer_id(Integer cer_id) {
        this.cer_id = cer_id;
    }

    public void setCer_intermediary(Integer cer_intermediary) {
        this.cer_intermediary = cer_intermediary;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setDiscovers_count(Integer discovers_count) {
        this.discovers_count = discovers_count;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEnable(Integer enable) {
        this.enable = enable;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    public void setFamily_name(String family_name) {
        this.family_name = family_name;
    }

    public void setFollow_state(Integer follow_state) {
        this.follow_state = follow_state;
    }

    public void setFolloweds_count(Integer followeds_count) {
        this.followeds_count = followeds_count;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setMoblie(String moblie) {
        this.moblie = moblie;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    /**
     * Because of this guard, a JSON object without a telephone value leaves the earlier number in
     * place on both update paths.
     */
    public void setTelephone(String telephone) {
        //空值不覆盖已有号码
        if (!TextUtils.isEmpty(telephone))
            this.telephone = telephone;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Overwrites every field, so keys absent from u replace earlier values with whatever JsonUtils
     * returns for them; telephone is the one field an empty value cannot clear.
     */
    public void updateFromJson(JSONObject u) {

        // contact and review are not read here, so they keep what a setter or
        // updateCerIntermediary stored earlier.
        setFamily_name(JsonUtils.getString(u, "family_name"));
        setUpdate_time(JsonUtils.getString(u, "update_time"));
        // enable uses 1 as its fallback, unlike the 0 passed for score, level and the
        // certification flags.
        setEnable(JsonUtils.getInt(u, "enable", 1));
        setScore(JsonUtils.getInt(u, "score", 0));
        setLevel(JsonUtils.getInt(u, "level", 0));
        setCer_enterprise(JsonUtils.getInt(u, "cer_enterprise", 0));
        setSignature(JsonUtils.getString(u, "signature"));
        setUserid(JsonUtils.getString(u, "userid"));
        setAccount(JsonUtils.getString(u, "account"));
        setMoblie(JsonUtils.getString(u, "moblie"));
        setCer_intermediary(JsonUtils.getInt(u, "cer_intermediary", 0));
        setCreate_time(JsonUtils.getString(u, "create_time"));
        setAvatar(JsonUtils.getString(u, "avatar"));
        setEnterprise(JsonUtils.getString(u, "enterprise"));
        setCer_id(JsonUtils.getInt(u, "cer_id", 0));
        setNickname(JsonUtils.getString(u, "nickname"));
        setEmail(JsonUtils.getString(u, "email"));
        // Read as a string to match the field's String type.
        setBeingfolloweds_count(JsonUtils.getString(u, "beingfolloweds_count"));
        setCover(JsonUtils.getString(u, "cover"));
        setCity(JsonUtils.getString(u, "city"));
        setScope(JsonUtils.getString(u, "scope"));
        setProvince(JsonUtils.getString(u, "province"));
        // These reads pass no fallback, unlike the neighbouring counters that pass 0, so their
        // result for a missing key depends on JsonUtils alone.
        setDiscovers_count(JsonUtils.getInt(u, "discovers_count"));
        setFolloweds_count(JsonUtils.getInt(u, "followeds_count"));
        setFollow_state(JsonUtils.getInt(u, "follow_state"));
        setDistrict(JsonUtils.getString(u, "district"));
        setTelephone(JsonUtils.getString(u, "telephone"));
        setPostcode(JsonUtils.getString(u, "postcode"));
        setAddress(JsonUtils.getString(u, "address"));
        setRemark(JsonUtils.getString(u, "remark"));
        // state, like the three counters above, passes no fallback.
        setState(JsonUtils.getInt(u, "state"));
        setDistrict(JsonUtils.getString(u, "district"));
        setVersion(JsonUtils.getInt(u, "version", 0));
        // id falls back to 0, the same value a bare XUserInfo starts with.
        setId(JsonUtils.getInt(u, "id", 0));
    }

    /**
     * Overwrites only nine fields: remark, review, userid, telephone (when non-empty), state,
     * contact, create_time, enterprise and id. Everything else, such as nickname or score, keeps
     * its earlier value. Unlike updateFromJson, id is read here with no fallback.
     */
    public void updateCerIntermediary(JSONObject u) {
        setRemark(JsonUtils.getString(u, "remark"));
        setReview(JsonUtils.getString(u, "review"));
        setUserid(JsonUtils.getString(u, "userid"));
        setTelephone(JsonUtils.getString(u, "telephone"));
        setState(JsonUtils.getInt(u, "state"));
        setContact(JsonUtils.getString(u, "contact"));
        setCreate_time(JsonUtils.getString(u, "create_time"));
        setEnterprise(JsonUtils.getString(u, "enterprise"));
        setId(JsonUtils.getInt(u, "id"));
    }

    /** The same field as email: the contact form and /user/info/update call it mail. */
    public String getMail() {
        return email;
    }

    /**
     * Writes the email field, so setMail and setEmail overwrite each other and getEmail returns
     * the value set here.
     */
    public void setMail(String mail) {
        this.email = mail;
    }

    /** Province, city and address joined, each missing one left out. */
    public String displayAddress() {
        // Parts are joined with no separator: province "P", city null and address "A" give "PA",
        // and all three null give an empty string.
        return (province == null ? "" : province) + (city == null ? "" : city) + (address == null ? "" : address);
    }
}
