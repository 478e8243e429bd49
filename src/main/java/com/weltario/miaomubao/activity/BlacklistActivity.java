/*
 * Shows the inbox blacklist in a paged XListView whose editable adapter supports multi-select
 * deletion. loadBlacklist appends each page from /inbox/blacklists to the blacklist list, which
 * the adapter receives at construction. A refresh passes -1 to clear the list and reload it, and
 * load-more passes the id of the last entry as the paging cursor. The top menu buttons toggle
 * select-all or leave edit mode, and the delete view asks the adapter to delete the checked rows.
 * initListener and initData both use the adapter created in initBasic, so initBasic has to run
 * first.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltario.components.xlist.XListView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.BlacklistAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.models.BlackList;
import com.weltario.miaomubao.utils.AbsAdapterEditable;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 黑名单管理
 */
public class BlacklistActivity extends BaseActivity implements XListView.IXListViewListener, AbsAdapterEditable.ItemCheckListener, AbsAdapterEditable.SelectionListener {

    private BlacklistAdapter blacklistAdapter;
    private XListView listView;
    private TextView deleteView;

    /**
     * This same list instance is handed to the adapter in initBasic, so every change to it is
     * followed by notifyDataSetChanged.
     */
    private List<BlackList> blacklist = new ArrayList<>();

    private void loadBlacklist(int optionalId) {
        // A value of zero or less means a first page: the list is cleared before the request.
        // onRefresh passes -1; onLoadMore passes the last entry's id, for example 57, and the new
        // entries are appended.
        if (optionalId <= 0) {
            blacklist.clear();
            blacklistAdapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/inbox/blacklists");
        HttpRequest.RequestParams params = ApiRequestParams.idOptionalParams(optionalId);
        presenter.get(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                JSONObject json = JsonUtils.parseObject(responseString);
                JSONArray array = JsonUtils.getJsonArray(json, "blacklists");

                // A missing or empty array ends loading with a count of 0; otherwise the page size
                // goes to finishLoad.
                if (!JsonUtils.isEmpty(array)) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = JsonUtils.getJsonObjectAt(array, i);
                        BlackList black = new BlackList(object);
                        blacklist.add(black);
                    }
                    blacklistAdapter.notifyDataSetChanged();
                    XListUtils.finishLoad(listView, array.length());
                } else {
                    XListUtils.finishLoad(listView, 0);
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                // A failure only stops the refresh indicator and leaves the list as it was.
                XListUtils.stopRefresh(listView);
            }
        });
    }

    /**
     * 顶部菜单点击
     */
    @Override
    protected void onSettingClick(View view) {
        super.onSettingClick(view);
        int id = view.getId();
        if (id == R.id.tv_setting1) {//全选和取消全选
            // Acts as a toggle: the label flips between select-all and select-none, and the left
            // menu becomes a cancel button only when everything is selected.
            if (!blacklistAdapter.isAllChecked()) {
                setSetting1("全不选", 0);
                blacklistAdapter.setAllChecked(true);
                setLeftMenu("取消", 0);
            } else {
                setSetting1("全选", 0);
                blacklistAdapter.setAllChecked(false);
            }
        } else if (id == R.id.tv_left_menu) {
            // The cancel button leaves edit mode, hides the delete view and restores the back
            // icon.
            blacklistAdapter.setEditable(false);
            deleteView.setVisibility(View.GONE);
            setSetting1("", 0);
            setLeftMenu(null, R.drawable.icon_back);
        }
    }

    /**
     * 加载列表并退出编辑状态
     */
    @Override
    public void onSelectionChanged(ArrayList<Integer> checkedPositions) {
        // onLoadMore appends entries after the current last id and does not clear the list; edit
        // mode is then switched off.
        onLoadMore();
        blacklistAdapter.setEditable(false);
        deleteView.setVisibility(View.GONE);
        setSetting1("", 0);
        setLeftMenu(null, R.drawable.icon_back);
    }

    @Override
    public void onItemChecked(int position, boolean isChecked) {
        // Runs only when the adapter is already editable, and sets up the edit-mode menus and the
        // delete view.
        if (blacklistAdapter.isEditable()) {
            blacklistAdapter.setEditable(true);
            setSetting1("全选", 0);
            setLeftMenu("取消", 0);
            deleteView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMore() {
        // With an empty list there is no cursor, so no request is made and the load-more indicator
        // just stops.
        if (blacklist.size() > 0) {
            loadBlacklist(blacklist.get(blacklist.size() - 1).getId());
        } else {
            XListUtils.stopLoadMore(listView);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_delete) {
            blacklistAdapter.deleteChecked();
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.startRefresh(listView);
        // -1 takes the clearing path of loadBlacklist.
        loadBlacklist(-1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_blacklist;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        //设置顶部标题
        setTitle("黑名单");
        deleteView=(TextView) findViewById(R.id.tv_delete);
        listView = (XListView) findViewById(R.id.xlv_blacklist);
        blacklistAdapter=new BlacklistAdapter(activity,blacklist);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(blacklistAdapter);
        loadBlacklist(-1);
    }

    @Override
    protected void initData() {
        blacklistAdapter.setItemCheckListener(this);
        blacklistAdapter.setSelectionListener(this);
        // Routes the list's pull-to-refresh and load-more gestures to onRefresh and onLoadMore.
        XListUtils.setLoadListener(listView,this);
        deleteView.setOnClickListener(this);
    }


}
