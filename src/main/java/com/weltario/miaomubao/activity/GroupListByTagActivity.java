/*
 * Shows the groups that share one tag, fetched page by page from the catalogue endpoint. The tag
 * comes from an intent extra or, failing that, from the "bbstag" query parameter of the intent's
 * data URI, and it also becomes the screen title. loadGroups with a cursor of zero or below clears
 * the list and requests the first page. A positive cursor sends that group id so the next page is
 * appended.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.GroupAdapter;
import com.weltario.miaomubao.beans.Group;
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

/**
 * 同标签（同分类）的群列表 页面
 */
public class GroupListByTagActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView listView;
    private GroupAdapter adapter;
    /**
     * May stay null if neither the extra nor the URI supplies it; every load then fails at once.
     */
    private String tag;
    private List<Group> groups = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_list_by_tag;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Created with no click listener, so the title only shows the tag.
        DuTitleNormal titleBar = DuTitleNormal.create(this, null).applyDefaultBackground();
        listView = findViewById(R.id.xlv_group_list);
        adapter = new GroupAdapter(this, groups);
        Intent intent = getIntent();
        tag = intent.getStringExtra("INTENT_STRING_TAG");
        Uri data = intent.getData();
        if (data != null) {
            // The extra wins; the URI is only read when no extra was given.
            if (tag == null) {
                tag = data.getQueryParameter("bbstag");
            }
        }
        titleBar.setTitleText(tag);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        loadGroups(-1);
    }

    @Override
    protected void initData() {
        XListUtils.setup(listView, this);
    }

    private void loadGroups(int lastGroupId) {
        // A null or empty tag ends the loading state without a request.
        if (TextUtils.isEmpty(tag)) {
            XListUtils.onLoadFailed(listView);
            return;
        }
        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        // For example, onLoadMore with a last group id of 57 sends id=57 and appends the results,
        // while -1 clears the list and sends no id.
        if (lastGroupId <= 0) {
            groups.clear();
            adapter.notifyDataSetChanged();
        } else {
            params.put("id", lastGroupId);
        }
        String url = ApiRequestParams.apiUrl("/group/catalog/tag");
        params.put("tag", tag);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                JSONObject dataObj = JsonUtils.parseObject(responseBody);
                JSONArray groupsArray = JsonUtils.getArray(dataObj, "groups");
                //noinspection ConstantConditions
                int length = JsonUtils.length(groupsArray);
                for (int i = 0; i < length; i++) {
                    JSONObject groupObj = JsonUtils.getObject(groupsArray, i);
                    Group group = new Group(groupObj);
                    groups.add(group);
                }
                adapter.notifyDataSetChanged();
                XListUtils.finishLoad(listView, length);
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
                // A failed page keeps the groups already shown.
                XListUtils.onLoadFailed(listView);
            }
        });
    }

    @Override
    public void onLoadMore() {
        int groupCount = groups.size();
        // With no groups loaded there is no cursor, so the list is told there is nothing more.
        if (groupCount > 0) {
            Group group = groups.get(groupCount - 1);
            loadGroups(group.getId());
        } else {
            XListUtils.noMoreData(listView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning screen only redraws the current rows from data already in memory; nothing
        // is fetched again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.onRefreshStarted(listView);
        loadGroups(-1);
    }
}
