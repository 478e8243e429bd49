/*
 * Receives the results that WeChat returns to the app and turns them into feedback. onCreate
 * passes the launching intent to an IWXAPI, which dispatches it to onReq or onResp. A successful
 * type 1 result is posted on EventBus as EVENT_AUTH_SUCCESS, and type 2 results show a toast.
 * Every response finishes the activity. On Android O and later, translucent or floating windows
 * skip orientation changes.
 */
package com.weltario.miaomubao.wxapi;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.utils.ActivityUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ActivityUtils.isTranslucentOrFloating(this)) {
            ActivityUtils.fixOrientation(this);
        }
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(this.getIntent(), this);
        LogUtils.log("wx----------   " + "start");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        LogUtils.log("wx----------   " + baseReq.openId + "    " + baseReq.transaction);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        LogUtils.log("wx----------   " + baseResp.openId + "    " + baseResp.transaction + "    " + baseResp.errStr);
        // Error codes other than these three match no case, so they give no feedback, but the
        // activity still finishes.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 用户拒绝授权
                if (baseResp.getType() == 1) {
                    ToastUtils.show(this, "授权拒绝");
                } else if (baseResp.getType() == 2) {
                    ToastUtils.show(this, "分享拒绝");
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //用户取消
                if (baseResp.getType() == 1) {
                    ToastUtils.show(this, "授权取消");
                } else if (baseResp.getType() == 2) {
                    ToastUtils.show(this, "分享取消");
                }
                break;
            case BaseResp.ErrCode.ERR_OK:
                //用户同意
                if (baseResp.getType() == 1) {
                    //用户同意
                    EventMessage<BaseResp> eventMessage = new EventMessage<>("EVENT_AUTH_SUCCESS"
                            , baseResp);
                    EventBus.getDefault().post(eventMessage);
                } else if (baseResp.getType() == 2) {
                    ToastUtils.show(this, "分享成功");
                }
                break;
        }
        // Runs after every branch, including unhandled codes, because the activity exists only to
        // relay one response.
        finish();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // For a translucent or floating window on O and later, the empty branch swallows the call,
        // so no orientation is ever requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ActivityUtils.isTranslucentOrFloating(this)) {
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }
}
