/*
 * Shows, page by page, the members of a group that the list request returns with type 0 and state
 * 2. From here a manager can lift a member's ban or open another screen to add banned members.
 * loadMembers uses -1 to mean start over and otherwise uses a member id as the cursor for the next
 * page, appending to the list the adapter shows. cancelBan acts only on members whose state is 2.
 * On success it removes the row and lowers the ban count on the static group. The caller must set
 * that static group before opening this screen; it is handed to
 * GroupMemberManageActivity.currentGroup before the add screen opens, and cleared when this screen
 * finishes.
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

/**
 * 禁言 设置
 */
public class GroupForbiddenActivity extends BaseActivity implements XListView.IXListViewListener, TitleClickListener {

    /**
     * Read from the intent with -1 as the default; loadMembers refuses any value of zero or below.
     */
    private int groupId;
    private DuTitleNormal titleBar;
    private XListView listView;
    private LinearLayout emptyView;
    private GroupMemberDeletableAdapter memberAdapter;
    /**
     * The same list is handed to the adapter, so changes made here show once notifyDataSetChanged
     * runs.
     */
    private List<GMember> members = new ArrayList<>();
    // 打开添加禁言成员页面的请求码
    private final int requestCode = 8191;

    /**
     * 加载 列表
     */
    private void loadMembers(int lastMemberTypeId) {
        // With no usable group id, the list's loading state is ended and the empty view shown,
        // without any request.
        if (groupId <= 0) {
            XListUtils.onLoadFailed(listView);
            updateEmptyView();
            return;
        }
        // A negative cursor means a fresh load, so old rows are dropped before the request rather
        // than when the reply arrives.
        if (lastMemberTypeId < 0) {
            members.clear();
            memberAdapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/group/members");
        // Asks for type 0 and state 2, passing lastMemberTypeId as the page cursor.
        HttpRequest.RequestParams params = ApiRequestParams.gidTypeStateParams(groupId, 0, 2, lastMemberTypeId);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                JSONObject dataObj = JsonUtils.parseObject(responseBody);
                JSONArray memberArray = JsonUtils.getArray(dataObj, "members");
                int length = JsonUtils.length(memberArray);
                for (int i = 0; i < length; i++) {
                    JSONObject memberObj = JsonUtils.getObject(memberArray, i);
                    GMember member = new GMember(memberObj);
                    members.add(member);
                }
                memberAdapter.notifyDataSetChanged();
                XListUtils.finishLoad(listView, length);
                updateEmptyView();
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
                // On failure the rows already loaded stay, and the empty view is not recomputed.
                XListUtils.onLoadFailed(listView);
            }
        });
    }

    /**
     * 更新 空视图
     */
    private void updateEmptyView() {
        if (members.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 移除
     */
    protected void cancelBan(final GMember member) {
        if (member == null) {
            return;
        }
        int user_type = member.getState();
        // Only members in state 2 can be unbanned here; others return without a request, matching
        // the red button the adapter draws for state 2.
        if (user_type != 2) {
            return;
        }
        String url = ApiRequestParams.apiUrl("/group/member/review");
        // Sends state 1 for this user in this group; the request does not check that getUser() is
        // non-null.
        HttpRequest.RequestParams params = ApiRequestParams.reviewStateParams(groupId, 1, member.getUser().getUserid(), null);
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                if (JsonUtils.isSuccess(responseBody)) {
                    // The member's type and its user's member type are both set to 1 locally, so
                    // other screens holding the same objects see the change.
                    member.setType(1);
                    member.getUser().setMember_type(1);
                    memberAdapter.removeItem(member);
                    memberAdapter.notifyDataSetChanged();
                    updateEmptyView();
                    ToastUtils.show(activity, "删除禁言成功");
                    // The ban count and RESULT_OK are only updated when a static group was
                    // supplied.
                    if (group != null) {
                        group.setCount_ban(group.getCount_ban() - 1);
                        setResult(RESULT_OK);
                    }
                } else {
                    ToastUtils.show(activity, "删除禁言失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
                ToastUtils.show(activity, "删除禁言失败");
            }
        });
    }

    @Override
    public void onLoadMore() {
        if (members.size() > 0) {
            // The id of the last loaded member is the cursor for the next page; an empty list
            // means there is nothing to page from.
            int lastMember = members.get(members.size() - 1).getId();
            loadMembers(lastMember);
        } else {
            XListUtils.noMoreData(listView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, so any return from the add screen, even a cancel,
        // reloads from the start and marks the result OK.
        if (requestCode == this.requestCode) {
            loadMembers(-1);
            setResult(RESULT_OK);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_forbidden;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleNormal.create(this, this).applyDefaultBackground()
                .setRightestText("添加")
                .setTitleText("设置禁言");
        listView = (XListView) findViewById(R.id.xlv_members);
        emptyView = (LinearLayout) findViewById(R.id.ll_member_empty);
        memberAdapter = new GroupMemberDeletableAdapter(this, members, new GMember.Useful() {
            @Override
            public void howToUse(GMember member, TextView button, View... views) {
                // State 2 rows get a red action button and all others grey, so the button colour
                // shows which rows cancelBan will act on.
                if (member != null && member.getState() == 2) {
                    button.setBackgroundResource(R.color.red_r230);
                } else {
                    button.setBackgroundResource(R.color.grey_rgb130);
                }
            }
        });

        Intent intent = getIntent();
        groupId = intent.getIntExtra("INTENT_GROUP_ID", -1);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(memberAdapter);
        loadMembers(-1);
    }

    @Override
    protected void initData() {
        XListUtils.setup(listView, this);
        memberAdapter.setActionListener(new OnItemMoreListener() {
            @Override
            public void onItemMore(View v, int position) {
                GMember member = memberAdapter.getItem(position);
                cancelBan(member);
            }
        });
        // Tapping the empty view opens the add screen, the same as the title's right button.
        findViewById(R.id.ll_member_empty).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_member_empty:
                openAddMember();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.onRefreshStarted(listView);
        loadMembers(-1);
    }

    /**
     * 添加禁言成员
     */
    private void openAddMember() {
        // The add screen reads the group from GroupMemberManageActivity.currentGroup, so it is
        // copied there before starting.
        GroupMemberManageActivity.currentGroup = group;
        Intent intent = new Intent(activity, GroupMemberManage2Activity.class);
        intent.putExtra("INTENT_GROUP_ID", groupId);
        intent.putExtra("INTENT_OPERA_INT", 1);
        startActivityForResult(intent, this.requestCode);
    }

    @Override
    public void onDuTitleClicked(View v) {
        openAddMember();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static group is cleared only when finishing, so a recreated instance keeps it.
        if (isFinishing()) group = null;
    }

    public static Group group;
}
