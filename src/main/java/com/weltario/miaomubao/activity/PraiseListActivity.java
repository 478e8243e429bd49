/*
 * Lists the users who praised an item, with follow and unfollow actions and paging. The praises
 * come either from the launching Intent or from the PRAISE_URL extra. praises is the source list,
 * and refreshUserList rebuilds userList, which the adapter shows, from each praise's creator.
 * Refresh reloads from the start and load-more asks for the page after the last praise id. Tapping
 * a row opens that user's home screen; the follow callback sends a request and updates the user's
 * follow state when the reply is OK.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.OtherUserAdapter;
import com.weltario.miaomubao.models.Praise;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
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

public class PraiseListActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener, OtherUserAdapter.OnFollowListener {

    private XListView praiseListView;
    private OtherUserAdapter userAdapter;
    /**
     * Set in initBasic, either to the Intent's list or to a new empty list.
     */
    private List<Praise> praises;
    private List<XUser> userList = new ArrayList<>();
    /**
     * Relative path from the PRAISE_URL extra; when it is null, network refresh and paging do
     * nothing.
     */
    private String praiseUrl;

    // A negative id reloads the list from the start; otherwise loads the page after that id.
    private void loadPraises(int praiseID) {
        String url = ApiRequestParams.apiUrl(praiseUrl);
        if (praiseID < 0) {
            praises.clear();
            userAdapter.notifyDataSetChanged();
        } else {
            // The id is appended with "&", so praiseUrl must already carry a query string. For
            // example, a last id of 42 adds &id=42 to the resolved URL.
            url += "&id=" + praiseID;
        }
        presenter.post(activity, url, null, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String error) {
                XListUtils.stopLoading(praiseListView);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                // A reply that arrives after activity is null, or that does not parse as an
                // object, is dropped without touching the list or the loader.
                if (activity == null) {
                    return;
                }
                JSONObject object = JsonUtils.parseObject(content);
                if (object == null) {
                    return;
                }
                JSONArray array = JsonUtils.getJsonArray(object, "praises");
                if (!JsonUtils.isEmpty(array)) {
                    // Each element becomes a Praise with create_user, create_time and id, appended
                    // after the praises already held.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = JsonUtils.getJsonObject(array, i);
                        Praise praise = new Praise();
                        praise.setCreate_user(JsonUtils.getString(jsonObject, "create_user"));
                        praise.setCreate_time(JsonUtils.getString(jsonObject, "create_time"));
                        praise.setId(JsonUtils.getInt(jsonObject, "id"));
                        praises.add(praise);
                    }
                    // Passes the number of items received; an empty page passes 0.
                    XListUtils.onLoadComplete(praiseListView, array.length());
                } else {
                    XListUtils.onLoadComplete(praiseListView, 0);
                }
                // The whole user list is rebuilt from praises, not just from the new page.
                refreshUserList();
            }
        });
    }

    /**
     * Rebuilds userList from scratch with one user per praise, in the same order, so adapter row n
     * stays aligned with praises[n].
     */
    private void refreshUserList() {
        userList.clear();
        for (Praise praise : praises) {
            userList.add(praise.getCreate_user());
        }
        userAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFollow(final XUser user, final int action) {
        // action 0 posts to the create endpoint and any other value posts to delete; params carry
        // the target user's id.
        HttpRequest.RequestParams params = ApiRequestParams.followedUserParams(user.getUserid());
        String url;
        if (action == 0) {
            url = ApiRequestParams.apiUrl("/discover/followed/create");
        } else {
            url = ApiRequestParams.apiUrl("/discover/followed/delete");
        }
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) {
                    return;
                }
                JSONObject object = JsonUtils.parseObject(content);
                if (object == null) {
                    return;
                }
                String message = JsonUtils.getString(object, "message");
                // State changes only when the reply's message is exactly "OK": follow sets
                // follow_state to 1, unfollow sets it to 0, and then the list is redrawn. Any
                // other reply, and any failure, leaves the user unchanged with no notice.
                if ("OK".equals(message)) {
                    if (action == 0) {
                        ToastUtils.show(activity, "关注成功");
                        user.setFollow_state(1);
                    } else {
                        ToastUtils.show(activity, "取消关注成功");
                        user.setFollow_state(0);
                    }
                    userAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {

            }
        });
    }

    /**
     * Pages by cursor: the id of the last praise held becomes the id for the next request. With no
     * URL, or with no praises yet, there is no cursor, so the load ends with a count of 0.
     */
    @Override
    public void onLoadMore() {
        if (praiseUrl == null) {
            XListUtils.onHttpComplete(praiseListView, 0);
        } else if (praises.size() > 0) {
            loadPraises(praises.get(praises.size() - 1).getId());
        } else {
            XListUtils.onHttpComplete(praiseListView, 0);
        }
    }

    /**
     * Position 0 is skipped and row n maps to praises[n-1]. With three praises, positions 1 to 3
     * open a user and any other position does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (praises.size() >= position && position > 0) {
            startActivity(
                    new Intent(activity, OtherUserHomeActivity.class)
                            .putExtra("USER_INFO", praises.get(position - 1).getCreate_user()));
        }
    }

    /**
     * Without a URL the refresh stops and the current list stays. Otherwise loadPraises(-1)
     * empties the list and fetches it again.
     */
    @Override
    public void onRefresh() {
        if (praiseUrl == null) {
            XListUtils.stopLoading(praiseListView);
            return;
        }
        XListUtils.startRefresh(praiseListView);
        loadPraises(-1);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("赞");
        try {
            // A list passed in the Intent is used as it is. If the extra is absent or the cast
            // fails, praises stays null and the list is fetched instead.
            praises = (List<Praise>) getIntent().getSerializableExtra("praise_list");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // Both paths read PRAISE_URL; without it, onRefresh and onLoadMore leave a passed-in list
        // as it is.
        praiseUrl = getIntent().getStringExtra("PRAISE_URL");
        if (praises == null) {
            praises = new ArrayList<>();
            userAdapter = new OtherUserAdapter(activity, userList);
            loadPraises(-1);
        } else {
            userAdapter = new OtherUserAdapter(activity, userList);
            refreshUserList();
        }
        userAdapter.setOnFollowListener(this);

        praiseListView = (XListView) findViewById(R.id.xlv_praise_list);
        praiseListView.setAdapter(userAdapter);
        // Pauses image loading while the list is being scrolled or flung.
        praiseListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
        XListUtils.init(praiseListView, this);
        praiseListView.setOnItemClickListener(this);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_praise_list;
    }
}
