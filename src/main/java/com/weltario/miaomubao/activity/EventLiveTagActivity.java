/*
 * Lists events filtered by an event tag, next to a separate list of banners. The tag comes from
 * the eventtag query parameter of the launching intent's data URI and also becomes the screen
 * title. Event paging works through loadEvents and a shared page counter. The counter moves
 * forward with each request, a first-page request clears the list, refresh restarts at page 1, and
 * a failure rolls the counter back. Banners are fetched from /banners/home with the tag, or with
 * "event" when there is none. They can arrive twice, first through the callback's onMessage and
 * then through onSuccess, which replaces the first batch.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.NestedListView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.EventAdapter;
import com.weltario.miaomubao.adapter.Index2Adapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.Banner2;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventLiveTagActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

    private DuTitleNormal title;

    private XListView listView;
    private NestedListView bannerList;

    private EventAdapter eventAdapter;
    private Index2Adapter bannerAdapter;

    /**
     * region, keyword, genre and dateFilter are never assigned here, so requests send them as null
     * with sortType 1 and statusFilter -1.
     */
    private String region;
    private String keyword;
    private String genre;
    private String dateFilter;

    private final int initialPage = 1;

    private List<Events> events = new ArrayList<>();
    private List<Banner2> banners = new ArrayList<>();

    /**
     * Stays null unless the launching URI carries an eventtag query parameter.
     */
    private String eventTag = null;

    private int sortType = 1;

    private int statusFilter = -1;

    private int page = initialPage;

    /**
     * Clears banners first, then shows cached ones via onMessage and swaps them for fresh ones in
     * onSuccess.
     */
    private void loadBanners() {
        banners.clear();
        bannerAdapter.notifyDataSetChanged();
        // A null or empty tag falls back to "event", so a screen opened without eventtag still
        // requests banners.
        String tag = TextUtils.isEmpty(eventTag) ? "event" : eventTag;
        presenter.post(activity, ApiRequestParams.apiUrl("/banners/home"),
                ApiRequestParams.tagParams(tag), new CollectingCallback<Banner2>() {
            @Override
            public void onMessage(String response) {
                JSONObject object = JsonUtils.parseObject(response);
                JSONArray array = JsonUtils.getArray(object, "banners");
                int length = JsonUtils.sizeOf(array);
                for (int i = 0; i < length; i++) {
                    object = JsonUtils.getObject(array, i);
                    Banner2 banner = new Banner2(object);
                    banners.add(banner);
                    add(banner);
                }
                bannerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // A failure only logs the message, so any banners onMessage added stay on screen,
                // and if none arrived the list stays empty from the clear above.
                LogUtils.error(errorMessage);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                // Drops the banners that onMessage added; without this a cache hit followed by a
                // fresh response would show every banner twice.
                removeFrom(banners);
                JSONObject object = JsonUtils.parseObject(response);
                JSONArray array = JsonUtils.getArray(object, "banners");
                int length = JsonUtils.sizeOf(array);
                // Fresh banners are appended only after removeFrom has run, so they do not sit
                // next to copies from onMessage.
                for (int i = 0; i < length; i++) {
                    object = JsonUtils.getObject(array, i);
                    banners.add(new Banner2(object));
                }
                bannerAdapter.notifyDataSetChanged();
            }

        });
    }

    private void loadEvents() {
        // Only a first-page request clears the events list; load-more requests append to it.
        if (page <= initialPage) {
            events.clear();
            eventAdapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/events");
        // requestPage keeps the number this request asked for, and page moves on to the next one,
        // so a failure can compare the two.
        final int requestPage = page++;
        HttpRequest.RequestParams params = ApiRequestParams.createdUserSearchParams(
                region, sortType, requestPage, statusFilter, eventTag, keyword, genre, dateFilter);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // A failed request puts the page back so that page is fetched again.
                if (page == requestPage + 1) page = requestPage;
                XListUtils.stopRefresh(listView);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (activity == null) return;
                JSONObject object = JsonUtils.parseObject(response);
                // An unparseable body returns without changing the list or the loading state.
                if (object == null) return;
                JSONArray array = JsonUtils.getArray(object, "events");
                // A missing events array gives length 0, which still reaches onLoaded; the adapter
                // redraws only when rows were added.
                int length = JsonUtils.sizeOf(array);
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        object = JsonUtils.getObject(array, i);
                        Events event = new Events(object);
                        events.add(event);
                    }
                    eventAdapter.notifyDataSetChanged();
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
        // The clicked position minus one is the adapter index, so position 1 opens the first
        // event; a null item opens nothing.
        Events event = eventAdapter.getItem(position - 1);
        if (event != null) {
            Intent intent = new Intent(activity, EventDetailActivity.class);
            intent.putExtra("EVENT_INFO", event);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.startRefresh(listView);
        // Resetting to page 1 makes loadEvents clear the current rows before it fetches again.
        page = initialPage;
        loadEvents();
    }

    @Override
    protected void initBasic(Bundle saveInstance) {
        title = DuTitleNormal.create(activity, null)
                .applyDefaultBackground();

        Uri uri = getIntent().getData();
        // The URI is read only while eventTag is still null, and a missing parameter leaves it
        // null, so the title falls back to the default text.
        if (uri != null && eventTag == null) {
            eventTag = uri.getQueryParameter("eventtag");
        }
        if (!TextUtils.isEmpty(eventTag)) {
            title.setTitleText(eventTag);
        } else {
            title.setTitleText("活动直播");
        }

        listView = (XListView) findViewById(R.id.xlv_event_lives);
        bannerList = (NestedListView) findViewById(R.id.xlv_index2);

        // Each adapter wraps the list its loader fills, so notifyDataSetChanged is enough to show
        // new rows.
        eventAdapter = new EventAdapter(activity, events);
        bannerAdapter = new Index2Adapter(activity, banners);
    }

    @Override
    protected void initListener() {
        // Events are requested before banners, and each request updates only its own list and
        // adapter.
        listView.setAdapter(eventAdapter);
        page = initialPage;
        loadEvents();

        bannerList.setAdapter(bannerAdapter);
        loadBanners();
    }

    @Override
    protected void initData() {
        listView.setOnItemClickListener(this);

        XListUtils.setLoadListener(listView, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event_live_tag;
    }

}
