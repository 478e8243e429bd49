/*
 * Searches users by keyword and shows them in a paged XListView, where each row can be followed or
 * unfollowed. Paging uses lastUserId as a cursor: -1 asks for the first page and clears the list,
 * while load-more passes the id of the last user shown. Each request captures its keyword and
 * cursor, and the callback drops a response once either has changed. Search restarts from the
 * first page on text change, on title click and on refresh. Follow toggles call a create or delete
 * endpoint and update the user's follow_state in place, without reloading the list.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.OtherUserAdapter;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleSearchable;
import com.weltario.miaomubao.utils.title.TitleClickListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关注
 */
public class AttentionActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener,
        OtherUserAdapter.OnFollowListener, TitleClickListener, DuTitleSearchable.SearchListener {

    private XListView listView;
    private OtherUserAdapter adapter;
    private DuTitleSearchable titleBar;
    private final int firstPage = 1;
    /**
     * Backing list shared with OtherUserAdapter; changes are shown only after
     * notifyDataSetChanged.
     */
    private List<XUser> users = new ArrayList<XUser>();
    /**
     * Paging cursor: -1 for the first page, otherwise the id of the last user already in the list.
     */
    private int lastUserId = -1;
    /**
     * Starts from the intent extra and is re-read from the title bar on every search.
     */
    private String keyword = null;//搜索关键字


    /**
     * An empty keyword stops the list's loading indicators and sends nothing. On a first-page
     * search the old results are cleared right away, so they are not shown while the new request
     * is pending.
     */
    private void searchUsers() {
        keyword = titleBar.getText();
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.show(activity, "\u5173\u952e\u5b57\u4e0d\u80fd\u4e3a\u7a7a");
            XListUtils.stopLoad(listView);
            return;
        }

        if (lastUserId < 0) {
            users.clear();
            adapter.notifyDataSetChanged();
        }

        String api = ApiRequestParams.apiUrl("/users/followed/search");
        HttpRequest.RequestParams params = ApiRequestParams.keyParams(keyword, lastUserId);
        // Snapshot of this request's keyword and cursor, compared in the callback against the
        // current values.
        final String requestKeyword = keyword;
        final int requestLastId = lastUserId;

        EmptyCallback listener = new EmptyCallback() {

            @Override
            public void onFailure(int code, String result) {
                XListUtils.stopLoad(listView);
            }

            @Override
            public void onSuccess(int code, String result) {
                if (activity == null) {
                    return;
                }
                // Only the response to the latest keyword and page is shown.
                if (!requestKeyword.equals(keyword) || requestLastId != lastUserId) {
                    return;
                }
                JSONObject json = JsonUtils.parseObject(result);
                if (json == null) {
                    return;
                }

                JSONArray array = JsonUtils.getArray(json, "users");
                // A first-page response replaces the list content rather than appending to it.
                if (requestLastId < 0) {
                    users.clear();
                    adapter.notifyDataSetChanged();
                }
                if (!JsonUtils.isEmpty(array)) {
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject temp = JsonUtils.getObject(array, index);
                        users.add(new XUser(temp));
                    }
                    // Passes the number of rows received to XListUtils.onLoaded. An empty page
                    // instead disables pull-to-load, shows a toast and reports 0.
                    XListUtils.onLoaded(listView, array.length());
                    adapter.notifyDataSetChanged();
                } else {
                    listView.setPullLoadEnable(false);
                    ToastUtils.show(activity, "\u672a\u67e5\u5230\u76f8\u5173\u7528\u6237\u4fe1\u606f");
                    XListUtils.onLoaded(listView, 0);
                }
            }
        };

        presenter.get(activity, api, params, listener);
    }

    @Override
    public void onFollow(final XUser xUser, final int state) {
        HttpRequest.RequestParams params = ApiRequestParams.followedUserParams(xUser.getUserid());
        String api;

        if (state == 0) {
            api = ApiRequestParams.apiUrl("/discover/followed/create");
        } else {
            api = ApiRequestParams.apiUrl("/discover/followed/delete");
        }

        EmptyCallback listener = new EmptyCallback() {

            @Override
            public void onSuccess(int code, String result) {
                if (activity == null) {
                    return;
                }

                JSONObject json = JsonUtils.parseObject(result);
                if (json == null) {
                    return;
                }
                if ("OK".equals(JsonUtils.getString(json, "message"))) {
                    if (state == 0) {
                        ToastUtils.show(activity, "\u5173\u6ce8\u6210\u529f");
                        xUser.setFollow_state(1);
                    } else {
                        ToastUtils.show(activity, "\u53d6\u6d88\u5173\u6ce8\u6210\u529f");
                        xUser.setFollow_state(0);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int code, String result) {

            }
        };

        presenter.post(activity, api, params, listener);
    }

    @Override
    public void onSearchCleared() {
        // Empties the shown list without touching lastUserId; the next search resets the cursor
        // itself.
        users.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchTextChanged(CharSequence text) {
        // Each text change starts a new first-page search; responses from earlier keystrokes are
        // discarded by the stale check in searchUsers.
        lastUserId = -1;
        searchUsers();
    }

    @Override
    public boolean onSearchInterceptClick(View clearButton) {
        return false;
    }

    @Override
    public void onLoadMore() {
        // Uses the adapter's count to index users and takes the last user's id as the next cursor.
        // With no rows there is nothing to page from, so loading just stops.
        int itemCount = adapter.getCount();
        if (itemCount > 0) {
            lastUserId = users.get(itemCount - 1).getId();
            searchUsers();
        } else {
            XListUtils.stopLoad(listView);
        }
    }
    @Override
    public void onClick(View view) {
        // The clear button empties the search input before the base class handles the click.
        if(view.getId()==R.id.iv_clear_text){
            getSearchEditText().setText("");
        }
        super.onClick(view);
    }

    @Override
    public void onDuTitleClicked(View imageView) {
        // The title-bar action reruns the search from the first page.
        lastUserId = -1;
        searchUsers();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is shifted down by one before indexing the adapter, so row position 1 maps
        // to the first user.
        XUser user = (XUser) adapter.getItem(position - 1);
        startActivity(new Intent(activity, OtherUserHomeActivity.class).putExtra("USER_INFO", user));
    }

    @Override
    public void onRefresh() {
        // Restarts from the first page; the refresh indicator is stopped right after the request
        // is sent, not when it returns.
        lastUserId = -1;
        searchUsers();
        XListUtils.stopRefresh(listView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_user;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleSearchable.create(this, this);
        titleBar.setListener(this);
        titleBar.applyDefaultBackground();
        Intent intent = getIntent();

        // An initial keyword from the launching screen; initListener puts it into the search
        // input.
        keyword = intent.getStringExtra("INTENT_KEYWORD");
        titleBar.searchInput.setHint("\u8f93\u5165\u6635\u79f0\u6216\u624b\u673a\u53f7\u7801");
        listView = (XListView) findViewById(R.id.xlv_maybe_knew);
        adapter = new OtherUserAdapter(activity, users);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);

        if (!TextUtils.isEmpty(keyword)) {
            titleBar.searchInput.setText(keyword);
            try {
                // Puts the cursor at the end of the prefilled keyword; any exception is caught and
                // only printed.
                titleBar.searchInput.setSelection(keyword.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initData() {
        adapter.setOnFollowListener(this);
        // Pull-to-load starts disabled and pull-to-refresh enabled.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);
        // Universal Image Loader's PauseOnScrollListener pauses image loading while the list
        // scrolls and while it flings, as set by the two true flags.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }
}
