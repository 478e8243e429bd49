/*
 * Lets the user name an honor for a group, attach a picture taken with the camera or chosen
 * through PickMultiPictureActivity, and submit both to the group emblem create endpoint. Each
 * picture goes through onActivityResult, which decodes it, shows it in imageView, compresses it
 * and uploads it. The upload's response fills imageUrl, and submission requires imageUrl. Before
 * capturing, the camera path checks the camera permission and requests it under request code 0
 * when needed, so capture starts either from onClick or from onRequestPermissionsResult.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupAddHonorActivity extends BaseActivity {
    private EditText nameInput;

    private ImageView imageView;
    private LinearLayout rootLayout;
    private PopupWindow imagePopup;

    /**
     * Stays -1 when the launching intent has no INTENT_GROUP_ID extra, because initBasic reads the
     * extra with this value as its default.
     */
    private int groupId = -1;

    /**
     * Server URL of the uploaded picture, set only by a successful upload response. onClick
     * refuses to submit while it is empty, so a picture shown in imageView but not yet uploaded
     * does not count.
     */
    private String imageUrl;
    /**
     * Local file path created once in initBasic. Every capture intent is given this path, and
     * onActivityResult reads it back for any result other than a picked picture.
     */
    private String imagePath;

    protected String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};

    /**
     * Posts groupId, the entered name and imageUrl. Success is decided by the response body, not
     * the status: only a positive id field counts. For example, {"id": 15} sets result code 2,
     * shows the success toast and finishes. {"id": 0}, or a body without id (which defaults to 0),
     * shows the same failure toast as onFailure.
     */
    private void createHonor(final String name) {
        String url = ApiRequestParams.apiUrl("/group/emblem/create");
        HttpRequest.RequestParams httpParams = ApiRequestParams.gidNamePictureParams(groupId, name, imageUrl);
        httpClient.post(activity, url, httpParams, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtils.showToast(activity, "创建失败！");
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                JSONObject json = JsonUtils.parseObject(responseString);
                int id = JsonUtils.getInt(json, "id", 0);
                if (id > 0) {
                    setResult(2);
                    ToastUtils.showToast(activity, "创建成功！");
                    finish();
                } else {
                    ToastUtils.showToast(activity, "创建失败！");
                }
            }
        });

    }

    /**
     * Lists each permission that is either not granted or for which
     * shouldShowRequestPermissionRationale returns true. A permission can therefore be listed even
     * when checkSelfPermission reports it granted.
     */
    private List<String> findUngrantedPermissions(String[] permissions) {
        List<String> ungrantedPermissions = new ArrayList<String>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                ungrantedPermissions.add(perm);
            }
        }
        return ungrantedPermissions;
    }

    /**
     * Shows a loading indicator and posts the file to the image upload endpoint. On success it
     * stores the response's image field in imageUrl and dismisses the indicator; on failure it
     * toasts and dismisses it. If the body does not parse to an object, onSuccess returns early
     * and imageUrl keeps its previous value.
     */
    private void uploadImage(final String imagePath) {
        ToastUtils.showLoading(activity, "图片上传中……");
        HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(imagePath);
        LogUtils.debug(params.toString());
        httpClient.post(activity, ApiRequestParams.apiUrl("/user/image/upload"), params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtils.showToast(activity, "图片上传失败！请稍后再试");
                ToastUtils.dismissLoading(activity);
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (activity != null) {
                    JSONObject json = JsonUtils.parseObject(responseString);
                    if (json == null) return;
                    imageUrl = JsonUtils.getString(json, "image");
                    ToastUtils.dismissLoading(activity);
                }
            }
        });
    }

    /**
     * An empty results array counts as not granted.
     */
    private boolean allGranted(int[] results) {
        // The platform delivers empty result arrays when a permission request is interrupted.
        // Without this check the loop below would find nothing to reject and return true.
        if (results.length == 0) return false;
        for (int grantResult : results) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the system application details screen for this package so the user can grant the
     * permission there. It is reached from the denial dialog's second button.
     */
    @Override
    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Only RESULT_OK is handled. Request code 7101 means the picker returned a path in
     * RESULT_SINGLE_PICTURE; any other code, such as 17 from the camera, uses imagePath. The
     * bitmap is displayed before compression and upload, so the preview appears even if the upload
     * later fails.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            String path = imagePath;
            if (requestCode == 7101) {
                path = data.getStringExtra("RESULT_SINGLE_PICTURE");
            }
            Bitmap bm = ToastUtils.decodeBitmap(path);
            // When decoding yields null, nothing is shown or uploaded and imageUrl is left
            // unchanged.
            if (bm != null) {
                imageView.setImageBitmap(bm);
                String bmPath = ToastUtils.compressBitmap(activity, bm, path, 87);
                uploadImage(bmPath);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // The name is checked first, then imageUrl; createHonor runs only when both are
                // non-empty.
                String name = nameInput.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToast(activity, "名称不能为空");
                    return;
                }
                if (TextUtils.isEmpty(imageUrl)) {
                    ToastUtils.showToast(activity, "图片不能为空");
                    return;
                }
                createHonor(name);
                break;
            case R.id.iv_image:
                imagePopup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.tv_takeImage:
                // A missing camera permission goes through requestPermissionsThenCapture;
                // otherwise capture starts at once with request code 17. The popup is dismissed in
                // both cases.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionsThenCapture(cameraPermissions);
                } else {
                    startActivityForResult(ToastUtils.getCaptureIntent(imagePath), 17);
                }
                if (imagePopup.isShowing()) {
                    imagePopup.dismiss();//直接拍照
                }
                break;
            case R.id.tv_pickImage:
                // Request code 7101 is what onActivityResult matches to read the picked path from
                // the result extras.
                Intent i = new Intent(activity, PickMultiPictureActivity.class);
                startActivityForResult(i, 7101);
                if (imagePopup.isShowing()) {
                    imagePopup.dismiss();//从手机选择
                }
                break;
            case R.id.tv_cancel:
            case R.id.v_pick_img_pop_blank:
                if (imagePopup.isShowing()) {
                    imagePopup.dismiss();
                }//取消
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 is the one requestPermissionsThenCapture requests with. On full grant the capture
        // starts with code 17; otherwise a dialog is shown whose callback position 0 closes the
        // popup and position 1 opens the app settings.
        if (requestCode == 0) {
            if (!allGranted(grantResults)) {
                DialogUtils.ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int position) {
                        if (position == 0) {
                            if (imagePopup.isShowing()) {
                                imagePopup.dismiss();
                            }
                            return;
                        }
                        if (position == 1) {
                            openAppSettings();
                            return;
                        }
                    }
                });
            } else {
                startActivityForResult(ToastUtils.getCaptureIntent(imagePath), 17);
            }
        }
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        groupId = getIntent().getIntExtra("INTENT_GROUP_ID", groupId);

        DuTitleNormal titleBar = DuTitleNormal.create(this, null);
        titleBar.setTitleText("编辑荣誉").applyDefaultBackground();

        nameInput = (EditText) findViewById(R.id.et_name);
        imageView = (ImageView) findViewById(R.id.iv_image);
        rootLayout = (LinearLayout) findViewById(R.id.ll_layout);

        // The picture popup is built once here; onClick shows it from imageView and dismisses it
        // after each choice in it.
        imagePopup = ToastUtils.createPickImagePopup(this, this);

        // The capture path is fixed for the activity's lifetime, so every new photo is written to
        // the same file.
        imagePath = ToastUtils.createImagePath(this, 1);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // Only the submit button and the image are wired here; the popup's views reach onClick by
        // their ids.
        findViewById(R.id.btn_submit).setOnClickListener(this);
        imageView.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_add_honor;
    }

    /**
     * Requests only the permissions still listed as ungranted, under request code 0, and leaves
     * the capture to onRequestPermissionsResult. If none are listed, it captures immediately with
     * request code 17.
     */
    private void requestPermissionsThenCapture(String... permissions) {
        List<String> ungrantedPermissions = findUngrantedPermissions(permissions);
        if (ungrantedPermissions != null && ungrantedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]),
                    0);
        } else {
            startActivityForResult(ToastUtils.getCaptureIntent(imagePath), 17);
        }
    }
}
