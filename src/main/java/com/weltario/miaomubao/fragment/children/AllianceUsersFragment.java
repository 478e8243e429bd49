/*
 * Lists users from the "/users/cer/intermediary" endpoint in an XListView with pull-to-refresh and
 * load-more. initBasic builds the adapter over the users list, initData attaches it and loads the
 * first page, and initListener hooks up XListUtils and item clicks. Later pages are requested
 * using the id of the last loaded user as a cursor. Tapping a row opens OtherUserHomeActivity with
 * that user.
 */
package com.weltario.miaomubao.fragment.children;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.adapter.AllianceUserAdapter;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class AllianceUsersFragment extends BaseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

	private final int pageStart = 1;
	private XListView listView;
	private AllianceUserAdapter adapter;
	private List<XUser> users  = new ArrayList<>();
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_alliance_users;
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		listView = (XListView) findViewById(R.id.xlv_alliance_list);
		adapter = new AllianceUserAdapter(activity, users);
	}

	private void loadUsers(final int sinceId) {
		// A negative sinceId marks a fresh load. The list is emptied and redrawn before the
		// request, so old rows disappear even if the request fails.
		if (sinceId < 0) {
			users.clear();
			adapter.notifyDataSetChanged();
		}
		String url = ApiRequestParams.apiUrl("/users/cer/intermediary");
		HttpRequest.RequestParams params = ApiRequestParams.idIfNonNegativeParams(sinceId);
		presenter.request(activity, url, params, new EmptyCallback() {
			@Override
			public void onSuccess(int what, String message) {
				JSONObject jsonObject = JsonUtils.parseObject(message);
				JSONArray array = JsonUtils.getArray(jsonObject, "users");
				// New users are appended after existing ones. XListUtils gets the number received,
				// or 0 when the array is empty, to finish the list's loading state.
				if (!JsonUtils.isEmpty(array)) {
					for (int i = 0; i < array.length(); i++) {
						users.add(new XUser(JsonUtils.getObject(array, i)));
					}
					adapter.notifyDataSetChanged();
					XListUtils.onLoadFinished(listView, array.length());
				} else {
					XListUtils.onLoadFinished(listView, 0);
				}
			}
			@Override
			public void onFailure(int code, String message) {
				XListUtils.onLoadFailed(listView);
			}
		});
	}
	
	@Override
	protected void initData() {
		listView.setAdapter(adapter);
		loadUsers(-1);
	}

	@Override
	protected void initListener() {
		listView.setOnItemClickListener(this);
		XListUtils.init(listView, this);
		
	}
	
	@Override
	public void onLoadMore() {
		// The last user's id is the paging cursor. Example: if the last row has id 57,
		// loadUsers(57) is called. With no users there is no cursor, so the load-more spinner is
		// simply stopped.
		if (users.size() > 0) {
			loadUsers(users.get(users.size() - 1).getId());
		} else {
			XListUtils.stopLoadMore(listView);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions run one ahead of adapter indexes, so position 1 maps to users index 0.
		XUser user = adapter.getItem(position - 1);
		if (user != null) {
          startActivity(new Intent(activity, OtherUserHomeActivity.class).putExtra("USER_INFO", user));
		}
	}

	@Override
	public void onRefresh() {
		XListUtils.prepareRefresh(listView);
		loadUsers(-1);
	}

}
