/*
 * Holds one event sign record: its id, state, creation and payment times, payment method, sid, and
 * the Events object it refers to. The JSON constructor fills every field through the setters. The
 * empty constructor leaves them at Java defaults, 0 and null.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class EventSigns implements Serializable {

    private int id,state;
    private String create_time,pay_time,pay_method,sid; //pay_method支付方式
    /**
     * Set only from the nested "event" object or by setEvent. The empty constructor leaves it
     * null.
     */
    private Events event;

    public EventSigns() {
    }

    public String getCreate_time() {
        return create_time;
    }

    public Events getEvent() {
        return event;
    }

    public int getId() {
        return id;
    }

    public String getPay_method() {
        return pay_method;
    }

    public String getPay_time() {
        return pay_time;
    }

    public String getSid() {
        return sid;
    }

    public int getState() {
        return state;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setEvent(Events event) {
        this.event = event;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPay_method(String pay_method) {
        this.pay_method = pay_method;
    }

    public void setPay_time(String pay_time) {
        this.pay_time = pay_time;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The nested "event" object is handed to the Events JSON constructor, so the linked event is
     * parsed in the same pass as the outer record. getEvent then returns that same instance.
     */
    public EventSigns(JSONObject json) {
        setId(JsonUtils.getInt(json,"id"));
        setState(JsonUtils.getInt(json,"state"));
        setCreate_time(JsonUtils.getString(json, "create_time"));
        setPay_time(JsonUtils.getString(json,"pay_time"));
        setSid(JsonUtils.getString(json,"sid"));
        setPay_method(JsonUtils.getString(json, "pay_method"));
        setEvent(new Events(JsonUtils.getJSONObject(json, "event")));
    }
}
