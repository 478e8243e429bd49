/*
 * Shows the user's received entrusts as a paged pull-to-refresh list that the tabs, a filter
 * screen (request code 1) and a plant search screen (request code 2) can narrow. Each of these
 * sets the filter fields, resets pageIndex to 1 and calls loadAuthorizes. That method clears the
 * list on page 1 and posts one page request. The filter fields, pageIndex and loadGeneration are
 * shared across these paths, and the generation counter lets a newer page-1 load discard replies
 * to older requests. Edit mode swaps the title buttons for a bottom bar whose popups and delete
 * button call adapter actions, and their listeners end edit mode, which reloads page 1.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

/**
 * Receives the list's refresh and load-more callbacks, the adapter's selection callback and
 * title-bar clicks, and routes all of them into the same load and edit-mode logic.
 */
public class ReceivedAuthorizeActivity extends BaseActivity implements XListView.IXListViewListener,
        AbsAdapterEditable.SelectionListener, TitleClickListener {

    /**
     * Tab labels: position 0 clears the sort and order filters, and position 1 sets filterOrder to
     * 0 (see onTabSelected).
     */
    public static final String[] menuTitles = {"全部", "即将结束"};
    /**
     * Labels for deletePopup, which opens when nothing is checked. Index 0 clears the entrusts and
     * index 1 marks all of them read.
     */
    private final String[] deleteMenuItems = {"删除", "标记为已读"};
    /**
     * Labels for markReadPopup, which opens when some rows are checked. The chosen index picks the
     * flag passed to markStarredByPositions.
     */
    private final String[] readMenuItems = {"标记为未读", "标记为已读"};
    private XListView listView;
    /**
     * Backing list shared with the adapter. loadAuthorizes changes it in place and then notifies
     * the adapter, so it must not be reassigned.
     */
    private List<Authorize> authorizes = new ArrayList<>();
    private ReceivedAuthorizeAdapter adapter;

    /**
     * Default filter values. The tab-0 path and the search path both restore exactly 5, -1 and -1.
     * These values go to the server through pageFilterParams and to the filter screen as
     * acceptState, readState and outtimeState.
     */
    private int filterType = 5;
    private int filterSort = -1;
    private int filterOrder = -1;

    /**
     * Sent to the filter screen as startDate and stopDate and read back from it. Tab and search
     * changes leave these values untouched.
     */
    private String filterCategory;
    private String filterSubCategory;

    /**
     * Plant id from the search screen. It stays 0 until a search returns, and later tab or filter
     * changes keep it.
     */
    private int searchPlantId = 0;
    /**
     * Next page to request. loadAuthorizes sends this value and then increments it.
     */
    private int pageIndex = 1;
    /**
     * Bumped each time the list is cleared; replies from an earlier generation are ignored.
     */
    private int loadGeneration = 0;

    private TextView selectAllText;
    private TextView deleteText;
    private View emptyView;
    private TextView emptyHintText;
    private View goTakeAroundView;
    private LinearLayout authorizeLayout;
    private PopupMore markReadPopup;
    private PopupMore deletePopup;
    private DuTitleNormal titleBar;
    private TextView typeSortText;
    private DuMenuTab menuTab;
    private RelativeLayout bottomLayout;

    /**
     * Text colours for typeSortText: gray while a tab drives the filter, green while a custom
     * filter from the filter screen is active.
     */
    private int grayColor;
    private int greenColor;

    // 是否是第一次加载
    private boolean firstLoad = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_received_authorize;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleNormal.create(this, this).applyDefaultBackground();
        // The righter slot opens the search screen and the rightest slot toggles edit mode (see
        // onDuTitleClicked).
        titleBar.setTitleText("收到的委托").setRighterIcon(R.drawable.icon_searchbox).setRightestText("编辑");

        menuTab = (DuMenuTab) findViewById(R.id.dmt_menus);
        listView = (XListView) findViewById(R.id.xlv_received_authorize);
        emptyView = findViewById(R.id.lay_empty_view);
        goTakeAroundView = findViewById(R.id.tv_go_take_around);
        emptyHintText = (TextView) emptyView.findViewById(R.id.tv_empty_hint);
        grayColor = getResources().getColor(R.color.rgb_505050);
        greenColor = getResources().getColor(R.color.green_g155_main);
        typeSortText = (TextView) findViewById(R.id.tv_type_sort);
        selectAllText = (TextView) findViewById(R.id.tv_all);

        adapter = new ReceivedAuthorizeAdapter(activity, authorizes);

        findViewById(R.id.actionbar_v_line).setVisibility(View.GONE);
        deleteText = (TextView) findViewById(R.id.tv_delete);
        authorizeLayout = (LinearLayout) findViewById(R.id.ll_authorize);
        bottomLayout = (RelativeLayout) findViewById(R.id.xlv_purchase_bottom);

        deletePopup = new PopupMore(activity, deleteMenuItems);
        deletePopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int index, PopupMore.PopMenu menuItem) {
                switch (index) {
                    // Case 0 clears the entrusts and case 1 calls markAllRead with 0. Neither case
                    // depends on a selection, because this popup only opens when nothing is
                    // checked.
                    case 0:
                        adapter.clearEntrusts();
                        break;
                    case 1:
                        adapter.markAllRead(0);
                        break;
                }
            }
        });
        markReadPopup = new PopupMore(activity, readMenuItems);
        markReadPopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int index, PopupMore.PopMenu menuItem) {
                // The checked positions are read once when a menu item is chosen, so either item
                // acts on that same set.
                ArrayList<Integer> selected = adapter.getCheckedPositions();
                switch (index) {
                    case 0:
                        adapter.markStarredByPositions(selected, 1);
                        break;
                    case 1:
                        adapter.markStarredByPositions(selected, 0);
                        break;
                }

            }
        });
    }

    /**
     * True while the bottom bar is shown. The rightest title button toggles it and exitEditMode
     * resets it.
     */
    private boolean editMode = false;

    @Override
    protected void initListener() {
        goTakeAroundView.setOnClickListener(this);
        adapter.setSelectionListener(this);
        selectAllText.setOnClickListener(this);
        XListUtils.setLoadListener(listView, this);
        deleteText.setOnClickListener(this);
        typeSortText.setOnClickListener(this);
        findViewById(R.id.iv_type_sort).setOnClickListener(this);
        menuTab.setOnMenuSelectedListener(new DuMenuTab.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, DuMenuTab.TabStyle style) {
                // Any tab choice drops the green mark that shows a custom filter.
                typeSortText.setTextColor(grayColor);
                if (position == 0) {
                    filterType = 5;
                    filterSort = -1;
                    filterOrder = -1;
                    goTakeAroundView.setVisibility(View.VISIBLE);
                } else {
                    // Position 1 sets filterOrder to 0 but leaves filterSort at its previous
                    // value.
                    if (position == 1) {
                        filterType = 5;
                        filterOrder = 0;
                    } else {
                        // Any position other than 0 or 1 uses filterType 1 and keeps sort and
                        // order as they were.
                        filterType = 1;
                    }
                    goTakeAroundView.setVisibility(View.GONE);
                }
                // Starting again from page 1 makes loadAuthorizes clear the list and begin a new
                // generation.
                pageIndex = 1;
                loadAuthorizes();
            }
        });
        // The first tab is selected once its listener is set, so the list loads on opening.
        menuTab.setTitlesNoListener(0, menuTitles);

        // The checked count drives the bottom bar. With rows checked, the left button reads "标记",
        // opens markReadPopup and the delete button shows. With no rows checked, it reads "全部",
        // opens deletePopup and the delete button is hidden.
        adapter.setSelectionListener(new ReceivedAuthorizeAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                if (adapter.getCheckedPositions().size() > 0) {
                    selectAllText.setText("标记");
                    deleteText.setVisibility(View.VISIBLE);
                } else {
                    selectAllText.setText("全部");
                    deleteText.setVisibility(View.GONE);
                }
            }
        });
        adapter.setReadListener(new ReceivedAuthorizeAdapter.ReadListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    exitEditMode();
                }
            }
        });
        // After any adapter action, whatever the result, the list reloads and edit mode closes.
        // exitEditMode sends the single page-1 request.
        adapter.setActionListener(new ReceivedAuthorizeAdapter.ActionListener() {
            @Override
            public void onResult(boolean success) {
                exitEditMode();
            }
        });
    }


    @Override
    protected void initData() {
        // Resets the stored count under UserCountManager.countKeys[3] to zero, then notifies
        // listeners so any view tied to that count can update.
        UserCountManager.getInstance().init(activity).saveCount(UserCountManager.countKeys[3], 0);
        UserCountManager.getInstance().notifyListeners();
        listView.setAdapter(adapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete:
                // Deletes the checked rows. The adapter's action listener then ends edit mode and
                // reloads.
                adapter.deleteChecked();
                break;
            case R.id.tv_all:
                // Uses the same test as the selection listener, so the popup that opens matches
                // the button label.
                if (adapter.getCheckedPositions().size() > 0) {
                    markReadPopup.show(authorizeLayout);
                } else {
                    deletePopup.show(authorizeLayout);
                }
                break;
            case R.id.tv_go_take_around:
                // MainActivity is started on top of this screen, and this activity is not
                // finished.
                Intent intentGoto = new Intent(activity, MainActivity.class);
                startActivity(intentGoto);
                break;
            case R.id.tv_type_sort:
            case R.id.iv_type_sort:
                ReceivedAuthorizeFilterActivity.ResultFilter filterResult
                        = new ReceivedAuthorizeFilterActivity.ResultFilter();

                // The current filter state is packed under INTENT_RESULT_FILTER so the filter
                // screen opens with it. The same key carries the result back to onActivityResult
                // under request code 1.
                filterResult.acceptState = filterType;
                filterResult.readState = filterSort;
                filterResult.outtimeState = filterOrder;
                filterResult.startDate = filterCategory;
                filterResult.stopDate = filterSubCategory;

                Intent intent = new Intent(activity, ReceivedAuthorizeFilterActivity.class);
                intent.putExtra("INTENT_RESULT_FILTER", filterResult);
                startActivityForResult(intent, 1);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The filter result is applied only when the extra is present. The result code is not
        // checked on this path.
        if (requestCode == 1 && data != null) {
            ReceivedAuthorizeFilterActivity.ResultFilter resultFilter =
                    (ReceivedAuthorizeFilterActivity.ResultFilter)
                            data.getSerializableExtra("INTENT_RESULT_FILTER");
            if (resultFilter != null) {
                filterType = resultFilter.acceptState;
                filterSort = resultFilter.readState;
                filterOrder = resultFilter.outtimeState;

                filterCategory = resultFilter.startDate;
                filterSubCategory = resultFilter.stopDate;

                // Index -1 clears the tab highlight without firing onTabSelected, so only the load
                // below runs.
                menuTab.setSelectedIndex(-1, false);
                typeSortText.setTextColor(greenColor);
                pageIndex = 1;
                loadAuthorizes();
            }
        } else if (requestCode == 2 && data != null) {
            SearchPlant searchResult =
                    (SearchPlant) data.getSerializableExtra("RESULT_SEARCH_INFO");
            if (searchResult != null) {
                searchPlantId = searchResult.getId();
                String plantName = searchResult.getName();
                // The title is renamed only for a non-empty plant name. Otherwise the previous
                // title stays.
                if (!TextUtils.isEmpty(plantName))
                    titleBar.setTitleText(plantName + "的委托");

                // Search resets type, sort and order to the tab-0 defaults but keeps the date
                // range, so the plant search combines with any dates already chosen.
                filterType = 5;
                filterSort = -1;
                filterOrder = -1;

                typeSortText.setTextColor(grayColor);
                // Selecting tab 0 without firing its listener avoids a second load request.
                menuTab.setSelectedIndex(0, false);
                pageIndex = 1;
                loadAuthorizes();
            }
        } else if (resultCode == 1637) {
            // the request code is the position of the opened item
            Authorize authorize = adapter.getItem(requestCode);
            if (authorize != null) {
                // Only the local copy is marked accepted and redrawn. No reload is sent.
                authorize.setAccept_state(1);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        // The refresh indicator is shown even when the call comes from exitEditMode rather than a
        // pull.
        XListUtils.startRefresh(listView);
        pageIndex = 1;
        loadAuthorizes();
    }

    @Override
    public void onLoadMore() {
        // With an empty list there is nothing to continue, so only the indicator is stopped. The
        // next request must then come from a refresh or a filter change.
        if (authorizes.size() > 0) {
            loadAuthorizes();
        } else {
            XListUtils.stopLoadMore(listView);
        }
    }

    private void loadAuthorizes() {
        // Page 1 or lower starts a new generation and clears the rows at once, before the reply
        // arrives. For example, if a page-2 request is in flight under generation 3 and a tab
        // change raises the counter to 4, the page-2 reply compares 3 with 4 and is dropped.
        if (pageIndex <= 1) {
            loadGeneration++;
            authorizes.clear();
            adapter.notifyDataSetChanged();
        }

        // Captured per request, so each callback compares against the generation that was current
        // when the request was sent.
        final int generation = loadGeneration;

        String url = ApiRequestParams.apiUrl("/user/page/entrusts");
        // The post-increment sends the current value. With pageIndex at 1, page 1 is requested and
        // pageIndex becomes 2 before the reply arrives.
        HttpRequest.RequestParams params = ApiRequestParams.pageFilterParams(
                pageIndex++, filterType, filterSort, filterOrder,
                searchPlantId, filterCategory, filterSubCategory);

        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String content) {
                // A stale failure returns without touching pageIndex, which now belongs to the
                // newer generation.
                if (generation != loadGeneration) return;
                // Both indicators are stopped on failure. pageIndex is stepped back, so the
                // failed page is requested again on the next load.
                pageIndex--;
                XListUtils.stopRefresh(listView);
                XListUtils.stopLoadMore(listView);
                ToastUtils.show(activity, "加载数据失败,请稍候重试");
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (generation != loadGeneration) return;
                JSONObject jsonObject = JsonUtils.parseObject(content);
                JSONArray entrustArr = JsonUtils.getJsonArray(jsonObject, "entrusts");
                // The reply's time value is handed to every Authorize built from this page.
                String sysTime = JsonUtils.getString(jsonObject, "time");
                int length = JsonUtils.getLength(entrustArr);
                // finishLoad receives the number of rows in this page, which is 0 when the page is
                // empty.
                if (length > 0) {
                    // firstLoad is cleared once any page returns rows and is never set back, so
                    // the hint text below is replaced only after entries have been seen.
                    firstLoad = false;
                    for (int i = 0; i < length; i++) {
                        Authorize authorize = new Authorize(JsonUtils.getObject(entrustArr, i), sysTime);
                        authorizes.add(authorize);
                    }
                    adapter.notifyDataSetChanged();
                    XListUtils.finishLoad(listView, length);
                } else {
                    XListUtils.finishLoad(listView, 0);
                }

                // Visibility depends on the whole list, not just this page. An empty page 3 after
                // two full pages keeps the list visible.
                if (authorizes.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    // Until some page has returned rows, the layout's own hint text stays in
                    // place.
                    if (!firstLoad) {
                        emptyHintText.setText("暂无相关委托单哦~");
                    }
                }
            }
        });
    }

    private void exitEditMode() {
        // onRefresh runs first, so the page-1 reload has already been requested when the edit
        // controls are reset.
        onRefresh();

        editMode = false;
        adapter.setEditMode(false);
        selectAllText.setText("全部");
        titleBar.setRightestText("编辑");
        titleBar.getRighterContainer().setVisibility(View.VISIBLE);
        titleBar.getLeftContainer().setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSelectionChanged(ArrayList<Integer> selection) {
        exitEditMode();
    }

    @Override
    public void onDuTitleClicked(View v) {
        switch (v.getId()) {
            case R.id.actionbar_fl_righter:
                ImageView imageSearch = titleBar.getRighterIcon();
                // The search screen opens only while the icon is visible. Its result arrives under
                // request code 2.
                if (imageSearch != null && imageSearch.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(activity, AuthorizeSearchActivity.class);
                    startActivityForResult(intent, 2);
                }
                break;
            case R.id.actionbar_fl_left:
                // Turns off the adapter's editable state and restores the search and back icons
                // without reloading.
                adapter.setEditable(false);
                deleteText.setVisibility(View.GONE);
                titleBar.setRighterIcon(R.drawable.icon_searchbox);
                titleBar.setLeftIcon(R.drawable.icon_back);
                break;
            case R.id.actionbar_fl_rightest:
                // Leaving edit mode through this button unchecks all rows and restores the title
                // bar, but unlike exitEditMode it sends no reload.
                editMode = !editMode;
                if (editMode) {
                    adapter.setEditMode(true);
                    titleBar.setRightestText("完成");
                    titleBar.getRighterContainer().setVisibility(View.GONE);
                    titleBar.getLeftContainer().setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    adapter.setEditMode(false);
                    adapter.setAllChecked(false);
                    selectAllText.setText("全部");
                    titleBar.setRightestText("编辑");
                    titleBar.getRighterContainer().setVisibility(View.VISIBLE);
                    titleBar.getLeftContainer().setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                }
                break;
        }
    }
}
