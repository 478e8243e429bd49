/*
 * Lets the user change their password. onClick checks the three fields in order, and when every
 * check passes, resetPassword posts the old and new values to "/user/passwd" while a loading
 * indicator shows. A reply whose "message" is "OK" sets result 333 and closes the screen, while
 * any other reply or a request failure shows a failure toast and leaves the form open.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {

    private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    /**
     * Shows the loading indicator, which the success and failure callbacks both dismiss.
     */
    private void resetPassword(String oldPass, String newPass) {
        ToastUtils.showLoading(activity, "提交中……");
        LogUtils.debug("start reset");
        presenter.post(activity, ApiRequestParams.apiUrl("/user/passwd"),
                ApiRequestParams.passwordChangeParams(oldPass, newPass),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int id, String content) {
                        // Stops early when the activity reference is gone or the body doesn't
                        // parse as JSON.
                        if (activity == null) return;
                        JSONObject json = JsonUtils.parseObject(content);
                        if (json == null) return;
                        if ("OK".equals(JsonUtils.getString(json, "message"))) {
                            ToastUtils.showToast(activity, "修改密码成功！");
                            // Result code 333 is returned to the caller before the screen closes.
                            setResult(333);
                            finish();
                        } else {
                            ToastUtils.showToast(activity, "修改密码失败！请稍候重试");
                        }
                        ToastUtils.dismissLoading(activity);
                    }

                    @Override
                    public void onFailure(int id, String content) {
                        ToastUtils.showToast(activity, "重置密码失败！请稍后再试");
                        ToastUtils.dismissLoading(activity);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                // Checks run in order: old password non-empty, new password passing isInputInvalid
                // with the label and 6, confirmation non-empty, then both entries equal. The first
                // failure shows a toast and returns, so super.onClick is skipped.
                if (TextUtils.isEmpty(oldPasswordEdit.getText())) {
                    ToastUtils.showToast(activity, "原密码不能为空！");
                    return;
                }
                if (ToastUtils.isInputInvalid(activity, newPasswordEdit, "新密码", 6)) {
                    return;
                }
                if (TextUtils.isEmpty(confirmPasswordEdit.getText())) {
                    ToastUtils.showToast(activity, "请确认新密码！");
                    return;
                }
                // TextUtils.equals compares the two entries by content.
                if (!TextUtils.equals(newPasswordEdit.getText(), confirmPasswordEdit.getText())) {
                    ToastUtils.showToast(activity, "两次输入的密码不一致！");
                    return;
                }
                resetPassword(oldPasswordEdit.getText().toString(), newPasswordEdit.getText().toString());
                break;
        }
        super.onClick(view);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("修改密码");

        oldPasswordEdit = (EditText) findViewById(R.id.et_old_password);
        newPasswordEdit = (EditText) findViewById(R.id.et_password1);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_password2);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }
}
