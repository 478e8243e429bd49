/*
 * The string is parsed once, in the constructor; the getters only return the parts found, and a
 * part missing from the string stays null.
 */
package com.weltario.miaomubao.pay.alipay;

import android.text.TextUtils;

/**
 * 支付宝支付结果：PayTask.pay 返回的字符串形如
 * resultStatus={9000};memo={...};result={...}，按分号拆开，取花括号里的值。
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) return;
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            } else if (part.startsWith("memo")) {
                memo = valueOf(part, "memo");
            }
        }
    }

    private String valueOf(String content, String key) {
        String prefix = key + "={";
        // lastIndexOf keeps inner braces: "memo={a{b}}" gives "a{b}", and a part without the
        // braces gives "".
        int end = content.lastIndexOf("}");
        if (!content.startsWith(prefix) || end < prefix.length()) return "";
        return content.substring(prefix.length(), end);
    }

    /** 9000 成功，8000 处理中，4000 失败，6001 用户取消，6002 网络出错 */
    public String getResultStatus() {
        return resultStatus == null ? "" : resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return memo;
    }
}
