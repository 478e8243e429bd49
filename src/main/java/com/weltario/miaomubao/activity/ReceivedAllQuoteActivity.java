/*
 * Shows the quotes the user has received in a paged pull-to-refresh list, narrowed by a tab (all,
 * unread, starred), a per-row menu, a filter screen or a plant search. Every filter change clears
 * the filter fields, sets its own and calls loadQuotes(-1), which empties the list and fetches the
 * first page; load-more passes the last quote's id instead. The filter fields are shared state
 * read by every request, so they must be set before the load starts. An edit mode lets the user
 * check rows and star or mark them read as a batch through the adapter, whose result listeners
 * then leave edit mode.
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
import com.weltario.miaomubao.adapter.ReceivedQuoteAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.widget.pub.PopupMore;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceivedAllQuoteActivity extends BaseActivity implements XListView.IXListViewListener, TitleClickListener, OnItemMoreListener, PopupMore.OnPopClick {

    private DuTitleNormal titleBar;
    private XListView listView;

    private View emptyView;
    private TextView emptyHint;
    private View goSendPurchaseView;
    private DuMenuTab menuTab;
    /**
     * Order matches positions 0, 1 and 2 handled in onTabSelected.
     */
    private final String[] tabTitles = new String[]{"全部", "未读", "星标"};

    private ReceivedQuoteAdapter adapter;
    private List<PQuote> quotes = new ArrayList<>();
    /**
     * Starts true and turns false once any response has returned quotes; the empty hint text is
     * only replaced when the list comes back empty after that.
     */
    private boolean loaded = true;

    private int readFilter = -1;    // 已读状态 -1全部，1未读
    private int starFilter = -1;    // 星标状态 -1全部，1星标
    /**
     * Set only by a plant search result; resetFilters leaves it alone, so the chosen plant stays
     * in force across later tab, menu and filter-screen changes.
     */
    private int plantId = 0;        // 苗木id
    // more menu
    private String userFilter = null;  // 过滤采购单同一个人
    private String pidFilter = null;   // 过滤同一个苗木采购单
    private String purchaseSidFilter = null; // 发布的采购单
    /**
     * Y and Z carry the start and end dates exchanged with the filter screen.
     */
    private String filterValueY = null;          // 时间y
    private String filterValueZ = null;          // 时间z
    // more menu & options
    private PopupMore itemMenu;
    /**
     * Positions 0 to 3 match the branches of onPopClick; option 0 has its %s filled with 加 or 去除
     * from the quote's star state before each show.
     */
    private final String[] itemMenuOptions = new String[]{
            "为此报价%s星标", "只看此报价人的报价", "只看此采购的苗木报价", "只看此采购的所有苗木报价"};

    private RelativeLayout bottomLayout;
    private TextView allTextView;
    private LinearLayout quoteLayout;
    private PopupMore readPopup;
    /**
     * Shown when no row is checked; its single option marks all quotes read through the adapter.
     */
    private final String[] readMenuOptions = new String[]{"标记为已读"};

    private PopupMore markPopup; // 多选时弹出的
    /**
     * Both options are formatted from the first checked quote in onClick: for example a first
     * checked quote with star 1 and unread 0 shows 去除星标 and 标记为未读.
     */
    private final String[] starReadOptions = new String[]{"%s星标", "标记为%s读"};

    private TextView sortView;
    private int grayColor;
    /**
     * Gray is the sort label's normal color; green marks a filter set outside the three tabs.
     */
    private int greenColor;


    /**
     * Clears every filter except plantId and grays the sort label; callers set their own filter
     * after this, so reset must come before set.
     */
    private void resetFilters() {
        sortView.setTextColor(grayColor);
        readFilter = -1;
        starFilter = -1;
        userFilter = null;
        pidFilter = null;
        purchaseSidFilter = null;
        filterValueY = null;
        filterValueZ = null;
    }

    private void loadQuotes(int quoteId) {
        // A negative id means a fresh first page: old rows are dropped and the adapter is told at
        // once, so no stale rows show under the new filter. Otherwise the id is the last loaded
        // quote's id, used as the paging cursor.
        if (quoteId < 0) { // refresh
            quotes.clear();
            adapter.notifyDataSetChanged();
        }

        // All nine filter values travel in every request; -1 and null stand for no filter on that
        // field.
        HttpRequest.RequestParams params = ApiRequestParams.quoteQueryParams(quoteId, readFilter,
                starFilter, plantId, userFilter, pidFilter, purchaseSidFilter, filterValueY, filterValueZ);
        LogUtils.log("-----------" + params);
        presenter.get(activity, ApiRequestParams.apiUrl("/purchase/user/quotes"), params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String error_msg) {
                // On failure the rows already shown stay as they are.
                XListUtils.onLoadFailed(listView);
                ToastUtils.show(activity, "加载数据失败,请稍候重试");
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject json = JsonUtils.parseObject(content);
                JSONArray jsonArray = JsonUtils.getArray(json, "purchase_quotes");
                int length = JsonUtils.length(jsonArray);
                // Rows are appended, relying on the earlier clear for a refresh; the page length,
                // or 0 for an empty page, is passed to XListUtils.onLoadFinished.
                if (length > 0) {
                    loaded = false;
                    for (int i = 0; i < length; i++) {
                        quotes.add(new PQuote(JsonUtils.getObject(jsonArray, i)));
                    }
                    adapter.notifyDataSetChanged();
                    XListUtils.onLoadFinished(listView, length);
                } else {
                    XListUtils.onLoadFinished(listView, 0);
                }
                // Visibility follows the whole list, not this page, so an empty load-more page
                // after loaded rows keeps the list shown.
                if (quotes.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    if (!loaded) {
                        emptyHint.setText("暂无相关报价单哦~");
                    }
                }
            }
        });
    }

    /**
     * Posts a read mark only when the quote's unread flag is 1; a quote already read only gets a
     * toast. On success it redraws the list without changing the quote's own unread value.
     */
    @Deprecated
    private void markQuoteRead(final PQuote quote) {
        if (quote == null) return;
        if (quote.getUnread() == 1) {
            String apiUrl = ApiRequestParams.apiUrl("/purchase/quote/id/read");
            HttpRequest.RequestParams params = ApiRequestParams.quoteIdParams(quote);
            presenter.post(activity, apiUrl, params, new EmptyCallback() {
                @Override
                public void onFailure(int statusCode, String error_msg) {
                    ToastUtils.show(activity, "操作失败");
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    if (JsonUtils.isSuccess(content)) {
                        adapter.notifyDataSetChanged();
                        ToastUtils.show(activity, "操作成功");
                    } else ToastUtils.show(activity, "操作失败");
                }
            });
        } else ToastUtils.show(activity, "没接口...");
    }



    /**
     * Leaves edit mode and clears the adapter's checks, as the "完成" branch in onDuTitleClicked
     * does.
     */
    private void exitEditMode() {
        editMode = false;
        adapter.setEditable2(false);
        adapter.setAllChecked(false);
        allTextView.setText("全部");
        titleBar.setRightestText("编辑");
        titleBar.getRighterContainer().setVisibility(View.VISIBLE);
        titleBar.getLeftContainer().setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
    }

    /**
     * Sends the toggle and flips the local star between 1 and 0 only after the server reports
     * success, so a refused request leaves the row unchanged.
     */
    private void toggleStar(final PQuote quote) {
        if (quote == null) return;
        String apiUrl = ApiRequestParams.apiUrl("/purchase/quote/star");
        HttpRequest.RequestParams params = ApiRequestParams.quoteStarToggleParams(quote);
        presenter.post(activity, apiUrl, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String error_msg) {
                ToastUtils.show(activity, "操作失败");
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (JsonUtils.isSuccess(content)) {
                    quote.setStar(quote.getStar() == 1 ? 0 : 1);
                    adapter.notifyDataSetChanged();
                    ToastUtils.show(activity, "操作成功");
                } else ToastUtils.show(activity, "操作失败");
            }
        });
    }

    // start

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        (titleBar = DuTitleNormal.create(this, this).applyDefaultBackground())
                .setTitleText("收到的报价单")
                .setRighterIcon(R.drawable.icon_searchbox)
                .setRightestText("编辑");

        listView = (XListView) findViewById(R.id.xlv_all_quote);

        emptyView = findViewById(R.id.lay_empty_view);
        emptyHint = (TextView) emptyView.findViewById(R.id.tv_empty_hint);

        goSendPurchaseView = findViewById(R.id.tv_go_send_purchase);

        menuTab = (DuMenuTab) findViewById(R.id.dmt_menus);

        // Colors are read once here and applied to sortView by resetFilters and the filter
        // branches.
        grayColor = getResources().getColor(R.color.rgb_505050);
        greenColor = getResources().getColor(R.color.green_g155_main);
        sortView = (TextView) findViewById(R.id.tv_type_sort);

        bottomLayout = (RelativeLayout) findViewById(R.id.rl_quote_bottom);
        allTextView = (TextView) findViewById(R.id.tv_all);
        quoteLayout = (LinearLayout) findViewById(R.id.li_quote);

        View lineView = findViewById(R.id.actionbar_v_line);
        lineView.setVisibility(View.GONE);

        // The adapter holds the same list object that loadQuotes fills and clears, so
        // notifyDataSetChanged is all it needs after each change.
        adapter = new ReceivedQuoteAdapter(activity, quotes);
        adapter.setOnMoreClickListener(this);

        // menu tab
        menuTab.setTitlesWithListener(0, new DuMenuTab.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, DuMenuTab.TabStyle style) {
                // Each tab clears the filters, sets its own, shows the send-purchase link only on
                // the all tab, and reloads from the first page.
                if (position == 0) {
                    resetFilters();
                    goSendPurchaseView.setVisibility(View.VISIBLE);
                    loadQuotes(-1);
                } else if (position == 1) {
                    resetFilters();
                    readFilter = 1;
                    goSendPurchaseView.setVisibility(View.GONE);
                    loadQuotes(-1);
                } else if (position == 2) {
                    resetFilters();
                    starFilter = 1;
                    goSendPurchaseView.setVisibility(View.GONE);
                    loadQuotes(-1);
                }
            }
        }, tabTitles);

        // more menu
        itemMenu = new PopupMore(activity, itemMenuOptions);
        itemMenu.setOnItemSelectedListener(this);

        // read menu
        readPopup = new PopupMore(activity, readMenuOptions);
        // Position 0 is the only option, so any other value does nothing.
        readPopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int pos, PopupMore.PopMenu item) {
                if (pos == 0) { // mark read all
                    adapter.markAllRead(0); // 标记全部已读
                }
            }
        });

        // star & read menu
        markPopup = new PopupMore(activity, starReadOptions);
        markPopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int pos, PopupMore.PopMenu item) {
                // distribute actions
                ArrayList<Integer> checkedPositions = adapter.getCheckedPositions();
                // Only the first checked row is read, so its star and unread states choose one
                // action for all checked rows; onClick shows this popup only when at least one row
                // is checked.
                int checkedPosition = checkedPositions.get(0);
                PQuote quote = adapter.getItem(checkedPosition);
                markPopup.setTag(quote);
                int isStar = quote.getStar();
                int isUnread = quote.getUnread();
                // A first checked row with star 1 makes starSelected unstar every checked row with
                // 0; star 0 stars them all with 1.
                if (pos == 0) { // toggle star
                    if (isStar == 1) { // 按取消操作
                        adapter.starSelected(checkedPositions, 0);
                    } else { // 按加星标操作
                        adapter.starSelected(checkedPositions, 1);
                    }
                } else if (pos == 1) { // toggle read
                    // A first checked row with unread 1 marks every checked row read with 0;
                    // otherwise they are all marked unread with 1.
                    if (isUnread == 1) { // 按已读操作
                        adapter.markSelectedRead(checkedPositions, 0);
                    } else { // 按未读操作
                        adapter.markSelectedRead(checkedPositions, 1);
                    }
                }

            }
        });

    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);

        // clear count
        UserCountManager.getInstance().init(activity).saveCount(UserCountManager.countKeys[2], 0);
        UserCountManager.getInstance().notifyListeners();
        // The first load is tab 0's, selected in initView; a second one here listed each quote
        // twice.
    }

    @Override
    protected void initData() {
        // All four views route to onClick, which picks the action by view id.
        goSendPurchaseView.setOnClickListener(this);
        sortView.setOnClickListener(this);
        findViewById(R.id.iv_type_sort).setOnClickListener(this);
        allTextView.setOnClickListener(this);

        // This activity is the list listener, so pull-down and load-more reach onRefresh and
        // onLoadMore.
        XListUtils.setup(listView, this);


        adapter.setOnCheckChangeListener(new ReceivedQuoteAdapter.OnCheckChangeListener() {
            @Override
            public void onChecked() {
                // The label also decides what onClick shows: 标记 opens the star/read popup, 全部 the
                // mark-all-read popup.
                if (adapter.getCheckedPositions().size() > 0) {
                    allTextView.setText("标记");
                } else {
                    allTextView.setText("全部");

                }
            }
        });

        adapter.setOnReadAllListener(new ReceivedQuoteAdapter.OnReadAllListener() {
            @Override
            public void onResult(boolean isSuccess) {
                // Marking all read reloads from the first page, while the star and mark-read
                // results below only leave edit mode.
                onRefresh();
                exitEditMode();
            }
        });

        adapter.setOnStarListener(new ReceivedQuoteAdapter.OnStarListener() {
            @Override
            public void onResult(boolean isSuccess) {
                exitEditMode();
            }
        });

        adapter.setOnMarkReadListener(new ReceivedQuoteAdapter.OnMarkReadListener() {
            @Override
            public void onResult(boolean isSuccess) {
                exitEditMode();
            }
        });

    }

    // end init

    // item more menu

    @Override
    public void onItemMore(View v, int position) {
        // A null quote or a missing menu shows nothing; the quote is kept as the menu's tag for
        // onPopClick to read back.
        PQuote quote = adapter.getItem(position);
        if (quote != null && itemMenu != null) {
            itemMenu.setTag(quote);
            itemMenu.setItemText(0, TextUtil.formatSafe(itemMenuOptions[0], quote.getStar() == 0 ? "加" : "去除"));
            // The menu is anchored on the parent of the clicked view rather than the view itself.
            itemMenu.show((View) v.getParent());
        }
    }

    @Override
    public void onPopClick(int pos, PopupMore.PopMenu item) {
        PQuote quote = null;
        try {
            // If the tag cannot be cast, quote stays null; markQuoteRead and toggleStar return on
            // null and positions 1 to 3 check it, so nothing is sent.
            quote = (PQuote) itemMenu.getTag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Position -1 routes to the read mark; positions 0 to 3 follow the order of
        // itemMenuOptions.
        if (pos == -1) { // 标记为已读
            markQuoteRead(quote);
        } else if (pos == 0) { // 星标
            toggleStar(quote);
        } else if (pos == 1) { // 只看此报价人的报价
            // Each list filter clears the others, sets the tab bar to index -1 (none of positions
            // 0 to 2), greens the sort label, sets one filter and reloads.
            if (quote != null && quote.getCreate_user() != null) {
                resetFilters();
                menuTab.setSelectedIndex(-1, false);
                sortView.setTextColor(greenColor);
                userFilter = quote.getCreate_user().getUserid();
                loadQuotes(-1);
            }
        } else if (pos == 2) { // 采购单报价
            if (quote != null && quote.getPurchase() != null) {
                resetFilters();
                menuTab.setSelectedIndex(-1, false);
                sortView.setTextColor(greenColor);
                // Option 2 filters by the purchase's sid, while option 3 below filters by the
                // quote's pid.
                purchaseSidFilter = quote.getPurchase().getSid();
                loadQuotes(-1);
            }
        } else if (pos == 3) { // 苗木id, 同一个采购单
            if (quote != null) {
                resetFilters();
                menuTab.setSelectedIndex(-1, false);
                sortView.setTextColor(greenColor);
                pidFilter = quote.getPid();
                loadQuotes(-1);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the filter screen started from onClick; its read and star states and
        // both dates replace the current ones.
        if (requestCode == 1 && data != null) { // filter
            ReceivedQuoteFilterActivity.ResultFilter resultFilter = (ReceivedQuoteFilterActivity.ResultFilter) data.getSerializableExtra("INTENT_RESULT_FILTER");
            if (resultFilter != null) {
                resetFilters();

                readFilter = resultFilter.readState;
                starFilter = resultFilter.starState;
                filterValueY = resultFilter.startDate;
                filterValueZ = resultFilter.endDate;

                menuTab.setSelectedIndex(-1, false);
                sortView.setTextColor(greenColor);
                loadQuotes(-1);
            }
        } else if (requestCode == 2 && data != null) { // search result
            SearchPlant info = (SearchPlant) data.getSerializableExtra("RESULT_SEARCH_INFO");
            if (info != null) {
                resetFilters();
                plantId = info.getId();
                String search_plant_name = info.getName();
                if (!TextUtils.isEmpty(search_plant_name)) {
                    titleBar.setTitleText(search_plant_name + "的报价单");
                }
                menuTab.setSelectedIndex(0, false);
                loadQuotes(-1);
            }
        }
    }

    // edit
    private boolean editMode = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_go_send_purchase:
                Intent intent = new Intent(activity, SendPurchaseChoiceActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_type_sort:
            case R.id.iv_type_sort:
                // The filter screen is seeded with the current values so it opens showing them.
                ReceivedQuoteFilterActivity.ResultFilter filter = new ReceivedQuoteFilterActivity.ResultFilter();
                filter.readState = readFilter;
                filter.starState = starFilter;
                filter.startDate = filterValueY;
                filter.endDate = filterValueZ;
                Intent i = new Intent(activity, ReceivedQuoteFilterActivity.class);
                i.putExtra("INTENT_RESULT_FILTER", filter);
                startActivityForResult(i, 1);
                break;
            case R.id.tv_all: // 全部 - 标记
                if (adapter.getCheckedPositions().size() > 0) {
                    // The first checked row supplies the star and read states that fill both popup
                    // labels.
                    Integer integer = (Integer) adapter.getCheckedPositions().get(0);
                    PQuote quote = adapter.getItem(integer);
                    markPopup.setTag(quote);
                    markPopup.setItemText(0, TextUtil.formatSafe(starReadOptions[0], quote.getStar() == 0 ? "加" : "去除"));
                    markPopup.setItemText(1, TextUtil.formatSafe(starReadOptions[1], quote.getUnread() == 0 ? "未" : "已"));
                    markPopup.show(quoteLayout);
                } else {
                    readPopup.show(quoteLayout);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onDuTitleClicked(View child) {
        switch (child.getId()) {
            // Leaves the adapter's editable state and restores the search and back icons.
            case R.id.actionbar_fl_left: // end edit
                adapter.setEditable(false);
                titleBar.setRighterIcon(R.drawable.icon_searchbox);
                titleBar.setLeftIcon(R.drawable.icon_back);
                break;
            case R.id.actionbar_fl_righter: // search
                ImageView righterIcon = titleBar.getRighterIcon();
                // Search opens only while its icon is visible; edit mode hides the whole righter
                // container.
                if (righterIcon != null && righterIcon.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(activity, SearchReceivedAllQuoteActivity.class);
                    startActivityForResult(intent, 2);
                }
                break;
            case R.id.actionbar_fl_rightest: // edit
                // The ^= flips editMode and tests the new value: false becomes true and enters
                // edit mode, true becomes false and leaves it.
                if (editMode ^= true) {
                    adapter.setEditable2(true);
                    titleBar.setRightestText("完成");
                    titleBar.getRighterContainer().setVisibility(View.GONE);
                    titleBar.getLeftContainer().setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    // Same steps as exitEditMode: checks are cleared and the title and bottom bar
                    // return to browsing.
                    adapter.setEditable2(false);
                    adapter.setAllChecked(false);
                    allTextView.setText("全部");
                    titleBar.setRightestText("编辑");
                    titleBar.getRighterContainer().setVisibility(View.VISIBLE);
                    titleBar.getLeftContainer().setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // The last quote's id is the cursor: a list ending with id 57 asks for the page after 57;
        // an empty list just stops the footer without a request.
        if (quotes.size() > 0) {
            PQuote quoteZ = quotes.get(quotes.size() - 1);
            loadQuotes(quoteZ.getId());
        } else XListUtils.stopLoadMore(listView);
    }

    @Override
    public void onRefresh() {
        // Restarts from the first page with the current filters.
        XListUtils.onRefreshStarted(listView);
        loadQuotes(-1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_received_all_quote;
    }


}
