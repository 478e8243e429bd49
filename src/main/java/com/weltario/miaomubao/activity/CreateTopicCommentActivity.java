/*
 * Composes a reply to a group topic from text, up to nine photos taken with the camera or picked
 * from the gallery, and an optional place from a one-shot location fix. Submitting first uploads
 * every held image and collects the returned entries into uploadedImages. Only after the last
 * upload succeeds does it post the comment with group, topic, reply target, text, address and
 * coordinates. imagePaths and bitmaps are kept in step by index, and bitmaps carries one extra
 * add-photo tile at its end until nine images are held. Location results come back through
 * locationHandler, which fills the coordinate fields and the address text read at submit time.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.weltario.components.DialogUtils;
import com.weltario.view.NoScrollGridView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleEditableImageAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class CreateTopicCommentActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        TextWatcher, AdapterView.OnItemLongClickListener, AMapLocationListener {

    private TextView countText, addressText;
    private EditText contentEdit;
    private NoScrollGridView mediaGrid;
    private ScrollView scrollView;

    /**
     * Placeholder shown as the last grid tile; on delete, its presence in bitmaps decides whether
     * it must be put back.
     */
    private Bitmap addPhotoBitmap;

    /**
     * Read from the intent in initBasic, 0 when missing, and sent with the comment.
     */
    private int groupId, topicId;
    /**
     * Reply target: when present, its id is sent as forman and its nickname goes into the hint;
     * when null, an empty id is sent.
     */
    private XUser toUser;

    /**
     * Saved copies of the held images, in the same order as the image entries of bitmaps; its size
     * is both the image count and the grid position of the add-photo tile.
     */
    private List<String> imagePaths;
    private List<Bitmap> bitmaps;
    private SimpleEditableImageAdapter mediaAdapter;

    private PopupWindow pickPopup;

    private AMapLocationClient locationClient = null;
    //声明AMapLocationClientOption对象
    private AMapLocationClientOption locationOption = null;
    /**
     * Stay 0.0 until a fix with error code 0 arrives, and are sent as they stand.
     */
    private double latitude, longitude;
    private String province, city;

    /**
     * One fixed camera file per slot 0 to 8; the slot used is the first one that no held image
     * uses.
     */
    private String[] cameraPaths = new String[9];
    /** The saved copy of each camera file's photo, as imagePaths holds it. */
    private Map<String, String> cameraCopies = new HashMap<>();

    /**
     * Rebuilt on each submit that has images; with no images it keeps its current value, null at
     * first, and that is what the comment params get.
     */
    private JSONArray uploadedImages = null;

    private boolean enabled = true;

    /**
     * Counts taps on the address view; it only chooses which toast text is shown.
     */
    private int locateClicks = 0;

    protected String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * Flagged permissions are requested with code 0, which onRequestPermissionsResult checks; when
     * none is flagged the camera opens at once with request code 17.
     */
    private void requestCameraPermissions(String... permissions) {
        List<String> deniedList = getDeniedPermissions4(permissions);
        if (deniedList != null && deniedList.size() > 0) {
            String[] deniedArr = new String[deniedList.size()];
            ActivityCompat.requestPermissions(this, deniedList.toArray(deniedArr), 0);
        } else {
            // The first free slot is used; the image count must be below 9 here.
            startActivityForResult(ToastUtils.getCameraIntent(freeCameraPath()), 17);
        }
    }

    private List<String> getDeniedPermissions4(String[] permissions) {
        List<String> result = new ArrayList<>();
        for (String p : permissions) {
            // A permission is listed if it is not granted or if the rationale flag is set for it.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                result.add(p);
            }
        }
        return result;
    }

    private String freeCameraPath() {
        return ToastUtils.freeCameraSlot(cameraPaths, cameraCopies, imagePaths);
    }

    @Override
    protected void openAppSettings() {
        //跳到系统的该应用详情页面
        Intent localIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI with this app's package name selects its own details page.
        localIntent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(localIntent);
    }

    /**
     * Only builds and configures the client; locating starts when the address view is tapped. If
     * the client constructor throws, locationClient stays null and those taps do nothing.
     */
    private void initLocation() {
        try {
            //初始化定位
            locationClient = new AMapLocationClient(getApplicationContext());
            //初始化AMapLocationClientOption对象
            locationOption = new AMapLocationClientOption();
            //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位回调监听
            locationClient.setLocationListener(this);
            //获取一次定位结果
            locationOption.setOnceLocation(true);
            //返回地址信息
            locationOption.setNeedAddress(true);
            //设置定位参数
            locationClient.setLocationOption(locationOption);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发表回复
     */
    private void submitComment() {
        String message = contentEdit.getText().toString();
        String position = addressText.getText().toString();
        // The placeholder label means no place was fetched, so an empty position is sent instead.
        if (position.equals("所在位置"))
            position = "";
        XUser toUserBean = toUser;
        String forman = toUserBean == null ? "" : toUserBean.getUserid();

        HttpRequest.RequestParams params = ApiRequestParams.gidTopicTypeContent(groupId, topicId, forman, message, position, longitude, latitude, uploadedImages);
        LogUtils.debug("------------------" + params);
        presenter.request(activity, ApiRequestParams.apiUrl("/group/topic/comment/create"), params,
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int responseCode, String content) {
                        if (activity == null) {
                            return;
                        }
                        JSONObject jsonObj = JsonUtils.parseObject(content);
                        if (jsonObj == null) {
                            return;
                        }
                        String message = JsonUtils.getString(jsonObj, "message");
                        if ("OK".equals(message)) {
                            ToastUtils.showToast(activity, "发表回复成功！");
                            // Result code 652 is handed back to the caller before the screen
                            // closes.
                            setResult(652);
                            finish();
                        } else {
                            ToastUtils.showToast(activity, "发表回复失败！");
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String errorContent) {
                    }
                });
    }

    @Deprecated
    private void uploadImagesThenSubmit() {
        // With no images the comment goes out at once without any upload.
        if (imagePaths.size() > 0) {
            uploadedImages = null;
            uploadedImages = new JSONArray();

            ToastUtils.showLoading(activity, "图片上传中……");
            // All uploads start together, and each success appends one entry, so the array follows
            // reply order, not imagePaths order.
            for (int i = 0; i < imagePaths.size(); i++) {
                HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(imagePaths.get(i));
                LogUtils.debug("-------" + params.toString());
                presenter.request(activity, ApiRequestParams.apiUrl("/user/image/upload"), params,
                        new EmptyCallback() {
                            @Override
                            public void onSuccess(int responseCode, String content) {
                                if (activity == null) {
                                    return;
                                }
                                JSONObject jsonObj = JsonUtils.parseObject(content);
                                if (jsonObj == null) {
                                    return;
                                }
                                Media_ media = new Media_(JsonUtils.getString(jsonObj, "image"), "", 1);
                                JsonUtils.appendToArray(uploadedImages, media.toJsonObj());

                                // With three images, the third counted reply makes the length 3
                                // and triggers submitComment. A reply that does not parse to JSON
                                // appends nothing and is not counted.
                                if (uploadedImages.length() >= imagePaths.size()) {
                                    // The loading dialog closes on the last reply.
                                    ToastUtils.dismissLoading(activity);
                                    ToastUtils.showToast(activity, "图片全部上传成功！正在发表帖子……");
                                    submitComment();
                                }
                            }

                            @Override
                            public void onFailure(int responseCode, String errorContent) {
                                // A failed upload does not stop the other requests and does not
                                // reset uploadedImages.
                                ToastUtils.showToast(activity, "图片上传失败！请稍后再试");
                                ToastUtils.dismissLoading(activity);
                            }
                        });
            }
        } else {
            submitComment();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shows the current length against the 1500 figure; nothing here limits the input itself.
        countText.setText(s.length() + "/1500");
    }


    private boolean allGranted(int[] grantResults) {
        // An empty result array, as Android gives when the request is interrupted, counts as not
        // granted.
        if (grantResults.length == 0) return false;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (!allGranted(grantResults)) {
                // On denial the dialog offers cancel (which 0), which closes the picker popup, or
                // settings (which 1), which opens the app details page.
                ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int which) {
                        if (which == 0) {
                            if (pickPopup != null && pickPopup.isShowing()) {
                                pickPopup.dismiss();
                            }
                        } else if (which == 1) {
                            openAppSettings();
                        }
                    }
                });
            } else {
                startActivityForResult(ToastUtils.getCameraIntent(freeCameraPath()), 17);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 17) {
                try {
                    // The free slot is worked out again rather than kept from launch time, so it
                    // matches the file the camera wrote only while imagePaths and cameraCopies are
                    // unchanged since then.
                    String imagePath = freeCameraPath();
                    Bitmap temBitmap = ToastUtils.decodeBitmap(imagePath);
                    cameraCopies.put(imagePath, ToastUtils.saveBitmap(activity, temBitmap, imagePath, 87));
                    this.imagePaths.add(cameraCopies.get(imagePath));
                    // Inserting at size minus one keeps the add-photo tile last. With eight images
                    // bitmaps has nine entries; the ninth image makes ten, and removing index 9
                    // drops the tile so no further add is offered.
                    bitmaps.add(bitmaps.size() - 1, temBitmap);
                    if (bitmaps.size() == 10) {
                        bitmaps.remove(9);
                    }
                    mediaAdapter.notifyDataSetChanged();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 7101) {
                // The picker was limited to 9 minus the held count, so checking for ten entries
                // once after the loop covers reaching nine images.
                ArrayList<String> pathList = data.getStringArrayListExtra("RESULT_MULTI_PICTURES");
                if (pathList != null) {
                    for (String path : pathList) {
                        Bitmap temBitmap = ToastUtils.decodeBitmap(path);
                        this.imagePaths.add(ToastUtils.saveBitmap(activity, temBitmap, path, 87));
                        bitmaps.add(bitmaps.size() - 1, temBitmap);
                    }
                    if (bitmaps.size() == 10) {
                        bitmaps.remove(9);
                    }
                    mediaAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Empty text or text with a link stops the submit before any upload starts.
                if (TextUtils.isEmpty(contentEdit.getText())) {
                    ToastUtils.showToast(activity, "帖子内容不能为空");
                    return;
                }
                if (ToastUtils.containsLink(contentEdit.getText().toString())) {
                    ToastUtils.showToast(activity, "不允许包含链接");
                    return;
                }
                uploadImagesThenSubmit();

                break;
            case R.id.tv_cancel:
            case R.id.v_pick_img_pop_blank:
                if (pickPopup != null && pickPopup.isShowing()) {
                    pickPopup.dismiss();
                }
                break;
            case R.id.tv_pickImage:
                // 从相册多选图片
                startActivityForResult(new Intent(activity, PickMultiPictureActivity.class)
                        .putExtra("PICK_PICTURE_COUNTS", 9 - imagePaths.size()), 7101);
                if (pickPopup != null && pickPopup.isShowing()) {
                    pickPopup.dismiss();
                }
                break;
            case R.id.tv_takeImage:
                // Without camera permission the request path runs, otherwise the camera opens
                // straight away; either way the picker popup is closed.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermissions(cameraPermissions);
                } else {
                    startActivityForResult(ToastUtils.getCameraIntent(freeCameraPath()), 17);
                }
                if (pickPopup != null && pickPopup.isShowing()) {
                    pickPopup.dismiss();
                }
                break;
            case R.id.tv_address:
                if (locationClient == null) {
                    break;
                }
                // The first tap starts locating; every later tap starts it again.
                if (locateClicks == 0) {
                    ToastUtils.showToast(activity, "定位中");
                    locationClient.startLocation();
                } else {
                    ToastUtils.showToast(activity, "重新定位中");
                    locationClient.startLocation();
                }
                locateClicks++;
                break;
            default:
                break;
        }
        super.onClick(v);
    }


    @Override
    protected void onDestroy() {
        // This also recycles the add-photo bitmap, since it sits in the list unless nine images
        // are held.
        for (Bitmap bmp : bitmaps) {
            if (bmp != null) {
                bmp.recycle();
            }
        }
        bitmaps.clear();

        super.onDestroy();

        // The location client is released after super.onDestroy, and both location fields are
        // cleared.
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("评论帖子");

        addPhotoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addphoto);

        countText = findViewById(R.id.tv_current_and_count);
        addressText = findViewById(R.id.tv_address);
        contentEdit = findViewById(R.id.et_wmsg);
        mediaGrid = findViewById(R.id.ngv_media);
        scrollView = findViewById(R.id.sv_lay);

        groupId = getIntent().getIntExtra("GROUP_ID", 0);
        topicId = getIntent().getIntExtra("TOPIC_ID", 0);
        toUser = (XUser) getIntent().getSerializableExtra("TO_USERID");

        bitmaps = new ArrayList<>();
        imagePaths = new ArrayList<>();
        // The list starts with only the add-photo tile, so grid position 0 is the tile while no
        // images are held.
        bitmaps.add(addPhotoBitmap);
        mediaAdapter = new SimpleEditableImageAdapter<>(activity, bitmaps);
        mediaAdapter.setDeletable(true);

        // Nine camera file paths are made up front, one for each slot index 0 to 8.
        for (int i = 0; i < cameraPaths.length; i++) {
            cameraPaths[i] = ToastUtils.createImagePath(activity, i);
        }

        pickPopup = ToastUtils.createPickImagePopup(activity, this);

        initLocation();
    }

    @Override
    protected void initListener() {
        mediaGrid.setAdapter(mediaAdapter);

        XUser toUser = this.toUser;
        if (toUser != null) {
            contentEdit.setHint("回复 " + toUser.displayNickName());
        }
    }

    @Override
    protected void initData() {
        findViewById(R.id.btn_submit).setOnClickListener(this);

        contentEdit.addTextChangedListener(this);

        addressText.setOnClickListener(this);

        mediaGrid.setOnItemClickListener(this);
        mediaGrid.setOnItemLongClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment_topic;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tile sits at position imagePaths.size(). At nine images there is no tile and
        // position 9 falls outside this range, so only a tap on the tile opens the picker popup.
        if (position < 9) {
            if (position == imagePaths.size()) {
                pickPopup.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        Dialog confirmDialog = DialogUtils.createConfirmDialog(activity, "删除图片", "确定删除这张图片吗？",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing the same index from both lists keeps them paired. If nine
                        // images were held the tile was gone, so it is added back at the end.
                        bitmaps.remove(position);
                        imagePaths.remove(position);
                        if (!bitmaps.contains(addPhotoBitmap)) {
                            bitmaps.add(addPhotoBitmap);
                        }
                        mediaAdapter.notifyDataSetChanged();
                    }
                });
        // A long press on the add-photo tile, whose position equals the image count, shows no
        // dialog.
        if (!confirmDialog.isShowing() && !(imagePaths.size() == position)) {
            confirmDialog.show();
        }
        return false;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            // The fix is passed on as a Handler message with what 1, which the handler below
            // applies.
            Message msg = locationHandler.obtainMessage();
            msg.obj = amapLocation;
            msg.what = 1;
            locationHandler.sendMessage(msg);
        }
    }

    Handler locationHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                //定位结果
                case 1:
                    AMapLocation location = (AMapLocation) msg.obj;
                    // The fields change only on a fix with error code 0; a null province is stored
                    // as the text null.
                    if (null != location && 0 == location.getErrorCode()) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();

                        if (location.getProvince() == null) {
                            province = "null";
                        } else {
                            province = location.getProvince();
                        }
                        city = location.getCity();
                    }

                    // A failed fix still reaches this point and redraws the address from the last
                    // stored province and city; with none stored, the text becomes empty.
                    String provinceStr = "";
                    String cityStr = "";
                    String resultLocation = "";
                    // A trailing 省 or 市 is stripped; a province name without that suffix gives an
                    // empty part, while a city name without it is kept whole.
                    if (!TextUtils.isEmpty(province) && province.endsWith("省")) {
                        provinceStr = province.substring(0, province.length() - 1);
                    }
                    if (!TextUtils.isEmpty(city) && city.endsWith("市")) {
                        cityStr = city.substring(0, city.length() - 1);
                    } else if (!TextUtils.isEmpty(city)) {
                        cityStr = city;
                    }
                    // Example: 浙江省 and 杭州市 give 浙江杭州. When province and city are both 北京市 they are
                    // equal, so only 北京 is shown.
                    if (!TextUtils.equals(province, city) && !(provinceStr.endsWith(cityStr))) {
                        resultLocation = provinceStr + cityStr;
                    } else {
                        resultLocation = cityStr;
                    }
                    addressText.setText(resultLocation);
                    break;
                default:
                    break;
            }
        }
    };

}
