/*
 * Shows and edits the signed-in account's profile, split into a base user record (nickname,
 * signature, avatar, certification flags) and an extended record (enterprise, full name, phone,
 * region, address, email, version). Setup binds the views and pickers, draws whatever is cached in
 * shared preferences, then fetches "/user" and, only once that succeeds, "/user/info"; each
 * response is saved to shared preferences and the views are redrawn from there. Most text fields
 * are edited in UpdateUserInfoActivity, chosen by a "modify_what" code. Avatar and region are
 * changed on this screen through PopupPicker and SingleCityPicker, posted directly, and followed
 * by a local version bump. onResume and a 311 activity result both reload the user.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltario.components.SingleCityPicker;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.XUserInfo;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.PopupPicker;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class UserInfosActivity extends BaseActivity implements
        PopupPicker.PickerCallback, SingleCityPicker.CityPickListener {

    private LinearLayout wholeLayout;
    private RoundedImageView avatarView;
    private TextView nicknameView;
    private TextView signView;
    private TextView fullNameView;
    private TextView enterpriseView;
    private TextView phoneView;
    private TextView regionView;
    private TextView localeView;
    private TextView addressView;
    private TextView emailView;
    /**
     * Both records start as empty objects so that refreshViews can run before any response
     * arrives. loadUser and loadUserInfo replace them with objects parsed from the server.
     */
    private XUser user = new XUser();
    private XUserInfo userInfo = new XUserInfo();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_userinfos;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("编辑账户资料");
        avatarView = (RoundedImageView) findViewById(R.id.siv_user_head);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        signView = (TextView) findViewById(R.id.tv_sign);
        fullNameView = (TextView) findViewById(R.id.tv_full_name);
        enterpriseView = (TextView) findViewById(R.id.tv_enterprise);
        phoneView = (TextView) findViewById(R.id.tv_my_phone);
        regionView = (TextView) findViewById(R.id.tv_region);
        addressView = (TextView) findViewById(R.id.tv_address);
        emailView = (TextView) findViewById(R.id.tv_email_address);
        localeView = (TextView) findViewById(R.id.tv_locale);
        wholeLayout = (LinearLayout) findViewById(R.id.ll_whole_lay);

        // Every row routes to this activity's onClick, which dispatches on the view id in
        // handleClick.
        findViewById(R.id.ll_nickname).setOnClickListener(this);
        findViewById(R.id.ll_sign).setOnClickListener(this);
        findViewById(R.id.ll_full_name).setOnClickListener(this);
        findViewById(R.id.ll_enterprise).setOnClickListener(this);
        findViewById(R.id.ll_region).setOnClickListener(this);
        findViewById(R.id.ll_address).setOnClickListener(this);
        findViewById(R.id.ll_email_address).setOnClickListener(this);
        findViewById(R.id.ll_user_head).setOnClickListener(this);
        findViewById(R.id.ll_my_phone).setOnClickListener(this);

        // The avatar image has its own listener: tapping the image opens a full-size viewer, while
        // tapping its row opens the photo picker.
        avatarView.setOnClickListener(this);
        popupPicker = new PopupPicker(this);
        popupPicker.setOnPickerCallback(this);
        cityPicker = SingleCityPicker.create(activity, this);
        // Drawing cached values first means the screen is filled while the requests are still in
        // flight; it relies on the views being bound above.
        refreshViews();
        loadUser();
    }

    @Override
    protected void initListener() {

    }

    /**
     * Posts to "/user/update" with the current nickname, signature and cover resent next to the
     * new avatar URL. On an "OK" message it stores the avatar locally, caches the user and
     * redraws. An empty or non-JSON response shows nothing, and so does a network failure.
     */
    private void uploadAvatar(final String avatarUrl) {
        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        params.put("nickname", user.getNickname());
        params.put("signature", user.getSignature());
        params.put("cover", user.getCover());
        params.put("avatar", avatarUrl);
        presenter.post(activity, ApiRequestParams.apiUrl("/user/update"), params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (null == activity) {
                    return;
                }
                JSONObject result = JsonUtils.toJsonObject(responseString);
                if (null == result) {
                    return;
                }
                if ("OK".equals(JsonUtils.getString(result, "message"))) {
                    Toast.makeText(activity, "修改头像成功！", Toast.LENGTH_LONG).show();
                    user.setAvatar(avatarUrl);
                    SharedPrefsUtil.saveObject(activity, user);
                    refreshViews();
                    int currentVersion = userInfo.getVersion();
                    // Bumps the in-memory version by one, for example 4 becomes 5, without saving
                    // userInfo; a later updateUserInfo call sends this value.
                    userInfo.setVersion(++currentVersion);
                } else {
                    Toast.makeText(activity, "修改头像失败！", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString) {

            }
        });
    }

    /**
     * Fetches "/user", replaces user with the parsed "user" object, caches it and redraws. It then
     * chains loadUserInfo, so the extended record is requested only after the base record has
     * arrived; a non-JSON response stops the chain.
     */
    private void loadUser() {
        presenter.get(activity, ApiRequestParams.apiUrl("/user"),
                null, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (null == activity) {
                    return;
                }
                JSONObject jsonObject = JsonUtils.toJsonObject(responseString);
                if (null == jsonObject) {
                    return;
                }
                JSONObject userObject = JsonUtils.getJsonObject(jsonObject, "user");
                user = new XUser(userObject);
                SharedPrefsUtil.saveObject(activity, user);
                refreshViews();
                loadUserInfo();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {

            }
        });
    }

    /**
     * Fetches "/user/info" and replaces userInfo with the "userinfo" object. This discards any
     * locally bumped version in favour of the server's value, then caches the record and redraws.
     */
    private void loadUserInfo() {
        presenter.get(activity, ApiRequestParams.apiUrl("/user/info"),
                null, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (null == activity) {
                    return;
                }
                JSONObject jsonObject = JsonUtils.toJsonObject(responseString);
                LogUtils.debug("----------------------------user info is:   " + jsonObject);
                if (null == jsonObject) {
                    return;
                }
                JSONObject userObject = JsonUtils.getJsonObject(jsonObject, "userinfo");
                userInfo = new XUserInfo(userObject);
                SharedPrefsUtil.saveObject(activity, userInfo);
                refreshViews();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {

            }
        });
    }


    @Override
    public void onClick(View v) {
        // handleClick runs only while a user object is present; BaseActivity's onClick still
        // receives every click.
        if (null != user) {
            handleClick(v);
        }
        super.onClick(v);
    }

    /**
     * Maps row ids to actions. The edit screen is selected by "modify_what": 0 nickname, 1
     * signature, 2 enterprise, 3 full name, 4 phone, 6 address, 7 email. Region and avatar are
     * handled on this screen instead.
     */
    private void handleClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.ll_nickname:
                startActivity(new Intent(activity, UpdateUserInfoActivity.class).putExtra("modify_what", 0));
                break;
            case R.id.ll_sign:
                startActivity(new Intent(activity, UpdateUserInfoActivity.class).putExtra("modify_what", 1));
                break;
            case R.id.ll_full_name:
                // A cer_id of 1 locks the full name, and the toast reports it as already
                // certified; any other value opens the editor.
                if (user.getCer_id() == 1) {
                    ToastUtils.showToast(activity, "姓名已认证，不能修改");
                } else {
                    startActivity(new Intent(activity, UpdateUserInfoActivity.class).putExtra("modify_what", 3));
                }
                break;
            case R.id.ll_enterprise:
                if (user.getCer_enterprise() == 1) { //已认证
                    ToastUtils.showToast(activity, "企业已认证，不能修改");
                } else {
                    startActivity(new Intent(activity, UpdateUserInfoActivity.class).putExtra("modify_what", 2));
                }
                break;
            case R.id.ll_region:
                // Anchors the picker on the root layout; the result comes back through
                // onCityPicked.
                cityPicker.show(wholeLayout);
                break;
            case R.id.ll_address:
                startActivity(new Intent(activity, UpdateUserInfoActivity.class).putExtra("modify_what", 6));
                break;
            case R.id.ll_email_address:
                startActivity(new Intent(activity, UpdateUserInfoActivity.class).putExtra("modify_what", 7));
                break;
            case R.id.ll_user_head:
                if (null != popupPicker) {
                    popupPicker.showDefault(wholeLayout);
                }
                break;
            case R.id.ll_my_phone:
                startActivity(new Intent(activity, UpdateUserInfoActivity.class).putExtra("modify_what", 4));
                break;
            case R.id.siv_user_head:
                // The viewer opens only when an avatar URL is present.
                if (null != user.getAvatar()) {
                    startActivity(new Intent(activity, ShowImageActivity.class).putExtra(ShowImageActivity.EXTRA_URL, user.getAvatar()));
                }
                break;
        }
    }

    /**
     * Reads both records back through SharedPrefsUtil.loadObject before drawing, so the screen
     * shows the saved state. Each text field follows the same rule: a non-empty value is shown in
     * the dark colour, while null or "" shows the "未设置" placeholder in light grey.
     */
    private void refreshViews() {
        SharedPrefsUtil.loadObject(activity, user);
        SharedPrefsUtil.loadObject(activity, userInfo);

        imageLoader.displayImage(user.getAvatar(), avatarView, AppConstants.meHeadOptions);

        String userName = user.getNickname();
        if (!TextUtils.isEmpty(userName)) {
            nicknameView.setText(userName);
            nicknameView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb80));
        } else {
            nicknameView.setText("未设置");
            nicknameView.setTextColor(ColorUtils.getColor(activity, R.color.grey_rgb220));
        }

        String sign = user.getSignature();
        if (!TextUtils.isEmpty(sign)) {
            signView.setText(sign);
            signView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb80));
        } else {
            signView.setText("未设置");
            signView.setTextColor(ColorUtils.getColor(activity, R.color.grey_rgb220));
        }

        String enterprise = userInfo.getEnterprise();
        int tempColor;
        if (!TextUtils.isEmpty(enterprise)) {
            tempColor = ColorUtils.getColor(activity, R.color.black_rgb80);
        } else {
            tempColor = ColorUtils.getColor(activity, R.color.grey_rgb220);
            enterprise = "未设置";
        }
        enterpriseView.setText(enterprise);
        enterpriseView.setTextColor(tempColor);

        String fullName = userInfo.getFamily_name();
        if (!TextUtils.isEmpty(fullName)) {
            tempColor = ColorUtils.getColor(activity, R.color.black_rgb80);
        } else {
            tempColor = ColorUtils.getColor(activity, R.color.grey_rgb220);
            fullName = "未设置";
        }
        fullNameView.setText(fullName);
        fullNameView.setTextColor(tempColor);

        String telephone = userInfo.getTelephone();
        if (!TextUtils.isEmpty(telephone)) {
            phoneView.setText(telephone);
            phoneView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb80));
        } else {
            phoneView.setText("未设置");
            phoneView.setTextColor(ColorUtils.getColor(activity, R.color.grey_rgb220));
        }


        // Joins province, city and district with spaces, skipping empty parts. For example,
        // province "A", city "B" and an empty district give "A B ". Only when all three are empty
        // does the placeholder appear. A district stored as " " counts as non-empty and is
        // appended.
        StringBuilder resultString = new StringBuilder();

        String provinceInfo = userInfo.getProvince();
        if (!TextUtils.isEmpty(provinceInfo)) {
            resultString.append(provinceInfo).append(" ");
        }

        String cityInfo = userInfo.getCity();
        if (!TextUtils.isEmpty(cityInfo)) {
            resultString.append(cityInfo).append(" ");
        }

        String districtInfo = userInfo.getDistrict();
        if (!TextUtils.isEmpty(districtInfo)) {
            resultString.append(districtInfo);
        }

        if (!TextUtils.isEmpty(resultString)) {
            regionView.setText(resultString);
            regionView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb80));
        } else {
            regionView.setText("未设置");
            regionView.setTextColor(ColorUtils.getColor(activity, R.color.grey_rgb220));
        }

        String address = userInfo.getAddress();
        if (!TextUtils.isEmpty(address)) {
            addressView.setText(address);
            addressView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb80));
        } else {
            addressView.setText("未设置");
            addressView.setTextColor(ColorUtils.getColor(activity, R.color.grey_rgb220));
        }

        String emailAddress = userInfo.getEmail();
        if (!TextUtils.isEmpty(emailAddress)) {
            emailView.setText(emailAddress);
            emailView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb80));
        } else {
            emailView.setText("未设置");
            emailView.setTextColor(ColorUtils.getColor(activity, R.color.grey_rgb220));
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] pPermissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, pPermissions, results);
        // Request code 1 is the only one handled here. The camera opens only when areAllGranted
        // accepts the results; otherwise a dialog appears whose tag-1 button opens the app
        // settings.
        if (requestCode == 1) {
            if (!areAllGranted(results)) {
                DialogUtils.ShowMissingPermission.show(this, "温馨提示", "没有授予权限或被拒绝，请到设置中开启!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int tag) {
                        if (tag == 1) {
                            openAppSettings();
                        }
                    }
                });
            } else {
                popupPicker.showCamera();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent pData) {
        super.onActivityResult(requestCode, resultCode, pData);
        // Every result is offered to the picker first, so camera and gallery results reach it
        // whatever the result code.
        if (null != popupPicker) {
            popupPicker.dealWithResult(requestCode, resultCode, pData, true, true);
        }
        // A result code of 311 reloads the user and then the extended record.
        if (resultCode == 311) {
            SharedPrefsUtil.loadObject(activity, user);
            loadUser();
        }
    }

    @Override
    public void onPickerCallback(String filePath, Bitmap bitmap, String imageUrl) {
        // Shows the picked bitmap immediately, before the upload confirms. imageUrl, not the local
        // file, is what gets posted as the avatar.
        avatarView.setImageBitmap(bitmap);
        uploadAvatar(imageUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so edits saved in UpdateUserInfoActivity show up
        // here.
        loadUser();
    }

    private PopupPicker popupPicker;
    private SingleCityPicker cityPicker;
    /**
     * Hold the last region picked in onCityPicked; updateUserInfo sends them and copies them into
     * userInfo on success. postcode comes from the city level.
     */
    private String province, city, district, postcode;

    @Override
    protected void initData() {

    }

    @Override
    public void onCityPicked(SingleCityPicker.Region province, SingleCityPicker.Region city, SingleCityPicker.Region district) {
        if (province != null)
            this.province = province.getName();
        else
            this.province = null;
        if (city != null) {
            this.city = city.getName();
            this.postcode = city.getPostCode();
        } else {
            this.city = null;
            this.postcode = null;
        }
        if (district != null)
            this.district = district.getName();
        else
            this.district = null;
        regionView.setText(cityPicker.getAddress());
        updateUserInfo(regionView.getText().toString());
    }

    /**
     * Posts the whole extended record. The picked region replaces the stored one, while the other
     * fields and the version are resent unchanged. On an "OK" message it stores the region,
     * writing an empty district as " ". It increments the version, treating null as 1 so the
     * result is 2, saves, and sets result 351. The loading indicator is hidden on failure and at
     * the end of onSuccess.
     */
    private void updateUserInfo(String cityName) {
        ToastUtils.showLoading(activity, "修改中");
        String url = ApiRequestParams.apiUrl("/user/info/update");
        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("telephone", userInfo.getTelephone());
        params.put("family_name", userInfo.getFamily_name());
        params.put("enterprise", userInfo.getEnterprise());
        params.put("version", userInfo.getVersion());
        params.put("address", userInfo.getAddress());
        params.put("mail", userInfo.getEmail());
        //邮政编码
        params.put("postcode", postcode);

        LogUtils.debug(params.toString());
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtils.hideLoading(activity);
                Log.i("tag", responseString);
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (null == activity) {
                    return;
                }
                JSONObject object = JsonUtils.toJsonObject(responseString);
                if (null == object) {
                    return;
                }
                if ("OK".equals(JsonUtils.getString(object, "message"))) {
                    ToastUtils.showToast(activity, "修改成功！");
                    userInfo.setProvince(province);
                    userInfo.setCity(city);
                    userInfo.setDistrict(TextUtils.isEmpty(district) ? " " : district);
                    Integer currentVersion = userInfo.getVersion();
                    if (null == currentVersion) {
                        currentVersion = 1;
                    }
                    userInfo.setVersion(++currentVersion);
                    SharedPrefsUtil.saveObject(activity, userInfo);
                    setResult(351);
                } else
                    ToastUtils.showToast(activity, "修改失败！请稍候重试");

                ToastUtils.hideLoading(activity);
            }
        });
    }
}
