/*
 * Edits an existing nursery-stock supply listing. The screen fills a form from the Supply passed
 * in the intent and lets the user change the plant state, origin region, unit, quantity, price,
 * sizes, remark and up to eight photos, then sends the listing again. Pickers and popups write
 * their choices straight into the shared supply object. The photo grid runs on two parallel lists:
 * imageItems for display and imageUrls for upload. On submit, onClick checks the form and copies
 * its numbers into supply, uploadImagesThenSubmit turns every photo into a server URL inside
 * mediaJson, and submitSupply posts the result. Each add or delete of a photo resets mediaJson, so
 * the next submit rebuilds it.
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltario.view.NoScrollGridView;
import com.weltario.components.SingleCityPicker;
import com.weltario.components.SinglePicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleEditableImageAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.MorePopTools;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更新供应
 */
public class UpdateSupplyActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, MorePopTools.OnPopClick,
        OnItemMoreListener, SinglePicker.PickListener, SingleCityPicker.CityPickListener {
    private NoScrollGridView mediaGrid;
    private ScrollView scrollView;
    private TextView plantStateView,submitButton,reviewView,unitView,plantAddressView;
    private LinearLayout reviewLayout;
    private EditText countEdit,priceEdit,chestEdit,groundEdit,crownEdit,heightEdit,remarkEdit;

    /**
     * The listing being edited, read from the intent. The pickers and onClick both write their
     * values into it, and submitSupply sends it as is.
     */
    private Supply supply;
    private SingleCityPicker cityPicker;
    private SinglePicker unitPicker;
    /**
     * Created lazily in onResume. Its five item ids are mapped to plant states 1 to 5 in
     * onPopClick.
     */
    private MorePopTools plantStatePopup;

    private PopupWindow pickImagePopup;
    private SimpleEditableImageAdapter imageAdapter;
    private Bitmap addPhotoBitmap;
    /**
     * One pre-built file path per photo slot. The array length, 8, is also the maximum number of
     * photos the grid accepts and the count used to size gallery picks.
     */
    private String[] photoPaths = new String[8];
    /** The saved copy of each slot's photo, as imageUrls holds it. */
    private Map<String, String> photoCopies = new HashMap<>();

    /** The first slot whose saved copy is not held, for the next camera photo. */
    private String freePhotoPath() {
        return ToastUtils.freeCameraSlot(photoPaths, photoCopies, imageUrls);
    }
    /** 已上传图片的 JSON 数组 **/
    private JSONArray mediaJson = new JSONArray();
    /**
     * Grid contents: Media_ for photos already on the listing, Bitmap for new ones, and a trailing
     * addPhotoBitmap placeholder while fewer than 8 photos are held. Indices match imageUrls for
     * every real photo, so the placeholder always sits at index imageUrls.size().
     */
    private List<Object> imageItems = new ArrayList<Object>();
    /**
     * One entry per real photo, in grid order. An entry is either a server URL starting with
     * "http" or a local file path that still has to be uploaded.
     */
    private List<String> imageUrls = new ArrayList<String>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_supply;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("编辑供应");
        // Kept as a field because the grid code finds the placeholder by identity (contains, and
        // insertion before it at size - 1).
        addPhotoBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.icon_addphoto);
        // May be null. In that case only the empty form and the button text are set up, and the
        // method returns before any field is filled.
        supply = (Supply) getIntent().getSerializableExtra("SUPPLY_INFO");
        unitPicker = new SinglePicker(activity,this).useUnits();
        mediaGrid = (NoScrollGridView) findViewById(R.id.ngv_media);
        scrollView = (ScrollView) findViewById(R.id.sv_lay);
        TextView plantNameView = (TextView) findViewById(R.id.tv_plant_name);
        plantStateView = (TextView) findViewById(R.id.tv_plant_state);
        plantAddressView = (TextView) findViewById(R.id.tv_plant_address);
        reviewView = (TextView) findViewById(R.id.tv_review);
        reviewLayout = (LinearLayout) findViewById(R.id.ll_review);
        unitView = (TextView) findViewById(R.id.tv_plant_unit_count);
        countEdit = (EditText) findViewById(R.id.et_plant_count);
        priceEdit = (EditText) findViewById(R.id.et_plant_price);
        chestEdit = (EditText) findViewById(R.id.et_plant_chest);
        groundEdit = (EditText) findViewById(R.id.et_plant_ground);
        crownEdit = (EditText) findViewById(R.id.et_plant_crown);
        heightEdit = (EditText) findViewById(R.id.et_plant_height);
        remarkEdit = (EditText) findViewById(R.id.et_plant_remark);
        submitButton = (Button) findViewById(R.id.btn_submit);

        plantStateView.setOnClickListener(this);
        plantAddressView.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // 初始化图片适配器
        imageAdapter = new SimpleEditableImageAdapter<Object>(activity,imageItems);
        imageAdapter.setDeletable(true);
        imageAdapter.setDeleteListener(this);

        //提前生成要存储的文件的路径
        for(int i = 0; i< photoPaths.length; i++){
            // The paths are built before any capture so that a camera intent can be given a target
            // file. freePhotoPath later chooses among them.
            photoPaths[i] = ToastUtils.createImagePath(activity, i);
        }

        // 初始化图片选择功能
        pickImagePopup = ToastUtils.createPickImagePopup(activity, this);
        mediaGrid.setAdapter(imageAdapter);
        mediaGrid.setOnItemClickListener(this);

        // 显示供应信息
        if(supply == null) {
            submitButton.setText("重新发布");
            return;
        }

        plantNameView.setText(supply.getPlant_name());

        String plantType = "";
        int plant_state = supply.getPlant_state();
        // plant_state is 1-based. For example, state 3 shows plantTypes[2]. Zero, negative or
        // too-large values leave the field empty instead of indexing out of range.
        if(plant_state > 0 && plant_state <= AppConstants.plantTypes.length){
            plantType = AppConstants.plantTypes[plant_state-1];
        }
        plantStateView.setText(plantType);
        // Joins province, city and district with spaces, skipping empty parts. For example, a
        // missing city gives "province district".
        StringBuilder stringBuilder = new StringBuilder();
        if(!TextUtils.isEmpty(supply.getProvince())) {
            stringBuilder.append(supply.getProvince()).append(" ");
        }
        if(!TextUtils.isEmpty(supply.getCity())) {
            stringBuilder.append(supply.getCity()).append(" ");
        }
        if(!TextUtils.isEmpty(supply.getDistrict())) {
            stringBuilder.append(supply.getDistrict());
        }

        plantAddressView.setText(stringBuilder);

        unitView.setText(supply.getUnit());
        countEdit.setText(""+supply.getQuantity());

        double price = supply.getPrice();
        // The price is held in cents, so 1234 is shown as 12.34 via priceFormat.
        priceEdit.setText(AppConstants.priceFormat.format(price/100.));

        long chest_diameter = supply.getChest_diameter();
        // Sizes are stored at ten times the entered value and divided back here. The division is
        // integer, so 125 shows as 12. A zero size leaves its field blank rather than showing 0.
        if(chest_diameter != 0)
            chestEdit.setText(AppConstants.integerFormat.format(chest_diameter / 10));

        long ground_diameter = supply.getGround_diameter();
        if(ground_diameter != 0)
            groundEdit.setText(AppConstants.integerFormat.format(ground_diameter / 10));

        long crown_range = supply.getCrown_range();
        if(crown_range != 0)
            crownEdit.setText(AppConstants.integerFormat.format(crown_range / 10));

        long height = supply.getHeight();
        if(height != 0)
            heightEdit.setText(AppConstants.integerFormat.format(height / 10));

        remarkEdit.setText(supply.getRemark());

        // Existing photos go into both lists in the same order, which keeps their indices aligned
        // for deletion.
        for(Media_ image : supply.getMediaList()){
            // 保存图片
            imageItems.add(image);
            imageUrls.add(image.getUrl());
        }

        // The placeholder is appended only when there is room for another photo. With 8 photos
        // there is none, and the last real photo is marked deletable instead.
        if(imageItems.size() < photoPaths.length){
            imageItems.add(addPhotoBitmap);
        }else{
            imageAdapter.setLastItemDeletable(true);
        }
        imageAdapter.notifyDataSetChanged();

        String review = supply.getReview();
        int state = supply.getState();

        // 状态 4 时隐藏提交按钮
        if(state == 4){
            submitButton.setVisibility(View.GONE);
        }

        // 状态 2 和 4 时显示审核信息
        if(state == 2 || state == 4){
            if(!TextUtils.isEmpty(review)){
                reviewLayout.setVisibility(View.VISIBLE);
                reviewView.setText(review);
            }
        }
        submitButton.setText("重新发布");
    }

    @Override
    protected void initData() {
        unitView.setOnClickListener(this);
    }

    @Override
    protected void initListener() {

    }

    private void initCityPicker(){
        // The null check keeps onResume from building a new picker on every resume.
        if(cityPicker == null)
            cityPicker = SingleCityPicker.create(activity,this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initCityPicker();
        initPlantStatePopup();
    }

    private void initPlantStatePopup(){
        if(plantStatePopup == null) {

            int[] pop_resource = new int[]{
                    R.id.ll_plant_state1,
                    R.id.ll_plant_state2,
                    R.id.ll_plant_state3,
                    R.id.ll_plant_state4,
                    R.id.ll_plant_state5};

            // The popup is built once, and its clicks come back through onPopClick.
            plantStatePopup = new MorePopTools(activity, R.layout.pop_plant_state, pop_resource, 4369);
            plantStatePopup.setOnPopClickListener(this);
        }
    }

    /**
     * 点击事件：选择苗木状态、苗源地、单位，拍照或选图，以及提交更新
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_plant_state:
                // The popups and pickers are anchored to the scroll view so they appear over the
                // form.
                plantStatePopup.showAtLocation(scrollView, Gravity.CENTER, 0, 0);
                break;
            case R.id.tv_plant_address:
                cityPicker.show(scrollView);
                break;
            case R.id.tv_plant_unit_count:
                unitPicker.show(scrollView);
                break;
            // 弹出窗口监听事件
            case R.id.v_pick_img_pop_blank:
            case R.id.tv_cancel:
                // Dismissing only when showing avoids acting on a popup that is already closed.
                if(pickImagePopup != null && pickImagePopup.isShowing()){
                    pickImagePopup.dismiss();
                }
                break;
            case R.id.tv_takeImage:
                //检查需要的权限（这里只需要相机权限）
                if(!(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED )){
                    requestPermissionsThenCapture(cameraPermissions);
                }else {
                    // freePhotoPath() is the file slot for the next image; the camera writes there
                    // and onActivityResult reads the same slot back.
                    startActivityForResult(ToastUtils.getCameraIntent(freePhotoPath()), 17);
                }

                if(pickImagePopup != null && pickImagePopup.isShowing()){
                    pickImagePopup.dismiss();
                }
                break;
            case R.id.tv_pickImage:
                // The picker may return at most the number of free slots. For example, with 5
                // photos it is asked for 8 - 5 = 3.
                startActivityForResult(new Intent(activity, PickMultiPictureActivity.class)
                        .putExtra("PICK_PICTURE_COUNTS",(photoPaths.length-imageUrls.size())),7101);
                if(pickImagePopup != null && pickImagePopup.isShowing()){
                    pickImagePopup.dismiss();
                }
                break;
            case R.id.btn_submit:
                // 必填项校验（苗木数量、单价、苗源地、图片）
                String countStr = countEdit.getText().toString();
                // Required fields are checked in order: quantity, price, origin, photos. A failure
                // shows a toast and returns before supply is changed, so a rejected submit leaves
                // supply as it was apart from picker choices.
                if(TextUtils.isEmpty(countStr)){
                    ToastUtils.showToast(activity, "数量不能为空");
                    return;
                }
                long quantity = 0;
                // Text that cannot be parsed as a number is sent as quantity 0 rather than
                // rejected.
                try{
                    quantity = Long.valueOf(countStr);
                }catch (NumberFormatException ignored){
                }
                String priceStr = priceEdit.getText().toString();
                if(TextUtils.isEmpty(priceStr)){
                    ToastUtils.showToast(activity, "单价不能为空");
                    return;
                }
                double price = 0;
                try{
                    price = Double.valueOf(priceStr);
                }catch (NumberFormatException ignored){
                }
                // The price is sent in cents; 12.34 becomes 1234. Rounded, since a value that is not
                // exact in binary, e.g. 0.29 × 100 = 28.999..., would otherwise lose a cent.
                int money = (int) Math.round(price*100);

                if(TextUtils.isEmpty(plantAddressView.getText().toString())){
                    ToastUtils.showToast(activity, "苗源地不能为空");
                    return;
                }
                // 尺寸选填项（胸径、地径、冠幅、高度）
                String chest = chestEdit.getText().toString();
                // Optional size fields default to "0". Each is sent at ten times the entered
                // value, so 12 becomes 120, and text that cannot be parsed becomes 0.
                if(TextUtils.isEmpty(chest)) chest = "0";
                long chest_diameter = 0;
                try{
                    chest_diameter = Long.valueOf(chest);
                }catch (NumberFormatException ignored){
                }
                chest_diameter *= 10;

                String ground = groundEdit.getText().toString();
                if(TextUtils.isEmpty(ground)) ground = "0";
                long ground_diameter = 0;
                try{
                    ground_diameter = Long.valueOf(ground);
                }catch (NumberFormatException ignored){
                }
                ground_diameter *= 10;

                String crown = crownEdit.getText().toString();
                if(TextUtils.isEmpty(crown)) crown = "0";
                long crown_range = 0;
                try{
                    crown_range = Long.valueOf(crown);
                }catch (NumberFormatException ignored){
                }
                crown_range *= 10;

                String heightStr = heightEdit.getText().toString();
                if(TextUtils.isEmpty(heightStr)) heightStr = "0";
                long high = 0;
                try{
                    high = Long.valueOf(heightStr);
                }catch (NumberFormatException ignored){
                }
                high *= 10;

                if(imageUrls.size() == 0){
                    ToastUtils.showToast(activity, "图片不能为空");
                    return;
                }

                String remark = remarkEdit.getText().toString();

                // 填充 supply 对象（更新）
                supply.setQuantity((int)quantity);
                supply.setPrice(money);
                supply.setChest_diameter(chest_diameter);
                supply.setGround_diameter(ground_diameter);
                supply.setCrown_range(crown_range);
                supply.setHeight(high);
                supply.setRemark(remark);

                // The button stays disabled while uploads and the update request are in flight,
                // which blocks a second submit. The failure and response callbacks turn it back
                // on.
                submitButton.setEnabled(false);
                uploadImagesThenSubmit();
                break;
        }
        // Runs after each case that breaks out of the switch and for ids the switch does not
        // handle. The validation failures return before reaching it.
        super.onClick(v);
    }

    protected String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * 请求权限，已全部授权时直接拍照
     */
    private void requestPermissionsThenCapture(String... permissions) {
        // A null or empty list means nothing needs asking, so the capture starts at once with the
        // same request code 17 that onActivityResult checks.
        List<String> ungrantedPermissions = findUngrantedPermissions(permissions);
        if (ungrantedPermissions == null || ungrantedPermissions.size() <= 0) {
            //如果所有权限都被授予了，那直接跳转到拍照
            startActivityForResult(ToastUtils.getCameraIntent(freePhotoPath()), 17);
        } else {
            //向用户询问需要的权限
            ActivityCompat.requestPermissions(this, ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]),0);
        }
    }

    /**
     * 得到没有被授权的权限列表
     */
    private List<String> findUngrantedPermissions(String[] permissions) {
        List<String> ungrantedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is listed if it is not granted, or if the rationale check returns true
            // for it.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ungrantedPermissions.add(permission);
            }
        }
        return ungrantedPermissions;
    }

    /**
     * 权限请求结果：获得授权则拍照，否则弹窗提示用户
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(requestCode == 0){   //拍照权限请求码
            // A denial opens a dialog whose callback type 0 closes the image popup and type 1
            // opens the app's system settings page.
            if(!allPermissionsGranted(grantResults)){
                DialogUtils.ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int type) { //用户有两种选择，分别是0和1
                        switch (type){
                            case 0:
                                //用户选择 取消
                                if(pickImagePopup != null && pickImagePopup.isShowing()){
                                    pickImagePopup.dismiss();
                                }
                                break;
                            case 1:
                                //用户选择 确定，跳转到系统设置界面
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else{
                //如果被授权了，直接拍照
                startActivityForResult(ToastUtils.getCameraIntent(freePhotoPath()), 17);
            }
        }
    }

    private boolean allPermissionsGranted(int[] grantResults) {
        // An empty result array, as when a request is cancelled, counts as not granted, so no
        // capture starts.
        if (grantResults.length == 0) return false;
        for(int result : grantResults){
            if(result != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    @Override
    protected void openAppSettings() {
        // Opens the system details page for this package, where the user can grant the camera
        // permission by hand.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onPopClick(View v) {
        // Each row sets both the label and the numeric state sent to the server. Any other id
        // resets the state to 0 without changing the label.
        switch (v.getId()){
            case R.id.ll_plant_state1:
                plantStateView.setText("地栽苗");
                supply.setPlant_state(1);
                break;
            case R.id.ll_plant_state2:
                plantStateView.setText("假植苗");
                supply.setPlant_state(2);
                break;
            case R.id.ll_plant_state3:
                plantStateView.setText("容器苗");
                supply.setPlant_state(3);
                break;
            case R.id.ll_plant_state4:
                plantStateView.setText("断根苗");
                supply.setPlant_state(4);
                break;
            case R.id.ll_plant_state5:
                plantStateView.setText("移栽苗");
                supply.setPlant_state(5);
                break;
            default:
                supply.setPlant_state(0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a tap on the placeholder, whose index equals imageUrls.size(), opens the add-photo
        // popup. Taps on real photos are ignored.
        if(position > photoPaths.length || position != imageUrls.size())
            return;
        // 选择添加图片
        pickImagePopup.showAtLocation(scrollView, Gravity.BOTTOM, 0,0);
    }

    @Override
    public void onItemMore(View view, final int position) { // 删除图片
        // The delete runs only on confirmation. It removes the same index from both parallel lists
        // and clears mediaJson so the next submit rebuilds it. If the grid was full, the
        // placeholder is added back and the last item loses its delete mark.
        Dialog dialog = com.weltario.components.DialogUtils.createConfirmDialog(activity, "删除图片", "确定删除这张图片吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    imageItems.remove(position);
                    imageUrls.remove(position);
                    mediaJson = new JSONArray();
                    if(!imageItems.contains(addPhotoBitmap)){
                        imageItems.add(addPhotoBitmap);
                        imageAdapter.setLastItemDeletable(false);
                    }
                    imageAdapter.notifyDataSetChanged();
                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
        });
        // The dialog is not shown for the placeholder position, since it has no photo behind it.
        if(!dialog.isShowing() && imageUrls.size() != position) {
            dialog.show();
        }
    }

    @Override
    public void onCityPicked(SingleCityPicker.Region privince, SingleCityPicker.Region city, SingleCityPicker.Region area) {
        // A null region clears its field in supply, so a partial pick does not keep an older
        // province, city or district. The postcode follows the city.
        if(privince != null){
            supply.setProvince(privince.getName());
        }else {
            supply.setProvince(null);
        }
        if(city != null){
            supply.setCity(city.getName());
            supply.setPostcode(city.getPostCode());
        }else {
            supply.setCity(null);
            supply.setPostcode(null);
        }

        if(area != null){
            supply.setDistrict(area.getName());
        }else {
            supply.setDistrict(null);
        }
        // The label shows the picker's own formatted address, while supply holds the separate
        // parts.
        plantAddressView.setText(cityPicker.getAddress());
    }

    @Override
    public void onPicked(Object t, int position) { // 供应量单位选择
        String city = "";
        // A value that is not a String is logged, and the unit becomes the empty string.
        try {
            city = (String) t;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(supply != null){
            supply.setUnit(city);
        }
        unitView.setText(city);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so nothing is added when the user backs out of
        // the camera or gallery.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 17){
                try {
                    // The free slot is read before add takes it, so it is the same file the
                    // capture was written to.
                    mediaJson = new JSONArray();
                    String slot = freePhotoPath();
                    Bitmap bitmap = ToastUtils.decodeBitmap(slot);
                    photoCopies.put(slot, ToastUtils.saveBitmap(activity, bitmap, slot, 87));
                    imageUrls.add(photoCopies.get(slot));
                    // The new bitmap goes in before the placeholder. For example, 7 photos plus
                    // the placeholder is 8 items; adding one gives 9, so the item at index 8,
                    // which is the placeholder, is removed and the grid is full.
                    imageItems.add(imageItems.size() - 1, bitmap);
                    if (imageItems.size() == photoPaths.length + 1) {
                        imageItems.remove(photoPaths.length);
                        imageAdapter.setLastItemDeletable(true);
                    }
                    imageAdapter.notifyDataSetChanged();
                }catch (ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }else if(requestCode == 7101){
                // Each path from the gallery picker is decoded and re-saved at quality 87. The
                // saved path joins imageUrls, and the bitmap joins the grid before the
                // placeholder, in pick order.
                ArrayList<String> stringArrayListExtra = data.getStringArrayListExtra("RESULT_MULTI_PICTURES");
                if (null != stringArrayListExtra) {
                    for (String url: stringArrayListExtra) {
                        Bitmap bitmap = ToastUtils.decodeBitmap(url);
                        imageUrls.add(ToastUtils.saveBitmap(activity, bitmap, url, 87));
                        mediaJson = new JSONArray();
                        imageItems.add(imageItems.size() - 1, bitmap);
                    }
                    // The same full-grid check as for the camera, done once after all picked
                    // images are added.
                    if (imageItems.size() == photoPaths.length + 1) {
                        imageItems.remove(photoPaths.length);
                        imageAdapter.setLastItemDeletable(true);
                    }
                    imageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 上传图片，上传成功后将图片链接和供应信息发给服务器
     */
    private void uploadImagesThenSubmit(){

        // Sizes differ whenever the photo list changed, or before the first successful upload,
        // since mediaJson starts empty. They match after a completed upload with no later change,
        // so a retry after a failed update sends the same media without uploading again.
        if(imageUrls.size() != mediaJson.length()){
            ToastUtils.showLoading(activity,"图片上传中……");

            // Results go into medias by index, so the order matches the grid whatever order the
            // uploads finish in. The count lives in a one-element array because the callbacks can
            // only capture effectively-final variables.
            final Media_[] medias = new Media_[imageUrls.size()];
            final int[] uploadedCount = {0};
            for(int i = 0; i < imageUrls.size(); i++) {
                final int index = i;

                String imgurl = imageUrls.get(index);
                // 以 http 开头的是已上传的图片，无需再次上传
                if(imgurl.startsWith("http")){
                    medias[index] = new Media_(imgurl);
                    uploadedCount[0] += 1;
                    // When every photo is already a URL, this branch alone completes the count and
                    // submits without any network upload.
                    if(uploadedCount[0] == imageUrls.size()){
                        mediaJson = Media_.MediaArrayToJsonArray(medias);
                        ToastUtils.showToast(activity,"图片全部上传成功！正在发送供应……");
                        ToastUtils.dismissLoading(activity);
                        submitSupply();
                    }
                }else {
                    // Each local photo is uploaded in its own request, all started together from
                    // this loop.
                    HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(imgurl);   //单张上传
                    presenter.request(activity, ApiRequestParams.apiUrl("/user/image/upload"), params, new EmptyCallback(){
                        @Override
                        public void onFailure(int errorNo, String strMsg) {
                            ToastUtils.showToast(activity,"图片上传失败！请稍后再试！");
                            ToastUtils.dismissLoading(activity);
                            submitButton.setEnabled(true);
                        }

                        @Override
                        public void onSuccess(int statusCode, String content) {
                            // A reply that cannot be parsed returns without counting, so the
                            // supply is not submitted for it.
                            if(activity == null)
                                return;
                            JSONObject jsonObject = JsonUtils.parseJson(content);
                            if(jsonObject == null)
                                return;
                            Media_ media_ = new Media_(JsonUtils.getString(jsonObject, "image"));
                            medias[index] = media_;
                            uploadedCount[0] += 1;

                            // 取消转圈提示
                            ToastUtils.dismissLoading(activity);
                            // Only the callback that brings the count to imageUrls.size() builds
                            // mediaJson and submits. For example, with 3 photos where one is
                            // already a URL, the second upload to finish triggers it.
                            if(uploadedCount[0] == imageUrls.size()){
                                mediaJson = Media_.MediaArrayToJsonArray(medias);
                                ToastUtils.showToast(activity,"图片全部上传成功！正在发送供应……");
                                submitSupply();
                            }
                        }
                    });
                }

            }
        }else {
            submitSupply();
        }
    }

    /** 提交更新后的供应信息 */
    private void submitSupply() {
        // 图片集合
        supply.setMedia(mediaJson.toString());

        // Posts the whole supply, including the media JSON set just above, to the update endpoint.
        String supplyUrl = ApiRequestParams.apiUrl("/supply/update");
        HttpRequest.RequestParams supplyParams = ApiRequestParams.supplyParams(supply);
        LogUtils.debug("--------------  send/update supply params is:  "+supplyParams);
        presenter.request(activity,supplyUrl,supplyParams, new EmptyCallback(){
            @Override
            public void onFailure(int errorNo, String strMsg) {
                ToastUtils.showToast(activity,"更新失败");
                submitButton.setEnabled(true);
            }

            @Override
            public void onSuccess(int i, String content) {
                if(activity == null)
                    return;
                JSONObject jsonObject = JsonUtils.parseJson(content);
                if(jsonObject == null)
                    return;

                // Only a "message" of "OK" counts as success and closes the screen. Any other
                // message shows the failure toast and leaves the form open for another try.
                if("OK".equals(JsonUtils.getString(jsonObject, "message"))){
                    ToastUtils.showToast(activity,"更新成功");
                    finish();
                }else {
                    ToastUtils.showToast(activity,"更新失败");
                }
                submitButton.setEnabled(true);
            }
        });

    }

    @Override
    protected void onDestroy() {
        Object imageItem;
        // Every Bitmap in the grid is recycled, including the shared addPhotoBitmap placeholder
        // when present. Media_ entries are skipped, and the list is cleared before the base class
        // tears down.
        for(int i = 0;i<imageItems.size();i++){
            imageItem = imageItems.get(i);
            if(imageItem instanceof Bitmap){
                ((Bitmap) imageItem).recycle();
            }
        }
        imageItems.clear();
        super.onDestroy();
    }
}
