/*
 * Walks the account screens end to end: from the start screen to login, login by SMS code or by
 * password, registration, forgotten password, password change and logout. Views are driven through
 * the ScreenTestBase helpers, and SMS codes are read straight from server. Each outcome is checked
 * twice. First by the next Intent the screen started, then by asking the server, with the token
 * the app saved, who is logged in or whether a password now works. Tests that need an existing or
 * logged-in user set it up with direct server calls, not through the UI.
 */
package com.weltario.miaomubao.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.trade.TradeScreens;
import com.weltario.miaomubao.activity.ForgetPasswordActivity;
import com.weltario.miaomubao.activity.LoginActivity;
import com.weltario.miaomubao.activity.MainActivity;
import com.weltario.miaomubao.activity.RegisterActivity;
import com.weltario.miaomubao.activity.ResetPasswordActivity;
import com.weltario.miaomubao.activity.SetPasswordActivity;
import com.weltario.miaomubao.activity.SettingAccount;
import com.weltario.miaomubao.activity.SettingAccountDataActivity;
import com.weltario.miaomubao.activity.SettingActivity;
import com.weltario.miaomubao.activity.StartActivity;
import com.weltario.miaomubao.activity.VerificationActivity;
import com.weltario.miaomubao.net.MyHTTP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Log in, register, reset a forgotten password, change it, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ScreenTestBase {
    private static final String PHONE = "13800001111";

    /**
     * Follows the start screen's login button, failing if any screen other than LoginActivity
     * starts.
     */
    private LoginActivity loginFromStart() {
        StartActivity start = open(StartActivity.class);
        click(start, R.id.btn_login);
        return next(start, LoginActivity.class);
    }

    @Test
    public void smsCodeLogin_registersTheNumberAndOpensMain() throws Exception {
        LoginActivity login = loginFromStart();
        type(login, R.id.et_username, PHONE);
        // Switches to code mode before asking for a code. In both modes the code is typed into
        // et_password.
        click(login, R.id.tv_yanzheng);
        click(login, R.id.ctv_get_code);
        // The code request is answered asynchronously, so this waits until the server has issued a
        // code for this number.
        waitFor(() -> !server.smsCode(PHONE).isEmpty());
        type(login, R.id.et_password, server.smsCode(PHONE));
        tick(login, R.id.btn_agreement);
        click(login, R.id.btn_login);

        assertEquals(MainActivity.class.getName(), nextIntent(login).getComponent().getClassName());
        // The saved token belongs to PHONE, which shows that the SMS login also created the
        // account.
        assertEquals(PHONE, call(savedToken(), "/user").getAsJsonObject("user").get("telephone").getAsString());
    }

    @Test
    public void passwordLogin_checksPhoneFieldsAgreementAndTheServersAnswer() throws Exception {
        // The user is registered directly on the server, so only the login screen is under test.
        register(PHONE, "secret1", "苗友");
        LoginActivity login = loginFromStart();
        // A seven-digit number fails the format check before the password is looked at.
        type(login, R.id.et_username, "1380000");
        click(login, R.id.btn_login);
        assertEquals("手机号格式不正确", toast());

        type(login, R.id.et_username, PHONE);
        click(login, R.id.btn_login);
        assertEquals("请输入密码", toast());

        type(login, R.id.et_password, "wrong");
        click(login, R.id.btn_login);
        // Phone and password are filled but the agreement is unticked, so a dialog stops the login
        // before any request goes out.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // agreement not ticked: asked first

        tick(login, R.id.btn_agreement);
        click(login, R.id.btn_login);
        // The server rejects "wrong". Its toast arrives only after the reply, so this waits
        // instead of reading toast() at once.
        waitForToast("手机号或密码错误");
        // getNextStartedActivity removes what it returns, so null here means the failed login
        // started nothing.
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        assertEquals(MainActivity.class.getName(), nextIntent(login).getComponent().getClassName());
        assertEquals("苗友", call(savedToken(), "/user").getAsJsonObject("user").get("nickname").getAsString());
    }

    @Test
    public void loginForm_toCodeModeAndBack_masksThePasswordAgain() {
        LoginActivity login = loginFromStart();
        click(login, R.id.tv_yanzheng);   // 验证码登录
        // The second click switches back to password mode.
        click(login, R.id.tv_yanzheng);   // back to 密码登录
        type(login, R.id.et_password, "secret1");
        EditText password = login.findViewById(R.id.et_password);
        // Both the hint and the masking come back on returning to password mode.
        assertEquals("请输入密码", password.getHint().toString());
        assertTrue("the password shows in clear", password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void register_codeThenNicknameAndPassword_logsTheNewUserIn() throws Exception {
        StartActivity start = open(StartActivity.class);
        click(start, R.id.btn_register);
        RegisterActivity register = next(start, RegisterActivity.class);
        type(register, R.id.et_phone, PHONE);
        tick(register, R.id.btn_agreement);
        click(register, R.id.btn_next);
        VerificationActivity verify = next(register, VerificationActivity.class);

        click(verify, R.id.btn_submit);
        assertEquals("验证码不能为空", toast());
        // Picks a code that surely differs from the issued one: if the server sent 000000 the test
        // types 111111, otherwise it types 000000.
        type(verify, R.id.et_vCode, "000000".equals(server.smsCode(PHONE)) ? "111111" : "000000");
        click(verify, R.id.btn_submit);
        waitForToast("验证码有误");
        type(verify, R.id.et_vCode, server.smsCode(PHONE));
        click(verify, R.id.btn_submit);
        SettingAccountDataActivity data = next(verify, SettingAccountDataActivity.class);

        type(data, R.id.et_nickname, "新苗友");
        type(data, R.id.et_password, "secret2");
        tick(data, R.id.btn_agreement);
        click(data, R.id.btn_register_next);
        assertEquals(MainActivity.class.getName(), nextIntent(data).getComponent().getClassName());
        assertEquals("新苗友", call(savedToken(), "/user").getAsJsonObject("user").get("nickname").getAsString());
        // Logs in by phone and password directly, proving the password chosen on this screen is
        // the one the server stores.
        assertTrue(call(null, "/login", "moblie", PHONE, "passwd", "secret2").has("token"));
    }

    @Test
    public void forgottenPassword_codeThenNewPassword_logsIn() throws Exception {
        register(PHONE, "secret1", "苗友");
        LoginActivity login = loginFromStart();
        click(login, R.id.tv_forget_password);
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        type(forget, R.id.et_phone, PHONE);
        click(forget, R.id.btn_next);
        VerificationActivity verify = next(forget, VerificationActivity.class);
        type(verify, R.id.et_vCode, server.smsCode(PHONE));
        click(verify, R.id.btn_submit);
        SetPasswordActivity set = next(verify, SetPasswordActivity.class);

        type(set, R.id.et_password, "newpass1");
        type(set, R.id.et_replay_password, "newpass2");
        click(set, R.id.btn_submit);
        // The mismatch is caught on the device, so the toast is already there without waiting.
        assertEquals("两次输入的密码不一致", toast());
        type(set, R.id.et_replay_password, "newpass1");
        click(set, R.id.btn_submit);
        assertEquals(MainActivity.class.getName(), nextIntent(set).getComponent().getClassName());
        assertTrue(call(null, "/login", "moblie", PHONE, "passwd", "newpass1").has("token"));
    }

    @Test
    public void settings_changePasswordThenLogOut() throws Exception {
        // Starts already logged in, skipping the login screen.
        loggedInAs(register(PHONE, "secret1", "苗友"), PHONE);
        SettingActivity settings = open(SettingActivity.class);
        click(settings, R.id.ll_account);
        SettingAccount account = next(settings, SettingAccount.class);
        click(account, R.id.ll_account_safe);
        ResetPasswordActivity reset = next(account, ResetPasswordActivity.class);
        type(reset, R.id.et_old_password, "wrong1");
        type(reset, R.id.et_password1, "secret9");
        type(reset, R.id.et_password2, "secret9");
        click(reset, R.id.btn_submit);
        // The server refuses the wrong old password, and its toast comes back asynchronously.
        waitForToast("重置密码失败！请稍后再试");
        type(reset, R.id.et_old_password, "secret1");
        click(reset, R.id.btn_submit);
        // The screen finishes only after a successful reply, so the success toast is read only
        // after that.
        waitFor(reset::isFinishing);
        assertEquals("修改密码成功！", toast());
        assertTrue(call(null, "/login", "moblie", PHONE, "passwd", "secret9").has("token"));

        // settings was opened before the reset screen and is still live, so logout is started from
        // it.
        TradeScreens.tap(settings.findViewById(R.id.btn_logout));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted before looking for the next screen.
        idle();
        Intent next = nextIntent(settings);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // savedToken also returns "" when the key is missing, so this passes whether the token was
        // blanked or removed.
        assertEquals("", savedToken());
        assertFalse(app.getSharedPreferences("XUser", 0).contains("userid"));
        assertNull(MyHTTP.getHttpCompat().getHeader("X-Miao-Token")); // later requests go out without the old token
    }
}
