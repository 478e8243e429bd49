/*
 * Lists price-tagged news in a refresh and load-more list, and opens a tapped item in WebActivity.
 * loadNews with a non-positive id clears the list and fetches the first page; with the last item's
 * id it fetches the next page. Both paths append to newsList, the adapter's backing list. Items
 * appended in onMessage are also handed to the callback's add, and onSuccess calls
 * removeFrom(newsList) before appending its own results.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.NewsAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.models.News;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlantPriceActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
    private XListView listView;
    private List<News> newsList = new ArrayList<>();
    private NewsAdapter adapter;

    @Override
    protected void initData() {
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("苗木行情");
        listView = (XListView) findViewById(R.id.xlv_plant_price);
        adapter = new NewsAdapter(activity, newsList);
        listView.setOnItemClickListener(this);
        XListUtils.defaultSet(listView, this);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        loadNews(-1);
        // Fills currentUser from shared preferences; its user id goes into article URLs in
        // onItemClick.
        SharedPrefsUtil.loadObject(activity, currentUser);
    }

    private XUser currentUser = new XUser();

    /**
     * 查询资讯,新闻
     */
    private void loadNews(int startId) {
        // startId of 0 or less means a fresh load, as with -1 from start-up and refresh; the list
        // is emptied before the request.
        if (startId <= 0) {
            newsList.clear();
            adapter.notifyDataSetChanged();
        }
        presenter.request(activity, ApiRequestParams.apiUrl("/news/tag"), ApiRequestParams.tagIdParams("price", startId), new CollectingCallback<News>() {

            @Override
            public void onFailure(int statusCode, String info) {
                XListUtils.onHttpError(listView);
            }

            @Override
            public void onSuccess(int statusCode, String body) {
                // Calls removeFrom(newsList) and refreshes the adapter before the body is checked,
                // so this runs even when parsing fails.
                removeFrom(newsList);
                adapter.notifyDataSetChanged();
                if (activity == null) return;
                JSONObject jsonObject = JsonUtils.parseObject(body);
                if (jsonObject == null) return;

                JSONArray newsArray = JsonUtils.getArray(jsonObject, "news");
                if (!JsonUtils.isEmpty(newsArray)) {
                    for (int i = 0; i < newsArray.length(); i++) {
                        JSONObject newsObj = JsonUtils.getObject(newsArray, i);
                        News news = News.parseFromJson(newsObj, "price");
                        newsList.add(news);
                    }
                    adapter.notifyDataSetChanged();
                    // Passes the number of items received; an empty or missing array passes 0.
                    XListUtils.finishLoad(listView, newsArray.length());
                } else {
                    XListUtils.finishLoad(listView, 0);
                }

            }

            @Override
            public void onMessage(String body) {
                JSONObject jsonObject = JsonUtils.parseObject(body);
                JSONArray newsArray = JsonUtils.getArray(jsonObject, "news");
                if (!JsonUtils.isEmpty(newsArray)) {
                    for (int i = 0; i < newsArray.length(); i++) {
                        JSONObject newsObj = JsonUtils.getObject(newsArray, i);
                        News news = News.parseFromJson(newsObj, "price");
                        // Each item is registered with the callback through add as well as
                        // appended to the list.
                        add(news);
                        newsList.add(news);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_plant_price;
    }

    @Override
    public void onLoadMore() {
        /**
         * 加载更多
         */
        if (newsList.size() > 0) {
            // Pages by the id of the last item; for example, a last id of 120 requests with
            // startId 120.
            loadNews(newsList.get(newsList.size() - 1).getId());
        } else {
            // With nothing loaded there is no id to page from, so load-more is just stopped.
            XListUtils.stopLoadMore(listView);
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.onReload(listView);
        loadNews(-1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are one ahead of newsList; for example, position 1 opens newsList.get(0).
        News news = newsList.get(position - 1);
        Intent intent = new Intent(activity, WebActivity.class).putExtra("TITLE", news.getTitle())
                .putExtra("IMAGE_URL_INTENT", news.getTitle_pic())
                .putExtra("URL_", ApiRequestParams.newsUrl(news.getId(), currentUser.getUserid()));
        startActivity(intent);
    }
}
