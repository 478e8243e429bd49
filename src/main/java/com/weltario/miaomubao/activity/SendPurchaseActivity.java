/*
 * Form for publishing a purchase: a project name, an end date picked from a date dialog, an
 * address from a city-picker popup, and up to nine list images in photo mode. A setting toggle
 * switches between photo mode, where the picture section is visible, and manual entry, where it is
 * hidden. On submit the input is validated, then each image is uploaded with a callback that
 * carries the project name, or the purchase is posted directly. bitmaps and imagePaths run in
 * parallel: bitmaps holds one thumbnail per path, followed by a trailing add-photo icon until nine
 * images are held.
 */
package com.weltario.miaomubao.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import adapter.ImageGridAdapter;
import api.RequestHelper;
import api.SubmitGuard;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import helper.DialogFactory;
import helper.ImageUploader;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import net.QueryParams;

import com.weltario.miaomubao.R;
import com.weltario.view.NoScrollGridView;
import com.weltario.view.cpicker.CityPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class SendPurchaseActivity extends BaseActivity implements AdapterView.OnItemClickListener, OnItemMoreListener {

    public final static int REQUEST_CODE = 573;
    /**
     * Collects the uploaded image results. Comparing its length with imagePaths.size() decides
     * whether uploads have already been assembled.
     */
    JSONArray pictureArray = new JSONArray();
    /**
     * Backs the grid adapter. While the grid is not full, the last entry is the add-photo icon, so
     * bitmaps.size() equals imagePaths.size() + 1.
     */
    List bitmaps = new ArrayList();
    List imagePaths = new ArrayList();
    String species, specification, grade, quantity, endTime, mode;
    CityPicker cityPicker;
    PopupWindow photoMenu, cityPopup;
    Bitmap addPhotoIcon;
    LinearLayout pictureUploadLayout;
    TextView limitTimeView, plantAddressView;
    ImageGridAdapter imageAdapter;
    SubmitGuard submitGuard;
    private EditText projectNameInput;
    private ScrollView scrollView;
    private DatePickerDialog limitTimePicker;
    private NoScrollGridView imageGrid;
    private Button submitButton;
    private RequestHelper requestHelper = RequestHelper.getInstance();
    /**
     * Nine preset file paths. Their count is the image limit, and a camera capture is written to
     * the slot at index imagePaths.size().
     */
    String[] tmpImagePaths = new String[9];
    private View.OnClickListener photoMenuListener = new SendPurchasePhotoMenuListener(this);
    private int remark = 0;
    private Calendar calendar = Calendar.getInstance();
    private View.OnClickListener cityPickListener = new SendPurchaseCityListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_purchase);
        setTitle("发布采购");

        submitGuard = new SubmitGuard(mContext);

        setSetting1("手工录入", 0);

        calendar.roll(Calendar.DAY_OF_YEAR, 1);// 日期选择默认为明天

        projectNameInput = (EditText) findViewById(R.id.et_project_name);
        limitTimeView = (TextView) findViewById(R.id.tv_limit_time);
        plantAddressView = (TextView) findViewById(R.id.tv_plant_address);
        pictureUploadLayout = (LinearLayout) findViewById(R.id.ll_upload_from_picture);
        submitButton = (Button) findViewById(R.id.btn_submit);
        // The submit button, address field and time field are dispatched by this activity's
        // onClick. Any other id falls through to the base class.
        submitButton.setOnClickListener(this);
        plantAddressView.setOnClickListener(this);
        limitTimeView.setOnClickListener(this);

        addPhotoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addphoto);
        // The icon goes in first so that every picked image can be inserted before it.
        bitmaps.add(addPhotoIcon);

        scrollView = (ScrollView) findViewById(R.id.sv_lay);
        imageGrid = (NoScrollGridView) findViewById(R.id.ngv_media);
        imageAdapter = new ImageGridAdapter(mContext, bitmaps);
        imageAdapter.setEditable(true);
        imageAdapter.setOnImageDeleteListener(SendPurchaseActivity.this);
        // Fills slots 0 to 8 with the preset capture paths.
        for (int i = 0; i < tmpImagePaths.length; i++) {
            tmpImagePaths[i] = ToastUtils.createImagePath(mContext, i);
        }
        photoMenu = ToastUtils.createPickImagePopup(mContext, photoMenuListener);

        imageGrid.setAdapter(imageAdapter);
        imageGrid.setOnItemClickListener(this);

        initCityPopup();
        initDatePicker();
    }

    private void initDatePicker() {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The dialog is built once, starting from the calendar date, which has already been moved
        // one day ahead.
        if (limitTimePicker == null) {
            limitTimePicker = new DatePickerDialog(mContext, new SendPurchaseDateListener(this), year, month, day);
        }
    }

    /**
     * In photo mode, with the image count differing from the assembled results, pictureArray is
     * emptied and one upload is started per path. Submission is left to the upload callbacks,
     * which receive the project name. Example: with 3 paths and 1 stored result, all 3 are
     * uploaded again; with 3 and 3, the purchase is submitted directly.
     */
    private void uploadImagesThenSubmit(final String projectName) {
        if (pictureUploadLayout.getVisibility() == View.VISIBLE && imagePaths.size() != pictureArray.length()) { //防止Json重复组装
            ToastUtils.showLoading(mContext, "图片上传中……");
            JsonUtils.clearArray(pictureArray); // 清空已组装
            final ImageUploader uploader = ImageUploader.getInstance();
            for (int i = 0; i < imagePaths.size(); i++) {
                String imagePath = (String) imagePaths.get(i);
                QueryParams params = RequestHelper.getInstance().uploadImageParams(imagePath);

                LogUtils.d("-------" + params.toString());
                uploader.upload(mContext, httpClient, params, new SendPurchaseUploadCallback(this, projectName));
            }

        } else {
            submitPurchase(projectName);
        }
    }

    private void initCityPopup() {
        // The popup and picker are built only once. Its blank area is routed to onClick, which has
        // no case for it, so the tap reaches the base class handler.
        if (cityPopup == null || cityPicker == null) {
            View popupLayout = LayoutInflater.from(mContext).inflate(R.layout.pop_pick_citys, null);
            popupLayout.findViewById(R.id.v_pick_city_pop_blank).setOnClickListener(this);
            popupLayout.findViewById(R.id.tv_submit).setOnClickListener(cityPickListener);
            cityPicker = (CityPicker) popupLayout.findViewById(R.id.cp_city);

            cityPopup = ToastUtils.createPopupWindow(popupLayout, true);
        }
    }

    /**
     * Package-visible so the upload callbacks can call it. canSubmit followed by lock makes any
     * further call do nothing until the guard allows submission again, which stops a double tap
     * from posting twice.
     */
    final void submitPurchase(final String projectName) {
        if (submitGuard.canSubmit()) {
            submitGuard.lock();
            String path = "/purchase/project/create";
            String url = requestHelper.getUrl(path);

            // The request carries the form fields, the assembled image array and the remark value,
            // which is 0 here.
            QueryParams params = requestHelper.createPurchaseParams(projectName, species, specification, grade, quantity, endTime, pictureArray, remark);

            LogUtils.d("---------- " + " " + url + "?" + params);
            httpClient.post(mContext, url, params, new SendPurchaseSubmitCallback(this));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Checks run in this order: name present, end time present, end time in the
                // future, images present in photo mode. The first failure shows a toast and stops
                // the submit.
                String projectName = projectNameInput.getText().toString();
                if (TextUtils.isEmpty(projectName)) {
                    ToastUtils.showTextToast(mContext, "项目名称不能为空！");
                    break;
                }
                if (TextUtils.isEmpty(endTime)) {
                    ToastUtils.showTextToast(mContext, "结束时间不能为空！");
                    break;
                } else {
                    // endTime is parsed and compared with the current time in milliseconds, so a
                    // time equal to now still passes.
                    if (ToastUtils.getDateFromNormalString(endTime).getTime() < new Date().getTime()) {
                        ToastUtils.showTextToast(mContext, "结束时间必须大于当前时间！");
                        break;
                    }
                }
                // Images are only required while the picture section is visible. In manual mode
                // none are needed, and uploadImagesThenSubmit then posts directly.
                if (pictureUploadLayout.getVisibility() == View.VISIBLE && imagePaths.size() == 0) {
                    ToastUtils.showTextToast(mContext, "拍照上传时，清单图片不能为空！");
                    break;
                }

                uploadImagesThenSubmit(projectName); // 内嵌submit
                break;
            case R.id.tv_plant_address:
                if (!cityPopup.isShowing()) {
                    cityPopup.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.tv_limit_time:
                if (!limitTimePicker.isShowing()) limitTimePicker.show();
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onItemMore(View v, final int p) {
        Dialog fwDialog = DialogFactory.createConfirmDialog(mContext, "删除图片", "确定删除这张图片吗？", new SendPurchaseDeleteAction(this, p));
        // The confirm dialog is only shown when p is not equal to the image count, because that
        // position holds the add-photo icon. With 2 images, positions 0 and 1 can be deleted but
        // position 2 cannot.
        if (!fwDialog.isShowing() && imagePaths.size() != p) fwDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Multi-pick result. Each picked file is decoded smaller and re-saved as a new
                // file at quality 85. Its path is appended, and its bitmap is inserted just before
                // the icon.
                case 7101:
                    ArrayList<String> paths = data.getStringArrayListExtra("RESULT_MULTI_PICTURES");
                    if (paths != null) {
                        for (String sourcePath :
                                paths) {
                            Bitmap bitmap = ToastUtils.decodeSmallerFromFile(sourcePath);
                            String imagePath = ToastUtils.saveBitmapToFile(mContext, bitmap, sourcePath, 85);
                            imagePaths.add(imagePath);
                            bitmaps.add(bitmaps.size() - 1, bitmap);
                        }
                        // Reaching 10 entries means nine images plus the icon. The icon at index 9
                        // is then removed and the adapter is marked full.
                        if (bitmaps.size() == tmpImagePaths.length + 1) {
                            bitmaps.remove(tmpImagePaths.length);
                            imageAdapter.setFull(true);
                        }
                        imageAdapter.notifyDataSetChanged();
                    }
                    break;
                // Camera result. The capture was written to the slot at index imagePaths.size(),
                // read here before the add. With nine images already held, that index is 9, so the
                // exception is caught and nothing is added.
                case 17:
                    try {
                        Bitmap bitmap = ToastUtils.decodeSmallerFromFile(tmpImagePaths[imagePaths.size()]);
                        imagePaths.add(ToastUtils.saveBitmapToFile(mContext, bitmap, tmpImagePaths[imagePaths.size()], 85));

                        bitmaps.add(bitmaps.size() - 1, bitmap);
                        if (bitmaps.size() == tmpImagePaths.length + 1) {
                            bitmaps.remove(tmpImagePaths.length);
                            imageAdapter.setFull(true);
                        }
                        imageAdapter.notifyDataSetChanged();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position equal to the image count, where the add icon sits, opens the photo
        // menu. With 3 images, tapping position 3 opens it and positions 0 to 2 do nothing.
        if (position <= tmpImagePaths.length) {
            if (position == imagePaths.size()) {
                photoMenu.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Every bitmap is recycled, the add icon included, and the list is emptied before the base
        // class tears down.
        Iterator iterator = this.bitmaps.iterator();

        while (iterator.hasNext()) {
            Bitmap bitmap = (Bitmap) iterator.next();
            bitmap.recycle();
        }
        this.bitmaps.clear();
        super.onDestroy();
    }


    @Override
    protected void onSettingClick(View view) {
        super.onSettingClick(view);
        // Flips the mode. The setting label shows the mode that a tap would switch to, and the
        // submit button text changes to match.
        if (pictureUploadLayout.getVisibility() == View.VISIBLE) {
            setSetting1("拍照上传", 0);
            pictureUploadLayout.setVisibility(View.GONE);
            submitButton.setText("保存，下一步");
        } else {
            setSetting1("手工录入", 0);
            pictureUploadLayout.setVisibility(View.VISIBLE);
            submitButton.setText("提交");
        }
    }
}
