/*
 * Builds and submits a purchase project form whose header, plant list and footer all live in one
 * pull-to-refresh list. A new project is first created on the server, which returns a pid, and
 * only then can plants be added in AddProjectListActivity and the whole project be submitted for
 * review. When a PProject arrives in the intent, its fields prefill the form, and some states lock
 * it read-only. The pid, the location fields, closeTime and the three requirement codes are shared
 * state, written by the pickers and popup and read by the create, update and load requests.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weltario.components.SingleCityPicker;
import com.weltario.components.SingleDatetimePicker;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.PurchaseListEditableAdapter;
import com.weltario.miaomubao.beans.PProject;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.beans.UsePlantPlace;
import com.weltario.miaomubao.beans._StringInt;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendPurchaseManualActivity extends BaseActivity
        implements XListView.IXListViewListener, SingleCityPicker.CityPickListener {

    /**
     * Stays 0 in this class; it is sent as the last create parameter and stored in the PProject
     * built after creation.
     */
    private int projectType = 0;

    /**
     * Null until either the intent supplies an existing project or createProject succeeds;
     * submitProject refuses to run while it is null.
     */
    private PProject project = null;

    private XListView listView;

    private View reviewLayout;

    private TextView reviewText;

    private EditText projectNameEdit;

    private TextView limitTimeText;

    private TextView plantAddressText;

    private Button submitButton;

    private PopupWindow popupWindow;

    private TextView[] popupTextViews = new TextView[5];

    private TextView payWayText;

    private TextView invoiceRequireText;

    private TextView quoteRequireText;

    private Calendar calendar = Calendar.getInstance();

    private PurchaseListEditableAdapter adapter;

    private SingleCityPicker cityPicker;

    private SingleDatetimePicker datetimePicker;

    /**
     * The same list instance is handed to the adapter, so every add or clear must be followed by
     * notifyDataSetChanged.
     */
    private List<Purchase> purchases = new ArrayList<>();

    /**
     * Set when the add-plant row is tapped before a project exists, so a successful create
     * continues straight into AddProjectListActivity; cleared after that launch.
     */
    private boolean addAfterCreate = false;

    /**
     * An empty pid means no server-side project yet; it switches the add-plant click between
     * creating and adding, and makes loadPurchases fail early.
     */
    private String pid;

    private String province;
    private String city;
    private String district;
    /**
     * Postcode is taken only from the picked city, and validateAndCreate requires it, so a project
     * cannot be created until a city has been picked or an existing project has supplied one.
     */
    private String postcode;
    /**
     * Held as year-month-day text with zero-padded month and day, the form produced by the date
     * picker callback.
     */
    private String closeTime;

    private View addPlantLayout;

    private View addPlantLine;

    /**
     * 发票，付款，报价
     */
    private int invoiceType = Purchase.INVOICE[0].no;
    private int payType = Purchase.PAY[0].no;
    private int quoteType = Purchase.QUOTE[0].no;

    /**
     * Tells the shared popup which field a pick belongs to: 0 pay way, 1 invoice requirement, 2
     * quote requirement. It must be set before showRequireMenu is called.
     */
    private int requireIndex = 0;

    /**
     * Remembered planting place, loaded from shared preferences here and saved again on every city
     * pick, so the last region reappears on the next visit.
     */
    private UsePlantPlace usePlace = new UsePlantPlace();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_purchase_manual;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("发布采购");
        // When present, this project is applied to the form by fillFromProject after the views
        // below exist; its values override the restored place.
        project = (PProject) getIntent().getSerializableExtra("PROJECT_IF_ALREADY_CREATE");
        calendar.roll(Calendar.DAY_OF_YEAR, 1);
        listView = (XListView) findViewById(R.id.xlv_plant_list);
        View headerView = getLayoutInflater().inflate(R.layout.layout_send_purchase_header, null);
        reviewLayout = headerView.findViewById(R.id.ll_review);
        reviewText = (TextView) headerView.findViewById(R.id.tv_review);
        projectNameEdit = (EditText) headerView.findViewById(R.id.et_project_name);
        limitTimeText = (TextView) headerView.findViewById(R.id.tv_limit_time);
        plantAddressText = (TextView) headerView.findViewById(R.id.tv_plant_address);

        View footerView = getLayoutInflater().inflate(R.layout.layout_send_purchase_footer, null);
        payWayText = (TextView) footerView.findViewById(R.id.tv_pay_way);
        invoiceRequireText = (TextView) footerView.findViewById(R.id.tv_invoice_require);
        quoteRequireText = (TextView) footerView.findViewById(R.id.tv_quote_require);

        View purchase_submit = getLayoutInflater().inflate(R.layout.layout_send_purchase_footer_button, null);
        submitButton = (Button) purchase_submit.findViewById(R.id.btn_submit);

        addPlantLayout = headerView.findViewById(R.id.ll_add_plant);
        addPlantLine = headerView.findViewById(R.id.v_add_plant_line);

        // The header holds the project fields, the first footer the requirement choices, and the
        // last footer the submit button, so all of them scroll with the plant list.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.addFooterView(purchase_submit);
        adapter = new PurchaseListEditableAdapter(activity, purchases);

        // 获取上次的用苗地点
        SharedPrefsUtil.loadObject(activity, usePlace);
        // Only province, city and district are restored; postcode is left unset here.
        province = usePlace.getProvince();
        city = usePlace.getCity();
        district = usePlace.getDistrict();
        plantAddressText.setText(usePlace.getRegion());
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        cityPicker = SingleCityPicker.create(activity, this);
        datetimePicker = SingleDatetimePicker.createDatePicker(activity, new SingleDatetimePicker.DatetimePickListener() {
            @Override
            public void onDatetimePicked(Date date, int year, int month, int day, int hour, int minute) {
                // Pads single-digit values, so month 3 and day 7 become the parts 03 and 07,
                // giving year-03-07.
                StringBuilder sb = new StringBuilder();
                sb.append(year).append("-");
                if (month < 10)
                    sb.append("0");
                sb.append(month).append("-");
                if (day < 10)
                    sb.append("0");
                sb.append(day);
                closeTime = sb.toString();
                limitTimeText.setText(closeTime);
            }
        });

        // Runs after the views from initBasic and the adapter are in place, because it writes into
        // those views and sets the adapter's state.
        fillFromProject();
    }

    @Override
    protected void initData() {
        submitButton.setOnClickListener(this);

        addPlantLayout.setOnClickListener(this);
        plantAddressText.setOnClickListener(this);
        limitTimeText.setOnClickListener(this);
        invoiceRequireText.setOnClickListener(this);
        payWayText.setOnClickListener(this);
        quoteRequireText.setOnClickListener(this);

        // Registers this activity as the refresh and load-more listener, which feeds onRefresh and
        // onLoadMore.
        XListUtils.defaultSet(listView, this);
    }

    /**
     * Checks name, postcode and close time in that order, showing the first failure as a toast,
     * and only then creates the project.
     */
    private void validateAndCreate() {
        String projectName = projectNameEdit.getText().toString();
        if (TextUtils.isEmpty(projectName)) {
            ToastUtils.showToast(activity, "项目名称不能为空！");
            return;
        }
        if (TextUtils.isEmpty(postcode)) {
            ToastUtils.showToast(activity, "用苗地不能为空！");
            return;
        }
        if (TextUtils.isEmpty(closeTime)) {
            ToastUtils.showToast(activity, "结束时间不能为空！");
            return;
        }
        // A close time earlier than now is rejected; one equal to now passes, since the check is
        // strictly less than.
        Date close = ToastUtils.parseDate(closeTime);
        if (close.getTime() < new Date().getTime()) {
            ToastUtils.showToast(activity, "结束时间必须大于当前时间！");
            return;
        }
        createProject(projectName);
    }

    private void createProject(final String projectName) {
        String url = ApiRequestParams.apiUrl("/purchase/project/create");
        HttpRequest.RequestParams params = ApiRequestParams.projectCloseParams(
                projectName, province, city, district, postcode, closeTime, null, invoiceType, payType, quoteType, projectType);
        LogUtils.debug("----------  " + url + "?" + params);
        // On success the response must carry a non-empty pid; only then is a local PProject built
        // from the values that were sent, which makes later adds and submits possible.
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int i, String s) {
                if (activity == null) return;
                JSONObject jo = JsonUtils.parseObject(s);
                if (jo == null) return;
                pid = JsonUtils.getString(jo, "pid");
                if (!TextUtils.isEmpty(pid)) {
                    project = new PProject(pid, projectName, province, city, district, postcode, closeTime, projectType);
                    // Only the add-plant path sets this flag, so a plain create stays on this
                    // screen.
                    if (addAfterCreate) {
                        startActivity(
                                new Intent(activity, AddProjectListActivity.class).putExtra("STRING_PID", pid)
                        );
                        addAfterCreate = false;
                    }
                } else {
                    ToastUtils.showToast(activity, "采购项目创建失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                ToastUtils.showToast(activity, "采购项目创建失败！");
            }
        });
    }

    /**
     * Copies pid, location and close time from the passed project into the shared fields, so later
     * create, update and load calls use them, and shows the texts for name, time, place and the
     * three requirements.
     */
    private void fillFromProject() {
        if (project != null) {
            pid = project.getPid();
            // 项目投标地
            province = project.getProvince();
            city = project.getCity();
            district = project.getDistrict();
            postcode = project.getPostcode();

            projectNameEdit.setText(project.getProject());
            closeTime = ToastUtils.formatDate(project.getClose_time());
            limitTimeText.setText(closeTime);
            // Joins the non-empty parts with spaces, so a province P, city C and district D show
            // as P C D, and a missing city gives P D.
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(project.getProvince())) {
                sb.append(project.getProvince()).append(" ");
            }
            if (!TextUtils.isEmpty(project.getCity())) {
                sb.append(project.getCity()).append(" ");
            }
            if (!TextUtils.isEmpty(project.getDistrict())) {
                sb.append(project.getDistrict());
            }
            plantAddressText.setText(sb);

            invoiceRequireText.setText(project.getInvoiceTypeText());
            payWayText.setText(project.getPaymentText());
            quoteRequireText.setText(project.getPriceTermsText());

            // The review note is shown only for state 22 with non-empty review text; every other
            // case hides it.
            if (project.getState() == 22 && !TextUtils.isEmpty(project.getReview())) {
                reviewLayout.setVisibility(View.VISIBLE);
                reviewText.setText(project.getReview());
            } else {
                reviewLayout.setVisibility(View.GONE);
            }

            adapter.setPurchaseState(project.getState());

            // States 10 and 21 lock the form: adding plants, submitting and every editable field
            // are disabled, and the adapter is told not to allow row removal.
            if (project.getState() == 10 || project.getState() == 21) {
                addPlantLayout.setVisibility(View.GONE);
                addPlantLine.setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
                // 项目时间
                limitTimeText.setEnabled(false);
                // 项目投标地
                plantAddressText.setEnabled(false);
                // 项目名称
                projectNameEdit.setEnabled(false);
                // 付款方式
                payWayText.setEnabled(false);
                // 发票要求
                invoiceRequireText.setEnabled(false);
                // 报价要求
                quoteRequireText.setEnabled(false);
                // 删除清单
                adapter.setScrollerEnable(false);
            }
        }
    }

    /**
     * Every click first closes the popup; the cancel and blank-area views match no case, so for
     * them closing is all that happens.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (popupWindow.isShowing()) popupWindow.dismiss();
            switch (v.getId()) {
                case R.id.tv_pop_text0:
                case R.id.tv_pop_text1:
                case R.id.tv_pop_text2:
                case R.id.tv_pop_text3:
                case R.id.tv_pop_text4:
                    try {
                        // The tag is the _StringInt that showRequireMenu stored on this row, and
                        // requireIndex decides which text and code it updates.
                        _StringInt si = (_StringInt) v.getTag();
                        if (requireIndex == 0) {
                            payWayText.setText(si.text);
                            payType = si.no;
                        } else if (requireIndex == 1) {
                            invoiceRequireText.setText(si.text);
                            invoiceType = si.no;
                        } else if (requireIndex == 2) {
                            quoteRequireText.setText(si.text);
                            quoteType = si.no;
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * The popup and its five rows are built once and reused; each call relabels the rows from the
     * given options and hides rows past the end of the array.
     */
    private void showRequireMenu(_StringInt[] arr) {
        if (popupWindow == null) {
            View v = getLayoutInflater().inflate(R.layout.pop_purchase_require, null);
            popupTextViews[0] = (TextView) v.findViewById(R.id.tv_pop_text0);
            popupTextViews[1] = (TextView) v.findViewById(R.id.tv_pop_text1);
            popupTextViews[2] = (TextView) v.findViewById(R.id.tv_pop_text2);
            popupTextViews[3] = (TextView) v.findViewById(R.id.tv_pop_text3);
            popupTextViews[4] = (TextView) v.findViewById(R.id.tv_pop_text4);
            v.findViewById(R.id.ll_more_pop_cancel).setOnClickListener(popupClickListener);
            v.findViewById(R.id.v_more_pop_blank).setOnClickListener(popupClickListener);
            popupTextViews[0].setOnClickListener(popupClickListener);
            popupTextViews[1].setOnClickListener(popupClickListener);
            popupTextViews[2].setOnClickListener(popupClickListener);
            popupTextViews[3].setOnClickListener(popupClickListener);
            popupTextViews[4].setOnClickListener(popupClickListener);
            popupWindow = ToastUtils.createPopupWindow(v, true);
        }
        // With a null array the rows keep the labels from the previous call.
        if (arr != null) {
            int arrL = arr.length;
            for (int i = 0; i < arrL; i++) {
                popupTextViews[i].setVisibility(View.VISIBLE);
                popupTextViews[i].setText(arr[i].text);
                popupTextViews[i].setTag(arr[i]);
            }
            for (int j = arrL; j < 5; j++) {
                popupTextViews[j].setVisibility(View.GONE);
            }
        }
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Loads one page of plants for the current pid; a purchaseId of zero or less starts from
     * scratch, while a positive one is the last loaded id, used as a cursor for the next page.
     */
    private void loadPurchases(final int purchaseId) {
        if (TextUtils.isEmpty(pid)) {
            XListUtils.loadFailed(listView);
            return;
        }

        // The list is emptied before the request goes out, so a refresh shows no rows until the
        // response arrives.
        if (purchaseId <= 0) {
            purchases.clear();
            adapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/purchase/project/purchases");
        HttpRequest.RequestParams params = ApiRequestParams.pidIdParams(pid, purchaseId);
        LogUtils.debug("----------------    " + url + params);
        presenter.get(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int i, String s) {
                JSONObject jsonObject = JsonUtils.parseObject(s);
                String now = JsonUtils.getString(jsonObject, "time");
                JSONArray array = JsonUtils.getArray(jsonObject, "purchases");
                if (!JsonUtils.isEmpty(array)) {
                    int arrayL = array.length();
                    for (int j = 0; j < arrayL; j++) {
                        Purchase purchase = new Purchase(JsonUtils.getObject(array, j));
                        // Each purchase is stamped with the server time from the same response.
                        purchase.setTime(now);
                        purchases.add(purchase);
                    }
                    adapter.notifyDataSetChanged();
                }

                // Stops the refresh or load-more indicator even when the page was empty.
                XListUtils.stopXListView(listView);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                XListUtils.loadFailed(listView);
            }
        });
    }

    @Override
    public void onLoadMore() {
        // Passes the id of the last loaded purchase as the cursor; with an empty list nothing is
        // requested.
        if (purchases.size() > 0) {
            loadPurchases(purchases.get(purchases.size() - 1).getId());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_add_plant:
                // Without a pid the project is validated and created first, and the add screen
                // opens from the create callback.
                if (TextUtils.isEmpty(pid)) {
                    addAfterCreate = true;
                    validateAndCreate();
                } else {
                    startActivity(
                            new Intent(activity, AddProjectListActivity.class).putExtra("STRING_PID", pid)
                    );
                }
                break;
            case R.id.tv_plant_address:
                cityPicker.show(listView);
                break;
            case R.id.tv_limit_time:
                datetimePicker.show(listView);
                break;
            case R.id.tv_pay_way:
                // Each requirement row stores its index before opening the shared popup with its
                // own option array.
                requireIndex = 0;
                showRequireMenu(Purchase.PAY);
                break;
            case R.id.tv_invoice_require:
                requireIndex = 1;
                showRequireMenu(Purchase.INVOICE);
                break;
            case R.id.tv_quote_require:
                requireIndex = 2;
                showRequireMenu(Purchase.QUOTE);
                break;
            case R.id.btn_submit:
                submitProject();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Minus one takes the clear-and-reload branch of loadPurchases.
        loadPurchases(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume brings in plants added in AddProjectListActivity after
        // returning here.
        loadPurchases(-1);
    }

    @Override
    public void onCityPicked(SingleCityPicker.Region province, SingleCityPicker.Region city, SingleCityPicker.Region area) {
        if (province != null) {
            this.province = province.getName();
            usePlace.setProvince(this.province);
        } else {
            this.province = null;
        }
        if (city != null) {
            this.city = city.getName();
            // A null city also clears the postcode, which blocks project creation until a city is
            // picked again.
            this.postcode = city.getPostCode();
            usePlace.setCity(this.city);
        } else {
            this.city = null;
            this.postcode = null;
        }
        if (area != null) {
            this.district = area.getName();
            usePlace.setDistrict(this.district);
        } else {
            this.district = null;
        }
        plantAddressText.setText(cityPicker.getAddress());
        // Saved on every pick, so the next visit starts from this region.
        SharedPrefsUtil.saveObject(activity, usePlace);
    }

    private void submitProject() {
        // Needs both a created project and at least one loaded plant; name and close time are then
        // checked again as in validateAndCreate, but the postcode is not.
        if (project == null || purchases.size() == 0) {
            ToastUtils.showToast(activity, "清单为空不能创建");
            return;
        }
        String projectName = projectNameEdit.getText().toString();
        if (TextUtils.isEmpty(projectName)) {
            ToastUtils.showToast(activity, "项目名称不能为空！");
            return;
        }
        if (TextUtils.isEmpty(closeTime)) {
            ToastUtils.showToast(activity, "结束时间不能为空！");
            return;
        }
        Date close = ToastUtils.parseDate(closeTime);
        if (close.getTime() < new Date().getTime()) {
            ToastUtils.showToast(activity, "结束时间必须大于当前时间！");
            return;
        }
        // The project name is checked here, and updateProject sends the edited text rather than
        // project's stored name.
        project.setProvince(province);
        project.setDistrict(district);
        project.setCity(city);
        project.setPostcode(postcode);
        project.setClose_time(closeTime);
        updateProject();
    }

    private void updateProject() {
        String url = ApiRequestParams.apiUrl("/purchase/project/update");
        // Sends the stored version with the edited name and updated location, and passes 21 as the
        // last argument, the same state that fillFromProject treats as locked.
        HttpRequest.RequestParams params = ApiRequestParams.projectParams(
                pid, project.getVersion(), projectNameEdit.getText().toString(), project.getProvince(), project.getCity(), project.getDistrict(),
                project.getPostcode(), project.getClose_time(), project.getMedia(), invoiceType, payType, quoteType, 21
        );
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int i, String s) {
                JSONObject jsonObject = JsonUtils.parseObject(s);
                String message = JsonUtils.getString(jsonObject, "message");
                // Only a message of exactly OK counts as success; any other body shows the failure
                // toast.
                if ("OK".equals(message)) {
                    ToastUtils.showToast(activity, "已提交审核！请耐心等待");
                    // The activity is finished before the project list opens, so going back from
                    // that list does not return to this form.
                    finish();
                    startActivity(new Intent(activity, MyPurchaseProjectActivity.class));
                } else {
                    ToastUtils.showToast(activity, "提交审核失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {

            }
        });
    }
}
