/*
 * Lists the events the user created, page by page, in a pull-to-refresh XListView. loadEvents
 * posts the page counter together with the filter fields and appends the returned events; loading
 * page 1 clears the list first. Tapping an event opens the detail view for states 1 and 5 and
 * SendEventActivity otherwise, and an OK result from the latter reloads from page 1.
 */
package com.weltario.miaomubao.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.MyEventDetailActivity;
import com.weltario.miaomubao.activity.SendEventActivity;
import com.weltario.miaomubao.adapter.MyCreateEventAdapter;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCreatedEventFragment extends BaseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    private final int requestCode = 1;

    private XListView listView;
    private MyCreateEventAdapter adapter;

    private List<Events> events = new ArrayList<>();

    private boolean loading = false;
    /**
     * Sent as the page size as it stands; the filters below start as null or -1 and are passed
     * through unchanged.
     */
    private int pageSize = 1;
    private int page = 1;

    private String category, region, keyword, sortOrder;
    private int typeId = -1, stateFilter = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_event;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        listView = (XListView) findViewById(R.id.xlv_event_lives);
        adapter = new MyCreateEventAdapter(activity, events);
    }

    @Override
    protected void initData() {
        listView.setAdapter(adapter);
        page = 1;
        loadEvents();
    }

    @Override
    protected void initListener() {
        listView.setOnItemClickListener(this);
        XListUtils.init(listView, this);
    }

    @Override
    public void onLoadMore() {
        loadEvents();
    }

    /**
     * The page is used and then incremented. A refresh sets it to 1, requests page 1 and leaves 2,
     * so the next onLoadMore asks for page 2. The counter moves before the reply arrives.
     */
    private void loadEvents() {

        if (page <= 1) {
            events.clear();
            adapter.notifyDataSetChanged();
        }

        String url = ApiRequestParams.apiUrl("/user/events");
        HttpRequest.RequestParams params =
                ApiRequestParams.eventSearchParams(keyword, pageSize, page++, typeId, category, region, sortOrder, stateFilter);

        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {

                // A reply that arrives after the fragment has left its activity is dropped.
                if (activity == null) return;

                JSONObject json = JsonUtils.parseJSONObject(content);
                if (json == null) return;
                JSONObject data;
                JSONArray array = JsonUtils.getJSONArray(json, "events");
                int length = JsonUtils.length(array);
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        data = JsonUtils.getJSONObjectAt(array, i);
                        Events events = new Events(data);
                        MyCreatedEventFragment.this.events.add(events);
                    }
                    adapter.notifyDataSetChanged();
                }
                // The count of new rows tells XListUtils how to finish the footer, including when
                // it is zero.
                XListUtils.onLoadComplete(listView, length);
            }

            @Override
            public void onFailure(int statusCode, String content) {
                XListUtils.onLoadFailed(listView);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK return from SendEventActivity, the one screen here started for a result,
        // triggers a reload from page 1.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode) {
                page = 1;
                loadEvents();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the list header takes the first position
        Events item = adapter.getItem(position - 1);
        if (item != null) {
            int eventState = item.getState();
            // States 1 and 5 open the detail view with no result expected; other states open
            // SendEventActivity with the event and wait for its result.
            if (eventState == 1 || eventState == 5) {
                Intent intent = new Intent(activity, MyEventDetailActivity.class);
                intent.putExtra("EVENT_INFO", item);
                startActivity(intent);
            } else {
                Intent intent = new Intent(activity, SendEventActivity.class);
                intent.putExtra("INTENT_EVENT_ID", item);
                startActivityForResult(intent, requestCode);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Resets the footer state before loading page 1 again.
        XListUtils.onReload(listView);
        page = 1;
        loadEvents();
    }
}
