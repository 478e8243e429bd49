/*
 * Shows a group's members of type 52 in a paged, pull-to-refresh list and lets the user remove
 * members from that type, which sets them back to type 1. Adding is handed to
 * GroupMemberManage2Activity, which is opened from the title bar or the empty view. When that
 * activity returns, the list reloads from the start and RESULT_OK is set. The group object is
 * shared through the static currentGroup field: the launcher fills it, removals update its
 * administrator count, and onDestroy clears it when finishing. Loads use the last loaded member's
 * id as a cursor, with -1 meaning start over.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class GroupAddManagerActivity extends BaseActivity implements TitleClickListener, XListView.IXListViewListener {
    /**
     * Set by the caller before launch and read by openMemberManage and removeAdmin. It is nulled
     * only when the activity is finishing, so a recreated instance keeps it.
     */
    public static Group currentGroup;
    private DuTitleNormal titleBar;
    /**
     * onActivityResult matches this code to reload whenever the member management screen returns,
     * whatever its result code.
     */
    private final int requestCode = 8171;
    private int groupId;
    private XListView listView;
    private LinearLayout emptyView;
    private GroupMemberDeletableAdapter adapter;
    private List<GMember> members = new ArrayList<>();

    /**
     * Passes the shared group on through GroupMemberManageActivity's static field, then opens
     * GroupMemberManage2Activity with operation 0 and this group's id.
     */
    private void openMemberManage() {
        GroupMemberManageActivity.currentGroup = currentGroup;
        Intent intent = new Intent(activity, GroupMemberManage2Activity.class);
        intent.putExtra("INTENT_GROUP_ID", groupId);
        intent.putExtra("INTENT_OPERA_INT", 0);
        startActivityForResult(intent, requestCode);
    }

    /**
     * A last_id below 0 clears the list and fetches from the start; any other value appends the
     * next page after that member. For example, if the last loaded member has id 30, onLoadMore
     * calls loadMembers(30) and the returned rows are added after it. A groupId of 0 or less makes
     * no request; it only stops the indicator and shows the empty view.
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
        // Requests members of type 52 with state -1. Type 52 is the same value removeAdmin
        // requires before acting.
        HttpRequest.RequestParams params = ApiRequestParams.gidTypeStateParams(groupId, 52, -1, last_id);
        httpClient.get(activity, api, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {
                XListUtils.stopLoad(listView);
                refreshEmptyState();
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
                // size is the number of rows in this response only, not the total in the list.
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
     * Ignores null and any member not of type 52. On a body that JsonUtils.isSuccess accepts, it
     * marks the member type 1 locally, drops it from the adapter and rechecks the empty view. The
     * administrator count drops by one and RESULT_OK is set only when currentGroup is not null.
     */
    protected void removeAdmin(final GMember member) {
        if (member == null) {
            return;
        }
        if (member.getType() != 52) {
            return;
        }
        String api = "/group/member/type/update";
        api = ApiRequestParams.apiUrl(api);
        HttpRequest.RequestParams params = ApiRequestParams.gidTypeUserParams(groupId, 1, member.getUser().getUserid());
        httpClient.post(activity, api, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtils.showToast(activity, "删除管理员失败");
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (JsonUtils.isSuccess(responseString)) {
                    member.setType(1);
                    member.getUser().setMember_type(1);
                    adapter.removeItem(member);
                    adapter.notifyDataSetChanged();
                    refreshEmptyState();
                    ToastUtils.showToast(activity, "删除管理员成功");
                    if (currentGroup != null) {
                        currentGroup.setCount_administrator(currentGroup.getCount_administrator() - 1);
                        setResult(RESULT_OK);
                    }
                } else {
                    ToastUtils.showToast(activity, "删除管理员失败");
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
            case R.id.ll_admin_empty:
                openMemberManage();
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing only when finishing keeps the static group across a recreation that does not
        // end the activity.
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
                .setTitleText("设置管理员");

        listView = (XListView) findViewById(R.id.xlv_admin);
        emptyView = findViewById(R.id.ll_admin_empty);
        // Each row's status view gets the red background for type 52 members and grey for null or
        // any other type.
        adapter = new GroupMemberDeletableAdapter(this, members,
                new GMember.Useful() {
                    @Override
                    public void howToUse(GMember model, TextView statusView, View... others) {
                        if (model == null ||
                                model.getType() != 52) {
                            statusView.setBackgroundResource(R.color.grey_rgb130);
                            return;
                        } else {
                            statusView.setBackgroundResource(R.color.red_r230);
                            return;
                        }
                    }
                });
        // Without the extra, groupId is -1 and loadMembers makes no request.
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
                // Removes the tapped row's member; removeAdmin itself filters out null and non-52
                // members.
                removeAdmin(adapter.getItem(position));
            }
        });

        findViewById(R.id.ll_admin_empty).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_add_manage;
    }
}
