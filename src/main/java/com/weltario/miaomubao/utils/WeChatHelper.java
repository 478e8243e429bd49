/*
 * Wraps the WeChat open SDK in one eagerly created instance whose API handle and context are
 * static. init must run first: it creates and registers the API once and keeps the context for
 * later messages. Callers then use buildPayReq to turn a server response into a payment request,
 * or shareWebpage to build a share message, and both kinds of request go through sendRequest.
 * sendRequest uses the api field directly, so it requires init to have run.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WeChatHelper {
    private WeChatHelper() {
    }

    private static final WeChatHelper instance = new WeChatHelper();
    private static IWXAPI api;

    public synchronized static WeChatHelper getInstance() {
        return instance;
    }

    private static Context appContext;

    /**
     * Only the first call with a null api takes effect; later calls, even with a different
     * context, change nothing.
     */
    public void init(Context context) {
        if (api == null) {
            appContext = context;
            api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
            api.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    /**
     * Each of the seven payment fields is copied from the "data" object of the parsed response,
     * e.g. data.prepayid into prepayId.
     */
    public PayReq buildPayReq(String responseJson) {
        JSONObject json = JsonUtils.parse(responseJson);
        PayReq request = new PayReq();
        request.appId = JsonUtils.getString(JsonUtils.getObject(json, "data"), "appid");
        request.partnerId = JsonUtils.getString(JsonUtils.getObject(json, "data"), "partnerid");
        request.prepayId = JsonUtils.getString(JsonUtils.getObject(json, "data"), "prepayid");
        request.nonceStr = JsonUtils.getString(JsonUtils.getObject(json, "data"), "noncestr");
        request.timeStamp = JsonUtils.getString(JsonUtils.getObject(json, "data"), "timestamp");
        request.packageValue = JsonUtils.getString(JsonUtils.getObject(json, "data"), "package");
        request.sign = JsonUtils.getString(JsonUtils.getObject(json, "data"), "sign");
        return request;
    }

    public boolean sendRequest(BaseReq req) {
        boolean flag = false;
        // When WeChat is not installed, a toast is shown and false is returned; otherwise the
        // result of the SDK's sendReq is returned.
        if (api.isWXAppInstalled()) {
            flag = api.sendReq(req);
        } else {
            ToastUtils.show(appContext, "您没有安装微信");
        }
        return flag;
    }

    /**
     * 分享网页到微信
     *
     * @param webpageUrl  网页链接
     * @param title       标题
     * @param description 描述
     * @param thumb       缩率图
     * @param scene       0: 微信好友会话 1: 微信朋友圈
     */
    public void shareWebpage(@NonNull String webpageUrl, String title, String description, Bitmap thumb, int scene) {
        LogUtils.log("-------------   " + webpageUrl + "  " + title + "  " + description + "  " + thumb + "  " + scene);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with the current time in milliseconds as its transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Only 0 selects a chat session; any other value, such as 1 or 2, shares to the timeline.
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        sendRequest(req);
    }
}
