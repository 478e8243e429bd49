/*
 * User search screen: the title-bar text is sent to the users/search endpoint, and the replies
 * fill a pull-to-refresh list paged by the id of the last loaded user. Typing, tapping the title
 * or pulling to refresh starts again from the first page, while load-more continues after the last
 * row. searchSeq numbers each request so only the newest reply is applied. Tapping a row opens
 * that user's home page, and the follow button calls a create or delete endpoint and then flips
 * the user's follow state locally.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.OtherUserAdapter;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleSearchable;
import com.weltario.miaomubao.utils.title.TitleClickListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUserActivity extends BaseActivity implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener, OtherUserAdapter.OnFollowListener, TitleClickListener,
		DuTitleSearchable.SearchListener {
	
	private DuTitleSearchable titleBar;
	private XListView userListView;
	private OtherUserAdapter userAdapter;
	
	private final int firstPage = 1;
	private List<XUser> users = new ArrayList<>();
	private String keyword = null;
	/**
	 * -1 makes the next request a first page that clears the list; otherwise it holds the id of
	 * the last user shown, sent as the paging point.
	 */
	private int lastUserId = -1;
	/** Number of the newest search request; replies from older requests are ignored. */
	private int searchSeq = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_user;
	}
	
	@Override
	protected void initBasic(Bundle savedInstanceState) {
		titleBar = DuTitleSearchable.create(this, this);
		titleBar.setListener(this);
		titleBar.applyDefaultBackground();
		keyword = getIntent().getStringExtra("INTENT_KEYWORD");
		
		titleBar.searchInput.setHint("输入昵称或手机号码");
		
		userListView = (XListView) findViewById(R.id.xlv_maybe_knew);
		userAdapter = new OtherUserAdapter(activity, users);
	}

	@Override
	protected void initListener() {
		userListView.setAdapter(userAdapter);
		
		// 显示搜索内容，并将其选中
		if (!TextUtils.isEmpty(keyword)) {
			titleBar.searchInput.setText(keyword);
			try {
				titleBar.searchInput.setSelection(keyword.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void initData() {
		userAdapter.setOnFollowListener(this);
		// Load-more starts off, while pull-to-refresh is on from the start.
		userListView.setPullLoadEnable(false);
		userListView.setPullRefreshEnable(true);
		userListView.setXListViewListener(this);
		userListView.setOnItemClickListener(this);
		userListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
	}
	
	private void searchUsers(){
		
		// Read from the box on every call, so the keyword extra only supplies the initial text.
		keyword = titleBar.getText();
		
		// 判断输入框内容是否为空
		if(TextUtils.isEmpty(keyword)){
			ToastUtils.show(activity, "关键字不能为空");
			XListUtils.stopLoading(userListView);
			return;
		}
		
		//第一次搜索
		if(lastUserId < 0){
			this.users.clear();
			userAdapter.notifyDataSetChanged();
		}
		
		String api = ApiRequestParams.apiUrl("/users/search");
		HttpRequest.RequestParams params = ApiRequestParams.keyParams(keyword, lastUserId);
		// Example: typing fires request 1, then request 2 before 1 answers; when 1's reply arrives
		// searchSeq is 2, so that reply is dropped.
		final int seq = ++searchSeq;
		
		presenter.get(activity, api, params, new EmptyCallback() {
			
			@Override
			public void onSuccess(int statusCode, String body) {
				
				if (activity == null || seq != searchSeq)
					return;
				
				JSONObject rootObject = JsonUtils.parseObject(body);
				if (rootObject == null)
					return;

				JSONArray usersArray = JsonUtils.getArray(rootObject, "users");
				
				// Replies are appended, which covers both a first page (the list was cleared
				// earlier) and load-more.
				if(!JsonUtils.isEmpty(usersArray)){
					JSONObject userObject;
					int length = usersArray.length();
					for (int index = 0; index < length; index++) {
						userObject = JsonUtils.getObject(usersArray, index);
						XUser user = new XUser(userObject);
						SearchUserActivity.this.users.add(user);
					}
					XListUtils.loadFinished(userListView, usersArray.length());
					userAdapter.notifyDataSetChanged();
				}else{
					// An empty reply turns load-more off and tells the user nothing was found.
					userListView.setPullLoadEnable(false);
					ToastUtils.show(activity, "未查到相关用户信息");
					XListUtils.loadFinished(userListView, 0);
				}
			}
			
			@Override
			public void onFailure(int statusCode, String error) {
				XListUtils.stopLoading(userListView);
			}
		});
	}
	

	@Override
	public void onFollow(final XUser user, final int followState) {
		
		HttpRequest.RequestParams params = ApiRequestParams.followedUserParams(user.getUserid());
		// followState 0 means not yet followed, so the create endpoint is called; any other value
		// calls delete.
		String url = followState == 0 ? ApiRequestParams.apiUrl("/discover/followed/create") : ApiRequestParams.apiUrl("/discover/followed/delete");
		
		presenter.post(activity, url, params, new EmptyCallback() {
			
			@Override
			public void onFailure(int statusCode, String error) {
			}

			@Override
			public void onSuccess(int statusCode, String body) {
				
				if (activity == null)
					return;
				
				JSONObject result = JsonUtils.parseObject(body);
				if(result == null){
					return;
				}
				String message = JsonUtils.getString(result, "message");
				// 成功
				if ("OK".equals(message)) {
					if(followState == 0){
						ToastUtils.show(activity, "关注成功");
						user.setFollow_state(1);
					} else {
						ToastUtils.show(activity, "取消关注成功");
						user.setFollow_state(0);
					}
					userAdapter.notifyDataSetChanged();
				}
			}
			
		});
	}
	
	@Override
	public void onRefresh() {
		this.lastUserId = -1;
		searchUsers();
		// Runs right after the request is sent, not when its reply arrives.
		XListUtils.stopXListView(userListView);
	}

	@Override
	public void onLoadMore() {
		int count = userAdapter.getCount();
		if (count > 0) {
			// Uses the adapter count as an index into users, so both must hold the same rows.
			this.lastUserId = users.get(count - 1).getId();
			searchUsers();
		} else {
			XListUtils.stopLoading(userListView);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		position = position - 1;// 消除Header
		
		Intent intent = new Intent(activity, OtherUserHomeActivity.class);
		
		XUser user = (XUser) userAdapter.getItem(position);
		// The tapped user is passed on under USER_INFO.
		intent.putExtra("USER_INFO", user);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.iv_clear_text:
			getSearchEditText().setText("");
			break;

		default:
			break;
		}
		
		// After clearing the box, the base class still handles the click.
		super.onClick(v);
	}

	@Override
	public void onSearchCleared() {
		
		this.users.clear();
		// Clears the rows without resetting lastUserId; every search path sets that itself.
		userAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onSearchInterceptClick(View v) {
		
		return false;
	}
	
	@Override
	public void onSearchTextChanged(CharSequence text) {
		
		this.lastUserId = -1;
		searchUsers();
	}
	
	@Override
	public void onDuTitleClicked(View v) {
		
		this.lastUserId = -1;
		searchUsers();
	}
}
