/*
 * Uses the inherited member list, adapter and groupId to search a group's members by a keyword
 * typed into the title bar's search field. A changed keyword or a refresh clears the list and
 * loads from the start. Scrolling to the end loads the next page, using the last shown member's id
 * as the cursor. Results are appended to the inherited members list, and each load ends the list's
 * loading state on every exit path.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.weltario.components.xlist.XListUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.GMember;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleSearchable;

import org.json.JSONArray;

public class GroupMemberManage2Activity extends GroupMemberManageActivity implements
        DuTitleSearchable.SearchListener {
    private String keyword = null;
    private DuTitleSearchable searchTitle;

    /**
     * An id below 0 means start over, so the list is cleared before the request; otherwise results
     * are appended after the given cursor id. An empty keyword sends nothing and only stops the
     * loading indicator.
     */
    private void loadMembers2(final int id) {
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.show(activity, "关键字不能为空");
            XListUtils.stopLoad(listView);
            return;
        }

        if (id < 0) {
            members.clear();
            adapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/group/member/search");
        HttpRequest.RequestParams params = ApiRequestParams.gidKeyParams(groupId, keyword, id);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String message) {
                XListUtils.stopLoad(listView);
            }

            @Override
            public void onSuccess(int code, String body) {
                JSONArray array = JsonUtils.getJSONArray(JsonUtils.parseObject(body), "members");
                // The number returned goes to finishLoad, which ends the load based on how many
                // members this page held.
                int count = JsonUtils.length(array);
                for (int i = 0; i < count; i++) {
                    members.add(new GMember(JsonUtils.getJSONObject(array, i)));
                }
                adapter.notifyDataSetChanged();
                XListUtils.finishLoad(listView, count);
            }
        });
    }

    @Override
    public void onSearchCleared() {
        members.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchTextChanged(CharSequence s) {
        String text = s.toString();
        // Repeating the same text sends nothing; any change restarts from the first page.
        if (!text.equals(keyword)) {
            keyword = text;
            loadMembers2(-1);
        }
    }

    @Override
    public boolean onSearchInterceptClick(View view) {
        return false;
    }

    @Override
    public void onLoadMore() {
        // The cursor is the id of the last loaded member; e.g. if it has id 20, the next request
        // passes 20. With no members there is nothing to page from, so the load just stops.
        if (members.size() > 0) {
            loadMembers2(members.get(members.size() - 1).getId());
        } else {
            XListUtils.stopLoad(listView);
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.prepareRefresh(listView);
        loadMembers2(-1);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        super.initBasic(savedInstanceState);
        // The parent's views are bound first. The search title then reports back to this activity
        // through its SearchListener methods.
        searchTitle = DuTitleSearchable.create(this, this)
                .applyDefaultBackground()
                .setNotifyOnTextChange(false);
    }

    @Override
    protected void initListener() {
        // No request is made at setup; the list stays empty until a keyword arrives.
        listView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        XListUtils.setup(listView, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_member_manage2;
    }
}
