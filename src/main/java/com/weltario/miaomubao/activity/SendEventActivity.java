/*
 * Lets the user fill in an event application form, then create a new event or update an existing
 * one on the server. An Events object passed through the intent switches the screen into edit
 * mode: it is re-fetched by id, and fillViews copies its fields into the shared state fields and
 * the widgets. Clicks flip the video, charge and sign flags, pick UTC start and end times, open
 * the description editor, or pick and upload a cover image. submitEvent reads that shared state,
 * checks it, and posts it. The cover path runs from the popup through the picker or camera (after
 * a permission request) to onActivityResult and then uploadCover, which stores the server's image
 * string in cover.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltario.components.SingleDatetimePicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class SendEventActivity extends BaseActivity {

    /**
     * Shared static formatter for the on-screen labels only; it formats in the device's default
     * time zone, while the values sent to the server are built separately as UTC strings.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    /**
     * Null means create mode. Non-null means edit mode, and its id, version, type and total
     * seconds are sent back on update.
     */
    private Events event;

    /**
     * Single-element array handed to requestPermissions when the camera button is tapped without
     * the CAMERA grant.
     */
    protected String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};

    private DuTitleNormal titleBar;
    private LinearLayout reviewLayout;
    private TextView reviewText;
    private EditText subjectEdit;
    private TextView startText, endText;
    private ImageView videoIcon, chargeIcon, signIcon, coverImage;
    private EditText amountEdit;
    private RelativeLayout amountLayout;
    private LinearLayout signLayout, descLayout, coverLayout;
    private Button submitButton;
    private SingleDatetimePicker datePicker;

    /**
     * Form flags toggled by the segment icons. When both charge and sign are set, charge wins in
     * submitEvent.
     */
    private boolean isVideo = false, isCharge = false, isSign = false;
    /**
     * The two times hold UTC strings in the form yyyy-MM-ddTHH:mm:00Z, not the label text. cover
     * holds the "image" value returned by the upload, not a local path.
     */
    private String noticeStartTime, noticeEndTime, cover;
    /**
     * signType is 3 for charge, 2 for sign and 0 otherwise. amount is in cents. pickerTarget is 0
     * for the start time and 1 for the end time, and is read when the shared picker reports a
     * date.
     */
    private int signType, amount, pickerTarget;
    /**
     * Set just before each camera launch so that request code 17 in onActivityResult knows which
     * file to decode.
     */
    private String cameraImagePath;
    private PopupWindow popupWindow;
    private View scrollView;

    /**
     * Description HTML, read from the loaded event or returned by EventDescActivity under the
     * "html" extra, and sent as-is with create or update.
     */
    private String html;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_event;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleNormal.create(this, null).applyDefaultBackground().setTitleText("活动申请");
        scrollView = findViewById(R.id.sv_lay);
        reviewLayout = findViewById(R.id.ll_review);
        reviewText = findViewById(R.id.tv_review);
        subjectEdit = findViewById(R.id.et_event_subject);
        startText = findViewById(R.id.tv_event_start);
        endText = findViewById(R.id.tv_event_end);
        videoIcon = findViewById(R.id.iv_event_is_video);
        chargeIcon = findViewById(R.id.iv_event_is_charge);
        signIcon = findViewById(R.id.iv_event_is_sign);
        coverLayout = findViewById(R.id.ll_event_cover);
        signLayout = findViewById(R.id.ll_event_sign);
        amountLayout = findViewById(R.id.rl_event_amount);
        coverImage = findViewById(R.id.iv_event_cover);
        amountEdit = findViewById(R.id.et_event_amount);
        submitButton = findViewById(R.id.btn_submit);
        descLayout = findViewById(R.id.ll_event_desc);
        // The popup's item clicks (tv_pickImage, tv_takeImage, tv_cancel, v_pick_img_pop_blank)
        // reach this activity's onClick, because the activity is passed as the listener.
        popupWindow = ToastUtils.createPickImagePopup(activity, this);
        // If an event came with the intent, only its id is used here; the full record comes from
        // the server, and fillViews runs again when it arrives.
        event = (Events) getIntent().getSerializableExtra("INTENT_EVENT_ID");
        if (event != null) {
            loadEvent(event.getId());
        }
    }

    @Override
    protected void initListener() {
        // In create mode event is still null here, so this call changes nothing and the form stays
        // blank.
        fillViews();
    }

    @Override
    protected void initData() {
        startText.setOnClickListener(this);
        endText.setOnClickListener(this);
        videoIcon.setOnClickListener(this);
        chargeIcon.setOnClickListener(this);
        signIcon.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        coverLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        descLayout.setOnClickListener(this);
    }

    /**
     * Asks only for permissions that findDeniedPermissions reports, under request code 0, which
     * onRequestPermissionsResult checks. If none are reported, it launches the camera straight
     * away under request code 17.
     */
    private void requestPermissions(String... permissions) {
        List<String> needRequestPermissionList = findDeniedPermissions(permissions);
        if (null != needRequestPermissionList && needRequestPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]),
                    0);
        } else {
            cameraImagePath = ToastUtils.createImagePath(activity, 0);
            startActivityForResult(ToastUtils.cameraIntent(cameraImagePath), 17);
        }
    }

    /**
     * A permission goes into the result when it is not granted, or when the system says a
     * rationale should be shown. A permission can therefore be listed even though it is already
     * granted.
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this,
                    perm) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    perm)) {
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }

    private boolean allGranted(int[] grantResults) {
        // An empty result array, as when a request is interrupted, counts as not granted, so the
        // missing-permission dialog appears instead of the camera.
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
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI makes the settings screen open on this app's own details page, where
        // the user can grant the camera permission by hand.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }


    private void loadEvent(int id) {
        presenter.get(activity, ApiRequestParams.apiUrl("/event"),
                ApiRequestParams.vidParams(id), new EmptyCallback() {
                    @Override
                    public void onSuccess(int code, String body) {
                        // The event sits under the "event" key of the response. Events is built
                        // fresh if none exists, otherwise updated in place so the same object
                        // keeps serving submitEvent.
                        JSONObject json = JsonUtils.getObject(JsonUtils.parseObject(body), "event");
                        if (event == null) event = new Events(json);
                        else event.update(json);
                        fillViews();
                    }

                    @Override
                    public void onFailure(int code, String body) {

                    }
                });
    }

    private void submitEvent() {
        String subject = subjectEdit.getText().toString();

        // Checks run in order and stop at the first empty field: subject, start time, end time,
        // cover. One toast at a time tells the user what is missing.
        if (TextUtils.isEmpty(subject)) {
            ToastUtils.showToast(activity, "活动主题不能为空");
        } else if (TextUtils.isEmpty(noticeStartTime)) {
            ToastUtils.showToast(activity, "活动开始时间不能为空");
        } else if (TextUtils.isEmpty(noticeEndTime)) {
            ToastUtils.showToast(activity, "活动结束时间不能为空");
        } else if (TextUtils.isEmpty(cover)) {
            ToastUtils.showToast(activity, "封面不能为空");
        } else {
            String money = amountEdit.getText().toString();
            // Only the charge branch reads the amount field. In the other branches amount keeps
            // the value it last held, either from fillViews or from an earlier parse, and it is
            // sent as is.
            if (isCharge) {
                signType = 3;
                if (TextUtils.isEmpty(money)) {
                    ToastUtils.showToast(activity, "报名金额不能为空");
                    return;
                } else {
                    // Parse failures such as "abc" throw from Double.valueOf and leave the form
                    // untouched with a format toast. For example, "12.5" becomes 1250, and "0.015"
                    // becomes 1.5 then rounds to 2.
                    try {
                        // amount is sent in cents
                        amount = (int) Math.round(Double.valueOf(money) * 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast(activity, "价格格式不正确");
                        return;
                    }
                }
            } else if (isSign) {
                signType = 2;
            } else {
                signType = 0;
            }

            String api;
            HttpRequest.RequestParams post;

            if (event == null) {
                api = "/event/create";
                // The type code is 200 for video and 100 otherwise. This toggle only counts on
                // create, because an update resends the event's stored type.
                post = ApiRequestParams.eventCreateParams(isVideo ? 200 : 100, 0L, subject, noticeStartTime, noticeEndTime, cover, html, null, signType, amount);
            } else {
                api = "/event/update";
                // Sends the stored version with the update, together with the id and type taken
                // from the loaded event.
                post = ApiRequestParams.eventUpdateParams(event.getId(), event.getVersion(), event.getType(), event.getTotal_seconds(), subject, noticeStartTime, noticeEndTime, cover, html, null, signType, amount);
            }

            presenter.post(activity, ApiRequestParams.apiUrl(api),
                    post, new EmptyCallback() {
                        @Override
                        public void onSuccess(int code, String body) {
                            JSONObject json = JsonUtils.getObject(JsonUtils.parseObject(body), "event");
                            // Success is judged by the presence of an "event" object in the
                            // response body, not by the HTTP code. On success the caller gets
                            // RESULT_OK and the screen closes.
                            if (json != null) {
                                ToastUtils.showToast(activity, "发布成功");
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                ToastUtils.showToast(activity, "发布失败");
                            }
                        }

                        @Override
                        public void onFailure(int code, String body) {

                        }
                    });
        }
    }

    private void showDatePicker() {
        // The picker is built once and reused for both fields. The callback therefore reads
        // pickerTarget when the date arrives, and onClick has to set it before calling this
        // method.
        if (datePicker == null) {
            datePicker = SingleDatetimePicker.create(activity, true, true, new SingleDatetimePicker.DatetimePickListener() {
                @Override
                public void onDatetimePicked(Date date, int year, int month, int day, int hour, int minute) {
                    Calendar local = Calendar.getInstance();
                    // Clearing first zeroes the milliseconds and any leftover fields, so the
                    // instant is exactly the picked minute in the device's time zone.
                    local.clear();
                    // The picker reports a 1-based month, and Calendar expects a 0-based one,
                    // hence month - 1.
                    local.set(year, month - 1, day, hour, minute, 0);
                    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    utc.setTimeInMillis(local.getTimeInMillis());
                    // The local parameters are overwritten with UTC fields, so year, month and day
                    // can roll over. For example, 00:30 on the 1st in UTC+8 becomes 16:30 on the
                    // previous day.
                    year = utc.get(Calendar.YEAR);
                    month = utc.get(Calendar.MONTH) + 1;
                    day = utc.get(Calendar.DAY_OF_MONTH);
                    hour = utc.get(Calendar.HOUR_OF_DAY);
                    minute = utc.get(Calendar.MINUTE);
                    StringBuilder builder = new StringBuilder();
                    builder.append(year).append("-");
                    if (month < 10) {
                        builder.append("0");
                    }
                    builder.append(month).append("-");
                    if (day < 10) {
                        builder.append("0");
                    }
                    // The picked local time is converted to UTC and built as an ISO-8601 string,
                    // e.g. 2024-3-5 9:07 in UTC+8 gives "2024-03-05T01:07:00Z", while the label
                    // shows the same instant as local DATE_FORMAT text.
                    builder.append(day).append('T');
                    if (hour < 10) {
                        builder.append('0').append(hour);
                    } else {
                        builder.append(hour);
                    }
                    builder.append(':');
                    if (minute < 10) {
                        builder.append('0').append(minute);
                    } else {
                        builder.append(minute);
                    }
                    builder.append(":00Z");
                    if (pickerTarget == 0) {
                        noticeStartTime = builder.toString();
                        // The label is formatted from the picker's own Date in local time, so it
                        // shows what the user chose, not the UTC text that is stored.
                        startText.setText(DATE_FORMAT.format(date));
                    } else {
                        noticeEndTime = builder.toString();
                        endText.setText(DATE_FORMAT.format(date));
                    }
                }
            });
        }
        datePicker.show(scrollView);
    }

    private void fillViews() {
        if (event != null) {
            // Shared state is reloaded from the event before any widget is touched, so a later
            // submit without edits resends the stored values.
            int state = event.getState();
            //fill content
            noticeStartTime = event.getNotice_start_time();
            noticeEndTime = event.getNotice_end_time();
            cover = event.getCover();
            signType = event.getSign();
            amount = event.getAmount();
            html = event.getDescription();
            //update views
            if (state == 0 || state == 3 || state == 4) {
                submitButton.setVisibility(View.GONE);
                endText.setEnabled(false);
                startText.setEnabled(false);
                reviewText.setEnabled(false);
                amountEdit.setEnabled(false);
                subjectEdit.setEnabled(false);
                coverImage.setEnabled(false);
                chargeIcon.setEnabled(false);
                signIcon.setEnabled(false);
                videoIcon.setEnabled(false);
            }
            // Review text is shown for state 2 always, and for state 4 only when it is non-empty.
            if (state == 2 || (state == 4 && !TextUtils.isEmpty(event.getReview()))) {
                reviewLayout.setVisibility(View.VISIBLE);
                reviewText.setText(event.getReview());
            }
            subjectEdit.setText(event.getSubject());
            // The stored strings are parsed back into Date objects and shown with the local label
            // format, the reverse of what the picker callback does.
            startText.setText(DATE_FORMAT.format(ToastUtils.parseDate(noticeStartTime)));
            endText.setText(DATE_FORMAT.format(ToastUtils.parseDate(noticeEndTime)));

            imageLoader.displayImage(event.getCover(), coverImage);
            // Charge mode shows the amount field with the cents formatted back for display, and
            // hides the sign row. Otherwise the sign row is shown and isSign follows signType 2.
            if (signType == 3) {
                isCharge = true;
                amountLayout.setVisibility(View.VISIBLE);
                amountEdit.setText(TextUtil.formatCents(amount));
                signLayout.setVisibility(View.GONE);
            } else {
                amountLayout.setVisibility(View.GONE);
                signLayout.setVisibility(View.VISIBLE);
                isCharge = false;
                isSign = signType == 2;
            }
            //init page
            isVideo = event.getType() == 200;
            signIcon.setImageResource(isSign ? R.drawable.icon_segment_pressed : R.drawable.icon_segment_normal);
            chargeIcon.setImageResource(isCharge ? R.drawable.icon_segment_pressed : R.drawable.icon_segment_normal);
            videoIcon.setImageResource(isVideo ? R.drawable.icon_segment_pressed : R.drawable.icon_segment_normal);
        }
    }

    /**
     * Shows a loading dialog and posts the file to the image-upload endpoint. Until the response
     * sets cover, submitEvent still sees the old value, or an empty one on a new event.
     */
    private void uploadCover(String path) {
        ToastUtils.showLoading(activity, "图片上传中……");
        HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(path);

        LogUtils.debug(params.toString());

        presenter.post(activity, ApiRequestParams.apiUrl("/user/image/upload"),
                params, new EmptyCallback() {
                    @Override
                    public void onSuccess(int code, String body) {
                        // Guards against the callback arriving when there is no activity to
                        // dismiss the dialog on or update.
                        if (activity == null) {
                            return;
                        }
                        ToastUtils.dismissLoading(activity);
                        JSONObject json = JsonUtils.parseObject(body);
                        if (json == null) {
                            return;
                        }
                        // Only the server's image string is stored. The preview set in
                        // onActivityResult is already showing the local bitmap.
                        cover = JsonUtils.getString(json, "image");
                    }

                    @Override
                    public void onFailure(int code, String body) {
                        // On failure cover is left unchanged, so the preview can show an image
                        // that was never uploaded.
                        ToastUtils.showToast(activity, "图片上传失败！请稍后再试！");
                        ToastUtils.dismissLoading(activity);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave all state unchanged, including a cameraImagePath that
        // was already set.
        if (resultCode != RESULT_OK) {
            return;
        }

        String path = null;

        // Request code 123 returns description HTML from EventDescActivity, 7101 a single picture
        // path from PickMultiPictureActivity, and 17 the camera file whose path was saved before
        // launch.
        switch (requestCode) {
            // event description editor
            case 123:
                html = data.getStringExtra("html");
                break;
            // picture picker
            case 7101:
                path = data.getStringExtra("RESULT_SINGLE_PICTURE");
                break;

            // camera
            case 17:
                path = cameraImagePath;
                break;
        }

        // Only a path that decodes to a bitmap goes on. The bitmap is shown at once as a preview,
        // then compressed to a new path, and that file is uploaded.
        Bitmap bitmap = ToastUtils.decodeBitmap(path);
        if (bitmap != null) {
            coverImage.setImageBitmap(bitmap);
            path = ToastUtils.compressBitmap(activity, bitmap, path, 87);
            uploadCover(path);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_event_cover:
            case R.id.ll_event_cover:
                // The pick-image popup is anchored to the bottom of the scroll view. Both the
                // cover image and its surrounding row open it.
                popupWindow.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
                break;

            case R.id.tv_pickImage:
                // Picture picker result comes back under code 7101. The popup is closed right
                // after launch.
                startActivityForResult(new Intent(activity, PickMultiPictureActivity.class), 7101);
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.v_pick_img_pop_blank:
            case R.id.tv_cancel:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;

            case R.id.tv_takeImage:
                // Without the grant, the permission flow decides whether the camera starts, either
                // directly or after the user answers. With it, a new image path is made and the
                // camera starts under code 17.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(cameraPermissions);
                } else {
                    cameraImagePath = ToastUtils.createImagePath(activity, 0);
                    startActivityForResult(ToastUtils.cameraIntent(cameraImagePath), 17);
                }
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;

            case R.id.tv_event_start:
                // The target must be set before showDatePicker, because the shared picker's
                // callback reads it.
                pickerTarget = 0;
                showDatePicker();
                break;

            case R.id.tv_event_end:
                pickerTarget = 1;
                showDatePicker();
                break;

            case R.id.iv_event_is_video:
                isVideo = !isVideo;
                videoIcon.setImageResource(isVideo ? R.drawable.icon_segment_pressed : R.drawable.icon_segment_normal);
                break;

            case R.id.iv_event_is_charge:
                // Turning charge on swaps the sign row for the amount row, and turning it off
                // swaps them back. isSign itself keeps its value either way.
                isCharge = !isCharge;
                if (isCharge) {
                    chargeIcon.setImageResource(R.drawable.icon_segment_pressed);
                    amountLayout.setVisibility(View.VISIBLE);
                    signLayout.setVisibility(View.GONE);
                } else {
                    chargeIcon.setImageResource(R.drawable.icon_segment_normal);
                    amountLayout.setVisibility(View.GONE);
                    signLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.iv_event_is_sign:
                isSign = !isSign;
                signIcon.setImageResource(isSign ? R.drawable.icon_segment_pressed : R.drawable.icon_segment_normal);
                break;

            case R.id.btn_submit:
                submitEvent();
                break;
            case R.id.ll_event_desc:
                // The current HTML is passed to the editor so it can start from the existing text.
                // The result comes back under code 123.
                Intent intent = new Intent(activity, EventDescActivity.class);
                intent.putExtra("html", html);
                activity.startActivityForResult(intent, 123);
                break;
            default:
                // Any other id goes to BaseActivity's handler.
                super.onClick(v);

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 0 is the only code used by requestPermissions in this activity.
        if (requestCode == 0) {
            if (!allGranted(grantResults)) {
                DialogUtils.ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                // Callback type 0 (cancel) only closes the popup, and type 1 opens this app's
                // settings page so the permission can be granted there.
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int type) {
                        switch (type) {
                            case 0:
                                if (popupWindow != null && popupWindow.isShowing()) {
                                    popupWindow.dismiss();
                                }
                                break;
                            case 1:
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else {
                // After a grant, the camera starts the same way as when the permission was already
                // held.
                cameraImagePath = ToastUtils.createImagePath(activity, 0);
                startActivityForResult(ToastUtils.cameraIntent(cameraImagePath), 17);
            }
        }
    }

}
