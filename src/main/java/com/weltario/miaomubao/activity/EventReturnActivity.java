/*
 * Shows an event's messages in a RecyclerView with pull-to-refresh. initBasic reads the event id
 * from the intent and builds the adapter over the shared list. initListener attaches the adapter
 * and loads the first page, and each swipe loads again. Every successful load appends the returned
 * messages, re-sorts the list and scrolls to its end; a failure only stops the spinner.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.EventReturnAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.EventMsg;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventReturnActivity extends BaseActivity {

    private DuTitleNormal titleBar;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private EventReturnAdapter adapter;

    private XUser currentUser = new XUser();
    /**
     * Stays -1 when the intent has no id, and any value of 0 or less makes loadMessages stop at
     * once.
     */
    private int eventId = -1;

    private final List<EventMsg> messages = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event_return;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {

        Intent intent = getIntent();
        eventId = intent.getIntExtra("INTENT_INT_EVENT_ID", eventId);

        titleBar = DuTitleNormal.create(activity, null).applyDefaultBackground().setTitleText("现场回顾");
        recyclerView = findViewById(R.id.rv_session_list);
        refreshLayout = findViewById(R.id.srl_refresh);

        SharedPrefsUtil.loadObject(activity, currentUser);
        // The adapter is built only once and holds the messages list, which later loads fill in
        // place.
        if (adapter == null) {
            adapter = new EventReturnAdapter(activity, messages, currentUser.getUserid());
        }
        layoutManager = new LinearLayoutManager(activity);
    }

    @Override
    protected void initData() {

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMessages();
            }
        });
    }

    @Override
    protected void initListener() {

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadMessages();
    }

    private void loadMessages() {

        // Without a usable id, the spinner is stopped so that a swipe does not leave it running.
        if (eventId <= 0) {
            refreshLayout.setRefreshing(false);
            return;
        }
        String url = ApiRequestParams.apiUrl("/event/messages");

        int minId = -1;
        int size = messages.size();
        // The last message's id is sent as the boundary, or -1 for an empty list. The same
        // /event/messages endpoint is used in both cases.
        if (size > 0) minId = messages.get(size - 1).getId();

        httpClient.get(activity, url, ApiRequestParams.vidOptionalIdParams(eventId, minId),
                new EmptyCallback() {

                    @Override
                    public void onSuccess(int statusCode, String resultData) {

                        // The spinner is stopped first, on success as on failure, even when no
                        // messages come back.
                        refreshLayout.setRefreshing(false);
                        JSONObject result = JsonUtils.parseObject(resultData);
                        JSONArray eventMsgs = JsonUtils.getArray(result, "event_msgs");
                        int length = JsonUtils.length(eventMsgs);
                        if (length > 0) {

                            EventMsg msg;
                            for (int i = 0; i < length; i++) {

                                msg = new EventMsg(JsonUtils.getObjectAt(eventMsgs, i));
                                messages.add(msg);
                            }
                            // New messages are appended and the whole list is sorted with
                            // EventMsg's ordering before the adapter redraws.
                            Collections.sort(messages);
                            adapter.notifyDataSetChanged();
                            recyclerView.smoothScrollToPosition(messages.size());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String resultData) {

                        refreshLayout.setRefreshing(false);
                    }
                });
    }
}
