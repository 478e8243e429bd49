/*
 * Lets the user search their own quotes by plant and then narrow them with filters. Typing a
 * keyword searches a local plant table on a background task and lists the matches; an empty box
 * lists saved search history instead. Choosing a plant saves it to history, stores its id, and
 * asks the server for the user's quotes. The read, star, creator, purchase, quote and date filters
 * are fields shared by the tabs, the popup menus and the filter screen: each path clears them with
 * resetFilter, sets its own and calls loadQuotes(-1). An edit mode shows a bottom bar whose popups
 * star or mark the checked rows.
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
import com.weltario.miaomubao.adapter.MyQuoteAdapter;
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
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索我的报价
 */
public class SeachMyQuoteActivity extends BaseActivity implements XListView.IXListViewListener,
        TitleClickListener, OnItemMoreListener, PopupMore.OnPopClick, AdapterView.OnItemClickListener {
    /**
     * Backing list for quoteAdapter. loadQuotes clears it on a fresh load and appends each row of
     * the server reply.
     */
    private List<PQuote> quotes = new ArrayList<PQuote>();
    /**
     * Goes false after the first reply that has rows, and never goes back. Only after that is the
     * empty hint's text replaced.
     */
    private boolean isInitialLoad = true;
    private XListView quoteList;
    private MyQuoteAdapter quoteAdapter;
    private View emptyView;
    private TextView emptyHint;
    private View sendPurchaseView;
    private DuMenuTab menuTab;
    private TextView typeSortView;
    private int grayColor, greenColor;
    private RelativeLayout bottomBar;
    private TextView selectAllView;
    private PopupMore moreMenu, unreadMenu, itemMenu;
    private LinearLayout quoteContainer;
    /**
     * Time of the last accepted loadQuotes call. Calls that come within 1000 ms of it are dropped.
     */
    private long lastLoadTime;
    /**
     * The indexes 0 to 3 match cases 0 to 3 in onPopClick. The %s in item 0 is filled with "加" or
     * "去除" in onItemMore, from the row's star value.
     */
    private final String[] moreMenuItems = {
            "为此报价%s星标", "只看此报价人的报价",
            "只看此采购的苗木报价", "只看此采购的所有苗木报价"};
    private final String[] unreadMenuItems = {"标记为已读"};
    /**
     * Both placeholders are filled in onClick from the first checked row before the menu is shown.
     */
    private final String[] itemMenuItems = {"%s星标", "标记为%s读"};
    private DuTitleNormal titleBar;
    private final String[] tabNames = {"全部", "未读", "星标"};
    /**
     * -1 means no filter. Tab 1 sets filterSortType to 1 and tab 2 sets filterType to 1. The
     * filter screen sends them as readState and starState.
     */
    private int filterSortType = -1, filterType = -1;
    /**
     * Set from a picked suggestion or from the result of the plant search screen. resetFilter does
     * not clear it, so the plant stays in every later query.
     */
    private int plantId;
    /**
     * Each more-menu case calls resetFilter before setting its own id, so at most one of these
     * three is non-null at a time.
     */
    private String createUserId = null, quotePid = null, purchaseSid = null;
    /**
     * These hold the filter screen's startDate and endDate and are sent back to it unchanged.
     */
    private String filterArea = null, filterSupply = null;
    private PlantDatabaseOperator helper;
    private ImageView clearButton;
    private EditText searchInput;
    /**
     * Overwritten by each row that DbAsyncTask reads.
     */
    private String plantName, plantUnit;
    /**
     * A one-shot switch. When false, the next text change skips the search, and afterTextChanged
     * then sets it back to true.
     */
    private boolean shouldSearch;
    private ListView searchList;
    /**
     * Rows shown by searchAdapter: either the history entries from loadHistory or the database
     * matches from DbAsyncTask.
     */
    private List<SearchPlant> players;
    private LinearLayout resultContainer;
    private SearchableAdapter searchAdapter;
    private final String TAG = "SeachMyQuoteActivity";
    /**
     * Request code for the filter screen. Code 2 is used for SearchPlantActivity, and
     * onActivityResult tells the two apart.
     */
    private final int filterRequestCode = 1;
    /**
     * History store. Each key is a plant name, and its value is a string set holding the unit and
     * the id.
     */
    private SharedPreferences prefs;
    private TextView clearHistoryView;
    private View headerView;
    /**
     * When true, onItemClick subtracts one from the clicked position to step over a header row.
     */
    private boolean hasHeaderView;
    private TextView headerText;
    private View headerLine;
    private ImageView headerIcon;
    private LinearLayout headerSpace;
    /**
     * Whether the edit button is in its "完成" state. The title toggle and exitEditMode keep it in
     * step with the adapter's editing flag.
     */
    private boolean editMode;

    /**
     * Runs before onCreate, so these values are in place before initBasic uses them. The database
     * helper comes from a shared instance.
     */
    public SeachMyQuoteActivity() {
        shouldSearch = true;
        players = new ArrayList<>();
        editMode = false;
        helper = PlantDatabaseOperator.getInstance();
    }

    /**
     * Finds the views and builds both panes: the suggestion list searchList and the quote pane
     * resultContainer, which are shown in turn. It also sets up the tabs and the three popup
     * menus. The title's right text starts as "编辑", to match editMode being false.
     */
    @Override
    protected void initBasic(Bundle savedInstanceState) {
        (titleBar = DuTitleNormal.create(this, this).applyDefaultBackground()).setRightestText("编辑");
        quoteList = (XListView) findViewById(R.id.xlv_all_quote);
        emptyView = findViewById(R.id.lay_empty_view);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Opens the plant search screen with request code 2. The plant it returns is handled in
        // onActivityResult.
        findViewById(R.id.iv_seach).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(activity,
                                SearchPlantActivity.class);
                        startActivityForResult(it, 2);
                    }
                });
        emptyHint = (TextView) emptyView.findViewById(R.id.tv_empty_hint);
        sendPurchaseView = findViewById(R.id.tv_go_send_purchase);
        menuTab = (DuMenuTab) findViewById(R.id.dmt_menus);
        grayColor = getResources().getColor(R.color.rgb_505050);
        greenColor = getResources().getColor(R.color.green_g155_main);
        typeSortView = (TextView) findViewById(R.id.tv_type_sort);
        bottomBar = (RelativeLayout) findViewById(R.id.rl_quote_bottom);
        selectAllView = (TextView) findViewById(R.id.tv_all);
        quoteContainer = (LinearLayout) findViewById(R.id.li_quote);
        quoteAdapter = new MyQuoteAdapter(activity, quotes);
        quoteAdapter.setMoreListener(this);

        searchInput = (EditText) findViewById(R.id.actionbar_et_title);
        clearButton = (ImageView) findViewById(R.id.actionbar_iv_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which clears the filters and reloads
                // the history through searchPlants. The lines after it then force the suggestion
                // pane to show.
                searchInput.setText("");
                searchList.setVisibility(View.VISIBLE);
                resultContainer.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.actionbar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchList = (ListView) findViewById(R.id.lv_search);
        resultContainer = (LinearLayout) findViewById(R.id.ll_result);
        searchAdapter = new SearchableAdapter(activity, players);
        // The preferences file is named after TAG, so the history here is kept apart from other
        // screens.
        prefs = getSharedPreferences(TAG, MODE_PRIVATE);

        searchList.setAdapter(searchAdapter);
        View footerView = getLayoutInflater().inflate(R.layout.footer_search_supply_list, null);
        clearHistoryView = (TextView) footerView.findViewById(R.id.tv_footer_text1);
        // initData replaces this listener with one that calls clearHistory.
        clearHistoryView.setOnClickListener(this);
        searchList.addFooterView(footerView);
        headerView = getLayoutInflater().inflate(R.layout.header_search_supply_just_use, null);
        headerView.findViewById(R.id.ll_item).setOnClickListener(this);
        headerText = (TextView) headerView.findViewById(R.id.tv_text);
        headerLine = headerView.findViewById(R.id.v_son_of_bitch_line);
        headerIcon = (ImageView) headerView.findViewById(R.id.iv_saerch_icon);
        headerSpace = (LinearLayout) headerView.findViewById(R.id.ll_view_sapce);

        searchList.setOnItemClickListener(this);
        searchList.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);
        // Fills the suggestion list with saved history before the watcher is attached, so the
        // screen opens on history.
        loadHistory();
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A pick in onItemClick sets the flag to false before it writes the plant name
                // into the box, so that write neither resets the filters nor starts a new search.
                // Every edit by the user clears all filters except plantId.
                if (shouldSearch) {
                    resetFilter();
                    searchPlants(s.toString().trim());
                }
                shouldSearch = true;
            }
        });
        menuTab.setTitlesWithListener(0, new DuMenuTab.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, DuMenuTab.TabStyle tabStyle) {
                // Each tab clears every filter first, then tab 1 sets the reader filter and tab 2
                // sets the star filter. Tab 0 leaves all filters at -1 or null. The tabs sit in the
                // result pane, so the call made as they are set up, before any search, loads nothing.
                if (position == 0) {
                    resetFilter();
                    sendPurchaseView.setVisibility(View.GONE);
                } else if (position == 1) {
                    resetFilter();
                    filterSortType = 1;
                    sendPurchaseView.setVisibility(View.GONE);
                } else if (position == 2) {
                    resetFilter();
                    filterType = 1;
                    sendPurchaseView.setVisibility(View.GONE);
                }
                // Reloads only while the quote pane is showing. While suggestions are showing,
                // switching tabs just changes the filter fields.
                if (resultContainer.getVisibility() == View.VISIBLE) loadQuotes(-1);
            }
        }, tabNames);
        moreMenu = new PopupMore(activity, moreMenuItems);
        // The activity itself handles this menu's clicks, in onPopClick.
        moreMenu.setOnItemSelectedListener(this);
        unreadMenu = new PopupMore(activity, unreadMenuItems);
        unreadMenu.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int position, PopupMore.PopMenu item) {
                if (position == 0) {
                    // The result comes back through AllReadListener, which refreshes the list and
                    // leaves edit mode.
                    quoteAdapter.markAllRead(0);
                }
            }
        });
        itemMenu = new PopupMore(activity, itemMenuItems);
        itemMenu.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            // Needs at least one checked row, because it reads index 0. onClick shows this menu
            // only in that case.
            @Override
            public void onPopClick(int position, PopupMore.PopMenu item) {
                ArrayList<Integer> checkedPositions = quoteAdapter
                        .getCheckedPositions();
                Integer index = checkedPositions.get(0);
                PQuote quote = quoteAdapter.getItem(index);
                itemMenu.setTag(quote);
                int star = quote.getStar();
                int unread = quote.getUnread();
                // The first checked row sets the direction for every checked row. For example, if
                // that row has star 1, choosing item 0 sends 0 for all checked rows, even if some
                // of them were not starred.
                if (position == 0) {
                    if (star == 1) {
                        quoteAdapter.starSelected(checkedPositions, 0);
                    } else {
                        quoteAdapter.starSelected(checkedPositions, 1);
                    }
                } else if (position == 1) {
                    if (unread == 1) {
                        quoteAdapter.readSelected(checkedPositions, 0);
                    } else {
                        quoteAdapter.readSelected(checkedPositions, 1);
                    }
                }
            }
        });
    }

    /**
     * Attaches the adapter to the quote list. Then it stores zero under the third count key and
     * notifies the manager's listeners.
     */
    @Override
    protected void initListener() {
        quoteList.setAdapter(quoteAdapter);
        UserCountManager.getInstance().init(activity).saveCount(
                UserCountManager.countKeys[2], 0);
        UserCountManager.getInstance().notifyListeners();
    }

    /**
     * Sends clicks on the send, sort and bottom-bar views to onClick. XListUtils.setup hooks the
     * list's refresh and load-more to this activity.
     */
    @Override
    protected void initData() {
        sendPurchaseView.setOnClickListener(this);
        typeSortView.setOnClickListener(this);
        findViewById(R.id.iv_type_sort).setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        XListUtils.setup(quoteList, this);
        quoteAdapter.setSelectionListener(new MyQuoteAdapter.SelectionListener() {
            @Override
            public void onChanged() {
                // The bottom label shows "标记" while any row is checked, and "全部" otherwise.
                if (quoteAdapter.getCheckedPositions().size() > 0) {
                    selectAllView.setText("标记");
                } else {
                    selectAllView.setText("全部");
                }
            }
        });
        quoteAdapter.setAllReadListener(new MyQuoteAdapter.AllReadListener() {
            @Override
            public void onResult(boolean success) {
                // After all rows are marked read, the list is reloaded from the server. A single
                // star or read change only leaves edit mode.
                onRefresh();
                exitEditMode();
            }
        });
        quoteAdapter.setStarListener(new MyQuoteAdapter.StarListener() {
            @Override
            public void onResult(boolean success) {
                exitEditMode();
            }
        });
        quoteAdapter.setReadListener(new MyQuoteAdapter.ReadListener() {
            @Override
            public void onResult(boolean success) {
                exitEditMode();
            }
        });
        clearHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistory();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With rows checked, this opens the per-row menu with labels built from the first checked
        // row. For example, star 0 and unread 1 give "加星标" and "标记为已读". With no rows checked, it
        // offers to mark all quotes read.
        if (id == R.id.tv_all) {
            ArrayList<Integer> checkedPositions = quoteAdapter
                    .getCheckedPositions();
            if (checkedPositions.size() > 0) {
                Integer index = checkedPositions.get(0);
                PQuote quote = quoteAdapter.getItem(index);
                itemMenu.setTag(quote);
                itemMenu.setItemText(0, TextUtil.formatSafe(itemMenuItems[0],
                        quote.getStar() == 0 ? "加" : "去除"));
                itemMenu.setItemText(1, TextUtil.formatSafe(itemMenuItems[1],
                        quote.getUnread() == 0 ? "未" : "已"));
                itemMenu.show(quoteContainer);
            } else {
                unreadMenu.show(quoteContainer);
            }
        } else if (id == R.id.tv_go_send_purchase) {
            Intent intent = new Intent(activity,
                    SendPurchaseChoiceActivity.class);
            startActivity(intent);
        } else if (id == R.id.tv_type_sort || id == R.id.iv_type_sort) {
            // The current filters go to the filter screen. Its reply comes back under the same
            // extra key and is read in onActivityResult.
            ReceivedQuoteFilterActivity.ResultFilter filter = new ReceivedQuoteFilterActivity.ResultFilter();
            filter.readState = filterSortType;
            filter.starState = filterType;
            filter.startDate = filterArea;
            filter.endDate = filterSupply;
            Intent intent = new Intent(activity,
                    ReceivedQuoteFilterActivity.class);
            intent.putExtra("INTENT_RESULT_FILTER",
                    filter);
            startActivityForResult(intent, filterRequestCode);
        } else {
            // Any other id, including the history header item, is handled by BaseActivity.
            super.onClick(v);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_seach_my_quote;
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Stores the row's quote as the menu's tag, for onPopClick to read. It sets item 0's label
     * from the row's star value and anchors the menu to the row's parent view.
     */
    @Override
    public void onItemMore(View anchor, int position) {
        PQuote quote = quoteAdapter.getItem(position);
        if (quote == null || moreMenu == null) {
            return;
        }
        moreMenu.setTag(quote);
        moreMenu.setItemText(0, TextUtil.formatSafe(moreMenuItems[0], quote
                .getStar() == 0 ? "加" : "去除"));
        // Sets the menu's tag; its items resolve in onPopClick as follows.
        moreMenu.show((View) anchor.getParent());
    }

    @Override
    public void onPopClick(int whichMenu, PopupMore.PopMenu item) {
        PQuote quote = null;
        try {
            // The cast is inside a try, so a tag that is not a quote leaves quote null. Each case
            // then checks for null.
            quote = (PQuote) moreMenu.getTag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (whichMenu) {
            case 0:
                toggleStar(quote);
                break;
            case 1:
                // Cases 1 to 3 each narrow the list to one creator, purchase or quote id. They
                // clear the tab selection with -1 and turn the sort label green to show that a
                // custom filter is active.
                if (quote != null && quote.getCreate_user() != null) {
                    resetFilter();
                    menuTab.setSelectedIndex(-1, false);
                    typeSortView.setTextColor(greenColor);
                    createUserId = quote.getCreate_user().getUserid();
                    loadQuotes(-1);
                }
                break;
            case 2:
                if (quote != null && quote.getPurchase() != null) {
                    resetFilter();
                    menuTab.setSelectedIndex(-1, false);
                    typeSortView.setTextColor(greenColor);
                    purchaseSid = quote.getPurchase().getSid();
                    loadQuotes(-1);
                }
                break;
            case 3:
                if (quote != null) {
                    resetFilter();
                    menuTab.setSelectedIndex(-1, false);
                    typeSortView.setTextColor(greenColor);
                    quotePid = quote.getPid();
                    loadQuotes(-1);
                }
                break;
            case -1:
                // A position of -1 routes to markRead.
                markRead(quote);
                break;
            default:
                break;
        }
    }

    /**
     * 标记为已读
     *
     * @param item quote
     */
    @Deprecated
    private void markRead(PQuote item) {
        // Sends the read request only for a quote whose unread value is 1. For any other value it
        // only shows a toast. On success the adapter is told to redraw.
        if (item == null) {
            return;
        }
        int unread = item.getUnread();
        if (unread == 1) {
            String url = ApiRequestParams.apiUrl("/purchase/quote/id/read");
            HttpRequest.RequestParams params = ApiRequestParams.quoteIdParams(item);
            presenter.post(activity, url, params, new EmptyCallback() {
                @Override
                public void onFailure(int code, String response) {
                    ToastUtils.showToast(activity, "操作失败");
                }

                @Override
                public void onSuccess(int code, String response) {
                    if (JsonUtils.isSuccess(response)) {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A filter reply replaces every filter field with the screen's values. plantId is kept,
        // because resetFilter does not touch it.
        if (requestCode == filterRequestCode && null != intent) {
            ReceivedQuoteFilterActivity.ResultFilter filter = (ReceivedQuoteFilterActivity.ResultFilter) intent
                    .getSerializableExtra("INTENT_RESULT_FILTER");
            if (filter != null) {
                resetFilter();
                filterSortType = filter.readState;
                filterType = filter.starState;
                filterArea = filter.startDate;
                filterSupply = filter.endDate;
                menuTab.setSelectedIndex(-1, false);
                typeSortView.setTextColor(greenColor);
                loadQuotes(-1);
            }
        } else if (requestCode == 2 && null != intent) {
            SearchPlant selectedPlant = (SearchPlant) intent.getSerializableExtra("RESULT_SEARCH_INFO");
            if (selectedPlant != null) {
                resetFilter();
                plantId = selectedPlant.getId();
                String plantName = selectedPlant.getName();
                loadQuotes(-1);
            }
        }
    }

    @Override
    public void onDuTitleClicked(View view) {
        switch (view.getId()) {
            // Turns off the adapter's editable state and puts back the search and back icons.
            case R.id.actionbar_fl_left:
                quoteAdapter.setEditable(false);
                titleBar.setRighterIcon(R.drawable.icon_searchbox);
                titleBar.setLeftIcon(R.drawable.icon_back);
                break;
            case R.id.actionbar_fl_rightest:
                // This button toggles edit mode. Leaving it here also unchecks every row, as
                // exitEditMode does.
                editMode = !editMode;
                if (editMode) {
                    quoteAdapter.setEditing(true);
                    titleBar.setRightestText("完成");
                    titleBar.getRighterContainer().setVisibility(View.GONE);
                    titleBar.getLeftContainer().setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    quoteAdapter.setEditing(false);
                    quoteAdapter.setAllChecked(false);
                    selectAllView.setText("全部");
                    titleBar.setRightestText("编辑");
                    titleBar.getRighterContainer().setVisibility(View.VISIBLE);
                    titleBar.getLeftContainer().setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.GONE);
                }
                break;
            case R.id.actionbar_fl_righter:
                // Opens the plant search only while its icon is visible. Edit mode hides the
                // container that holds it.
                ImageView searchView = titleBar.getRighterIcon();
                if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(activity, SearchPlantActivity.class);
                    startActivityForResult(intent, 2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * This is called after star, read and mark-all actions. It restores the title bar, hides the
     * bottom bar and unchecks the rows.
     */
    private void exitEditMode() {
        // Does the same steps as the edit button's "off" branch in onDuTitleClicked, so the two
        // must be changed together.
        editMode = false;
        quoteAdapter.setEditing(false);
        quoteAdapter.setAllChecked(false);
        selectAllView.setText("全部");
        titleBar.setRightestText("编辑");
        titleBar.getRighterContainer().setVisibility(View.VISIBLE);
        titleBar.getLeftContainer().setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * 保存搜索历史
     *
     * @param item SearchPlant
     */
    private void saveSearchHistory(SearchPlant item) {
        // Keys the entry by plant name, so choosing the same name again overwrites its unit and
        // id. For example, id 12 with unit "株" is stored as {"株", "12"}. The set is unordered, and
        // loadHistory sorts the two values apart by trying to parse each as a number.
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> data = new HashSet<>();
        data.add(item.getUnit());
        data.add(item.getId() + "");
        editor.putStringSet(item.getName(), data);
        editor.apply();
    }

    /**
     * 改变报价单星标状态
     *
     * @param item PQuote
     */
    private void toggleStar(final PQuote item) {
        // Flips the local star value only after the server reports success. For example, star 1
        // becomes 0, and the adapter redraws with the new value.
        if (item == null) {
            return;
        }
        String url = ApiRequestParams.apiUrl("/purchase/quote/star");
        HttpRequest.RequestParams params = ApiRequestParams.quoteStarToggleParams(item);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String response) {
                ToastUtils.showToast(activity, "操作失败");
            }

            @Override
            public void onSuccess(int code, String response) {
                if (JsonUtils.isSuccess(response)) {
                    item.setStar(item.getStar() == 1 ? 0 : 1);
                    quoteAdapter.notifyDataSetChanged();
                    ToastUtils.showToast(activity, "操作成功");
                } else {
                    ToastUtils.showToast(activity, "操作失败");
                }
            }
        });
    }

    /**
     * 加载历史数据
     */
    private void loadHistory() {
        // The cast assumes every stored value is a string set, which holds while saveSearchHistory
        // is the only writer. An empty store hides the clear-history footer and leaves the list
        // empty.
        Map<String, Set<String>> keyMap = (Map<String, Set<String>>) prefs.getAll();
        players.clear();
        if (keyMap != null && keyMap.size() > 0) {
            // History rows show the history icon and no more arrow. searchPlants switches both
            // back for database matches.
            searchAdapter.setMoreVisible(false);
            searchAdapter.setIconResId(R.drawable.icon_history);
            clearHistoryView.setVisibility(View.VISIBLE);
            Set<String> keys = keyMap.keySet();
            for (String key : keys) {
                Set<String> data = null;
                try {
                    data = keyMap.get(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (data != null) {
                    String unit = null;
                    int id = 0;
                    // The set's order is not fixed, so each value is tried as an integer until an
                    // id other than 0 is found. A value that fails to parse becomes the unit. For
                    // {"株", "12"} in either order, the result is id 12 and unit "株". A stored id
                    // of "0" leaves id at 0 and takes the next value as the unit.
                    for (String s : data) {
                        if (id == 0) {
                            try {
                                id = Integer.valueOf(s);
                            } catch (Exception e) {
                                e.printStackTrace();
                                unit = s;
                            }
                        } else {
                            if (unit == null) {
                                unit = s;
                            }
                        }
                    }
                    players.add(new SearchPlant(id, key, unit));
                }
            }
        } else {
            clearHistoryView.setVisibility(View.GONE);
        }
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * 清空历史数据
     */
    private void clearHistory() {
        // commit writes the cleared store before loadHistory rebuilds the list from it. The list
        // then empties and the footer hides.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            loadHistory();
        }
    }

    /**
     * 查找苗木
     *
     * @param keyword 关键字
     */
    private void searchPlants(String keyword) {
        // An empty or all-space keyword brings back the history list and hides the clear button.
        // Any other keyword starts a database lookup off the main thread.
        if (TextUtils.isEmpty(keyword)) {
            clearButton.setVisibility(View.GONE);
            XListUtils.finishLoad(quoteList, 0);
            loadHistory();
        } else {
            clearButton.setVisibility(View.VISIBLE);
            searchAdapter.setMoreVisible(true);
            searchAdapter.setIconResId(R.drawable.icon_searchbox_search_gray);
            DbAsyncTask task = new DbAsyncTask();
            task.execute(keyword);
        }
    }

    /**
     * 重新设置筛选参数
     */
    private void resetFilter() {
        // Puts every filter except plantId back to "none" and greys the sort label. Callers set
        // their own filter after this and then call loadQuotes(-1).
        typeSortView.setTextColor(grayColor);
        filterSortType = -1;
        filterType = -1;
        createUserId = null;
        quotePid = null;
        purchaseSid = null;
        filterArea = null;
        filterSupply = null;
    }

    /**
     * Runs the plant lookup on a background thread, then fills the suggestion list on the main
     * thread.
     */
    private class DbAsyncTask extends AsyncTask<String, Void, Cursor> {
        @Override
        protected Cursor doInBackground(String... params) {
            Cursor cursor = null;
            // Turns the keyword into a LIKE pattern. Spaces and quote marks become %, the text is
            // wrapped in %, and runs of %% collapse to one. For example, "红 枫" becomes "%红%枫%",
            // and "a'b" becomes "%a%b%".
            String key = params[0];
            if (key != null) {
                if (key.contains(" ")) {
                    key = key.replace(" ", "%");
                }
                key = "%" + key + "%";
                while (key.contains("'")) {
                    key = key.replace("'", "%");
                }
                while (key.contains("\"")) {
                    key = key.replace("\"", "%");
                }
                while (key.contains("%%")) {
                    key = key.replace("%%", "%");
                }
                // Matches the name or the py column and orders the rows by py.
                String sql = "SELECT plantid, name, unit FROM plant WHERE name LIKE '"
                        + key + "' OR py LIKE '" + key + "' order by py";
                cursor = helper.rawQuery(sql, null);
                // Moves to the first row here, so onPostExecute can read from the current position
                // until isAfterLast.
                cursor.moveToFirst();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            players.clear();
            if (cursor != null) {
                while (!cursor.isAfterLast()) {
                    // Each row overwrites plantName and plantUnit. After the loop they hold the
                    // last row's values, and they are left unchanged when there are no rows. The
                    // row's id is kept locally, so the chosen plant filter is left as is.
                    int rowPlantId = cursor.getInt(cursor.getColumnIndex("plantid"));
                    plantName = cursor.getString(cursor.getColumnIndex("name"));
                    plantUnit = cursor.getString(cursor.getColumnIndex("unit"));
                    players.add(new SearchPlant(rowPlantId, plantName, plantUnit));
                    cursor.moveToNext();
                }
                cursor.close();
                searchAdapter.notifyDataSetChanged();

                // No matches shows the quote pane with its empty view. Any match shows the
                // suggestion list instead.
                if (searchAdapter.getCount() == 0) {
                    searchList.setVisibility(View.GONE);
                    resultContainer.setVisibility(View.VISIBLE);
                    quoteList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    searchList.setVisibility(View.VISIBLE);
                    resultContainer.setVisibility(View.GONE);
                    quoteList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Always switches to the quote pane first, even when the throttle then drops the call. For
     * example, a call at 5000 ms after a load at 4500 ms has a gap of only 500 ms, so it returns
     * before any request. The tag is sent as the first query parameter. Every call in this class
     * passes -1, so each load replaces the list.
     */
    private void loadQuotes(int tag) {
        searchList.setVisibility(View.GONE);
        resultContainer.setVisibility(View.VISIBLE);
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        if (timeInMillis - lastLoadTime > 1000) {
            lastLoadTime = timeInMillis;
        } else {
            return;
        }
        // a negative tag means a fresh load: drop the current list first
        if (tag < 0) {
            quotes.clear();
            quoteAdapter.notifyDataSetChanged();
        }
        HttpRequest.RequestParams params = ApiRequestParams.quoteQueryParams(tag, filterSortType, filterType,
                plantId, createUserId, quotePid, purchaseSid, filterArea, filterSupply);// 搜索参数
        presenter.get(activity, ApiRequestParams.apiUrl("purchase/user/create/quotes"),
                params, new EmptyCallback() {
                    @Override
                    public void onFailure(int code, String response) {
                        // On failure the list stays as it was cleared, and XListUtils ends the
                        // loading state.
                        XListUtils.onHttpError(quoteList);
                        ToastUtils.showToast(activity, "加载数据失败,请稍候重试");
                    }

                    @Override
                    public void onSuccess(int code, String response) {
                        JSONObject root = JsonUtils.parseObject(response);
                        JSONArray array = JsonUtils.getArray(root, "purchase_quotes");
                        int size = JsonUtils.length(array);
                        // Rows are appended to quotes. XListUtils.finishLoad gets the page size,
                        // or 0 when the reply has no rows.
                        if (size > 0) {
                            isInitialLoad = false;
                            for (int i = 0; i < size; i++) {
                                JSONObject o = JsonUtils.getObject(array, i);
                                quotes.add(new PQuote(o));
                            }
                            quoteAdapter.notifyDataSetChanged();
                            XListUtils.finishLoad(quoteList, size);
                        } else {
                            XListUtils.finishLoad(quoteList, 0);
                        }
                        if (quotes.size() > 0) {
                            quoteList.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            quoteList.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            // The empty hint keeps its layout text until some earlier load has
                            // returned rows.
                            if (!isInitialLoad) {
                                emptyHint.setText("暂无相关报价单哦~");
                            }
                        }
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
        Log.e("onItemClick", "onItemClick");
        // Takes off one position for the header row when hasHeaderView is set, so the index
        // matches searchAdapter.
        int position = hasHeaderView ? p - 1 : p;
        SearchPlant searchPlant = searchAdapter.getItem(position);
        if (searchPlant == null) {
            return;
        }
        saveSearchHistory(searchPlant);
        // The flag must be false before setText, so the text change neither runs a new search nor
        // clears the filters. Filters set before the pick therefore stay in the query.
        shouldSearch = false;
        searchInput.setText(searchPlant.getName());
        plantId = searchPlant.getId();
        loadQuotes(-1);
    }

    @Override
    public void onRefresh() {
        // Used by pull-to-refresh and after mark-all-read. It reloads from scratch with every
        // current filter.
        loadQuotes(-1);
    }

}
