/*
 * First step of closing an account: the continue button opens AccountLogOffVerify only when the
 * agreement box is ticked. Otherwise a notice dialog appears, and its submit button ticks the box
 * so the next tap on continue goes through.
 */
package com.weltario.miaomubao.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.weltario.components.dialog.AlertDialogHelper;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.LinkMovementMethodReplacement;
import com.weltario.miaomubao.utils.RichTextBuilder;

public class AccountLogOff extends BaseActivity {
    private CheckBox agreeCheckBox;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_logoff_account;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("注销帐号");
        agreeCheckBox = (CheckBox) findViewById(R.id.btn_logoff_agree);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        agreeCheckBox.setOnClickListener(this);
        findViewById(R.id.btn_continue).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // When the box is unticked, the click returns after showing the notice and skips
        // super.onClick; a ticked continue tap, like every other click, reaches super.onClick.
        if (v.getId() == R.id.btn_continue) {
            //继续
            if (agreeCheckBox.isChecked()) {
                startActivity(new Intent(activity, AccountLogOffVerify.class));
            } else {
                //未勾选同意时弹出重要提示
                showLogOffNotice(activity);
                return;
            }
        }
        super.onClick(v);
    }

    private void showLogOffNotice(Activity activity) {
        AlertDialogHelper.show(activity,
                new AlertDialogHelper.DialogBuilder()
                        .setTitle("重要提示")
                        .setMessageRich(false)
                        .setCancelText("取消")
                        .setSubmitText("已阅读")
                        .setMessageBold(false)
                        .setCancelable2(false)
                        .setMessageCallback(LinkMovementMethodReplacement::forTextView)
                        .setMessage(new RichTextBuilder()
                                .append("为了更好的保障您的合法权益，请阅读帐号注销重要提示")
                                .build()
                        ), (dialog, which, isSubmit) -> {
                    return handleAgreeChoice(dialog, which, isSubmit);
                });
    }

    /**
     * Both choices dismiss the dialog, and only submit also ticks the box. The method returns true
     * for every choice.
     */
    private boolean handleAgreeChoice(Dialog dialog, View which, boolean isSubmit) {
        if (isSubmit) {
            agreeCheckBox.setChecked(true);
            dialog.dismiss();
        } else {
            dialog.dismiss();
        }
        return true;
    }
}
