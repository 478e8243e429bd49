/*
 * Last registration step: it takes the phone number and verification code from the launching
 * intent, collects a nickname and password, and posts all four to the register endpoint.
 * Registration needs the agreement checkbox ticked; if it is not, a privacy dialog appears
 * instead. Agreeing in the dialog only ticks the box, so the user must tap next again to send the
 * request. A reply with a token is saved as the login, headers are refreshed, and the main screen
 * opens. An eye icon switches the password between masked and plain text.
 */
package com.weltario.miaomubao.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.weltario.components.dialog.AlertDialogHelper;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LinkMovementMethodReplacement;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.RichTextBuilder;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class SettingAccountDataActivity extends BaseActivity {
    private EditText etPassword, etNickName;
    private ImageView imShowPassword;
    private Button btnRegisterNext;
    /**
     * Read from intent extras in initBasic and passed unchanged into the register request.
     */
    private String phoneNumber, code;
    private CheckBox btnAgreement;
    /**
     * false means the password field is masked, which matches the field's starting state.
     */
    boolean showPassword = false;


    @Override
    protected int getLayoutId() {
        return R.layout.setting_account_data_activity;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("设置账户资料");
        phoneNumber = getIntent().getStringExtra("INTENT_PHONE_NUMBER");
        code = getIntent().getStringExtra("INTENT_CODE");
        etPassword = findViewById(R.id.et_password);
        etNickName = findViewById(R.id.et_nickname);
        imShowPassword = findViewById(R.id.im_show_password);
        btnAgreement = findViewById(R.id.btn_agreement);
        btnRegisterNext = findViewById(R.id.btn_register_next);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        imShowPassword.setOnClickListener(this);
        btnRegisterNext.setOnClickListener(this);
        findViewById(R.id.tv_agreement).setOnClickListener(this);
        findViewById(R.id.tv_agreement1).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_show_password:
                // Flips state: a visible password is masked again with the show-eye icon, and a
                // masked one is shown as plain text with the hidden-eye icon.
                if (showPassword) {
                    imShowPassword.setImageResource(R.drawable.login_eye_show);
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showPassword = !showPassword;
                } else {
                    imShowPassword.setImageResource(R.drawable.login_eye_hidden);
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showPassword = !showPassword;
                }
                // Changing the transformation method can move the cursor, so the selection is set
                // back to the end of the text.
                etPassword.postInvalidate();
                CharSequence text = etPassword.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
                break;
            // Checks run in order and stop at the first failure. "12345" gets the too-short toast
            // before the nickname is looked at. There is no upper length limit here, and a
            // nickname of only spaces passes isEmpty.
            case R.id.btn_register_next:
                String password = etPassword.getText().toString();
                String nickName = etNickName.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.show(activity, "密码不能为空");
                } else if (password.length() < 6) {
                    ToastUtils.show(activity, "密码不能少于6位");
                } else if (nickName.isEmpty()) {
                    ToastUtils.show(activity, "昵称不能为空");
                } else if (!btnAgreement.isChecked()) {
                    // Shows the dialog instead of registering; the request is not sent from this
                    // tap.
                    showPrivacyDialog(activity); // 弹出隐私政策窗口
                } else {
                    register2(phoneNumber, code, nickName, password);
                }
                break;
            case R.id.tv_agreement:
                // Opens the same user agreement page that the dialog's clickable link opens.
                WebActivity.start(activity, "https://m.app-host.example/app/agreement.html", " ");
                break;
            case R.id.tv_agreement1:
                WebActivity.start(activity, "https://m.app-host.example/app/privacy.html", " ");
                break;
        }
        super.onClick(v);
    }

    /**
     * Handler for the clickable agreement text inside the privacy dialog; its (View, CharSequence)
     * parameters match what appendClickable passes.
     */
    private void openUserAgreement(View view, CharSequence text) {
        WebActivity.start(getBaseContext(), "https://m.app-host.example/app/agreement.html", " ");
    }

    private void openPrivacyPolicy(View view, CharSequence text) {
        WebActivity.start(getBaseContext(), "https://m.app-host.example/app/privacy.html", " ");
    }

    /**
     * Submit ticks the agreement checkbox; both answers close the dialog. Registration still waits
     * for the next tap on the next button.
     */
    private boolean onPrivacyConfirmed(Dialog dialog, View view, boolean confirmed) {
        if (confirmed) { // 同意
            btnAgreement.setChecked(true);
            dialog.dismiss();
        } else {
            dialog.dismiss();
        }
        return true;
    }

    private boolean agreed = false;

    private void showPrivacyDialog(Activity activity) {
        // Colour used for the two clickable document titles in the dialog message.
        int clickableSpanColor = ContextCompat.getColor(activity, R.color.green_g155_main);

        // The message links both documents through clickable spans, and
        // LinkMovementMethodReplacement::forTextView is applied to the message view so those spans
        // can be tapped. The dialog cannot be cancelled by tapping outside it.
        AlertDialogHelper.show(activity,
                new AlertDialogHelper.DialogBuilder()
                        .setTitle("隐私政策")
                        .setMessageRich(false)
                        .setCancelText("取消")
                        .setSubmitText("同意")
                        .setMessageBold(false)
                        .setCancelable2(false)
                        .setMessageCallback(LinkMovementMethodReplacement::forTextView)
                        .setMessage(new RichTextBuilder()
                                .append("为了更好的保障您的合法权益，请阅读并同意")
                                .appendClickable("《用户注册协议》", clickableSpanColor, this::openUserAgreement)
                                .append("和")
                                .appendClickable("《隐私政策》", clickableSpanColor, this::openPrivacyPolicy)
                                .append("。\n\n")
                                .build())
                , this::onPrivacyConfirmed);
    }

    private void register2(final String mobileNum, final String code, final String nickName, final String password) {
        LogUtils.log("start register");
        // Drops any stored token header so the register request goes out without an earlier
        // session's token.
        presenter.removeHeader("X-Miao-Token");
        presenter.post(activity, ApiRequestParams.apiUrl("/register/user"),
                ApiRequestParams.nicknameRegisterParams(mobileNum, code, nickName, password), new EmptyCallback() {
                    // A failed request shows the failure toast so the user gets feedback when the
                    // network call fails.
                    @Override
                    public void onFailure(int statusCode, String responseString) {
                        // Stops if the screen is already gone when the callback arrives.
                        if (activity == null) return;
                        // A reply that names its error has already been shown by the network layer.
                        if (!TextUtils.isEmpty(JsonUtils.getString(JsonUtils.getJSONObject(responseString), "error"))) return;
                        // Reached only when the reply has no error field, for example an empty or
                        // non-JSON body.
                        ToastUtils.show(activity, "注册失败！请稍后再试！");
                    }

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        if (activity == null) return;
                        JSONObject mJObject = JsonUtils.parseObject(responseString);
                        // A body that does not parse as JSON ends here silently, while parsed JSON
                        // without a token shows the failure toast below.
                        if (mJObject == null) return;
                        String token = JsonUtils.getString(mJObject, "token");
                        if (!TextUtils.isEmpty(token)) {
                            HttpClientManager.saveLogin(activity, token, mobileNum);
                            // Rebuilds request headers from the newly saved login so later calls
                            // carry the token.
                            HttpClientManager.refreshHeaders(activity);
                            ToastUtils.show(activity, "注册成功");
                            Intent intent = new Intent(activity, MainActivity.class);
                            startActivity(intent);
                        } else {
                            ToastUtils.show(activity, "注册失败！请稍后再试！");
                        }
                    }
                });
    }
}
