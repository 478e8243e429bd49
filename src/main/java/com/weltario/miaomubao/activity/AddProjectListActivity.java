/*
 * Form for adding a plant line to a purchase project, or editing an existing purchase entry passed
 * in the intent. initBasic reads the project id, optional Purchase and project state, and finds
 * the views. initListener builds the plant-state popup and fills the form from the Purchase. The
 * plant comes from a SearchPlantActivity result, the unit from a SinglePicker, and the plant state
 * from the popup, each stored in fields. On submit the form is validated and the four size fields
 * are scaled by 10. It then posts an update when a Purchase was given, or a create request
 * otherwise. On success it sets result 10161 and finishes.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltario.components.SinglePicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.MorePopTools;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

/**
 * 添加苗木
 */
public class AddProjectListActivity extends BaseActivity implements MorePopTools.OnPopClick, SinglePicker.PickListener {
    /**
     * Created once by initStatePopup and reused for every tap on the state view.
     */
    private MorePopTools statePopup;
    private SinglePicker unitPicker;
    private ScrollView scrollView;
    private TextView stateView, unitCountView, plantNameView;
    private EditText countInput, chestInput, groundInput, crownInput, heightInput, remarkInput;
    private Button submitButton;
    private Purchase purchase;
    /**
     * pid comes from the intent or the edited purchase. unit is set by the picker, the search
     * result or the purchase. plantName is set by the search result or the purchase.
     */
    private String pid, unit, plantName;
    private final int searchPlantRequestCode = 10162;// 选择品名
    /**
     * 0 means no plant has been picked through search; submit then requires a plant name and unit.
     */
    private int plantId = 0;// 品种id
    /**
     * Read from the intent with default 0; values 10 and 21 make fillPurchase lock the form.
     */
    private int projectState;// 采购单状态
    /**
     * 0 means no state chosen; onPopClick sets 1 to 5, and fillPurchase maps a stored value v to
     * AppConstants.plantTypes[v - 1].
     */
    private int plantState = 0;

    /**
     * The update path reuses the purchase's sid and version with the newly entered sizes. The
     * create path sends pid, plantId and plantName instead. Size arguments arrive already
     * multiplied by 10. Success is judged differently per path: a non-empty "sid" for create,
     * message "OK" for update.
     */
    private void submitPurchase(String count, int crown, int ground, int chest, int height, String remark) {
        String api;
        HttpRequest.RequestParams params;
        if (purchase != null) {// 更新采购
            api = ApiRequestParams.apiUrl("/purchase/update");
            params = ApiRequestParams.supplySpecParams(purchase.getSid(), count, crown, ground, chest, height, plantState, remark, purchase.getVersion(), unit);
        } else {// 新建采购
            api = ApiRequestParams.apiUrl("/purchase/incomplete/create");
            params = ApiRequestParams.projectPlantParams(pid, plantId, plantName, unit, count, crown, ground, chest, height, plantState, remark);
        }
        // Logs the full request URL with its parameters before posting.
        LogUtils.log("-------------    " + api + "?" + params);

        presenter.post(activity, api, params, new EmptyCallback() {
            @Override
            public void onSuccess(int brandCode, String result) {
                JSONObject object = JsonUtils.parseObject(result);
                if (purchase == null) {// 新增采购
                    String sid = JsonUtils.getString(object, "sid");
                    if (!TextUtils.isEmpty(sid)) {
                        ToastUtils.show(activity, "\u6dfb\u52a0\u82d7\u6728\u6210\u529f\uff01");
                        setResult(10161);
                        finish();
                    } else {
                        ToastUtils.show(activity, "\u6dfb\u52a0\u82d7\u6728\u5931\u8d25\uff01");
                    }
                } else {
                    if ("OK".equals(JsonUtils.getString(object, "message"))) {
                        ToastUtils.show(activity, "\u4fee\u6539\u82d7\u6728\u6210\u529f\uff01");
                        setResult(10161);
                        finish();
                    } else {
                        ToastUtils.show(activity, "\u4fee\u6539\u82d7\u6728\u5931\u8d25\uff01");
                    }
                }
            }

            @Override
            public void onFailure(int brandCode, String result) {

            }
        });
    }

    /**
     * Each of the five layout row ids is reported to onPopClick, which maps it to a plant state.
     */
    private void initStatePopup() {
        if (statePopup == null) {
            int[] ids = {R.id.ll_plant_state1, R.id.ll_plant_state2, R.id.ll_plant_state3, R.id.ll_plant_state4, R.id.ll_plant_state5};
            statePopup = new MorePopTools(activity, R.layout.pop_plant_state, ids, 0x1111);
            statePopup.setOnPopClickListener(this);
        }
    }

    /**
     * Does nothing in create mode. Stored sizes are shown with integer division by 10, undoing the
     * submit scaling; for example, a stored 125 shows as 12. A stored 0 leaves the input blank, so
     * the hint shows instead.
     */
    private void fillPurchase() {
        if (purchase != null) {
            pid = purchase.getPid();
            plantId = purchase.getPlantid();
            plantName = purchase.getPlant_name();
            unit = purchase.getUnit();

            // The plant cannot be changed while editing an existing purchase.
            plantNameView.setEnabled(false);
            plantNameView.setText(purchase.getPlant_name());


            plantState = purchase.getPlant_state();
            String str = "";
            // The bounds check keeps the index valid: state 1 maps to plantTypes[0], while 0 or
            // anything past the array length shows an empty label.
            if (plantState > 0 && plantState <= AppConstants.plantTypes.length) {
                str = AppConstants.plantTypes[plantState - 1];
            }
            stateView.setText(str);
            unitCountView.setText(purchase.getUnit());
            countInput.setText(purchase.getQuantity() + "");
            int chestint = purchase.getChest_diameter();
            int groundint = purchase.getGround_diameter();
            int crownint = purchase.getCrown_range();
            int heightint = purchase.getHeight();
            if (chestint != 0) {
                chestInput.setText((chestint / 10) + "");
            }
            if (groundint != 0) {
                groundInput.setText((groundint / 10) + "");
            }
            if (crownint != 0) {
                crownInput.setText((crownint / 10) + "");
            }
            if (heightint != 0) {
                heightInput.setText((heightint / 10) + "");
            }
            remarkInput.setText(purchase.getRemark());

            // In these project states the entry is view-only: submit is hidden and every input and
            // picker is disabled.
            if (projectState == 10 || projectState == 21) {// 这些状态下只读
                submitButton.setVisibility(View.GONE);
                chestInput.setEnabled(false);
                countInput.setEnabled(false);
                crownInput.setEnabled(false);
                groundInput.setEnabled(false);
                heightInput.setEnabled(false);
                remarkInput.setEnabled(false);
                plantNameView.setEnabled(false);
                stateView.setEnabled(false);
                unitCountView.setEnabled(false);
            }
            submitButton.setText("\u91cd\u65b0\u63d0\u4ea4");
        }
    }


    @Override
    public void onPicked(Object bean, int which) {
        try {
            unit = (String) bean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        unitCountView.setText(unit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked. A search result replaces the plant id, name and unit
        // together, so the unit always matches the chosen plant.
        if (resultCode == 2129) {
            SearchPlant info = (SearchPlant) data.getSerializableExtra("RESULT_SEARCH_INFO");
            if (info != null) {
                plantId = info.getId();
                plantName = info.getName();
                unit = info.getUnit();
                plantNameView.setText(plantName);
                unitCountView.setText(unit);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_plant_unit_count:
                unitPicker.show(scrollView);
                break;
            case R.id.tv_plant_name:
                Intent intent = new Intent(activity, SearchPlantActivity.class);
                // Marks the search screen as used for picking; its result comes back through
                // onActivityResult.
                intent.putExtra("SEARCH_USE", "use");
                startActivityForResult(intent, searchPlantRequestCode);
                break;
            case R.id.btn_submit:
                // The name and unit checks apply only when no plant was picked through search,
                // since a search pick supplies both.
                if (plantId == 0 && TextUtils.isEmpty(plantName)) {
                    ToastUtils.show(activity, "\u54c1\u79cd\u4e0d\u80fd\u4e3a\u7a7a");
                    return;
                }
                if (plantId == 0 && unit == null) {
                    ToastUtils.show(activity, "\u5355\u4f4d\u4e0d\u80fd\u4e3a\u7a7a");
                    return;
                }
                String count = countInput.getText().toString();
                if (TextUtils.isEmpty(count)) {
                    ToastUtils.show(activity, "\u6570\u91cf\u4e0d\u80fd\u4e3a\u7a7a");
                    return;
                }

                // A blank field becomes "0" and non-numeric text leaves 0, so every size is
                // optional. A valid value is multiplied by 10; for example, "12" is sent as 120.
                String chest = chestInput.getText().toString();
                if (TextUtils.isEmpty(chest)) {
                    chest = "0";
                }
                long chestLong = 0;
                try {
                    chestLong = Long.valueOf(chest);
                } catch (NumberFormatException e) {
                }
                long mChest = chestLong * 10;// 输入值乘以10后提交

                String ground = groundInput.getText().toString();
                if (TextUtils.isEmpty(ground)) {
                    ground = "0";
                }
                long groundLong = 0;
                try {
                    groundLong = Long.valueOf(ground);
                } catch (NumberFormatException e) {
                }
                long mGround = groundLong * 10;

                String crown = crownInput.getText().toString();
                if (TextUtils.isEmpty(crown)) {
                    crown = "0";
                }
                long crownLong = 0;
                try {
                    crownLong = Long.valueOf(crown);
                } catch (NumberFormatException e) {
                }
                long mCrown = crownLong * 10;

                String height = heightInput.getText().toString();
                if (TextUtils.isEmpty(height)) {
                    height = "0";
                }
                long heightLong = 0;
                try {
                    heightLong = Long.valueOf(height);
                } catch (NumberFormatException e) {
                }
                long mHeight = heightLong * 10;

                String remark = remarkInput.getText().toString();
                // The argument order crown, ground, chest, height follows submitPurchase's
                // parameter list, not the order the fields were read.
                submitPurchase(count, (int) mCrown, (int) mGround, (int) mChest, (int) mHeight, remark);
                break;
            case R.id.tv_plant_state:
                // The state popup is centered over the scroll view.
                statePopup.showAtLocation(scrollView, Gravity.CENTER, 0, 0);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onPopClick(View v) {
        switch (v.getId()) {
            case R.id.ll_plant_state1:
                stateView.setText("\u5730\u683d\u82d7");
                plantState = 1;
                break;
            case R.id.ll_plant_state2:
                stateView.setText("\u5047\u690d\u82d7");
                plantState = 2;
                break;
            case R.id.ll_plant_state3:
                stateView.setText("\u5bb9\u5668\u82d7");
                plantState = 3;
                break;
            case R.id.ll_plant_state4:
                stateView.setText("\u65ad\u6839\u82d7");
                plantState = 4;
                break;
            case R.id.ll_plant_state5:
                stateView.setText("\u79fb\u683d\u82d7");
                plantState = 5;
                break;
            default:
                plantState = 0;
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_project_list;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // The title is the same in both modes; fillPurchase changes only the button label when
        // editing.
        setTitle("\u6dfb\u52a0\u82d7\u6728");
        Intent intent = getIntent();
        pid = intent.getStringExtra("STRING_PID");
        purchase = (Purchase) intent.getSerializableExtra("PURCHASE_INFO");
        projectState = intent.getIntExtra("PURCHASE_PROJECT_STATE", 0);

        scrollView = (ScrollView) findViewById(R.id.sv_lay);
        plantNameView = (TextView) findViewById(R.id.tv_plant_name);
        stateView = (TextView) findViewById(R.id.tv_plant_state);
        unitCountView = (TextView) findViewById(R.id.tv_plant_unit_count);
        countInput = (EditText) findViewById(R.id.et_plant_count);
        chestInput = (EditText) findViewById(R.id.et_plant_chest);
        groundInput = (EditText) findViewById(R.id.et_plant_ground);
        crownInput = (EditText) findViewById(R.id.et_plant_crown);
        heightInput = (EditText) findViewById(R.id.et_plant_height);
        remarkInput = (EditText) findViewById(R.id.et_plant_remark);
        submitButton = (Button) findViewById(R.id.btn_submit);

        // The picker reports the chosen unit back through onPicked on this activity.
        unitPicker = new SinglePicker(activity, this).useUnits();
    }

    @Override
    protected void initListener() {
        // The popup is built before the form is filled, and both rely on the views found in
        // initBasic.
        initStatePopup();
        fillPurchase();
    }

    @Override
    protected void initData() {
        plantNameView.setOnClickListener(this);
        stateView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        unitCountView.setOnClickListener(this);
    }
}
