/*
 * Edits an existing purchase project named by the pid extra. It loads the project on every resume
 * and shows its name, close date, address and item count. The user can pick a new address from a
 * city popup and a date from a dialog, then post the result. Picked address parts are kept in
 * separate fields and copied into project only on submit, and only when non-empty, so an unchanged
 * address keeps the loaded values. Submitting needs a non-null project and checks the name and
 * close time first; updateProject then sends every field of project with its version and the fixed
 * project type.
 */
package com.weltario.miaomubao.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.PProject;
import com.weltario.view.cpicker.CityPicker;

import java.util.Calendar;
import java.util.Date;

import api.ApiManager;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ToastUtils;
import network.HttpParams;

public class EditPurchaseProjectActivity extends BaseActivity {
    public static final String EXTRA_PID = "STRING_PID";
    public static final int REQUEST_CODE = 1015;
    private ScrollView rootLayout;
    PopupWindow cityPopup;
    CityPicker cityPicker;
    private DatePickerDialog datePicker;
    private Button submitButton;
    TextView limitTimeText, plantAddressText;
    private TextView plantCountText;
    String province, city, district, closeTime, postcode;
    private String pid;
    private EditText projectNameEdit;
    PProject project;
    /**
     * Sent unchanged with every update request.
     */
    private final int projectType = 21;
    private ApiManager apiManager = ApiManager.getInstance();
    private Calendar calendar = Calendar.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_purchase_project);
        setTitle("发布采购");
        Intent intent = getIntent();
        pid = intent.getStringExtra(EXTRA_PID);

        // Moves the preset date one day ahead, so the date dialog opens on the next day rather
        // than today.
        calendar.roll(Calendar.DAY_OF_YEAR, 1);
        rootLayout = (ScrollView) this.findViewById(R.id.sv_lay);
        projectNameEdit = (EditText) this.findViewById(R.id.et_project_name);
        limitTimeText = (TextView) this.findViewById(R.id.tv_limit_time);
        plantAddressText = (TextView) this.findViewById(R.id.tv_plant_address);
        plantCountText = (TextView) this.findViewById(R.id.tv_plant_count);
        submitButton = (Button) this.findViewById(R.id.btn_submit);
        plantAddressText.setOnClickListener(this);
        limitTimeText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        this.findViewById(R.id.rl_plant_list).setOnClickListener(this);
        initCityPopup();
        initDatePicker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadProject();
    }

    private void initDatePicker() {
        // Built only once. The listener receives the chosen date, and the starting values come
        // from the calendar advanced in onCreate.
        if (datePicker == null) {
            datePicker = new DatePickerDialog(mContext,
                    new CloseDateSetListener(this),
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    private void initCityPopup() {
        // Inflated only once. The blank area outside the picker uses the activity's onClick, whose
        // default case passes it to the base handler. The submit text uses popupClickListener.
        if (cityPopup == null || cityPicker == null) {
            View cityPickView = LayoutInflater.from(mContext).inflate(
                    R.layout.pop_pick_citys, null);
            cityPickView.findViewById(R.id.v_pick_city_pop_blank)
                    .setOnClickListener(this);
            cityPickView.findViewById(R.id.tv_submit).setOnClickListener(
                    popupClickListener);
            cityPicker = (CityPicker) cityPickView.findViewById(R.id.cp_city);
            cityPopup = ToastUtils.createPopupWindow(cityPickView, true);
        }
    }

    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // There is no break here: after building the address label, the case falls through
                // so the popup is dismissed for submit as well as for any other view. Empty parts
                // are skipped, so a province and city with no district give "P C " with a trailing
                // space.
                case R.id.tv_submit:
                    province = cityPicker.getProvinceStr();
                    city = cityPicker.getCityStr();
                    district = cityPicker.getDistrictStr();
                    postcode = cityPicker.getPostCode();
                    StringBuilder sb = new StringBuilder();
                    if (!TextUtils.isEmpty(province)) {
                        sb.append(province).append(" ");
                    }
                    if (!TextUtils.isEmpty(city)) {
                        sb.append(city).append(" ");
                    }
                    if (!TextUtils.isEmpty(district)) {
                        sb.append(district);
                    }
                    plantAddressText.setText(sb);
                default:
                    cityPopup.dismiss();
                    break;
            }
        }
    };

    private void loadProject() {
        String url = apiManager.buildUrl("/purchase/project");
        HttpParams params = apiManager.purchaseProjectParams(pid);
        // Called from onResume, so every return to this screen requests the project again.
        httpClient.get(mContext, url, params, new ProjectLoadHandler(this));
    }

    /**
     * Package-private, so other code in the same package can call it. It does nothing while
     * project is null. It also resets closeTime to the formatted loaded close time, replacing any
     * date picked earlier.
     */
    final void fillProjectInfo() {
        if (project != null) {
            projectNameEdit.setText(project.getProject());
            closeTime = ToastUtils.formatDate(project.getClose_time());
            limitTimeText.setText(closeTime);
            StringBuilder sbBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(project.getProvince())) {
                sbBuilder.append(project.getProvince()).append(" ");
            }
            if (!TextUtils.isEmpty(project.getCity())) {
                sbBuilder.append(project.getCity()).append(" ");
            }
            if (!TextUtils.isEmpty(project.getDistrict())) {
                sbBuilder.append(project.getDistrict());
            }
            plantAddressText.setText(sbBuilder);
            plantCountText.setText(project.getItem_count() + "");
        }
    }

    private void updateProject() {
        String url = apiManager.buildUrl("/purchase/project/update");
        // Reads every value from project, so onClick must copy the edited fields into it first.
        HttpParams entity = apiManager.updatePurchaseProjectParams(pid, project.getVersion(),
                project.getProject(), project.getProvince(), project.getCity(),
                project.getDistrict(), project.getPostcode(),
                project.getClose_time(), project.getMedia(), projectType);
        httpClient.post(mContext, url, entity, new ProjectUpdateHandler(
                EditPurchaseProjectActivity.this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_plant_address:
                if (!cityPopup.isShowing()) {
                    cityPopup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.tv_limit_time:
                if (!datePicker.isShowing()) {
                    datePicker.show();
                }
                break;
            case R.id.rl_plant_list:
                Intent intent = new Intent(mContext, AddToProjectListActivity.class);
                intent.putExtra(AddToProjectListActivity.EXTRA_PID, pid);
                // Opened with the create flag set to false, so leaving the list comes back here
                // instead of starting a new editor.
                intent.putExtra(AddToProjectListActivity.EXTRA_IS_CREATE, false);
                startActivity(intent);
                break;
            case R.id.btn_submit:
                // Without a loaded project there is nothing to update, so only a toast is shown.
                if (project != null) {
                    if (TextUtils.isEmpty(projectNameEdit.getText().toString())) {
                        ToastUtils.showTextToast(mContext, "项目名称不能为空！");
                        break;
                    }
                    if (TextUtils.isEmpty(closeTime)) {
                        ToastUtils.showTextToast(mContext, "结束时间不能为空！");
                        break;
                    }
                    // closeTime is parsed back into a date and must not be earlier than now; a
                    // date equal to the current millisecond passes.
                    if (ToastUtils.getDateFromNormalString(closeTime).getTime() < new Date()
                            .getTime()) {
                        ToastUtils.showTextToast(mContext, "结束时间必须大于当前时间！");
                        break;
                    }
                    // Only non-empty picker values replace the loaded address, so an address that
                    // was never picked keeps the loaded province, city, district and postcode.
                    if (!TextUtils.isEmpty(province))
                        project.setProvince(province);
                    if (!TextUtils.isEmpty(district))
                        project.setDistrict(district);
                    if (!TextUtils.isEmpty(city))
                        project.setCity(city);
                    if (!TextUtils.isEmpty(postcode))
                        project.setPostcode(postcode);
                    // The typed name and the chosen close time are written last, just before the
                    // request reads them.
                    project.setProject(projectNameEdit.getText().toString());
                    project.setClose_time(closeTime);
                    updateProject();
                } else {
                    ToastUtils.showTextToast(mContext, "数据刷新失败，请返回重试！");
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
