/*
 * Receives payment results from WeChat. The launching intent is passed to an IWXAPI, and when a
 * type 5 response arrives its errCode is sent as the RESULT_CODE extra of an app broadcast. The
 * activity then finishes.
 */
package com.weltario.miaomubao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltario.miaomubao.utils.LogUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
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
        LogUtils.log("wx----------   " + baseResp.openId + "    " + baseResp.transaction);
        // 5: 支付结果
        if (baseResp.getType() == 5) {
            Intent intent = new Intent("com.weltario.miaomubao.activity$WXPayBroadCastReceiver");
            // Only the raw errCode is forwarded, so receivers must read it themselves; for
            // example, ERR_OK means success.
            intent.putExtra("RESULT_CODE", baseResp.errCode);
            sendBroadcast(intent);
        }
        finish();
    }
}
