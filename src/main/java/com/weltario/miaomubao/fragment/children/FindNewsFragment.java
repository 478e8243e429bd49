/*
 * Shows the news for a single tag, picked in setArguments from FindNewsActivity.tabKeys by the
 * "news_tag" argument. Requests to "/news/tag" send the tag and a sinceId cursor through a
 * CollectingCallback. Items delivered to onMessage are shown at once and recorded with add().
 * onSuccess removes the recorded items and appends the parsed final response. Load-more uses the
 * last item's id, and tapping an item opens NewsDetailActivity.
 */
package com.weltario.miaomubao.fragment.children;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.FindNewsActivity;
import com.weltario.miaomubao.activity.NewsDetailActivity;
import com.weltario.miaomubao.adapter.NewsAdapter;
import com.weltario.miaomubao.models.News;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindNewsFragment extends BaseFragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private XListView newsListView;
	private String tag;
	private NewsAdapter adapter;
	private List<News> newsList = new ArrayList<News>();

	private int offset = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_find_news;
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {

		LogUtils.log(tag+" -------------");

		newsListView = findViewById(R.id.xlv_news);
		adapter = new NewsAdapter(activity, newsList);
	}

	private void loadNews(final String tagName, final int sinceId) {
		// Any sinceId of 0 or below counts as a fresh load; refresh and initData pass -1. The list
		// is cleared before requesting.
		if (sinceId<=0) {
			newsList.clear();
			adapter.notifyDataSetChanged();
		}
		String url = ApiRequestParams.apiUrl("/news/tag");
		HttpRequest.RequestParams params = ApiRequestParams.tagIdParams(tagName, sinceId);
		presenter.request(activity, url, params, new CollectingCallback<News>() {

			@Override
			public void onMessage(String message) {
				JSONObject jsonObject = JsonUtils.parseObject(message);
				JSONArray array = JsonUtils.getArray(jsonObject, "news");
				if (!JsonUtils.isEmpty(array)) {
					int l = array.length();
					for (int i = 0; i < l; i++) {
						News news = News.parseFromJson(JsonUtils.getObject(array, i), tagName);
						add(news);
						newsList.add(news);
					}
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onSuccess(int what, String message) {
				// drop the items collected in onMessage before adding the fresh ones
				List[] lists = {newsList};
				removeFrom(lists);
				adapter.notifyDataSetChanged();

				// If the fragment has lost its activity, processing stops here, after the
				// collected items were removed.
				if(activity==null){
					return;
				}

				JSONObject jsonObject = JsonUtils.parseObject(message);
				if(jsonObject==null){
					return;
				}
				JSONArray array = JsonUtils.getArray(jsonObject, "news");
				if (!JsonUtils.isEmpty(array)) {
					int l = array.length();
					for (int i = 0; i < l; i++) {
						News news = News.parseFromJson(JsonUtils.getObject(array, i), tagName);
						newsList.add(news);
					}
					// Items are appended either way. The adapter is notified only when the
					// request's tag still equals this fragment's tag.
					if(tag.equals(tagName)){
						adapter.notifyDataSetChanged();
					}
					XListUtils.onLoadFinished(newsListView, array.length());
				} else {
					XListUtils.onLoadFinished(newsListView, 0);
				}
			}
			@Override
			public void onFailure(int code, String message) {
				XListUtils.onLoadFailed(newsListView);
			}

		});

	}

	@Override
	protected void initData() {
		newsListView.setAdapter(adapter);
		loadNews(tag, -1);
	}

	@Override
	protected void initListener() {
		// PauseOnScrollListener with both flags true pauses image loading while the list is
		// scrolled or flung.
		XListUtils.defaultSet(newsListView, this,
				new PauseOnScrollListener(imageLoader, true, true));
		newsListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onLoadMore() {
		if (adapter.getCount() > 0) {
			// The adapter's last item supplies the paging cursor. An empty adapter just stops the
			// load-more spinner.
			loadNews(tag, adapter.getItem(adapter.getCount()-1).getId());
		} else {
			XListUtils.stopLoadMore(newsListView);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			default:
				super.onClick(view);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions run one ahead of adapter indexes, so position 1 maps to the first news
		// item.
		News news = adapter.getItem(position - 1);
		if (news != null) {
			XUser user = new XUser();
			// The user is filled from shared preferences, and its userid goes into the detail URL.
			// The news id is also passed as a string extra.
			SharedPrefsUtil.loadObject(activity, user);
			startActivity(new Intent(activity, NewsDetailActivity.class)
					.putExtra("id", "" + news.getId())
					.putExtra("URL_", ApiRequestParams.newsUrl(news.getId(), user.getUserid())));
		}
	}
	
	@Override
	public void onRefresh() {
		XListUtils.prepareRefresh(newsListView);
		loadNews(tag, -1);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		tag = FindNewsActivity.tabKeys[args.getInt("news_tag")];
	}
}
