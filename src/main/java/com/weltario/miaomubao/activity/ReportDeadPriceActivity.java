/*
 * Shows a closed purchase order read-only: initBasic takes the Purchase from the intent, and
 * initData fills three text views from it. initData needs initBasic to have run first.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ToastUtils;

/**
 * 报价已截止：采购单过了截止时间后点"立即报价"打开，只显示采购单，不能再报价。
 */
public class ReportDeadPriceActivity extends BaseActivity
{
	private Purchase purchase;

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		this.setTitle("报价");
		// Read from the serializable extra PURCHASE_INFO. When the extra is missing, the value is
		// null.
		purchase = (Purchase)this.getIntent().getSerializableExtra("PURCHASE_INFO");
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void initData() {
		// Without a purchase, the three text views keep their layout text.
		if(purchase == null) {
			return;
		}
		((TextView)this.findViewById(R.id.tv_plant_name)).setText(purchase.getPlant_name());
		((TextView)this.findViewById(R.id.tv_plant_count)).setText(purchase.getQuantity()+purchase.getUnit());
		((TextView)this.findViewById(R.id.tv_close_time)).setText(ToastUtils.formatTime(purchase.getClose_time()));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_report_dead_price;
	}
}
