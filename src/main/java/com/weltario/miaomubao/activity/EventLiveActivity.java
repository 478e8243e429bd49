/*
 * Shows a paged list of events from the /events endpoint and opens an event's detail screen when a
 * row is tapped. loadEvents does all fetching: it asks for the page the counter points at and
 * appends each successful response to the events list that the adapter draws from. Pull-to-refresh
 * resets the counter to the first page, so that request clears the old rows. Load-more requests
 * whatever page the counter has reached. A tapped event is passed to EventDetailActivity under the
 * EVENT_INFO extra.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.EventAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventLiveActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

    private DuTitleNormal title;
    private XListView listView;

    private EventAdapter adapter;

    /**
     * category, region, genre, dateFilter and keyword are never assigned in this class, so every
     * request sends them as null, along with sortType 1 and statusFilter -1.
     */
    private String category;
    private String region;
    private String genre;
    private String dateFilter;

    private final int initialPage = 1;

    private List<Events> events = new ArrayList<>();

    private String keyword = null;

    private int sortType = 1;

    private int statusFilter = -1;

    /**
     * Pages are 1-based, and page always holds the number the next request will ask for.
     */
    private int page = initialPage;

    /**
     * Page counter is post-incremented when the request is built, so it already points at the next
     * page before the response arrives; a failed request puts it back so that page is fetched again.
     */
    private void loadEvents() {
        // Only a first-page request (page 1 or below) empties the list first, so a refresh
        // replaces the rows while load-more appends to them.
        if (page <= initialPage) {
            events.clear();
            adapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/events");
        final int requestPage = page++;
        HttpRequest.RequestParams params = ApiRequestParams.createdUserSearchParams(category,
                sortType, requestPage, statusFilter, keyword, region, genre, dateFilter);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // The rollback happens only if no later request has moved the counter: a failed
                // page-2 request with page still at 3 resets it to 2, but if another load-more has
                // already pushed it to 4 it is left alone.
                if (page == requestPage + 1) page = requestPage;
                XListUtils.stopRefresh(listView);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                // Skips all work if the activity reference is gone by the time the response
                // arrives.
                if (activity == null) return;
                JSONObject object = JsonUtils.parseObject(response);
                // An unparseable body returns here, leaving the list and its loading state as they
                // were.
                if (object == null) return;
                JSONArray array = JsonUtils.getArray(object, "events");
                // A missing events array counts as length 0, which is still reported to onLoaded
                // below, while the adapter is redrawn only when rows were added.
                int length = JsonUtils.sizeOf(array);
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        object = JsonUtils.getObject(array, i);
                        Events event = new Events(object);
                        events.add(event);
                    }
                    adapter.notifyDataSetChanged();
                }
                XListUtils.onLoaded(listView, length);
            }

        });
    }

    @Override
    public void onLoadMore() {
        loadEvents();
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        // Subtracts one from the clicked position to get the adapter index, so position 1 opens
        // the first event; a null item opens nothing.
        Events event = adapter.getItem(position - 1);
        if (event != null) {
            Intent intent = new Intent(activity, EventDetailActivity.class);
            intent.putExtra("EVENT_INFO", event);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.startRefresh(listView);
        // Resetting to the first page makes loadEvents clear the old rows before it requests page
        // 1.
        page = initialPage;
        loadEvents();
    }

    @Override
    protected void initBasic(Bundle saveInstance) {
        title = DuTitleNormal.create(activity, new TitleClickListener() {
            @Override
            public void onDuTitleClicked(View v) {

            }
        }).applyDefaultBackground()
                .setTitleText("活动直播");

        listView = (XListView) findViewById(R.id.xlv_event_lives);

        // The adapter wraps the same events list that loadEvents fills, so notifyDataSetChanged is
        // enough to show new rows.
        adapter = new EventAdapter(activity, events);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);

        // Relies on initBasic having already created listView and adapter, since loadEvents uses
        // both.
        page = initialPage;
        loadEvents();
    }

    @Override
    protected void initData() {
        listView.setOnItemClickListener(this);

        XListUtils.setLoadListener(listView, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event_live;
    }

}
