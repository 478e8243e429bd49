/*
 * Shows the purchases the user has received in a paged pull-to-refresh list, filtered by two tabs,
 * by a separate filter screen and by a plant search screen. Tab changes, filter and search
 * results, and refresh all set page back to 1 and call loadPurchases, which clears the purchases
 * list the adapter renders and then appends each page that arrives. The filter fields
 * (acceptFilter, readFilter, outtimeFilter, the dates and searchPlantId) are shared state sent
 * with every page request. Tapping the title's rightmost item toggles edit mode, which shows a
 * bottom bar whose popups mark or delete items through the adapter; the adapter's callbacks then
 * leave edit mode and sometimes reload.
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
import com.weltario.miaomubao.adapter.ReceivedPurchaseAdapter;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.widget.pub.PopupMore;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.AbsAdapterEditable;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceivedPurchaseActivity extends BaseActivity implements XListView.IXListViewListener, AbsAdapterEditable.SelectionListener, TitleClickListener {
    /**
     * Tab index 0 sets acceptFilter to 0; index 1 leaves acceptFilter at 0 and sets outtimeFilter
     * to 0 (see onTabSelected in initData).
     */
    private static final String[] tabTitles = {"全部", "即将结束"};

    private DuTitleNormal titleBar;
    private XListView listView;
    private DuMenuTab menuTab;
    private LinearLayout anchorLayout;
    private View emptyView;
    private TextView emptyHintView, sortView, selectAllView, deleteView;
    private RelativeLayout bottomBar;
    private View emptyActionView;

    private PopupMore deletePopup, markPopup;
    /**
     * deleteMenuItems backs the popup shown when nothing is checked, and markMenuItems the popup
     * shown when at least one item is checked; the popups' click handlers depend on the item
     * order.
     */
    private final String[] deleteMenuItems = new String[]{"删除", "标记为已读"}, markMenuItems = new String[]{"标记为未读", "标记为已读"};
    /**
     * The adapter is built on this same list object, so clearing or adding here changes what it
     * shows once notifyDataSetChanged is called.
     */
    private List<Purchase> purchases = new ArrayList();
    private ReceivedPurchaseAdapter adapter;
    private String startDate, endDate;
    /**
     * sortView turns green when a filter-screen result is applied and back to gray on resetFilter.
     */
    private int grayColor, greenColor;
    /**
     * firstLoad stays true until the first non-empty page arrives; until then the empty view keeps
     * its layout hint text.
     */
    private boolean firstLoad = true, editMode;

    /**
     * These defaults match ResultFilter's defaults (accept 0, read -1, outtime -1); searchPlantId
     * 0 means no plant search.
     */
    private int acceptFilter = 0, readFilter = -1, outtimeFilter = -1, searchPlantId = 0;
    /**
     * One-based number of the next page to request.
     */
    private int page = 1;

    /**
     * Leaves searchPlantId and page alone, so a searched plant stays applied across tab and filter
     * changes.
     */
    private void resetFilter() {
        sortView.setTextColor(grayColor);
        acceptFilter = 0;
        readFilter = -1;
        outtimeFilter = -1;
        startDate = null;
        endDate = null;
    }

    private void loadPurchases() {
        // A first-page load empties the list before the request, so refreshed results replace the
        // old rows instead of being appended after them.
        if (page <= 1) {
            purchases.clear();
            adapter.notifyDataSetChanged();
        }
        String apiUrl = ApiRequestParams.apiUrl("/purchase/user/page/purchases");
        // page is advanced only when a non-empty page arrives. After a failure, the next
        // load-more asks for the same page again.
        final int requestPage = page;
        HttpRequest.RequestParams params = ApiRequestParams.pageFilterParams(requestPage, acceptFilter, readFilter, outtimeFilter, searchPlantId, startDate, endDate);
        LogUtils.log(apiUrl + "?" + params);
        presenter.get(activity, apiUrl, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String info) {
                XListUtils.onHttpError(listView);
                ToastUtils.showToast(activity,"加载数据失败,请稍候重试");
            }

            @Override
            public void onSuccess(int code, String content) {
                JSONObject dataJo = JsonUtils.parseObject(content);
                // Drops the response once the activity reference is gone, before any view is
                // touched.
                if (activity == null) return;
                if (dataJo != null) {
                    JSONArray listJa = JsonUtils.getArray(dataJo, "purchases");
                    // All items of one page get the same server time string.
                    String timeStr = JsonUtils.getString(dataJo, "time");
                    int pageSize = JsonUtils.length(listJa);
                    if (pageSize > 0) {
                        firstLoad = false;
                        // For example, requesting page 2 and getting 10 items sets page to 3; an
                        // empty page leaves page as it was.
                        page = requestPage + 1;
                        for (int i = 0; i < pageSize; i++) {
                             Purchase purchase= new Purchase(JsonUtils.getObject(listJa, i));
                            purchase.setTime(timeStr);
                            purchases.add(purchase);
                        }
                        XListUtils.finishLoad(listView, pageSize);
                    } else {
                        XListUtils.finishLoad(listView, 0);
                    }
                    // Visibility depends on the whole accumulated list, not on this page: an empty
                    // page 3 after 20 loaded items keeps the list visible.
                    if (purchases.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        // On the very first load with no results, the hint text is not replaced.
                        if (!firstLoad) emptyHintView.setText("暂无相关采购单哦~");
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Same teardown as the "完成" branch in onDuTitleClicked, unchecking the items too.
     */
    private void exitEditMode() {
        editMode = false;
        adapter.setEditMode(editMode);
        adapter.setAllChecked(false);
        selectAllView.setText("全部");
        titleBar.setRightestText("编辑");
        titleBar.getRighterContainer().setVisibility(View.VISIBLE);
        titleBar.getLeftContainer().setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
    }


    /**
     * Reloads using page as it currently stands and then leaves edit mode.
     */
    @Override
    public void onSelectionChanged(ArrayList<Integer> selection) {
        loadPurchases();
        exitEditMode();
    }

    @Override
    public void onLoadMore() {
        loadPurchases();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the filter screen launched in onClick, and 2 from the search
        // screen launched from the title bar.
        if (requestCode == 1 && data != null) {
            ReceivedPurchaseFilterActivity.ResultFilter resultFilter = (ReceivedPurchaseFilterActivity.ResultFilter) data.getSerializableExtra("INTENT_RESULT_FILTER");
            if (resultFilter != null) {
                // resetFilter first turns sortView gray; the copied values then replace every
                // filter field except searchPlantId.
                resetFilter();
                acceptFilter = resultFilter.acceptStatus;
                readFilter = resultFilter.readStatus;
                outtimeFilter = resultFilter.outtimeStatus;
                startDate = resultFilter.startDate;
                endDate = resultFilter.endDate;

                // Clears the tab highlight, because the filter screen's choice now defines the
                // query instead of a tab.
                menuTab.setSelectedIndex(-1, false);
                sortView.setTextColor(greenColor);
                page = 1;
                loadPurchases();
            }
        } else if (requestCode == 2 && data != null) {
            SearchPlant searchInfo = (SearchPlant) data.getSerializableExtra("RESULT_SEARCH_INFO");
            if (searchInfo != null) {
                // A new search drops the other filters, keeps only the plant id and highlights the
                // first tab.
                resetFilter();
                searchPlantId = searchInfo.getId();
                String plantName = searchInfo.getName();
                // The title keeps its previous text when the search result has no name.
                if (!TextUtils.isEmpty(plantName)) titleBar.setTitleText(plantName + "的采购单");
                menuTab.setSelectedIndex(0, false);
                page = 1;
                loadPurchases();
            }
        } else if (resultCode == 5719) {
            // a quote was sent for the purchase at this position
            Purchase purchase = adapter.getItem(requestCode);
            if (purchase != null) {
                purchase.setQuote_count(purchase.getQuote_count() + 1);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // tv_delete is only made visible while at least one item is checked (see the selection
        // listener in initData).
        if (id == R.id.tv_delete) {
            adapter.deleteChecked();
        } else if (id == R.id.tv_all) {
            // The same view reads "标记" with items checked and opens the mark popup, and reads "全部"
            // otherwise and opens the popup that acts on all items.
            if (adapter.getCheckedPositions().size() > 0) {
                markPopup.show(anchorLayout);
            } else {
                deletePopup.show(anchorLayout);
            }
        } else if (id == R.id.tv_go_send_supply) {
            startActivity(new Intent(activity, SendSupplyActivity.class));
        } else if (id == R.id.tv_type_sort || id == R.id.iv_type_sort) {
            // Packs the current filter into a ResultFilter so the filter screen opens with these
            // choices preselected; its answer returns under request code 1.
            ReceivedPurchaseFilterActivity.ResultFilter sortFilter = new ReceivedPurchaseFilterActivity.ResultFilter();
            sortFilter.acceptStatus = acceptFilter;
            sortFilter.readStatus = readFilter;
            sortFilter.outtimeStatus = outtimeFilter;
            sortFilter.startDate = startDate;
            sortFilter.endDate = endDate;
            Intent intent = new Intent(activity, ReceivedPurchaseFilterActivity.class);
            intent.putExtra("INTENT_RESULT_FILTER", sortFilter);
            startActivityForResult(intent, 1);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDuTitleClicked(View view) {
        switch (view.getId()) {
            case R.id.actionbar_fl_left:
                // Turns editing off in the adapter, hides the delete button and restores the
                // search and back icons.
                adapter.setEditable(false);
                deleteView.setVisibility(View.GONE);
                titleBar.setRighterIcon(R.drawable.icon_searchbox);
                titleBar.setLeftIcon(R.drawable.icon_back);
                break;
            case R.id.actionbar_fl_righter:
                ImageView righter = titleBar.getRighterIcon();
                // The search screen opens only while the search icon is visible; edit mode hides
                // the container holding it.
                if (righter != null && righter.getVisibility() == View.VISIBLE) {
                    startActivityForResult(new Intent(activity, SeachReceivedPurchaseActivity.class), 2);
                }
                break;
            case R.id.actionbar_fl_rightest:
                // Each tap flips editMode. Entering it hides the left and search items and shows
                // the bottom bar; leaving it also unchecks everything and restores the labels, the
                // same steps as exitEditMode.
                editMode = !editMode;
                if (editMode) {
                    adapter.setEditMode(editMode);
                    titleBar.setRightestText("完成");
                    titleBar.getRighterContainer().setVisibility(View.GONE);
                    titleBar.getLeftContainer().setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    adapter.setEditMode(editMode);
                    adapter.setAllChecked(false);
                    selectAllView.setText("全部");
                    titleBar.setRightestText("编辑");
                    titleBar.getRighterContainer().setVisibility(View.VISIBLE);
                    titleBar.getLeftContainer().setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiveEvent(EventMessage eventMessage) {
        super.onReceiveEvent(eventMessage);
        String eventCode = eventMessage.code;
        if ("send_report_succeed".equals(eventCode)) {
            // The event data is a position in purchases; the quote count is set to 1 rather than
            // incremented.
            int index = (int) eventMessage.data;
            Purchase purchase = purchases.get(index);
            purchase.setQuote_count(1);
            purchases.set(index, purchase);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // Setting page to 1 makes loadPurchases clear the list before the reload.
        XListUtils.onRefreshStart(listView);
        page = 1;
        loadPurchases();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_purchase_list;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setEventBusEnabled(true);
        // Passing this as the click listener routes title taps to onDuTitleClicked.
        titleBar = DuTitleNormal.create(this, this).setTitleText("收到的采购单").applyDefaultBackground().setRighterIcon(R.drawable.icon_searchbox).setRightestText("编辑");
        listView = findViewById(R.id.xlv_purchase_list);
        emptyView = findViewById(R.id.lay_empty_view);
        emptyActionView = emptyView.findViewById(R.id.tv_go_send_supply);
        emptyHintView = emptyView.findViewById(R.id.tv_empty_hint);
        grayColor = getResources().getColor(R.color.rgb_505050);
        greenColor = getResources().getColor(R.color.green_g155_main);
        sortView = findViewById(R.id.tv_type_sort);
        // The adapter shares the purchases list with this activity.
        adapter = new ReceivedPurchaseAdapter(activity, purchases);
        menuTab = findViewById(R.id.dmt_menus);
        anchorLayout = findViewById(R.id.li_purchase);
        findViewById(R.id.actionbar_v_line).setVisibility(View.GONE);
        bottomBar = findViewById(R.id.xlv_purchase_bottom);
        selectAllView = findViewById(R.id.tv_all);
        deleteView = findViewById(R.id.tv_delete);

        deletePopup = new PopupMore(activity, deleteMenuItems);
        deletePopup.setOnPopClick(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int position, PopupMore.PopMenu item) {
                // Delete popup: item 0 clears every purchase through the adapter, and item 1 marks
                // all of them with read argument 0.
                if (position != 0) {
                    if (position == 1) {
                        adapter.markAllRead(0);
                    }
                } else {
                    adapter.clearPurchases();
                }
            }
        });
        markPopup = new PopupMore(activity, markMenuItems);
        markPopup.setOnPopClick(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int position, PopupMore.PopMenu item) {
                // Mark popup: item 0 ("标记为未读") passes 1 and item 1 ("标记为已读") passes 0, along with
                // the checked positions.
                ArrayList checked = adapter.getCheckedPositions();
                if (position != 0) {
                    if (position == 1) {
                        adapter.markSelectedRead(checked, 0);
                    }
                } else {
                    adapter.markSelectedRead(checked, 1);
                }
            }
        });
    }

    @Override
    protected void initListener() {
        // Opening this screen saves 0 under countKeys[8] and notifies the count listeners.
        UserCountManager.getInstance().init(activity).saveCount(UserCountManager.countKeys[8], 0);
        UserCountManager.getInstance().notifyListeners();
        listView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        emptyActionView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        // Registers this activity as the list listener, so pull-down calls onRefresh and scrolling
        // to the end calls onLoadMore.
        XListUtils.setup(listView, this);
        adapter.setSelectionListener(this);
        sortView.setOnClickListener(this);
        findViewById(R.id.iv_type_sort).setOnClickListener(this);
        menuTab.setTitlesWithListener(0, new DuMenuTab.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index, DuMenuTab.TabStyle title) {
                // Each tab change starts from default filters; searchPlantId is kept.
                resetFilter();
                // tab 1 lists purchases that are about to end
                if (index != 1) {
                    acceptFilter = index;
                } else {
                    outtimeFilter = 0;
                }
                LogUtils.log("---------- index = " + index);
                // The "send supply" action in the empty view is offered only on tab 0.
                if (index == 0) {
                    emptyActionView.setVisibility(View.VISIBLE);
                } else {
                    emptyActionView.setVisibility(View.GONE);
                }
                page = 1;
                loadPurchases();
            }
        }, tabTitles);
        // Updates the bottom bar to match the check state: with any item checked the select-all
        // view becomes "标记" and the delete button appears.
        adapter.setSelectionListener(new ReceivedPurchaseAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                if (adapter.getCheckedPositions().size() > 0) {
                    selectAllView.setText("标记");
                    deleteView.setVisibility(View.VISIBLE);
                } else {
                    selectAllView.setText("全部");
                    deleteView.setVisibility(View.GONE);
                }
            }
        });
        adapter.setReadCallback(new ReceivedPurchaseAdapter.ReadCallback() {
            @Override
            public void onReadFinished(boolean isSucceed) {
                // Edit mode stays on when marking fails, so the selection is kept.
                if (isSucceed) exitEditMode();
            }
        });
        adapter.setClearCallback(new ReceivedPurchaseAdapter.ClearCallback() {
            @Override
            public void onClearFinished(boolean isSucceed) {
                // After a clear, the list reloads from page 1 and edit mode ends whether or not
                // the clear succeeded.
                onRefresh();
                exitEditMode();
            }
        });
    }
}
