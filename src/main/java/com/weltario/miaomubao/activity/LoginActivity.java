/*
 * Runs the login screen, which has three sign-in paths: phone plus password, phone plus SMS code,
 * and WeChat authorization. The two phone paths share one input field and are switched by the
 * passwordMode flag. The WeChat path is driven by event-bus messages instead of clicks. Each path
 * removes the X-Miao-Token header, posts its login request, stores the returned token with
 * HttpClientManager, and then calls fetchUserInfo. fetchUserInfo saves the login again with the
 * server's telephone, binds push to the user id and opens MainActivity. Login clicks are refused
 * until the agreement checkbox is ticked, either directly or through the privacy dialog.
 */
package com.weltario.miaomubao.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.weltario.components.dialog.AlertDialogHelper;
import com.weltario.components.text.CountTextView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.frame.push.PushBindUser;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.GsonUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LinkMovementMethodReplacement;
import com.weltario.miaomubao.utils.RichTextBuilder;
import com.weltario.miaomubao.utils.ToastUtil2;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.wechat.WeChatHelper;
import com.weltario.miaomubao.utils.wx.entities.WXTokenEntity;
import com.weltario.miaomubao.utils.wx.entities.WXUserEntity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private TextView title1View;
    private TextView title2View;
    private TextView verifyModeView;
    private TextView wechatView;

    private EditText usernameEdit;
    private EditText passwordEdit;

    private LinearLayout codeLayout;
    private CountTextView getCodeView;
    private CheckBox agreementCheckBox;

    /**
     * True means password login and false means SMS-code login. Only the tv_yanzheng branch flips
     * it. onClick reads it to choose the empty-field toast and the login method.
     */
    private boolean passwordMode = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Event-bus delivery is switched on here so that the WeChat authorization and user events
        // reach onReceiveEvent.
        setEventBusEnabled(true);
        title1View = findViewById(R.id.tv_title1);
        title2View = findViewById(R.id.tv_title2);
        verifyModeView = findViewById(R.id.tv_yanzheng);
        wechatView = findViewById(R.id.tv_wechat);
        usernameEdit = findViewById(R.id.et_username);
        passwordEdit = findViewById(R.id.et_password);
        codeLayout = findViewById(R.id.ll_code);
        getCodeView = findViewById(R.id.ctv_get_code);
        agreementCheckBox = findViewById(R.id.btn_agreement);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_forget_password).setOnClickListener(this);
        findViewById(R.id.tv_agreement1).setOnClickListener(this);
        findViewById(R.id.tv_agreement).setOnClickListener(this);
        verifyModeView.setOnClickListener(this);
        wechatView.setOnClickListener(this);
        codeLayout.setOnClickListener(this);
        // The countdown view is wired through its own click callback. sendVerifyCode runs when a
        // click arrives in onClick with the ctv_get_code id.
        getCodeView.setClickCallback(this);
        agreementCheckBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.tv_wechat:
                WeChatHelper.sendRequest(activity, WeChatHelper.createAuthRequest());
                break;
            case R.id.tv_forget_password:
                startActivity(new Intent(activity, ForgetPasswordActivity.class));
                break;
            case R.id.tv_agreement1:
                WebActivity.start(activity, "https://m.nursery-market.example/app/privacy.html", " ");
                break;
            case R.id.tv_agreement:
                WebActivity.start(activity, "https://m.nursery-market.example/app/agreement.html", " ");
                break;
            case R.id.ctv_get_code:
                sendVerifyCode();
                break;
            // Both mode branches clear the shared field, so a password typed in one mode is never
            // submitted as a code in the other. INVISIBLE keeps codeLayout's layout space, so the
            // form does not shift when toggling. The flag flips only after the UI has been
            // updated, so each branch tests the mode being left.
            case R.id.tv_yanzheng:
                if (passwordMode) {
                    title1View.setText("验证码登录");
                    title2View.setText("若该手机号未注册，我们将为您自动注册");
                    verifyModeView.setText("密码登录");
                    passwordEdit.setText("");
                    passwordEdit.setHint("请输入验证码");
                    passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    codeLayout.setVisibility(View.VISIBLE);
                } else {
                    title1View.setText("密码登录");
                    title2View.setText("已注册用户可以使用密码登录");
                    verifyModeView.setText("验证码登录");
                    passwordEdit.setText("");
                    passwordEdit.setHint("请输入密码");
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    codeLayout.setVisibility(View.INVISIBLE);
                }
                passwordMode = !passwordMode;
                break;
            // The checks run in order: phone format, then a non-empty second field, then the
            // agreement. Each failed check shows its own prompt and returns early, which also
            // skips super.onClick(v) at the end.
            case R.id.btn_login:
                String phone = usernameEdit.getText().toString();
                if (!ToastUtils.isPhoneNumber(phone)) {
                    ToastUtils.showToast(activity, "手机号格式不正确");
                    return;
                }

                if (TextUtils.isEmpty(passwordEdit.getText())) {
                    ToastUtils.showToast(activity, passwordMode ? "请输入密码" : "请输入验证码");
                    return;
                }

                if (!agreementCheckBox.isChecked()) {
                    // The dialog only ticks the checkbox when accepted. It does not retry the
                    // login, so the user must tap the login button again.
                    showPrivacyDialog(activity);
                    return;
                }

                if (passwordMode) {
                    loginWithPassword();
                } else {
                    loginWithCode();
                }
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    /**
     * Sends an SMS login code after checking only that the number is non-empty and 11 characters
     * long, which is weaker than the isPhoneNumber check used by login.
     */
    private void sendVerifyCode() {
        String phone = usernameEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil2.show2(activity, "手机号不能为空");
            return;
        }
        if (phone.length() != 11) {
            ToastUtil2.show2(activity, "填写正确的手机号");
            return;
        }

        // The countdown starts before the request is sent, so it runs whether onSuccess or
        // onFailure follows. For example, a ten-digit entry stops at the length check with no
        // countdown. An eleven-character entry passes both checks and starts it.
        getCodeView.startCountdown();
        presenter.post(activity, ApiRequestParams.apiUrl("/sms/login/code"), ApiRequestParams.mobileParams(phone), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                ToastUtil2.show2(activity, "验证码发送成功");
            }

            @Override
            public void onFailure(int statusCode, String error) {
                ToastUtil2.show2(activity, "验证码发送失败");
            }
        });
    }

    private void loginWithCode() {
        String phone = usernameEdit.getText().toString();
        String code = passwordEdit.getText().toString();

        // The old token header is removed first, so the login request carries no X-Miao-Token
        // header left from an earlier session.
        presenter.removeHeader("X-Miao-Token");
        presenter.post(activity, ApiRequestParams.apiUrl("/sms/login"), ApiRequestParams.smsLoginParams(phone, code, ""), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                // The callback stops quietly when the inherited activity reference is null, and
                // again when the response does not parse into a JSON object.
                if (activity == null) return;
                JSONObject object = JsonUtils.parseObject(response);
                if (object == null) {
                    return;
                }
                String token = JsonUtils.getString(object,"token");
                // A response without a token does nothing here. Otherwise the login is saved and
                // headers are refreshed before fetchUserInfo, so whatever refreshHeaders sets from
                // the saved login is in place for the /user request.
                if (!TextUtils.isEmpty(token)) {
                    HttpClientManager.saveLogin(activity, token, phone);
                    HttpClientManager.refreshHeaders(activity);
                    fetchUserInfo(token);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                ToastUtils.hideLoading(activity);
            }
        });
    }

    private void loginWithPassword() {
        String phone = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        // When the network is unavailable the method returns before the loading indicator appears,
        // and it shows no toast of its own.
        if (!ToastUtils.isNetworkAvailable(activity)) {
            return;
        }

        // This loading indicator stays up through fetchUserInfo. It is hidden in fetchUserInfo's
        // onSuccess after user data is saved, or in either failure callback.
        ToastUtils.showLoading(activity, "登录中……");
        presenter.removeHeader("X-Miao-Token");
        presenter.post(activity, ApiRequestParams.apiUrl("/login"), ApiRequestParams.mobilePasswordParams(phone, password), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                if (activity == null) return;
                JSONObject object = JsonUtils.parseObject(response);
                if (object == null) {
                    return;
                }
                String token = JsonUtils.getString(object,"token");
                // This mirrors the SMS path. The phone typed by the user is stored first and later
                // replaced by the telephone that /user returns.
                if (!TextUtils.isEmpty(token)) {
                    HttpClientManager.saveLogin(activity, token, phone);
                    HttpClientManager.refreshHeaders(activity);
                    fetchUserInfo(token);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                ToastUtils.hideLoading(activity);
            }
        });
    }

    private void showPrivacyDialog(Activity activity) {
        // The color is resolved once and passed to both clickable spans, so the two agreement
        // links share the same link color.
        int linkColor = ContextCompat.getColor(activity, R.color.green_g155_main);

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
                                .appendClickable("《用户注册协议》", linkColor, (View v, CharSequence text) -> {
                                    openAgreement(v, text);
                                })
                                .append("和").appendClickable("《隐私政策》", linkColor, (View v, CharSequence text) -> {
                                    openPrivacy(v, text);
                                })
                                .append("。\n\n")
                                .build()),
                (Dialog dialog, View v, boolean isButtonOne) -> onPrivacyDialogResult(dialog, v, isButtonOne));
    }

    /**
     *
     * @param v 点击事件View
     */
    private void openAgreement(View v, CharSequence url) {
        // Reached from the 《用户注册协议》 span in the privacy dialog, it opens the same page as the
        // tv_agreement view on the form.
        WebActivity.start(getBaseContext(), "https://m.nursery-market.example/app/agreement.html", " ");
    }

    private void openPrivacy(View v, CharSequence url) {
        // Reached from the 《隐私政策》 span in the privacy dialog, it opens the same page as the
        // tv_agreement1 view on the form.
        WebActivity.start(getBaseContext(), "https://m.nursery-market.example/app/privacy.html", " ");
    }

    /**
     * isButtonOne 为 true 时勾选协议复选框；两种情况都会关闭对话框
     */
    private boolean onPrivacyDialogResult(Dialog dialog, View v, boolean isButtonOne) {
        // Only the submit button ticks the agreement. Cancel closes the dialog and leaves the
        // checkbox as it was.
        if (isButtonOne) {
            agreementCheckBox.setChecked(true);
            dialog.dismiss();
        } else {
            dialog.dismiss();
        }
        return true;
    }

    @Override
    public void onReceiveEvent(EventMessage message) {
        super.onReceiveEvent(message);
        // This check stands apart from the if/else chain below, so an auth event is passed on for
        // an access-token request and is then also tested against the other codes. An auth event
        // is expected to produce a later EVENT_USER_SUCCESS carrying the token and user JSON.
        if (TextUtils.equals("EVENT_AUTH_SUCCESS", message.code)) {
            SendAuth.Resp resp = (SendAuth.Resp) message.getData();
            WeChatHelper.requestAccessToken(resp);
        }

        if (TextUtils.equals("EVENT_WXLOGIN_SUCCESS", message.code)) {
            finish();
        } else if (TextUtils.equals("EVENT_USER_SUCCESS", message.code)) {
            List<String> messageList = (List<String>) message.getData();
            // The empty defaults are what BindPhoneActivity would receive if these were never
            // assigned. In practice the null-entity return below stops the method before that can
            // happen.
            String userInfo = "", token = "";
            WXUserEntity wxUserEntity = null;
            WXTokenEntity wxTokenEntity = null;
            // A list of exactly two entries is read as [token JSON, user JSON]; with any other
            // size, or JSON that does not parse, no login request is sent.
            if (messageList.size() != 0) {
                if (messageList.size() == 2) {
                    token = messageList.get(0);
                    userInfo = messageList.get(1);
                    wxTokenEntity = GsonUtil.fromJson(token, WXTokenEntity.class);
                    wxUserEntity = GsonUtil.fromJson(userInfo, WXUserEntity.class);
                }
            }
            // For example, a one-entry list leaves both entities null and the method returns here.
            // A two-entry list whose second string does not parse into a WXUserEntity also stops
            // here.
            if (wxTokenEntity == null || wxUserEntity == null) {
                return;
            }

            // The local token name is reused as the server token inside onSuccess. These copies
            // keep the raw WeChat JSON strings available to the failure callback.
            String finalUserInfo = userInfo;
            String finalToken = token;
            presenter.removeHeader("X-Miao-Token");
            presenter.post(activity, ApiRequestParams.apiUrl("/weixin/login"), ApiRequestParams.wechatLoginParams(wxTokenEntity.getAccessToken(), wxTokenEntity.getExpiresIn(), wxTokenEntity.getRefreshToken(), wxTokenEntity.getScope(), wxTokenEntity.getOpenId(), wxUserEntity.getNickname(), wxUserEntity.getSex(), wxUserEntity.getProvince(), wxUserEntity.getCity(), wxUserEntity.getCountry(), wxUserEntity.getHeadimgurl(), wxUserEntity.getPrivilege(), wxTokenEntity.getUnionId()), new EmptyCallback() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    if (activity == null) return;
                    JSONObject object = JsonUtils.parseObject(response);
                    if (object == null) {
                        return;
                    }
                    String token = JsonUtils.getString(object,"token");
                    if (!TextUtils.isEmpty(token)) {
                        // WeChat login has no phone number at this point, so an empty one is
                        // stored until fetchUserInfo saves the telephone from the server.
                        HttpClientManager.saveLogin(activity, token, "");
                        HttpClientManager.refreshHeaders(activity);
                        fetchUserInfo(token);
                    }
                }

                @Override
                public void onFailure(int statusCode, String error) {
                    ToastUtils.hideLoading(activity);
                    // Any failure of the WeChat login request, whatever its status code, opens
                    // BindPhoneActivity. It passes the raw user JSON as userInfo and the raw token
                    // JSON as entity, so that screen can finish the login with a phone number.
                    startActivity(new Intent(activity,BindPhoneActivity.class).putExtra("userInfo",finalUserInfo).putExtra("entity",finalToken));
                }
            });
        }
    }

    /**
     * The token is passed in rather than read back, so the login can be saved a second time with
     * the telephone from the user object. For WeChat logins this fills in the phone that was
     * stored as empty.
     */
    private void fetchUserInfo(final String token) {
        presenter.get(activity, ApiRequestParams.apiUrl("/user"), null, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                if (activity == null) return;
                JSONObject object = JsonUtils.parseObject(response);
                if (object == null) {
                    return;
                }
                JSONObject userObject = JsonUtils.getObject(object, "user");
                XUser user = new XUser(userObject);
                HttpClientManager.saveLogin(activity, token, user.getTelephone());
                HttpClientManager.refreshHeaders(activity);
                // Push binding uses the server's user id. It runs after headers are refreshed and
                // before the loading indicator closes and MainActivity opens.
                PushBindUser.getInstance().bind(activity, user.getUserid());
                ToastUtils.hideLoading(activity);
                startMainActivity();
            }

            @Override
            public void onFailure(int statusCode, String error) {
                // On failure the token saved by the login step stays stored. Only the loading
                // indicator is closed and a toast is shown, and the screen stays open.
                ToastUtils.hideLoading(activity);
                ToastUtils.showToast(activity, "获取用户信息失败");
            }
        });
    }

    /**
     * 启动主界面
     */
    private void startMainActivity() {
        startActivity(new Intent(activity, MainActivity.class));
    }

}
