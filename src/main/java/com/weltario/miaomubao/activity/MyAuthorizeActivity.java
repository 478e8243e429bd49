/*
 * Shows the user's entrusts in a pull-to-refresh XListView, filtered by a four-tab DuMenuTab.
 * loadAuthorizes posts the last loaded id and the current filterType to the entrusts endpoint. It
 * appends the parsed Authorize items to the list it shares with MyAuthorizeAdapter, then switches
 * between the list and an empty view. A tab change, a pull refresh, or a matching result from
 * SendAuthorizeActivity reloads from scratch with -1, while load-more continues from the id of the
 * last item. initBasic must run before initListener and initData, because both use the adapter and
 * views it creates.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltario.components.DuMenuTab;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.MyAuthorizeAdapter;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAuthorizeActivity extends BaseActivity implements
		XListView.IXListViewListener {

	/**
	 * Titles are ordered to match tab positions 0 to 3, which onTabSelected turns into filterType.
	 */
	private static final String[] FILTER_TITLES = { "全部", "未推送", "已推送", "已取消" };
	private MyAuthorizeAdapter adapter;
	private List<Authorize> authorizes = new ArrayList<Authorize>();
	private XListView listView;
	private DuMenuTab menuTab;
	/**
	 * Filter code sent with every request. It stays 0, meaning no filter, until a tab is selected.
	 */
	private int filterType = 0;
	private View emptyView, sendNowView;
	private TextView emptyHint;

	// 加载委托
	private void loadAuthorizes(int maxId) {
		// A negative maxId marks a fresh load: the list is emptied and the adapter notified at
		// once, so stale rows disappear before the response arrives.
		if (maxId < 0) {
			authorizes.clear();
			this.adapter.notifyDataSetChanged();
		}
		String url = ApiRequestParams.apiUrl("/user/create/entrusts");
		HttpRequest.RequestParams params = ApiRequestParams.idFilterParams(maxId,
				filterType);
		LogUtils.debug("------------   " + url + "?" + params);
		presenter.post(activity, url, params, new EmptyCallback() {
			@Override
			public void onFailure(int statusCode, String error_msg) {
				XListUtils.stopLoad(listView);
				// Even on failure the empty view is recomputed, so a cleared list shows the hint
				// rather than a blank list.
				updateEmptyState();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject json = JsonUtils.parseObject(content);
				JSONArray entrusts = JsonUtils.getJSONArray(json, "entrusts");
				// Every Authorize on this page is built with the same "time" value from the
				// response.
				String basicTime = JsonUtils.getString(json, "time");
				int size = JsonUtils.length(entrusts);
				for (int i = 0; i < size; i++) {
					Authorize a = new Authorize(JsonUtils.getJSONObject(entrusts, i),
							basicTime);
					authorizes.add(a);
				}
				adapter.notifyDataSetChanged();
				// finishLoad receives the number of items on this page, not the list total.
				XListUtils.finishLoad(listView, size);
				updateEmptyState();
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_authorize;
	}

	// 更新空视图状态
	private void updateEmptyState() {
		if (authorizes.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("我的委托");
		UserCountManager.getInstance().init(activity)
				.saveCount(UserCountManager.countKeys[3], 0);
		UserCountManager.getInstance().notifyListeners();
		adapter = new MyAuthorizeAdapter(activity, authorizes);
		listView = (XListView) findViewById(R.id.xlv_my_authorize);
		menuTab = (DuMenuTab) findViewById(R.id.dmt_menus);
		findViewById(R.id.actionbar_v_line).setVisibility(View.GONE);
		emptyView = findViewById(R.id.lay_empty_view);
		sendNowView = findViewById(R.id.tv_send_right_now);
		emptyHint = (TextView) findViewById(R.id.tv_empty_hint);
	}

	@Override
	protected void onSettingClick(View v) {
		// Request code 1026 is the same one onActivityResult checks, so a send started here can
		// trigger a reload.
		startActivityForResult(
				new Intent(activity, SendAuthorizeActivity.class), 1026);
	}

	@Override
	public void onLoadMore() {
		int size = authorizes.size();
		// Paging uses the last item's id as a cursor. With nothing loaded there is no cursor, so
		// the footer is simply stopped.
		if (size <= 0) {
			XListUtils.stopLoadMore(listView);
		} else {
			loadAuthorizes(authorizes.get(size - 1).getId());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result codes 10262 or 1030 for request 1026 cause a full reload; any other result
		// leaves the list unchanged.
		if (requestCode == 1026
				&& (resultCode == 10262 || resultCode == 1030)) {
			loadAuthorizes(-1);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_send_right_now) {
			startActivityForResult(new Intent(activity, SendAuthorizeActivity.class),1026);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onRefresh() {
		XListUtils.startRefresh(listView);
		loadAuthorizes(-1);
	}

	@Override
	protected void initListener() {
		listView.setAdapter(adapter);
	}

	@Override
	protected void initData() {
		menuTab.setTitlesWithListener(0, new DuMenuTab.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int position, DuMenuTab.TabStyle style) {
				// Maps tab position to filter code: position 0 gives 1, which is folded back to 0
				// below; 1 gives 3; 2 gives 5; 3 gives 7.
				filterType = position * 2 + 1;
				if (filterType == 1) {
					filterType = 0;
				}
				// The reload starts before the hint text changes. The empty view keeps its old
				// state until the callback runs updateEmptyState.
				loadAuthorizes(-1);
				// Only the unfiltered tab shows the send-now link, which onClick routes to
				// SendAuthorizeActivity.
				if (position == 0) {
					sendNowView.setVisibility(View.VISIBLE);
					emptyHint.setText("您还未发布委托，暂无委托信息~");
				} else {
					sendNowView.setVisibility(View.GONE);
					emptyHint.setText("暂无相关委托信息哦~");
				}
			}
		}, FILTER_TITLES);
		sendNowView.setOnClickListener(this);
		XListUtils.setup(listView, this);
	}

}
