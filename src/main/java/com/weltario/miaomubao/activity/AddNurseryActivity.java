/*
 * Lets the user create a nursery or edit one passed in through the launching intent, then posts
 * the form to the server. initBasic reads the intent and picks the title and button labels.
 * initListener copies an existing nursery into the form and stores its id, and initData wires the
 * click handlers. Tapping the locale text opens a map picker, and its result fills the same fields
 * through showNursery. On submit the name and coordinates are checked and the area is parsed. The
 * form is then sent as an update when nurseryId is positive, or as a create request otherwise.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Nursery;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加苗圃页面
 */
public class AddNurseryActivity extends BaseActivity {
    /**
     * Intent extra key that names the calling screen; initBasic reads it into source.
     */
    public static String sourceExtraKey = "WHERE";
    /**
     * Never null after initBasic, which turns a missing extra into an empty string, so the equals
     * call in createNursery cannot throw.
     */
    public String source = "";
    private EditText nameInput, addressInput, areaInput;
    private TextView localeText;
    private Button submitButton;
    /**
     * Filled by showNursery (location parts) or by onClick at submit (name, address), and passed
     * unchanged into the request params.
     */
    private String province, city, district, postcode, address, name;
    private final int localeRequestCode = 3301;
    /**
     * -360 means no coordinate has been picked yet; it lies outside any real longitude or
     * latitude, so submit rejects the form until showNursery stores real values.
     */
    private double longitude = -360, latitude = -360;// 经度,纬度
    /**
     * Stays 0 until a successful parse at submit; showNursery never writes this field.
     */
    private float area = 0;
    /**
     * Never assigned in this class, so both create and update send null for the images.
     */
    private JSONArray images = null;
    private Nursery originalNursery = null;// 原始信息
    /**
     * -1 means a new nursery; initListener replaces it with the edited nursery's id, and onClick
     * checks it to choose between update and create.
     */
    private int nurseryId = -1;// 苗圃ID


    /**
     * Sends the form state that onClick has just stored and treats a response whose message is
     * "OK" as success. A caller marked "MyNurseryAct" is simply returned to. Any other caller also
     * gets MyNurseryActivity started, so the user lands on the nursery list.
     */
    private void createNursery() {// 新增苗圃
        String api = ApiRequestParams.apiUrl("/user/nursery/create");
        HttpRequest.RequestParams params = ApiRequestParams.locationCreateParams(longitude, latitude, name, images, province, city, district, postcode, address, area);

        presenter.post(activity, api, params, new EmptyCallback() {
            @Override
            public void onSuccess(int brandCode, String result) {
                JSONObject object = JsonUtils.parseObject(result);
                if ("OK".equals(JsonUtils.getString(object, "message"))) {
                    ToastUtils.show(activity, "\u65b0\u589e\u82d7\u5703\u6210\u529f");
                    if (source.equals("MyNurseryAct")) {
                        finish();
                    } else {
                        finish();
                        startActivity(new Intent(activity, MyNurseryActivity.class));
                    }
                } else {
                    ToastUtils.show(activity, "\u65b0\u589e\u82d7\u5703\u5931\u8d25");
                }
            }

            @Override
            public void onFailure(int brandCode, String result) {

            }
        });
    }

    /**
     * Shared by edit mode and the map picker result. Location fields and coordinates are always
     * overwritten, but name and area only when present, so text the user typed survives a pick
     * that lacks them. For example, an area of 0 leaves areaInput unchanged.
     */
    private void showNursery(Nursery nursery) {
        localeText.setText(nursery.getPCD());
        addressInput.setText(nursery.getAddress());
        province = nursery.getProvince();
        city = nursery.getCity();
        district = nursery.getDistrict();
        postcode = nursery.getPostcode();
        longitude = nursery.getLongitude();
        latitude = nursery.getLatitude();
        if (!TextUtils.isEmpty(nursery.getName())) {
            nameInput.setText(nursery.getName());
        }
        // Local variable that shadows the area field; the field itself is set only at submit.
        float area = nursery.getArea();
        if (area > 0) {
            areaInput.setText(area + "");
        }
    }

    /**
     * Same request as createNursery plus nurseryId; on "OK" it just finishes back to the caller.
     */
    private void updateNursery() {// 更新苗圃信息(id>0)
        String api = ApiRequestParams.apiUrl("/user/nursery/update");
        HttpRequest.RequestParams params = ApiRequestParams.locationUpdateParams(nurseryId, longitude, latitude, name, images, province, city, district, postcode, address, area);

        presenter.post(activity, api, params, new EmptyCallback() {
            @Override
            public void onSuccess(int brandCode, String result) {
                JSONObject object = JsonUtils.parseObject(result);
                if ("OK".equals(JsonUtils.getString(object, "message"))) {
                    ToastUtils.show(activity, "\u4fee\u6539\u82d7\u5703\u6210\u529f");
                    finish();
                } else {
                    ToastUtils.show(activity, "\u4fee\u6539\u82d7\u5703\u5931\u8d25");
                }
            }

            @Override
            public void onFailure(int brandCode, String result) {

            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_nursery;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        nameInput = (EditText) findViewById(R.id.et_name);
        addressInput = (EditText) findViewById(R.id.et_detail);
        areaInput = (EditText) findViewById(R.id.et_area);
        localeText = (TextView) findViewById(R.id.tv_locale);
        submitButton = (Button) findViewById(R.id.btn_submit);

        source = getIntent().getStringExtra(sourceExtraKey);
        if (source == null) {
            source = "";
        }

        // The presence of this serialized nursery alone selects edit mode over create mode.
        originalNursery = (Nursery) getIntent().getSerializableExtra("ORIGINAL_NURSERY_IF_NECESSARY");
        if (originalNursery == null) {// 新增
            setTitle("\u6dfb\u52a0\u82d7\u5703");
            submitButton.setText("\u63d0\u4ea4\u53d1\u5e03");
        } else {
            setTitle("\u7f16\u8f91\u82d7\u5703");
            submitButton.setText("\u91cd\u65b0\u53d1\u5e03");
        }
    }

    @Override
    protected void initListener() {
        // Setting nurseryId here is what makes a later submit take the update path.
        if (originalNursery != null) {
            nurseryId = originalNursery.getId();
            showNursery(originalNursery);
        }
    }

    @Override
    protected void initData() {
        localeText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the picker's result code must match before the extras are
        // read.
        if (requestCode == localeRequestCode && resultCode == 330) {
            Nursery nursery = (Nursery) data.getSerializableExtra("BUNDLE_RESULT_NURSERY");
            if (nursery != null) {
                showNursery(nursery);
                // Moves the cursor to the address field, since the map pick gives only the coarse
                // location.
                addressInput.requestFocus();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_locale:
                startActivityForResult(new Intent(activity, PickNurseryFromMapActivity.class), localeRequestCode);
                break;
            case R.id.btn_submit:// 提交
                name = nameInput.getText().toString();
                address = addressInput.getText().toString();

                if (TextUtils.isEmpty(name)) {
                    ToastUtils.show(activity, "\u82d7\u5703\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
                    return;
                }
                // Exact comparison against the sentinel, which only showNursery replaces.
                if (latitude == -360 || longitude == -360) {
                    ToastUtils.show(activity, "\u82d7\u5703\u5750\u6807\u4e0d\u80fd\u4e3a\u7a7a");
                    return;
                }
                // Blank or non-numeric text throws inside Float.valueOf; the exception is caught
                // and area keeps its previous value (0 at first, or the last good parse).
                String areatemp = areaInput.getText().toString();
                try {
                    area = Float.valueOf(areatemp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A positive id means edit mode; the default -1 creates a new nursery.
                if (nurseryId > 0) {
                    updateNursery();
                } else {
                    createNursery();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
