/*
 * Searches plant names in a local plant database and lists the quotes received for the chosen
 * plant, with paging, tabs, a filter screen, per-row actions and multi-select marking. Typed text
 * goes through afterTextChanged and applySearch, which either shows saved search history or runs
 * DbAsyncTask for suggestions. Picking a suggestion saves it to history, sets plantId and calls
 * loadQuotes. Every tab, popup and filter-screen result rewrites the shared filter fields and then
 * reloads with loadQuotes(-1), which reads those fields into the request. Results fill the quotes
 * list that ReceivedQuoteAdapter shows. initBasic creates the views, adapters and popups that the
 * later callbacks use.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.components.DuMenuTab;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.ReceivedQuoteAdapter;
import com.weltario.miaomubao.adapter.SearchableAdapter;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.db.PlantDatabaseOperator;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

// 继承 BaseActivity 类
public class SearchReceivedAllQuoteActivity extends BaseActivity implements XListView.IXListViewListener,
        TitleClickListener, OnItemMoreListener, PopupMore.OnPopClick,
        AdapterView.OnItemClickListener {
    private final String TAG = "SearchReceivedAllQuoteActivity";

    private XListView quoteListView;
    private View purchaseButton;
    private View emptyView;
    private TextView emptyHintText;
    private DuMenuTab menuTab;
    /**
     * Tab order matters: position 1 sets filterType and position 2 sets filterStatus in the tab
     * listener, so All, Unread and Starred map to those fields.
     */
    private final String[] tabNames = new String[]
            {"全部", "未读", "星标"};
    /**
     * Per-row actions for sortPopup, handled by position in onPopClick; the %s in the first item
     * is filled with the add or remove wording from the quote's star state before each show.
     */
    private final String[] sortItems = new String[]
            {"为此报价%s星标", "只看此报价人的报价",
                    "只看此采购的苗木报价", "只看此采购的所有苗木报价"};
    private final String[] readItems = new String[]
            {"标记为已读"};
    /**
     * Labels for markPopup; both %s slots are filled from the first checked quote in onClick, so
     * they describe the action that the popup's listener will apply.
     */
    private final String[] markItems = new String[]
            {"%s星标", "标记为%s读"};

    private TextView typeSortView;
    private TextView selectAllText;
    private RelativeLayout bottomLayout;
    private DuTitleNormal titleBar;
    private LinearLayout quoteLayout;
    private int normalColor;
    private int selectedColor;
    private ReceivedQuoteAdapter quoteAdapter;
    private List<PQuote> quotes = new ArrayList<>();
    /**
     * Starts true and turns false once any page returns rows; the empty hint text is only replaced
     * after that has happened.
     */
    private boolean hasLoadedData = true;

    private EditText searchEdit;
    private ImageView clearButton;
    private ListView searchListView;
    private LinearLayout resultLayout;
    private SearchableAdapter searchAdapter;
    private SharedPreferences historyPrefs;
    private TextView clearHistoryText;
    private View headerView;
    private TextView headerText;
    private View headerLine;
    private ImageView headerIcon;
    private LinearLayout headerSpace;

    private PopupMore sortPopup;
    private PopupMore readPopup;
    private PopupMore markPopup;

    /**
     * -1 means no read-state filter; tab 1 and the filter screen's readState set it, and
     * resetFilter clears it.
     */
    private int filterType = -1;
    /**
     * -1 means no star filter; tab 2 and the filter screen's starState set it.
     */
    private int filterStatus = -1;
    /**
     * Stays 0 until a suggestion, a history entry or a search result sets it; resetFilter does not
     * touch it, so the plant choice survives every filter change.
     */
    private int plantId = 0;
    private String userId = null;
    private String productId = null;
    private String purchaseId = null;
    /**
     * Carries the filter screen's startDate in both directions, despite its name.
     */
    private String filterCategoryId = null;
    /**
     * Carries the filter screen's endDate in both directions, despite its name.
     */
    private String filterOrder = null;

    private int pageNumber = 1;
    private int pageSize = 5;
    private int unsetValue = -1;
    private final int defaultMode = 1;
    private String plantName;
    private String plantUnit;
    private List<SearchPlant> searchResults = new ArrayList<>();
    /**
     * Set from the chosen suggestion in onItemClick.
     */
    private String lastSearchText = "";
    private PlantDatabaseOperator plantDb = PlantDatabaseOperator.getInstance();
    /**
     * True while the rows show check boxes and the bottom bar is visible; toggled by the rightmost
     * title button and cleared by exitSelectionMode.
     */
    private boolean selectionMode = false;
    /**
     * Starts false, so the first tab callback that comes while the search box is empty only arms
     * the flag and loads nothing.
     */
    private boolean refreshOnTabChange;
    /**
     * Set to false just before a programmatic setText so that one afterTextChanged call skips the
     * reset and search; the watcher always turns it back on.
     */
    private boolean textWatchEnabled = true;
    private int menuIndex = 0;
    private boolean hasHeaderView = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_seach_received_all_quote;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        (titleBar = DuTitleNormal.create(this, this).applyDefaultBackground()).setRightestText("编辑");
        quoteListView = (XListView) findViewById(R.id.xlv_all_quote);

        emptyView = findViewById(R.id.lay_empty_view);
        emptyHintText = (TextView) emptyView.findViewById(R.id.tv_empty_hint);
        purchaseButton = findViewById(R.id.tv_go_send_purchase);
        menuTab = (DuMenuTab) findViewById(R.id.dmt_menus);

        normalColor = getResources().getColor(R.color.rgb_505050);
        selectedColor = getResources().getColor(R.color.green_g155_main);
        typeSortView = (TextView) findViewById(R.id.tv_type_sort);
        bottomLayout = (RelativeLayout) findViewById(R.id.rl_quote_bottom);
        selectAllText = (TextView) findViewById(R.id.tv_all);
        quoteLayout = (LinearLayout) findViewById(R.id.li_quote);
        quoteAdapter = new ReceivedQuoteAdapter(activity, quotes);
        quoteAdapter.setOnMoreClickListener(this);

        searchEdit = (EditText) findViewById(R.id.actionbar_et_title);
        clearButton = (ImageView) findViewById(R.id.actionbar_iv_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which runs applySearch on an empty
                // string and reloads history; the visibility changes after it then force the
                // suggestion list back into view.
                searchEdit.setText("");
                searchListView.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
        });

        View backButton = findViewById(R.id.actionbar_iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchListView = (ListView) findViewById(R.id.lv_search);
        resultLayout = (LinearLayout) findViewById(R.id.ll_result);
        searchAdapter = new SearchableAdapter(activity, searchResults);
        // History lives in its own preferences file: each key is a plant name and each value is a
        // string set holding that plant's unit and its id.
        historyPrefs = getSharedPreferences("SearchReceivedAllQuoteActivity", MODE_PRIVATE);

        searchListView.setAdapter(searchAdapter);
        // The footer's text clears all history, and its clicks are routed to onClick by view id.
        View footerView = getLayoutInflater().inflate(R.layout.footer_search_supply_list, null);
        clearHistoryText = (TextView) footerView.findViewById(R.id.tv_footer_text1);
        clearHistoryText.setOnClickListener(this);
        searchListView.addFooterView(footerView);
        headerView = getLayoutInflater().inflate(R.layout.header_search_supply_just_use, null);
        headerView.findViewById(R.id.ll_item).setOnClickListener(this);
        headerText = (TextView) headerView.findViewById(R.id.tv_text);
        headerLine = headerView.findViewById(R.id.v_son_of_bitch_line);
        headerIcon = (ImageView) headerView.findViewById(R.id.iv_saerch_icon);
        headerSpace = (LinearLayout) headerView.findViewById(R.id.ll_view_sapce);
        searchListView.setOnItemClickListener(this);
        searchListView.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        loadHistory();

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A user edit resets to the All tab, drops every filter and restarts paging before
                // looking up suggestions for the trimmed text.
                if (textWatchEnabled) {
                    menuIndex = 0;
                    resetFilter();
                    typeSortView.setTextColor(normalColor);
                    menuTab.setSelectedIndex(menuIndex, false);
                    pageNumber = 1;
                    applySearch(s.toString().trim());
                }
                // Re-enabled on every call, so a disabled watcher skips exactly one change.
                textWatchEnabled = true;
            }
        });

        menuTab.setTitlesWithListener(0, new DuMenuTab.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, DuMenuTab.TabStyle style) {
                // Each tab first clears all filters, then sets at most one: tab 1 sets filterType
                // to 1 and tab 2 sets filterStatus to 1.
                if (position == 0) {
                    resetFilter();
                    purchaseButton.setVisibility(View.GONE);
                } else if (position == 1) {
                    resetFilter();
                    filterType = 1;
                    purchaseButton.setVisibility(View.GONE);
                } else if (position == 2) {
                    resetFilter();
                    filterStatus = 1;
                    purchaseButton.setVisibility(View.GONE);
                }

                // With an empty search box the reload is skipped once, through refreshOnTabChange;
                // with text present every tab change reloads the first page.
                String name = searchEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    if (refreshOnTabChange) {
                        loadQuotes(-1);
                    }
                    refreshOnTabChange = true;
                } else {
                    loadQuotes(-1);
                }
            }
        }, tabNames);
        sortPopup = new PopupMore(activity, sortItems);
        sortPopup.setOnItemSelectedListener(this);
        readPopup = new PopupMore(activity, readItems);
        readPopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int index, PopupMore.PopMenu item) {
                // readPopup opens only when nothing is checked, and its single item marks every
                // quote read through the adapter.
                if (index == 0) {
                    quoteAdapter.markAllRead(0);
                }
            }
        });
        markPopup = new PopupMore(activity, markItems);
        markPopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int index, PopupMore.PopMenu item) {
                // The action is picked from the first checked quote alone. For example, if that
                // quote has star 1, item 0 unstars all checked positions, even ones that were
                // never starred. The popup only opens when at least one position is checked.
                ArrayList<Integer> positions = quoteAdapter.getCheckedPositions();
                Integer pos = positions.get(0);
                PQuote quote = quoteAdapter.getItem(pos);
                markPopup.setTag(quote);
                int star = quote.getStar();
                int unread = quote.getUnread();
                switch (index) {
                    case 0:
                        if (star == 1) {
                            quoteAdapter.starSelected(positions, 0);
                        } else {
                            quoteAdapter.starSelected(positions, 1);
                        }
                        break;
                    case 1:
                        if (unread == 1) {
                            quoteAdapter.markSelectedRead(positions, 0);
                        } else {
                            quoteAdapter.markSelectedRead(positions, 1);
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void initListener() {
        quoteListView.setAdapter(quoteAdapter);

        UserCountManager manager = UserCountManager.getInstance();
        // Opening this screen zeroes the counter stored under countKeys[2] and tells the
        // registered listeners to refresh.
        manager.init(activity).saveCount(UserCountManager.countKeys[2], 0);
        manager.notifyListeners();
    }

    @Override
    protected void initData() {
        purchaseButton.setOnClickListener(this);
        typeSortView.setOnClickListener(this);
        findViewById(R.id.iv_type_sort).setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        XListUtils.defaultSet(quoteListView, this);
        // The bottom button reads "标记" while any row is checked and "全部" otherwise; onClick uses
        // the same check to choose which popup to open.
        quoteAdapter.setOnCheckChangeListener(new ReceivedQuoteAdapter.OnCheckChangeListener() {
            @Override
            public void onChecked() {
                if (quoteAdapter.getCheckedPositions().size() > 0) {
                    selectAllText.setText("标记");
                } else {
                    selectAllText.setText("全部");
                }
            }
        });
        quoteAdapter.setOnReadAllListener(new ReceivedQuoteAdapter.OnReadAllListener() {
            @Override
            public void onResult(boolean mode) {
                onRefresh();
                exitSelectionMode();
            }
        });
        quoteAdapter.setOnStarListener(new ReceivedQuoteAdapter.OnStarListener() {
            @Override
            public void onResult(boolean isStar) {
                exitSelectionMode();
            }
        });
        quoteAdapter.setOnMarkReadListener(new ReceivedQuoteAdapter.OnMarkReadListener() {
            @Override
            public void onResult(boolean mode) {
                exitSelectionMode();
            }
        });
    }

    /**
     * Clears every server-side filter field and the highlight on the filter label. plantId is
     * kept, so filters always apply within the chosen plant.
     */
    private void resetFilter() {
        typeSortView.setTextColor(normalColor);
        filterType = -1;
        filterStatus = -1;
        userId = null;
        productId = null;
        purchaseId = null;
        filterCategoryId = null;
        filterOrder = null;
    }

    /**
     * A negative pageNum starts over: the list is emptied before the request and later rows are
     * appended. Any other value is sent as the paging cursor; onLoadMore passes the id of the last
     * loaded quote. The results view always replaces the suggestion list.
     */
    private void loadQuotes(final int pageNum) {
        searchListView.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);

        if (pageNum < 0) {
            quotes.clear();
            quoteAdapter.notifyDataSetChanged();
        }
        // Each filter field goes into the request as it stands, so -1 or null means that criterion
        // is not applied.
        HttpRequest.RequestParams params = ApiRequestParams.quoteQueryParams(pageNum,
                filterType, filterStatus, plantId, userId, productId, purchaseId,
                filterCategoryId, filterOrder);
        LogUtils.debug("-----------" + params);
        presenter.post(activity, ApiRequestParams.apiUrl("/purchase/user/quotes"), params,
                new EmptyCallback() {
                    @Override
                    public void onFailure(int statusCode, String errorResponse) {
                        XListUtils.stopLoading(quoteListView);
                        ToastUtils.showToast(activity, "加载数据失败,请稍候重试");
                    }

                    @Override
                    public void onSuccess(int code, String jsonString) {
                        // A missing or empty "purchase_quotes" array gives a length of 0, which
                        // takes the no-rows branch below.
                        JSONArray array = JsonUtils.getJsonArray(JsonUtils.parseJson(jsonString), "purchase_quotes");
                        int quoteCount = JsonUtils.getLength(array);
                        if (quoteCount > 0) {
                            hasLoadedData = false;
                            for (int i = 0; i < quoteCount; i++) {
                                PQuote data = new PQuote(JsonUtils.getJsonObject(array, i));
                                quotes.add(data);
                            }
                            quoteAdapter.notifyDataSetChanged();

                            XListUtils.onHttpComplete(quoteListView, quoteCount);
                        } else {
                            XListUtils.onHttpComplete(quoteListView, 0);
                        }
                        // The empty state depends on the whole accumulated list, not on this page.
                        // For example, a load-more that returns 0 rows after 10 loaded ones keeps
                        // the list visible.
                        if (quotes.size() > 0) {
                            quoteListView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            quoteListView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            if (!hasLoadedData) {
                                emptyHintText.setText("暂无相关报价单哦~");
                            }
                        }
                    }
                });
    }

    private void loadHistory() {
        // getAll returns every stored entry. A value of another type fails the Set cast inside the
        // try, and that entry is skipped.
        Map<String, Set<String>> data = (Map<String, Set<String>>) historyPrefs.getAll();
        searchResults.clear();
        if (data != null && data.size() > 0) {
            // History mode hides the per-row more control and uses the history icon; applySearch
            // switches both back for database suggestions.
            searchAdapter.setMoreVisible(false);
            searchAdapter.setIconResId(R.drawable.icon_history);
            clearHistoryText.setVisibility(View.VISIBLE);
            for (String key : data.keySet()) {
                Set<String> result = null;
                try {
                    result = (Set<String>) data.get(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (result != null) {
                    // The two set members come back in no fixed order, so the loop tells them
                    // apart by parsing. For example, with {"株","42"} the unit fails to parse and
                    // becomes text, then "42" becomes the id; in the other order "42" becomes the
                    // id and "株" fills text. Either way the result is id 42 and unit 株.
                    int id = 0;
                    String text = null;
                    for (String value : result) {
                        if (id == 0) {
                            try {
                                id = Integer.valueOf(value);
                            } catch (Exception e) {
                                e.printStackTrace();
                                text = value;
                            }
                        } else {
                            if (text == null) {
                                text = value;
                            }
                        }
                    }
                    // The key is the plant name, so each name appears at most once in the history.
                    SearchPlant info = new SearchPlant(id, key, text);
                    searchResults.add(info);
                }
            }
        } else {
            clearHistoryText.setVisibility(View.GONE);
        }
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always restarts from the first page with the current filters.
        loadQuotes(-1);
    }

    @Override
    public void onLoadMore() {
        // The id of the last loaded quote is the paging cursor, as on the full quote list.
        if (quotes.size() > 0) {
            loadQuotes(quotes.get(quotes.size() - 1).getId());
        } else XListUtils.stopLoadMore(quoteListView);
    }

    public void onTitleClick() {

    }

    @Override
    public void onDuTitleClicked(View view) {
        switch (view.getId()) {
            case R.id.actionbar_fl_left:
                quoteAdapter.setEditable(false);
                break;
            case R.id.actionbar_fl_rightest:
                // Entering selection mode shows check boxes and the bottom bar. Leaving it also
                // unchecks everything and restores the labels, the same reset as
                // exitSelectionMode.
                selectionMode = !selectionMode;
                if (selectionMode) {
                    quoteAdapter.setEditable2(true);
                    titleBar.setRightestText("完成");
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    quoteAdapter.setEditable2(false);
                    quoteAdapter.setAllChecked(false);
                    selectAllText.setText("全部");
                    titleBar.setRightestText("编辑");
                    bottomLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e("onItemClick", "onItemClick");
        // Adjusts for a list header so that the position indexes searchAdapter's own items.
        if (hasHeaderView) {
            position -= 1;
        }
        SearchPlant info = searchAdapter.getItem(position);
        if (info == null) return;

        lastSearchText = info.getName();
        // Disables the watcher so that putting the chosen name into the box does not reset filters
        // or start a new suggestion search.
        textWatchEnabled = false;
        searchEdit.setText(lastSearchText);
        // The selection is saved to history before loading, so it shows the next time the box is
        // emptied.
        saveHistory(info);

        plantId = info.getId();
        loadQuotes(-1);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Clearing history empties both the preferences file and the in-memory list that the
        // suggestion adapter displays.
        if (viewId == R.id.tv_footer_text1) {
            SharedPreferences.Editor editor = historyPrefs.edit();
            editor.clear();
            editor.apply();
            searchResults.clear();
            searchAdapter.notifyDataSetChanged();
            clearHistoryText.setVisibility(View.GONE);
        } else if (viewId == R.id.tv_all) {
            // Acts as "mark" while rows are checked and as "all" otherwise. For example, if the
            // first checked quote has star 0 and unread 1, the labels read "加星标" and "标记为已读".
            if (quoteAdapter.getCheckedPositions().size() > 0) {
                int position = quoteAdapter.getCheckedPositions().get(0);
                PQuote quote = quoteAdapter.getItem(position);
                markPopup.setTag(quote);
                markPopup.setItemText(0, TextUtil.formatSafe(markItems[0],
                        quote.getStar() == 0 ? "加" : "去除"));
                markPopup.setItemText(1, TextUtil.formatSafe(markItems[1],
                        quote.getUnread() == 0 ? "未" : "已"));
                markPopup.show(quoteLayout);
            } else {
                readPopup.show(quoteLayout);
            }
        } else if (viewId == R.id.tv_go_send_purchase) {
            startActivity(new Intent(activity, SendPurchaseChoiceActivity.class));
        } else if (viewId == R.id.tv_type_sort || viewId == R.id.iv_type_sort) {
            // The current read, star and the two string filters are sent to the filter screen,
            // which returns them under the same extra key to request code 1.
            ReceivedQuoteFilterActivity.ResultFilter filter = new ReceivedQuoteFilterActivity.ResultFilter();
            filter.readState = filterType;
            filter.starState = filterStatus;
            filter.startDate = filterCategoryId;
            filter.endDate = filterOrder;

            Intent intent = new Intent(activity, ReceivedQuoteFilterActivity.class);
            intent.putExtra("INTENT_RESULT_FILTER", filter);
            startActivityForResult(intent, 1);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onItemMore(View view, int position) {
        // The tapped quote is stored as the popup's tag, so onPopClick can act on it later, and
        // item 0's label follows its star state.
        PQuote quote = quoteAdapter.getItem(position);
        if (quote != null && sortPopup != null) {
            sortPopup.setTag(quote);
            sortPopup.setItemText(0, TextUtil.formatSafe(sortItems[0],
                    quote.getStar() == 0 ? "加" : "去除"));
            sortPopup.show((View) view.getParent());
        }
    }

    @Override
    public void onPopClick(int index, PopupMore.PopMenu item) {
        // The tag is read back from sortPopup, so this handler only acts on the row that opened
        // that popup.
        PQuote quote;
        try {
            quote = (PQuote) sortPopup.getTag();
        } catch (Exception e) {
            e.printStackTrace();
            quote = null;
        }
        switch (index) {
            case -1:
                markAsRead(quote);
                break;
            case 0:
                toggleStar(quote);
                break;
            case 1:
                // Items 1 to 3 each replace every filter with one criterion (the quoter's user id,
                // the purchase sid or the product id), clear the tab highlight and reload from
                // page one.
                if (quote != null && quote.getCreate_user() != null) {
                    resetFilter();
                    menuTab.setSelectedIndex(-1, false);
                    typeSortView.setTextColor(selectedColor);
                    userId = quote.getCreate_user().getUserid();
                    loadQuotes(-1);
                }
                break;
            case 2:
                if (quote != null && quote.getPurchase() != null) {
                    resetFilter();
                    menuTab.setSelectedIndex(-1, false);
                    typeSortView.setTextColor(selectedColor);
                    purchaseId = quote.getPurchase().getSid();
                    loadQuotes(-1);
                }
                break;
            case 3:
                if (quote != null) {
                    resetFilter();
                    menuTab.setSelectedIndex(-1, false);
                    typeSortView.setTextColor(selectedColor);
                    productId = quote.getPid();
                    loadQuotes(-1);
                }
                break;
        }
    }

    @Deprecated
    private void markAsRead(final PQuote quote) {
        // Only unread quotes are sent to the server; any other quote just shows a toast.
        if (quote == null) return;
        if (quote.getUnread() == 1) {
            String markUrl = ApiRequestParams.apiUrl("/purchase/quote/id/read");
            HttpRequest.RequestParams params = ApiRequestParams.quoteIdParams(quote);
            presenter.put(activity, markUrl, params, new EmptyCallback() {
                @Override
                public void onFailure(int code, String result) {
                    ToastUtils.showToast(activity, "操作失败");
                }

                @Override
                public void onSuccess(int code, String result) {
                    boolean success = JsonUtils.isSuccess(result);
                    if (success) {
                        // The quote's local unread flag is not changed here, so the redraw uses
                        // the same data.
                        quoteAdapter.notifyDataSetChanged();
                        ToastUtils.showToast(activity, "操作成功");
                    } else {
                        ToastUtils.showToast(activity, "操作失败");
                    }
                }
            });
        } else {
            ToastUtils.showToast(activity, "没接口...");
        }
    }

    /**
     * Leaves multi-select: the flag, the adapter's edit state and checks, the bottom bar and the
     * button label are all reset together.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        quoteAdapter.setEditable2(false);
        quoteAdapter.setAllChecked(false);
        selectAllText.setText("全部");
        titleBar.setRightestText("编辑");
        bottomLayout.setVisibility(View.GONE);
    }

    private void saveHistory(SearchPlant info) {
        SharedPreferences.Editor editor = historyPrefs.edit();
        // The unit and the id go into an unordered set, which is why loadHistory tells them apart
        // by parsing.
        Set<String> set = new HashSet<>();
        set.add(info.getUnit());
        set.add(info.getId() + "");
        // Saving under the plant name replaces any earlier entry for the same name.
        editor.putStringSet(info.getName(), set);
        editor.apply();
    }

    private void toggleStar(final PQuote quote) {
        // Sends the quote's current state, and flips the local star only after the server reports
        // success, so the row and the popup labels change together.
        if (quote == null) return;
        String markUrl = ApiRequestParams.apiUrl("/purchase/quote/star");
        HttpRequest.RequestParams params = ApiRequestParams.quoteStarToggleParams(quote);
        presenter.put(activity, markUrl, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String result) {
                ToastUtils.showToast(activity, "操作失败");
            }

            @Override
            public void onSuccess(int code, String result) {
                boolean success = JsonUtils.isSuccess(result);
                if (success) {
                    quote.setStar(quote.getStar() == 1 ? 0 : 1);
                    quoteAdapter.notifyDataSetChanged();
                    ToastUtils.showToast(activity, "操作成功");
                } else {
                    ToastUtils.showToast(activity, "操作失败");
                }
            }
        });
    }

    private void applySearch(String name) {
        // An empty box ends any loading indicator and shows history again. Any other text shows
        // the clear button, switches the adapter to search icons with the more control, and
        // queries the database off the main thread.
        if (TextUtils.isEmpty(name)) {
            clearButton.setVisibility(View.GONE);
            XListUtils.onHttpComplete(quoteListView, 0);
            loadHistory();
        } else {
            clearButton.setVisibility(View.VISIBLE);
            searchAdapter.setMoreVisible(true);
            searchAdapter.setIconResId(R.drawable.icon_searchbox_search_gray);
            new SearchReceivedAllQuoteActivity.DbAsyncTask().execute(name);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:
                // A cancelled filter screen may return no intent, and then nothing changes.
                if (intent == null) return;
                ReceivedQuoteFilterActivity.ResultFilter filter = (ReceivedQuoteFilterActivity.ResultFilter) intent.getSerializableExtra("INTENT_RESULT_FILTER");
                if (filter != null) {
                    // The returned values replace every filter field; the tab highlight is cleared
                    // and the filter label is colored to show that a custom filter is active.
                    resetFilter();
                    filterType = filter.readState;
                    filterStatus = filter.starState;
                    filterCategoryId = filter.startDate;
                    filterOrder = filter.endDate;
                    menuTab.setSelectedIndex(-1, false);
                    typeSortView.setTextColor(selectedColor);
                    loadQuotes(-1);
                }
                break;
            case 2:
                // Result code 2 carries a picked plant; the All tab is selected only when the
                // result has a name, and the list reloads for that plant.
                if (intent == null) return;
                SearchPlant info = (SearchPlant) intent.getSerializableExtra("RESULT_SEARCH_INFO");
                if (info != null) {
                    resetFilter();
                    plantId = info.getId();
                    if (!TextUtils.isEmpty(info.getName())) {
                        menuTab.setSelectedIndex(0, false);
                    }
                    loadQuotes(-1);
                }
                break;
        }
    }

    /**
     * Runs the LIKE query on a background thread and returns a cursor already on its first row, so
     * onPostExecute can walk it on the main thread.
     */
    private class DbAsyncTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {

            Cursor cursor = null;
            String name = params[0];
            if (name != null) {
                // Spaces become wildcards so the words can match apart. For example, "red maple"
                // becomes "red%maple" and then "%red%maple%".
                if (name.contains(" ")) {
                    name = name.replace(" ", "%");
                }
                name = "%" + name + "%";
                // quotes are replaced by wildcards so the pattern cannot end the SQL string literal
                while (name.contains("'")) {
                    name = name.replace("'", "%");
                }
                while (name.contains("\"")) {
                    name = name.replace("\"", "%");
                }
                // Repeated wildcards are collapsed. For example, "a  b" with two spaces becomes
                // "%a%%b%" and then "%a%b%".
                while (name.contains("%%")) {
                    name = name.replace("%%", "%");
                }
                // The pattern is matched against both the name and the py column, and rows are
                // sorted by py.
                String sql = "SELECT plantid, name, unit FROM plant WHERE "
                        + "name LIKE '" + name + "' OR py LIKE '" + name
                        + "' order by py";
                cursor = plantDb.rawQuery(sql, null);
                // On an empty result moveToFirst finds no row, and isAfterLast is then true, so
                // the reading loop below does not run.
                cursor.moveToFirst();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);

            // The old suggestions are dropped before any rows are read, so a new query always
            // replaces the list.
            searchResults.clear();
            if (result != null) {
                // Reads rows until the cursor passes the last one, starting at the first row that
                // doInBackground moved to.
                while (!(result.isAfterLast())) {

                    // Each row also overwrites the activity's plantName and plantUnit; the row's id
                    // stays local, so plantId keeps the plant that was picked.
                    int rowPlantId = result.getInt(result.getColumnIndex("plantid"));
                    plantName = result.getString(result.getColumnIndex("name"));
                    plantUnit = result.getString(result.getColumnIndex("unit"));

                    SearchPlant info = new SearchPlant(rowPlantId, plantName,
                            plantUnit);
                    searchResults.add(info);

                    result.moveToNext();
                }
                // The cursor is closed here on the main thread after all rows are copied.
                result.close();
                searchAdapter.notifyDataSetChanged();
                // No match shows the results area with its empty view; otherwise the suggestion
                // list is shown and the results area is hidden.
                if (searchAdapter.getCount() == 0) {
                    searchListView.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);

                    quoteListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    searchListView.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.GONE);

                    quoteListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        }

    }

}
