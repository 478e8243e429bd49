/*
 * Verification-code screen shared by registration and password recovery; the mode depends on
 * whether a password extra was passed in. With a password, submitting the code registers the
 * account, and a returned token stores the login and opens MainActivity. Without one, the code is
 * checked against the recovery endpoint, and an OK reply opens SetPasswordActivity with the phone
 * and code. Two Handler countdowns, one for SMS resend and one for the voice code, tick once a
 * second and gate resendCode, which restarts the matching countdown after a successful send.
 */
package com.weltario.miaomubao.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

/**
 * 注册及【忘记密码】的验证码页面
 */
public class IdentifyingCodeActivity extends BaseActivity {
    private String phoneNumber;
    private String password;

    private EditText codeInput;
    private TextView phoneText, resendText, voiceCallText;
    private Button submitButton;

    /**
     * The chained assignment gives both countdowns AppConstants.cacheSeconds. While either is
     * above 0, the matching resend is refused.
     */
    private int resendCountdown, voiceCountdown = resendCountdown = AppConstants.cacheSeconds;
    private Dialog voiceDialog = null;

    /**
     * Each message takes one second off and shows the time left on the resend text. It then posts
     * another message a second later until the count reaches 0, when the text is re-enabled. The
     * message's what value is never read.
     */
    private Handler resendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Decrements before checking. If cacheSeconds were 60, the first message would show
            // "59s后重发", and the loop would stop after 59 more ticks.
            resendCountdown--;
            if (resendCountdown > 0) {
                resendText.setText(resendCountdown + "s后重发");
                resendText.setEnabled(false);
                sendEmptyMessageDelayed(1, 1000);
            } else {
                resendText.setText("重发验证码");
                resendText.setEnabled(true);
            }
        }
    };

    /**
     * Same countdown for the voice-code link, but it only toggles whether the link is enabled and
     * shows no time. While it is disabled, the voice dialog can't be opened.
     */
    private Handler voiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            voiceCountdown--;
            if (voiceCountdown > 0) {
                voiceCallText.setEnabled(false);
                sendEmptyMessageDelayed(2, 1000);
            } else {
                voiceCallText.setEnabled(true);
            }
        }
    };

    private void verifyCode(final String code) {
        String url = ApiRequestParams.apiUrl("/forgotpassword/code");
        HttpRequest.RequestParams params = ApiRequestParams.mobileCodeParams(phoneNumber, code);

        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject jsonObject = JsonUtils.parseObject(content);
                String message = JsonUtils.getString(jsonObject, "message");
                // A reply without a message string is treated as a wrong code, like the null-safe
                // checks in the other callbacks.
                if ("OK".equals(message)) {
                    // The code is passed on with the phone number for the next screen to use.
                    startActivity(new Intent(activity, SetPasswordActivity.class)
                            .putExtra("INTENT_PHONE_NUMBER", phoneNumber)
                            .putExtra("INTENT_CODE", code));
                } else {
                    ToastUtils.show(activity, "验证码有误，请重新输入");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    /**
     * @param mobile     电话号码
     * @param actionType actionType= 1 短信重发，actionType=2 语音验证码服务
     */
    private void resendCode(String mobile, final int actionType) {

        // Refuses while that kind's countdown is running and tells the user how many seconds are
        // left. As a result, a handler chain is only restarted after the previous one has reached
        // 0, so ticks never double up.
        if (actionType == 1 && resendCountdown > 0) {
            ToastUtils.show(activity, resendCountdown + "s后可以重新获取验证码");
            return;
        } else if (actionType == 2 && voiceCountdown > 0) {
            ToastUtils.show(activity, voiceCountdown + "s后可以重新获取验证码");
            return;
        }

        String url = ApiRequestParams.apiUrl("/mobile/activation/resend");
        HttpRequest.RequestParams params = ApiRequestParams.mobileActionParams(mobile, actionType);

        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null)
                    return;

                JSONObject jsonObject = JsonUtils.parseObject(content);
                if (jsonObject == null)
                    return;

                String message = JsonUtils.getString(jsonObject, "message");

                if ("OK".equals(message)) {
                    ToastUtils.show(activity, "验证码发送成功");
                    // Resets only the countdown for the kind just sent and starts its handler
                    // immediately.
                    if (actionType == 2) {
                        voiceCountdown = AppConstants.cacheSeconds;
                        voiceHandler.sendEmptyMessage(2);
                    } else {
                        resendCountdown = AppConstants.cacheSeconds;
                        resendHandler.sendEmptyMessage(1);
                    }
                } else {
                    ToastUtils.show(activity, "发送验证码失败！请稍后再试！");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    private void showVoiceDialog() {
        // Built once and reused on later clicks.
        if (voiceDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("提示").setMessage("当你接收不到验证码时，可使用语音验证码。").setNegativeButton("取消", null);
            // Goes through resendCode's countdown check, just like the SMS resend.
            builder.setPositiveButton("接听", (dialog, which) -> resendCode(phoneNumber, 2));
            voiceDialog = builder.create();
        }
        voiceDialog.show();
    }

    private void registerUser(final String phone, String code, String password) {
        LogUtils.debug("start register");
        // Drops the token header, so the registration request goes out without any earlier login's
        // token.
        presenter.removeHeader("X-Miao-Token");
        String url = ApiRequestParams.apiUrl("/register/user");
        HttpRequest.RequestParams params = ApiRequestParams.registerParams(phone, code, null, password);

        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null)
                    return;

                JSONObject jsonObject = JsonUtils.parseObject(content);
                if (jsonObject == null)
                    return;

                String token = JsonUtils.getString(jsonObject, "token");

                // A non-empty token is the only success signal. It is saved with the phone number
                // and the headers are rebuilt before MainActivity opens, so later requests carry
                // it.
                if (!TextUtils.isEmpty(token)) {
                    HttpClientManager.saveLogin(activity, token, phone);
                    HttpClientManager.refreshHeaders(activity);
                    ToastUtils.show(activity, "注册成功");
                    Intent main = new Intent(activity, MainActivity.class);
                    startActivity(main);
                } else {
                    ToastUtils.show(activity, "注册失败！请稍后再试！");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_resetCode:     //重发验证码
                resendCode(phoneNumber, 1);
                break;

            case R.id.btn_submit:       //提交
                String code = codeInput.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.show(activity, "验证码不能为空");
                    return;
                }
                // A password from the previous screen means registration; without one, the code is
                // for password recovery.
                if (!TextUtils.isEmpty(password)) {
                    registerUser(phoneNumber, code, password);
                } else {
                    verifyCode(code);
                }
                break;

            case R.id.tv_cannotReceiveCode:     //接收不到验证码
                showVoiceDialog();
                break;

            default:
                // Other view ids fall through to BaseActivity's click handling.
                super.onClick(view);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_identifying_code;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("输入验证码");

        phoneNumber = getIntent().getStringExtra("INTENT_PHONE_NUMBER");
        // Null when the caller passed no password, which selects the recovery flow in onClick.
        password = getIntent().getStringExtra("INTENT_PASSWORD");

        codeInput = findViewById(R.id.et_vCode);
        resendText = findViewById(R.id.tv_resetCode);
        submitButton = findViewById(R.id.btn_submit);
        phoneText = findViewById(R.id.tv_phone);
        voiceCallText = findViewById(R.id.tv_cannotReceiveCode);

    }

    @Override
    protected void initListener() {
        phoneText.setText(phoneNumber);

        // Starts both countdowns as soon as the screen is set up, so both resend options begin
        // locked.
        resendHandler.sendEmptyMessage(1);
        voiceHandler.sendEmptyMessage(1);
    }

    @Override
    protected void initData() {
        resendText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        voiceCallText.setOnClickListener(this);
    }
}
