/*
 * Finishes the forgot-password flow: it takes the phone number and verification code passed in by
 * the launching intent, checks the two typed passwords when submit is tapped, and posts number,
 * code and new password to the reset endpoint. A reply carrying a token is saved as the login,
 * request headers are refreshed, and the main screen opens. initBasic must have filled the fields
 * before onClick can use them.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class SetPasswordActivity extends BaseActivity {
    private EditText etPassword, etRepeatPassword;
    private String phoneNumber, code;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_password;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("修改密码");
        // getStringExtra returns null when the extra is absent, and that null would be sent as is
        // in the reset request.
        phoneNumber = getIntent().getStringExtra("INTENT_PHONE_NUMBER");
        code = getIntent().getStringExtra("INTENT_CODE");
        etPassword = findViewById(R.id.et_password);
        etRepeatPassword = findViewById(R.id.et_replay_password);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // Routes submit taps to this activity's onClick.
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_submit) {
            String password = etPassword.getText().toString();
            String rePwd = etRepeatPassword.getText().toString();
            // Checks run in order, so the first failure wins: "abcdef" against "abcdeg" gets the
            // mismatch toast, and "abc" twice passes the first two checks but fails the 6 to 32
            // inclusive length check.
            if (TextUtils.isEmpty(password) || TextUtils.isEmpty(rePwd)) {
                ToastUtils.show(activity, "密码不能为空");
            } else if (!password.equals(rePwd)) {
                ToastUtils.show(activity, "两次输入的密码不一致");
            } else if (password.length() < 6 || password.length() > 32) {
                ToastUtils.show(activity, "密码长度最少6位，最多32位");
            } else {
                resetPassword(phoneNumber, code, password);
            }
        }
    }

    private void resetPassword(final String mobileNum, final String code, final String password) {
        LogUtils.log("start reset");
        // Drops any stored token header so the reset request goes out without the old session's
        // token.
        presenter.removeHeader("X-Miao-Token");
        presenter.post(activity, ApiRequestParams.apiUrl("/forgotpassword/reset"),
                ApiRequestParams.mobileCodePasswordParams(mobileNum, code, password), new EmptyCallback() {
                    @Override
                    public void onFailure(int statusCode, String responseString) {
                        ToastUtils.show(activity, "重置密码失败！请稍后再试");
                        ToastUtils.dismissLoading(activity);
                    }

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        // The callback can arrive after the screen is gone, so it stops when there
                        // is no activity to show results on.
                        if (activity == null) return;
                        JSONObject mJObject = JsonUtils.parseObject(responseString);
                        if (mJObject == null) return;
                        String token = JsonUtils.getString(mJObject, "token");
                        // A reply that parses but has no token shows nothing and stays on this
                        // screen.
                        if (!TextUtils.isEmpty(token)) {
                            HttpClientManager.saveLogin(activity, token, mobileNum);
                            // Refreshing after saveLogin lets later requests carry the new token.
                            HttpClientManager.refreshHeaders(activity);
                            ToastUtils.show(activity, "修改密码成功");
                            Intent intent = new Intent(activity, MainActivity.class);
                            startActivity(intent);
                        }
                    }
                });
    }
}
