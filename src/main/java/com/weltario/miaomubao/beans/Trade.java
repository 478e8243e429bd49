/*
 * Represents one transaction record read from JSON and turns its numeric codes into display text.
 * The JSON constructor fills all six fields through JsonUtils. getHandleStr and getPayTypeStr map
 * the handle and paytype codes to labels. getPaymentReal formats the amount, showing points for
 * paytype 300 and yuan for any other paytype, with a leading minus when handle is 200.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

/**
 * 交易流水
 */
public class Trade {

    private String business;
    private String create_time;
    private int handle;
    private int id;
    private int payment;
    private int paytype;

    public Trade() {
    }

    public Trade(JSONObject json) {
        setId(JsonUtils.getInt(json,"id"));
        setPaytype(JsonUtils.getInt(json,"paytype"));
        setPayment(JsonUtils.getInt(json,"payment"));
        setHandle(JsonUtils.getInt(json,"handle"));
        setBusiness(JsonUtils.getString(json,"business"));
        setCreate_time(JsonUtils.getString(json,"create_time"));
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

    /**
     * Handle codes 100, 200 and 300 get specific recharge, trade and refund labels. Any other code
     * keeps the generic success label instead of an empty string.
     */
    public String getHandleStr() {
        String str = "成功";
        switch (handle) {
            case 100:
                str = "充值成功";
                break;
            case 200:
                str = "交易成功";
                break;
            case 300:
                str = "退款成功";
                break;
        }
        return str;
    }

    public int getId() {
        return id;
    }

    /**
     * Any paytype other than 100, 200, 300 or 400 yields an empty string.
     */
    public String getPayTypeStr(){
        String str = "";
        switch (paytype) {
            case 100:
                str = "现金";
                break;
            case 200:
                str = "在线支付";
                break;
            case 300:
                str = "积分支付";
                break;
            case 400:
                str = "抵用券支付";
                break;
        }
        return str;
    }

    public int getPayment() {
        return payment;
    }

    /**
     * payment holds hundredths of a yuan unless paytype is 300. For paytype 200 and payment 1250,
     * pricef is 12.5, which is formatted by AppConstants.priceFormat and suffixed with yuan, and
     * handle 200 then prefixes "-". For paytype 300 and payment 80 the result is 80 with the
     * points suffix.
     */
    public String getPaymentReal(){
        String realpay;
        if (paytype == 300) {
            realpay = payment + "积分";
        } else {
            // Multiplying by 1f forces floating-point division, so 1250 gives 12.5 rather than the
            // integer 12.
            double pricef = payment * 1f / 100;
            realpay = AppConstants.priceFormat.format(pricef) + "元";
        }
        return handle == 200 ? "-" + realpay : realpay;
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
