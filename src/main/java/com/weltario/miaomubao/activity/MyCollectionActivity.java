/*
 * Lists favorited supplies with pull-to-refresh, paging and an edit mode for bulk deletion.
 * loadFavorites posts the last favorite id to the favorites endpoint and appends the parsed Supply
 * items to the list it shares with SupplyCollectionAdapter. The adapter's check and selection
 * callbacks, the select-all button and the left menu switch the title bar and the delete button
 * between browse and edit states. Delete runs through adapter.deleteChecked. initBasic creates the
 * views and the adapter, initData wires the listeners, and initListener attaches the adapter and
 * triggers the first load.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SupplyCollectionAdapter;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.AbsAdapterEditable;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollectionActivity extends BaseActivity implements
		AbsAdapterEditable.ItemCheckListener, XListView.IXListViewListener,
		AbsAdapterEditable.SelectionListener {

	private XListView listView;
	private TextView btnDelete;
	private List<Supply> supplies = new ArrayList<Supply>();
	private SupplyCollectionAdapter adapter;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_collection;
	}

	// 加载收藏列表
	private void loadFavorites(int maxId) {
		// A negative maxId clears the list so a refresh starts from the first page.
		if (maxId < 0) {
			supplies.clear();
			adapter.notifyDataSetChanged();
		}
		String url = ApiRequestParams.apiUrl("/supply/favorites");
		HttpRequest.RequestParams params = ApiRequestParams.idOptionalParams(maxId);

		presenter.post(activity, url, params, new EmptyCallback() {
			@Override
			public void onFailure(int statusCode, String error_msg) {
				XListUtils.stopLoad(listView);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject json = JsonUtils.parseObject(content);
				// If the activity is gone or the body is not a JSON object, the callback returns
				// without adding items or calling finishLoad.
				if (activity == null || json == null)
					return;
				String basicTime = JsonUtils.getString(json, "time");
				JSONArray favorites = JsonUtils.getJSONArray(json, "favorites");
				int size = JsonUtils.length(favorites);
				for (int i = 0; i < size; i++) {
					JSONObject obj = JsonUtils.getJSONObject(favorites, i);
					// Each Supply receives the response's "time" as its reference time.
					Supply a = new Supply(obj,basicTime);
					supplies.add(a);
				}
				adapter.notifyDataSetChanged();
				XListUtils.finishLoad(listView, size);
			}

		});

	}

	// 初始基础UI
	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("我的收藏");
		listView = (XListView) findViewById(R.id.xlv_my_collection);
		btnDelete = (TextView) findViewById(R.id.tv_delete);
		adapter = new SupplyCollectionAdapter(activity, supplies);
	}

	@Override
	protected void initListener() {
		listView.setAdapter(adapter);
		loadFavorites(-1);
	}

	@Override
	protected void initData() {
		adapter.setSelectionListener(this);
		XListUtils.setup(listView, this);
		btnDelete.setOnClickListener(this);
		adapter.setItemCheckListener(this);
	}

	@Override
	public void onItemChecked(int position, boolean isChecked) {
		// While the adapter is editable, a check sets the title bar to select-all and cancel and
		// shows the delete button.
		if (adapter.isEditable()) {
			adapter.setEditable(true);
			setSetting1("全选", 0);
			setLeftMenu("取消", 0);
			btnDelete.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadMore() {
		if (supplies.size() > 0) {
			// The next-page cursor is the favorite id of the last item, not its supply id.
			loadFavorites(supplies.get(supplies.size() - 1).getFavorite_id());
		} else {
			XListUtils.stopLoadMore(listView);
		}
	}

	@Override
	public void onSelectionChanged(ArrayList<Integer> checkedPositions) {
		// After a selection change, the next page is requested first; then edit mode is left and
		// the title bar is restored to the back icon.
		onLoadMore();
		adapter.setEditable(false);
		btnDelete.setVisibility(View.GONE);
		setSetting1(null, 0);
		setLeftMenu(null, R.drawable.icon_back);
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs first so the base class still handles its own views; this method only
		// adds the delete button.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_delete:
			adapter.deleteChecked();
			break;
		}
	}

	@Override
	protected void onSettingClick(View v) {
		super.onSettingClick(v);
		switch (v.getId()) {
		case R.id.tv_setting1:
			// 全选/全不选按钮触发事件
			if (!adapter.isAllChecked()) {
				setSetting1("全不选", 0);
				adapter.setAllChecked(true);
				setLeftMenu("取消", 0);
			} else {
				setSetting1("全选", 0);
				adapter.setAllChecked(false);
			}
			break;
		// Cancel leaves edit mode and restores the back icon, the same reset that
		// onSelectionChanged performs.
		case R.id.tv_left_menu:
			adapter.setEditable(false);
			btnDelete.setVisibility(View.GONE);
			setSetting1(null, 0);
			setLeftMenu(null, R.drawable.icon_back);
			break;
		}
	}

	@Override
	public void onRefresh() {
		XListUtils.startRefresh(listView);
		loadFavorites(-1);
	}
}
