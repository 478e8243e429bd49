/*
 * Shows the details of one purchase request and lets the user quote on it, view existing quotes or
 * report it. bindData draws the Purchase passed in the Intent. On every onResume, loadDetail
 * refreshes it from the server, merges the reply into the same object and draws it again. The
 * quote button's look and target depend on the quote count. A successful quote from the send
 * screen raises that count and sets a result for the caller.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Purchase;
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

public class PurchaseDetailActivity extends BaseActivity implements MorePopTools.OnPopClick {

    private MorePopTools morePopTools;
    private LinearLayout wholeLayout;
    private TextView nameView;
    private TextView countView;
    private TextView addressView;
    private TextView closeTimeView;
    private TextView chestView;
    private TextView groundView;
    private TextView heightView;
    private TextView crownView;
    private TextView stateView;
    private TextView remarkView;
    private TextView reportPriceButton;
    private TextView payWayView;
    private TextView invoiceView;
    private TextView quoteRequireView;

    /**
     * This purchase's position in the caller's list, passed on unchanged to the send-quote screen.
     */
    private int listPos;
    private Purchase purchase;
    /**
     * Request code for the send-quote screen. This field shadows the parameter in
     * onActivityResult, which is why that method reads this.requestCode.
     */
    private final int requestCode = 57;

    /**
     * Posts the purchase's sid to /purchase. The reply's purchase object is merged into the
     * existing Purchase, its time field is stored, and the screen is redrawn. A failure leaves the
     * last data on screen.
     */
    private void loadDetail() {
        if (purchase == null) {
            return;
        }
        String url = ApiRequestParams.apiUrl("/purchase");
        HttpRequest.RequestParams params = ApiRequestParams.sidValueOnlyParams(purchase.getSid());
        LogUtils.log("------------  " + url + "?" + params);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject object = JsonUtils.parseObject(content);
                String time = JsonUtils.getString(object, "time");
                JSONObject purchaseObj = JsonUtils.getObject(object, "purchase");
                purchase.update(purchaseObj);
                purchase.setTime(time);
                bindData();
            }

            @Override
            public void onFailure(int i, String s) {

            }
        });
    }

    private void bindData() {
        if (purchase == null) {
            return;
        }
        // The button shows for a valid purchase or one that already has quotes, and is hidden
        // otherwise.
        if (purchase.isValid() || purchase.getQuote_count() > 0) {
            reportPriceButton.setVisibility(View.VISIBLE);
        } else {
            reportPriceButton.setVisibility(View.GONE);
        }

        // With no quotes yet, the button is green and invites a quote. With one or more quotes, it
        // is yellow and offers to view them, which matches the branch in onClick.
        if (purchase.getQuote_count() == 0) {
            reportPriceButton.setText("立即报价");
            reportPriceButton.setBackground(getResources().getDrawable(R.drawable.green_r4));
        } else {
            reportPriceButton.setText("查看报价");
            reportPriceButton.setBackground(getResources().getDrawable(R.drawable.yellow_r4));
        }

        nameView.setText(purchase.getPlant_name());
        // Quantity and unit are joined with no separator, as are province and city below.
        countView.setText(purchase.getQuantity() + purchase.getUnit());
        StringBuilder address = new StringBuilder();
        address.append(purchase.getProvince());
        address.append(purchase.getCity());
        addressView.setText(address);
        closeTimeView.setText(ToastUtils.formatTime(purchase.getClose_time()));
        double crown_range = purchase.getCrown_range();
        double chest_diameter = purchase.getChest_diameter();
        double height = purchase.getHeight();
        double ground_diameter = purchase.getGround_diameter();
        // Sizes are stored in millimetres and shown in centimetres.
        if (chest_diameter > 0) {
            // For example, a stored 150 becomes 15.0 before integerFormat turns it into text. A
            // value of 0 or less hides the matching line and layout views instead; the other three
            // sizes follow the same rule.
            chestView.setText(AppConstants.integerFormat.format(chest_diameter / 10) + "厘米");
        } else {
            findViewById(R.id.v_line_0).setVisibility(View.GONE);
            findViewById(R.id.v_layout_0).setVisibility(View.GONE);
        }
        if (ground_diameter > 0) {
            groundView.setText(AppConstants.integerFormat.format(ground_diameter / 10) + "厘米");
        } else {
            findViewById(R.id.v_line_3).setVisibility(View.GONE);
            findViewById(R.id.v_layout_3).setVisibility(View.GONE);
        }
        if (height > 0) {
            heightView.setText(AppConstants.integerFormat.format(height / 10) + "厘米");
        } else {
            findViewById(R.id.v_line_1).setVisibility(View.GONE);
            findViewById(R.id.v_layout_1).setVisibility(View.GONE);
        }
        if (crown_range > 0) {
            crownView.setText(AppConstants.integerFormat.format(crown_range / 10) + "厘米");
        } else {
            findViewById(R.id.v_line_2).setVisibility(View.GONE);
            findViewById(R.id.v_layout_2).setVisibility(View.GONE);
        }
        int plant_state = purchase.getPlant_state();
        // plant_state is 1-based: 1 picks plantTypes[0]. A value of 0, a negative value, or one
        // above the array's length hides the state row.
        if (plant_state > 0 && plant_state <= AppConstants.plantTypes.length) {
            String state = AppConstants.plantTypes[plant_state - 1];
            stateView.setText(state);
        } else {
            findViewById(R.id.v_line_4).setVisibility(View.GONE);
            findViewById(R.id.v_layout_4).setVisibility(View.GONE);
        }
        String remark = purchase.getRemark();
        // A null or empty remark hides the remark row.
        if (!TextUtils.isEmpty(remark)) {
            remarkView.setText(remark);
        } else {
            findViewById(R.id.v_line_5).setVisibility(View.GONE);
            findViewById(R.id.v_layout_5).setVisibility(View.GONE);
        }
        invoiceView.setText(purchase.getInvoiceTypeText());
        payWayView.setText(purchase.getPaymentText());
        quoteRequireView.setText(purchase.getPriceTermsText());
    }

    @Override
    protected void onSettingClick(View view) {
        morePopTools.showDefault(wholeLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.requestCode == requestCode && 572 == resultCode) {
            if (purchase != null) {
                purchase.setQuote_count(purchase.getQuote_count() + 1);
                setResult(5719);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_report_price:
                if (purchase != null) {
                    // With zero quotes, this opens the send-quote screen for a result, passing the
                    // purchase and listPos. Otherwise it opens the quote list without expecting a
                    // result.
                    if (purchase.getQuote_count() == 0) {
                        startActivityForResult(new Intent(activity, SendReportPriceActivity.class)
                                .putExtra("PURCHASE_INFO", purchase)
                                .putExtra("LIST_POS", listPos), requestCode);
                    } else {
                        startActivity(new Intent(activity, MyReportPriceActivity.class)
                                .putExtra("PURCHASE_INFO", purchase));
                    }
                }
                break;
        }
        super.onClick(v);
    }

    @Override
    public void onPopClick(View view) {
        switch (view.getId()) {
            case R.id.ll_more_pop_report:
                // Without a purchase there is nothing to report. Otherwise the report screen gets
                // the sid as a string and a source type of 2.
                if (purchase == null) {
                    return;
                }
                startActivity(new Intent(activity, CreateIssueActivity.class)
                        .putExtra("SOURCE_ID_WITH_TYPE", "" + purchase.getSid())
                        .putExtra("SOURCE_TYPE", 2));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the screen returns, including after a quote is sent, so the shown
        // data follows the server.
        loadDetail();
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("采购详情");
        setSetting1("更多", 0);
        // This is null if the extra is missing; loadDetail, bindData and the quote button then do
        // nothing.
        purchase = (Purchase) getIntent().getSerializableExtra("PURCHASE_INFO");
        listPos = getIntent().getIntExtra("LIST_POS", 0);

        wholeLayout = (LinearLayout) findViewById(R.id.ll_whole_lay);
        nameView = (TextView) findViewById(R.id.tv_name);
        countView = (TextView) findViewById(R.id.tv_count);
        addressView = (TextView) findViewById(R.id.tv_address);
        closeTimeView = (TextView) findViewById(R.id.tv_close_time);
        chestView = (TextView) findViewById(R.id.tv_chest);
        groundView = (TextView) findViewById(R.id.tv_ground);
        heightView = (TextView) findViewById(R.id.tv_height);
        crownView = (TextView) findViewById(R.id.tv_crown);
        stateView = (TextView) findViewById(R.id.tv_state);
        remarkView = (TextView) findViewById(R.id.tv_remark);
        reportPriceButton = (TextView) findViewById(R.id.tv_report_price);
        payWayView = (TextView) findViewById(R.id.tv_pay_way);
        invoiceView = (TextView) findViewById(R.id.tv_invoice_require);
        quoteRequireView = (TextView) findViewById(R.id.tv_quote_require);

        // Builds the More pop-up. onSettingClick shows it over wholeLayout and onPopClick handles
        // its report item.
        morePopTools = new MorePopTools(activity, R.layout.pop_more_view, MorePopTools.DEFAULT_CHILD, MorePopTools.V0_REPORT);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {
        reportPriceButton.setOnClickListener(this);
        morePopTools.setOnPopClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_purchase_detail;
    }
}
