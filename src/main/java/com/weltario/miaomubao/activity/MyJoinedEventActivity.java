/*
 * Lists the events the user has signed up for, paged by the id of the last loaded entry.
 * loadEvents empties the list for a first page (id zero or less) and appends each "event_signs"
 * item from the reply. It then passes the count to XListUtils so the list can end its refresh or
 * load-more state. Pull to refresh, a RESULT_OK return for request code 1 and the initial setup
 * all restart from the first page. Tapping an entry opens EventDetailActivity with that entry's
 * event.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.EventSignsAdapter;
import com.weltario.miaomubao.beans.EventSigns;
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
 * 我参与的活动
 */
public class MyJoinedEventActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	private XListView listView;
	private EventSignsAdapter adapter;

	/** 数据源 */
	private List<EventSigns> events = new ArrayList<EventSigns>();

	/** 当前activity的requestCode */
	private final int requestCode = 1;

	/** 加载活动 */
	private void loadEvents(int id) {
		// Both -1 and 0 mean first page. The list is emptied before the request, so old rows don't
		// mix with the new page.
		if (id <= 0) {
			events.clear();
			adapter.notifyDataSetChanged();
		}

		String url = ApiRequestParams.apiUrl("/user/event/signs");
		HttpRequest.RequestParams params = ApiRequestParams.idOptionalParams(id);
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
				JSONArray jsonArray = JsonUtils.getJsonArray(json, "event_signs");
				int length = JsonUtils.getLength(jsonArray);
				// The adapter is notified only when rows arrived, but finishLoad still receives 0
				// for an empty page so the loading state can end.
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject = JsonUtils.getJsonObjectAt(jsonArray, i);
						EventSigns event = new EventSigns(jsonObject);
						events.add(event);
					}
					adapter.notifyDataSetChanged();
				}
				XListUtils.finishLoad(listView, length);
			}

			@Override
			public void onFailure(int statusCode, String error_msg) {
				// On failure the loading indicator stops and rows already shown are kept.
				XListUtils.stopLoading(listView);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				loadEvents(-1);
			}
			break;
		}
	}

	@Override
	public void onLoadMore() {
		// Continues after the last row the adapter holds; if its id is 57, the next request sends
		// 57.
		EventSigns lastEventSign = adapter.getItem(adapter.getCount() - 1);
		if (lastEventSign != null) {
			loadEvents(lastEventSign.getId());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is shifted down by one before the lookup, so position 1 reads adapter
		// item 0.
		EventSigns signs = adapter.getItem(position - 1);
		if (signs != null) {
			Intent intent = new Intent(activity, EventDetailActivity.class);
			intent.putExtra("EVENT_INFO", signs.getEvent());
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {
		XListUtils.startRefresh(listView);
		loadEvents(-1);
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("我参与的活动");

		listView = (XListView) findViewById(R.id.xlv_joined_event);
		adapter = new EventSignsAdapter(activity, events);
	}

	@Override
	protected void initListener() {
		listView.setAdapter(adapter);
		// The first page is requested only after the adapter is attached, so the results have a
		// list to appear in.
		loadEvents(-1);
	}

	@Override
	protected void initData() {
		listView.setOnItemClickListener(this);
		XListUtils.defaultSet(listView, this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_joined_event;
	}

}
