/*
 * Models a purchase project read from a JSON object, plus an isDone flag derived from a server
 * time that the caller passes in. The JSON constructor and update both run fill. fill copies each
 * field through JsonUtils and then computes isDone from the server time and the close_time it has
 * just stored. getStateStr maps the numeric state to a display label, and uses isDone to pick the
 * label for state 50 and for states it does not list. fill never sets postcode or time.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class PProject implements Serializable {
    private String province;
    private String city;
    private String close_time;
    private String district;
    private String media;
    private String pid;
    private String project;
    private String create_time;
    private int quote_count;
    private int quote_user_count;
    private int state;
    private int item_count;
    private int unread_quote_count;
    private int version;
    private int id;
    private String time;
    /**
     * 是否已结束
     */
    private boolean isDone = false;
    /**
     * Not read by fill; only setPostcode assigns it, so it keeps its value across update calls.
     */
    private String postcode;

    public PProject() {
    }

    /**
     * serverTime is required here because isDone is computed during construction, not on demand.
     */
    public PProject(JSONObject jsonObj, String serverTime) {
        fill(jsonObj, serverTime);
    }

    /**
     * Order matters: close_time must be stored before calculateIsDone runs, because that call
     * reads the field just set. Integer fields use the two-argument getInt with no explicit
     * default.
     */
    private void fill(JSONObject jsonObj, String serverTime) {
        setProvince(JsonUtils.getString(jsonObj, "province"));
        setCity(JsonUtils.getString(jsonObj, "city"));
        setClose_time(JsonUtils.getString(jsonObj, "close_time"));
        setDistrict(JsonUtils.getString(jsonObj, "district"));
        setMedia(JsonUtils.getString(jsonObj, "media"));
        setPid(JsonUtils.getString(jsonObj, "pid"));
        setProject(JsonUtils.getString(jsonObj, "project"));
        setCreate_time(JsonUtils.getString(jsonObj, "create_time"));
        setQuote_count(JsonUtils.getInt(jsonObj, "quote_count"));
        setQuote_user_count(JsonUtils.getInt(jsonObj, "quote_user_count"));
        setState(JsonUtils.getInt(jsonObj, "state"));
        setItem_count(JsonUtils.getInt(jsonObj, "item_count"));
        setUnread_quote_count(JsonUtils.getInt(jsonObj, "unread_quote_count"));
        setVersion(JsonUtils.getInt(jsonObj, "version"));
        setId(JsonUtils.getInt(jsonObj, "id"));
        // isDone is recomputed on every fill. An update with a later serverTime can therefore turn
        // a project finished, and one with an earlier serverTime can turn it back.
        isDone = calculateIsDone(serverTime, close_time);
    }

    /**
     * True once the server time has reached or passed the close time. Equal instants already count
     * as finished. Both strings go through ToastUtils.parseDate and the results are
     * dereferenced with no null check.
     */
    private boolean calculateIsDone(String serverTime, String closeTime) {
        Date serverDate = ToastUtils.parseDate(serverTime);
        Date closeDate = ToastUtils.parseDate(closeTime);
        if (serverDate.getTime() >= closeDate.getTime()) {
            return true;
        }
        return false;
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

    public String getDistrict() {
        return district;
    }

    public int getId() {
        return id;
    }

    public int getItem_count() {
        return item_count;
    }

    public String getMedia() {
        return media;
    }

    public String getPid() {
        return pid;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getProject() {
        return project;
    }

    public String getProvince() {
        return province;
    }

    public int getQuote_count() {
        return quote_count;
    }

    public int getQuote_user_count() {
        return quote_user_count;
    }

    public int getState() {
        return state;
    }

    /**
     * Unlisted states yield an empty string unless the project is done. For example, state 30 with
     * isDone false returns "", while state 30 with isDone true returns 已结束.
     */
    public String getStateStr() {
        String st = "";
        switch (state) {
            case 0:
                st = "未推送";
                break;
            case 10:
                st = "录入中";
                break;
            case 11:
                st = "录入完成";
                break;
            case 21:
                st = "审核中";
                break;
            case 22:
                st = "审核失败";
                break;
            case 23:
                st = "审核成功";
                break;
            // State 50 is the only listed state whose label depends on isDone. States 0 to 23 keep
            // their labels even after the close time has passed.
            case 50:
                if (isDone) {
                    st = "已结束";
                } else {
                    st = "已推送";
                }
                break;
            default:
                if (isDone) {
                    st = "已结束";
                }
                break;
        }
        return st;
    }

    public int getUnread_quote_count() {
        return unread_quote_count;
    }

    public int getVersion() {
        return version;
    }

    public boolean isDone() {
        return isDone;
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

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItem_count(int item_count) {
        this.item_count = item_count;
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

    public void setProject(String project) {
        this.project = project;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setQuote_count(int quote_count) {
        this.quote_count = quote_count;
    }

    public void setQuote_user_count(int quote_user_count) {
        this.quote_user_count = quote_user_count;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUnread_quote_count(int unread_quote_count) {
        this.unread_quote_count = unread_quote_count;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Refreshes every JSON-backed field and isDone in place on the same object, so references held
     * elsewhere see the new values.
     */
    public void update(JSONObject jsonObj, String serverTime) {
        fill(jsonObj, serverTime);
    }
}
