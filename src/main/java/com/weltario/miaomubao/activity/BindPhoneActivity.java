/*
 * Finishes a WeChat login by binding a phone number to it. onCreate reads the WeChat user and
 * token JSON from intent extras into two entity fields. The code button checks the number, starts
 * its countdown and requests an SMS code. The login button posts the phone, the code and a JSON
 * string built from both entities to the SMS login endpoint. A response that carries a token is
 * saved as the login, the headers are refreshed, MainActivity is opened and an EventBus success
 * event is posted.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.text.CountTextView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.GsonUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtil2;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.wx.entities.WXTokenEntity;
import com.weltario.miaomubao.utils.wx.entities.WXUserEntity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *登录绑定手机号
 */

public class BindPhoneActivity extends BaseActivity {

    private ImageView closeIcon;
    private TextView titleView;
    private EditText phoneEdit, codeEdit;
    private Button loginButton;
    private CountTextView getCodeButton;

    private WXUserEntity wxUserInfo = null;
    private WXTokenEntity wxTokenInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Both extras are JSON strings; if an extra is missing or empty, its entity field stays
        // null.
        String userInfo = getIntent().getStringExtra("userInfo");
        String entity = getIntent().getStringExtra("entity");

        if (!TextUtils.isEmpty(userInfo)) {
            wxUserInfo = GsonUtil.fromJson(userInfo, WXUserEntity.class);
        }
        if (!TextUtils.isEmpty(entity)) {
            wxTokenInfo = GsonUtil.fromJson(entity, WXTokenEntity.class);
        }
        // Both entities are parsed before super.onCreate, so the fields are already set during any
        // setup the superclass runs.
        super.onCreate(savedInstanceState);

    }

    private void bindViews() {
        closeIcon = (ImageView) findViewById(R.id.iv_x);
        titleView = (TextView) findViewById(R.id.tv_title1);
        phoneEdit = (EditText) findViewById(R.id.et_username);
        codeEdit = (EditText) findViewById(R.id.et_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        getCodeButton = (CountTextView) findViewById(R.id.ctv_get_code);
        getCodeButton.setClickCallback(this);
        loginButton.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
    }

    //校验手机号后发送验证码
    private void validatePhoneAndSendCode() {
        //验证手机号
        String phoneNumber = phoneEdit.getText().toString();
        // Only emptiness and an exact length of 11 characters are checked, not the characters
        // themselves; a 10-digit entry stops here with a toast and sends no request.
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil2.show2(activity, "手机号不能为空");
            return;
        }
        if (phoneNumber.length() != 11) {
            ToastUtil2.show2(activity, "填写正确的手机号");
            return;
        }
        // The countdown starts before the request is sent, so it runs whether or not the SMS
        // request succeeds.
        getCodeButton.startCountdown();
        requestSmsCode();
    }

    private void goToMain() {
        Intent intent = new Intent(activity, MainActivity.class);
        startActivity(intent);
        finish();
    }

    //手机号验证码登录，并附带微信信息
    private void loginWithPhone() {
        // Builds {"type":"weixin","data":{...}}; if a JSONException is thrown, it is only printed
        // and the partly built object is still sent.
        JSONObject wxobj = new JSONObject();
        try {
            JSONObject obj = new JSONObject();
            // Both wxUserInfo and wxTokenInfo are dereferenced here, so login expects both intent
            // extras to have been supplied.
            obj.put("unionid", wxUserInfo.getUnionid());
            obj.put("openid", wxUserInfo.getOpenid());
            obj.put("nickname", wxUserInfo.getNickname());
            obj.put("headimgurl", wxUserInfo.getHeadimgurl());
            // scope is the only value taken from the token entity; every other value comes from
            // the user entity.
            obj.put("scope", wxTokenInfo.getScope());
            obj.put("sex", wxUserInfo.getSex());
            obj.put("province", wxUserInfo.getProvince());
            obj.put("city", wxUserInfo.getCity());
            obj.put("country", wxUserInfo.getCountry());

            wxobj.put("type", "weixin");
            wxobj.put("data", obj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("jsMain", "==" + wxobj);
        // The login request goes out without the previous session token; refreshHeaders is called
        // only after the new token has been saved.
        presenter.removeHeader("X-Miao-Token");
        // String.valueOf turns the WeChat object into its JSON text, so it travels as one string
        // parameter beside the phone and the code.
        presenter.post(activity, ApiRequestParams.apiUrl("/sms/login"), ApiRequestParams.smsLoginParams(phoneEdit.getText().toString(),
                codeEdit.getText().toString(),
                String.valueOf(wxobj)),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        // The callback can arrive after the screen is gone, so it returns early
                        // when the activity reference is null.
                        if (activity == null) {
                            return;
                        }

                        JSONObject json = JsonUtils.parseObject(responseString);
                        if (json == null) {
                            return;
                        }

                        String token = JsonUtils.getString(json, "token");
                        // A response without a token changes nothing on screen.
                        if (!TextUtils.isEmpty(token)) {
                            HttpClientManager.saveLogin(activity, token, phoneEdit.getText().toString());
                            HttpClientManager.refreshHeaders(activity);
                            ToastUtils.hideLoading(activity);
                            // goToMain finishes this activity, and the success event is posted
                            // after that.
                            goToMain();
                            //EventBus通知微信登录成功
                            EventMessage<String> animationEvent = new EventMessage<>("EVENT_WXLOGIN_SUCCESS");
                            EventBus.getDefault().post(animationEvent);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseString) {
                        ToastUtils.hideLoading(activity);
                    }
                });
    }

    private void requestSmsCode() {
        presenter.post(activity, ApiRequestParams.apiUrl("/sms/login/code"),
                ApiRequestParams.mobileParams(phoneEdit.getText().toString()),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        ToastUtil2.show2(activity, "验证码发送成功");
                    }

                    // A failure is silent, and the countdown started earlier keeps running.
                    @Override
                    public void onFailure(int statusCode, String responseString) {
                    }
                });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The code button reports clicks through setClickCallback, which is why it reaches
        // this same handler.
        if (id == R.id.ctv_get_code) {//获取验证码
            validatePhoneAndSendCode();

        } else if (id == R.id.btn_login) {//手机号验证码登录
            loginWithPhone();

        } else if (id == R.id.iv_x) {
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_band_phone;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        bindViews();
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {

    }
}
