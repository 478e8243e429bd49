/*
 * Collects a phone number, asks the server to send a registration verification code, and then
 * opens VerificationActivity carrying that number. Sending is blocked until the agreement box is
 * ticked. Tapping next without it shows a policy dialog whose accept button ticks the box, after
 * which next must be tapped again. The agreement and privacy pages can be opened from two text
 * views or from the links inside the dialog.
 */
package com.weltario.miaomubao.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.weltario.components.dialog.AlertDialogHelper;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LinkMovementMethodReplacement;
import com.weltario.miaomubao.utils.RichTextBuilder;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    private EditText phoneEdit;
    private CheckBox agreementCheckBox;
    private Button nextButton;

    private boolean agreed = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("账户注册");
        phoneEdit = findViewById(R.id.et_phone);
        agreementCheckBox = findViewById(R.id.btn_agreement);
        nextButton = findViewById(R.id.btn_next);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {
        // The next button and both agreement texts are handled in onClick.
        nextButton.setOnClickListener(this);

        findViewById(R.id.tv_agreement).setOnClickListener(this);
        findViewById(R.id.tv_agreement1).setOnClickListener(this);
    }

    /**
     * Checks run in order: agreement ticked, phone non-empty, then phone format. The first failure
     * shows the policy dialog or a toast and stops.
     */
    private void requestVerificationCode() {
        if (!agreementCheckBox.isChecked()) {
            showPrivacyDialog(activity);
            return;
        }

        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(activity, "请输入手机号");
            return;
        }
        if (!ToastUtils.isPhoneNumber(phone)) {
            ToastUtils.showToast(activity, "手机号格式不正确");
            return;
        }

        ToastUtils.showToast(activity, "验证码发送中");
        // Disabled while the request is in flight so repeated taps don't send more codes. It is
        // re-enabled on failure, on an unparseable response, and after any parsed response.
        nextButton.setEnabled(false);
        presenter.post(activity, ApiRequestParams.apiUrl("/register")
                , ApiRequestParams.mobileOnlyParams(phone)
                , new EmptyCallback() {
                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        nextButton.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(int statusCode, String responseJson) {
                        // When the activity reference is gone, the callback returns without
                        // touching the views, which leaves the button disabled.
                        if (activity == null) return;

                        JSONObject json = JsonUtils.parseObject(responseJson);
                        if (json == null) {
                            // If the response cannot be parsed, the button is enabled again.
                            nextButton.setEnabled(true);
                            return;
                        }
                        String message = JsonUtils.getString(json, "message");
                        // Only a message of exactly "OK" counts as sent; any other message shows a
                        // failure toast. The phone number passed on is read from the field again
                        // when the response arrives, so it is whatever the field holds at that
                        // moment.
                        if ("OK".equals(message)) {
                            ToastUtils.showToast(activity, "验证码发送成功");
                            Intent intent = new Intent(activity, VerificationActivity.class);
                            intent.putExtra("INTENT_PHONE_NUMBER"
                                    , phoneEdit.getText().toString());
                            startActivity(intent);
                        } else {
                            ToastUtils.showToast(activity, "发送验证码失败！请稍后再试");
                        }

                        // Re-enabled after either outcome so the user can request again, for
                        // example after coming back from the verification screen.
                        nextButton.setEnabled(true);
                    }
                });
    }

    /**
     * Link handler for the agreement phrase in the dialog. The widget and word arguments are not
     * used, and a single space is passed as the third argument.
     */
    private void openAgreement(View widget, CharSequence word) {
        WebActivity.start(getBaseContext(), "https://m.app.example/app/agreement.html"
                , " ");
    }

    private void openPrivacyPolicy(View widget, CharSequence word) {
        WebActivity.start(getBaseContext(), "https://m.app.example/app/privacy.html"
                , " ");
    }

    /**
     * Both buttons close the dialog, but only accept ticks the checkbox. No request is sent until
     * next is tapped again, and the method always returns true.
     */
    private boolean onPolicyDialogResult(Dialog dialog, View v,
                                         boolean isSure) {
        if (isSure) {
            // mark the agreement as accepted
            agreementCheckBox.setChecked(true);
            dialog.dismiss();
        } else {
            dialog.dismiss();
        }
        return true;
    }

    /**
     * Shows a dialog with cancel and accept buttons and a rich-text message. The message view gets
     * LinkMovementMethodReplacement, and the two highlighted phrases route to openAgreement and
     * openPrivacyPolicy.
     */
    private void showPrivacyDialog(Activity activity) {
        // Highlight colour shared by both clickable phrases.
        int highlightColor = ContextCompat.getColor(activity, R.color.green_g155_main);
        AlertDialogHelper.show(activity
                , new AlertDialogHelper.DialogBuilder()
                        .setTitle("隐私政策")
                        .setMessageRich(false)
                        .setCancelText("取消")
                        .setSubmitText("同意")
                        .setMessageBold(false)
                        .setCancelable2(false)
                        .setMessageCallback(textView -> LinkMovementMethodReplacement.forTextView(textView))
                        .setMessage(new RichTextBuilder()
                                .append("为了更好的保障您的合法权益，请阅读并同意")
                                .appendClickable("《用户注册协议》", highlightColor, (widget, word) ->
                                        openAgreement(widget, word))
                                .append("和")
                                .appendClickable("《隐私政策》", highlightColor, (widget, word) ->
                                        openPrivacyPolicy(widget, word))
                                .append("。\n\n")
                                .build())
                , (dialog, view, btnSure) ->
                        onPolicyDialogResult(dialog, view, btnSure));
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first. The two agreement texts open the same pages as
        // the dialog links.
        super.onClick(view);
        switch (view.getId()){
            case R.id.tv_agreement:{
                WebActivity.start(activity, "https://m.app.example/app/agreement.html"
                        , " ");
            }
            break;

            case R.id.tv_agreement1:{
                WebActivity.start(activity, "https://m.app.example/app/privacy.html"
                        , " ");
            }
            break;

            case R.id.btn_next:{
                requestVerificationCode();
            }
            break;

        }
    }
}
