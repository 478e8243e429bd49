/*
 * Paged list of an event's users, either sign-ups or payers, chosen by the INTENT_INT_SIGN0_PAY1
 * extra. loadUsers sends the event id, a last-seen user id as a cursor and a status filter. A
 * cursor of zero or less starts over by emptying the list, and each reply's users are appended.
 * Refresh reloads from the start, while load-more passes the id of the last user shown.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;

import com.weltario.components.xlist.XListView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.EventUserAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.EventUserSignedOrPaid;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 活动 - 报名、付款成员列表
 */

public class SignedOrPaidUsersActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * -1 stays in place when the intent lacks the matching extra.
     */
    private int eventId = -1;
    private int signType = -1;

    private DuTitleNormal titleBar;
    private XListView listView;
    private EventUserAdapter userAdapter;
    private List<EventUserSignedOrPaid> userList = new ArrayList<>();

    private void loadUsers(final int lastId) {
        // A non-positive cursor marks a first page, so existing rows are dropped before the
        // request goes out.
        if (lastId <= 0) {
            userList.clear();
            userAdapter.notifyDataSetChanged();
        }

        // 报名列表查询状态 0、1、2，付款列表查询状态 3
        int[] states = null;
        // Any signType other than 0 or 1 leaves states null, and the title stays the generic one.
        if (signType == 0) {
            states = new int[]{0, 1, 2};
        } else if (signType == 1) {
            states = new int[]{3};
        }

        presenter.request(activity, ApiRequestParams.buildUrl("/event/sign/users"), ApiRequestParams.vidStatesUserParams(eventId, lastId, null, states), new EmptyCallback() {

            @Override
            public void onFailure(int code, String rs) {
                XListUtils.onLoadFailed(listView);
            }

            @Override
            public void onSuccess(int code, String rs) {
                JSONArray array = JsonUtils.getJsonArray(JsonUtils.parseObject(rs), "event_sign_users");
                final int itemCount = JsonUtils.getLength(array);
                // Given the number of rows that arrived, so the list can end its loading state.
                XListUtils.onLoadFinished(listView, itemCount);

                for (int i = 0; i < itemCount; i++) {
                    EventUserSignedOrPaid user = new EventUserSignedOrPaid(JsonUtils.getJsonObjectAt(array, i));
                    userList.add(user);
                }
                userAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onLoadMore() {
        // Reads the last row of userList through the adapter; a null result skips the request.
        EventUserSignedOrPaid lastUser = userAdapter.getItem(userList.size() - 1);
        if (lastUser != null) {
            loadUsers(lastUser.getId());
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.prepareRefresh(listView);
        loadUsers(-1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event_signed_paid;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleNormal.create(activity, null).applyDefaultBackground();

        Intent intent = getIntent();
        eventId = intent.getIntExtra("INTENT_INT_EVENT_ID", eventId);
        signType = intent.getIntExtra("INTENT_INT_SIGN0_PAY1", signType);

        String title = "列表";
        if (signType == 0) {
            title = "报名成员列表";
        } else if (signType == 1) {
            title = "付款成员列表";
        }
        titleBar.setTitleText(title);

        listView = (XListView) findViewById(R.id.xlv_users);
        userAdapter = new EventUserAdapter(activity, userList, signType);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(userAdapter);
        // Loads the first page as soon as the adapter is attached.
        loadUsers(-1);
    }

    @Override
    protected void initData() {
        // Registers this activity for the list's refresh and load-more callbacks.
        XListUtils.init(listView, this);
    }
}
