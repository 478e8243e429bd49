/*
 * Lets the user write a short post with up to nine photos and an optional city label, then publish
 * it. Photos come from the picker screen or the camera; each is decoded into a Bitmap for the grid
 * and recompressed to a file whose path goes into imagePaths, so index i of bitmaps matches index
 * i of imagePaths, and an add-photo placeholder sits at the end. On send, each image is uploaded
 * first and the returned names are collected into mediaJson, then the post is sent. A success is
 * broadcast as a Bundle through ObservableData before the screen closes. Locating is a one-shot
 * request whose result comes back through locationHandler on the main thread.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.service.ObservableData;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendMyStateActivity extends BaseActivity implements AdapterView.OnItemClickListener, TextWatcher,
        AMapLocationListener, OnItemMoreListener {


    // location client and the last located position
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Stay 0.0 until a fix without an error arrives, and are sent as they are even when locating
     * is off.
     */
    private double latitude;
    private double longitude;
    private String province;
    private String city;

    //UI
    private TextView tvAddress, tvRestSize;
    private ImageView ivLocale;
    private EditText etMessage;
    private NoScrollGridView gridMedia;
    private ScrollView scrollLayout;

    // images shown in the grid
    private SimpleEditableImageAdapter mediaAdapter;
    /**
     * Kept as the last element of bitmaps while fewer than nine photos are held, and removed when
     * the ninth arrives.
     */
    private Bitmap addPhotoBitmap;
    /**
     * Photos in the same order as imagePaths, followed by the placeholder when present, so the
     * grid holds at most nine entries.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    private List<String> imagePaths = new ArrayList<>();
    /**
     * One camera output path per slot; the next photo fills the first slot whose saved copy is not in
     * imagePaths, so at most 9 photos are held.
     */
    private String[] tempImagePaths = new String[9];
    /** The saved copy of each slot's photo, as imagePaths holds it. */
    private String[] tempImageCopies = new String[9];
    /**
     * Set by nextCameraPath before the camera starts and read back in onActivityResult, so a
     * second camera launch in between would change which slot the result is read from.
     */
    private int cameraSlot;
    private PopupWindow pickImagePopup;

    /**
     * Holds the uploaded image names; when its length equals imagePaths.size() the uploads are
     * treated as done and are not repeated.
     */
    private JSONArray mediaJson = new JSONArray();
    /**
     * The instance initializer below runs after this field in textual order, so the time zone is
     * set before any format call.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    {
        // The time is marked Z, so it is written in UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Built from the last location result and sent only while locating is on.
     */
    private String address = "";
    private boolean firstLocate = true;
    private boolean locating = false;// whether the location is shown

    /**
     * Shows the located province and city.
     */
    Handler locationHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, so
        // the view update runs on the UI thread.
        public void dispatchMessage(android.os.Message msg) {
            switch (msg.what) {
                // location result
                case 1:
                    AMapLocation location = (AMapLocation) msg.obj;
                    // On a null or failed result the previous coordinates, province and city are
                    // kept and the label is rebuilt from them.
                    if (location != null && location.getErrorCode() == 0) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        // A null province becomes the literal text "null", which lacks the suffix
                        // below, so its shown part stays empty.
                        if (location.getProvince() == null) {
                            province = "null";
                        } else {
                            province = location.getProvince();
                        }
                        city = location.getCity();
                    }
                    String provinceToShow = "";
                    if (!TextUtils.isEmpty(province)) {
                        // The suffix character is cut only when present; otherwise the shown part
                        // remains the empty string.
                        if (province.endsWith("\u7701")) {
                            provinceToShow = province.substring(0, province.length() - 1);
                        }
                    }
                    String cityToShow = "";
                    if (!TextUtils.isEmpty(city)) {
                        if (city.endsWith("\u5e02")) {
                            cityToShow = city.substring(0, city.length() - 1);
                        }
                    }
                    // When the city is the same as the province or its tail, only the city is
                    // shown, so a region is not named twice.
                    if (provinceToShow.equals(cityToShow) || provinceToShow.endsWith(cityToShow)) {
                        address = cityToShow;
                    } else {
                        address = provinceToShow + " " + cityToShow;
                    }
                    tvAddress.setText(address);
                    break;
            }
        }
    };



    /**
     * Passes the location result to the handler.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A null result is dropped, so the label keeps its previous text.
        if (amapLocation != null) {
            Message msg = locationHandler.obtainMessage();
            msg.obj = amapLocation;
            msg.what = 1;
            locationHandler.sendMessage(msg);
        }
    }

    /**
     * If the client constructor throws, the error is only printed and locationClient stays null.
     */
    private void initLocationClient() {
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
            locationOption = new AMapLocationClientOption();
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationClient.setLocationListener(this);
            // One fix per startLocation call; the toggle in onClick starts a new request each time
            // it is switched on.
            locationOption.setOnceLocation(true);
            locationOption.setNeedAddress(true);
            locationClient.setLocationOption(locationOption);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_my_state;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("\u5199\u52a8\u6001");
        addPhotoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addphoto);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvRestSize = (TextView) findViewById(R.id.tv_rest_size);
        ivLocale = (ImageView) findViewById(R.id.iv_open_locale);
        etMessage = (EditText) findViewById(R.id.et_wmsg);
        gridMedia = (NoScrollGridView) findViewById(R.id.ngv_media);
        scrollLayout = (ScrollView) findViewById(R.id.sv_lay);
        // Hides the default back icon; the three left-menu views are wired below to close with a
        // custom animation.
        backIconShown = false;
        findViewById(R.id.rl_left_menu).setOnClickListener(this);
        findViewById(R.id.iv_left_menu).setOnClickListener(this);
        findViewById(R.id.tv_left_menu).setOnClickListener(this);
        // The placeholder is the only grid item at the start, at position 0, which equals
        // imagePaths.size() and opens the picker.
        bitmaps.add(addPhotoBitmap);
        mediaAdapter = new SimpleEditableImageAdapter(activity, bitmaps);
        mediaAdapter.setDeletable(true);

        // file paths for photos taken with the camera
        for (int i = 0; i < 9; i++) {
            tempImagePaths[i] = ToastUtils.createImagePath(activity, i);
        }
        // The popup's buttons report to this activity's onClick, so the picker, camera and cancel
        // cases are handled there.
        pickImagePopup = ToastUtils.createPickImagePopup(activity, this);
        setupSendButton();
        initLocationClient();
    }

    @Override
    protected void initData() {
        etMessage.addTextChangedListener(this);
        ivLocale.setOnClickListener(this);
        mediaAdapter.setDeleteListener(this);
        gridMedia.setOnItemClickListener(this);
    }

    @Override
    protected void initListener() {
        gridMedia.setAdapter(mediaAdapter);
    }

    /**
     * Shows the send button in the title bar.
     */
    private void setupSendButton() {
        TextView tvSetting2 = (TextView) findViewById(R.id.tv_setting1);
        tvSetting2.setVisibility(View.VISIBLE);
        ColorUtils.setBackground(tvSetting2, ColorUtils.getDrawable(activity, R.drawable.button_green_round));
        tvSetting2.setTextColor(ColorUtils.getColor(activity, R.color.white));
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)
                tvSetting2.getLayoutParams();
        params2.rightMargin = getResources().getDimensionPixelOffset(R.dimen.x24);
        tvSetting2.setLayoutParams(params2);
        tvSetting2.setText("\u53d1\u5e03");
        tvSetting2.setOnClickListener(this);
    }

    @Override
    protected void onSettingClick(View view) {
        super.onSettingClick(view);
        switch (view.getId()) {
            case R.id.tv_setting1:
                // Needs text or at least one image; an empty message with photos is allowed.
                if (TextUtils.isEmpty(etMessage.getText()) && imagePaths.size() <= 0) {
                    ToastUtils.showToast(activity, "\u5185\u5bb9\u548c\u56fe\u7247\u5fc5\u586b\u5176\u4e00");
                    return;
                }
                if (ToastUtils.containsLink(etMessage.getText().toString())) {
                    ToastUtils.showToast(activity, "\u4e0d\u5141\u8bb8\u5305\u542b\u94fe\u63a5");
                    return;
                }
                uploadImagesThenSend();
                break;
            default:
                break;
        }
    }

    /**
     * Uploads the images first if needed, then sends the post.
     */
    private void uploadImagesThenSend() {

        // Uploads again whenever the counts differ, for example after a delete cleared mediaJson;
        // with no images both are zero and the post is sent at once.
        if (imagePaths.size() != mediaJson.length()) {
            ToastUtils.showLoading(activity, "\u56fe\u7247\u4e0a\u4f20\u4e2d\u2026\u2026");
            JsonUtils.clearArray(mediaJson);
            final Media_[] mediaArray = new Media_[imagePaths.size()];
            // A one-element array so the anonymous callbacks can update a shared count, which
            // works because every callback runs on the same thread.
            final int[] completed = new int[1];
            completed[0] = 0;

            for (int i = 0; i < imagePaths.size(); i++) {
                HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(imagePaths.get(i));
                final int finalI = i;
                presenter.put(activity, ApiRequestParams.apiUrl("/user/image/upload"), params, new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String result) {
                        if (activity == null) return;
                        JSONObject json = JsonUtils.parseObject(result);
                        if (null == json) return;
                        // Stored by the loop index, so the media order follows imagePaths even if
                        // uploads finish out of order.
                        mediaArray[finalI] = new Media_(JsonUtils.getString(json, "image"), null, 1);
                        completed[0] = completed[0] + 1;
                        // Only the callback that completes the last upload builds mediaJson and
                        // sends; with three images, the third success of any order triggers it.
                        if (completed[0] == imagePaths.size()) {
                            mediaJson = Media_.MediaArrayToJsonArray(mediaArray);
                            ToastUtils.dismissLoading(activity);
                            ToastUtils.showToast(activity, "\u56fe\u7247\u5168\u90e8\u4e0a\u4f20\u6210\u529f\uff01\u6b63\u5728\u53d1\u9001\u52a8\u6001\u2026\u2026");
                            sendState();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String result) {
                        ToastUtils.showToast(activity, "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff01\u8bf7\u7a0d\u540e\u518d\u8bd5");
                        ToastUtils.dismissLoading(activity);
                    }

                });
            }

        } else {
            sendState();
        }

    }

    /**
     * Sends the post and notifies observers on success.
     */
    private void sendState() {
        // The address goes empty while locating is off; the coordinates are sent either way.
        HttpRequest.RequestParams params = ApiRequestParams.publishMessageParams(etMessage.getText().toString(), 1, longitude, latitude, mediaJson, locating ? address : "");
        presenter.put(activity, ApiRequestParams.apiUrl("/discover/create"), params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String result) {
                if (activity == null) return;

                JSONObject json = JsonUtils.parseObject(result);
                if (null == json) return;
                // Only a reply that carries an id counts as published; any other reply leaves the
                // screen open with no message.
                if (json.has("id")) {
                    XUser user = new XUser();
                    // The stored user is loaded only to read its id for the broadcast bundle.
                    SharedPrefsUtil.loadObject(activity, user);
                    ToastUtils.showToast(activity, "\u52a8\u6001\u53d1\u5e03\u6210\u529f\uff01");
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("wmsg", etMessage.getText().toString());
                    bundle.putString("media", mediaJson.toString());
                    bundle.putInt("type", 1);
                    bundle.putInt("id", JsonUtils.getInt(json,"id"));
                    bundle.putDouble("longitude", longitude);
                    bundle.putDouble("latitude", latitude);
                    bundle.putString("address", locating ? address : "");
                    // Marks the local post with the current time in UTC, since the server time is
                    // not read from the reply.
                    bundle.putString("create_time", dateFormat.format(new Date()));
                    bundle.putString("create_userid", user.getUserid());
                    // Lets other screens show the new post without reloading; the keys mirror the
                    // fields that were sent.
                    ObservableData.getInstance().postBundle(bundle);
                    finish();
                    overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
                }

            }

            @Override
            public void onFailure(int statusCode, String result) {
                if (activity == null) return;
                ToastUtils.showToast(activity, "\u53d1\u9001\u5931\u8d25\uff01\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
            }

        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_menu:
            case R.id.tv_left_menu:
            case R.id.iv_left_menu:
                finish();
                overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
                break;
            case R.id.iv_open_locale:
                // Only the first permission is checked here; toggleLocation then checks both and
                // requests any that are missing.
                if (ContextCompat.checkSelfPermission(this, locationPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    toggleLocation(locationPermissions);
                } else {
                    locating = !locating;
                    if (locating) {
                        ivLocale.setImageResource(R.drawable.icon_segment_pressed);
                        ToastUtils.showToast(activity, "\u5b9a\u4f4d\u4e2d");
                        locationClient.startLocation();
                    } else {
                        ivLocale.setImageResource(R.drawable.icon_segment_normal);
                        tvAddress.setText("\u663e\u793a\u4f4d\u7f6e");
                        locationClient.stopLocation();
                    }
                }
                break;
            case R.id.v_pick_img_pop_blank:
            case R.id.tv_cancel:
                if (pickImagePopup != null && pickImagePopup.isShowing()) {
                    pickImagePopup.dismiss();
                }
                break;
            case R.id.tv_pickImage:
                // Limits the picker to the free slots, for example four when five photos are held.
                startActivityForResult(new Intent(activity, PickMultiPictureActivity.class)
                        .putExtra("PICK_PICTURE_COUNTS", 9 - imagePaths.size()), 7101);
                if (pickImagePopup != null && pickImagePopup.isShowing()) {
                    pickImagePopup.dismiss();
                }
                break;
            case R.id.tv_takeImage:
                // Without the camera permission, the request goes out and
                // onRequestPermissionsResult opens the camera once it is granted.
                if (ContextCompat.checkSelfPermission(this, cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission(cameraPermissions);
                } else {
                    startActivityForResult(ToastUtils.getCameraIntent(nextCameraPath()), 17);
                }
                if (pickImagePopup != null && pickImagePopup.isShowing()) {
                    pickImagePopup.dismiss();
                }
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shows how many of 350 characters are left, for example 330 after 20 characters typed.
        tvRestSize.setText(350 - s.length() + "\u5b57");
    }

    @Override
    public void onItemMore(View v, final int position) {
        Dialog dialog = DialogUtils.createConfirmDialog(activity, "\u5220\u9664\u56fe\u7247", "\u786e\u5b9a\u5220\u9664\u8fd9\u5f20\u56fe\u7247\u5417\uff1f", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the same index from both lists so bitmaps and imagePaths stay aligned.
                bitmaps.remove(position);
                imagePaths.remove(position);
                // Clearing the uploaded names forces the next send to upload every remaining image
                // again.
                JsonUtils.clearArray(mediaJson);
                // After a delete from a full set of nine, the placeholder comes back at the end
                // and is marked as not deletable.
                if (!bitmaps.contains(addPhotoBitmap)) {
                    bitmaps.add(addPhotoBitmap);
                    mediaAdapter.setLastItemDeletable(false);
                }
                mediaAdapter.notifyDataSetChanged();
            }
        });
        if (!dialog.isShowing()) {
            // The placeholder's position equals imagePaths.size(), so tapping its delete control
            // does nothing.
            if (imagePaths.size() != position) {// the add-photo placeholder cannot be deleted
                dialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled camera or picker results are ignored, so the slot and lists stay unchanged.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == 17) {
            try {
                // cameraSlot points to the slot the camera wrote to.
                Bitmap bitmap = ToastUtils.decodeBitmap(tempImagePaths[cameraSlot]);
                // The recompressed copy's path is remembered per slot so nextCameraPath can tell
                // which slots are in use.
                tempImageCopies[cameraSlot] = ToastUtils.compressBitmapToFile(activity, bitmap, tempImagePaths[cameraSlot], 87);
                imagePaths.add(tempImageCopies[cameraSlot]);
                // Inserted before the last element, which is the placeholder while fewer than nine
                // photos are held.
                bitmaps.add(bitmaps.size() - 1, bitmap);
                // Ten entries means nine photos plus the placeholder at index 9, so the
                // placeholder is dropped and the grid ends on a deletable photo.
                if (bitmaps.size() == 10) {
                    bitmaps.remove(9);
                    mediaAdapter.setLastItemDeletable(true);
                }
                mediaAdapter.notifyDataSetChanged();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 7101) {
            // Each picked path is decoded and recompressed; the recompressed file's path, not the
            // picked one, goes into imagePaths.
            ArrayList<String> images = data.getStringArrayListExtra("RESULT_MULTI_PICTURES");
            if (images != null) {
                for (String s : images) {
                    Bitmap b = ToastUtils.decodeBitmap(s);
                    imagePaths.add(ToastUtils.compressBitmapToFile(activity, b, s, 87));
                    bitmaps.add(bitmaps.size() - 1, b);
                }
                // The picker count limit keeps the total at nine at most, so this check only needs
                // to spot the full grid.
                if (bitmaps.size() == 10) {
                    bitmaps.remove(9);
                    mediaAdapter.setLastItemDeletable(true);
                }
                mediaAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Permissions needed for the camera and for locating.
     */
    protected String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
    /**
     * Only index 0 is checked in onClick; both are requested through toggleLocation.
     */
    protected String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Requests the camera permission, or opens the camera if it is already granted.
     *
     * @param permissions permissions to request
     */
    private void requestCameraPermission(String... permissions) {
        // Request code 0 routes the answer to the camera branch of onRequestPermissionsResult.
        List<String> permissionsList = filterDeniedPermissions(permissions);
        if (permissionsList != null && permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 0);
        } else {
            startActivityForResult(ToastUtils.getCameraIntent(nextCameraPath()), 17);
        }
    }

    /**
     * Requests the location permissions, or toggles locating if they are already granted.
     *
     * @param permissions permissions to request
     */
    private void toggleLocation(String... permissions) {
        // Request code 2 routes the answer to the location branch of onRequestPermissionsResult.
        List<String> permissionsList = filterDeniedPermissions(permissions);
        if (permissionsList != null && permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 2);
        } else {
            locating = !locating;
            if (locating) {
                ivLocale.setImageResource(R.drawable.icon_segment_pressed);
                ToastUtils.showToast(activity, "\u5b9a\u4f4d\u4e2d");
                locationClient.startLocation();
            } else {
                ivLocale.setImageResource(R.drawable.icon_segment_normal);
                tvAddress.setText("\u663e\u793a\u4f4d\u7f6e");
                locationClient.stopLocation();
            }
        }
    }


    /**
     * Returns the permissions that are not granted or need a rationale.
     */
    private List<String> filterDeniedPermissions(String[] permissions) {
        List<String> filterPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is also listed when a rationale should be shown, so it is requested
            // again.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                filterPermissions.add(permission);
            }
        }
        return filterPermissions;
    }

    /**
     * @param requestCode  0 for the camera, 2 for the location
     * @param permissions  the requested permissions
     * @param grantResults the grant result of each permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes match requestCameraPermission (0) and toggleLocation (2).
        if (requestCode == 0) {    // camera
            if (!allPermissionsGranted(grantResults)) {
                ShowMissingPermission.show(this, "\u6e29\u99a8\u63d0\u793a", "\u82d7\u6728\u5b9d\u8bf7\u6c42\u76f8\u673a\u6743\u9650!", "\u53d6\u6d88", "\u786e\u5b9a");
                ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int which) {
                        // 0 is the dialog's first button and 1 its second, which opens the app's
                        // settings page.
                        if (which == 0) {
                            if (pickImagePopup != null && pickImagePopup.isShowing()) {
                                pickImagePopup.dismiss();
                            }
                        } else if (which == 1) {
                            openAppSettings();
                        }

                    }
                });
            } else {
                startActivityForResult(ToastUtils.getCameraIntent(nextCameraPath()), 17);
            }
        }

        if (requestCode == 2) {    // location
            if (!allPermissionsGranted(grantResults)) {
                ShowMissingPermission.show(this, "\u6e29\u99a8\u63d0\u793a", "\u82d7\u6728\u5b9d\u8bf7\u6c42\u8bbf\u95ee\u5730\u7406\u4f4d\u7f6e\u6743\u9650!", "\u53d6\u6d88", "\u786e\u5b9a");
                ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int which) {
                        if (which == 0) {
                            // Declining location closes the whole screen, unlike the camera case,
                            // which only closes the popup.
                            finish();
                        } else if (which == 1) {
                            openAppSettings();
                        }

                    }
                });
            } else {
                // Once granted, the toggle flips the same way as in onClick, so the first grant
                // turns locating on.
                locating = !locating;
                if (locating) {
                    ivLocale.setImageResource(R.drawable.icon_segment_pressed);
                    ToastUtils.showToast(activity, "\u5b9a\u4f4d\u4e2d");
                    locationClient.startLocation();
                } else {
                    ivLocale.setImageResource(R.drawable.icon_segment_normal);
                    tvAddress.setText("\u663e\u793a\u4f4d\u7f6e");
                    locationClient.stopLocation();
                }
            }
        }
    }

    /**
     * Returns whether every permission was granted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        // An empty result, as when the request is interrupted, counts as not granted.
        if (grantResults.length == 0) return false;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the first temp slot whose saved copy no image holds and returns its path.
     */
    private String nextCameraPath() {
        // Scans the slots in order; the last slot is returned even when it is in use, since the
        // loop stops at index 8.
        cameraSlot = 0;
        // An unused slot has a null copy, which imagePaths never holds; with copies of slots 0 and
        // 1 held, slot 2 is chosen.
        while (cameraSlot < tempImagePaths.length - 1 && imagePaths.contains(tempImageCopies[cameraSlot])) {
            cameraSlot++;
        }
        return tempImagePaths[cameraSlot];
    }


    /**
     * Opens the app's system settings page.
     */
    @Override
    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The super call already finishes; the explicit finish only makes sure the custom exit
        // animation is applied.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
    }

    @Override
    protected void onDestroy() {
        // Recycles every grid bitmap including the placeholder, so none can be drawn after this.
        if (null != bitmaps) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            bitmaps.clear();
        }
        super.onDestroy();
        // Releases the location client after the base teardown; it can be null if its creation
        // failed.
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the placeholder, whose position equals imagePaths.size(), opens the image source
        // popup; taps on photos do nothing.
        if (position < 9) {
            if (position == imagePaths.size()) {
                pickImagePopup.showAtLocation(scrollLayout, Gravity.BOTTOM, 0, 0);
            }
        }
    }
}
