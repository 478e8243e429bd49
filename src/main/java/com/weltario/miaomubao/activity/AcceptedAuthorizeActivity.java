/*
 * Shows the user's accepted entrusts as a paged list from the server, narrowed by tabs, a separate
 * filter screen and a plant search, with an edit mode for selecting, deleting and marking rows.
 * Every path that changes the query sets the filter fields, resets pageNumber to 1 and calls
 * loadEntrusts. That method clears the shared authorizeList, posts the next page and appends the
 * reply. authorizeList is owned here and handed to ReceivedAuthorizeAdapter, so each change to it
 * is followed by notifyDataSetChanged. initBasic must run before initListener and initData,
 * because they use the views and adapter it creates.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.components.DuMenuTab;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.ReceivedAuthorizeAdapter;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.widget.pub.PopupMore;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.AbsAdapterEditable;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptedAuthorizeActivity  extends BaseActivity
        implements XListView.IXListViewListener,
        AbsAdapterEditable.SelectionListener, TitleClickListener {
    /**
     * Tab labels; the tab listener in initData maps positions 0, 1 and 2 to filter values.
     */
    public static final String[] TAB_TITLES = new String[]{"全部", "即将结束", "已接受"};
    /**
     * Items of the menu shown from the bottom button when no row is checked: index 0 clears the
     * entrusts and index 1 marks all read.
     */
    private final String[] deleteMenuItems = new String[]{"删除", "标记为已读"};
    /**
     * Items of the menu shown when at least one row is checked; both indexes act only on the
     * checked positions.
     */
    private final String[] markMenuItems = new String[]{"标记为未读", "标记为已读"};
    private XListView authorizeListView;
    private ReceivedAuthorizeAdapter authorizeAdapter;
    private DuMenuTab filterTabMenu;
    private TextView deleteButton;
    private TextView selectAllButton;
    private TextView sortTextView;
    private PopupMore deleteMenu;
    private PopupMore markMenu;

    private List<Authorize> authorizeList = new ArrayList<>();
    /**
     * The default 5 matches the first tab; this value is copied into the filter screen's request
     * and read back from its result.
     */
    private int filterStatus = 5;
    /**
     * Here and in filterSubType, -1 means no narrowing; the first tab restores both to -1.
     */
    private int filterType = -1;
    private int filterSubType = -1;
    private String filterStart;
    private String filterEnd;
    /**
     * Stays 0 until a plant is chosen on the search screen. No shown path sets it back, so later
     * tab or filter loads keep the chosen plant.
     */
    private int searchPlantId = 0;
    /**
     * Next page to request; loadEntrusts post-increments it, so after a send it holds the page
     * after the one just sent.
     */
    private int pageNumber = 1;
    /**
     * Bumped each time the list is cleared; replies from an earlier generation are ignored.
     */
    private int loadGeneration = 0;
    /**
     * Turns false once any page brings rows back.
     */
    private boolean firstLoad = true;
    private boolean editMode = false;
    private View emptyView;
    private View takeAroundView;
    private LinearLayout authorizeBottomLayout;
    private int normalColor;
    private int selectedColor;
    private RelativeLayout bottomBar;
    private TextView emptyHintText;
    private DuTitleNormal titleBar;

    /**
     * Loads one page into authorizeList. With pageNumber at 1 it first clears the list and bumps
     * loadGeneration, so it serves both reload and load-more; a load-more call leaves the list and
     * generation alone and only appends.
     */
    private void loadEntrusts() {
        if (pageNumber <= 1) {
            loadGeneration++;
            authorizeList.clear();
            authorizeAdapter.notifyDataSetChanged();
        }

        // Captured so both callbacks can spot a stale reply: a load-more sent under generation 3
        // that answers after a refresh moved the counter to 4 is discarded and does not add old
        // rows to the new list.
        final int generation = loadGeneration;
        String api = ApiRequestParams.apiUrl("/user/page/entrusts");
        // pageNumber++ sends the current page and then advances it: after a reset to 1 this
        // request asks for page 1 and the next load-more asks for page 2.
        HttpRequest.RequestParams params = ApiRequestParams.pageFilterParams(pageNumber++, 1, filterType, filterSubType,
                searchPlantId, filterStart, filterEnd);
        presenter.post(activity, api, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String message) {
                if (generation != loadGeneration) return;
                XListUtils.stopXListView(authorizeListView);
                ToastUtils.show(activity, "加载数据失败,请稍候重试");
            }

            @Override
            public void onSuccess(int code, String message) {
                if (generation != loadGeneration) return;
                JSONObject object = JsonUtils.parseObject(message);
                JSONArray array = JsonUtils.getArray(object, "entrusts");
                String time = JsonUtils.getString(object, "time");
                // A missing or empty "entrusts" array gives count 0, which ends loading without
                // touching the list. Each row is built from its object together with the reply's
                // "time" value.
                int count = JsonUtils.length(array);
                if (count > 0) {
                    firstLoad = false;
                    for (int i = 0; i < count; i++) {
                        Authorize entrust = new Authorize(JsonUtils.getObject(array, i), time);
                        authorizeList.add(entrust);
                    }
                    authorizeAdapter.notifyDataSetChanged();
                    XListUtils.onLoadFinished(authorizeListView, count);
                } else {
                    XListUtils.onLoadFinished(authorizeListView, 0);
                }
                // Decided on the whole list, not on this page: if page 3 returns nothing but 40
                // rows are already shown, the list stays visible and the empty view stays hidden.
                if (authorizeList.size() > 0) {
                    authorizeListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    authorizeListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyHintText.setText("暂无相关委托单~");
                }
            }
        });
    }


    /**
     * Leaves selection mode and puts the title and bottom bar back to browsing. onRefresh runs
     * first, so the list reloads from page 1 as part of leaving.
     */
    private void exitEditMode() {
        onRefresh();
        editMode = false;
        authorizeAdapter.setEditMode(editMode);
        selectAllButton.setText("全部");
        titleBar.setRightestText("编辑");
        titleBar.getRighterContainer().setVisibility(View.VISIBLE);
        titleBar.getLeftContainer().setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_accept_authorize;
    }


    @Override
    public void onSelectionChanged(ArrayList<Integer> selectedIds) {
        // deleteChecked reports the rows it sends before the server answers; the list reloads once,
        // when the answered delete reports null.
        if (selectedIds == null) exitEditMode();
    }

    @Override
    public void onLoadMore() {
        // With an empty list there is no next page to ask for, so the footer is just stopped; the
        // first page comes only from a refresh, a tab or a filter change.
        if (authorizeList.size() > 0) {
            loadEntrusts();
        } else {
            XListUtils.stopLoadMore(authorizeListView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes from the filter screen started in onClick, and request 2 from the plant
        // search started in onDuTitleClicked. A request 1 or 2 that returns no data falls through
        // to the result code test below.
        if (requestCode == 1 && data != null) {
            //接收筛选结果
            ReceivedAuthorizeFilterActivity.ResultFilter filter = (ReceivedAuthorizeFilterActivity.ResultFilter) data.getSerializableExtra("INTENT_RESULT_FILTER");
            if (filter != null) {
                filterStatus = filter.acceptState;
                filterType = filter.readState;
                filterSubType = filter.outtimeState;
                filterStart = filter.startDate;
                filterEnd = filter.stopDate;
                //清空标签数据
                filterTabMenu.setSelectedIndex(-1, false);
                sortTextView.setTextColor(selectedColor);
                //开始请求
                pageNumber = 1;
                loadEntrusts();
            }
        } else if (requestCode == 2 && data != null) {
            SearchPlant result = (SearchPlant) data.getSerializableExtra("RESULT_SEARCH_INFO");
            if (result != null) {
                // A plant search resets status to 1 and both type values to -1, and puts the sort
                // label back to its normal color. It then reloads from page 1 filtered by the
                // plant id.
                searchPlantId = result.getId();
                result.getName();
                filterStatus = 1;
                filterType = -1;
                filterSubType = -1;
                sortTextView.setTextColor(normalColor);
                pageNumber = 1;
                loadEntrusts();
            }
        } else if (resultCode == 1637) {
            Authorize item = authorizeAdapter.getItem(requestCode);
            if (item != null) {
                item.setAccept_state(1);
                authorizeAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_delete) {
            authorizeAdapter.deleteChecked();
        } else if (id == R.id.tv_all) {
            // The bottom button opens the mark menu when rows are checked and the delete menu
            // otherwise, both anchored to the bottom layout.
            ArrayList<Integer> checkedPositions = authorizeAdapter.getCheckedPositions();
            if (checkedPositions.size() > 0) {
                markMenu.show(authorizeBottomLayout);
            } else {
                deleteMenu.show(authorizeBottomLayout);
            }
        } else if (id == R.id.tv_go_take_around) {
            startActivity(new Intent(activity, MainActivity.class));
        } else if (id == R.id.tv_type_sort || id == R.id.iv_type_sort) {
            //筛选事件
            ReceivedAuthorizeFilterActivity.ResultFilter filter = new ReceivedAuthorizeFilterActivity.ResultFilter();
            // The current filter is packed so the filter screen opens showing it; its answer
            // returns through onActivityResult as request 1.
            filter.acceptState = filterStatus;
            filter.readState = filterType;
            filter.outtimeState = filterSubType;
            filter.startDate = filterStart;
            filter.stopDate = filterEnd;
            Intent inRes = new Intent(activity, ReceivedAuthorizeFilterActivity.class);
            inRes.putExtra("INTENT_RESULT_FILTER", filter);
            startActivityForResult(inRes, 1);

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDuTitleClicked(View view) {
        int id = view.getId();
        // The left button cancels editing: checkboxes are turned off, the delete button is hidden,
        // and the search and back icons are restored.
        if (id == R.id.actionbar_fl_left) {
            //取消编辑
            authorizeAdapter.setEditable(false);
            deleteButton.setVisibility(View.GONE);
            titleBar.setRighterIcon(R.drawable.icon_searchbox);
            titleBar.setLeftIcon(R.drawable.icon_back);
        } else if (id == R.id.actionbar_fl_rightest) {
            ImageView rightestIcon = titleBar.getRightestIcon();
            if (rightestIcon != null) {
                // The rightmost button does two jobs. While its icon is visible it opens the plant
                // search; while the icon is hidden it toggles select-all, swapping its text
                // between "全不选" and "全选".
                if (rightestIcon.getVisibility() == View.VISIBLE) {
                    //跳转搜索植物页面
                    startActivityForResult(new Intent(activity, NewSearchPlantActivity.class), 2);
                } else {
                    if (!authorizeAdapter.isAllChecked()) {
                        //全选
                        titleBar.setRightestText("全不选");
                        authorizeAdapter.setAllChecked(true);
                        titleBar.setLeftText("取消");
                    } else {
                        //取消全选
                        titleBar.setRightestText("全选");
                        authorizeAdapter.setAllChecked(true);
                        authorizeAdapter.setAllChecked(false);
                    }
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.onReload(authorizeListView);
        pageNumber = 1;//滑动到底部时页码自增加载下一页
        // With pageNumber at 1, loadEntrusts clears the list and starts a new generation before
        // asking for page 1.
        loadEntrusts();
    }


    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleNormal.create(AcceptedAuthorizeActivity.this, this).applyDefaultBackground();
        titleBar.setTitleText("已接受委托").setRightestIcon(R.drawable.icon_searchbox);

        filterTabMenu = (DuMenuTab) findViewById(R.id.dmt_menus);
        authorizeListView = (XListView) findViewById(R.id.xlv_received_authorize);
        emptyView = findViewById(R.id.lay_empty_view);
        takeAroundView = findViewById(R.id.tv_go_take_around);
        emptyHintText = (TextView) emptyView.findViewById(R.id.tv_empty_hint);
        // normalColor is the sort label's default color; selectedColor marks that a filter from
        // the filter screen is active.
        normalColor = getResources().getColor(R.color.rgb_505050);
        selectedColor = getResources().getColor(R.color.green_g155_main);
        sortTextView = (TextView) findViewById(R.id.tv_type_sort);
        selectAllButton = (TextView) findViewById(R.id.tv_all);
        // The adapter is given this activity's own list, so rows added or cleared here show up
        // after notifyDataSetChanged.
        authorizeAdapter = new ReceivedAuthorizeAdapter(activity, authorizeList);
        deleteButton = (TextView) findViewById(R.id.tv_delete);
        authorizeBottomLayout = (LinearLayout) findViewById(R.id.ll_authorize);
        bottomBar = (RelativeLayout) findViewById(R.id.xlv_purchase_bottom);

        //删除标记菜单
        deleteMenu = new PopupMore(activity, deleteMenuItems);
        deleteMenu.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int index, PopupMore.PopMenu item) {
                switch (index) {
                    case 0:
                        authorizeAdapter.clearEntrusts();
                        break;
                    case 1:
                        authorizeAdapter.markAllRead(0);
                        break;
                }
            }
        });
        //标记菜单
        markMenu = new PopupMore(activity, markMenuItems);
        markMenu.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int index, PopupMore.PopMenu item) {
                // Checked positions are read when the item is tapped. Index 0 passes 1 and index 1
                // passes 0 as the mark value.
                ArrayList<Integer> checkedPositions = authorizeAdapter.getCheckedPositions();
                switch (index) {
                    case 0:
                        authorizeAdapter.markStarredByPositions(checkedPositions, 1);
                        break;
                    case 1:
                        authorizeAdapter.markStarredByPositions(checkedPositions, 0);
                        break;
                }
            }
        });
    }

    @Override
    protected void initListener() {
        filterTabMenu.setTitlesNoListener(0, TAB_TITLES);
        //设置初始消息集合为0
        UserCountManager.getInstance().init(activity).saveCount(UserCountManager.countKeys[3], 0);
        UserCountManager.getInstance().notifyListeners();
        authorizeListView.setAdapter(authorizeAdapter);
    }

    @Override
    protected void initData() {
        takeAroundView.setOnClickListener(this);
        authorizeAdapter.setSelectionListener(this);
        selectAllButton.setOnClickListener(this);
        XListUtils.setup(authorizeListView, this);
        deleteButton.setOnClickListener(this);
        sortTextView.setOnClickListener(this);
        findViewById(R.id.iv_type_sort).setOnClickListener(this);
        filterTabMenu.setOnMenuSelectedListener(new DuMenuTab.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, DuMenuTab.TabStyle tabView) {
                sortTextView.setTextColor(normalColor);
                // Position 0 restores all three filters. Position 1 keeps filterType and sets
                // filterSubType to 0; position 2 sets only filterStatus to 1. Each tab then
                // reloads from page 1 and leaves searchPlantId as it was.
                if (position == 0) {
                    filterStatus = 5;
                    filterType = -1;
                    filterSubType = -1;
                    takeAroundView.setVisibility(View.GONE);
                } else if (position == 1) {
                    filterStatus = 5;
                    filterSubType = 0;
                    takeAroundView.setVisibility(View.GONE);
                } else {
                    filterStatus = 1;
                    takeAroundView.setVisibility(View.GONE);
                }
                //开始请求
                pageNumber = 1;
                loadEntrusts();
            }
        });
        authorizeAdapter.setSelectionListener(new ReceivedAuthorizeAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                ArrayList<Integer> checkedPositions = authorizeAdapter.getCheckedPositions();
                // Any checked row switches the bottom button to marking and shows delete; with
                // none checked it switches back to "全部" and hides delete.
                if (checkedPositions.size() > 0) {
                    selectAllButton.setText("标记");
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    selectAllButton.setText("全部");
                    deleteButton.setVisibility(View.GONE);
                }
            }
        });
        authorizeAdapter.setReadListener(new ReceivedAuthorizeAdapter.ReadListener() {
            @Override
            public void onResult(boolean success) {
                // Only a successful read result leaves edit mode and reloads; on failure the list
                // and selection stay as they were.
                if (success) {
                    exitEditMode();
                }
            }
        });
        authorizeAdapter.setActionListener(new ReceivedAuthorizeAdapter.ActionListener() {
            @Override
            public void onResult(boolean success) {
                // exitEditMode reloads from page 1, once.
                exitEditMode();
            }
        });
    }

}
