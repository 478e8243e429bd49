/*
 * Runs a purchase-posting screen that collects a project name, a planting region, an end date,
 * payment, invoice and quote choices, and up to nine photos. Photos come from the camera, after a
 * permission check, or from a multi-picker. Each photo is saved as a copy, and its bitmap and path
 * are kept at the same index in two parallel lists. On submit, the fields are checked, every photo
 * path is uploaded, and the returned image names are collected into mediaArray before the create
 * request is posted. Any change to the photos clears mediaArray, so an unchanged resubmit skips
 * the upload.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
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

import com.weltario.components.DialogUtils;
import com.weltario.view.NoScrollGridView;
import com.weltario.components.SingleCityPicker;
import com.weltario.components.SingleDatetimePicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleEditableImageAdapter;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.beans.UsePlantPlace;
import com.weltario.miaomubao.beans._StringInt;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendPurchasePictureActivity extends BaseActivity implements OnItemMoreListener,
        AdapterView.OnItemClickListener, SingleCityPicker.CityPickListener {

    private EditText projectNameEdit;
    private TextView limitTimeView, plantAddressView, payWayView, invoiceRequireView,
            quoteRequireView;
    private PopupWindow pickImagePopup, requirePopup;
    private ScrollView scrollView;
    private NoScrollGridView gridView;
    private SimpleEditableImageAdapter<Bitmap> imageAdapter;
    /**
     * Grid contents: the photos in order, followed by the add-photo placeholder while there are
     * fewer than nine, so index i matches imagePaths index i.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Saved file paths of the chosen photos, in the same order as bitmaps; a camera photo goes to
     * the first slot in imageSlots that no entry here uses.
     */
    private List<String> imagePaths = new ArrayList<>();
    /**
     * Nine camera target paths filled in initBasic; its length is the photo cap used by the picker
     * count, the trim checks and onItemClick.
     */
    private String[] imageSlots = new String[9];
    /**
     * The add-photo tile; onItemMore finds it by identity to know whether it was trimmed from the
     * list.
     */
    private Bitmap placeholderBitmap;
    /**
     * Each option id starts as the number of the first entry of its option array; requestCount is
     * passed to the create request and is set to 10 after a fresh upload or 0 when the earlier
     * upload is reused.
     */
    private int requestCount = 10, invoiceId = Purchase.INVOICE[0].no,
            payWayId = Purchase.PAY[0].no, quoteId = Purchase.QUOTE[0].no;
    private TextView [] requireTextViews = new TextView[5];
    /**
     * Uploaded image entries sent with the create request; whenever it is cleared, its length
     * stops matching imagePaths, which forces a new upload.
     */
    private JSONArray mediaArray = new JSONArray();
    private SingleCityPicker cityPicker;
    private SingleDatetimePicker datetimePicker;
    /**
     * postCode is set only by onCityPicked and is not restored from preferences, so submitting
     * needs a region picked on this screen; endTime is the padded date text from the date picker.
     */
    private String province, city, district, postCode, endTime, projectId;
    private int requireType = 0; // 0: payWay, 1: invoice, 2:quote
    private Calendar calendar = Calendar.getInstance();
    /**
     * Persisted plant location; it is loaded in initBasic and saved after each city pick.
     */
    private UsePlantPlace plantPlace = new UsePlantPlace();

    /** The saved copy of each slot's photo, as imagePaths holds it. */
    private Map<String, String> slotCopies = new HashMap<>();

    /**
     * Asks ToastUtils.freeCameraSlot for a camera target path from the nine slots, the saved
     * copies and the paths in use; the call before the camera starts and the call in
     * onActivityResult must get the same answer.
     */
    private String freeImageSlot() {
        return ToastUtils.freeCameraSlot(imageSlots, slotCopies, imagePaths);
    }

    /**
     * Only permissions still needing a request are asked for, with request code 0, answered in
     * onRequestPermissionsResult; with none left, the camera starts at once under request code 17.
     */
    private void requestPermissionsOrTakePhoto(String... permissions) {
        List<String> needRequestPermissions = filterUngrantedPermissions(permissions);
        if (needRequestPermissions == null || needRequestPermissions.size() <= 0) {
            // The photo is written to the first free slot, which onActivityResult looks up again,
            // so the list must not change in between.
            startActivityForResult(ToastUtils.getCameraIntent(freeImageSlot()), 17);
        } else {
            ActivityCompat.requestPermissions(this, needRequestPermissions.toArray(
                    new String[needRequestPermissions.size()]), 0);
        }
    }

    /**
     * Checks run in order and stop at the first failure with a toast: name, region post code, end
     * date present, end date after now, then at least one photo.
     */
    private void submitPurchase() {
        String projectName = projectNameEdit.getText().toString();
        if (TextUtils.isEmpty(projectName)) {
            ToastUtils.showToast(activity, "项目名称不能为空！");
            return;
        }
        if (TextUtils.isEmpty(postCode)) {
            ToastUtils.showToast(activity, "用苗地不能为空！");
            return;
        }
        if (TextUtils.isEmpty(endTime)) {
            ToastUtils.showToast(activity, "结束时间不能为空！");
            return;
        }
        if (ToastUtils.parseDate(endTime).getTime() < new Date().getTime()) {
            ToastUtils.showToast(activity, "结束时间必须大于当前时间！");
            return;
        }
        if (imagePaths.size() == 0) {
            ToastUtils.showToast(activity, "拍照上传时，清单图片不能为空！");
            return;
        }
        uploadImagesThenSubmit(projectName);
    }

    /**
     * A size mismatch means the photos changed since the last upload (or were never uploaded), so
     * every path is sent again; matching sizes reuse the current mediaArray.
     */
    private void uploadImagesThenSubmit(final String projectName) {
        if (imagePaths.size() != mediaArray.length()) {
            ToastUtils.showLoading(activity, "图片上传中……");
            JsonUtils.clearArray(mediaArray);
            // Each reply writes to its own captured index, so medias keeps photo order whatever
            // order the replies come in; for example, with three photos answering 2, 0, 1, the
            // third success sees a count of 3 and triggers creation.
            final Media_[] medias = new Media_[imagePaths.size()];
            final int[] uploadCount = {0};
            for (int i = 0; i < imagePaths.size(); i++) {
                HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(imagePaths.get(i));
                final int index = i;
                presenter.post(activity, ApiRequestParams.apiUrl("/user/image/upload"), params, new EmptyCallback() {
                    @Override
                    public void onSuccess(int code, String result) {
                        if (activity == null) return;
                        JSONObject jsonObject = JsonUtils.parseObject(result);
                        // An unparsable reply returns without counting, so the count never reaches
                        // the photo total and no project is created from this round.
                        if (jsonObject == null) return;
                        medias[index] = new Media_(JsonUtils.getString(jsonObject, "image"),
                                null, 1);
                        uploadCount[0] ++;
                        ToastUtils.dismissLoading(activity);
                        if (uploadCount[0] == imagePaths.size()) {
                            mediaArray = Media_.MediaArrayToJsonArray(medias);
                            requestCount = 10;
                            ToastUtils.showToast(activity, "图片全部上传成功！正在发送供应……");
                            createPurchaseProject(projectName);
                        }
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        // After a failure the count cannot reach the total, and mediaArray stays
                        // cleared, so the next submit uploads every photo again.
                        ToastUtils.showToast(activity, "图片上传失败！请稍后再试");
                        ToastUtils.dismissLoading(activity);
                    }
                });
            }
        } else {
            requestCount = 0;
            createPurchaseProject(projectName);
        }
    }

    /**
     * Posts the form fields, mediaArray and the chosen option ids as a create request.
     */
    private void createPurchaseProject(String projectName) {
        String url = ApiRequestParams.apiUrl("/purchase/project/create");
        HttpRequest.RequestParams params = ApiRequestParams.projectCloseParams(projectName, province, city,
                district, postCode, endTime, mediaArray, invoiceId, payWayId, quoteId,
                requestCount);
        LogUtils.debug("----------  " + url + "?" + params);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int code, String result) {
                if (activity == null) return;
                JSONObject jsonObject = JsonUtils.parseObject(result);
                if (jsonObject == null) return;
                projectId = JsonUtils.getString(jsonObject, "pid");
                // A non-empty pid in the reply means the project exists: result 573 is set, this
                // screen closes, and the project list screen opens.
                if (!TextUtils.isEmpty(projectId)) {
                    ToastUtils.showToast(activity, "采购项目创建成功！");
                    setResult(573);
                    finish();
                    startActivity(new Intent(activity, MyPurchaseProjectActivity.class));
                } else ToastUtils.showToast(activity, "采购项目创建失败！");
            }

            @Override
            public void onFailure(int code, String info) {

            }
        });
    }

    /**
     * An empty result array counts as not granted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        // A single denied entry makes the whole result count as not granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 请求权限检查
     *
     * @param permissions 需要检查的权限
     */
    private List<String> filterUngrantedPermissions(String[] permissions) {
        // A permission is listed if it is not granted, or if the system says a rationale should be
        // shown; the returned list is never null, and an empty list lets the camera start.
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }

    /**
     * Only the camera permission is checked before taking a photo.
     */
    protected String[] cameraPermissions = {Manifest.permission.CAMERA};

    /**
     * Opens the system app-details page for this package, so a user who denied the camera can
     * grant it there; it is reached from option 1 of the missing-permission dialog.
     */
    @Override
    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 matches the request made in requestPermissionsOrTakePhoto; once every permission
        // is granted, the camera starts right away with request code 17.
        if (requestCode == 0) {
            if (!allPermissionsGranted(grantResults)) {
                ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!",
                        "取消", "确定");
                ShowMissingPermission.setCallBack(
                        new ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int option) {
                        // Option 0 only closes the photo-source popup; option 1 opens the settings
                        // page.
                        switch (option) {
                            case 0:
                                if (pickImagePopup != null && pickImagePopup.isShowing()) {
                                    pickImagePopup.dismiss();
                                }
                                break;
                            case 1:
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else {
                startActivityForResult(ToastUtils.getCameraIntent(freeImageSlot()), 17);
            }
        }
    }

    private View.OnClickListener pickImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_takeImage:
                    // If the camera permission is missing, the request path is taken; either way
                    // the popup is dismissed right after.
                    if (ContextCompat.checkSelfPermission(SendPurchasePictureActivity.this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissionsOrTakePhoto(cameraPermissions);
                    } else {
                        startActivityForResult(ToastUtils.getCameraIntent(freeImageSlot()),
                                17);
                    }
                    if (pickImagePopup != null && pickImagePopup.isShowing()) {
                        pickImagePopup.dismiss();
                    }
                    break;
                case R.id.tv_pickImage:
                    Intent intent = new Intent(activity, PickMultiPictureActivity.class);
                    // The picker is told how many slots remain: with four photos it may return 9 -
                    // 4 = 5 more; its result arrives under request code 7101.
                    intent.putExtra("PICK_PICTURE_COUNTS",
                            imageSlots.length - imagePaths.size());
                    startActivityForResult(intent, 7101);
                    if (pickImagePopup != null && pickImagePopup.isShowing()) {
                        pickImagePopup.dismiss();
                    }
                    break;
                case R.id.tv_cancel:
                case R.id.v_pick_img_pop_blank:
                    if (pickImagePopup != null && pickImagePopup.isShowing()) {
                        pickImagePopup.dismiss();
                    }
                    break;
            }
        }
    };

    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every click closes the popup; the cancel and blank-area views fall outside the
            // switch and change nothing.
            if (requirePopup.isShowing()) requirePopup.dismiss();
            switch (view.getId()) {
                case R.id.tv_pop_text0:
                case R.id.tv_pop_text1:
                case R.id.tv_pop_text2:
                case R.id.tv_pop_text3:
                case R.id.tv_pop_text4:
                    try {
                        // The tag is the option set by showRequirePopup, and requireType, set in
                        // onClick before the popup opened, picks which view and id it updates.
                        _StringInt stringInt = (_StringInt) view.getTag();
                        switch (requireType) {
                            case 0:
                                payWayView.setText(stringInt.text);
                                payWayId = stringInt.no;
                                break;
                            case 1:
                                invoiceRequireView.setText(stringInt.text);
                                invoiceId = stringInt.no;
                                break;
                            case 2:
                                quoteRequireView.setText(stringInt.text);
                                quoteId = stringInt.no;
                                break;
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * The popup is built once and reused; each call fills one row per option and hides the rest,
     * for example three options show rows 0 to 2 and hide rows 3 and 4. Null texts leaves the rows
     * as they were.
     */
    private void showRequirePopup(_StringInt[] texts) {
        if (requirePopup == null) {
            View view = getLayoutInflater().inflate(R.layout.pop_purchase_require, null);
            requireTextViews [0] = view.findViewById(R.id.tv_pop_text0);
            requireTextViews [1] = view.findViewById(R.id.tv_pop_text1);
            requireTextViews [2] = view.findViewById(R.id.tv_pop_text2);
            requireTextViews [3] = view.findViewById(R.id.tv_pop_text3);
            requireTextViews [4] = view.findViewById(R.id.tv_pop_text4);
            view.findViewById(R.id.ll_more_pop_cancel).setOnClickListener(popupClickListener);
            view.findViewById(R.id.v_more_pop_blank).setOnClickListener(popupClickListener);
            requireTextViews [0].setOnClickListener(popupClickListener);
            requireTextViews [1].setOnClickListener(popupClickListener);
            requireTextViews [2].setOnClickListener(popupClickListener);
            requireTextViews [3].setOnClickListener(popupClickListener);
            requireTextViews [4].setOnClickListener(popupClickListener);
            requirePopup = ToastUtils.createPopupWindow(view, true);
        }
        if (texts != null) {
            int i = 0;
            for (_StringInt stringInt: texts) {
                requireTextViews [i].setVisibility(View.VISIBLE);
                requireTextViews [i].setText(stringInt.text);
                requireTextViews [i].setTag(stringInt);
                i ++;
            }
            for (int j = i; j < 5; j ++) {
                requireTextViews [j].setVisibility(View.GONE);
            }
        }
        if (!requirePopup.isShowing()) requirePopup.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
    }

    /**
     *
     * @param requestCode 请求的代码.
     * @param resultCode 返回的代码.
     * @param data 返回的数据.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 17:
                    try {
                        // The free slot is looked up before add, so it is the slot the camera just
                        // wrote to.
                        String slot = freeImageSlot();
                        // The camera image in the slot is decoded, a copy is saved with the
                        // argument 87, and the copy's path becomes the photo's entry, recorded per
                        // slot in slotCopies.
                        Bitmap bmp = ToastUtils.decodeBitmap(slot);
                        slotCopies.put(slot, ToastUtils.saveBitmap(activity, bmp,
                                slot, 87));
                        imagePaths.add(slotCopies.get(slot));
                        // Clearing mediaArray forces the next submit to upload again, since the
                        // photo set changed.
                        JsonUtils.clearArray(mediaArray);
                        // Inserting at size - 1 keeps the placeholder last; with eight photos plus
                        // the placeholder, the new photo goes to index 8, giving ten entries, and
                        // the placeholder at index 9 is then removed.
                        bitmaps.add(bitmaps.size() - 1, bmp);
                        if (bitmaps.size() == imageSlots.length + 1) {
                            bitmaps.remove(imageSlots.length);
                            imageAdapter.setLastItemDeletable(true);
                        }
                        imageAdapter.notifyDataSetChanged();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    break;
                case 7101:
                    ArrayList<String> paths = data.getStringArrayListExtra("RESULT_MULTI_PICTURES");
                    // A missing path list leaves photos and mediaArray as they were.
                    if (paths == null) return;
                    JsonUtils.clearArray(mediaArray);
                    for (String path: paths) {
                        Bitmap bmp = ToastUtils.decodeBitmap(path);
                        imagePaths.add(ToastUtils.saveBitmap(activity, bmp, path, 87));
                        bitmaps.add(bitmaps.size() - 1, bmp);
                    }
                    // The placeholder is trimmed only when exactly nine photos plus the
                    // placeholder are present, which the remaining count given to the picker is
                    // meant to bring about.
                    if (bitmaps.size() == imageSlots.length + 1) {
                        bitmaps.remove(imageSlots.length);
                        imageAdapter.setLastItemDeletable(true);
                    }
                    imageAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_purchase_picture;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("发布采购");
        // This screen hides the add-plant row and its divider line, so a purchase is posted from
        // photos only.
        findViewById(R.id.ll_add_plant).setVisibility(View.GONE);
        findViewById(R.id.v_add_plant_line).setVisibility(View.GONE);
        calendar.roll(Calendar.DAY_OF_YEAR, 1);
        projectNameEdit = findViewById(R.id.et_project_name);
        limitTimeView = findViewById(R.id.tv_limit_time);
        plantAddressView = findViewById(R.id.tv_plant_address);
        payWayView = findViewById(R.id.tv_pay_way);
        invoiceRequireView = findViewById(R.id.tv_invoice_require);
        quoteRequireView = findViewById(R.id.tv_quote_require);
        plantAddressView.setOnClickListener(this);
        limitTimeView.setOnClickListener(this);

        /********************以下是gridView设置*********************/
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addphoto);
        // The placeholder is the first grid entry, so the first tap on an empty grid lands on it.
        bitmaps.add(placeholderBitmap);
        scrollView = findViewById(R.id.sv_lay);
        gridView = findViewById(R.id.ngv_media);
        imageAdapter = new SimpleEditableImageAdapter<>(activity, bitmaps);
        imageAdapter.setDeletable(true);
        imageAdapter.setDeleteListener(this);
        // One camera target path is made per slot index, nine in all.
        for (int i = 0; i < imageSlots.length; i ++) {
            imageSlots[i] = ToastUtils.createImagePath(activity, i);
        }
        pickImagePopup = ToastUtils.createPickImagePopup(activity, pickImageClickListener);
        // The saved region names are restored for display and for the request, but postCode is
        // not, so onCityPicked must still run before submit.
        SharedPrefsUtil.loadObject(activity, plantPlace);
        province = plantPlace.getProvince();
        city = plantPlace.getCity();
        district = plantPlace.getDistrict();
        plantAddressView.setText(plantPlace.getRegion());
    }

    @Override
    protected void initListener() {
        gridView.setAdapter(imageAdapter);
        cityPicker = SingleCityPicker.create(activity, this);
        datetimePicker = SingleDatetimePicker.createDatePicker(activity,
                new SingleDatetimePicker.DatetimePickListener() {
            @Override
            public void onDatetimePicked(Date date, int year, int month, int day,
                                         int hour, int minute) {
                // Builds the end date as year-month-day, with a leading zero below 10, so month 3
                // and day 7 give "-03-07" after the year.
                endTime = new StringBuilder().append(year).append("-")
                        .append(month < 10 ? "0": "").append(month).append("-")
                        .append(day < 10 ? "0": "").append(day).toString();
                limitTimeView.setText(endTime);
            }
        });
    }

    @Override
    protected void initData() {
        gridView.setOnItemClickListener(this);
        invoiceRequireView.setOnClickListener(this);
        payWayView.setOnClickListener(this);
        quoteRequireView.setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Every bitmap, including the placeholder, is recycled before the list is cleared.
        for (Bitmap bitmap: bitmaps) {
            if (bitmap != null) bitmap.recycle();
        }
        bitmaps.clear();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Only the tile at index imagePaths.size(), the placeholder, opens the source popup; with
        // nine photos no tile sits at index 9, so the popup cannot open.
        if (position > imageSlots.length) return;
        if (position == imagePaths.size()) {
            pickImagePopup.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onItemMore(View view, final int position) {
        // The dialog is built for any tile but shown only when position is not the placeholder's
        // index.
        Dialog dialog = DialogUtils.createConfirmDialog(activity, "删除图片", "确定删除这张图片吗？",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same index is removed from both parallel lists, keeping them
                        // aligned.
                        bitmaps.remove(position);
                        imagePaths.remove(position);
                        JsonUtils.clearArray(mediaArray);
                        // The placeholder is missing only after nine photos had trimmed it, so one
                        // is appended again and the last tile is no longer deletable.
                        if (!bitmaps.contains(placeholderBitmap)) {
                            bitmaps.add(placeholderBitmap);
                            imageAdapter.setLastItemDeletable(false);
                        }
                        imageAdapter.notifyDataSetChanged();
                    }
                });
        if (!dialog.isShowing() && imagePaths.size() != position) dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_plant_address:
                cityPicker.show(scrollView);
                break;
            case R.id.tv_limit_time:
                datetimePicker.show(scrollView);
                break;
            case R.id.tv_pay_way:
                // requireType is set before the popup opens so popupClickListener knows which
                // choice the tapped option belongs to.
                requireType = 0;
                showRequirePopup(Purchase.PAY);
                break;
            case R.id.tv_invoice_require:
                requireType = 1;
                showRequirePopup(Purchase.INVOICE);
                break;
            case R.id.tv_quote_require:
                requireType = 2;
                showRequirePopup(Purchase.QUOTE);
                break;
            case R.id.btn_submit:
                submitPurchase();
                break;
            // Ids not handled here go to the base activity.
            default: super.onClick(v);
        }
    }

    @Override
    public void onCityPicked(SingleCityPicker.Region province, SingleCityPicker.Region city,
                             SingleCityPicker.Region district) {
        // A null level clears its field, but plantPlace is only updated for non-null levels, so
        // the saved preferences keep the earlier names for any level left out.
        if (province != null) {
            this.province = province.getName();
            plantPlace.setProvince(this.province);
        } else this.province = null;
        if (city != null) {
            this.city = city.getName();
            // The city's post code is the value submitPurchase checks to know that a region was
            // picked.
            postCode = city.getPostCode();
            plantPlace.setCity(this.city);
        } else {
            this.city = null;
            postCode = null;
        }
        if (district != null) {
            this.district = district.getName();
            plantPlace.setDistrict(this.district);
        } else this.district = null;
        plantAddressView.setText(cityPicker.getAddress());
        SharedPrefsUtil.saveObject(activity, plantPlace);
    }
}
