/*
 * Holds a project record read from JSON: location, close time, quote counters, a state code and
 * purchase terms, plus a derived isDone flag. The JSON constructor and update fill the fields and
 * then set isDone by comparing a caller-supplied current time with close_time. isDone is therefore
 * tied to that time and is not recomputed by setClose_time. getStateStr combines the state code
 * with isDone to produce a label. The three text getters look up the price terms, invoice type and
 * payment codes in the tables on Purchase.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class PProject implements Serializable {
    private String pid;
    private String project;
    private String city;
    private String postcode;
    private String close_time;
    private int state;
    private int quote_count;
    private int quote_user_count;
    private int unread_quote_count;
    private String district;
    private int id;
    private String province;
    private int version;
    private String media;
    private String create_time;
    private int item_count;
    /**
     * Set only by the JSON constructor and update; the other constructors leave it false.
     */
    private boolean isDone = false;

    /**
     * These terms fields, together with review and plant_names, are read only by the JSON
     * constructor. update does not touch them, so they keep their earlier values.
     */
    private int price_terms;
    private int invoice_type;
    private int payment;
    private String review;
    private String plant_names;
    private String time;

    /**
     * Parses both strings with ToastUtils.parseDate and returns true when now is at or after the
     * close time; for example, equal times give true. Both parse results are dereferenced without
     * a null check, so both strings must parse.
     */
    private boolean calculateIsDone(String nowTime, String closeTime) {
        Date nowDate = ToastUtils.parseDate(nowTime);
        Date closeDate = ToastUtils.parseDate(closeTime);
        return !(nowDate.getTime() < closeDate.getTime());
    }

    public boolean isDone() {
        return isDone;
    }

    public String getCity() {
        return this.city;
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
        return this.id;
    }

    public String getMedia() {
        return this.media;
    }

    public String getPid() {
        return pid;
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

    public int getUnread_quote_count() {
        return unread_quote_count;
    }

    public int getVersion() {
        return version;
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

    public void setMedia(String media) {
        this.media = media;
    }

    public void setPid(String pid) {
        this.pid = pid;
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

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    /**
     * Codes 0, 10, 11, 21, 22 and 23 map to fixed labels and ignore isDone. For code 50, isDone
     * chooses between "已结束" and "已推送". Any other code, such as 30, yields "" unless isDone is
     * true, in which case it also yields "已结束".
     */
    public String getStateStr() {
        String stateStr;
        switch (state) {
            case 21:
                stateStr = "审核中";
                break;
            case 22:
                stateStr = "审核失败";
                break;
            case 23:
                stateStr = "审核成功";
                break;
            case 50:
                stateStr = isDone ? "已结束" : "已推送";
                break;
            case 0:
                stateStr = "未推送";
                break;
            case 10:
                stateStr = "录入中";
                break;
            case 11:
                stateStr = "录入完成";
                break;
            default:
                stateStr = isDone ? "已结束" : "";
                break;
        }
        return stateStr;
    }

    /**
     * Refreshes the same core fields as the JSON constructor and recomputes isDone. It does not
     * read postcode, plant_names, review, price_terms, invoice_type or payment, which keep their
     * current values.
     */
    public void update(JSONObject json, String nowTime) {
        setProvince(JsonUtils.getString(json, "province"));
        setCity(JsonUtils.getString(json, "city"));
        setClose_time(JsonUtils.getString(json, "close_time"));
        setDistrict(JsonUtils.getString(json, "district"));
        setMedia(JsonUtils.getString(json, "media"));
        setPid(JsonUtils.getString(json, "pid"));
        setProject(JsonUtils.getString(json, "project"));
        setCreate_time(JsonUtils.getString(json, "create_time"));
        setQuote_count(JsonUtils.getInt(json, "quote_count"));
        setQuote_user_count(JsonUtils.getInt(json, "quote_user_count"));
        setState(JsonUtils.getInt(json, "state"));
        setItem_count(JsonUtils.getInt(json, "item_count"));
        setUnread_quote_count(JsonUtils.getInt(json, "unread_quote_count"));
        setVersion(JsonUtils.getInt(json, "version"));
        setId(JsonUtils.getInt(json, "id"));
        // Must run after setClose_time above, because it reads the close_time field just stored.
        isDone = calculateIsDone(nowTime, close_time);
    }

    public int getPrice_terms() {
        return price_terms;
    }

    public void setPrice_terms(int price_terms) {
        this.price_terms = price_terms;
    }

    /**
     * Linear search of Purchase.QUOTE for the first entry whose no equals price_terms, returning
     * its text. It returns "无" when nothing matches, for example when price_terms has an unlisted
     * value.
     */
    public String getPriceTermsText() {
        String text = "无";
        for (_StringInt _si : Purchase.QUOTE) {
            if (_si.no == price_terms) {
                text = _si.text;
                break;
            }
        }
        return text;
    }

    public int getInvoice_type() {
        return invoice_type;
    }

    public void setInvoice_type(int invoice_type) {
        this.invoice_type = invoice_type;
    }

    /**
     * Same lookup as getPriceTermsText, against Purchase.INVOICE and keyed by invoice_type.
     */
    public String getInvoiceTypeText() {
        String text = "无";
        for (_StringInt _si : Purchase.INVOICE) {
            if (_si.no == invoice_type) {
                text = _si.text;
                break;
            }
        }
        return text;
    }

    public int getPayment() {
        return payment;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    /**
     * Same lookup again, against Purchase.PAY and keyed by payment.
     */
    public String getPaymentText() {
        String text = "无";
        for (_StringInt _si : Purchase.PAY) {
            if (_si.no == payment) {
                text = _si.text;
                break;
            }
        }
        return text;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getPlant_names() {
        return plant_names;
    }

    public void setPlant_names(String plant_names) {
        this.plant_names = plant_names;
    }

    public int getItem_count() {
        return item_count;
    }

    public void setItem_count(int item_count) {
        this.item_count = item_count;
    }


    /**
     * Reads the same core fields as update, then the terms fields. postcode is not read from the
     * JSON and stays null.
     */
    public PProject(JSONObject json, String nowTime) {
        setProvince(JsonUtils.getString(json, "province"));
        setCity(JsonUtils.getString(json, "city"));
        setClose_time(JsonUtils.getString(json, "close_time"));
        setDistrict(JsonUtils.getString(json, "district"));
        setMedia(JsonUtils.getString(json, "media"));
        setPid(JsonUtils.getString(json, "pid"));
        setProject(JsonUtils.getString(json, "project"));
        setCreate_time(JsonUtils.getString(json, "create_time"));
        setQuote_count(JsonUtils.getInt(json, "quote_count"));
        setQuote_user_count(JsonUtils.getInt(json, "quote_user_count"));
        setState(JsonUtils.getInt(json, "state"));
        setItem_count(JsonUtils.getInt(json, "item_count"));
        setUnread_quote_count(JsonUtils.getInt(json, "unread_quote_count"));
        setVersion(JsonUtils.getInt(json, "version"));
        setId(JsonUtils.getInt(json, "id"));

        // Placed after setClose_time because it reads close_time; the fields set below do not
        // affect it.
        isDone = calculateIsDone(nowTime, close_time);

        setPlant_names(JsonUtils.getString(json, "plant_names"));
        setReview(JsonUtils.getString(json, "review"));
        setPrice_terms(JsonUtils.getInt(json, "price_terms"));
        setInvoice_type(JsonUtils.getInt(json, "invoice_type"));
        setPayment(JsonUtils.getInt(json, "payment"));
    }

    /**
     * Leaves the counters at zero and isDone false, so getStateStr gives "已推送" for state 50
     * whatever close_time holds.
     */
    public PProject(String pid, String project, String province, String city, String district,
                    String postcode, String close_time, int state) {
        this.pid = pid;
        this.project = project;
        this.district = district;
        this.province = province;
        this.city = city;
        this.postcode = postcode;
        this.close_time = close_time;
        this.state = state;
    }

    public PProject() {
    }
}
