/*
 * Lets a certified user create a new commission entry, or edit one passed in as "AUTHORIZE_INFO",
 * by filling plant details, up to eight photos, a publish range and an optional points deduction.
 * Setup runs through initBasic, initListener and initData, and onResume then recomputes the cost
 * from the range adapter. Submitting validates the form, uploads any local photos, and puts the
 * entry to the create or update endpoint. A payment step follows unless points cover the whole
 * cost. Photo picks, camera captures and plant searches come back through onActivityResult and
 * update the parallel imageItems/imageUrls lists.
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
import android.text.InputFilter;
import android.text.TextUtils;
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

import com.weltario.components.DialogUtils;
import com.weltario.view.NoScrollGridView;
import com.weltario.components.SingleCityPicker;
import com.weltario.components.SinglePicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SendRangeAdapter;
import com.weltario.miaomubao.adapter.SimpleEditableImageAdapter;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.UsePlantPlace;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布、编辑代采信息
 */
public class SendAuthorizeActivity extends BaseActivity implements OnItemMoreListener, AdapterView.OnItemClickListener, MorePopTools.OnPopClick, SinglePicker.PickListener, SingleCityPicker.CityPickListener {
    /**
     * Decoded once in initBasic and appended as the grid's trailing "add photo" cell whenever
     * fewer than photoPaths.length images are listed; the code finds it by identity with
     * contains().
     */
    private Bitmap placeholderBitmap; // 最后一项用这个占位
    /**
     * Grid items: each listed image (a Bitmap for new photos, a Media_ for ones loaded from an
     * edited entry) in the same order as imageUrls, plus the placeholder at the end while there is
     * room. For example, 3 photos give 4 items.
     */
    private List<Object> imageItems = new ArrayList<>(); // 图片表项
    /**
     * Index-aligned with the image entries of imageItems, so deleting at one position removes from
     * both lists. Values beginning with "http" are already on the server; any other value is a
     * local file to upload.
     */
    private List<String> imageUrls = new ArrayList<>(); // 图片路径或url
    private NoScrollGridView rangeGrid, mediaGrid;
    private SendRangeAdapter rangeAdapter;
    private SimpleEditableImageAdapter<Object> imageAdapter;
    private SingleCityPicker cityPicker;
    /**
     * Set from the create response's "sid" or from the edited entry. It is handed to the payment
     * screen and to the detail screen opened after payment.
     */
    private String paySid = "";//支付订单号

    private LinearLayout identifyEmptyLayout;
    private ScrollView scrollView;
    private TextView tvPlantName, tvPlantState, tvPlantAddress, tvPlantUnitCount, tvCost; // 苗木品种，苗木状态，苗源地（省市区），苗木单位，费用
    private TextView tvPriceMsg, tvPriceScore, tvPayPriceUseCash; //积分余额，支付金额使用现金
    private ImageView ivPriceUseScore; // 积分抵消现金图标
    private EditText etPlantCount, etPlantPrice, etPlantChest, etPlantGround, etPlantCrown, etPlantHeight, etPlantRemark, etPlantCommission; // 苗木信息

    private String plantName;
    /**
     * Request code for the plant search screen. Its results arrive with resultCode 2129 rather
     * than RESULT_OK and are handled in the else branch of onActivityResult.
     */
    private final int searchPlantRequestCode = 582;
    private PopupWindow popWindow;
    private MorePopTools statePopTools;
    /**
     * Flipped by the ll_user_score row. refreshScoreDisplay and rebuildPayItems both read it, so
     * both must run after each toggle.
     */
    private boolean useScore = false; //默认false, 不使用积分
    /**
     * restMoney is the cash still owed in cents, scoreMoney the points spent, userScore the range
     * total in cents. All are recomputed by refreshScoreDisplay.
     */
    private int restMoney, scoreMoney, userScore = 0; // 需支付的现金，积分抵扣量，总费用

    /**
     * Zero marks a plant not chosen from the search, which is why submit requires a name and a
     * unit only in that case.
     */
    private int plantId = 0; // 苗木id
    private String plantUnit; // 苗木单位
    /**
     * 0 means unset; 1 to 5 come from the state popup and are shown through
     * AppConstants.plantTypes[state - 1] when editing.
     */
    private int plantState = 0; //结合tvPlantState，苗木状态;
    /**
     * Its length (8) is the photo limit everywhere: the gallery pick count, the placeholder rule
     * and the overflow trim. Each slot is a camera output path filled in initBasic.
     */
    private String[] photoPaths = new String[8]; //苗木的图片路径
    /**
     * Maps a camera slot path to the saved copy's path, which is the value stored in imageUrls.
     */
    private Map<String, String> photoCopies = new HashMap<>(); // 每张照片保存后的路径，即imageUrls中的值
    private String province, city, district, postcode; //苗源地
    private SinglePicker unitPicker;
    /**
     * Built from the upload results. When its length equals imageUrls.size(), a later submit skips
     * uploading and reuses it.
     */
    private JSONArray mediaJsonArray = new JSONArray(); // 已上传图片的json
    private Authorize authorize;
    /**
     * Sent only with a create request and rebuilt by rebuildPayItems.
     */
    private JSONArray payItems = new JSONArray();
    /**
     * Last chosen origin province/city/district, persisted through SharedPrefsUtil so the next
     * visit starts with it prefilled.
     */
    private UsePlantPlace originPlace = new UsePlantPlace();

    protected String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * Set once the payment screen is launched, so the next onResume closes this form and opens the
     * entry's detail page.
     */
    private boolean payPending = false;
    @Override
    public void onClick(View v) {
        // Routes every click for this screen; ids it does not handle fall through to
        // BaseActivity.onClick.
        switch (v.getId()) {
            // 返回
            case R.id.rl_left_menu:
            case R.id.tv_left_menu:
            case R.id.iv_left_menu:
                finish();
                overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
                break;
            // 有积分抵消现金
            case R.id.ll_user_score:
                // Toggling recomputes restMoney and scoreMoney first, because rebuildPayItems
                // reads scoreMoney.
                useScore = !useScore;
                refreshScoreDisplay();
                rebuildPayItems();
                break;
            // 选择地址
            case R.id.tv_plant_address:
                cityPicker.show(scrollView); // 弹起选择器
                break;
            // 选择品种
            case R.id.tv_plant_name:
                Intent intent = new Intent(activity, SearchPlantActivity.class);
                intent.putExtra("SEARCH_AUTHORIZE","authorize");
                // The result arrives with resultCode 2129 and fills plantId, plantName and
                // plantUnit.
                startActivityForResult(intent, searchPlantRequestCode);
                break;
            // 选择单位
            case R.id.tv_plant_unit_count:
                unitPicker.show(scrollView);
                break;
            // 苗木状态
            case R.id.tv_plant_state:
                statePopTools.showAtLocation(scrollView, Gravity.CENTER, 0, 0);
                break;
            // 提交委托
            case R.id.btn_submit:
                // plantId为零说明它的品种是本地苗木
                if (plantId == 0 && TextUtils.isEmpty(plantName)) {
                    ToastUtils.showToast(activity, "品种不能为空");
                    return;
                } else if (plantId == 0 && plantUnit == null) {
                    ToastUtils.showToast(activity, "单位不能为空");
                    return;
                }

                String quantity = etPlantCount.getText().toString();
                if (TextUtils.isEmpty(quantity)) {
                    ToastUtils.showToast(activity, "数量不能为空");
                    return;
                }

                double price = 0;

                String sPrice = etPlantPrice.getText().toString();
                if (TextUtils.isEmpty(sPrice)) {
                    ToastUtils.showToast(activity, "单价不能为空");
                    return;
                }
                // A value that fails to parse leaves price at 0 instead of aborting. The
                // DecimalFilter set in initBasic limits input to two decimals.
                try {
                    price = Double.valueOf(sPrice);
                } catch (NumberFormatException e) {
                }
                // Converts yuan to cents: "12.5" gives 1250.0.
                price *= 100f; //单位：分

                if (TextUtils.isEmpty(tvPlantAddress.getText().toString())) {
                    ToastUtils.showToast(activity, "苗源地不能为空");
                    return;
                }

                // Blank size fields are written back as "0" so the form shows what is sent. Each
                // size is then scaled by ten: "3" becomes 30, and refreshPlantForm divides by ten
                // to show it again.
                String sChest = etPlantChest.getText().toString();
                if (TextUtils.isEmpty(sChest)) {
                    etPlantChest.setText("0");
                    sChest = "0";
                }
                long chest = 0;
                try {
                    chest = Long.valueOf(sChest) * 10;
                } catch (NumberFormatException e) {
                }

                String sGround = etPlantGround.getText().toString();
                if (TextUtils.isEmpty(sGround)) {
                    etPlantGround.setText("0");
                    sGround = "0";
                }
                long ground = 0;
                try {
                    ground = Long.valueOf(sGround) * 10;
                } catch (NumberFormatException e) {
                }

                String sCrown = etPlantCrown.getText().toString();
                if (TextUtils.isEmpty(sCrown)) {
                    etPlantCrown.setText("0");
                    sCrown = "0";
                }
                long crown = 0;
                try {
                    crown = Long.valueOf(sCrown) * 10;
                } catch (NumberFormatException e) {
                }

                String sHeight = etPlantHeight.getText().toString();
                if (TextUtils.isEmpty(sHeight)) {
                    etPlantHeight.setText("0");
                    sHeight = "0";
                }
                long height = 0;
                try {
                    height = Long.valueOf(sHeight) * 10;
                } catch (NumberFormatException e) {
                }

                // Photos are checked after the size fields, so those blanks have already been set
                // to "0" even when this check stops the submit.
                if (imageUrls.size() == 0) {
                    ToastUtils.showToast(activity, "图片不能为空");
                    return;
                }

                String remark = etPlantRemark.getText().toString();

                // Commission is optional. Blank or non-numeric text throws NumberFormatException
                // and leaves 0.
                String sCommission = etPlantCommission.getText().toString();
                long commission = 0;
                try {
                    commission = Long.valueOf(sCommission);
                } catch (NumberFormatException e) {
                }

                // 分步骤提交数据，第一步：上传图片，第二步：发布（或编辑）委托
                uploadImagesThenSubmit(quantity, price, (int) chest, (int) ground, (int) crown, (int) height, remark, (int) commission);
                break;
            case R.id.tv_cancel:
            case R.id.v_pick_img_pop_blank:
                if (popWindow != null && popWindow.isShowing()) {
                    popWindow.dismiss();
                }
                break;
            // 调用相机
            case R.id.tv_takeImage:
                // Without camera permission, the request path starts the capture only after the
                // grant arrives in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionsThenCapture(cameraPermissions);
                } else {
                    // The first slot in photoPaths not used by a listed image receives the camera
                    // output.
                    startActivityForResult(ToastUtils.getCaptureIntent(freePhotoPath()), 17);
                }
                if (popWindow != null && popWindow.isShowing()) {
                    popWindow.dismiss();
                }
                break;
            // 调用图库
            case R.id.tv_pickImage:
                // Asks the picker for only the remaining room: with 3 images listed it allows 8 -
                // 3 = 5 more.
                startActivityForResult(new Intent(activity, PickMultiPictureActivity.class).putExtra("PICK_PICTURE_COUNTS", photoPaths.length - imageUrls.size()), 7101);
                if (popWindow != null && popWindow.isShowing()) {
                    popWindow.dismiss();
                }
                break;
            // 跳转我的认证
            case R.id.btn_go:
                Intent intent2 = new Intent(activity, MyIdentificationActivity.class);
                startActivity(intent2);
                break;
            default:
                super.onClick(v);
                break;
        }
    }
    private void requestPermissionsThenCapture(String... permissions) {
        // Request code 0 is the one onRequestPermissionsResult checks. If nothing is reported
        // denied, the capture starts at once with request code 17.
        List<String> deniedPermissions = findDeniedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.size()>0) {
            String[] ps = new String[deniedPermissions.size()];
            ps = deniedPermissions.toArray(ps);
            ActivityCompat.requestPermissions(this, ps, 0);
        } else {
            startActivityForResult(ToastUtils.getCaptureIntent(freePhotoPath()), 17);
        }
    }
    /**
     * Used both to start a capture and to read its result, so the result handler depends on
     * getting the same slot back before imageUrls grows.
     */
    private String freePhotoPath() {
        return ToastUtils.freeCameraSlot(photoPaths, photoCopies, imageUrls);
    }
    /**
     * Reports a permission when it is not granted or when the platform says a rationale should be
     * shown. Returns an empty list, never null.
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> tmp = new ArrayList<String>();
        for (String value : permissions) {
            if (ContextCompat.checkSelfPermission(this, value) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, value)) {
                tmp.add(value);
            }
        }
        return tmp;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            // A denial shows a dialog whose confirm button opens this app's system settings page;
            // cancel only closes the photo popup.
            if (!allPermissionsGranted(grantResults)) {
                ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int buttonClick) {
                        switch (buttonClick) {
                            case 0:
                                //取消
                                if (popWindow != null && popWindow.isShowing()) {
                                    popWindow.dismiss();
                                }
                                break;
                            case 1:
                                //确定
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else {
                startActivityForResult(ToastUtils.getCaptureIntent(freePhotoPath()), 17);
            }
        }
    }
    private boolean allPermissionsGranted(int[] grantResults) {
        // An empty result array, which the platform can deliver when a request is interrupted,
        // counts as not granted.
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
        // The "package:" URI makes the settings intent open this app's own details page.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
    @Override
    public void onPopClick(View view) {
        // Each of the five popup rows sets both the label and the numeric state. Any other view
        // resets the state to 0 and leaves the label as it was.
        switch (view.getId()) {
            case R.id.ll_plant_state1:
                tvPlantState.setText("地栽苗");
                plantState = 1;
                break;
            case R.id.ll_plant_state2:
                tvPlantState.setText("假植苗");
                plantState = 2;
                break;
            case R.id.ll_plant_state3:
                tvPlantState.setText("容器苗");
                plantState = 3;
                break;
            case R.id.ll_plant_state4:
                tvPlantState.setText("断根苗");
                plantState = 4;
                break;
            case R.id.ll_plant_state5:
                tvPlantState.setText("移栽苗");
                plantState = 5;
                break;
            default:
                plantState = 0;
                break;
        }
    }
    @Override
    public void onPicked(Object object, int position) {
        // If the picked object is not a String, the exception is printed and plantUnit keeps its
        // earlier value, which is then shown again.
        try {
            plantUnit = (String) object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvPlantUnitCount.setText(plantUnit);
    }
    @Override
    public void onItemMore(View view, final int position) {
        Dialog dialog = DialogUtils.createConfirmDialog(activity, "删除图片", "确定删除这张图片吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removing from both lists at the same index keeps them aligned.
                imageItems.remove(position);
                imageUrls.remove(position);
                // The placeholder is absent only when the grid was full (8 images), so after a
                // delete it is restored and the last cell stops being deletable.
                if (!imageItems.contains(placeholderBitmap)) {
                    imageItems.add(placeholderBitmap);
                    imageAdapter.setLastItemDeletable(false);
                }
                imageAdapter.notifyDataSetChanged();
            }
        });
        if (!dialog.isShowing()) {
            // position equals imageUrls.size() only for the placeholder cell, which gets no
            // dialog.
            if (imageUrls.size() != position) {
                dialog.show();
            }
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the placeholder cell opens the photo source popup. When the grid is full there is
        // no cell at position imageUrls.size(), so taps do nothing.
        if (position <= photoPaths.length) {
            if (position == imageUrls.size()) {
                popWindow.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_authorize;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("发布委托");
        setEventBusEnabled(true);
        // Null means a new entry; otherwise the form is filled from this object and submit uses
        // the update endpoint.
        authorize = (Authorize) getIntent().getSerializableExtra("AUTHORIZE_INFO");

        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addphoto); // 占位图片
        mediaGrid = (NoScrollGridView) findViewById(R.id.ngv_media); // 图片
        rangeGrid = (NoScrollGridView) findViewById(R.id.ngv_send_range); // 发布范围

        scrollView = (ScrollView) findViewById(R.id.sv_lay);
        identifyEmptyLayout = (LinearLayout) findViewById(R.id.ll_identify_nothing);

        tvPlantName = (TextView) findViewById(R.id.tv_plant_name); // 品名
        tvPlantState = (TextView) findViewById(R.id.tv_plant_state); // 状态
        tvPlantAddress = (TextView) findViewById(R.id.tv_plant_address); // 地址
        tvPlantUnitCount = (TextView) findViewById(R.id.tv_plant_unit_count); // 单位
        tvCost = (TextView) findViewById(R.id.tv_cost); // 费用

        etPlantCount = (EditText) findViewById(R.id.et_plant_count); // 数量
        etPlantPrice = (EditText) findViewById(R.id.et_plant_price); // 价格
        etPlantPrice.setFilters(new InputFilter[] {new DecimalFilter(2)}); //限制两位小数
        etPlantChest = (EditText) findViewById(R.id.et_plant_chest); // 胸径
        etPlantGround = (EditText) findViewById(R.id.et_plant_ground); // 地径
        etPlantCrown = (EditText) findViewById(R.id.et_plant_crown); // 冠幅
        etPlantHeight = (EditText) findViewById(R.id.et_plant_height); // 高度
        etPlantRemark = (EditText) findViewById(R.id.et_plant_remark); // 备注
        etPlantCommission = (EditText) findViewById(R.id.et_plant_commission); // 提成

        tvPriceMsg = (TextView) findViewById(R.id.tv_price_msg);
        tvPriceScore = (TextView) findViewById(R.id.tv_price_score);
        tvPayPriceUseCash = (TextView) findViewById(R.id.tv_pay_price_use_cash);
        ivPriceUseScore = (ImageView) findViewById(R.id.iv_price_use_score);

        imageAdapter = new SimpleEditableImageAdapter<Object>(activity, imageItems);
        imageAdapter.setDeletable(true);
        imageAdapter.setDeleteListener(this);

        rangeAdapter = new SendRangeAdapter(activity);
        // One fixed camera output path per photo slot, created up front.
        for (int i = 0; i < photoPaths.length; i++) {
            photoPaths[i] = ToastUtils.createImagePath(activity, i);
        }

        popWindow = ToastUtils.createPickImagePopup(activity, this);
        unitPicker = new SinglePicker(this, this).useUnits();

        backIconShown = false;
        findViewById(R.id.rl_left_menu).setOnClickListener(this);
        findViewById(R.id.iv_left_menu).setOnClickListener(this);
        findViewById(R.id.tv_left_menu).setOnClickListener(this);
        
        //恢复苗源地数据
        SharedPrefsUtil.loadObject(activity,originPlace);
        province = originPlace.getProvince();
        city = originPlace.getCity();
        district = originPlace.getDistrict();
        tvPlantAddress.setText(originPlace.getRegion());
    }

    @Override
    protected void initListener() {
        mediaGrid.setAdapter(imageAdapter);
        rangeGrid.setAdapter(rangeAdapter);

        // The form is first drawn from the cached user and drawn again once /user returns, so the
        // certification check uses fresh data.
        loadUserInfo();
        refreshPlantForm();
    }

    private void loadUserInfo() {
        // Saves the returned user to SharedPrefsUtil before refreshing, because refreshPlantForm
        // and refreshScoreDisplay read the user from there.
        presenter.post(activity, ApiRequestParams.apiUrl("/user"), null, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                // The callback may arrive after the screen is gone, so it checks activity and a
                // null parse before using the response.
                if (activity == null) return;
                JSONObject response = JsonUtils.parse(content);
                if (response == null) return;
                JSONObject jsonObject = JsonUtils.getJSONObject(response, "user");
                XUser xUser = new XUser(jsonObject);
                SharedPrefsUtil.saveObject(activity, xUser);
                refreshPlantForm();
            }
            @Override
            public void onFailure(int statusCode, String content) { }
        });
    }

    @Override
    protected void initData() {
        tvPlantState.setOnClickListener(this); //苗木状态
        tvPlantAddress.setOnClickListener(this); //地址
        tvPlantUnitCount.setOnClickListener(this); // 苗木单位
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.ll_user_score).setOnClickListener(this);
        findViewById(R.id.btn_go).setOnClickListener(this);
        mediaGrid.setOnItemClickListener(this); // 添加图片
        rangeGrid.setOnItemClickListener(rangeAdapter);
        tvPlantName.setOnClickListener(this); // 品种
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both helpers create their objects only on first call, so repeated resumes reuse them.
        initCityPicker();//初始化CityPicker

        initStatePopup();
        // Runs on every resume, so the cost and points display follow whatever the range adapter
        // currently totals.
        if (rangeAdapter != null) { //表单适配器
            rangeAdapter.notifyDataSetChanged();

            // 刷新费用及积分显示
            userScore = rangeAdapter.getTotalPrice(); //总支出
            tvCost.setText(AppConstants.priceFormat.format(userScore / 100f) + "元");
            refreshScoreDisplay();
            rebuildPayItems();
        }
        // Set after the payment screen starts; coming back here closes the form and shows the
        // entry's detail.
        if(payPending){
            finish();
            startActivity(new Intent(activity,MyAuthorizeDetailActivity.class).putExtra("AUTHORIZE_SID",paySid));
        }
    }

    private void initCityPicker(){
        if(cityPicker==null)
        cityPicker =SingleCityPicker.create(activity,this);
    }
    private void initStatePopup(){
        if (statePopTools == null) {//苗木状态弹窗
            int[] parentIds = {R.id.ll_plant_state1, R.id.ll_plant_state2, R.id.ll_plant_state3, R.id.ll_plant_state4, R.id.ll_plant_state5};
            // Clicks on the five row ids are delivered to onPopClick.
            statePopTools = new MorePopTools(activity, R.layout.pop_plant_state, parentIds, 4369);
            statePopTools.setOnPopClickListener(this);
        }
    }

    /**
     * Runs from initListener and again after /user succeeds. It chooses between the form and the
     * "get certified" layout, then fills the form for editing or resets the image grid.
     */
    private void refreshPlantForm() {
        //权限判定
        try {
            XUser user = new XUser();
            SharedPrefsUtil.loadObject(activity, user); // 从本地sharedPreference回显user数据
            // An enterprise, id or intermediary certification shows the form, both when creating
            // and when editing.
            if ((user.getCer_enterprise() == 1) || (user.getCer_id() == 1) || (user.getCer_intermediary() == 1)) {
                scrollView.setVisibility(View.VISIBLE);
                identifyEmptyLayout.setVisibility(View.GONE);
            } else {
                scrollView.setVisibility(View.GONE);
                identifyEmptyLayout.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // 此处将authorize回显至表单，供编辑功能使用
        if (authorize != null) {
            // Editing keeps the chosen plant, so plantName and plantUnit are not filled here and
            // only the shown texts change.
            tvPlantName.setEnabled(false); //编辑状态不可选苗木

            plantId = authorize.getPlantid();
            plantState = authorize.getPlant_state();
            province = authorize.getProvince();
            city = authorize.getCity();
            district = authorize.getDistrict();
            postcode = authorize.getPostcode();
            String unit = authorize.getUnit();

            tvPlantUnitCount.setText(unit);
            tvPlantName.setText(authorize.getPlant_name());
            String state = "";
            int i = authorize.getPlant_state();
            // States outside 1..plantTypes.length, including 0, leave the label empty.
            if (i > 0 && i <= AppConstants.plantTypes.length) {
                state = AppConstants.plantTypes[i-1];
            }
            tvPlantState.setText(state);

            // 拼接苗源地的省、市、县
            StringBuilder addr = new StringBuilder();
            if (!TextUtils.isEmpty(authorize.getProvince())) {
                addr.append(authorize.getProvince()).append(" ");
            }
            if (!TextUtils.isEmpty(authorize.getCity())) {
                addr.append(authorize.getCity()).append(" ");
            }
            if (!TextUtils.isEmpty(authorize.getDistrict())) {
                addr.append(authorize.getDistrict());
            }
            tvPlantAddress.setText(addr);

            etPlantCount.setText(authorize.getQuantity() + ""); // 数量
            // The stored price is in cents: 1250 is shown as 12.50.
            etPlantPrice.setText(AppConstants.priceFormat.format(authorize.getPrice() / 100f));
            double crown = authorize.getCrown_range(); // 冠幅
            double chest = authorize.getChest_diameter(); // 胸径
            double height = authorize.getHeight(); // 高度
            double ground = authorize.getGround_diameter(); // 地径
            // Sizes are stored at ten times the entered value: a chest of 30 is shown as "3".
            etPlantChest.setText(AppConstants.integerFormat.format(chest / 10));
            etPlantGround.setText(AppConstants.integerFormat.format(ground / 10));
            etPlantHeight.setText(AppConstants.integerFormat.format(height / 10));
            etPlantCrown.setText(AppConstants.integerFormat.format(crown / 10));

            etPlantRemark.setText(authorize.getRemark()); // 备注
            etPlantCommission.setText(authorize.getCommission() + "");

            // Lists are cleared first because this method can run twice. Existing media go into
            // imageItems as Media_ objects and their URLs into imageUrls, so they skip upload
            // later.
            imageItems.clear();
            imageUrls.clear();
            for (Media_ m : authorize.getMediaList()) {
                imageItems.add(m);
                imageUrls.add(m.getUrl());
            }
            // With 8 existing images no placeholder is added, and the last cell becomes deletable
            // instead.
            if (imageItems.size() < photoPaths.length) {
                imageItems.add(placeholderBitmap); // 在最后一项添加+
            } else {
                imageAdapter.setLastItemDeletable(true);
            }
            imageAdapter.notifyDataSetChanged();

            // Restores the publish range so the cost computed in onResume matches the edited
            // entry.
            rangeAdapter.loadFromJson(authorize.getRegional()); // 回显发布范围
        } else {
            imageItems.clear();
            imageItems.add(placeholderBitmap); // 在最后一项添加+
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uploads every local image, then submits the entrust once. The upload is skipped when
     * mediaJsonArray already holds one entry per image, so a second submit after a full upload
     * goes straight to submitEntrust. Entries starting with "http" are already on the server and
     * are only placed in their media slot as Media_ entries.
     */
    private void uploadImagesThenSubmit(final String quantity, final double price, final int chest, final int ground, final int crown, final int height, final String remark, final int commission) {
        // The media slots are filled by index, so the final JSON follows imageUrls order whichever
        // upload finishes first.
        if (imageUrls.size() != mediaJsonArray.length()) {
            ToastUtils.showLoading(activity, "图片上传中……");
            final Media_[] media = new Media_[imageUrls.size()];
            int i = 0;

            // 依次循环上传localPath或者添加http路径，然后在回调函数逐个判定该次上传是否成功
            final int[] successCount = {0};
            for (i = 0; i < imageUrls.size(); i++) {
                final int index = i;
                String localPath = imageUrls.get(index);

                // Remote images count as done at once without a request.
                if (localPath.startsWith("http")) {
                    Media_ m = new Media_(localPath);
                    media[index] = m;
                    successCount[0]++;

                    // Only reached when every image is remote. With a mix, the upload callbacks
                    // trigger the submit instead.
                    if (successCount[0] == imageUrls.size()) {
                        mediaJsonArray = Media_.MediaArrayToJsonArray(media);
                        // ✺提交
                        ToastUtils.hideLoading(activity);
                        ToastUtils.showToast(activity, "图片全部上传成功！正在发送供应……");
                        submitEntrust(quantity, price, chest, ground, crown, height, remark, commission);
                    }
                } else {
                    HttpRequest.RequestParams p = ApiRequestParams.uploadFilePathParams(localPath);
                    // Each local image is sent in its own request; the callbacks run later on
                    // completion, after this loop has finished.
                    presenter.put(activity, ApiRequestParams.apiUrl("/user/image/upload"), p, new EmptyCallback() {
                        @Override
                        public void onSuccess(int statusCode, String content) {
                            if (activity == null) return;
                            JSONObject response = JsonUtils.parse(content);
                            // An unparsable response returns without counting, so the count never
                            // reaches the total and no submit follows.
                            if (response == null) return;
                            Media_ media_ = new Media_(JsonUtils.getString(response, "image"));
                            media[index] = media_;
                            successCount[0]++;
                            ToastUtils.hideLoading(activity);
                            if (successCount[0] == imageUrls.size()) {
                                // This replaces the whole array built from the media slots, which
                                // hold both the uploaded images and the remote ones in list order.
                                mediaJsonArray = Media_.MediaArrayToJsonArray(media);
                                // ✺提交
                                ToastUtils.showToast(activity, "图片全部上传成功！正在发布委托……");
                                submitEntrust(quantity, price, chest, ground, crown, height, remark, commission);
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, String content) {
                            ToastUtils.hideLoading(activity);
                            ToastUtils.showToast(activity, "图片上传失败，请稍后重试");
                        }
                    });
                }
            }
        } else {
            // ✺提交
            submitEntrust(quantity, price, chest, ground, crown, height, remark, commission);
        }
    }

    private void submitEntrust(String quantity, final double price, final int chest, final int ground, final int crown, final int height, final String remark, final int commission) {
        String url;
        HttpRequest.RequestParams p;
        // Create sends plant id, name and unit plus payItems; update sends the entry's sid and
        // version instead and no pay items.
        if (authorize == null) { // 添加
            url = ApiRequestParams.apiUrl("/entrust/incomplete/create");
            p = ApiRequestParams.supplyCreateParams(plantId, plantName, plantUnit, quantity, price, province, city, district, crown, ground, chest, height, plantState, remark, postcode, mediaJsonArray, commission, rangeAdapter.getTotalPrice(), rangeAdapter.toJsonArray(), payItems);
        } else {
            url = ApiRequestParams.apiUrl("/entrust/update");
            p = ApiRequestParams.supplyUpdateParams(authorize.getSid(), authorize.getVersion(), quantity, price, province, city, district, crown, ground, chest, height, plantState, remark, postcode, mediaJsonArray, commission, rangeAdapter.getTotalPrice(), rangeAdapter.toJsonArray());
        }
        LogUtils.debug("-----------   " + url + '?' + p);
        presenter.put(activity, url, p, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) return;
                JSONObject response = JsonUtils.parse(content);
                if (response == null) return;
                // A new entry's sid comes from the response. For an edit, paySid is set only when
                // the message is "OK", and the local version is then increased so the next update
                // sends the new value.
                if (authorize == null) {
                    paySid = JsonUtils.getString(response, "sid"); //获取委托sid号
                } else {
                    if ("OK".equals(JsonUtils.getString(response, "message"))) { // 编辑成功
                        paySid = authorize.getSid();
                        authorize.setVersion(authorize.getVersion() + 1);
                    }
                }

                // An empty sid (create returned none, or the edit was not "OK") ends here without
                // leaving the screen.
                if (!TextUtils.isEmpty(paySid)) {
                    int restUseMoney = restMoney; // 用户需花费，单位：分
                    // The screen closes at once only when points are selected and no cash remains;
                    // every other case, including a zero total with points off, goes to payment.
                    if (useScore && restUseMoney == 0) { //使用积分并且不花费用的情况，返回上一页
                        ToastUtils.showToast(activity, "创建成功！");
                        setResult(10262);
                        finish();
                    } else { // 跳转支付
                        ToastUtils.showToast(activity, "提交成功，准备支付");
                        LogUtils.debug("-----------------    restMoney: "+restMoney);
                        // restMoney is in cents, as the extra's name says. payPending makes
                        // onResume close this form after payment.
                        startActivity(new Intent(activity, PayForActivity.class).putExtra("FLOAT_PAY_PRICE_IN_CENTS", restMoney).putExtra("STRING_PAY_NO", paySid));
                        payPending = true;
                        setResult(10262);
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, String content) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results need RESULT_OK; the plant search replies with resultCode 2129
        // instead.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 调用相机
                case 17:
                    try {
                        // freePhotoPath() is the file the camera was told to write to. It must be
                        // read before imageUrls grows, which is why it is taken before the add.
                        String capturePath = freePhotoPath();
                        Bitmap originPicture = ToastUtils.decodeBitmap(capturePath); // 图片
                        // The saved copy is recorded under its slot path and its path is what
                        // imageUrls keeps.
                        photoCopies.put(capturePath, ToastUtils.saveBitmap(activity, originPicture, capturePath, 87));
                        imageUrls.add(photoCopies.get(capturePath)); // url
                        // Inserting at size - 1 keeps the placeholder last: with 3 images and the
                        // placeholder (4 items), the new bitmap goes to index 3 and the
                        // placeholder moves to 4.
                        imageItems.add(imageItems.size() - 1, originPicture); // 占位
                        // Reaching 9 items means 8 images plus the placeholder, so index 8 (the
                        // placeholder) is dropped and the grid is full.
                        if (imageItems.size() == photoPaths.length + 1) { // 超出上限时删除最后一项（+占位图片）
                            imageItems.remove(photoPaths.length);
                            imageAdapter.setLastItemDeletable(true);
                        }
                        imageAdapter.notifyDataSetChanged();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    break;
                // 调用图库
                case 7101:
                    // The picker was limited to the free room, so at most 9 items (8 images plus
                    // the placeholder) can result, and the same trim applies after the loop.
                    List<String> pictures = data.getStringArrayListExtra("RESULT_MULTI_PICTURES");
                    if (pictures != null) {
                        for (String proxyPath : pictures) {
                            Bitmap p = ToastUtils.decodeBitmap(proxyPath);
                            imageUrls.add(ToastUtils.saveBitmap(activity, p, proxyPath, 87));
                            imageItems.add(imageItems.size() - 1, p);
                        }
                        if (imageItems.size() == photoPaths.length + 1) {
                            imageItems.remove(photoPaths.length);
                            imageAdapter.setLastItemDeletable(true);
                        }
                        imageAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        } else if (resultCode == 2129) {
            // 品种搜索
            SearchPlant searchPlant = (SearchPlant) data.getSerializableExtra("RESULT_SEARCH_INFO");
            if (searchPlant != null) {
                plantId = searchPlant.getId();
                plantName = searchPlant.getName();
                plantUnit = searchPlant.getUnit();
                tvPlantName.setText(plantName);
                tvPlantUnitCount.setText(plantUnit);
            }
        }
    }
    // payItems is rebuilt on each toggle and on resume. It holds a single point-payment entry
    // (paytype 300) only while points are in use and something is deducted.
    private void rebuildPayItems() {
        // The array is cleared in place because submitEntrust reads the same payItems field.
        JsonUtils.clearArray(payItems);
        // For example, spending 2000 points adds {"paytype":300,"amount":2000}; with points off or
        // nothing deducted the array stays empty.
        if(useScore&&scoreMoney>0) {
            JSONObject jsonObject = new JSONObject();
            JsonUtils.put(jsonObject,"paytype",300);
            JsonUtils.put(jsonObject,"amount",scoreMoney);
            JsonUtils.appendToArray(payItems,jsonObject);
        }
    }
    // 刷新积分及支付金额显示
    private void refreshScoreDisplay(){
        try {
            XUser user = new XUser();
            SharedPrefsUtil.loadObject(activity,user);
            int price_score = user.getScore();
            if (useScore) {
                ivPriceUseScore.setImageResource(R.drawable.icon_checked_pressed);
                tvPriceMsg.setVisibility(View.VISIBLE);
                // Points convert to cents by integer division by score2Cash. If score2Cash were
                // 10, 2000 points cover 200 of a 500-cent total, so 300 cents remain and all 2000
                // points are spent.
                if (price_score / ChooseRangeActivity.score2Cash <= userScore) {//积分不足以全额抵扣，剩余用现金
                    restMoney = userScore - price_score / ChooseRangeActivity.score2Cash;
                    scoreMoney = (price_score);
                } else {
                    // Otherwise points exceed the total. With a 500-cent total and the same rate
                    // of 10, 8000 points give 0 cash and 500 × 10 = 5000 points spent.
                    restMoney = 0;
                    scoreMoney = (userScore * ChooseRangeActivity.score2Cash);
                }
                LogUtils.debug("----------- "+userScore + "   " + restMoney + "    " + scoreMoney+"   "+ChooseRangeActivity.score2Cash);
                tvPriceMsg.setText(scoreMoney + "积分抵￥" + AppConstants.priceFormat.format((scoreMoney / ChooseRangeActivity.score2Cash) / 100f) + "");
                tvPriceScore.setText("剩余积分" + (price_score - scoreMoney));
                tvPayPriceUseCash.setText(AppConstants.priceFormat.format(restMoney / 100f) + "元");
            } else {
                // With points off the whole total is cash and nothing is deducted.
                restMoney = userScore;
                scoreMoney = 0;
                ivPriceUseScore.setImageResource(R.drawable.icon_checked_normal);
                tvPriceMsg.setVisibility(View.GONE);
                tvPriceScore.setText("现有积分" + price_score);
                tvPayPriceUseCash.setText(AppConstants.priceFormat.format(userScore / 100f) + "元");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the same exit transition as the header back button.
        finish();
        overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
    }

    @Override
    protected void onDestroy() {
        // Recycles every Bitmap in the grid, the placeholder included; Media_ items are skipped.
        // The list is then cleared so the adapter keeps no recycled bitmaps.
        for (Object b : imageItems) { // 释放位图
            if (b instanceof Bitmap) {
                ((Bitmap) b).recycle();
            }
        }
        imageItems.clear();
        super.onDestroy();
    }
    @Override
    public void onReceiveEvent(EventMessage eventMessage) {
        super.onReceiveEvent(eventMessage);
        // Payment success elsewhere closes this form and opens the entry's detail by paySid.
        if(eventMessage.code.equals("PAY_SUCCEED")){
            finish();
            startActivity(new Intent(activity,MyAuthorizeDetailActivity.class).putExtra("AUTHORIZE_SID",paySid));
        }
    }

    @Override
    public void onCityPicked(SingleCityPicker.Region province, SingleCityPicker.Region city, SingleCityPicker.Region district) {
        if (province != null) {
            this.province = province.getName();
            originPlace.setProvince(this.province);
        } else
            this.province = null;
        if (city != null) {
            this.city = city.getName();
            postcode = city.getPostCode();
            originPlace.setCity(this.city);
        } else {
            this.city = null;
            postcode = null;
        }
        if (district != null) {
            this.district = district.getName();
            originPlace.setDistrict(this.district);
        } else
            this.district = null;
        tvPlantAddress.setText(cityPicker.getAddress());
        SharedPrefsUtil.saveObject(activity,originPlace);
    }
}
