/*
 * Lists the user's purchase projects under four tabs and lets the user start a new purchase. The
 * selected tab sets purchaseType, which loadProjects sends through userIdAndFilterParams together
 * with the last project id. A non-positive id clears the list first, and each returned project is
 * built with the reply's "time" value. After each reply or failure, updateEmptyView swaps the list
 * for an empty view whose hint text and publish button depend on the tab. Selecting a tab, pulling
 * to refresh and every resume reload from the first page.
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
import com.weltario.miaomubao.adapter.MyPurchaseProjectAdapter;
import com.weltario.miaomubao.beans.PProject;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的采购
 */
public class MyPurchaseProjectActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Order matters: the tab listener turns the selected index into purchaseType.
	 */
	private static final String[] TAB_TITLES = new String[] { "全部", "未推送", "已推送", "已结束" };
	private final int initialPage = 1;

	/** 导航栏 */
	private DuMenuTab menuTab;
	private XListView listView;
	private MyPurchaseProjectAdapter adapter;
	/** 空视图 */
	private View emptyView;
	/** 立刻发布(全部选项) */
	private View goSendButton;
	private TextView emptyHint;

	/** 状态 */
	private int purchaseType = 0;

	/** 数据源 */
	private List<PProject> projects = new ArrayList<PProject>();

	/** 加载我的采购 */
	private void loadProjects(int id) {
		// Both -1 and 0 count as the first page.
		if (id <= 0) { // 第一页时清空列表
			projects.clear();
			adapter.notifyDataSetChanged();
		}

		String url = ApiRequestParams.apiUrl("/purchase/projects");
		HttpRequest.RequestParams params = ApiRequestParams.userIdAndFilterParams(id, null, purchaseType);
		presenter.post(activity, url, params, new EmptyCallback() {

			@Override
			public void onSuccess(int statusCode, String content) {
				if (activity == null) {
					return;
				}

				JSONObject json = JsonUtils.toJsonObject(content);
				if (json == null)
					return;

				// 获取数组
				JSONArray jsonArray = JsonUtils.getJsonArray(json, "purchase_projects");
				// One response-level "time" value is passed to every PProject built from this
				// page.
				String time = JsonUtils.getString(json, "time");

				// A missing or empty array reports a count of zero, so the list still leaves its
				// loading state.
				if (!JsonUtils.isArrayEmpty(jsonArray)) {
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject = JsonUtils.getJsonObjectAt(jsonArray, i);
						PProject phProject = new PProject(jsonObject, time);
						projects.add(phProject);
					}

					XListUtils.finishLoad(listView, jsonArray.length());
				} else {
					XListUtils.finishLoad(listView, 0);
				}

				// 通知改变
				adapter.notifyDataSetChanged();

				updateEmptyView();
			}

			@Override
			public void onFailure(int statusCode, String error_msg) {
				XListUtils.stopLoading(listView);
				updateEmptyView();
			}
		});
	}

	private void updateEmptyView() {
		// Zero projects shows the empty view and hides the list; any projects do the reverse.
		if (projects.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSettingClick(View v) {
		// The base handler runs before SendPurchaseChoiceActivity opens.
		super.onSettingClick(v);
		Intent intent = new Intent(activity, SendPurchaseChoiceActivity.class);
		startActivity(intent);
	}

	@Override
	public void onLoadMore() {
		int cSize = projects.size();
		// With nothing loaded there is no id to continue from, so onHttpComplete with 0 ends the
		// load-more gesture instead of sending a request.
		if (cSize <= 0) {
			XListUtils.onHttpComplete(listView, 0);
		} else {
			loadProjects(projects.get(cSize - 1).getId());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_go_send_purchase:
			Intent intent = new Intent(activity, SendPurchaseChoiceActivity.class);
			startActivity(intent);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onRefresh() {
		XListUtils.startRefresh(listView);
		loadProjects(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume also refreshes the list after the user returns from the publish
		// screen.
		loadProjects(-1);
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("我的采购");
		setSetting1("+", 0);

		adapter = new MyPurchaseProjectAdapter(activity, projects);
		menuTab = (DuMenuTab) findViewById(R.id.dmt_menus);
		listView = (XListView) findViewById(R.id.xlv_my_purchase);
		emptyView = findViewById(R.id.lay_empty_view);
		goSendButton = findViewById(R.id.tv_go_send_purchase);
		emptyHint = (TextView) findViewById(R.id.tv_empty_hint);

		// 不显示分隔
		findViewById(R.id.actionbar_v_line).setVisibility(View.GONE);
	}

	@Override
	protected void initListener() {
		listView.setAdapter(adapter);
	}

	@Override
	protected void initData() {
		// The list is set up by hand here, adding a PauseOnScrollListener that pauses image
		// loading while the list scrolls and flings.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));

		goSendButton.setOnClickListener(this);

		// tab
		menuTab.setTitles(0, false, new DuMenuTab.OnTabSelectedListener() {

			@Override
			public void onTabSelected(int index, DuMenuTab.TabStyle style) {
				// 第四个标签对应状态 4
				purchaseType = (index == 3) ? 4 : index;
				loadProjects(-1);
				// Only the "全部" tab shows the publish button and the hint about publishing; the
				// other tabs show a shorter hint.
				if (index == 0) {
					emptyHint.setText("您还未发布采购，暂无采购单哦~");
					goSendButton.setVisibility(View.VISIBLE);
				} else {
					emptyHint.setText("暂无采购单哦~");
					goSendButton.setVisibility(View.GONE);
				}
			}
		}, TAB_TITLES);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_purchase;
	}

}
