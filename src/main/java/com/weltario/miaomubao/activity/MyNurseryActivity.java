/*
 * Shows the user's nurseries in a paged list with an empty-state view. AddNurseryActivity can be
 * opened from the title bar button or from the add button inside the empty view. loadNurseries
 * starts over for a negative id and otherwise appends the page after the given nursery id. Each
 * success and failure ends in updateEmptyView, so only one of the list and the empty view is
 * visible. Every resume reloads the first page, so nurseries added elsewhere appear on return.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.MyNurseryAdapter;
import com.weltario.miaomubao.beans.Nursery;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyNurseryActivity extends BaseActivity implements XListView.IXListViewListener {
	/** 列表 */
	private XListView listView;
	/** 适配器 */
	private MyNurseryAdapter adapter;
	/** 空视图 */
	private View emptyView;
	/** 立即添加 按钮 */
	private View addButton;

	/** 数据源 */
	private List<Nursery> nurseries = new ArrayList<Nursery>();

	/** 获取苗圃列表 */
	private void loadNurseries(int id) {
		// Only negative ids clear the list; first-page callers here pass -1, while load more
		// passes the last nursery's id.
		if (id < 0) { // 第一页时清空列表
			nurseries.clear();
			adapter.notifyDataSetChanged();
		}

		String url = ApiRequestParams.apiUrl("/user/nurserys");
		HttpRequest.RequestParams params = ApiRequestParams.idOptionalParams(id);
		presenter.post(activity, url, params, new EmptyCallback() {

			@Override
			public void onFailure(int statusCode, String error_msg) {
				// Failure still updates the empty view, so a first page that failed to load shows
				// the empty state.
				updateEmptyView();
				XListUtils.stopLoading(listView);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject json = JsonUtils.toJsonObject(content);

				// 获取数组
				JSONArray jsonArray = JsonUtils.getJsonArray(json, "nurserys");
				// Every "nurserys" object is appended and the adapter is notified even when none
				// came back; finishLoad then receives the count.
				int length = JsonUtils.getLength(jsonArray);
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = JsonUtils.getJsonObjectAt(jsonArray, i);
					Nursery nursery = new Nursery(jsonObject);
					nurseries.add(nursery);
				}

				// 通知改变
				adapter.notifyDataSetChanged();

				XListUtils.finishLoad(listView, length);

				updateEmptyView();
			}
		});
	}

	/**
	 * Decided from the in-memory list size: zero rows shows emptyView and hides the list, and one
	 * or more does the reverse.
	 */
	private void updateEmptyView() {
		if (nurseries.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onSettingClick(View v) { // 进入添加界面
		Intent intent = new Intent(activity, AddNurseryActivity.class);
		// Both entry points pass the same source value, "MyNurseryAct", to AddNurseryActivity.
		intent.putExtra(AddNurseryActivity.sourceExtraKey, "MyNurseryAct");
		startActivity(intent);
	}

	@Override
	public void onLoadMore() {
		// With no rows there is no id to continue from, so nothing is requested.
		int cSize = nurseries.size();
		if (cSize > 0) {
			loadNurseries(nurseries.get(cSize - 1).getId());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_add_right_now:
			Intent intent = new Intent(activity, AddNurseryActivity.class);
			intent.putExtra(AddNurseryActivity.sourceExtraKey, "MyNurseryAct");
			startActivity(intent);
			break;
		default:
			// Other view ids go to BaseActivity's handler.
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onRefresh() {
		XListUtils.startRefresh(listView);
		loadNurseries(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadNurseries(-1);
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("我的苗圃");
		setSetting1("添加", 0);

		listView = (XListView) findViewById(R.id.xlv_my_nursery);
		adapter = new MyNurseryAdapter(activity, nurseries);

		emptyView = findViewById(R.id.lay_empty_view);
		addButton = findViewById(R.id.tv_add_right_now);
	}

	@Override
	protected void initListener() {
		// No load is started here; onResume loads the first page.
		listView.setAdapter(adapter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_nursery;
	}

	@Override
	protected void initData() {
		XListUtils.defaultSet(listView, this);
		addButton.setOnClickListener(this);
	}

}
