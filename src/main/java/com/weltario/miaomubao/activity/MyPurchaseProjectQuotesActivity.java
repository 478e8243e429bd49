/*
 * Lists all quotes for one purchase project, whose id comes from the "PURCHASE_PID" intent extra.
 * loadQuotes sends that id with an optional paging id. A negative id clears the list and fetches
 * the first page; a positive one fetches the page after that quote. Each "purchase_quotes" item
 * becomes a PQuote appended to the list the adapter shows. Pull to refresh starts over and
 * scrolling to the end continues from the last quote.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.MyPurchaseProjectQuoteAdapter;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的采购 - 所有苗木报价
 */
public class MyPurchaseProjectQuotesActivity extends BaseActivity implements XListView.IXListViewListener {
	/** 项目ID */
	private String projectId;
	/** 列表 */
	private XListView listView;
	private MyPurchaseProjectQuoteAdapter adapter;

	/** 数据源 */
	private List<PQuote> quotes = new ArrayList<PQuote>();

	/** 获取苗木报价 */
	private void loadQuotes(int id) {
		// Only negative ids clear the list; refresh and setup both pass -1.
		if (id < 0) {// 第一页时清空列表
			quotes.clear();
			adapter.notifyDataSetChanged();
		}

		String url = ApiRequestParams.apiUrl("/purchase/project/quotes");
		HttpRequest.RequestParams params = ApiRequestParams.pidOptionalIdParams(projectId, id);
		presenter.post(activity, url, params, new EmptyCallback() {

			@Override
			public void onFailure(int statusCode, String content) {
				// Failure only stops the loading indicator; rows already shown stay.
				XListUtils.stopLoading(listView);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject json = JsonUtils.toJsonObject(content);

				// 获取数组
				JSONArray jsonArray = JsonUtils.getJsonArray(json, "purchase_quotes");

				// An empty or missing array reports 0 to finishLoad, and the adapter is notified
				// either way.
				if (!JsonUtils.isArrayEmpty(jsonArray)) {
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject = JsonUtils.getJsonObjectAt(jsonArray, i);
						quotes.add(new PQuote(jsonObject));
					}
					XListUtils.finishLoad(listView, jsonArray.length());
				} else {
					XListUtils.finishLoad(listView, 0);
				}

				// 通知改变
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onLoadMore() {
		// Continues from the last quote's id; with no quotes, onHttpComplete with 0 ends the
		// load-more gesture without a request.
		if (quotes.size() > 0) {
			loadQuotes(quotes.get(quotes.size() - 1).getId());
		} else {
			XListUtils.onHttpComplete(listView, 0);
		}
	}

	@Override
	public void onRefresh() {
		XListUtils.startRefresh(listView);
		loadQuotes(-1);
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("项目所有苗木报价列表");

		// getStringExtra gives null when the extra is absent, and that value goes to
		// pidOptionalIdParams as it is.
		projectId = getIntent().getStringExtra("PURCHASE_PID");
		listView = (XListView) findViewById(R.id.xlv_quote_list);
		adapter = new MyPurchaseProjectQuoteAdapter(activity, quotes);
	}

	@Override
	protected void initListener() {
		listView.setAdapter(adapter);
		// The first page is requested after the adapter is attached.
		loadQuotes(-1);
	}

	@Override
	protected void initData() {
		XListUtils.defaultSet(listView, this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_purchase_project_quotes;
	}

}
