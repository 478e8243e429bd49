/*
 * Edits an event description as rich HTML and returns it to the caller under the extra html. Once
 * the editor's page has loaded, it is filled from the incoming html extra. Adding a picture shows
 * a pick-or-shoot popup. The chosen or shot image is decoded, compressed and uploaded, and the URL
 * from the reply is inserted into the editor. The finish button sends the editor's current HTML
 * back with RESULT_OK and closes the screen.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONObject;

public class EventDescActivity extends BaseActivity {

    private DuTitleNormal titleBar;
    private TextView addPicView, finishView;
    private RichEditor editor;
    private PopupWindow popupWindow;

    //图片
    private String cameraImagePath, uploadedImageUrl;
    protected String[] cameraPermissions = {Manifest.permission.CAMERA};

    /**
     * Requests any denied permission under code 0, answered in onRequestPermissionsResult; when
     * none is denied it builds the camera file path and starts the camera with request code 17.
     */
    private void requestPermissionsOrTakePhoto(String... permissions) {
        List<String> deniedPermissions = getDeniedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 0);
        } else {
            cameraImagePath = ToastUtils.imageFilePath(activity, 0);
            startActivityForResult(ToastUtils.cameraIntent(cameraImagePath), 17);
        }
    }

    /**
     * Treats a permission as denied when it is not granted or when a rationale should be shown; it
     * returns an empty list, never null, when nothing is missing.
     */
    protected List<String> getDeniedPermissions(String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    /**
     * Uploads one image and inserts the URL from the reply's image field; a reply that does not
     * parse inserts nothing.
     */
    private void uploadImage(final String filePath) {
        ToastUtils.showLoading(activity, "图片上传中……");
        HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(filePath);
        LogUtils.debug(params.toString());
        presenter.post(activity, ApiRequestParams.apiUrl("/user/image/upload"), params,
                new EmptyCallback() {

                    @Override
                    public void onFailure(int statusCode, String rawData) {
                        ToastUtils.show(activity, "图片上传失败！请稍后再试！");
                        ToastUtils.dismissLoading(activity);
                    }

                    @Override
                    public void onSuccess(int statusCode, String rawData) {
                        // A null activity ends the callback before any toast or editor change.
                        if (activity == null) return;
                        ToastUtils.dismissLoading(activity);
                        JSONObject data = JsonUtils.parseObject(rawData);
                        if (data == null) return;
                        uploadedImageUrl = JsonUtils.getString(data, "image");
                        // The second argument fills the image tag's alt attribute; its embedded
                        // quote closes that attribute and adds a style, so the picture stays
                        // within the editor's width.
                        editor.insertImage(uploadedImageUrl, uploadedImageUrl + "\" style=\"max-width:100%");
                    }
                });
    }

    private boolean allPermissionsGranted(int[] grantResults) {
        // An empty result, as Android returns for an interrupted request, counts as denied.
        if (grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void openAppSettings() {
        // Opens this app's system details page so the camera permission can be granted by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event_desc;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleNormal.create(this, null).applyDefaultBackground().setTitleText("活动说明");

        addPicView = findViewById(R.id.tv_addpic);
        finishView = findViewById(R.id.tv_finish);
        editor = findViewById(R.id.eichEditor);
        // The activity itself listens to the popup's buttons, so its onClick handles them together
        // with the page's own buttons.
        popupWindow = ToastUtils.createPickImagePopup(activity, this);
        // the description given, once the editor's page is loaded
        editor.setOnInitialLoadListener(ready -> editor.setHtml(getIntent().getStringExtra("html")));
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        addPicView.setOnClickListener(this);
        finishView.setOnClickListener(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        // Stays null for any other request code; only a decoded, non-null bitmap leads to
        // compression and upload.
        String filePath = null;
        switch (requestCode) {
            case 7101:
                // The picker is started without a count, and only its single-picture extra is
                // read.
                filePath = data.getStringExtra("RESULT_SINGLE_PICTURE");
                break;
            case 17:
                // Reads the path set just before the camera was started.
                filePath = cameraImagePath;
                break;
        }
        Bitmap bitmap = ToastUtils.decodeBitmap(filePath);
        if (bitmap != null) {
            String newFilePath = ToastUtils.compressImage(activity, bitmap, filePath, 87);
            uploadImage(newFilePath);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_addpic:
                popupWindow.showAtLocation(editor, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.tv_pickImage:
                //从相册
                startActivityForResult(new Intent(activity, PickMultiPictureActivity.class), 7101);
                if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
                break;
            case R.id.tv_takeImage:
                //相机
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionsOrTakePhoto(cameraPermissions);
                } else {
                    // A path is made before each camera start so onActivityResult knows where to
                    // read the shot.
                    cameraImagePath = ToastUtils.imageFilePath(activity, 0);
                    startActivityForResult(ToastUtils.cameraIntent(cameraImagePath), 17);
                }

                if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
                break;
            case R.id.v_pick_img_pop_blank:
            case R.id.tv_cancel:
                if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
                break;
            case R.id.tv_finish:
                //完成
                String html = editor.getHtml();
                Intent intent = new Intent();
                intent.putExtra("html", html);
                setResult(RESULT_OK, intent);
                finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // Code 0 is the camera request; when granted, the path is made and the camera
                // starts as in onClick.
                if (allPermissionsGranted(grantResults)) {
                    cameraImagePath = ToastUtils.imageFilePath(activity, 0);
                    startActivityForResult(ToastUtils.cameraIntent(cameraImagePath), 17);
                } else {
                    ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                    ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                        @Override
                        public void call(int position) {
                            // Choice 0 dismisses the popup; choice 1 opens the app's settings
                            // page.
                            switch (position) {
                                case 0:
                                    if (popupWindow != null && popupWindow.isShowing())
                                        popupWindow.dismiss();
                                    break;
                                case 1:
                                    openAppSettings();
                                    break;
                            }
                        }
                    });
                }
                break;
        }
    }
}
