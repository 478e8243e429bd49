/*
 * Lists either the users who follow the current user or the user's own followed "customers",
 * chosen by an intent extra, and pages them from the server into an XListView. The extra fixes a
 * JSON key and a URL path used by every load; the customers variant also adds a search header and
 * hides follow buttons. loadList either clears and reloads from scratch (id -1, used by onResume
 * and pull-to-refresh) or appends the next page keyed by the last item's id (load more). Follow
 * and unfollow taps from the adapter are sent to the server and, on success, change that user's
 * follow state in place.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.OtherUserAdapter;
import com.weltario.miaomubao.models.WatchingOrWatched;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我关注的，关注我的
 */

public class WatchMeUsersActivity extends BaseActivity implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener, OtherUserAdapter.OnFollowListener {
    private XListView listView;
    private OtherUserAdapter adapter;
    private DuTitleNormal titleBar;
    private LinearLayout headerSearchLayout;
    private final int pageSize = 2;
    private String listKey;
    private String listPath;


    /**
     * The adapter renders this same list, so changes made by loadList appear after
     * notifyDataSetChanged.
     */
    private List<WatchingOrWatched> watchList = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_watch_me_users;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        listView = (XListView) findViewById(R.id.xlv_watch_me_list);

        adapter = new OtherUserAdapter(activity, watchList);
        adapter.setOnFollowListener(this);
        adapter.setHolderEnabled(false);

        titleBar = DuTitleNormal.create(this, null).applyDefaultBackground();

        View headerView = getLayoutInflater().inflate(R.layout.header_watch, null);
        headerSearchLayout = (LinearLayout) headerView.findViewById(R.id.ll_message_search);
        // Value 0, which is also the default when the extra is missing, selects the followers
        // list, and any other value selects the customers list. listKey names the array read from
        // the response, and listPath is appended to "/discover" for the request.
        if (getIntent().getIntExtra("what_list_zero_or_one", 0) == 0) {
            titleBar.setTitleText("被关注");
            listKey = "beingfollowed";
            listPath = "/beingfolloweds";
        } else {
            titleBar.setTitleText("我的客户");
            listKey = "followed";
            listPath = "/followeds";
            adapter.setShowFollowButton(false);
            // Only this variant gets the header, which is why onItemClick subtracts one more from
            // the position here.
            listView.addHeaderView(headerView);
        }

        listView.setAdapter(adapter);
        XListUtils.setup(listView, this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // The listener is set in both variants, but the header it belongs to is only added to the
        // list in the customers variant.
        headerSearchLayout.setOnClickListener(this);
    }

    //根据id获取列表
    private void loadList(int id) {
        // A negative id means a fresh load: the list is emptied before the request, so the results
        // replace the old rows rather than extend them. A non-negative id is passed on as the
        // cursor for the next page, and new items are appended after the existing ones.
        if (id < 0) {
            watchList.clear();
            adapter.notifyDataSetChanged();
        }

        String url = ApiRequestParams.apiUrl("/discover" + listPath);
        HttpRequest.RequestParams params = ApiRequestParams.idOptionalParams(id);

        LogUtils.debug("------------    " + url + "?" + params);

        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String content) {
                XListUtils.onLoadFailed(listView);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null)
                    return;
                JSONObject jObj = JsonUtils.parseObject(content);
                if (jObj == null) return;
                // Each array element becomes a WatchingOrWatched with its nested user object. The
                // element count is passed to XListUtils.onLoaded, and an empty or missing array
                // reports 0.
                JSONArray items = JsonUtils.getArray(jObj, listKey);
                if (!JsonUtils.isEmpty(items)) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = JsonUtils.getObjectAt(items, i);
                        WatchingOrWatched watching = new WatchingOrWatched();
                        watching.setId(JsonUtils.getInt(item, "id"));
                        watching.setRemark(JsonUtils.getString(item, "remark"));
                        watching.setCreate_time(JsonUtils.getString(item, "create_time"));
                        watching.setState(JsonUtils.getInt(item, "state"));
                        watching.setUser(new XUser(JsonUtils.getObject(item, "user")));
                        watchList.add(watching);
                    }
                    XListUtils.onLoaded(listView, items.length());
                    adapter.notifyDataSetChanged();
                } else {
                    XListUtils.onLoaded(listView, 0);
                }
            }
        });
    }

    @Override
    public void onFollow(final XUser user, final int action) {
        HttpRequest.RequestParams params = ApiRequestParams.followedUserParams(user.getUserid());
        String url;
        // Action 0 follows and any other value unfollows. On an "OK" reply, the XUser passed in by
        // the adapter is set to state 1 or 0 and the list is redrawn without reloading. Other
        // replies and failures leave the state unchanged.
        if (action == 0) {
            url = ApiRequestParams.apiUrl("/discover/followed/create");
        } else {
            url = ApiRequestParams.apiUrl("/discover/followed/delete");
        }

        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String content) {

            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) return;
                JSONObject jObj = JsonUtils.parseObject(content);
                if (jObj == null) return;
                String result = JsonUtils.getString(jObj, "message");
                if ("OK".equals(result)) {
                    if (action == 0) {
                        ToastUtils.show(activity, "关注成功");
                        user.setFollow_state(1);
                    } else {
                        ToastUtils.show(activity, "取消关注成功");
                        user.setFollow_state(0);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onLoadMore() {
        // The last loaded item's id is the page cursor: if the last row has id 57, the next
        // request is sent with id 57. With nothing loaded there is no cursor, so the list is told
        // the load finished with 0 items.
        if (watchList.size() > 0) {
            loadList(watchList.get(watchList.size() - 1).getId());
        } else {
            XListUtils.onHttpComplete(listView, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_message_search:
                startActivity(new Intent(activity, AttentionActivity.class));
                break;
        }
        // Runs after the switch for every view, including the search header.
        super.onClick(v);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With these offsets, the first data row is position 1 in the followers list and position
        // 2 in the customers list. A cast or null failure at an unexpected position is printed,
        // and the tap does nothing else.
        try {
            // “我的客户”列表额外添加了头部视图，位置需多减一
            if (getIntent().getIntExtra("what_list_zero_or_one", 0) == 0) {
                startActivity(new Intent(activity, OtherUserHomeActivity.class)
                        .putExtra("USER_INFO", ((WatchingOrWatched) adapter.getItem(position - 1)).getUser()));
            } else {
                startActivity(new Intent(activity, OtherUserHomeActivity.class)
                        .putExtra("USER_INFO", ((WatchingOrWatched) adapter.getItem(position - 2)).getUser()));
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh marks the list as refreshing and reloads with id -1, which empties the
        // current rows first.
        XListUtils.onRefreshStart(listView);
        loadList(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from scratch every time the screen comes to the foreground; no other method
        // starts the first load, since initListener is empty.
        loadList(-1);
    }
}
