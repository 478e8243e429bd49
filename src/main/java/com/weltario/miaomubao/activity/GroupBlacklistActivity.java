/*
 * Shows a group's members in state 41 as a paged, pull-to-refresh list and lets the user take each
 * one out of that state through the member review endpoint. Adding is done in
 * GroupMemberManage2Activity with operation 3, opened from the title bar or the empty view. When
 * it returns, the list reloads and RESULT_OK is set. Paging uses the last loaded member's id as a
 * cursor, with -1 meaning reload from the start. The static currentGroup is handed to
 * GroupMemberManageActivity and cleared when this activity finishes.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.GroupMemberDeletableAdapter;
import com.weltario.miaomubao.beans.GMember;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupBlacklistActivity extends BaseActivity implements TitleClickListener, XListView.IXListViewListener {
    public static Group currentGroup;
    private DuTitleNormal titleBar;
    /**
     * Any activity result carrying this code triggers a full reload in onActivityResult.
     */
    private final int requestCode = 521;
    private int groupId;
    private XListView listView;
    private LinearLayout emptyView;
    private GroupMemberDeletableAdapter adapter;
    private List<GMember> members = new ArrayList<>();

    private void openMemberManage() {
        GroupMemberManageActivity.currentGroup = currentGroup;
        Intent intent = new Intent(activity, GroupMemberManage2Activity.class);
        intent.putExtra("INTENT_GROUP_ID", groupId);
        intent.putExtra("INTENT_OPERA_INT", 3);
        startActivityForResult(intent, requestCode);
    }

    /**
     * A value below 0 clears the list and restarts; any other value appends the page after that
     * id. Without a positive groupId no request is made and the empty view is shown.
     */
    private void loadMembers(int last_id) {
        if (groupId <= 0) {
            XListUtils.stopLoad(listView);
            refreshEmptyState();
            return;
        }
        if (last_id < 0) {
            members.clear();
            adapter.notifyDataSetChanged();
        }
        String api = "/group/members";
        api = ApiRequestParams.apiUrl(api);
        // Asks for type 0 with state 41, the state removeFromBlacklist checks before acting.
        HttpRequest.RequestParams params = ApiRequestParams.gidTypeStateParams(groupId, 0,
                41, last_id);
        httpClient.get(activity, api, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {
                // On failure only the loading indicator stops. Unlike on success, the empty view
                // is not rechecked here.
                XListUtils.stopLoad(listView);
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                JSONObject json = JsonUtils.parseObject(responseString);
                JSONArray array = JsonUtils.getArray(json, "members");
                int size = JsonUtils.size(array);
                for (int i = 0; i < size; i++) {
                    JSONObject j = JsonUtils.getObjectAt(array, i);
                    GMember m = new GMember(j);
                    members.add(m);
                }
                adapter.notifyDataSetChanged();
                XListUtils.onLoaded(listView, size);
                refreshEmptyState();
            }
        });
    }

    private void refreshEmptyState() {
        if (members.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores null and members not in state 41, then posts a review with value 1 for that user. On
     * a body that JsonUtils.isSuccess accepts, it marks the member type 1 locally, drops it from
     * the adapter and rechecks the empty view. RESULT_OK is set whether or not currentGroup is
     * set.
     */
    protected void removeFromBlacklist(final GMember member) {
        if (member == null) {
            return;
        }
        if (member.getState() != 41) {
            return;
        }
        String api = "/group/member/review";
        api = ApiRequestParams.apiUrl(api);
        HttpRequest.RequestParams params = ApiRequestParams.reviewStateParams(groupId, 1, member.getUser().getUserid(), null);
        httpClient.post(activity, api, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtils.showToast(activity, "删除黑名单失败");
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (JsonUtils.isSuccess(responseString)) {
                    member.setType(1);
                    member.getUser().setMember_type(1);
                    adapter.removeItem(member);
                    adapter.notifyDataSetChanged();
                    refreshEmptyState();
                    ToastUtils.showToast(activity, "删除黑名单成功");
                    setResult(RESULT_OK);
                } else {
                    ToastUtils.showToast(activity, "删除黑名单失败");
                }
            }
        });
    }

    @Override
    public void onLoadMore() {
        if (members.size() > 0) {
            loadMembers(members.get(members.size() - 1).getId());
        } else {
            XListUtils.noMoreData(listView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            loadMembers(-1);
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_member_empty:
                openMemberManage();
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when finishing, so a recreated instance keeps the shared group.
        if (isFinishing()) currentGroup = null;
    }

    @Override
    public void onDuTitleClicked(View v) {
        openMemberManage();
    }

    @Override
    public void onRefresh() {
        XListUtils.onRefreshStart(listView);
        loadMembers(-1);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleNormal.create(this, this);
        titleBar
                .applyDefaultBackground()
                .setRightestText("添加")
                .setTitleText("设置黑名单");

        listView = findViewById(R.id.xlv_members);
        emptyView = findViewById(R.id.ll_member_empty);
        // No GMember.Useful callback is passed here, unlike the administrator list.
        adapter = new GroupMemberDeletableAdapter(this, members, null);
        groupId = getIntent().getIntExtra("INTENT_GROUP_ID", -1);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        loadMembers(-1);
    }

    @Override
    protected void initData() {
        XListUtils.init(listView, this);

        adapter.setActionListener(new OnItemMoreListener() {
            @Override
            public void onItemMore(View view, int position) {
                // Each row's action tries to remove that row's member; removeFromBlacklist filters
                // out null and other states.
                removeFromBlacklist(adapter.getItem(position));
            }
        });

        findViewById(R.id.ll_member_empty).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_blacklist;
    }
}
