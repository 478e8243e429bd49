/*
 * Collects a nursery-stock supply listing and sends it to the server: variety (chosen on a search
 * screen), unit, count, price, origin region, growth state, four size measurements, a remark and
 * up to eight photos. Photos come from the camera, after a runtime CAMERA permission check, or
 * from a multi-picture picker. Each photo is decoded and saved again; its saved path goes into
 * imagePathList, and its bitmap goes into bitmaps, which also ends with an add-photo placeholder
 * while fewer than eight photos are held. Submitting first validates the fields, then uploads
 * every photo, gathers the returned image ids into uploadedMedia, and only when every upload has
 * succeeded sends the supply create request. A response carrying a sid either opens
 * MySupplyActivity or posts an ADD_PLANT event, depending on the "where" extra, and then finishes.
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
import android.widget.Button;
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
import com.weltario.components.SinglePicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleEditableImageAdapter;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.UsePlantPlace;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.widget.pub.MorePopTools;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DecimalFilter;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发送供应界面
 */
public class SendSupplyActivity extends BaseActivity implements AdapterView.OnItemClickListener, MorePopTools.OnPopClick, OnItemMoreListener, SinglePicker.PickListener, SingleCityPicker.CityPickListener{
    /**
     * Request code for the plant search screen; onActivityResult recognises the search result by
     * its result code 2129, not by this value.
     */
    private final int SEARCH_PLANT_REQUEST_CODE = 0x246;

    private NoScrollGridView mediaGridView;
    private ScrollView scrollView;

    private TextView plantNameView;
    private TextView stateView;
    private TextView addressView;

    private TextView unitCountView;
    private EditText plantCountEdit;
    private EditText priceEdit;

    private EditText chestEdit;
    private EditText groundEdit;
    private EditText crownEdit;
    private EditText heightEdit;

    private EditText remarkEdit;

    private Button submitButton;

    /**
     * Kept as the last grid item while fewer than imagePaths.length photos are held; its index
     * then equals imagePathList.size(), which is how onItemClick and onItemMore tell it apart from
     * a photo.
     */
    private Bitmap placeholderBitmap;//占位图片

    private SimpleEditableImageAdapter imageAdapter;

    private PopupWindow pickImagePopup;

    private MorePopTools statePopup;
    private SingleCityPicker cityPicker;
    private SinglePicker unitPicker;

    /**
     * Filled from the saved origin place at start and from the city picker afterwards; postCode is
     * only set in onCityPicked, so it stays null until the user picks a region.
     */
    private String province, city, district, postCode;//省市县
    /**
     * Replaced in onCreate by the "where" intent extra, which may be null; TextUtils.isEmpty
     * treats null and "" alike when choosing what to do after a successful submit.
     */
    private String where ="";
    /**
     * 0 means no variety has come back from the search screen; submit then also requires a
     * typed-in name and a picked unit.
     */
    private int plantId = 0;
    private String plantName;
    /**
     * 0 until a state is picked; onPopClick sets 1 to 5.
     */
    private int plantState = 0;
    private String unit;

    /**
     * Eight camera slot paths, created in initBasic. The array length is also the photo cap: the
     * picker is offered length minus the photos held, and the placeholder is dropped once bitmaps
     * reaches length + 1 items.
     */
    private String[] imagePaths = new String[8];
    /** The saved copy of each slot's photo, as imagePathList holds it. */
    private Map<String, String> imageCopies = new HashMap<>();

    /** The first slot whose saved copy is not held, for the next camera photo. */
    private String freeImagePath() {
        // Called once to launch the camera and again in onActivityResult to read the photo back,
        // so both calls must return the same slot; imageCopies and imagePathList must not change
        // between the two.
        return ToastUtils.freeCameraSlot(imagePaths, imageCopies, imagePathList);
    }
    /**
     * Image ids from the last upload round where every upload succeeded. Its length is compared
     * with imagePathList.size() to decide whether to upload again, and it is cleared whenever a
     * photo is deleted.
     */
    private JSONArray uploadedMedia = new JSONArray();//供应的图片等数据
    /**
     * Backing list of the grid adapter. Photo bitmaps sit in the same order as imagePathList, so
     * index i in both lists is the same photo, which onItemMore relies on to remove both entries
     * together.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();//要显示的Bitmap
    /**
     * Paths of the saved copies, in the order they are uploaded and shown.
     */
    private List<String> imagePathList = new ArrayList<>();//本地图片的路径
    /**
     * Loaded from shared preferences in initBasic and written back after each region pick, so the
     * next visit starts with the last region used.
     */
    private UsePlantPlace originPlace = new UsePlantPlace();//苗源地

    @Override
    public void onClick(View view) {
        // Handles every view that registered this activity as its click listener: the photo popup,
        // the field pickers, the back controls and submit.
        switch (view.getId()) {
            case R.id.tv_takeImage://拍照
                // Without the permission, takePhotoWithPermission requests it with request code 0;
                // the camera is then started from onRequestPermissionsResult once the permission
                // is granted.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    takePhotoWithPermission(cameraPermissions);
                }else {
                    // Request code 17 is handled in onActivityResult, where the photo is read back
                    // from the same free slot.
                    startActivityForResult(ToastUtils.getTakePhotoIntent(freeImagePath()), 17);
                }
                // The popup is dismissed on both branches, including while the permission prompt
                // is showing.
                if(pickImagePopup!=null && pickImagePopup.isShowing())pickImagePopup.dismiss();
                break;
            case R.id.tv_pickImage://从相册选择
                // The picker is told how many more photos fit; for example, with 3 photos held it
                // may return at most 8 − 3 = 5. The result comes back under request code 7101.
                startActivityForResult(new Intent(activity, PickMultiPictureActivity.class).putExtra("PICK_PICTURE_COUNTS", imagePaths.length-imagePathList.size()), 7101);
                if(pickImagePopup!=null && pickImagePopup.isShowing())pickImagePopup.dismiss();
                break;
            case R.id.v_pick_img_pop_blank:
            case R.id.tv_cancel:
                if(pickImagePopup!=null && pickImagePopup.isShowing())pickImagePopup.dismiss();
                break;
            case R.id.tv_plant_name:
                Intent intent = new Intent(activity, SearchPlantActivity.class);
                intent.putExtra("SEARCH_SUPPLY", "supply");
                startActivityForResult(intent, SEARCH_PLANT_REQUEST_CODE);
                break;
            case R.id.tv_plant_address://苗源地
                // cityPicker, and statePopup below, are created in onResume, so these clicks
                // depend on onResume having run first.
                cityPicker.show(scrollView);
                break;
            case R.id.tv_plant_unit_count:
                unitPicker.show(scrollView);
                break;
            case R.id.tv_plant_state:
                statePopup.showAtLocation(scrollView, Gravity.CENTER, 0, 0);
                break;
            case R.id.rl_left_menu:
            case R.id.tv_left_menu:
            case R.id.iv_left_menu:
                finish();
                overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
                break;
            // Checks run in order: variety, unit, count, price, origin, then photos. The first
            // failure shows a toast and returns before the button is disabled, so the user can fix
            // the field and tap again.
            case R.id.btn_submit://提交供应信息
                //--判断品种--
                if(plantId == 0 && TextUtils.isEmpty(plantName)){
                    ToastUtils.showToast(activity, "品种不能为空");
                    return;
                }
                //--判断单位--
                if(plantId == 0 && unit == null){
                    ToastUtils.showToast(activity, "单位不能为空");
                    return;
                }
                //--判断数量--
                String plantCount = plantCountEdit.getText().toString();
                if(TextUtils.isEmpty(plantCount)){
                    ToastUtils.showToast(activity, "数量不能为空");
                    return;
                }
                //--判断单价--
                String price = priceEdit.getText().toString();
                if(TextUtils.isEmpty(price)){
                    ToastUtils.showToast(activity, "单价不能为空");
                    return;
                }
                //--判断苗源地--
                String originPlace = addressView.getText().toString();
                if(TextUtils.isEmpty(originPlace)){
                    ToastUtils.showToast(activity, "苗源地不能为空");
                    return;
                }

                // Each measurement follows the same pattern: empty text becomes "0", and text
                // Long.valueOf cannot parse (such as "1.5") leaves the value at 0.
                String chest = chestEdit.getText().toString();
                if(TextUtils.isEmpty(chest))chest = "0";
                long c = 0;
                try{
                    c = Long.valueOf(chest);
                }catch (NumberFormatException ex){
                }

                String ground = groundEdit.getText().toString();
                if(TextUtils.isEmpty(ground))ground = "0";
                long g = 0;
                try{
                    g = Long.valueOf(ground);
                }catch (NumberFormatException ex){
                }

                String crown = crownEdit.getText().toString();
                if(TextUtils.isEmpty(crown))crown = "0";
                long cc = 0;
                try{
                    cc = Long.valueOf(crown);
                }catch (NumberFormatException ex){
                }

                String height = heightEdit.getText().toString();
                if(TextUtils.isEmpty(height))height = "0";
                long hh = 0;
                try{
                    hh = Long.valueOf(height);
                }catch (NumberFormatException ex){
                }
                //--判断图片上传--
                if(imagePathList.size()==0){
                    ToastUtils.showToast(activity, "图片不能为空");
                    return;
                }
                String remark = remarkEdit.getText().toString();

                // An unparsable price leaves 0, so the request then carries a price of 0.
                double unitPrice = 0;
                try{
                    unitPrice = Double.valueOf(price);
                }catch (NumberFormatException ex){
                }
                // The price is sent in hundredths of the entered unit. For example, "12.5" becomes
                // 1250.0. DecimalFilter(2) on the price field limits input to two decimals; the
                // product is rounded, since 0.29 × 100 is 28.999... in binary.
                unitPrice = Math.round(unitPrice*100);
                // The button stays disabled during upload and submit. It is re-enabled on upload
                // or submit failure, or on a successful response carrying a sid.
                submitButton.setEnabled(false);
                //上传新的图片
                uploadImagesThenSubmit(plantCount, unitPrice, (int)(c*10), (int)(g*10), (int)(cc*10), (int)(hh*10), plantState, remark);
                break;
        }
    }

    /**
     * 第一步：上传新的图片
     * @param count 数量
     * @param price 单价
     * @param chest 胸径
     * @param ground 地径
     * @param crown 冠幅
     * @param height 高度
     * @param state 苗木状态
     * @param remark 备注
     */
    private void uploadImagesThenSubmit(final String count, final double price, final int chest, final int ground, final int crown, final int height, final int state, final String remark) {
        // Uploads run again whenever the id count differs from the photo count. For example, if 3
        // photos were uploaded and the submit then failed, a retry with the same 3 photos goes
        // straight to submitSupply; adding a fourth photo makes 4 ≠ 3, so all four are uploaded
        // again.
        if(imagePathList.size()!=uploadedMedia.length()){
            ToastUtils.showLoading(activity, "图片上传中……");
            JsonUtils.clearArray(uploadedMedia);
            // Slots are filled by each photo's index, so the ids keep the photo order no matter
            // which response arrives first.
            final Media_[] mediaArray = new Media_[imagePathList.size()];
            // A one-element array, so the anonymous callbacks can update the shared success count.
            final int[] uploadSuccessCount = {0};
            for(int i=0; i<imagePathList.size(); i++){
                final int index = i;
                HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(imagePathList.get(i));
                String url = ApiRequestParams.apiUrl("/user/image/upload");
                // Each upload starts without waiting for the previous one; only the success count
                // ties the requests together.
                presenter.request(activity, url, params, new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String responseBody) {
                        // Skips the work when the activity reference is gone by the time the
                        // response arrives.
                        if(activity == null) return;
                        //---------------  上传成功  ---------------
                        JSONObject jsonObject = JsonUtils.parseJSONObject(responseBody);
                        // An unparsable response re-enables the button but is not counted, so this
                        // round never reaches submitSupply.
                        if(jsonObject==null){
                            submitButton.setEnabled(true);
                            return;
                        }

                        String imageId = JsonUtils.getString(jsonObject, "image");//提取图片单个id

                        mediaArray[index] = new Media_(imageId, null, 1);

                        uploadSuccessCount[0]++;
                        ToastUtils.dismissProgress(activity);
                        // Only the success that brings the count to the photo total triggers the
                        // submit; for example, with 3 photos the third success submits.
                        if(uploadSuccessCount[0] == imagePathList.size()){
                            uploadedMedia = Media_.MediaArrayToJsonArray(mediaArray);//得到新的JSONArray
                            ToastUtils.showToast(activity, "图片全部上传成功！正在发送供应……");
                            //提交供应信息
                            submitSupply(count, price, chest, ground, crown, height, state, remark);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody) {
                        // The submit button is re-enabled so the user can try again.
                        submitButton.setEnabled(true);
                        ToastUtils.showToast(activity, "图片上传失败！请稍后再试");
                        ToastUtils.dismissProgress(activity);
                    }
                });
            }
        }else {//已经上传过，直接提交供应信息
            submitSupply(count, price, chest, ground, crown, height, state, remark);
        }
    }

    /**
     * 第二步：提交供应信息
     * @param count 数量
     * @param price 单价
     * @param chest 胸径
     * @param ground 地径
     * @param crown 冠幅
     * @param height 高度
     * @param state 苗木状态
     * @param remark 备注
     */
    private void submitSupply(final String count, final double price, final int chest, final int ground, final int crown, final int height, final int state, final String remark){
        // Second step of the submit. It requires uploadedMedia to already hold one id per photo,
        // which uploadImagesThenSubmit ensures before calling it.
        String url = ApiRequestParams.apiUrl("/supply/incomplete/create");
        HttpRequest.RequestParams params = ApiRequestParams.supplyCreateBasicParams(plantId,
                plantName, unit, count, price,
                province, city, district,
                crown, ground, chest, height,
                plantState,
                remark, postCode, uploadedMedia);
        LogUtils.debug("--------------  send/update supply params is:  "+params);

        presenter.request(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                //---------------  上传成功  ---------------
                if(activity == null) return;

                JSONObject object = JsonUtils.parseJSONObject(responseBody);
                if(object == null) return;

                String sid = JsonUtils.getString(object, "sid");

                // A non-empty sid is the only response treated as success; without one the
                // activity stays open.
                if(!TextUtils.isEmpty(sid)){
                    ToastUtils.showToast(activity, "发送成功");

                    // With no "where" extra the user is taken to their supply list; otherwise an
                    // ADD_PLANT event is posted for whichever screen listens for it.
                    if(TextUtils.isEmpty(where)){
                        startActivity(new Intent(activity, MySupplyActivity.class));//跳转到我的供应
                    }else{
                        EventMessage message = new EventMessage<>("ADD_PLANT");
                        EventBus.getDefault().post(message);
                    }
                    submitButton.setEnabled(true);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
                //---------------  上传失败  ---------------
                submitButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void openAppSettings(){
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * 处理权限请求的返回结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults); // 系统方法

        // Request code 0 is the one takePhotoWithPermission uses.
        if (requestCode == 0) {
            /** 判断权限是否全部授予 */
            if (!allPermissionsGranted(grantResults)) {
                ShowMissingPermission.show(this, "温馨提示", "绿野通请求相机权限!", "取消", "确定");
                ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int which) {
                        // In the dialog callback, 0 means the cancel button and 1 the confirm
                        // button, matching the order of the labels passed to show.
                        switch (which){
                            case 0://点击了取消
                                if(pickImagePopup!=null && pickImagePopup.isShowing()){
                                    pickImagePopup.dismiss();
                                }
                                break;
                            case 1://点击了确定
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else {
                // With the permission now granted, the camera is started exactly as in onClick.
                startActivityForResult(ToastUtils.getTakePhotoIntent(freeImagePath()), 17);
            }
        }
    }

    /**
     * @param grantResults 权限请求的结果
     * @return 全部授予时返回true
     * 检查权限
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        // An empty result array, which the platform returns when the request is interrupted,
        // counts as not granted.
        if (grantResults.length == 0) return false;

        for (int grantResult : grantResults) {

            if (grantResult != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        }
        return true;
    }

    protected String[] cameraPermissions = {Manifest.permission.CAMERA};

    /**
     * Requests any camera permission still needed, or starts the camera straight away when none is
     * needed.
     */
    private void takePhotoWithPermission(String... params) {

        List<String> neededRequestPermissionList = filterDeniedPermissions(params);

        if (null != neededRequestPermissionList && neededRequestPermissionList.size() > 0) {

            /** 进行权限请求 */
            ActivityCompat.requestPermissions(this, neededRequestPermissionList.toArray(new String[neededRequestPermissionList.size()]), 0);

        } else {
            startActivityForResult(ToastUtils.getTakePhotoIntent(freeImagePath()), 17);
        }
    }

    /**
     * @param permissions 所有权限
     * @return 得到一个被拒绝的权限集合
     */
    private List<String> filterDeniedPermissions(String[] permissions) {

        List<String> datum = new ArrayList<String>();
        for (String p : permissions) {

            // A permission is requested again when it is not granted, or when the platform says a
            // rationale should be shown.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, p))

                datum.add(p);
        }
        return datum;
    }

    private void initCityPicker() {
        // Created once and reused for every later onResume.
        if(cityPicker == null){
            cityPicker = SingleCityPicker.create(activity, this);
        }
    }

    private void initStatePopup() {
        if(statePopup == null){
            int[] popViewId = new int[]{
                    R.id.ll_plant_state1,
                    R.id.ll_plant_state2,
                    R.id.ll_plant_state3,
                    R.id.ll_plant_state4,
                    R.id.ll_plant_state5,
            };
            // Clicks on the five state rows are delivered to onPopClick.
            statePopup = new MorePopTools(activity, R.layout.pop_plant_state, popViewId, 4369);
            statePopup.setOnPopClickListener(this);
        }
    }

    /**
     * 删除指定位置的图片，图片不满时恢复添加图片按钮
     */
    @Override
    public void onItemMore(View view, final int position) {
        Dialog dialog = DialogUtils.createConfirmDialog(activity, "删除图片", "确定删除这张图片吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bitmaps.remove(position);
                imagePathList.remove(position);
                // Clearing the ids makes the next submit upload every remaining photo again,
                // because the counts no longer match.
                JsonUtils.clearArray(uploadedMedia);
                // The placeholder is missing only when all eight slots were full; it is added back
                // at the end, and the last item is no longer deletable because it is the
                // placeholder again.
                if(!bitmaps.contains(placeholderBitmap)){
                    bitmaps.add(placeholderBitmap);
                    imageAdapter.setLastItemDeletable(false);
                }
                imageAdapter.notifyDataSetChanged();
            }
        });
        // A position equal to the photo count is the placeholder, so no dialog is shown for it.
        if(!dialog.isShowing() && imagePathList.size()!=position){
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 17://得到拍照保存的图片路径
                    try {
                        // The photo was written to the first free slot. That path is read before
                        // the add, because the add takes the slot.
                        String slot = freeImagePath();
                        // The photo is decoded from the camera slot and saved again; the saved
                        // path is recorded in imageCopies under that slot and appended to
                        // imagePathList.
                        Bitmap bitmap = ToastUtils.decodeBitmap(slot);
                        imageCopies.put(slot, ToastUtils.saveBitmap(activity, bitmap, slot, 87));
                        imagePathList.add(imageCopies.get(slot));
                        // The bitmap is inserted before the last item, the placeholder; for
                        // example, [p1, add] becomes [p1, p2, add].
                        bitmaps.add(bitmaps.size()-1, bitmap);

                        // Once eight photos are held, bitmaps has 9 items and index 8 is the
                        // placeholder, so it is removed and the eighth photo becomes deletable.
                        if(bitmaps.size()==imagePaths.length+1){
                            bitmaps.remove(imagePaths.length);
                            imageAdapter.setLastItemDeletable(true);
                        }
                        imageAdapter.notifyDataSetChanged();
                    }catch (ArrayIndexOutOfBoundsException ex){
                        ex.printStackTrace();
                    }
                    break;
                // Picked photos are saved again like camera photos but are not recorded in
                // imageCopies, so they never mark a camera slot as taken.
                case 7101://得到选择图片所在的虚拟路径
                    ArrayList<String> resultList = data.getStringArrayListExtra("RESULT_MULTI_PICTURES");
                    if(resultList!=null){
                        for(String path : resultList){
                            Bitmap bitmap = ToastUtils.decodeBitmap(path);
                            imagePathList.add(ToastUtils.saveBitmap(activity, bitmap, path, 87));
                            bitmaps.add(bitmaps.size()-1, bitmap);
                        }
                        // Checked once after the whole batch; the count passed to the picker keeps
                        // the total at most eight photos plus the placeholder.
                        if(bitmaps.size()==imagePaths.length+1){
                            bitmaps.remove(imagePaths.length);
                            imageAdapter.setLastItemDeletable(true);
                        }
                        imageAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }else if(resultCode == 2129){
            SearchPlant plant = (SearchPlant) data.getSerializableExtra("RESULT_SEARCH_INFO");
            if(plant!=null){
                plantId = plant.getId();
                plantName = plant.getName();
                unit = plant.getUnit();
                plantNameView.setText(plantName);
                unitCountView.setText(unit);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Calls finish after the default back handling and uses the same exit animation as the
        // back controls in onClick.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        where = getIntent().getStringExtra("where");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Every bitmap is recycled, including the shared placeholder, before the list is cleared.
        for(Bitmap bitmap : bitmaps){
            if(bitmap!=null){
                bitmap.recycle();
            }
        }
        bitmaps.clear();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a tap on the placeholder, at index imagePathList.size(), opens the photo source
        // popup; taps on photos do nothing. With eight photos held there is no item at index 8, so
        // the popup cannot open.
        if(position<=imagePaths.length){
            if(position == imagePathList.size()){
                pickImagePopup.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    @Override
    public void onPopClick(View v) {
        // Each of the five rows sets its label and a state code from 1 to 5; any other view resets
        // the code to 0 and leaves the label unchanged.
        switch (v.getId()){
            case R.id.ll_plant_state1:
                stateView.setText("地栽苗");
                plantState = 1;
                break;
            case R.id.ll_plant_state2:
                stateView.setText("假植苗");
                plantState = 2;
                break;
            case R.id.ll_plant_state3:
                stateView.setText("容器苗");
                plantState = 3;
                break;
            case R.id.ll_plant_state4:
                stateView.setText("断根苗");
                plantState = 4;
                break;
            case R.id.ll_plant_state5:
                stateView.setText("移栽苗");
                plantState = 5;
                break;
            default:
                plantState = 0;
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_supply;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Sets the title, finds the views, builds the adapter over bitmaps, creates the camera
        // slots and shows the saved origin region.
        setTitle("发布供应");
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addphoto);

        // The unit picker reports the chosen unit through onPicked.
        unitPicker = new SinglePicker(activity, this).useUnits();

        //顶部
        mediaGridView = (NoScrollGridView)findViewById(R.id.ngv_media);
        scrollView = (ScrollView)findViewById(R.id.sv_lay);

        plantNameView = (TextView)findViewById(R.id.tv_plant_name);
        stateView = (TextView) findViewById(R.id.tv_plant_state);
        addressView = (TextView) findViewById(R.id.tv_plant_address);

        unitCountView = (TextView) findViewById(R.id.tv_plant_unit_count);
        plantCountEdit = (EditText) findViewById(R.id.et_plant_count);
        priceEdit = (EditText) findViewById(R.id.et_plant_price);
        // Limits the price to two decimal places, which keeps the ×100 conversion at submit an
        // exact count of hundredths.
        priceEdit.setFilters(new InputFilter[]{new DecimalFilter(2)});

        chestEdit = (EditText) findViewById(R.id.et_plant_chest);
        groundEdit = (EditText) findViewById(R.id.et_plant_ground);
        crownEdit = (EditText) findViewById(R.id.et_plant_crown);
        heightEdit = (EditText) findViewById(R.id.et_plant_height);

        remarkEdit = (EditText) findViewById(R.id.et_plant_remark);

        submitButton = (Button) findViewById(R.id.btn_submit);

        imageAdapter = new SimpleEditableImageAdapter<>(activity, bitmaps);
        imageAdapter.setDeletable(true);

        // Creates one file path for each of the eight camera slots; freeImagePath picks among
        // these.
        for(int i=0; i<imagePaths.length; i++){
            imagePaths[i] = ToastUtils.createImagePath(activity, i);
        }

        pickImagePopup = ToastUtils.createPickImagePopup(activity, this);

        backIconShown = false;
        findViewById(R.id.rl_left_menu).setOnClickListener(this);
        findViewById(R.id.iv_left_menu).setOnClickListener(this);
        findViewById(R.id.tv_left_menu).setOnClickListener(this);

        // Only the region names are restored here; postCode stays null until a region is picked in
        // this session.
        SharedPrefsUtil.loadObject(activity, originPlace);
        province = originPlace.getProvince();
        city = originPlace.getCity();
        district = originPlace.getDistrict();
        addressView.setText(originPlace.getRegion());
    }

    @Override
    protected void initListener() {
        mediaGridView.setAdapter(imageAdapter);
        // The grid starts with just the add-photo placeholder, which every later insert keeps at
        // the end.
        bitmaps.add(placeholderBitmap);
        imageAdapter.notifyDataSetChanged();

        submitButton.setText("提交发布");
    }

    @Override
    protected void initData() {
        // Registers the click, delete and item-click handlers; the photo popup's own views were
        // given this activity when the popup was created.
        stateView.setOnClickListener(this);
        addressView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        imageAdapter.setDeleteListener(this);
        mediaGridView.setOnItemClickListener(this);

        plantNameView.setOnClickListener(this);
        unitCountView.setOnClickListener(this);
    }

    //选择了省市县
    @Override
    public void onCityPicked(SingleCityPicker.Region province, SingleCityPicker.Region city, SingleCityPicker.Region county) {
        // Each level copies its name when present and is cleared when absent; the post code comes
        // from the city level.
        if(province!=null){
            this.province = province.getName();
            originPlace.setProvince(this.province);
        }else{
            this.province = null;
        }
        if(city!=null){
            this.city = city.getName();
            this.postCode = city.getPostCode();
            originPlace.setCity(this.city);
        }else{
            this.city = null;
            this.postCode = null;
        }
        if(county!=null){
            this.district = county.getName();
            originPlace.setDistrict(this.district);
        }else{
            this.district = null;
        }
        addressView.setText(cityPicker.getAddress());
        // The chosen region is saved in the background so the next visit starts with it.
        SharedPrefsUtil.saveObjectAsync(activity, originPlace);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initCityPicker();
        initStatePopup();
    }

    @Override
    public void onPicked(Object item, int code) {
        try {
            // The unit picker is expected to return a String; if the cast fails, unit keeps its
            // previous value, and that value is shown.
            unit = (String) item;
        }catch (Exception ex){
            ex.printStackTrace();
        }

        unitCountView.setText(unit);
    }
}
