/*
 * Collects a quote for the Purchase passed in the intent (price, quantity, remark, an origin
 * region and up to eight photos) and posts it to the server. Photos come from a multi-picture
 * picker or the camera through a bottom popup. Each photo is decoded, re-saved and tracked in
 * three index-aligned lists: bitmaps for the grid, uploadedPaths for the files to send, and
 * photoSlots for reusing camera slots. On submit the fields are checked and every photo is
 * uploaded in parallel. Only after all uploads report success is the quote created with the
 * returned image entries. A successful quote sets a result code, posts an EventBus message
 * carrying the list position from the intent, and closes the screen.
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
import android.provider.Settings;
import android.text.InputFilter;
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

import com.weltario.view.NoScrollGridView;
import com.weltario.components.SingleCityPicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleEditableImageAdapter;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.UsePlantPlace;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.DecimalFilter;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for the submit button, for photo delete buttons (onItemMore), for grid
 * taps and for the city picker's result.
 */
public class SendReportPriceActivity extends BaseActivity implements OnItemMoreListener, AdapterView.OnItemClickListener, SingleCityPicker.CityPickListener {

    /**
     * Read from the PURCHASE_INFO extra; its sid identifies what the quote is for, and its unit
     * labels the count and price fields.
     */
    private Purchase purchase;

    /**
     * Comes from the LIST_POS extra (0 if absent) and is sent back unchanged in the
     * send_report_succeed event.
     */
    private int listPos;

    private EditText priceEdit;
    private EditText countEdit;
    private EditText remarkEdit;
    private TextView addressView;
    private TextView unitPriceView;
    private TextView unitCountView;
    private NoScrollGridView mediaGridView;

    private ScrollView scrollView;

    private SingleCityPicker cityPicker;

    private PopupWindow popupWindow;

    private Bitmap placeholderBitmap;

    private SimpleEditableImageAdapter imageAdapter;

    /**
     * Holds the server media entries from the last complete upload. uploadImagesThenSubmit treats
     * the photos as already uploaded when its length matches the size of uploadedPaths, and
     * deleting a photo clears it so the next submit uploads again.
     */
    private JSONArray uploadedMedia = new JSONArray();

    /**
     * Holds the grid contents: the decoded photos, followed by placeholderBitmap as an add-photo
     * cell while fewer than imagePaths.length photos exist, so with n photos the placeholder sits
     * at index n.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();

    /**
     * Holds the local paths returned by saveBitmap, one per photo in grid order; these files are
     * what get uploaded, and the list's size is also the index of the placeholder cell.
     */
    private List<String> uploadedPaths = new ArrayList<>();

    /**
     * One cache file path per photo slot; the length (8) is the photo limit, and a new photo
     * takes the first slot not listed in photoSlots.
     */
    private String[] imagePaths = new String[8];

    /**
     * Index-aligned with uploadedPaths: the cache slot path of a camera photo, or null for a
     * picked photo.
     */
    private List<String> photoSlots = new ArrayList<>();

    /**
     * Holds the region names sent with the quote; initBasic restores province, city and district
     * from saved preferences.
     */
    private String provinceName;
    private String cityName;
    private String districtName;
    /**
     * Required by the submit check and set only when the picker returns a city, so it stays null
     * until a city is picked on this screen.
     */
    private String postCode;

    /**
     * Loaded from SharedPrefsUtil in initBasic to prefill the address text, and saved again after
     * each pick.
     */
    private UsePlantPlace plantOriginPlace = new UsePlantPlace();

    /**
     * Handles the photo popup: the blank area or cancel just closes it, while pick and take each
     * launch their flow and then close it.
     */
    private View.OnClickListener pickerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.v_pick_img_pop_blank:
                case R.id.tv_cancel:
                    if (popupWindow != null && popupWindow.isShowing()) {

                        popupWindow.dismiss();
                    }
                    break;
                case R.id.tv_pickImage:


                    // Asks the picker for at most the remaining capacity; for example, with 3
                    // photos already added it asks for 8 - 3 = 5, and the result arrives under
                    // request code 7101.
                    startActivityForResult(new Intent(activity, com.weltario.miaomubao.activity.PickMultiPictureActivity.class)
                            .putExtra("PICK_PICTURE_COUNTS", imagePaths.length - uploadedPaths.size()), 7101);

                    if (popupWindow != null && popupWindow.isShowing()) {

                        popupWindow.dismiss();
                    }
                    break;

                case R.id.tv_takeImage:

                    // Without the camera grant, the permission request runs first and
                    // onRequestPermissionsResult launches the camera on success; with the grant,
                    // the camera writes straight into the first free slot file and returns under
                    // request code 17.
                    if (ContextCompat.checkSelfPermission(SendReportPriceActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        takePhotoWithPermission(cameraPermissions);
                    }
                    else {

                        startActivityForResult(ToastUtils.getTakePhotoIntent(imagePaths[freeImageSlot()]), 17);
                    }

                    if (popupWindow != null && popupWindow.isShowing()) {

                        popupWindow.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Lists the permissions the camera flow needs; passed to takePhotoWithPermission.
     */
    protected String[] cameraPermissions = new String[] {Manifest.permission.CAMERA};

    /**
     * Returns the first slot whose path no camera photo holds; picked photos have null in
     * photoSlots, so they never occupy a slot. For example, photoSlots [slot0, null, slot2] gives
     * 1. When every slot is held it returns imagePaths.length, and indexing imagePaths with that
     * throws ArrayIndexOutOfBoundsException.
     */
    private int freeImageSlot() {

        for (int i = 0; i < imagePaths.length; i++) {

            if (!photoSlots.contains(imagePaths[i])) {

                return i;
            }
        }

        return imagePaths.length;
    }

    /**
     * Launches the camera when nothing is left to ask for; otherwise requests the remaining
     * permissions with request code 0, which onRequestPermissionsResult matches.
     */
    private void takePhotoWithPermission(String... permissions) {

        List<String> deniedPermission = filterDeniedPermissions(permissions);

        if (deniedPermission == null || deniedPermission.size() <= 0) {

            startActivityForResult(ToastUtils.getTakePhotoIntent(imagePaths[freeImageSlot()]), 17);
        }
        else {

            ActivityCompat.requestPermissions(SendReportPriceActivity.this, deniedPermission.toArray(new String[deniedPermission.size()]), 0);
        }
    }

    /**
     * Counts a permission as still needed if it is not granted, or if the system says a rationale
     * should be shown, so a granted permission with a rationale pending is requested again. The
     * returned list is never null.
     */
    private List<String> filterDeniedPermissions(String[] permissions) {

        List<String> deniedPermission = new ArrayList<String>();

        for (String permission : permissions) {

            if (ContextCompat.checkSelfPermission(SendReportPriceActivity.this, permission) == PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(SendReportPriceActivity.this, permission)) {

                continue;
            }
            else {

                deniedPermission.add(permission);
            }
        }

        return deniedPermission;
    }

    /**
     * Opens the region picker; the choice comes back through onCityPicked.
     */
    private View.OnClickListener addressClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.tv_plant_address:
                    cityPicker.show(scrollView); //显示三级联动地址选择对话框
                    break;
            }
        }
    };

    /**
     * Posts the purchase sid, scaled price, count, remark, uploaded media and region. Only a
     * parsed reply whose message is OK counts as success; any other parsed reply shows a failure
     * toast, and a network failure leaves the user on the form with no message.
     */
    private void submitReport(double price, int count, String remark) {

        String url = ApiRequestParams.apiUrl("/purchase/quote/create");

        HttpRequest.RequestParams requestParams = ApiRequestParams.quoteParams(purchase.getSid(), price, count, remark, uploadedMedia, provinceName, cityName, districtName, postCode);

        LogUtils.debug("----------  " + url + "?" + requestParams);

        presenter.post(activity, url, requestParams, new EmptyCallback() {

            @Override
            public void onSuccess(int statusCode, String response) {

                JSONObject obj = JsonUtils.parseObject(response);

                if (activity != null) {

                    if (obj != null) {

                        if ("OK".equals(JsonUtils.getString(obj, "message"))) {

                            ToastUtils.showToast(activity, "报价成功！");
                            // The result code reaches a caller that started this screen for a
                            // result, and the event carries listPos for EventBus subscribers; both
                            // are issued before finish.
                            setResult(572);

                            EventMessage<Integer> eventMessage = new EventMessage<Integer>("send_report_succeed", listPos);
                            EventBus.getDefault().post(eventMessage);

                            SendReportPriceActivity.this.finish();
                        }
                        else {

                            ToastUtils.showToast(activity, "报价失败！");
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Skips uploading when uploadedMedia already has one entry per photo, which covers both no
     * photos (0 == 0) and a retry after a complete upload. Otherwise every path is uploaded at
     * once, and each reply fills its own index in medias, so the final array keeps grid order
     * whatever order the replies arrive in.
     */
    private void uploadImagesThenSubmit(double price, int count, String remark) {

        if (uploadedPaths.size() == uploadedMedia.length()) {

            submitReport(price, count, remark);
        }
        else {

            ToastUtils.showLoading(activity, "图片上传中……");

            JsonUtils.clearArray(uploadedMedia);

            final Media_[] medias = new Media_[uploadedPaths.size()];

            // Uses a one-element array so the anonymous callbacks can share a counter of
            // successful replies; when it reaches the photo count, the quote is submitted. A reply
            // that does not parse as JSON is not counted.
            final int[] uploadCounts = new int[] {0};

            for (int i = 0; i < uploadedPaths.size(); i++) {

                final int index = i;

                HttpRequest.RequestParams requestParams = ApiRequestParams.uploadFilePathParams(uploadedPaths.get(i));

                presenter.post(activity, ApiRequestParams.apiUrl("/user/image/upload"),  requestParams, new EmptyCallback() {

                    @Override
                    public void onSuccess(int statusCode, String response) {

                        if (activity == null) {

                            return;
                        }

                        JSONObject object = JsonUtils.parseObject(response);

                        if (object == null) {

                            return;
                        }

                        medias[index] = new Media_(JsonUtils.getString(object, "image"), null, 1);
                        uploadCounts[0]++;

                        ToastUtils.dismissLoading(activity);

                        if (uploadCounts[0] == uploadedPaths.size()) {

                            // Replacing uploadedMedia makes its length equal the size of
                            // uploadedPaths, so a resubmit after a failed quote skips the upload.
                            uploadedMedia = Media_.MediaArrayToJsonArray(medias);

                            ToastUtils.showToast(activity, "图片全部上传成功！正在发送供应……");
                            submitReport(price, count, remark);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {

                        ToastUtils.showToast(activity, "图片上传失败！请稍后再试");

                        ToastUtils.dismissLoading(activity);
                    }
                });
            }
        }
    }

    /**
     * Checks that price, count and an origin city are present before anything is sent.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_submit:

                String price = priceEdit.getText().toString();
                String count = countEdit.getText().toString();
                String remark = remarkEdit.getText().toString();

                if (TextUtils.isEmpty(price)) {

                    ToastUtils.showToast(activity, "价格不能为空");
                    return;
                }

                if (TextUtils.isEmpty(count)) {

                    ToastUtils.showToast(activity, "数量不能为空");
                    return;
                }

                if (TextUtils.isEmpty(postCode)) {

                    ToastUtils.showToast(activity, "苗源地不能为空");
                    return;
                }

                // Input that fails to parse leaves its value at 0, and the submit still goes
                // ahead; for example, a count beyond int range such as 3000000000 fails parseInt
                // and is sent as 0.
                double priceValue = 0.0;
                int countValue = 0;

                try {

                    priceValue = Double.valueOf(price);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {

                    countValue = Integer.parseInt(count);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Scales the price by 100 before sending; for example, 12.5 becomes 1250.0.
                uploadImagesThenSubmit(priceValue * 100, countValue, remark);
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Creates the views, the adapter, the slot paths and the popup; initListener and initData use
     * the fields set here.
     */
    @Override
    protected void initBasic(Bundle savedInstanceState) {

        setTitle("报价");

        purchase = (Purchase) getIntent().getSerializableExtra("PURCHASE_INFO");
        listPos = getIntent().getIntExtra("LIST_POS", 0);

        // One shared Bitmap instance marks the add-photo cell, and later code finds it by identity
        // through contains.
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addphoto);

        bitmaps.add(placeholderBitmap);

        scrollView = (ScrollView) findViewById(R.id.sv_lay);
        priceEdit = (EditText) findViewById(R.id.et_plant_price);

        priceEdit.setFilters(new InputFilter[]{new DecimalFilter(2)});

        countEdit = (EditText) findViewById(R.id.et_plant_count);
        remarkEdit = (EditText) findViewById(R.id.et_plant_remark);
        addressView = (TextView) findViewById(R.id.tv_plant_address);
        unitPriceView = (TextView) findViewById(R.id.tv_plant_unit_price);
        unitCountView = (TextView) findViewById(R.id.tv_plant_unit_count);
        mediaGridView = (NoScrollGridView) findViewById(R.id.ngv_media);

        imageAdapter = new SimpleEditableImageAdapter<Bitmap>(activity, bitmaps);
        imageAdapter.setDeletable(true);

        // Builds one fixed cache path per slot index; camera photos are written to these files.
        for (int i = 0; i < imagePaths.length; i++) {

            imagePaths[i] = ToastUtils.createImagePath(activity, i);
        }

        popupWindow = ToastUtils.createPickImagePopup(activity, pickerClickListener);

        SharedPrefsUtil.loadObject(activity, plantOriginPlace);

        provinceName = plantOriginPlace.getProvince();
        cityName = plantOriginPlace.getCity();
        districtName = plantOriginPlace.getDistrict();

        addressView.setText(plantOriginPlace.getRegion());
    }

    /**
     * Attaches the adapter and sets the unit labels; for example, a unit of kg shows kg and 元/kg.
     * A null purchase leaves both labels as laid out.
     */
    @Override
    protected void initListener() {

        mediaGridView.setAdapter(imageAdapter);

        if (purchase != null) {

            String countUnit = purchase.getUnit();

            unitCountView.setText(countUnit);
            unitPriceView.setText("元/" + countUnit);
        }

        cityPicker = SingleCityPicker.create(activity, this);
    }

    /**
     * Wires this activity as the listener for the submit button, the photo delete buttons and grid
     * taps.
     */
    @Override
    protected void initData() {

        addressView.setOnClickListener(addressClickListener);
        findViewById(R.id.btn_submit).setOnClickListener(this);

        imageAdapter.setDeleteListener(this);
        mediaGridView.setOnItemClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_price;
    }

    /**
     * Opens the system details page for this app, where the camera permission can be granted by
     * hand.
     */
    @Override
    protected void openAppSettings() {

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());

        intent.setData(uri);

        startActivity(intent);
    }

    /**
     * Asks before deleting the photo at position; all three index-aligned lists drop that same
     * index so they stay in step.
     */
    @Override
    public void onItemMore(View deleteButton, final int position) {

        Dialog dialog = com.weltario.components.DialogUtils.createConfirmDialog(activity, "删除图片", "确定删除这张图片吗？", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                bitmaps.remove(position);

                uploadedPaths.remove(position);
                photoSlots.remove(position);

                // Clearing forces the next submit to re-upload all remaining photos, since the old
                // media entries no longer line up with the grid.
                JsonUtils.clearArray(uploadedMedia);

                // A full grid had its placeholder removed; deleting a photo brings it back as a
                // non-deletable last cell.
                if (!bitmaps.contains(placeholderBitmap)) {

                    bitmaps.add(placeholderBitmap);
                    imageAdapter.setLastItemDeletable(false);
                }

                imageAdapter.notifyDataSetChanged();
            }
        });

        // The placeholder sits at index uploadedPaths.size(), so no dialog appears for it; for
        // example, with 3 photos, a delete at position 3 is ignored.
        if (!dialog.isShowing() && uploadedPaths.size() != position) {

            dialog.show();
        }
    }

    /**
     * Returns true when every result is granted; an empty array also yields true.
     */
    private boolean allPermissionsGranted(final int[] grantResults) {

        for (int grantResult : grantResults) {

            if ( grantResult != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        }

        return true;
    }

    /**
     * Handles the camera request made with code 0: it launches the camera if granted, and
     * otherwise shows a dialog whose first choice closes the popup and whose second opens the
     * settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 0) {

            if (allPermissionsGranted(grantResults)) {

                startActivityForResult(ToastUtils.getTakePhotoIntent(imagePaths[freeImageSlot()]), 17);
            }
            else {

                DialogUtils.ShowMissingPermission.show(SendReportPriceActivity.this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {

                    @Override
                    public void call(int which) {

                        switch (which) {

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
            }
        }
    }

    /**
     * Adds the photos returned by the camera (17) or the picker (7101); any result other than
     * RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {

                case 17:

                    try {

                        // The slot must be read before the adds below, which mark it as used.
                        final String slotPath = imagePaths[freeImageSlot()];
                        final Bitmap b = ToastUtils.decodeBitmap(slotPath);

                        // The re-saved copy's path is what gets uploaded; slotPath is recorded
                        // separately so that freeImageSlot treats this slot as taken.
                        uploadedPaths.add(ToastUtils.saveBitmap(activity, b, slotPath, 87));
                        photoSlots.add(slotPath);

                        // Inserting before the last element keeps the placeholder at the end.
                        bitmaps.add(bitmaps.size() - 1, b);

                        // With 8 photos the list holds 9 items, so the placeholder at index 8 is
                        // dropped and the last photo cell becomes deletable.
                        if (bitmaps.size() == imagePaths.length + 1) {

                            bitmaps.remove(imagePaths.length);
                            imageAdapter.setLastItemDeletable(true);
                        }

                        imageAdapter.notifyDataSetChanged();
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    break;

                case 7101:

                    // Each picked file is decoded and re-saved like a camera photo, but gets null
                    // in photoSlots because it uses no cache slot.
                    ArrayList<String> multiPictures = data.getStringArrayListExtra("RESULT_MULTI_PICTURES");

                    if (multiPictures != null) {

                        for (int i = 0; i < multiPictures.size(); i++) {

                            final String imagePath = multiPictures.get(i);

                            Bitmap b = ToastUtils.decodeBitmap(imagePath);

                            uploadedPaths.add(ToastUtils.saveBitmap(activity, b, imagePath, 87));
                            photoSlots.add(null);

                            bitmaps.add(bitmaps.size() - 1, b);
                        }

                        // Checked once after the loop; the picker's count limit is what keeps the
                        // total at or below 8.
                        if (bitmaps.size() == imagePaths.length + 1) {

                            bitmaps.remove(imagePaths.length);
                            imageAdapter.setLastItemDeletable(true);
                        }

                        imageAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    /**
     * Recycles every bitmap, including the shared placeholder, and then empties the list.
     */
    @Override
    protected void onDestroy() {

        for (Bitmap b : bitmaps) {

            if (b != null) {

                b.recycle();
            }
        }
        bitmaps.clear();

        super.onDestroy();
    }

    /**
     * Only the placeholder cell opens the photo popup; for example, with 2 photos, a tap at
     * position 2 opens it and taps at 0 or 1 do nothing. A full grid has no such cell.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (position <= imagePaths.length) {

            if (position == uploadedPaths.size()) {

                popupWindow.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    /**
     * A null level clears the matching field, and only a picked city supplies postCode, which
     * submit requires. plantOriginPlace is updated only for the non-null levels and is then saved
     * asynchronously.
     */
    @Override
    public void onCityPicked(SingleCityPicker.Region province, SingleCityPicker.Region city, SingleCityPicker.Region district) {

        if (province != null) {

            provinceName = province.getName();
            plantOriginPlace.setProvince(provinceName);
        }
        else {

            provinceName = null;
        }

        if (city != null) {

            cityName = city.getName();
            postCode = city.getPostCode();
            plantOriginPlace.setCity(cityName);
        }
        else {

            cityName = null;
            postCode = null;
        }

        if (district != null) {

            districtName = district.getName();
            plantOriginPlace.setDistrict(districtName);
        }
        else {

            districtName = null;
        }

        addressView.setText(cityPicker.getAddress());

        SharedPrefsUtil.saveObjectAsync(activity, plantOriginPlace);
    }
}
