package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.DiscoverNewsAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.DiscoverNotice;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//提示信息的列表
public class DiscoverNewsActivity extends BaseActivity implements XListView.IXListViewListener {
	
	private XListView listView;
	private DiscoverNewsAdapter adapter;
	
	private final int firstPage = 1;
	private List<DiscoverNotice> notices =  new ArrayList<>();

	// 填充此Activity的布局
	@Override
	protected int getLayoutId() {
		return R.layout.activity_discover_news;
	}

	// 初始化基本数据
	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("历史通知");
		
		listView = (XListView) findViewById(R.id.xlv_discover_news);
		adapter = new DiscoverNewsAdapter(activity, notices);		
	}
	
	@Override
	protected void initListener() {
		listView.setAdapter(adapter);

		// A negative id asks for the first page and clears the current list before the request
		// goes out.
		loadNotices(-1);
	}
	
	@Override
	protected void initData() {
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setSlideable(true);
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
	}
	
	//加载后台数据
	private void loadNotices(int lastId) {
		// Any id below zero means a fresh load; a real id is the last item shown and the server
		// returns the entries after it.
		if(lastId < 0){
			notices.clear();
			adapter.notifyDataSetChanged();
		}
		
		String url = ApiRequestParams.apiUrl("/discover/inboxs");
		HttpRequest.RequestParams params = ApiRequestParams.idOptionalParams(lastId);
		presenter.get(activity,url, params, new EmptyCallback() {

			@Override
			public void onSuccess(int statusCode, String responseString) {
				if(activity == null){
					return;
				}
				
				JSONObject json = JsonUtils.parseObject(responseString);
				if(json == null){
					return;
				}
				
				JSONArray inboxs = JsonUtils.getArray(json,"inboxs");
				int size = JsonUtils.length(inboxs);
				
				for(int i = 0; i < size;i++){
					JSONObject item = JsonUtils.getObject(inboxs, i);
					DiscoverNotice notice = DiscoverNotice.parseFromJson(item);
					notices.add(notice);
				}
				adapter.notifyDataSetChanged();
				
				// The list is hidden when nothing has arrived yet, including after a refresh that
				// returned no entries.
				if(notices.size() == 0) {
					listView.setVisibility(View.GONE);
				}else{
					listView.setVisibility(View.VISIBLE);
				}
				
				// The count of entries in this page, not the total, decides whether more can be
				// loaded.
				XListUtils.onHttpComplete(listView, size);
				
				// Opening the notices resets the unread count under the second key to zero and
				// tells listeners to update badges.
				UserCountManager.getInstance().init(activity).saveCount(UserCountManager.countKeys[1], 0);
				UserCountManager.getInstance().notifyListeners();
			}

			@Override
			public void onFailure(int statusCode, String error_msg) {
				
			}
			
		});
	}
	
	//完成刷新事件
	private void finishRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(ToastUtils.getCurrentTime());
	}

	// 上拉加载更多时执行
	@Override
	public void onLoadMore() {
		// With an empty list there is no last id to page from, so the pull indicators are only
		// stopped.
		if(notices.size() > 0){			
			int lastId = notices.get(notices.size() -1).getId();
			
			loadNotices(lastId);			
		}else{
			finishRefresh();
		}
	}

	// 下拉刷新时执行
	@Override
	public void onRefresh() {
		// Loading more is re-enabled on refresh, since the list restarts from the first page.
		listView.setPullLoadEnable(true);
		loadNotices(-1);
	}

	// 设置控件的点击事件
	@Override
	public void onClick(View v) {
		
		super.onClick(v);
	}
}
