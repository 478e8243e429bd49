/*
 * Exercises WeChat login with no WeChat app installed. It covers the missing-app toast and a
 * cancelled authorisation in WXEntryActivity. It also covers the EventBus message that carries
 * WeChat's token and profile JSON to the login screen. The first such message leads to
 * BindPhoneActivity. Once a phone is bound by SMS code, the same message on a fresh login screen
 * goes straight to MainActivity as that phone's user.
 */
package com.weltario.miaomubao.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.BindPhoneActivity;
import com.weltario.miaomubao.activity.LoginActivity;
import com.weltario.miaomubao.activity.MainActivity;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.wxapi.WXEntryActivity;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WeChat log-in with no WeChat app here; an unbound WeChat identity binds a phone, then logs in by itself. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest extends ScreenTestBase {
    private static final String PHONE = "13700003333";
    /**
     * The token reply and the USER profile share openid o1 and unionid un1, so both messages
     * describe one identity.
     */
    private static final String TOKEN = "{\"access_token\":\"at1\",\"expires_in\":7200,\"refresh_token\":\"rt1\","
            + "\"openid\":\"o1\",\"scope\":\"snsapi_userinfo\",\"unionid\":\"un1\"}";
    /**
     * The nickname here is what the new account is expected to take.
     */
    private static final String USER = "{\"openid\":\"o1\",\"nickname\":\"微信苗友\",\"sex\":1,\"province\":\"浙江\","
            + "\"city\":\"杭州\",\"country\":\"CN\",\"headimgurl\":\"\",\"privilege\":[],\"unionid\":\"un1\"}";

    @Test
    public void noWeChatApp_cancelledAuth_thenBindAPhoneAndLogInAgainByWeChat() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.tv_wechat);
        // Robolectric has no WeChat app, so the toast appears at once.
        assertEquals("您还没有安装微信APP！", toast());

        WXEntryActivity entry = open(WXEntryActivity.class);
        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // Calls the callback directly with the SDK's user-cancel code.
        entry.onResp(cancelled);
        assertEquals("授权取消", toast());
        assertTrue(entry.isFinishing());

        // WeChat's token and profile, as WeChatHelper hands them on: not bound yet, so a phone is asked for
        EventBus.getDefault().post(new EventMessage<>("EVENT_USER_SUCCESS", Arrays.asList(TOKEN, USER)));
        // The bind screen is started by login, the screen that was open when the message was
        // posted.
        BindPhoneActivity bind = next(login, BindPhoneActivity.class);
        type(bind, R.id.et_username, PHONE);
        click(bind, R.id.ctv_get_code);
        waitFor(() -> !server.smsCode(PHONE).isEmpty());
        type(bind, R.id.et_password, server.smsCode(PHONE));
        click(bind, R.id.btn_login);
        assertEquals(MainActivity.class.getName(), nextIntent(bind).getComponent().getClassName());
        // The nickname from USER became the account's nickname.
        assertEquals("微信苗友", call(savedToken(), "/user").getAsJsonObject("user").get("nickname").getAsString());

        LoginActivity again = open(LoginActivity.class);
        EventBus.getDefault().post(new EventMessage<>("EVENT_USER_SUCCESS", Arrays.asList(TOKEN, USER)));
        // The identity is now bound, so no bind screen comes before MainActivity.
        Intent main = nextIntent(again);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(PHONE, call(savedToken(), "/user").getAsJsonObject("user").get("telephone").getAsString());
    }
}
