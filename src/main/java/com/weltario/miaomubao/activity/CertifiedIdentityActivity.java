/*
 * Identity verification form: it shows the real name, the ID number and the front and back ID
 * photos, lets the user pick or shoot each photo, uploads it, and submits the whole form. On start
 * the saved user and the "CertifiedIdentity" preferences are shown at once, then a server fetch
 * overwrites those preferences and shows them again. A photo tile tap remembers the tile in
 * currentImage and opens a picker popup. The gallery result (7101) or camera result (17) is
 * decoded, shown in that tile and uploaded. The returned server path lands in cer_positive_pic or
 * cer_back_pic, and submitting sends both paths. The editable flag, derived from the user's
 * cer_id, decides whether taps open the picker or a viewer and whether the submit button is shown.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;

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
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CertifiedIdentityActivity extends BaseActivity {

    private ImageView iv_positive, iv_back;
    private EditText et_real_name, et_id_no;
    private Button btn_submit;
    private PopupWindow pickPopup;

    private SharedPreferences preferences;
    /**
     * Set only when the picker popup opens. onActivityResult draws into it and the upload callback
     * reads its id, so both depend on a tile having been tapped first.
     */
    private ImageView currentImage = null;//当前正在上传的图片
    /**
     * Server-side photo paths, filled from preferences in showSavedIdentity or from the upload
     * response; submitting requires both to be non-empty.
     */
    private String cer_positive_pic, cer_back_pic;//正面照片和背面照片 地址
    private XUser user;
    private LinearLayout ll_whole_lay;

    /**
     * Created once in initPhotoPathAndPopup; the capture intent is built from it and
     * onActivityResult reads the shot back from the same path for request code 17.
     */
    private String cameraPhotoPath;//拍照用的 保存地址
    /**
     * Starts true, then is recomputed from cer_id in showSavedIdentity; onClick and
     * updateEditableState read it.
     */
    private boolean editable = true;//是否可编辑

    protected String[] cameraPermissions = {
            Manifest.permission.CAMERA,
    };

    /**
     * Asks only for the permissions still listed by getDeniedPermissions3, under request code 0,
     * which onRequestPermissionsResult matches; if that list is empty it launches the camera at
     * once with request code 17.
     */
    private void requestPermissionsThenCapture(String... permission) {
        List<String> permissionSet = getDeniedPermissions3(permission);
        if (permissionSet != null && permissionSet.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionSet.toArray(new String[permissionSet.size()]), 0);
            return;
        }
        startActivityForResult(ToastUtils.getCaptureIntent(cameraPhotoPath), 17);
    }

    /**
     * A permission is listed when it is not granted, or when the platform reports that a rationale
     * should be shown; the result is never null, just empty when nothing is listed.
     */
    private List<String> getDeniedPermissions3(String[] permission) {
        List<String> permissionSet = new ArrayList<>();
        for (String per : permission) {
            int r = ContextCompat.checkSelfPermission(this, per);
            if (r != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, per)) {
                permissionSet.add(per);
            }
        }
        return permissionSet;
    }

    /**
     * Must run before the camera option is used, because cameraPhotoPath feeds every capture
     * intent; the popup gets this activity, and its cancel, gallery and camera items are handled
     * in onClick.
     */
    private void initPhotoPathAndPopup() {
        cameraPhotoPath = ToastUtils.createImagePath(activity, 0);
        pickPopup = ToastUtils.createPickImagePopup(activity, this);
    }

    /**
     * Fills the form from the "CertifiedIdentity" preferences, then locks or unlocks it from the
     * user's cer_id. The saved front and back photo paths are copied back into cer_positive_pic
     * and cer_back_pic.
     */
    private void showSavedIdentity() {
        DisplayImageOptions options2 = ImageOptions.getOptions(R.drawable.cer_id_back_default);
        DisplayImageOptions options1 = ImageOptions.getOptions(R.drawable.cer_id_front_default);

        cer_back_pic = preferences.getString("id_pic2", "");
        imageLoader.displayImage(cer_back_pic, iv_back, options2);
        cer_positive_pic = preferences.getString("id_pic", "");
        imageLoader.displayImage(cer_positive_pic, iv_positive, options1);

        et_id_no.setText(preferences.getString("id_no", ""));
        et_real_name.setText(preferences.getString("family_name", ""));

        //认证状态决定表单是否可编辑
        int cert = user.getCer_id();
        // Codes 0 and 2 unlock the form and 1 and 3 lock it; any other value keeps the previous
        // flag. After a successful submit sets 3, the next call disables the fields and hides the
        // submit button.
        switch (cert) {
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

    /**
     * On success every field of the "cer_id" object is written to the preferences and the form is
     * redrawn. Failures are ignored, so the cached values shown earlier stay on screen.
     */
    private void fetchIdentity() {
        presenter.get(activity,
                ApiRequestParams.apiUrl("/user/cer/id"),
                null, new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // The callback can arrive after the activity reference is gone, so nothing
                        // is touched then.
                        if (activity == null) {
                            return;
                        }
                        JSONObject info = JsonUtils.parseObject(response);
                        if (info == null) {
                            return;
                        }
                        JSONObject cer_id = JsonUtils.getJSONObject(info, "cer_id");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("id", JsonUtils.getInt(cer_id, "id"));
                        editor.putString("create_time", JsonUtils.getString(cer_id, "create_time"));
                        editor.putString("userid", JsonUtils.getString(cer_id, "userid"));
                        editor.putString("family_name", JsonUtils.getString(cer_id, "family_name"));
                        editor.putString("id_pic2", JsonUtils.getString(cer_id, "id_pic2"));
                        editor.putString("id_pic", JsonUtils.getString(cer_id, "id_pic"));
                        editor.putString("review", JsonUtils.getString(cer_id, "review"));
                        editor.putString("id_no", JsonUtils.getString(cer_id, "id_no"));
                        // commit writes synchronously, so showSavedIdentity on the next line reads
                        // the values just stored.
                        editor.commit();
                        showSavedIdentity();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {

                    }
                });
    }

    /**
     * Posts the two text fields plus the already uploaded photo paths, not the images themselves.
     * Only a "message" of "OK" counts as success.
     */
    private void submitIdentity() {
        HttpRequest.RequestParams params = ApiRequestParams.idCardParams(
                et_real_name.getText().toString(),
                et_id_no.getText().toString(),
                cer_positive_pic,
                cer_back_pic
        );
        LogUtils.debug("--------------    " + params);
        presenter.post(activity,
                ApiRequestParams.apiUrl("/user/cer/id/update"),
                params, new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        if (activity == null) {
                            return;
                        }
                        JSONObject info = JsonUtils.parseObject(response);
                        if (info == null) {
                            return;
                        }
                        String message = JsonUtils.getString(info, "message");
                        if ("OK".equals(message)) {
                            // Marks the user as state 3 and persists it, so the refetch that
                            // follows locks the form through showSavedIdentity.
                            user.setCer_id(3);
                            SharedPrefsUtil.saveObjectAsync(activity, user);
                            fetchIdentity();
                            ToastUtils.show(activity, "提交成功");
                        } else {
                            ToastUtils.show(activity, "提交失败！请稍后再试");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {

                    }
                });
    }

    /**
     * Locking also changes photo taps: with editable false, onClick opens the viewer instead of
     * the picker.
     */
    private void updateEditableState() {
        et_id_no.setEnabled(editable);
        et_real_name.setEnabled(editable);
        if (editable) {
            btn_submit.setVisibility(View.VISIBLE);
        } else {
            btn_submit.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a loading dialog and uploads the saved file. The response's "image" path goes to the
     * front or back field according to currentImage's id at the moment the response arrives. Ids
     * other than the two tiles store nothing.
     */
    private void uploadPhoto(String photoPath) {
        ToastUtils.showLoading(activity, "图片上传中……");
        HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(photoPath);
        LogUtils.debug(params.toString());
        presenter.post(activity,
                ApiRequestParams.apiUrl("/user/image/upload"),
                params, new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        if (activity == null) {
                            return;
                        }
                        // The dialog is dismissed before parsing, so an unparsable response still
                        // clears it.
                        ToastUtils.dismissLoading(activity);
                        JSONObject info = JsonUtils.parseObject(response);
                        if (info == null) {
                            return;
                        }
                        switch (currentImage.getId()) {
                            case R.id.iv_id_positive:
                                cer_positive_pic = JsonUtils.getString(info, "image");
                                break;
                            case R.id.iv_id_back:
                                cer_back_pic = JsonUtils.getString(info, "image");
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        ToastUtils.show(activity, "图片上传失败！请稍后再试");
                        ToastUtils.dismissLoading(activity);
                    }
                });
    }

    /**
     * An empty result array counts as not granted. This can happen when the request is
     * interrupted.
     */
    private boolean allGranted(int[] grantResult) {
        if (grantResult.length == 0) {
            return false;
        }
        for (int code : grantResult) {
            if (code != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void openAppSettings() {
        // Opens the system details screen for this app's package, which is where a refused camera
        // permission can be granted; reached from the permission dialog's confirm choice.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or pick changes nothing: no preview, no upload.
        if (resultCode != RESULT_OK) {
            return;
        }
        String picPath = null;
        // 17 is the camera, whose file sits at cameraPhotoPath. 7101 is the gallery, whose path
        // comes in the "RESULT_SINGLE_PICTURE" extra. Any other code leaves picPath null.
        switch (requestCode) {
            case 17://拍照
                picPath = cameraPhotoPath;
                break;
            case 7101://从相册选择
                picPath = data.getStringExtra("RESULT_SINGLE_PICTURE");
                break;
        }
        // Only a decodable image is previewed and uploaded; the file written by saveBitmap, not
        // the original picPath, is what gets uploaded.
        Bitmap bitmap = ToastUtils.decodeBitmap(picPath);
        if (bitmap != null) {
            //设置图片
            currentImage.setImageBitmap(bitmap);
            //保存图片
            String savePath = ToastUtils.saveBitmap(activity, bitmap, picPath, 87);
            uploadPhoto(savePath);
        }
    }

    @Override
    public void onClick(View v) {
        // Photo tiles: when editable and the popup exists and is hidden, the popup opens, the tile
        // is remembered and the case breaks early. Otherwise it falls through to the viewer, which
        // shows the path stored in preferences, not a newly uploaded one.
        switch (v.getId()) {
            //图片
            case R.id.iv_id_positive:
                //身份证正面照片
                if (editable) {
                    if (pickPopup != null && !pickPopup.isShowing()) {
                        pickPopup.showAtLocation(ll_whole_lay, Gravity.BOTTOM, 0, 0);
                        currentImage = iv_positive;
                        break;
                    }
                }
                startActivity(new Intent(activity, ShowImageActivity.class)
                        .putExtra(ShowImageActivity.EXTRA_URL, preferences.getString("id_pic", "")));
                break;
            case R.id.iv_id_back:
                //身份证反面照片
                if (editable) {
                    if (pickPopup != null && !pickPopup.isShowing()) {
                        pickPopup.showAtLocation(ll_whole_lay, Gravity.BOTTOM, 0, 0);
                        currentImage = iv_back;
                        break;
                    }
                }
                startActivity(new Intent(activity, ShowImageActivity.class)
                        .putExtra(ShowImageActivity.EXTRA_URL, preferences.getString("id_pic2", "")));
                break;
            case R.id.btn_submit:
                //确认提交
                if (ToastUtils.isInputInvalid(activity, et_real_name, "真实姓名", 2)) {
                    return;
                }
                if (ToastUtils.isInputInvalid(activity, et_id_no, "身份证号码", 16)) {
                    return;
                }
                if (TextUtils.isEmpty(cer_positive_pic)) {
                    ToastUtils.show(activity, "身份证正面照片不能为空");
                    return;
                }
                if (TextUtils.isEmpty(cer_back_pic)) {
                    ToastUtils.show(activity, "身份证反面照片不能为空");
                    return;
                }
                submitIdentity();
                break;

            case R.id.v_pick_img_pop_blank://取消图片上传
            case R.id.tv_cancel:
                // The blank area and the cancel item both just close the popup; currentImage keeps
                // the tile chosen when it opened.
                if (pickPopup.isShowing()) {
                    pickPopup.dismiss();
                }
                break;
            case R.id.tv_pickImage://从相册选择
                // The gallery answers through onActivityResult with request code 7101.
                Intent intent2 = new Intent(activity, PickMultiPictureActivity.class);
                startActivityForResult(intent2, 7101);
                if (pickPopup.isShowing()) {
                    pickPopup.dismiss();
                }
                break;
            case R.id.tv_takeImage://拍照上传
                // Without the camera permission the capture is deferred to
                // onRequestPermissionsResult; with it, the camera opens directly. The popup closes
                // in both cases.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionsThenCapture(cameraPermissions);
                } else {
                    startActivityForResult(ToastUtils.getCaptureIntent(cameraPhotoPath), 17);
                }
                if (pickPopup.isShowing()) {
                    pickPopup.dismiss();
                }
                break;
        }
        // Every case that breaks reaches the base class handler; only the validation returns skip
        // it.
        super.onClick(v);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 matches the request in requestPermissionsThenCapture. On denial a dialog offers
        // cancel (choice 0, closes the popup) or confirm (choice 1, app settings); on grant the
        // camera starts with request code 17.
        if (requestCode == 0) {
            if (!allGranted(grantResults)) {
                DialogUtils.ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int choice) {
                        switch (choice) {
                            case 0:
                                if (pickPopup.isShowing()) {
                                    pickPopup.dismiss();
                                }
                                break;
                            case 1:
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else {
                startActivityForResult(ToastUtils.getCaptureIntent(cameraPhotoPath), 17);
            }
        }
    }

    //****************************** 重写父类方法 ********************************

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Binds the views that every later step uses; ll_whole_lay is the anchor for the picker
        // popup.
        setTitle("实名认证");
        iv_positive = (ImageView) findViewById(R.id.iv_id_positive);
        iv_back = (ImageView) findViewById(R.id.iv_id_back);
        et_real_name = (EditText) findViewById(R.id.et_real_name);
        et_id_no = (EditText) findViewById(R.id.et_id_no);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        ll_whole_lay = (LinearLayout) findViewById(R.id.ll_whole_lay);
    }

    @Override
    protected void initListener() {
        // Order matters: the user and the preferences must exist before showSavedIdentity reads
        // them. The fetch then overwrites the cached display, and the popup and photo path are set
        // up last.
        user = new XUser();
        SharedPrefsUtil.loadObject(activity, user);
        preferences = getSharedPreferences("CertifiedIdentity", MODE_PRIVATE);
        showSavedIdentity();
        fetchIdentity();
        initPhotoPathAndPopup();
    }

    /**
     * Only the two tiles and the submit button are wired here; the popup items reach onClick
     * through the popup built in initPhotoPathAndPopup.
     */
    @Override
    protected void initData() {
        //图片
        //正面
        iv_positive.setOnClickListener(this);
        //反面
        iv_back.setOnClickListener(this);

        //按钮
        //提交
        btn_submit.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_certified_identity;
    }

}
