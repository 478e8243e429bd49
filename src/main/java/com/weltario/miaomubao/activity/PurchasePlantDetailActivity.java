/*
 * Shows the read-only details of one purchase request passed in the intent and lets the user go on
 * to quote for it. initBasic reads the Purchase extra and looks up the views, initListener then
 * fills them through bindPurchase, and a click on the report-price view opens either the
 * first-quote screen or the existing-quotes screen, depending on whether the purchase already has
 * quotes.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;

/**
 * 采购苗木详情
 */

public class PurchasePlantDetailActivity extends BaseActivity {

    private TextView plantNameView, countView, chestView, groundView, heightView, crownView, stateView, remarkView;

    private Purchase purchase;

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("采购苗木详情");
        // Null if the intent carries no PURCHASE_INFO extra, in which case bindPurchase leaves
        // every view untouched.
        purchase = (Purchase) getIntent().getSerializableExtra("PURCHASE_INFO");
        plantNameView = (TextView) findViewById(R.id.tv_name);
        countView = (TextView) findViewById(R.id.tv_count);
        chestView = (TextView) findViewById(R.id.tv_chest);
        groundView = (TextView) findViewById(R.id.tv_ground);
        heightView = (TextView) findViewById(R.id.tv_height);
        crownView = (TextView) findViewById(R.id.tv_crown);
        stateView = (TextView) findViewById(R.id.tv_state);
        remarkView = (TextView) findViewById(R.id.tv_remark);
    }

    /**
     * Copies the purchase into the views found by initBasic, so it must run after that method.
     */
    private void bindPurchase() {
        if (purchase != null) {
            plantNameView.setText(purchase.getPlant_name());
            // Shows the quantity immediately followed by the unit text, with no space between
            // them.
            countView.setText(purchase.getQuantity() + purchase.getUnit());
            StringBuilder areaStr = new StringBuilder();
            areaStr.append(purchase.getProvince()).append(purchase.getCity());
            double crown = purchase.getCrown_range();
            double chest = purchase.getChest_diameter();
            double height = purchase.getHeight();
            double ground = purchase.getGround_diameter();

            // 数值以毫米存储，显示为厘米
            if (chest > 0) {
                // A value of zero or below leaves the view's layout text in place. For example, a
                // chest value of 1250 is divided to 125.0, formatted with
                // AppConstants.integerFormat, and then 厘米 is appended.
                chestView.setText(AppConstants.integerFormat.format(chest / 10) + "厘米");
            }
            if (ground > 0) {
                groundView.setText(AppConstants.integerFormat.format(ground / 10) + "厘米");
            }
            if (height > 0) {
                heightView.setText(AppConstants.integerFormat.format(height / 10) + "厘米");
            }
            if (crown > 0) {
                crownView.setText(AppConstants.integerFormat.format(crown / 10) + "厘米");
            }

            // States are numbered from 1 into AppConstants.plantTypes, so state 2 shows
            // plantTypes[1]. A state of 0, a negative number or a number past the array's length
            // leaves an empty string.
            String state = "";
            int st = purchase.getPlant_state();
            if (st > 0) {
                if (st <= AppConstants.plantTypes.length) {
                    state = AppConstants.plantTypes[st - 1];
                }
            }
            stateView.setText(state);
            remarkView.setText(purchase.getRemark());
        }
    }

    @Override
    protected void initListener() {
        bindPurchase();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_purchase_plant_detail;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_report_price) {
            // A purchase with no quotes yet opens SendReportPriceActivity to make the first quote;
            // otherwise MyReportPriceActivity opens. Both receive the same Purchase extra.
            if (purchase.getQuote_count() == 0) {
                startActivity(new Intent(activity, SendReportPriceActivity.class).putExtra("PURCHASE_INFO", purchase));
            } else {
                startActivity(new Intent(activity, MyReportPriceActivity.class).putExtra("PURCHASE_INFO", purchase));
            }
        }
        // Every click is passed on to BaseActivity, including the report-price click handled
        // above.
        super.onClick(v);
    }
}
