/*
 * Enterprise certification form. Saved certification data lives in the "CertifiedEnterprise"
 * preferences. fillForm copies it into the fields and locks or unlocks the form according to the
 * user's cer_enterprise status. loadEnterpriseInfo fetches the server copy, writes it to those
 * preferences and runs fillForm again. submitEnterprise posts the form; when the reply message is
 * "OK", it sets the status to 3, saves the user and reloads. The license image comes from a picker
 * (request 7101) or the camera (request 17, after a permission check). It is decoded, saved again
 * and uploaded, and the returned URL in licenceImageUrl is required before submission.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.ImageOptions;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *企业认证
 */

public class CertifiedEnterpriseActivity extends BaseActivity {


    //企业名字，注册号，联系人，联系电话
    private EditText enterpriseNameEdit, registerNoEdit, contactEdit, contactNumberEdit;
    /**
     * Tapping it opens the pick or take popup while the form is editable and the popup exists;
     * otherwise it opens a full-screen view of the saved license.
     */
    private ImageView licenseImage;
    private Button submitButton;
    private ScrollView scrollView;

    private PopupWindow imagePopup;
    /**
     * Holds the server URL of the license image; it is set by fillForm from preferences and by a
     * successful upload.
     */
    private String licenceImageUrl;
    /**
     * Path where the camera intent writes its photo; onActivityResult reads the result back from
     * here for request 17.
     */
    private String cameraImagePath;
    /**
     * Controls whether the inputs are enabled, whether the submit button is shown and what a tap
     * on the license image does.
     */
    private boolean editable = true;//判断editText是否可编辑
    private XUser user;
    private SharedPreferences prefs;

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("企业认证");
        licenseImage = (ImageView) findViewById(R.id.iv_business_license);
        enterpriseNameEdit = (EditText) findViewById(R.id.et_enterprise_name);
        contactEdit = (EditText) findViewById(R.id.et_contact);
        registerNoEdit = (EditText) findViewById(R.id.et_register_no);
        contactNumberEdit = (EditText) findViewById(R.id.et_contact_number);
        submitButton = (Button) findViewById(R.id.btn_submit);
        scrollView = (ScrollView) findViewById(R.id.sv_lay);
        prefs = getSharedPreferences("CertifiedEnterprise", MODE_PRIVATE);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        licenseImage.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        user = new XUser();
        // The user's stored state is loaded into this XUser, and fillForm reads its certification
        // status.
        SharedPrefsUtil.loadObject(activity, user);
        fillForm();
        loadEnterpriseInfo();
        // The popup is created last, so the null check in onClick sends taps made before this
        // point to the viewer.
        initCameraAndPopup();
    }

    //用本地保存的认证资料填充表单
    private void fillForm() {
        // Each fillForm call replaces licenceImageUrl with the saved value, including after an
        // upload that has not yet been submitted.
        licenceImageUrl = prefs.getString("licence_pic", "");
        imageLoader.displayImage(licenceImageUrl, licenseImage,
                ImageOptions.getOptions(R.drawable.cer_license_default));

        enterpriseNameEdit.setText(prefs.getString("enterprise", ""));
        registerNoEdit.setText(prefs.getString("licence_no", ""));
        contactEdit.setText(prefs.getString("contact", ""));
        contactNumberEdit.setText(prefs.getString("telephone", ""));
        // Status 0 or 2 unlocks the form and 1 or 3 locks it; any other value keeps the previous
        // editable value. After a successful submit, the status is 3, so the form locks.
        switch (user.getCer_enterprise()) {
            case 0:
                editable = true;
                break;
            case 1:
                editable = false;
                break;
            case 2:
                editable = true;
                break;
            case 3:
                editable = false;
                break;
        }
        updateEditableState();
    }

    //提交或者更新资料
    private void submitEnterprise() {
        // Sends the typed text of the four fields together with the uploaded image URL, not a
        // local file.
        HttpRequest.RequestParams params = ApiRequestParams.enterpriseRegisterParams(enterpriseNameEdit.getText().toString(),
                registerNoEdit.getText().toString(),
                licenceImageUrl,
                contactEdit.getText().toString(),
                contactNumberEdit.getText().toString());
        presenter.post(activity, ApiRequestParams.apiUrl("/user/cer/enterprise/update"), params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (activity == null) {
                    return;
                }

                JSONObject json = JsonUtils.parseObject(responseString);
                if (json == null) {
                    return;
                }

                String message = JsonUtils.getString(json, "message");
                // Success is decided by the message text "OK" and not by the HTTP status.
                if ("OK".equals(message)) {
                    // Marking the user as 3 locks the form the next time fillForm runs.
                    user.setCer_enterprise(3);
                    SharedPrefsUtil.saveObjectAsync(activity, user);
                    // Reloading writes the server's copy into preferences and refills the form
                    // from it.
                    loadEnterpriseInfo();
                    ToastUtils.showToast(activity, "提交成功");
                } else {
                    ToastUtils.showToast(activity, "提交失败！请稍后再试");
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
            }
        });
    }

    //加载数据
    private void loadEnterpriseInfo() {
        presenter.get(activity, ApiRequestParams.apiUrl("/user/cer/enterprise"), null, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (activity == null) {
                    return;
                }

                JSONObject json = JsonUtils.parseObject(responseString);
                if (json == null) {
                    return;
                }

                // Every key is written, so a field missing from the reply replaces the previously
                // saved value with whatever JsonUtils returns for an absent key.
                JSONObject jsonEnterprise = JsonUtils.getJsonObject(json, "cer_enterprise");
                SharedPreferences.Editor editor=prefs.edit();
                editor.putInt("id", JsonUtils.getInt(jsonEnterprise, "id"));
                editor.putString("director_name", JsonUtils.getString(jsonEnterprise, "director_name"));
                editor.putString("director_pic", JsonUtils.getString(jsonEnterprise, "director_pic"));
                editor.putString("director_id", JsonUtils.getString(jsonEnterprise, "director_id"));
                editor.putString("licence_no", JsonUtils.getString(jsonEnterprise, "licence_no"));
                editor.putString("create_time", JsonUtils.getString(jsonEnterprise, "create_time"));
                editor.putString("userid", JsonUtils.getString(jsonEnterprise, "userid"));
                editor.putString("enterprise", JsonUtils.getString(jsonEnterprise, "enterprise"));
                editor.putString("telephone", JsonUtils.getString(jsonEnterprise, "telephone"));
                editor.putString("licence_pic", JsonUtils.getString(jsonEnterprise, "licence_pic"));
                editor.putString("contact", JsonUtils.getString(jsonEnterprise, "contact"));
                editor.putString("review", JsonUtils.getString(jsonEnterprise, "review"));
                // The edits are committed before fillForm reads the same preferences back.
                editor.commit();
                fillForm();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
            }
        });
    }

    //根据是否可编辑设置输入框和提交按钮
    private void updateEditableState() {
        enterpriseNameEdit.setEnabled(editable);
        registerNoEdit.setEnabled(editable);
        contactEdit.setEnabled(editable);
        contactNumberEdit.setEnabled(editable);
        if (editable) {
            submitButton.setVisibility(View.VISIBLE);
        } else {
            submitButton.setVisibility(View.GONE);
        }
    }

    //上传营业执照图片
    private void uploadLicenseImage(final String path) {
        // The loading dialog is hidden again in both callbacks.
        ToastUtils.showLoading(activity, "图片上传中……");
        HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(path);
        LogUtils.debug(params.toString());
        presenter.post(activity, ApiRequestParams.apiUrl("/user/image/upload"), params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (activity == null) {
                    return;
                }
                ToastUtils.hideLoading(activity);
                JSONObject json = JsonUtils.parseObject(responseString);
                if (json == null) {
                    return;
                }
                // The URL is kept only in memory; it reaches the server only through
                // submitEnterprise.
                licenceImageUrl = JsonUtils.getString(json, "image");
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtils.showToast(activity, "图片上传失败！请稍后再试！");
                ToastUtils.hideLoading(activity);
            }
        });
    }

    @Override
    protected void openAppSettings() {
        // Opens the system details page for this app's package, where the user can grant the
        // camera permission.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; a request code other than 7101 or 17 leaves
        // imagePath null.
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            String imagePath = null;
            switch (requestCode) {
                case 7101:// 从图库里面取得相册数据
                    // The picker returns the chosen file path in the RESULT_SINGLE_PICTURE extra.
                    imagePath = data.getStringExtra("RESULT_SINGLE_PICTURE");
                    break;
                case 17:// 从相机拍照数据
                    imagePath = cameraImagePath;
                    break;
            }
            bitmap = ToastUtils.decodeBitmap(imagePath);
            if (bitmap != null) {
                licenseImage.setImageBitmap(bitmap);
                // The path of the file saved here, not the original picture, is the one uploaded.
                imagePath = ToastUtils.saveBitmap(activity, bitmap, imagePath, 87);
                uploadLicenseImage(imagePath);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_business_license://营业执照图片
                if (editable && imagePopup != null && !imagePopup.isShowing()) {
                    imagePopup.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
                } else {
                    // The viewer shows the license URL saved in preferences, not an image just
                    // uploaded in this session.
                    Intent intent = new Intent(activity, ShowImageActivity.class);
                    intent.putExtra(ShowImageActivity.EXTRA_URL,
                            prefs.getString("licence_pic", ""));
                    startActivity(intent);
                }
                break;
            case R.id.btn_submit://检查editText中的信息是否正确
                // A true result from checkInput means the field failed and a message has been
                // shown; fields are checked top to bottom and the first failure stops submission.
                if (ToastUtils.checkInput(activity, enterpriseNameEdit, "企业名称", 5)) {
                    return;
                }
                if (ToastUtils.checkInput(activity, registerNoEdit, "注册号", 10)) {
                    return;
                }
                if (ToastUtils.checkInput(activity, contactEdit, "联系人", 2)) {
                    return;
                }
                if (ToastUtils.checkInput(activity, contactNumberEdit, "联系电话", 6)) {
                    return;
                }
                // Submission needs an uploaded or previously saved image URL.
                if (TextUtils.isEmpty(licenceImageUrl)) {
                    ToastUtils.showToast(activity, "营业执照照片不能为空");
                    return;
                }
                submitEnterprise();
                break;
            case R.id.tv_pickImage://上传图片
                Intent intent = new Intent(activity, PickMultiPictureActivity.class);
                // 7101 is matched in onActivityResult to read the picked path.
                startActivityForResult(intent, 7101);

                if (imagePopup.isShowing()) {
                    imagePopup.dismiss();
                }
                break;
            case R.id.tv_takeImage://拍照上传
                // Without the camera permission, the request path in requestCameraPermission runs;
                // with it, the camera opens at once.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission(cameraPermissions);
                } else {
                    startActivityForResult(
                            ToastUtils.getCameraIntent(cameraImagePath),
                            17);
                }
                if (imagePopup.isShowing()) {
                    imagePopup.dismiss();
                }
                break;
            case R.id.v_pick_img_pop_blank:
            case R.id.tv_cancel:
                if (imagePopup.isShowing()) {
                    imagePopup.dismiss();
                }
                break;
        }
        // Runs for every click, except when the submit checks return early.
        super.onClick(v);
    }

    /**
     * 需要检测的相机权限
     */
    protected String[] cameraPermissions = {Manifest.permission.CAMERA};

    /**
     * 询问相机权限
     */
    private void requestCameraPermission(String... permissions) {
        // A permission counts as denied if it is not granted, or if the system says a rationale
        // should be shown.
        List<String> deniedPermissions = getDeniedPermissions2(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            String[] array = deniedPermissions.toArray(new String[deniedPermissions.size()]);
            // Request code 0 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, array, 0);//回调到 onRequestPermissionsResult 中
        } else {
            // When nothing is denied, the camera is launched directly with request code 17.
            startActivityForResult(
                    ToastUtils.getCameraIntent(cameraImagePath),
                    17);
        }
    }

    /**
     * 返回尚未授予的权限
     */
    private List<String> getDeniedPermissions2(String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    private boolean allPermissionsGranted(int[] grantResults) {
        // An empty result array, such as from an interrupted request, counts as not granted.
        if (grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 权限管理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (!allPermissionsGranted(grantResults)) {//未授予相机权限时提示
                // The dialog is shown first, and its static callback is set right after.
                DialogUtils.ShowMissingPermission.show(this,
                        "温馨提示",
                        "苗木宝请求相机权限!",
                        "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int which) {
                        // Choice 0 only closes the popup; choice 1 opens this app's settings page.
                        switch (which) {
                            case 0:
                                if (imagePopup.isShowing()) {
                                    imagePopup.dismiss();
                                }
                                break;
                            case 1:
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else {
                // Once the permission is granted, the camera opens without the user tapping again.
                startActivityForResult(
                        ToastUtils.getCameraIntent(cameraImagePath),
                        17);
            }
        }

    }

    private void initCameraAndPopup() {
        // The camera target path is fixed once here and reused for every photo taken on this
        // screen.
        cameraImagePath = ToastUtils.createImagePath(activity, 0);
        imagePopup = ToastUtils.createPickImagePopup(activity, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_certified_enterprise;
    }
}
