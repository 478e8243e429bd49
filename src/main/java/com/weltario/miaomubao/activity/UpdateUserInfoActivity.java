/*
 * Edits one field of the signed-in user's profile, chosen by the integer extra "modify_what",
 * which also indexes titles for the screen title and input hint. initBasic loads the cached XUser
 * and XUserInfo from shared preferences, then loadValues copies their fields into local strings
 * and pre-fills the input. The title-bar save action validates the text, and submitUpdate posts it
 * together with the other cached fields of the same record. On an "OK" reply the callback writes
 * the value back into the cached objects, saves them, sets result code 311 and closes the screen.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.models.XUserInfo;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import org.json.JSONObject;

public class UpdateUserInfoActivity extends BaseActivity implements TitleClickListener {
    private LinearLayout userLayout;
    private EditText input;
    /**
     * Start as empty objects and are filled in place by SharedPrefsUtil.loadObject in initBasic;
     * the same instances are saved back after a successful update.
     */
    private XUser user = new XUser();
    private XUserInfo userInfo = new XUserInfo();
    /**
     * Indexed by modifyWhat; positions match the switch cases in loadValues, submitUpdate and
     * onSuccess, e.g. index 4 is the telephone number.
     */
    private String[] titles = {"昵称", "个性签名", "企业名称", "姓名", "联系电话", "地区", "详细地址", "邮箱地址"};
    /**
     * Snapshot of the cached profile taken by loadValues; submitUpdate resends these unchanged
     * values next to the edited one.
     */
    private String avatar;
    private String cover;
    private String nickname;
    private String enterprise;
    private String familyName;
    private String telephone;
    private String province;
    private String city;
    private String district;
    private String address;
    private String mail;
    private String signature;
    /**
     * Sent with every /user/info/update request and increased locally by one after each successful
     * one.
     */
    private Integer version;

    /**
     * Index of the edited field, read from the "modify_what" extra; it is 0 (nickname) when the
     * extra is absent.
     */
    private int modifyWhat = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_update_userinfo;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // The rightmost title text acts as the save action; its clicks reach onDuTitleClicked
        // because this activity is passed as the TitleClickListener.
        DuTitleNormal dtn = DuTitleNormal.create(this, this).setRightestText("保存");


        input = (EditText) findViewById(R.id.et_update);
        userLayout = (LinearLayout) findViewById(R.id.ll_update_user_lay);
        setSetting1("保存", 0);

        setLeftMenu("取消", 0);
        //接受dowhat
        Intent it = getIntent();
        modifyWhat = it.getIntExtra("modify_what", 0);
        // 设置标题和输入框的标题
        dtn.setTitleText("编辑" + titles[modifyWhat]);
        dtn.setLeftText("取消");
        input.setHint("请输入" + titles[modifyWhat]);

        System.out.print("我的dowhat" + modifyWhat);

        // Both objects must be loaded before loadValues, which reads them through their getters.
        SharedPrefsUtil.loadObject(activity, user);
        SharedPrefsUtil.loadObject(activity, userInfo);

        loadValues();


    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {


    }

    /**
     * Copies every cached field into the local strings, whichever field is being edited, so
     * submitUpdate can resend the untouched ones, then shows the current value of the edited
     * field.
     */
    private void loadValues() {
        avatar = user.getAvatar();
        cover = user.getCover();
        signature = user.getSignature();

        nickname = user.getNickname();
        enterprise = user.getEnterprise();

        version = userInfo.getVersion();
        telephone = userInfo.getTelephone();
        familyName = userInfo.getFamily_name();
        province = userInfo.getProvince();
        city = userInfo.getCity();
        district = userInfo.getDistrict();

        mail = userInfo.getEmail();
        address = userInfo.getAddress();

        LogUtils.debug("------------------  version: " + version);

        // Index 4 also switches to a phone keyboard; an index without a case leaves the input
        // empty.
        switch (modifyWhat) {
            case 0:
                input.setText(nickname);
                break;
            case 1:
                input.setText(signature);
                break;
            case 2:
                input.setText(enterprise);
                break;
            case 3:
                input.setText(familyName);
                break;
            case 4:
                input.setInputType(InputType.TYPE_CLASS_PHONE);// 电话号码键盘
                input.setText(telephone);
                break;
            case 6:
                input.setText(address);
                break;

            case 7:
                input.setText(mail);
                break;
        }
    }


    @Override // 保存按钮
    public void onDuTitleClicked(View v) {
        // Stops without a request when the validation helper reports the input invalid; the
        // field's title is handed to it.
        if (ToastUtils.isInputInvalid(activity, input, titles[modifyWhat], 2))
            return;
        submitUpdate(input.getText().toString());
    }

    /**
     * Builds the endpoint and parameters from modifyWhat, shows a loading indicator and sends the
     * request through the presenter; value is final so the callback can store it after the reply.
     */
    private void submitUpdate(final String value) {

        ToastUtils.showLoading(activity, "修改中");

        //url和参数
        String url = ApiRequestParams.buildUrl("");
        HttpRequest.RequestParams params = HttpClientManager.newRequest();

        // Cases 0 and 1 go to /user/update with nickname, signature, cover and avatar; cases 2 to
        // 7 go to /user/info/update with the full info record plus version. In each case value
        // takes the edited field's slot and the rest come from loadValues, e.g. modifyWhat 6 sends
        // address=value alongside the cached telephone.
        switch (modifyWhat) {
            case 0:
                url += "/user/update";
                params.put("nickname", value);
                params.put("signature", signature);
                params.put("cover", cover);
                params.put("avatar", avatar);
                break;
            case 1:
                url += "/user/update";
                params.put("signature", value);
                params.put("nickname", nickname);
                params.put("cover", cover);
                params.put("avatar", avatar);
                break;
            case 2:
                url += "/user/info/update";
                params.put("nickname", nickname);
                params.put("version", version );
                params.put("enterprise", value);
                params.put("family_name", familyName);
                params.put("telephone", telephone);
                params.put("district", district);
                params.put("address", address);
                params.put("mail", mail);
                params.put("city", city);
                params.put("province", province);
                break;
            case 3:
                url += "/user/info/update";
                params.put("nickname", nickname);
                params.put("version", version);
                params.put("enterprise", enterprise);
                params.put("family_name", value);
                params.put("telephone", telephone);
                params.put("district", district);
                params.put("address", address);
                params.put("mail", mail);
                params.put("city", city);
                params.put("province", province);
                break;
            case 4:
                url += "/user/info/update";
                params.put("nickname", nickname);
                params.put("version", version);
                params.put("enterprise", enterprise);
                params.put("family_name", familyName);
                params.put("telephone", value);
                params.put("district", district);
                params.put("address", address);
                params.put("mail", mail);
                params.put("city", city);
                params.put("province", province);
                break;
            case 6:
                url += "/user/info/update";
                params.put("nickname", nickname);
                params.put("version", version);
                params.put("enterprise", enterprise);
                params.put("family_name", familyName);
                params.put("telephone", telephone);
                params.put("district", district);
                params.put("address", value);
                params.put("mail", mail);
                params.put("city", city);
                params.put("province", province);
                break;
            case 7:
                url += "/user/info/update";
                params.put("nickname", nickname);
                params.put("version", version);
                params.put("enterprise", enterprise);
                params.put("family_name", familyName);
                params.put("telephone", telephone);
                params.put("district", district);
                params.put("address", address);
                params.put("mail", value);
                params.put("city", city);
                params.put("province", province);
                break;

        }


        LogUtils.debug(params.toString());

        //向服务器请求
        presenter.request(
                activity,
                url,
                params,
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        // The reply can arrive after the screen has gone; without an activity
                        // there is nothing to show or save.
                        if (activity == null)
                            return;
                        JSONObject data = JsonUtils.parseObject(content);

                        if (data == null)
                            return;
                        // Success is judged by the body's message being exactly "OK", not by the
                        // HTTP status code.
                        if ("OK".equals(JsonUtils.getString(data, "message"))) {
                            ToastUtils.showToast(activity, "修改成功！");
                            //更新全局数据
                            switch (modifyWhat) {
                                case 0:
                                    user.setNickname(value);
                                    break;
                                case 1:
                                    user.setSignature(value);
                                    break;
                                case 2:
                                    user.setEnterprise(value);
                                    break;
                                case 3:
                                    userInfo.setFamily_name(value);
                                    break;
                                case 4:
                                    userInfo.setTelephone(value);
                                    break;
                                case 6:
                                    userInfo.setAddress(value);
                                    break;
                                case 7:
                                    userInfo.setEmail(value);
                                    break;

                            }
                            // 资料类字段修改后版本号加一
                            if(modifyWhat > 1 ){
                                int newVersion = userInfo.getVersion();
                                userInfo.setVersion(newVersion+1);
                            }

                            // Persisting both objects lets later screens read the edited value
                            // from shared preferences.
                            SharedPrefsUtil.saveObject(activity, user);
                            SharedPrefsUtil.saveObject(activity, userInfo);
                            // Reports result code 311 to the starting activity before closing.
                            setResult(311);
                            finish();


                        } else
                            ToastUtils.showToast(activity, "修改失败！请稍候重试");
                        // Runs after finish() as well, so the loading indicator is dismissed on
                        // both the "OK" and the failed-message paths.
                        ToastUtils.dismissLoading(activity);

                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        // A network failure only hides the loading indicator; no toast is shown
                        // and the screen stays open.
                        ToastUtils.dismissLoading(activity);
                    }


                }
        );
    }
}
