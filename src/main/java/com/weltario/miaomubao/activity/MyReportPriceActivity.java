/*
 * Shows the detail of a user's quote for the purchase passed in the intent under "PURCHASE_INFO".
 * initListener binds the image grid and requests that purchase's quotes, and the first quote
 * returned is stored and rendered by showQuote. mediaList is shared with SimpleImageAdapter, which
 * also handles clicks on the grid's items. Without a purchase no request is made and the view
 * stays empty.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.view.NoScrollGridView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleImageAdapter;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MyReportPriceActivity extends BaseActivity
{

	private TextView priceView;
	private TextView countView;
	private TextView remarkView;
	private TextView addressView;
	private TextView timeView;
	private List<Media_> mediaList;
	private SimpleImageAdapter imageAdapter;
	private NoScrollGridView mediaGrid;
	private LinearLayout imageInfoLayout;

	private Purchase purchase;
	private PQuote quote;

	public MyReportPriceActivity() {
		mediaList = new ArrayList();
	}

	/**
	 * The quotes are requested by the purchase sid with -1 as the optional id, and only element 0
	 * of the returned array is used. Failures are ignored, leaving the fields blank.
	 */
	private void loadQuote() {
		if(purchase != null) {
			String url = ApiRequestParams.apiUrl("/purchase/quotes");
			HttpRequest.RequestParams params =
					ApiRequestParams.sidWithOptionalId(purchase.getSid(), -1);
			presenter.get(activity, url, params, new EmptyCallback() {
				@Override
				public void onSuccess(int code, String all) {
					JSONArray ja = JsonUtils.getArray(JsonUtils.parseObject(all), "purchase_quotes");
					if(!JsonUtils.isEmpty(ja)) {
						quote = new PQuote(JsonUtils.getObject(ja, 0));
						showQuote();
					}
				}

				@Override
				public void onFailure(int code, String all) {
				}
			});
		}
	}

	/**
	 * The address joins province, city and district with spaces and skips empty parts, so a quote
	 * with only a city shows just that city.
	 */
	private void showQuote() {
		if(quote != null) {
			StringBuilder sb = new StringBuilder();
			if(!TextUtils.isEmpty(quote.getProvince())) {
				sb.append(quote.getProvince());
				sb.append(" ");
			}
			if(!TextUtils.isEmpty(quote.getCity())) {
				sb.append(quote.getCity());
				sb.append(" ");
			}
			if(!TextUtils.isEmpty(quote.getDistrict())) {
				sb.append(quote.getDistrict());
			}
			addressView.setText(sb);
			// Price is cast to float before dividing by 100 so the fraction is kept: 12345 becomes
			// 123.45, is formatted with priceFormat, and the purchase unit is appended.
			priceView.setText(AppConstants.priceFormat.format(
					(float)quote.getPrice()/100f)+"元/"+purchase.getUnit());
			countView.setText(quote.getQuantity()+purchase.getUnit());
			remarkView.setText(quote.getRemark());
			timeView.setText(ToastUtils.formatTime(quote.getCreate_time()));
			// Parsed media are appended to the list the grid adapter shows; when there are none,
			// the whole image section is hidden.
			List<Media_> list=Media_.parseJsonArray(quote.getMedia());
			if(list.size()>0) {
				imageInfoLayout.setVisibility(View.VISIBLE);
				mediaList.addAll(list);
				imageAdapter.notifyDataSetChanged();
			} else {
				imageInfoLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		this.setTitle("报价详情");
		purchase = (Purchase)this.getIntent()
				.getSerializableExtra("PURCHASE_INFO");
		priceView = (TextView)this.findViewById(R.id.tv_plant_price);
		countView = (TextView)this.findViewById(R.id.tv_plant_count);
		remarkView = (TextView)this.findViewById(R.id.tv_plant_remark);
		addressView = (TextView)this.findViewById(R.id.tv_plant_address);
		timeView = (TextView)this.findViewById(R.id.tv_report_time);
		mediaGrid = (NoScrollGridView)this.findViewById(R.id.ngv_media);
		imageInfoLayout = (LinearLayout)this.findViewById(R.id.ll_image_info);
		imageAdapter = new SimpleImageAdapter(activity, mediaList);
	}

	@Override
	protected void initListener() {
		this.mediaGrid.setAdapter(this.imageAdapter);
		this.loadQuote();
	}

	@Override
	protected void initData() {
		this.mediaGrid.setOnItemClickListener(this.imageAdapter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_report_price;
	}
}
