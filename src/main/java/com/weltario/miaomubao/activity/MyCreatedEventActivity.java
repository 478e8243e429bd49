/*
 * Lists the events the user organized, paged by a page counter rather than an id cursor.
 * loadEvents sends eventSearchParams with fixed filter fields and the current page, then advances
 * page so the next call requests the following page. Callers reset page to 1 to reload from
 * scratch. Tapping an item opens MyEventDetailActivity for states 1 and 5 and SendEventActivity
 * otherwise. The title button also opens SendEventActivity, and RESULT_OK for request 1 reloads
 * the list.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.MyCreateEventAdapter;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 我组织的活动
public class MyCreatedEventActivity extends BaseActivity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener, TitleClickListener {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_created_apply;
	}

	private XListView listView;
	private final int startPage = 1;
	private MyCreateEventAdapter adapter;
	private boolean loading = false;
	/**
	 * These filter fields are not assigned in this class, so every request sends null strings,
	 * state 1, and -1 for category and sort.
	 */
	private String keyword, startDate, endDate, location;
	private int state = 1, categoryId = -1, sortType = -1;
	private int page = 1;
	private List<Events> events = new ArrayList<Events>();

	private void loadEvents() {
		// page is read before the increment below, so a page value of 1 or lower empties the list
		// first.
		if (page <= 1) {
			events.clear();
			adapter.notifyDataSetChanged();
		}
		String url = ApiRequestParams.apiUrl("/user/events");
		HttpRequest.RequestParams params = ApiRequestParams.eventSearchParams(keyword, state,
				page++, categoryId, startDate, endDate, location, sortType);
		presenter.post(activity, url, params, new EmptyCallback() {
			@Override
			public void onFailure(int statusCode, String error_msg) {
				XListUtils.stopLoad(listView);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				if (activity == null)
					return;
				JSONObject json = JsonUtils.parseObject(content);
				if (json == null)
					return;
				JSONArray eventsArray = JsonUtils.getJSONArray(
						json, "events");
				int size = JsonUtils.length(eventsArray);
				// The adapter is notified only when items arrive, but finishLoad still gets the
				// size, zero included.
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						JSONObject e = JsonUtils.getJSONObject(eventsArray, i);
						Events event = new Events(e);
						events.add(event);
					}
					adapter.notifyDataSetChanged();
				}
				XListUtils.finishLoad(listView, size);
			}
		});
	}

	// 初始化基本视图
	@Override
	protected void initBasic(Bundle savedInstanceState) {
		DuTitleNormal.create(this, this).setRightestText("活动申请")
				.setTitleText("我组织的活动");
		listView = (XListView) findViewById(R.id.xlv_my_created_event);
		adapter = new MyCreateEventAdapter(activity, events);
	}

	@Override
	protected void initListener() {
		listView.setAdapter(adapter);
		page = 1;
		loadEvents();
	}

	@Override
	protected void initData() {
		listView.setOnItemClickListener(this);
		XListUtils.setup(listView, this);
	}

	@Override
	public void onLoadMore() {
		loadEvents();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 1) {
			page = 1;
			loadEvents();
		}
	}

	@Override
	public void onDuTitleClicked(View view) {
		startActivityForResult(new Intent(activity, SendEventActivity.class), 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter item is looked up at position minus one, so position 1 maps to the first
		// event; a null item is ignored.
		Events e = adapter.getItem(position - 1);
		if (e != null) {
			int state = e.getState();
			// States 1 and 5 open the read-only detail. Other states open SendEventActivity with
			// request code 1, so a successful edit reloads the list through onActivityResult.
			if (state == 1 || state == 5) {
				Intent intent = new Intent(activity,
						MyEventDetailActivity.class);
				intent.putExtra("EVENT_INFO", e);
				startActivity(intent);
			} else {
				Intent i = new Intent(activity,
						SendEventActivity.class);
				i.putExtra("INTENT_EVENT_ID", e);
				startActivityForResult(i, 1);
			}
		}
	}

	@Override
	public void onRefresh() {
		XListUtils.startRefresh(listView);
		page = 1;
		loadEvents();
	}

}
