/*
 * First step of a password reset. It takes a phone number, checks its format locally, and asks the
 * server to send a verification code. On an "OK" reply it opens VerificationActivity with the
 * phone number and a "forget" marker. The next button is the only click source registered. It
 * stays disabled while a request is pending and is re-enabled when a reply arrives, unless the
 * activity reference is already null.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {

    private EditText phoneInput;
    private Button nextButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("验证手机");

        phoneInput = (EditText) findViewById(R.id.et_phone);
        nextButton = (Button) findViewById(R.id.btn_next);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {
        // The activity itself is the click listener, and onClick dispatches by view id.
        nextButton.setOnClickListener(this);
    }

    /**
     * 向服务器请求发送验证码
     *
     * @param phone 请求验证码接口参数：手机号
     */
    private void requestVerifyCode(final String phone) {
        ToastUtils.show(activity, "验证码发送中");
        // Disabling the button blocks repeated taps from sending several code requests while one
        // is still pending.
        nextButton.setEnabled(false);
        presenter.post(activity,
                ApiRequestParams.apiUrl("/forgotpassword"),
                ApiRequestParams.mobileOnlyParams(phone),
                new EmptyCallback() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // Stops any screen updates once the activity reference is gone. On this
                        // path the button is left disabled.
                        if (activity == null) {
                            return;
                        }
                        JSONObject jsonObject = JsonUtils.parseObject(response);
                        // On an unparsable reply this re-enables the button and returns early.
                        if (jsonObject == null) {
                            nextButton.setEnabled(true);
                            return;
                        }
                        String message = JsonUtils.getString(jsonObject, "message");
                        // Only the exact message "OK" counts as success. Any other message,
                        // including a missing one, shows the failure toast but still re-enables
                        // the button below.
                        if ("OK".equals(message)) {
                            ToastUtils.show(activity, "验证码发送成功");
                            Intent intent = new Intent(activity, VerificationActivity.class);
                            intent.putExtra("INTENT_PHONE_NUMBER", phone);
                            intent.putExtra("INTENT_FORGET_NUMBER", "forget");
                            startActivity(intent);
                        } else {
                            ToastUtils.show(activity, "发送验证码失败！请稍后再试！");
                        }
                        nextButton.setEnabled(true);
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        nextButton.setEnabled(true);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                String phone = phoneInput.getText().toString();
                // The format check runs before any network call. An invalid number only shows a
                // toast and returns, so super.onClick is skipped in that case.
                if (!ToastUtils.isPhoneNumber(phone)) {
                    ToastUtils.show(activity, "手机号格式不正确");
                    return;
                }
                requestVerifyCode(phone);
                break;
            default:
                break;
        }

        // Reached for other view ids and after a request has started, so the base class also sees
        // the click.
        super.onClick(v);
    }
}
