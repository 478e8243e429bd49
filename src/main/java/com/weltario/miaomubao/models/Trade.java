/*
 * Holds one account transaction read from a JSON object and turns its numeric codes into display
 * text. The JSON constructor copies six keys through JsonUtils into the fields. The string getters
 * then map handle and paytype to labels, and render payment either as points or as a signed
 * currency amount.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.pub.AppConstants;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

public class Trade {


    private String business;
    private String create_time;
    private int handle;
    private int id;
    private int payment;
    private int paytype;

    /**
     * Each value comes from JsonUtils, so what a missing or mistyped key yields is decided there,
     * not here.
     */
    public Trade(JSONObject tradeObj) {
        setId(JsonUtils.getInt(tradeObj, "id"));
        setPaytype( JsonUtils.getInt(tradeObj, "paytype"));
        setPayment(JsonUtils.getInt(tradeObj, "payment"));
        setHandle(JsonUtils.getInt(tradeObj, "handle"));
        setBusiness(JsonUtils.getString(tradeObj, "business"));
        setCreate_time(JsonUtils.getString(tradeObj, "create_time"));
    }

    /**
     * Leaves the int fields at 0 and the strings null, so handle 0 gets the generic label in
     * getHandleStr.
     */
    public Trade() {
    }

    public String getBusiness() {
        return business;
    }

    public String getCreate_time() {
        return create_time;
    }

    public int getHandle() {
        return handle;
    }

    public String getHandleStr() {
        String info = "成功";
        // Codes other than the three listed, including 0, keep the generic success label set
        // above.
        switch (handle) {
            case 100:
                info = "充值成功";
                break;
            case 200:
                info = "交易成功";
                break;
            case 300:
                info = "退款成功";
                break;
        }
        return info;
    }

    public int getId() {
        return id;
    }

    public String getPayTypeStr() {
        String info = "";
        // An unlisted paytype yields an empty string rather than a label.
        switch (paytype) {
            case 100:
                info = "现金";
                break;
            case 200:
                info = "在线支付";
                break;
            case 300:
                info = "积分支付";
                break;
            case 400:
                info = "抵用券支付";
                break;
        }
        return info;
    }

    public int getPayment() {
        return payment;
    }

    public String getPaymentReal() {
        String info;
        // Points payments are shown as the raw count and are never divided, e.g. payment 500
        // becomes 500 followed by the points suffix.
        if (paytype == 300) {
            info = payment + "积分";
        } else {
            double aDouble = payment * 1.0f / 100;
            // payment is in hundredths unless paid with points; e.g. 1234 becomes 12.34 before
            // being formatted by AppConstants.priceFormat and suffixed with the currency unit.
            info = AppConstants.priceFormat.format(aDouble) + "元";
        }
        // Only handle 200 gets a leading minus, applied after either branch, so an online payment
        // of 1234 shows as a minus sign, the formatted 12.34 and the currency suffix.
        if (handle == 200) {
            info = "-" + info;
        }
        return info;
    }

    public int getPaytype() {
        return paytype;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public void setPaytype(int paytype) {
        this.paytype = paytype;
    }
}
