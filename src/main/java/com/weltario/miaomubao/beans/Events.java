/*
 * Models an event read from JSON, covering subject, description, cover, counts, state codes, live
 * URLs, notice window times and the creating XUser. The JSON constructor fills each field once.
 * update merges a later JSON object into an existing instance, passing each field's current value
 * as the fallback. calcStartEnd turns the notice start and end strings into one display range via
 * ToastUtils, and writes the date only once when both fall on the same calendar day. sign_state
 * starts at Integer.MIN_VALUE rather than 0 and is always read with its current value as the
 * fallback.
 */
package com.weltario.miaomubao.beans;

import android.text.TextUtils;

import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Events implements Serializable {

    private int id, state, version, type, amount, live_state, style, sign_count, join_count, sign;
    /**
     * The notice times stay raw strings. calcStartEnd parses them again on each call and caches
     * nothing.
     */
    private String description, create_time, subject, cover, live_url, live_push_url, reason, notice_start_time, notice_end_time;
    private String review;
    private long total_seconds;
    private XUser create_user;
    /**
     * Starts at Integer.MIN_VALUE instead of 0. Both the constructor and update pass the current
     * value as the fallback when reading "sign_state", so this starting value is what a fresh
     * instance offers.
     */
    private int sign_state = Integer.MIN_VALUE;

    public Events() {
    }

    /**
     * Each key is read with plain getters, except sign_state. create_user is always replaced by a
     * new XUser built from whatever getString returns for that key.
     */
    public Events(JSONObject json) {
        setStyle(JsonUtils.getInt(json, "style"));
        setSign_count(JsonUtils.getInt(json, "sign_count"));
        setLive_state(JsonUtils.getInt(json, "live_state"));
        setCreate_user(new XUser(JsonUtils.getString(json, "create_user")));
        setTotal_seconds(JsonUtils.getLong(json, "total_seconds"));
        setReview(JsonUtils.getString(json, "review"));
        setAmount(JsonUtils.getInt(json, "amount"));
        setJoin_count(JsonUtils.getInt(json, "join_count"));
        setSign(JsonUtils.getInt(json, "sign"));
        setNotice_end_time(JsonUtils.getString(json, "notice_end_time"));
        setState(JsonUtils.getInt(json, "state"));
        setVersion(JsonUtils.getInt(json, "version"));
        setCreate_time(JsonUtils.getString(json, "create_time"));
        setNotice_start_time(JsonUtils.getString(json, "notice_start_time"));
        setType(JsonUtils.getInt(json, "type"));
        setId(JsonUtils.getInt(json, "id"));
        setSubject(JsonUtils.getString(json, "subject"));
        setDescription(JsonUtils.getString(json, "description"));
        setCover(JsonUtils.getString(json, "cover"));
        setLive_url(JsonUtils.getString(json, "live_url"));
        // This is the same fallback that update uses, so the constructor and update read
        // sign_state the same way.
        setSign_state(JsonUtils.getIntOrDefault(json, "sign_state", getSign_state()));
        setLive_push_url(JsonUtils.getString(json, "live_push_url"));
        setReason(JsonUtils.getString(json, "reason"));
    }

    /**
     * Parses both notice times with ToastUtils.parseDate and compares year, month and day of month
     * in the default Calendar. On the same day the result is formatDate(start), a space,
     * formatTime(start), " - ", formatTime(end), so the date appears once. On different days the
     * end also gets its own date: formatDate(start) formatTime(start) - formatDate(end)
     * formatTime(end). A start late one evening with an end the next morning therefore takes the
     * second form.
     */
    public String calcStartEnd() { //计算活动开始结束时间
        Date startTime = ToastUtils.parseDate(notice_start_time);
        Date endTime = ToastUtils.parseDate(notice_end_time);
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(startTime);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(endTime);
        // All three parts must match. Comparing only the day of month would join, for example, the
        // 5th of one month with the 5th of the next.
        if (calendarStart.get(Calendar.YEAR) == calendarEnd.get(Calendar.YEAR)
                && calendarStart.get(Calendar.MONTH) == calendarEnd.get(Calendar.MONTH)
                && calendarStart.get(Calendar.DAY_OF_MONTH) == calendarEnd.get(Calendar.DAY_OF_MONTH)) { //同一天
            return ToastUtils.formatDate(startTime) + " " + ToastUtils.formatTime(startTime) + " - " + ToastUtils.formatTime(endTime);
        } else {
            return ToastUtils.formatDate(startTime) + " " + ToastUtils.formatTime(startTime) + " - " + ToastUtils.formatDate(endTime) + " " + ToastUtils.formatTime(endTime);
        }
    }

    public int getAmount() {
        return amount;
    }

    public String getCover() {
        return cover;
    }

    public String getCreate_time() {
        return create_time;
    }

    public XUser getCreate_user() {
        return create_user;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getJoin_count() {
        return join_count;
    }

    public String getLive_push_url() {
        return live_push_url;
    }

    public int getLive_state() {
        return live_state;
    }

    public String getLive_url() {
        return live_url;
    }

    public String getNotice_end_time() {
        return notice_end_time;
    }

    public String getNotice_start_time() {
        return notice_start_time;
    }

    public String getReason() {
        return reason;
    }

    public String getReview() {
        return review;
    }

    public int getSign() {
        return sign;
    }

    public int getSign_count() {
        return sign_count;
    }

    public int getSign_state() {
        return sign_state;
    }

    public int getState() {
        return state;
    }

    public int getStyle() {
        return style;
    }

    public String getSubject() {
        return subject;
    }

    public long getTotal_seconds() {
        return total_seconds;
    }

    public int getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setJoin_count(int join_count) {
        this.join_count = join_count;
    }

    public void setLive_push_url(String live_push_url) {
        this.live_push_url = live_push_url;
    }

    public void setLive_state(int live_state) {
        this.live_state = live_state;
    }

    public void setLive_url(String live_url) {
        this.live_url = live_url;
    }

    public void setNotice_end_time(String notice_end_time) {
        this.notice_end_time = notice_end_time;
    }

    public void setNotice_start_time(String notice_start_time) {
        this.notice_start_time = notice_start_time;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }

    public void setSign_count(int sign_count) {
        this.sign_count = sign_count;
    }

    public void setSign_state(int sign_state) {
        this.sign_state = sign_state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTotal_seconds(long total_seconds) {
        this.total_seconds = total_seconds;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Merges a partial JSON object into this instance. Every field is read with its current getter
     * value passed as the fallback, unlike the constructor, which passes none except for
     * sign_state. create_user is handled on its own because it arrives as a string.
     */
    public void update(JSONObject json) {
        setStyle(JsonUtils.getIntOrDefault(json, "style", getStyle()));
        setSign_count(JsonUtils.getIntOrDefault(json, "sign_count", getSign_count()));
        setLive_state(JsonUtils.getIntOrDefault(json, "live_state", getLive_state()));
        // create_user is replaced only when the string is non-null and non-empty. Otherwise the
        // existing XUser is set back, so an update without user data keeps the old user instead of
        // building one from an empty string.
        String create_user = JsonUtils.getString(json, "create_user");
        setCreate_user(TextUtils.isEmpty(create_user) ? getCreate_user() : new XUser(create_user));
        setTotal_seconds(JsonUtils.getLongOrDefault(json, "total_seconds", getTotal_seconds()));
        setReview(JsonUtils.getStringOrDefault(json, "review", getReview()));
        setAmount(JsonUtils.getIntOrDefault(json, "amount", getAmount()));
        setJoin_count(JsonUtils.getIntOrDefault(json, "join_count", getJoin_count()));
        setSign(JsonUtils.getIntOrDefault(json, "sign", getSign()));
        setNotice_end_time(JsonUtils.getStringOrDefault(json, "notice_end_time", getNotice_end_time()));
        setState(JsonUtils.getIntOrDefault(json, "state", getState()));
        setVersion(JsonUtils.getIntOrDefault(json, "version", getVersion()));
        setCreate_time(JsonUtils.getStringOrDefault(json, "create_time", getCreate_time()));
        setNotice_start_time(JsonUtils.getStringOrDefault(json, "notice_start_time", getNotice_start_time()));
        setType(JsonUtils.getIntOrDefault(json, "type", getType()));
        setId(JsonUtils.getIntOrDefault(json, "id", getId()));
        setSubject(JsonUtils.getStringOrDefault(json, "subject", getSubject()));
        setDescription(JsonUtils.getStringOrDefault(json, "description", getDescription()));
        setCover(JsonUtils.getStringOrDefault(json, "cover", getCover()));
        setLive_url(JsonUtils.getStringOrDefault(json, "live_url", getLive_url()));
        setSign_state(JsonUtils.getIntOrDefault(json, "sign_state", getSign_state()));
        setLive_push_url(JsonUtils.getStringOrDefault(json, "live_push_url", getLive_push_url()));
        setReason(JsonUtils.getStringOrDefault(json, "reason", getReason()));
    }
}
