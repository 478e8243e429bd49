/*
 * Manages a group's emblem list: it shows every emblem, deletes one per row, and adds new ones
 * through GroupAddHonorActivity. loadHonors fetches the whole list in one request and never pages,
 * which is why onLoadMore always reports no more data. After each reload or delete, the emblem
 * count on GroupManageActivity.currentGroup is set from the list size, and RESULT_OK is set so the
 * opener can refresh. Coming back from the add screen with result code 2 triggers a reload.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.EmblemAdapter;
import com.weltario.miaomubao.beans.Emblem;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 讨论组 “管理荣誉” 页面
 */
public class GroupHonorActivity extends BaseActivity implements XListView.IXListViewListener, TitleClickListener {

    private DuTitleNormal titleBar;
    private XListView listView;
    private View emptyView;
    private EmblemAdapter adapter;
    /**
     * -1 marks a missing group id; with it, nothing loads and the add screen cannot be opened.
     */
    private int groupId = -1;
    /**
     * Shared with the adapter, which reads and removes items from it.
     */
    private List<Emblem> emblems = new ArrayList<>();// 群荣誉列表

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_honor;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleNormal.create(this, this)
                .applyDefaultBackground()
                .setTitleText("设置专属荣誉")
                .setRightestText("添加");
        Intent intent = getIntent();
        groupId = intent.getIntExtra("INTENT_GROUP_ID", groupId);
        listView = findViewById(R.id.xlv_honor);
        emptyView = findViewById(R.id.ll_honor_empty);
        adapter = new EmblemAdapter(emblems);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        loadHonors();
    }

    @Override
    protected void initData() {
        emptyView.setOnClickListener(this);
        XListUtils.defaultSetCannotLoad(listView, this);
        adapter.setListener(new OnItemMoreListener() {
            @Override
            public void onItemMore(View v, int position) {
                Emblem emblem = adapter.getItem(position);
                deleteEmblem(emblem);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_honor_empty:
                openAddHonor();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 添加荣誉
     */
    private void openAddHonor() {
        // Without a group id, tapping add or the empty view does nothing.
        if (groupId != -1) {
            Intent intent = new Intent(this, GroupAddHonorActivity.class);
            intent.putExtra("INTENT_GROUP_ID", groupId);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * 加载荣誉列表
     */
    private void loadHonors() {
        // With no group, the empty view is shown and no request is made.
        if (groupId == -1) {
            updateEmptyView();
            return;
        }
        // The list is cleared before the request, so a refresh that fails leaves it empty and the
        // empty view appears.
        emblems.clear();
        adapter.notifyDataSetChanged();
        String url = ApiRequestParams.apiUrl("/group/emblems");
        HttpRequest.RequestParams params = ApiRequestParams.gidOnlyParams(groupId);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                JSONObject dataObj = JsonUtils.parseObject(responseBody);
                JSONArray emblemsArray = JsonUtils.getArray(dataObj, "bbs_emblems");
                int length = JsonUtils.length(emblemsArray);
                for (int i = 0; i < length; i++) {
                    JSONObject emblemObj = JsonUtils.getObject(emblemsArray, i);
                    Emblem emblem = new Emblem(emblemObj);
                    emblems.add(emblem);
                }
                adapter.notifyDataSetChanged();
                XListUtils.onHttpComplete(listView, length, 100);
                updateEmptyView();
                Group group = GroupManageActivity.currentGroup;
                if (group != null) {
                    // The count is set to the reloaded size rather than adjusted, so it matches
                    // what the server returned.
                    group.setCount_emblem(emblems.size());
                }
                // RESULT_OK is set after every successful load, even when nothing changed.
                setResult(RESULT_OK);
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
                XListUtils.onLoadFailed(listView);
                updateEmptyView();
            }
        });
    }

    /**
     * 更新空视图
     */
    private void updateEmptyView() {
        if (emblems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 删除荣誉
     */
    protected void deleteEmblem(final Emblem emblem) {
        if (emblem == null) {
            return;
        }
        String url = ApiRequestParams.apiUrl("/group/emblem/delete");
        // The emblem's version is sent together with its id.
        HttpRequest.RequestParams params = ApiRequestParams.idVersionParams(emblem.getId(), emblem.getVersion());
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                if (JsonUtils.isSuccess(responseBody)) {
                    adapter.removeItem(emblem);
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                    ToastUtils.show(activity, "删除荣誉成功");
                    Group group = GroupManageActivity.currentGroup;
                    if (group != null) {
                        // The count is recomputed from the list after removal rather than
                        // decremented.
                        group.setCount_emblem(emblems.size());
                    }
                    setResult(RESULT_OK);
                } else {
                    ToastUtils.show(activity, "删除荣誉失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
                ToastUtils.show(activity, "删除荣誉失败");
            }
        });
    }

    @Override
    public void onLoadMore() {
        XListUtils.noMoreData(listView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 from the add screen reloads; any other code leaves the list as it is.
        if (resultCode == 2) {
            switch (requestCode) {
                case 1:
                    loadHonors();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDuTitleClicked(View titleView) {
        openAddHonor();
    }

    @Override
    public void onRefresh() {
        XListUtils.onRefreshStarted(listView);
        loadHonors();
    }
}
