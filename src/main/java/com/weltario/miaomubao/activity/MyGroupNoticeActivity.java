/*
 * Shows group notices in a paged XListView with pull-to-refresh. loadNotices posts the last notice
 * id to the inbox endpoint and appends parsed TopicNotice items to the list it shares with
 * TopicNoticeAdapter. It hides the list while that list is empty. After each successful load it
 * resets the counter under UserCountManager.countKeys[4] to zero and notifies listeners. Refresh
 * restarts with -1; load-more continues from the last notice's id.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.TopicNoticeAdapter;
import com.weltario.miaomubao.beans.TopicNotice;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGroupNoticeActivity extends BaseActivity implements
		XListView.IXListViewListener {

	private XListView listView;
	private List<TopicNotice> notices = new ArrayList<TopicNotice>();
	private TopicNoticeAdapter adapter;
	private final int startPage = 1;

	// 加载小组通知列表
	private void loadNotices(int maxId) {
		// A negative maxId starts a fresh list; the adapter is notified of the cleared list
		// at once.
		if (maxId < 0) {
			this.notices.clear();
			adapter.notifyDataSetChanged();
		}

		String url = ApiRequestParams.apiUrl("/user/group/inboxs");
		// idOptionalParams receives the raw maxId, including -1 on a fresh load.
		HttpRequest.RequestParams params = ApiRequestParams.idOptionalParams(maxId);

		presenter.post(activity, url, params, new EmptyCallback() {
			@Override
			public void onFailure(int statusCode, String error_msg) {
				XListUtils.stopLoad(listView);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				// If the activity is gone or the body is not a JSON object, the callback returns
				// before touching views or resetting the counter.
				if (activity == null)
					return;
				JSONObject json = JsonUtils.parseObject(content);
				if (json == null)
					return;
				JSONArray inboxs = JsonUtils.getJSONArray(json, "inboxs");
				int size = JsonUtils.length(inboxs);
				for (int i = 0; i < size; i++) {
					JSONObject notice = JsonUtils.getJSONObject(inboxs, i);
					notices.add(TopicNotice.parseFromJson(notice));
				}
				adapter.notifyDataSetChanged();
				// Visibility depends on the total list size, not the page size, so an empty later
				// page keeps a non-empty list visible.
				if (notices.size() == 0) {
					listView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.VISIBLE);
				}
				XListUtils.finishLoad(listView, size);
				// The counter reset runs on every successful load, including load-more pages, not
				// only on the first.
				UserCountManager.getInstance().init(activity)
						.saveCount(UserCountManager.countKeys[4], 0);
				UserCountManager.getInstance().notifyListeners();
			}
		});
	}

	// 初始化基本视图
	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("小组通知");
		listView = (XListView) findViewById(R.id.xlv_group_list);
		adapter = new TopicNoticeAdapter(activity, notices);
	}

	// 设置ListView的适配器，获取页面数据
	@Override
	protected void initListener() {
		listView.setAdapter(adapter);
		loadNotices(-1);
	}

	// 设置ListView一些重点功能
	@Override
	protected void initData() {
		// Both pull directions are enabled, and this activity receives onRefresh and onLoadMore.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setSlideable(true);
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				true, true));
	}

	// 加载更多，传入list中最后一个对象的id值作为参数
	@Override
	public void onLoadMore() {
		int size = notices.size();
		// With nothing loaded there is no id to continue from, so the pending load is stopped
		// instead of requesting.
		if (size > 0) {
			TopicNotice notice = notices.get(size - 1);
			loadNotices(notice.getId());
		} else {
			XListUtils.stopLoad(listView);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_group_notice;
	}

	@Override
	public void onRefresh() {
		XListUtils.startRefresh(listView);
		loadNotices(-1);
	}

}
