/*
 * Shows a code-entry screen for a phone number passed in the intent. It sends the typed code to
 * the forgot-password check or the registration check, depending on a second intent extra, and
 * moves on to the next screen with the phone and code when the server answers message "OK". Two
 * Handlers run one-second countdowns that lock the SMS resend link and the "can't receive code"
 * link. resendCode reads those same counters to refuse early requests and, after a successful
 * send, resets a counter and restarts its handler. The voice-code path goes through a lazily built
 * dialog that calls resendCode with type 2.
 */
package com.weltario.miaomubao.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class VerificationActivity extends BaseActivity {
    private EditText codeInput;
    private TextView resendView;
    private Button submitButton;
    private TextView phoneView;
    private TextView noCodeView;
    private String phoneNumber;
    /**
     * Seconds left before an SMS resend is allowed; resendCode refuses type 1 while this is above
     * zero.
     */
    private int countdown;
    /**
     * Both counters start at AppConstants.cacheSeconds, so the two countdowns begin in step when
     * initListener posts their first messages.
     */
    private int noCodeCountdown = countdown = AppConstants.cacheSeconds;
    private Dialog dialog = null;

    /**
     * Each message lowers countdown first and then shows it, so with a cacheSeconds of 60 the
     * first label reads "59s后重发". It re-posts itself every 1000 ms until the counter reaches 0,
     * then re-enables the link and stops, leaving the loop idle until resendCode restarts it. The
     * message's what value is never read.
     */
    private Handler resendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            countdown--;
            if (countdown > 0) {
                resendView.setText(countdown + "s后重发");
                resendView.setEnabled(false);
                sendEmptyMessageDelayed(1, 1000);
            } else {
                resendView.setText("重发验证码");
                resendView.setEnabled(true);
            }
        }
    };

    /**
     * Same one-second loop as resendHandler but for the voice-code link: it only toggles the
     * enabled state and sets no text, so the link stays unclickable until noCodeCountdown reaches
     * 0.
     */
    private Handler voiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            --noCodeCountdown;
            if (noCodeCountdown > 0) {
                noCodeView.setEnabled(false);
                sendEmptyMessageDelayed(2, 1000);
            } else {
                noCodeView.setEnabled(true);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_verification_code;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("输入验证码");
        phoneNumber = getIntent().getStringExtra("INTENT_PHONE_NUMBER");
        codeInput = (EditText) findViewById(R.id.et_vCode);
        resendView = (TextView) findViewById(R.id.tv_resetCode);
        submitButton = (Button) findViewById(R.id.btn_submit);
        phoneView = (TextView) findViewById(R.id.tv_phone);
        noCodeView = (TextView) findViewById(R.id.tv_cannotReceiveCode);
    }

    @Override
    protected void initListener() {
        phoneView.setText(phoneNumber);
        // Posting once without delay starts both countdown loops; without these calls the counters
        // would stay at their start values and resendCode would keep refusing requests.
        resendHandler.sendEmptyMessage(1);
        voiceHandler.sendEmptyMessage(1);
    }

    @Override
    protected void initData() {
        resendView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        noCodeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The extra is read on every click; only the exact value "forget" routes submission to the
        // forgot-password check, and any other value, including null, goes to registration.
        String identify = getIntent().getStringExtra("INTENT_FORGET_NUMBER");
        switch (v.getId()) {
            case R.id.btn_submit:
                String code = codeInput.getText().toString();
                // An empty field is stopped here with a toast, so no request is sent.
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.show(activity, "验证码不能为空");
                    break;
                }
                if ("forget".equals(identify)) {
                    submitForgotCode(code);
                } else {
                    submitRegisterCode(code);
                }
                break;

            case R.id.tv_resetCode:
                resendCode(phoneNumber, 1);
                break;

            case R.id.tv_cannotReceiveCode:
                showVoiceCodeDialog();
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 忘记密码-提交验证码
     *
     * @param code 验证码
     */
    private void submitForgotCode(final String code) {
        // Sends phone and code by PUT; only a response whose message field equals "OK" opens
        // SetPasswordActivity, carrying the same phone and code forward so the next step can reuse
        // them. A failed request gives the user no feedback.
        String url = ApiRequestParams.apiUrl("/forgotpassword/code");
        HttpRequest.RequestParams params = ApiRequestParams.mobileCodeParams(phoneNumber, code);
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String content) {
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject jObj = JsonUtils.parseObject(content);
                String result = JsonUtils.getString(jObj, "message");
                if ("OK".equals(result)) {
                    startActivity(new Intent(activity, SetPasswordActivity.class)
                            .putExtra("INTENT_PHONE_NUMBER", phoneNumber)
                            .putExtra("INTENT_CODE", code));
                } else {
                    ToastUtils.show(activity, "验证码有误，请重新输入");
                }
            }
        });
    }

    /**
     * 提交注册时的验证码
     *
     * @param code 验证码
     */
    private void submitRegisterCode(final String code) {
        // Same flow as submitForgotCode but against the registration endpoint, leading to
        // SettingAccountDataActivity on "OK".
        String url = ApiRequestParams.apiUrl("/register/code");
        HttpRequest.RequestParams params = ApiRequestParams.mobileCodeParams(phoneNumber, code);
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String content) {
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject jObj = JsonUtils.parseObject(content);
                String result = JsonUtils.getString(jObj, "message");
                if ("OK".equals(result)) {
                    startActivity(new Intent(activity, SettingAccountDataActivity.class)
                            .putExtra("INTENT_PHONE_NUMBER", phoneNumber)
                            .putExtra("INTENT_CODE", code));
                } else {
                    ToastUtils.show(activity, "验证码有误，请重新输入");
                }
            }
        });
    }

    /**
     * 重发验证码或语音验证码
     *
     * @param number 手机号码
     * @param type   重发验证码的类型:1短信重发、2语音验证码
     */
    private void resendCode(final String number, final int type) {
        // Each type is gated by its own counter, so a voice request is still possible while the
        // SMS countdown runs, and the reverse. Example: tapping resend with countdown at 12 only
        // shows the toast "12s后可以重新获取验证码".
        if (type == 1 && countdown > 0) {
            ToastUtils.show(activity, countdown + "s后可以重新获取验证码");
            return;
        } else if (type == 2 && noCodeCountdown > 0) {
            ToastUtils.show(activity, noCodeCountdown + "s后可以重新获取验证码");
            return;
        }
        String url = ApiRequestParams.apiUrl("/mobile/activation/resend");
        HttpRequest.RequestParams params = ApiRequestParams.mobileActionParams(number, type);
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String content) {
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                // A callback arriving with no activity or with an unparsable body changes nothing.
                if (activity == null) return;
                JSONObject jObj = JsonUtils.parseObject(content);
                if (jObj == null) return;
                String result = JsonUtils.getString(jObj, "message");
                if ("OK".equals(result)) {
                    ToastUtils.show(activity, "验证码发送成功");
                    // Resetting the counter to cacheSeconds and posting one message restarts the
                    // matching loop, which locks that link again for the next countdown.
                    if (type == 2) {
                        noCodeCountdown = AppConstants.cacheSeconds;
                        voiceHandler.sendEmptyMessage(2);
                    } else {
                        countdown = AppConstants.cacheSeconds;
                        resendHandler.sendEmptyMessage(1);
                    }
                } else {
                    ToastUtils.show(activity, "发送验证码失败！请稍后再试！");
                }
            }
        });
    }

    /**
     * 提示使用语音验证码
     */
    private void showVoiceCodeDialog() {
        // The dialog is built once and reused on later taps; its positive button asks for a voice
        // code, which still passes through resendCode's noCodeCountdown check.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("提示")
                    .setMessage("当你接收不到验证码时，可使用语音验证码。")
                    .setNegativeButton("取消", null);
            builder.setPositiveButton("接听", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resendCode(phoneNumber, 2);
                }
            });
            dialog = builder.create();
        }

        dialog.show();
    }

}
