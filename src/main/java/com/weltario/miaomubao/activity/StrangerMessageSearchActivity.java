/*
 * Searches users by keyword and lists the matches, with refresh, paging by last user id, follow
 * toggling, and tap to open a chat. searchUsers reads the keyword from the title search bar and
 * clears the list when lastUserId is negative. It then posts the search, and only the reply to the
 * newest request is appended to the users list shared with OtherUserAdapter. Text changes, title
 * clicks and refresh set lastUserId to -1 for a new search, while onLoadMore sets it to the last
 * listed user's id. initBasic also reads a user, a blocked-list entry, a plain id or a deep-link
 * userid from the launching intent into userId and selectedUser.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.OtherUserAdapter;
import com.weltario.miaomubao.models.BlackList;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StrangerMessageSearchActivity extends BaseActivity implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener, OtherUserAdapter.OnFollowListener, TitleClickListener,
        DuTitleSearchable.SearchListener {

    private String userId;
    private XUser selectedUser;
    private XListView listView;
    private OtherUserAdapter adapter;
    private DuTitleSearchable searchBar;

    private final int FIRST_PAGE = 1;
    private boolean isFollowed = false;


    private List<XUser> users = new ArrayList<XUser>();
    /**
     * -1 starts a new search; any other value is the id of the last user shown and is sent as the
     * paging cursor.
     */
    private int lastUserId = -1;
    private String keyword = null;
    XUser myUser = null;
    /** Number of the newest search request; replies from older requests are ignored. */
    private int searchSeq = 0;

    private void searchUsers() {
        keyword = searchBar.getText();
        // An empty keyword shows a toast and ends the list's loading state; lastUserId and the
        // list are left unchanged.
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.showToast(activity, "关键字不能为空");
            XListUtils.onLoadFailed(listView);
            return;
        }

        // Only a new search empties the list; a load-more keeps the rows and appends to them.
        if (lastUserId < 0) {
            users.clear();
            adapter.notifyDataSetChanged();
        }

        String url = ApiRequestParams.apiUrl("/users/followed/search");
        HttpRequest.RequestParams param = ApiRequestParams.keyParams(keyword, lastUserId);
        // Each request captures its own number; for example, typing quickly sends requests 1 and
        // 2.
        final int seq = ++searchSeq;
        presenter.post(activity, url, param, new EmptyCallback() {
            @Override
            public void onFailure(int errorCode, String responseString) {
                XListUtils.onLoadFailed(listView);
            }

            @Override
            public void onSuccess(int status, String responseString) {
                Log.i("TAG", "我写的--responseString: -- >" + responseString);

                // If reply 1 arrives after request 2 was sent, seq 1 no longer matches searchSeq 2
                // and the reply is dropped.
                if (activity == null || seq != searchSeq) return;

                JSONObject response = JsonUtils.parseObject(responseString);
                if (response == null) return;
                JSONArray array = JsonUtils.getArray(response, "users");

                if (JsonUtils.isEmpty(array)) {
                    // An empty page turns off pull-to-load-more, so no further pages are requested
                    // from this list.
                    listView.setPullLoadEnable(false);
                    ToastUtils.showToast(activity, "未查到相关用户信息");
                    XListUtils.onHttpComplete(listView, 0);
                } else {

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject suser = JsonUtils.getObject(array, i);
                        users.add(new XUser(suser));
                    }
                    XListUtils.onHttpComplete(listView, array.length());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_attention_message_search;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {

        searchBar = DuTitleSearchable.create(this, this);
        searchBar.setListener(this);
        searchBar.applyDefaultBackground();

        // A keyword passed in the intent is put into the search field in initListener.
        keyword = getIntent().getStringExtra("INTENT_KEYWORD");
        searchBar.searchInput.setHint("输入昵称或手机号码");
        listView = (XListView) findViewById(R.id.xlv_maybe_knew);
        adapter = new OtherUserAdapter(activity, users);

        Intent intent = getIntent();
        // The USER_INFO extra may be an XUser or a BlackList entry, whose blocked user is taken.
        // Without that extra, the plain id extra is used, and the URI "userid" query parameter is
        // tried only when the plain id is also missing.
        Serializable userInfo = intent.getSerializableExtra("USER_INFO");
        if (userInfo != null) {
            if (userInfo instanceof XUser) {
                selectedUser = (XUser) userInfo;
                userId = selectedUser.getUserid();
            } else if (userInfo instanceof BlackList) {
                BlackList item = (BlackList) userInfo;
                selectedUser = item.getBlock_user();
                userId = selectedUser.getUserid();
            }
            // Any non-zero follow state counts as followed.
            isFollowed = (selectedUser != null && selectedUser.getFollow_state() != 0);
        } else {
            userId = intent.getStringExtra("USER_ID_ONLY_HAVE_NOT_USER_INFO");
            Uri uri = intent.getData();
            if (uri != null && userId == null) {
                userId = uri.getQueryParameter("userid");
            }
        }
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        if (!TextUtils.isEmpty(keyword)) {
            searchBar.searchInput.setText(keyword);
            try {
                // Places the cursor after the prefilled keyword; any exception is only logged.
                searchBar.searchInput.setSelection(keyword.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initData() {
        adapter.setOnFollowListener(this);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.i("111111111111111", "点击了私信入口可惜没有进入");
        // Uses the same one-position offset as the list header; for example, list position 1 maps
        // to users item 0.
        XUser user = (XUser) adapter.getItem(position - 1);
        Intent intent = new Intent(activity, SessionActivity.class)
                .putExtra("CURRENT_TALKING_USER", user)
                .putExtra("MY_USERINFO", myUser);
        startActivity(intent);
    }

    @Override
    public void onFollow(final XUser user, final int followState) {
        HttpRequest.RequestParams requestParams;
        String url;
        requestParams = ApiRequestParams.followedUserParams(user.getUserid());
        // A state of 0 sends a follow request; any other state sends an unfollow request.
        if (followState == 0) {
            url = ApiRequestParams.apiUrl("/discover/followed/create");
        } else {
            url = ApiRequestParams.apiUrl("/discover/followed/delete");
        }
        presenter.put(activity, url, requestParams, new EmptyCallback() {
            @Override
            public void onSuccess(int statuCode, String responseString) {
                if (activity == null) return;

                JSONObject response = JsonUtils.parseObject(responseString);
                if (response == null) return;

                String message = JsonUtils.getString(response, "message");
                // Only a "OK" message changes the state. Other replies, or ones that do not parse,
                // leave the row as it was.
                if (!"OK".equals(message)) {
                    return;
                }

                if (followState == 0) {
                    ToastUtils.showToast(activity, "关注成功");
                    // The state is flipped locally between 0 and 1 and the row is redrawn; no
                    // reload is done.
                    user.setFollow_state(1);
                } else {
                    ToastUtils.showToast(activity, "取消关注成功");
                    user.setFollow_state(0);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int errorCode, String responseString) {}
        });
    }

    @Override
    public boolean onSearchInterceptClick(View clickedView) {
        return false;
    }

    @Override
    public void onDuTitleClicked(View clickedView) {
        // A title click starts a fresh search from the first page.
        lastUserId = -1;
        searchUsers();
    }

    @Override
    public void onSearchTextChanged(CharSequence text) {
        // Each text change starts a fresh search, and the sequence number discards replies to
        // earlier keystrokes.
        lastUserId = -1;
        searchUsers();
    }

    @Override
    public void onSearchCleared() {
        // Clearing empties the list without a request; the next search resets lastUserId.
        users.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        // Uses the adapter's count as the index into users; the two match while the adapter shows
        // exactly that list.
        int count = adapter.getCount();
        if (count > 0) {
            lastUserId = users.get(count - 1).getId();
            searchUsers();
        } else {
            XListUtils.onLoadFailed(listView);
        }
    }

    @Override
    public void onRefresh() {
        lastUserId = -1;
        // Starts the fresh search first and then marks the list as refreshing.
        searchUsers();
        XListUtils.startRefresh(listView);
    }

    @Override
    public void onClick(View v) {
        // The clear button empties the search field, and the click still goes on to
        // BaseActivity.onClick.
        if (v.getId() == R.id.iv_clear_text) {
            getSearchEditText().setText("");
        }
        super.onClick(v);
    }
}
