/*
 * Lists one group's join requests in a paged pull-to-refresh list, with accept and delete buttons
 * in each row. The group id comes from the INTENT_GROUP_ID extra, while the static group field,
 * when set, holds the group whose applicant and member counts are kept in step after each review.
 * loadRequests fills the shared requests list and swaps between the list and an empty layout.
 * reviewRequest posts a review and then updates that list and the counts in place. A successful
 * review with group set also sets RESULT_OK for the calling screen.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.GroupRequestAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.GMember;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小组的申请
 */
public class GroupRequestListActivity extends BaseActivity implements XListView.IXListViewListener, OnItemMoreListener {
    /**
     * Cleared in onDestroy once finishing; reviews adjust its counts only while it is non-null.
     */
    public static Group group;

    private XListView listView;
    private LinearLayout emptyLayout;
    private GroupRequestAdapter adapter;
    /**
     * Stays -1 unless the intent supplies an id; any value of 0 or below stops loadRequests from
     * sending anything.
     */
    private int groupId = -1;
    private List<GMember> requests = new ArrayList<>();

    private void reviewRequest(final GMember member, final boolean accept) {
        if (member == null) {
            return;
        }
        String action;
        int state;
        // Either review takes the request from the applicants; effect is how many members it
        // adds: 1 when accepting, none when deleting.
        int effect;
        // State 1 marks the request accepted; state 40 deletes it, the same value the member list
        // screen sends to remove a member.
        if (accept) {
            action = "接受";
            state = 1;
            effect = 1;
        } else {
            action = "删除";
            state = 40;
            effect = 0;
        }


        String url = ApiRequestParams.apiUrl("/group/member/review");
        HttpRequest.RequestParams params = ApiRequestParams.reviewStateParams(groupId, state, member.getUser().getUserid(), null);
        final int finalState = state;
        final String finalAction = action;
        final int finalEffect = effect;
        presenter.submit(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                if (JsonUtils.isSuccess(response)) {
                    // A deleted request leaves the list, while an accepted one stays with state 1
                    // set on both the member and its user.
                    if (finalState == 40) {
                        requests.remove(member);
                    } else {
                        member.setState(finalState);
                        member.getUser().setMember_state(finalState);
                    }
                    adapter.notifyDataSetChanged();
                    ToastUtils.show(activity, finalAction + "成功");
                    if (group != null) {
                        // Worked example: 5 applicants and 20 members become 4 and 21 after an
                        // accept, and 4 and 20 after a delete.
                        group.setCount_applicant(group.getCount_applicant() - 1);
                        group.setCount_member(group.getCount_member() + finalEffect);
                        setResult(RESULT_OK);
                    }
                } else {
                    ToastUtils.show(activity, finalAction + "失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                ToastUtils.show(activity, finalAction + "失败");
            }
        });
    }

    private void loadRequests(final int maxId) {
        // Without a positive group id nothing is cleared or requested.
        if (groupId <= 0) {
            return;
        }

        // A negative maxId starts over: the list is emptied before the request so a refresh does
        // not append to old rows.
        if (maxId < 0) {
            requests.clear();
            adapter.notifyDataSetChanged();
        }

        String url = ApiRequestParams.apiUrl("/group/members");
        // Same endpoint as the member list, with extra type and state values and maxId for paging.
        HttpRequest.RequestParams params = ApiRequestParams.gidTypeStateParams(groupId, 0, -2, maxId);
        presenter.get(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String response) {
                XListUtils.onLoadFailed(listView);
                // The empty layout replaces the list only when no request is held, so a failed
                // later page keeps the rows already shown.
                if (requests.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                JSONObject jsonObject = JsonUtils.parseObject(response);
                JSONArray arr = JsonUtils.getArray(jsonObject, "members");
                int size = JsonUtils.length(arr);
                for (int i = 0; i < size; i++) {
                    JSONObject item = JsonUtils.getObject(arr, i);
                    GMember request = new GMember(item);
                    requests.add(request);
                }
                adapter.notifyDataSetChanged();

                XListUtils.onLoadFinished(listView, size);

                // After a page is appended, the empty layout shows only if the whole list, not
                // just this page, is empty.
                if (requests.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_request_list;
    }

    @Override
    public void onItemMore(View view, int position) {
        int id = view.getId();
        // Only the accept and delete buttons act, and the position is used as the adapter index as
        // it stands.
        if (id == R.id.item_tv_add) {
            reviewRequest(adapter.getItem(position), true);
        } else if (id == R.id.item_tv_delete) {
            reviewRequest(adapter.getItem(position), false);
        }

    }

    @Override
    public void onLoadMore() {
        int size = requests.size();
        if (size > 0) {
            // The last request's id is the maxId for the next page; an empty list sends nothing.
            loadRequests(requests.get(size - 1).getId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) group = null;
    }

    @Override
    public void onRefresh() {
        // Marks the list as refreshing, then reloads from the start.
        XListUtils.onRefreshStart(listView);
        loadRequests(-1);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        DuTitleNormal.create(this, null).applyDefaultBackground().setTitleText("新的成员");

        listView = (XListView) findViewById(R.id.xlv_request_list);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);

        adapter = new GroupRequestAdapter(this, requests);
        // With no extra the id keeps -1, so no load runs.
        groupId = getIntent().getIntExtra("INTENT_GROUP_ID", groupId);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        // Attaches the adapter and starts the first full load with -1.
        loadRequests(-1);
    }

    @Override
    protected void initData() {
        XListUtils.setup(listView, this);
        adapter.setListener(this);
    }

}
