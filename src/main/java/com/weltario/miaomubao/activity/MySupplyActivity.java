/*
 * Lists the user's own supply posts from "/user/supplys", filtered by one of three tabs, with
 * pull-to-refresh, cursor-based load-more, an empty view and a multi-select delete mode.
 * currentTab is shared state: the tab listener sets it and reloads, and every request sends it as
 * the filter. Adapter callbacks and action-bar clicks switch the bar between normal mode (back
 * icon and "发布") and edit mode ("全选"/"全不选", "取消" and the delete button). The first page is
 * reloaded on every resume, so posts made in SendSupplyActivity show on return.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.MySupplyAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.AbsAdapterEditable;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySupplyActivity extends BaseActivity implements
        XListView.IXListViewListener, AbsAdapterEditable.ItemCheckListener,
        AbsAdapterEditable.SelectionListener {

    private XListView listView;
    private TextView deleteButton;
    private View emptyView;
    private View sendButton;
    private TextView emptyHintView;

    private final int defaultTab = 1;
    /**
     * Three parallel arrays indexed by tab position; index i in each belongs to the same tab and
     * also becomes currentTab when that tab is clicked.
     */
    private static final int[] tabLayoutIds = {
            R.id.fl_tab_1, R.id.fl_tab_2, R.id.fl_tab_3
    };
    private static final int[] tabTextIds = {
            R.id.tv_tab_1, R.id.tv_tab_2, R.id.tv_tab_3
    };
    private static final String[] tabTitles = {
            "全部", "已发布", "已下线"
    };
    //当前选项卡状态，0全部，1已发布，2已下线
    private int currentTab = 0;

    private MySupplyAdapter adapter;
    /**
     * Backing list for the adapter; its size decides the empty view and its last element gives the
     * load-more cursor.
     */
    private List<Supply> supplies = new ArrayList<>();

    /**
     * A cursor of zero or less clears the list first; each supply is built from its JSON plus the
     * response-level "time" value.
     */
    private void loadSupplies(int next_id) {
        if (next_id <= 0) {
            //清空记录
            supplies.clear();
            adapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/user/supplys");
        HttpRequest.RequestParams params = ApiRequestParams.idUserIdFilterParams(next_id, null, currentTab);
        presenter.request(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String resultStr) {
                JSONObject jsonObject = JsonUtils.parseObject(resultStr);
                if (activity == null || jsonObject == null) return;
                String time = JsonUtils.getString(jsonObject, "time");
                JSONArray jsonArray = JsonUtils.getArray(jsonObject, "supplys");
                int size = JsonUtils.size(jsonArray);
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        JSONObject supplyJson = JsonUtils.getObjectAt(jsonArray, i);
                        Supply supply = new Supply(supplyJson, time);
                        supplies.add(supply);
                    }
                }
                // Runs even when size is 0, so a cleared list is redrawn and the empty view shown.
                adapter.notifyDataSetChanged();
                XListUtils.onLoaded(listView, size);
                refreshEmptyState();
            }

            @Override
            public void onFailure(int statusCode, String resultStr) {
                XListUtils.stopLoading(listView);
                // Recomputing here means a failed first page after clearing shows the empty view.
                refreshEmptyState();
            }
        });
    }

    private void refreshEmptyState() {
        if (supplies.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSettingClick(View view) {
        super.onSettingClick(view);
        switch (view.getId()) {
            case R.id.tv_setting1:
                setSetting2(null, 0);
                //判断是否已全选
                if (!adapter.isAllChecked()) {
                    setSetting1("全不选", 0);
                    adapter.setAllChecked(true);
                    setLeftMenu("取消", 0);
                } else {
                    setSetting1("全选", 0);
                    adapter.setAllChecked(false);
                }
                break;
            case R.id.tv_setting2:
                startActivity(new Intent(activity, SendSupplyActivity.class));
                break;
            case R.id.tv_left_menu:
                adapter.setEditable(false);
                deleteButton.setVisibility(View.GONE);
                setSetting1(null, 0);
                setSetting2("发布", 0);
                setLeftMenu(null, R.drawable.icon_back);
                break;
        }
    }

    @Override
    public void onItemChecked(int checkedSize, boolean isAllChecked) {
        if (adapter.isEditable()) {
            adapter.setEditable(true);
            setSetting1("全选", 0);
            setSetting2(null, 0);
            setLeftMenu("取消", 0);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelectionChanged(ArrayList<Integer> checkedPositions) {
        onLoadMore();
        adapter.setEditable(false);
        deleteButton.setVisibility(View.GONE);
        setSetting1(null, 0);
        setSetting2("发布", 0);
        setLeftMenu(null, R.drawable.icon_back);
    }

    @Override
    public void onLoadMore() {
        int size = supplies.size();
        if (size <= 0) {
            XListUtils.stopLoadMore(listView);
            return;
        }
        Supply supply = supplies.get(size - 1);
        loadSupplies(supply.getId());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_delete:
                // Removal of checked items is left to adapter.deleteChecked.
                adapter.deleteChecked();
                break;
            case R.id.tv_send_right_now:
                // Same target as the action bar's tv_setting2 "发布" button.
                startActivity(new Intent(activity, SendSupplyActivity.class));
                break;
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.onReload(listView);
        loadSupplies(-1);
    }

    /**
     * Selects the clicked tab and deselects the others, then sets currentTab to its index and
     * reloads from the first page. Example: clicking fl_tab_3 gives i = 2, so currentTab = 2. Only
     * tab 0 shows the longer hint and the send button.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            for (int i = 0; i < tabLayoutIds.length; i++) {
                if (tabLayoutIds[i] == id) {
                    findViewById(tabLayoutIds[i]).setSelected(true);
                    currentTab = i;
                    loadSupplies(-1);
                    if (i == 0) {
                        emptyHintView.setText("您还未发布供应，暂无供应信息~");
                        sendButton.setVisibility(View.VISIBLE);
                    } else {
                        emptyHintView.setText("暂无供应信息~");
                        sendButton.setVisibility(View.GONE);
                    }
                } else {
                    findViewById(tabLayoutIds[i]).setSelected(false);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, not only the first.
        loadSupplies(-1);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("我的供应");
        setSetting2("发布", 0);
        adapter = new MySupplyAdapter(activity, supplies);
        for (int i = 0; i < tabLayoutIds.length; i++) {
            findViewById(tabLayoutIds[i]).setOnClickListener(tabClickListener);
            //设置选项卡
            TextView tv = (TextView) findViewById(tabTextIds[i]);
            tv.setText(tabTitles[i]);
        }
        findViewById(R.id.actionbar_v_line).setVisibility(View.GONE);
        listView = (XListView) findViewById(R.id.xlv_my_supply);
        deleteButton = (TextView) findViewById(R.id.tv_delete);
        emptyView = findViewById(R.id.lay_empty_view);
        sendButton = findViewById(R.id.tv_send_right_now);
        emptyHintView = (TextView) findViewById(R.id.tv_empty_hint);
    }

    @Override
    protected void initListener() {
        //设置适配器
        listView.setAdapter(adapter);
        //默认选项卡
        findViewById(tabLayoutIds[0]).setSelected(true);
        // At this point supplies is still empty, so the empty view shows until a page arrives.
        refreshEmptyState();
    }

    @Override
    protected void initData() {
        // The send and delete buttons route to onClick, and the adapter's check and selection
        // events go to onItemChecked and onSelectionChanged.
        sendButton.setOnClickListener(this);
        adapter.setItemCheckListener(this);
        adapter.setSelectionListener(this);
        //设置列表加载上拉和下拉状态
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        //设置列表加载监听器，刷新和加载更多
        listView.setXListViewListener(this);
        //当ListView滚动的时候，设置ImageLoader停止加载图片，当停止滚动的时候，重新加载图片
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
        deleteButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_supply;
    }
}
