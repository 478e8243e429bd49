/*
 * Lists banners for one tag fetched from "/banners/home", with pull-to-refresh and no paging. The
 * tag comes from the "INTENT_STRING_TAG" extra or, failing that, from the "activities" query
 * parameter of the launching URI, and it also becomes the title. Each refresh clears the list and
 * refills it from a single request.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.Index2Adapter;
import com.weltario.miaomubao.beans.Banner2;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitiesActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView listView;
    private Index2Adapter adapter;
    private List<Banner2> banners = new ArrayList<>();
    private String tag;

    /**
     * Left empty: the whole tag loads in one request, so there is no further page to fetch.
     */
    @Override
    public void onLoadMore() {

    }

    private void loadBanners() {
        // The list is cleared before the request, so a failed load leaves it empty rather than
        // showing the previous banners.
        banners.clear();
        adapter.notifyDataSetChanged();
        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        String api = ApiRequestParams.apiUrl("/banners/home");
        params.put("tag", tag);
        presenter.post(activity, api, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String message) {
                XListUtils.stopXListView(listView);
            }

            @Override
            public void onSuccess(int code, String message) {
                JSONObject body = JsonUtils.parseObject(message);
                JSONArray array = JsonUtils.getArray(body, "banners");
                int count = JsonUtils.length(array);
                for (int i = 0; i < count; i++) {
                    Banner2 banner = new Banner2(JsonUtils.getObject(array, i));
                    banners.add(banner);
                }

                adapter.notifyDataSetChanged();
                XListUtils.stopXListView(listView);
            }
        });
    }

    @Override
    public void onRefresh() {
        loadBanners();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_activities;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        DuTitleNormal titleBar = DuTitleNormal.create(this, null).applyDefaultBackground();
        Intent intent = getIntent();
        tag = intent.getStringExtra("INTENT_STRING_TAG");
        listView = (XListView) findViewById(R.id.xlv_activities);

        Uri uri = intent.getData();
        // The extra wins when both are present, and the URI is read only when the extra is absent.
        // With neither an extra nor a URI, tag stays null.
        if (uri != null && tag == null) {
            String tag = uri.getQueryParameter("activities");
            this.tag = tag;
        }
        titleBar.setTitleText(tag);
        adapter = new Index2Adapter(this, banners);
    }

    @Override
    protected void initListener() {
        // The adapter is attached before the first load, so the reply's notifyDataSetChanged
        // reaches the list.
        listView.setAdapter(adapter);
        loadBanners();
    }

    @Override
    protected void initData() {
        XListUtils.defaultSetCannotLoad(listView, this);
    }

}
