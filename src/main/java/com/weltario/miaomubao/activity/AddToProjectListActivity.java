/*
 * Lists the purchase items of one project, named by the pid extra, in a paged pull-to-refresh
 * list, and lets the user add items or select and delete them. loadPurchases fills the shared
 * purchases list that the adapter displays. A maxid of zero or less restarts from an empty list,
 * and a positive maxid appends the next page. The adapter reports selection changes through
 * onEditableAdapterCallback, which relabels the toolbar and submit button for deletion. When the
 * create flag is set, leaving by back, submit or the left menu goes to EditPurchaseProjectActivity
 * for the same pid instead of just returning.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.Purchase;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;

import java.util.ArrayList;
import java.util.List;

import adapters.PurchaseListAdapter;
import api.ApiManager;
import com.weltario.miaomubao.utils.BaseActivity;
import common.EditableCallback;
import com.weltario.miaomubao.utils.LogUtils;
import network.HttpParams;

public class AddToProjectListActivity extends BaseActivity implements EditableCallback, XListView.IXListViewListener {
    public static final String EXTRA_PID = "STRING_PID";
    public static final String EXTRA_IS_CREATE = "BOOLEAN_IS_CREATE";
    private final int REQUEST_ADD_PROJECT = 2015;
    private Button submitButton;
    private String pid;
    XListView listView;
    PurchaseListAdapter adapter;
    /**
     * This is the same list instance handed to the adapter, so clearing or appending here changes
     * what the adapter shows once it is notified.
     */
    List purchases = new ArrayList();
    private TextView rightMenuText;
    private boolean isCreate = false;
    private ApiManager apiManager = ApiManager.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_project_list);
        setTitle("采购苗木清单");
        Intent intent = getIntent();
        pid = intent.getStringExtra(EXTRA_PID);
        isCreate = intent.getBooleanExtra(EXTRA_IS_CREATE, isCreate);
        listView = (XListView) this.findViewById(R.id.xlv_project_list);
        submitButton = (Button) this.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        adapter = new PurchaseListAdapter(mContext, purchases);
        adapter.setEditableCallBack(this);
        listView.setAdapter(adapter);
        XListUtils.defaultSet(listView, this);
        initRightMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up items added in AddProjectListActivity.
        loadPurchases(-1);
    }

    private void loadPurchases(int maxid) {
        // Clearing and notifying first empties the visible list before a fresh request. Paging
        // calls keep the items already loaded.
        if (maxid <= 0) {
            purchases.clear();
            adapter.notifyDataSetChanged();
        }
        String url = apiManager.buildUrl("/project/purchases");
        HttpParams params = apiManager.projectPurchasesParams(pid, maxid);
        LogUtils.d("----------------    " + url + params);
        httpClient.get(mContext, url, params, new PurchasesResponseHandler(this));
    }

    private void initRightMenu() {
        rightMenuText = (TextView) this.findViewById(R.id.tv_setting1);
        rightMenuText.setText("添加苗木");
        rightMenuText.setVisibility(View.VISIBLE);
        rightMenuText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left_menu:
                // Leaves selection mode and restores the default labels and the back icon.
                adapter.setIsSelectable(false);
                submitButton.setText("提交");
                rightMenuText.setText("添加苗木");
                setLeftMenu(null, R.drawable.icon_back);
                break;
            case R.id.tv_setting1:
                // In selection mode the right menu toggles select-all. Otherwise it opens the
                // screen for adding items, passing pid under the same key string as EXTRA_PID.
                if (adapter.isSelectable()) {
                    if (adapter.isAllSelected()) {
                        rightMenuText.setText("全选");
                        adapter.selectAll(false);
                    } else {
                        rightMenuText.setText("全不选");
                        adapter.selectAll(true);
                        setLeftMenu("取消", 0);
                    }
                } else {
                    startActivityForResult(new Intent(mContext, AddProjectListActivity.class).putExtra("STRING_PID", pid), REQUEST_ADD_PROJECT);
                }
                break;
            case R.id.btn_submit:
            case R.id.rl_left_menu:
            case R.id.iv_left_menu:
                // The create flag is checked first, so in that mode these taps never delete. Next,
                // selection mode turns them into delete. Otherwise submit finishes the activity
                // and the menu items fall back to the base handler.
                if (isCreate) {
                    Intent intent = new Intent(mContext, EditPurchaseProjectActivity.class);
                    intent.putExtra(EditPurchaseProjectActivity.EXTRA_PID, pid);
                    startActivity(intent);
                    finish();
                } else if (adapter.isSelectable()) {
                    adapter.deleteSelected();
                } else {
                    if (v.getId() == R.id.btn_submit) {
                        finish();
                    } else {
                        super.onClick(v);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onEditableAdapterCallback(int position, boolean isSelected) {
        if (adapter.isSelectable()) {//可编辑状态
            adapter.setIsSelectable(true);
            setSetting1("全选", 0);
            setLeftMenu("取消", 0);
            submitButton.setText("删除");
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.onReload(listView);
        loadPurchases(-1);
    }

    @Override
    public void onLoadMore() {
        // The id of the last loaded item marks where the next page starts; for example, a last id
        // of 57 calls loadPurchases(57). With nothing loaded, the list's loading state is just
        // stopped.
        if (purchases.size() > 0) {
            loadPurchases(((Purchase) purchases.get(purchases.size() - 1)).getId());
        } else {
            XListUtils.stopXListView(listView);
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the create-mode branch of onClick, so the back key also goes on to the project
        // editor.
        if (isCreate) {
            Intent intent = new Intent(mContext, EditPurchaseProjectActivity.class);
            intent.putExtra(EditPurchaseProjectActivity.EXTRA_PID, pid);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
