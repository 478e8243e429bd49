/*
 * Lists the events the user signed up for, paged by a cursor instead of a page number. loadSigns
 * sends the id of the last loaded sign, or -1 for a fresh load that clears the list first, and
 * appends the returned event_signs. Tapping a row opens the detail view for the event inside that
 * sign.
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
import com.weltario.miaomubao.activity.EventDetailActivity;
import com.weltario.miaomubao.adapter.EventSignsAdapter;
import com.weltario.miaomubao.beans.EventSigns;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyJoinedEventFragment extends BaseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    private final int requestCode = 1;

    private XListView listView;
    private EventSignsAdapter adapter;
    private List<EventSigns> signs = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_event;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        listView = (XListView) findViewById(R.id.xlv_event_lives);
        adapter = new EventSignsAdapter(activity, signs);
    }

    @Override
    protected void initData() {
        listView.setAdapter(adapter);
        loadSigns(-1);
    }

    @Override
    protected void initListener() {
        listView.setOnItemClickListener(this);
        XListUtils.init(listView, this);
    }

    @Override
    public void onLoadMore() {
        // The cursor is the id of the last row shown; when there is no last item, nothing is
        // requested.
        EventSigns item = adapter.getItem(adapter.getCount() - 1);
        if (item != null) {
            loadSigns(item.getId());
        }
    }

    private void loadSigns(int lastId) {

        // Any id of zero or less marks a fresh load, so the list is cleared before the request
        // goes out.
        if (lastId <= 0) {
            signs.clear();
            adapter.notifyDataSetChanged();
        }

        String url = ApiRequestParams.apiUrl("/user/event/signs");
        // idOptionalParams receives the raw value, including -1.
        HttpRequest.RequestParams params = ApiRequestParams.idOptionalParams(lastId);

        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {

                // A reply that arrives after the fragment has left its activity is dropped.
                if (activity == null) return;

                JSONObject json = JsonUtils.parseJSONObject(content);
                if (json == null) return;
                JSONObject data;
                JSONArray array = JsonUtils.getJSONArray(json, "event_signs");
                int length = JsonUtils.length(array);
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        data = JsonUtils.getJSONObjectAt(array, i);
                        EventSigns events = new EventSigns(data);
                        MyJoinedEventFragment.this.signs.add(events);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Reports the number of new rows so XListUtils can finish the footer, including
                // when it is zero.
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
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode) {
                // An OK result under requestCode reloads from scratch.
                loadSigns(-1);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the list header takes the first position
        EventSigns item = adapter.getItem(position - 1);
        if (item != null) {
            Intent intent = new Intent(activity, EventDetailActivity.class);
            // Passes the event nested in the sign, not the sign itself.
            intent.putExtra("EVENT_INFO", item.getEvent());
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        // Resets the footer state, then reloads from scratch.
        XListUtils.onReload(listView);
        loadSigns(-1);
    }
}
