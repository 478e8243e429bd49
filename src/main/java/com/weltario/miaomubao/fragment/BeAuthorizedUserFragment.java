/*
 * Shows a paged list of accepted users for one Authorize passed in the arguments. loadAccepts
 * requests /entrust/accepts and appends each parsed AcceptUser to acceptUsers, a list the adapter
 * holds by reference, so notifyDataSetChanged is what makes changes visible. A lastID of -1 starts
 * over from an empty list, while load-more passes the id of the last row held as a cursor. After
 * each response the empty placeholder and the list swap visibility depending on whether any rows
 * are held.
 */
package com.weltario.miaomubao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.MyAuthorizeDetailActivity;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.adapter.BeAuthorizedUserAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.models.AcceptUser;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "我被授权到的用户"列表片段。
 *
 *
 * 授权列表数据由 loadAccepts 分页加载，并绑定到 XListView；支持下拉刷新与上拉更多。
 */
public class BeAuthorizedUserFragment extends BaseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
    private final int initialPage = 1;                  //初始页数
    private Authorize authorize;                        //授权对象（从参数传入）
    private XListView listView;                         //列表控件
    private BeAuthorizedUserAdapter adapter;            //列表适配器
    private TextView emptyView;                         //空状态占位视图
    /**
     * Changed in place and never reassigned, because the adapter keeps this same list instance.
     */
    private List<AcceptUser> acceptUsers = new ArrayList<>();   //被授权用户列表

    /**
     * A negative lastID means a fresh load; any other value is the id of the last loaded row, and
     * the server continues after it.
     */
    private void loadAccepts(int lastID) {
        // Without an Authorize there is no sid to send, so the loading indicator is stopped and
        // nothing is requested.
        if (authorize == null){
            XListUtils.stopLoading(listView);
            return;
        }
        // Rows are cleared before the request, so a refresh that then fails ends with zero rows
        // and shows the empty placeholder.
        if (lastID < 0) {
            acceptUsers.clear();
            adapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/entrust/accepts");
        HttpRequest.RequestParams params = ApiRequestParams.sidOptionalIdParams(authorize.getSid(), lastID);

        presenter.get(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String message) {
                XListUtils.stopLoading(listView);
                // A failed load-more keeps the rows already shown; the placeholder replaces the
                // list only when no rows are held.
                if (acceptUsers.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    emptyView.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                JSONObject jsonObject = JsonUtils.parseObject(response);
                // Skips all updates when the response is not a JSON object or the fragment has no
                // activity.
                if (activity == null || jsonObject == null) return;

                JSONArray jsonArray = JsonUtils.getArray(jsonObject, "accepts");
                int length = JsonUtils.length(jsonArray);

                for (int i = 0; i < length; i++) {
                    JSONObject jsonObj = JsonUtils.getObjectAt(jsonArray, i);
                    acceptUsers.add(new AcceptUser(jsonObj));
                }
                adapter.notifyDataSetChanged();
                // Gets the row count of this page, for example 0 after a refresh with no accepts,
                // in which case the block below shows the placeholder.
                XListUtils.onLoaded(listView, length);
                if (acceptUsers.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    emptyView.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The Authorize is read here, so loadAccepts must run after the arguments are set; if this
        // key is absent the field stays null and nothing is loaded.
        authorize = (Authorize) args.getSerializable("AUTHORIZE_INFO");
    }

    @Override
    protected void initData() {
        listView.setAdapter(adapter);

        // Takes the fresh-load path with -1 and uses the adapter made in initBasic, so initBasic
        // has to run first.
        loadAccepts(-1);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        listView = (XListView) findViewById(R.id.xlv_authorized_user);
        emptyView = (TextView) findViewById(R.id.tv_authorize_not_yet);
        adapter = new BeAuthorizedUserAdapter(activity, acceptUsers);
    }

    @Override
    protected void initListener() {
        XListUtils.setup(listView, this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onLoadMore() {
        // The last row's id is the paging cursor; with no rows there is no cursor, so only the
        // load-more indicator is stopped.
        if (acceptUsers.size() > 0) {
            AcceptUser acceptUser = acceptUsers.get(acceptUsers.size() - 1);
            loadAccepts(acceptUser.getId());
        } else {
            XListUtils.stopLoadMore(listView);
        }
    }

    @Override
    public void onRefresh() {
        // Uses the same fresh-load path as initData, clearing the rows before the new request.
        XListUtils.prepareRefresh(listView);
        loadAccepts(-1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is one ahead of the adapter index, so position 1 maps to adapter row
        // 0.
        AcceptUser acceptUser = adapter.getItem(position - 1);
        // Opens a profile only when the row exists and has a user attached.
        if(acceptUser != null && acceptUser.getUser() != null){
            startActivity(new Intent(activity,OtherUserHomeActivity.class)
                    .putExtra("USER_INFO",acceptUser.getUser()));
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.ll_authorized_header == v.getId()) {           //点击头部查看授权详情
            // Passes the same Authorize that this list was loaded for to the detail screen.
            if (authorize != null){
                startActivity(new Intent(activity, MyAuthorizeDetailActivity.class)
                        .putExtra("AUTHORIZE_INFO", authorize)
                );
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_be_authorized_user;
    }
}
