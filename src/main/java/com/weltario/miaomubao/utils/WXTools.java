/*
 * Wraps one WeChat SDK handle kept in static fields: init creates and registers it once, then
 * shareTo and sendReq send through it, and sendPayReq turns a payment JSON reply into a PayReq for
 * sendReq. init must run before any send, since wxApi stays null until then. The context given to
 * init is also the one used for the not-installed toast.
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

public class WXTools {
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final WXTools tools = new WXTools();
    private static IWXAPI wxApi;
    private static Context context;

    private WXTools() {
    }

    /**
     * The instance is created eagerly, so this synchronized getter only returns it.
     */
    public static synchronized WXTools getInstance() {
        return tools;
    }

    public void init(Context context1) {
        // Only the first call creates and registers the handle; later calls keep the first context
        // and ignore theirs.
        if (wxApi == null) {
            context = context1;
            wxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID);
            wxApi.registerApp(WX_APP_ID);
        }
    }


    public void shareTo(@NonNull String url,
                 String title, String content,
                 Bitmap thumb, int scene) {
        LogUtils.d("-------------   " + url + "  " + title + "  " + content + "  " + thumb + "  " + scene);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // 0 stays 0 (WXSceneSession, a chat) and every other value becomes 1 (WXSceneTimeline).
        req.scene = scene == 0 ? 0 : 1;
        sendReq(req);
    }

    public PayReq sendPayReq(String value) {
        // Every field is read from the "data" object of the response; a missing key gives whatever
        // JsonUtils returns for it.
        JSONObject json = JsonUtils.getJSONObject(value);
        // The PayReq is only built and returned here, not sent; the caller passes it to sendReq.
        PayReq payReq = new PayReq();
        payReq.appId = JsonUtils.getString(
                JsonUtils.getJSONObject(json, "data"),
                "appid");
        payReq.partnerId = JsonUtils.getString(
                JsonUtils.getJSONObject(json, "data"),
                "partnerid");
        payReq.prepayId = JsonUtils.getString(
                JsonUtils.getJSONObject(json, "data"),
                "prepayid");
        payReq.nonceStr = JsonUtils.getString(
                JsonUtils.getJSONObject(json, "data"),
                "noncestr");
        payReq.timeStamp = JsonUtils.getString(
                JsonUtils.getJSONObject(json, "data"),
                "timestamp");
        payReq.packageValue = JsonUtils.getString(
                JsonUtils.getJSONObject(json, "data"),
                "package");
        payReq.sign = JsonUtils.getString(
                JsonUtils.getJSONObject(json, "data"),
                "sign");

        return payReq;
    }

    public boolean sendReq(BaseReq baseReq) {
        boolean b;
        // When WeChat is not installed nothing is sent; the method returns false and shows a
        // toast.
        if (wxApi.isWXAppInstalled()) {
            b = wxApi.sendReq(baseReq);
        } else {
            b = false;
            ToastUtils.showTextToast(context, "您还没有安装微信APP！");
        }
        return b;
    }
}
