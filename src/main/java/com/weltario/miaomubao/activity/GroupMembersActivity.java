/*
 * Shows one group's members in a paged pull-to-refresh list, where the viewer can follow, unfollow
 * or remove a member, open a member's home screen, or open a member search for the group. The
 * members list is shared with the adapter, so each change to it is followed by
 * notifyDataSetChanged. loadMembers fetches one page and appends it, clearing first when given a
 * negative id. Refresh, the GROUP_USER_LIST event and first setup pass -1, while load-more passes
 * the id of the last loaded member. Follow and delete taps come back from the adapter through the
 * two listener callbacks wired in initData.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.GroupMemberAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.GMember;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小组成员界面
 */
public class GroupMembersActivity extends BaseActivity implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener, GroupMemberAdapter.FollowListener, GroupMemberAdapter.DeleteListener {
    private final int startPage = 1;
    /**
     * Backing list handed to the adapter in initBasic; it is never reassigned, only cleared,
     * appended to or trimmed, so the adapter always sees the same list.
     */
    private List<GMember> members = new ArrayList<>();
    private GroupMemberAdapter adapter;
    private XListView listView;
    private int memberCount = 0;
    /**
     * Read from the GROUP_ID extra, 0 when absent; sent with the member list and removal requests
     * and passed on to the search screen.
     */
    private int groupId = 0;

    /**
     * 移除成员
     */
    private void removeMember(final String userId, final int position) {
        String url = ApiRequestParams.apiUrl("/group/member/review");
        // Review state 40 removes the member, the same value the request list screen sends to
        // delete an applicant.
        HttpRequest.RequestParams params = ApiRequestParams.reviewStateParams(groupId, 40, userId, null);
        presenter.submit(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                if (JsonUtils.isSuccess(response)) {
                    // The list may have changed before the reply arrived, so the row is found by
                    // user id.
                    for (int i = members.size() - 1; i >= 0; i--) {
                        XUser u = members.get(i).getUser();
                        if (u != null && userId != null && userId.equals(String.valueOf(u.getUserid()))) {
                            members.remove(i);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    ToastUtils.show(GroupMembersActivity.this.activity, "移除" + "成功");
                } else {
                    ToastUtils.show(GroupMembersActivity.this.activity, "移除" + "失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                ToastUtils.show(GroupMembersActivity.this.activity, "移除" + "失败");
            }
        });
    }

    /**
     * Fetches one page of members after maxId and appends it. A negative maxId means a fresh load:
     * the list is emptied and the adapter told at once, so old rows go before the reply arrives.
     */
    private void loadMembers(final int maxId) {
        if (maxId < 0) {
            members.clear();
            adapter.notifyDataSetChanged();
        }

        String url = ApiRequestParams.apiUrl("/group/members");
        HttpRequest.RequestParams params = ApiRequestParams.gidOptionalIdParams(groupId, maxId);
        presenter.get(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String response) {
                finishListLoading();
                // After a failure the loading indicators stop and load-more stays off until a
                // refresh or the GROUP_USER_LIST event turns it back on.
                listView.setPullLoadEnable(false);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                // Replies are dropped when activity is null or the body does not parse, leaving
                // the list as it was.
                if (activity == null) {
                    return;
                }

                JSONObject object = JsonUtils.parseObject(response);
                if (object == null) {
                    return;
                }

                JSONArray arr = JsonUtils.getArray(object, "members");
                int size = JsonUtils.length(arr);
                for (int i = 0; i < size; i++) {
                    JSONObject item = JsonUtils.getObject(arr, i);
                    GMember member = new GMember(item);
                    members.add(member);
                }
                adapter.notifyDataSetChanged();

                XListUtils.onLoadFinished(listView, size);
            }
        });
    }

    private void finishListLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(ToastUtils.getCurrentTime());
    }

    @Override
    protected void onSettingClick(View v) {
        super.onSettingClick(v);
        // Only the first setting icon, shown as a search box, opens the member search; the group
        // id travels under INTENT_GROUP_ID, the key the request list screen also reads.
        if (v.getId() == R.id.iv_setting1) {
            Intent i = new Intent();
            i.setClass(GroupMembersActivity.this, GroupMemberSearchActivity.class);
            i.putExtra("INTENT_GROUP_ID", groupId);
            startActivity(i);

        }
    }

    @Override
    public void onFollow(final XUser user, final int state) {
        HttpRequest.RequestParams params = ApiRequestParams.followedUserParams(user.getUserid());
        String url;
        // state is the user's current follow state: 0 sends a follow request, any other value an
        // unfollow.
        if (state == 0) {
            url = ApiRequestParams.apiUrl("/discover/followed/create");
        } else {
            url = ApiRequestParams.apiUrl("/discover/followed/delete");
        }

        presenter.submit(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                if (activity == null) {
                    return;
                }

                JSONObject jsonObject = JsonUtils.parseObject(response);
                if (jsonObject == null) {
                    return;
                }

                String msg = JsonUtils.getString(jsonObject, "message");
                // Only a message of exactly OK counts as success; any other reply, and any failed
                // request, leaves the follow state and the row unchanged with no toast.
                if (!"OK".equals(msg)) {
                    return;
                }

                // The stored state is flipped locally so the row redraws without a reload, e.g. 0
                // becomes 1 after following.
                if (state == 0) {
                    ToastUtils.show(activity, "关注成功");
                    user.setFollow_state(1);
                } else {
                    ToastUtils.show(activity, "取消关注成功");
                    user.setFollow_state(0);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    @Override
    public void onDelete(String userId, int position) {
        removeMember(userId, position);
    }

    @Override
    public void onLoadMore() {
        // Pages by id: the last member's id becomes maxId for the next page. With no members
        // loaded no request is sent, since there is no id to page from.
        int size = members.size();
        if (size > 0) {
            loadMembers(members.get(size - 1).getId());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter index is the list position minus one, so the row at list position 1 reads
        // adapter item 0; a null item or user opens nothing.
        GMember member = adapter.getItem(position - 1);
        if (member != null) {
            XUser user = member.getUser();
            if (user != null) {
                Intent i = new Intent(activity, OtherUserHomeActivity.class);
                i.putExtra("USER_INFO", user);
                startActivity(i);
            }
        }
    }

    @Override
    public void onReceiveEvent(EventMessage message) {
        super.onReceiveEvent(message);
        if (message.code.equals("GROUP_USER_LIST")) {
            loadMembers(-1);
            listView.setPullLoadEnable(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_members;
    }

    @Override
    public void onRefresh() {
        // Reloads from the start and re-enables load-more, which a failed load may have switched
        // off.
        loadMembers(-1);
        listView.setPullLoadEnable(true);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setEventBusEnabled(true);
        setTitle("小组成员");
        setSetting1("", R.drawable.icon_searchbox);

        memberCount = getIntent().getIntExtra("MEMBER_COUNT", memberCount);
        groupId = getIntent().getIntExtra("GROUP_ID", 0);

        listView = (XListView) findViewById(R.id.xlv_group_member);

        adapter = new GroupMemberAdapter(activity, members);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        // Attaches the adapter and starts the first full load with -1.
        loadMembers(-1);
    }

    @Override
    protected void initData() {
        adapter.setFollowListener(this);
        adapter.setDeleteListener(this);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);
        // Pauses the shared imageLoader while the list scrolls or flings.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }

}
