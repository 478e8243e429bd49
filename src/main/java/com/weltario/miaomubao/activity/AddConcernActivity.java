/*
 * Helps the user find people to follow. A header holds search and scan entries; below it is a list
 * of random recommended users, and the recommendation section is hidden when none come back.
 * Follow buttons in the adapter call onFollow, which sends a follow or unfollow request and
 * updates that user's row when the server answers "OK". Row taps open the user's home page.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.OtherUserAdapter;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddConcernActivity extends BaseActivity implements OtherUserAdapter.OnFollowListener, AdapterView.OnItemClickListener {

    private final int START_PAGE = 1;//起始页
    private View headerView;
    private OtherUserAdapter userAdapter;
    private List<XUser> userList = new ArrayList<>();
    private ListView userListView;
    private LinearLayout recommendLayout;
    //一次加载数据量 最多20条
    private final int PAGE_SIZE = 20;

    /**
     * The list is cleared before the request, so a failure leaves it empty with the recommendation
     * section hidden.
     */
    private void loadRandomUsers(int count) {
        userList.clear();
        userAdapter.notifyDataSetChanged();
        String api = ApiRequestParams.apiUrl("/users/random/" + count);
        presenter.post(activity, api, null, new CollectingCallback(){

            // onMessage and onSuccess both fill the list from the "users" array, but onSuccess
            // clears it first, so it replaces whatever onMessage added.
            @Override
            public void onMessage(String message) {
                JSONArray array = JsonUtils.getArray(JsonUtils.parseObject(message), "users");
                int size = JsonUtils.length(array);
                for (int i = 0; i < size; i++) {
                    XUser user = new XUser(JsonUtils.getObject(array, i));
                    userList.add(user);
                }
                userAdapter.notifyDataSetChanged();
                updateRecommendVisibility(size);
            }

            @Override
            public void onFailure(int code, String message) {
                updateRecommendVisibility(0);
            }


            @Override
            public void onSuccess(int code, String message) {
                JSONObject object = JsonUtils.parseObject(message);
                JSONArray array = JsonUtils.getArray(object, "users");
                userList.clear();
                int size = JsonUtils.length(array);
                for (int i = 0; i < size; i++) {
                    XUser user = new XUser(JsonUtils.getObject(array, i));
                    userList.add(user);
                }
                userAdapter.notifyDataSetChanged();
                updateRecommendVisibility(size);
            }
        });
    }

    /**
     * A count of 0 hides the recommendation section of the header; any other count shows it.
     */
    private void updateRecommendVisibility(int count) {
        if (count == 0) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            recommendLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Action 0 follows through "/discover/followed/create", and any other value unfollows through
     * "/discover/followed/delete". A null user is ignored.
     */
    private void followUser(XUser user, int action) {
        if (user == null) return;
        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        params.put("followed_userid", user.getUserid());

        String api;
        if (action == 0) {
            api = ApiRequestParams.apiUrl("/discover/followed/create");
        } else {
            api = ApiRequestParams.apiUrl("/discover/followed/delete");
        }

        presenter.put(activity, api, params, new EmptyCallback() {
            @Override
            public void onSuccess(int code, String message) {
                if (null == activity) return;
                JSONObject object = JsonUtils.parseObject(message);
                if (object == null) return;
                String msg = JsonUtils.getString(object, "message");
                // The row changes only when the reply's "message" is "OK": following sets
                // follow_state to 1, unfollowing sets it to 0, and the list redraws. Any other
                // reply, or a failure, leaves the row as it was.
                if ("OK".equals(msg)) {
                    if (action == 0) { //关注
                        ToastUtils.show(activity, "关注成功");
                        user.setFollow_state(1);

                    } else { //取消关注
                        ToastUtils.show(activity, "取消关注成功");
                        user.setFollow_state(0);
                    }
                    userAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_concern;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("添加关注");
        userListView = (ListView) findViewById(R.id.lv_may_interesting);
        userAdapter = new OtherUserAdapter(this, userList);
        userAdapter.setHolderEnabled(false);
        // The header is inflated once and added before initListener sets the adapter; its search
        // and scan views get their click handlers in initData.
        headerView = getLayoutInflater().inflate(R.layout.header_add_concern, null);
        recommendLayout = (LinearLayout) headerView.findViewById(R.id.ll_may_interesting_my_invisibility);
        userListView.addHeaderView(headerView);
    }

    @Override
    protected void initListener() {
        userListView.setAdapter(userAdapter);
        //加载推荐用户
        loadRandomUsers(PAGE_SIZE);
    }

    @Override
    protected void initData() {
        headerView.findViewById(R.id.ll_search_lay).setOnClickListener(this);
        headerView.findViewById(R.id.ll_scan).setOnClickListener(this);
        userAdapter.setOnFollowListener(this);
        userListView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_search_lay) {
            //跳转搜索页面
            startActivity(new Intent(activity, SearchUserActivity.class));

        } else if (id == R.id.ll_scan) {
            //跳转扫码通用页面
            startActivity(new Intent(activity, QRCodeCaptureActivity.class));
        }
        // Both entry points open their screen and then pass the click to super.onClick, as any
        // other click does.
        super.onClick(v);
    }

    @Override
    public void onFollow(XUser user, int action) {
        followUser(user, action);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header takes list position 0, so data rows start at 1: position 3 maps to userList
        // index 2, and a tap on the header gives -1 and is ignored.
        int dataIndex = position - 1;
        if (dataIndex >= 0 && dataIndex < userList.size()) {
            XUser user = userList.get(dataIndex);
            startActivity(new Intent(activity, OtherUserHomeActivity.class)
                    .putExtra("USER_INFO", user));
        }
    }
}
