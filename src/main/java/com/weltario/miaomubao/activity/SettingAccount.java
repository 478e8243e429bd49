/*
 * Account and security settings screen with two rows. One row opens the password reset screen
 * directly. The other opens a confirmation dialog that cannot be cancelled by tapping outside it,
 * and only the dialog's submit choice opens the account log-off request screen. Row taps reach
 * onClick, and the dialog's answer comes back through onLogOffConfirmed.
 */
package com.weltario.miaomubao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weltario.components.dialog.AlertDialogHelper;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.LinkMovementMethodReplacement;
import com.weltario.miaomubao.utils.RichTextBuilder;

public class SettingAccount extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_account;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("帐号与安全");
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // Both rows send taps to this activity's onClick, which tells them apart by view id.
        findViewById(R.id.ll_account_safe).setOnClickListener(this);
        findViewById(R.id.ll_account_logoff).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_account_safe://找回密码
                startActivity(new Intent(activity, ResetPasswordActivity.class));
                break;
            case R.id.ll_account_logoff://注销账号
                showLogOffDialog();
                break;
        }
        // Runs the base class click handling after the row-specific action, for every view id.
        super.onClick(v);
    }

    /**
     * Callback for the log-off dialog. confirmed is true for the submit button, and only then does
     * the log-off screen open. The dialog is dismissed on either answer.
     */
    private boolean onLogOffConfirmed(Dialog dialog, View view, boolean confirmed) {
        if (confirmed) {  // 跳转到注销申请页面
            startActivity(new Intent(activity, AccountLogOff.class));
            dialog.dismiss();
        } else {
            dialog.dismiss();
        }
        return true;
    }

    /**
     * The message is built as rich text, and LinkMovementMethodReplacement::forTextView is applied
     * to the message view. Cancel text, submit text and title are set here; the answer goes to
     * onLogOffConfirmed.
     */
    public void showLogOffDialog() {
        AlertDialogHelper.show(activity,
                new AlertDialogHelper.DialogBuilder()
                        .setTitle("确定注销帐号")
                        .setMessageRich(false)
                        .setCancelText("取消")
                        .setSubmitText("继续操作")
                        .setMessageBold(false)
                        .setCancelable2(false)
                        .setMessageCallback(LinkMovementMethodReplacement::forTextView)
                        .setMessage(new RichTextBuilder()
                                .append("提交注销帐号申请为不可逆操作，注销流程复杂，建议联系客服咨询后再操作。").build())
                , this::onLogOffConfirmed);
    }

}
