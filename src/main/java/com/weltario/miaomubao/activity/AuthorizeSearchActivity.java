/*
 * Searches the plant table and lists the entrusts for the chosen plant. Typing in the search box
 * queries the local plant table on a background task and shows the matches, or the saved search
 * history when the box is empty. Picking a match saves it to history, sets plantId and posts a
 * paged request whose results fill the shared authorizes list. Tabs and the filter screen set
 * filterType, filterStatus, filterTime, filterName and filterSort, and each change resets page to
 * 1. An edit mode, toggled from the title bar, lets checked entrusts be marked or deleted through
 * two popup menus.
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
import com.weltario.miaomubao.adapter.ReceivedAuthorizeAdapter;
import com.weltario.miaomubao.adapter.SearchableAdapter;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.db.PlantDatabaseOperator;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorizeSearchActivity extends BaseActivity implements XListView.IXListViewListener, AbsAdapterEditable.SelectionListener,
        TitleClickListener, AdapterView.OnItemClickListener {
    private final String tag = "AuthorizeSearchActivity";
    /**
     * Holds the filter screen's startDate, and filterSort holds its stopDate; both go to
     * pageFilterParams unchanged and are handed back when the filter screen opens again.
     */
    private String filterName;
    private String filterSort;
    private View emptyView;
    private TextView emptyHintView;
    private LinearLayout authorizeLayout;
    private DuMenuTab menuTab;
    private XListView authorizeListView;
    private ReceivedAuthorizeAdapter authorizeAdapter;
    private List<Authorize> authorizes = new ArrayList<>();
    private TextView selectAllView;
    private TextView deleteView;
    private PopupMore deletePopup;
    private final String[] deleteMenuItems = new String[]{"删除", "标记为已读"};
    private PopupMore markPopup;
    private final String[] markMenuItems = new String[]{"标记为未读", "标记为已读"};
    private TextView sortView;
    private int grayColor;
    private int greenColor;
    private RelativeLayout bottomLayout;
    /**
     * filterType, filterStatus and filterTime start at the same values that tab 0 and a newly
     * typed keyword restore.
     */
    private int filterType = 5;
    private int filterStatus = -1;
    private int filterTime = -1;
    private int plantId = 0;
    private DuTitleNormal titleBar;
    /**
     * Next page to request; loadAuthorizes sends it and then increments it, and a value of 1 or
     * less first empties the list.
     */
    private int page = 1;
    /**
     * Stays true until a response returns at least one entrust; while it is true the empty view
     * keeps the hint text from its layout.
     */
    private boolean firstLoad = true;
    private int menuIndex = 0;
    public static final String[] tabTitles = new String[]{"全部", "即将结束"};
    private boolean hasSearchResult = false;
    private LinearLayout resultLayout;
    private EditText searchInput;
    private ImageView clearButton;
    private ListView searchListView;
    private SearchableAdapter searchAdapter;
    /**
     * Shared by the saved history and the keyword matches; each source clears it before refilling
     * it, and the adapter reads it directly.
     */
    private List<SearchPlant> plants = new ArrayList<>();
    private String lastKeyword = " ";
    /**
     * Set false just before the activity writes a plant name into the box, so that write starts no
     * search; the watcher sets it back to true on every call.
     */
    private boolean textWatcherActive = true;
    /**
     * Each key is a plant name, and each value is a string set holding the plant's id as text and
     * its unit.
     */
    private SharedPreferences historyPrefs;
    private View headerView;
    private TextView headerTextView;
    private View headerDividerView;
    private ImageView headerIconView;
    private LinearLayout headerSpaceLayout;
    private boolean editMode = false;
    private TextView clearHistoryView;
    private PlantDatabaseOperator plantDatabase = PlantDatabaseOperator.getInstance();
    /**
     * False until the first tab selection made with an empty search box; that selection only sets
     * it, and later selections with an empty box reload.
     */
    private boolean skipNextRefresh;
    private final int filterRequestCode = 1;
    /**
     * When true, list positions are shifted down by one to step over a header row before the
     * adapter is read.
     */
    private boolean hasHeaderView = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_authorize;
    }


    @Override
    protected void initBasic(Bundle state) {
        (titleBar = DuTitleNormal.create(this, this).applyDefaultBackground()).setRightestText("编辑");
        menuTab = findViewById(R.id.dmt_menus);
        authorizeListView = findViewById(R.id.xlv_received_authorize);
        emptyView = findViewById(R.id.lay_empty_view);
        emptyHintView = emptyView.findViewById(R.id.tv_empty_hint);
        // Gray marks the sort label as showing default filters, and green marks a custom filter
        // returned from the filter screen.
        grayColor = getResources().getColor(R.color.rgb_505050);
        greenColor = getResources().getColor(R.color.green_g155_main);
        sortView = findViewById(R.id.tv_type_sort);
        selectAllView = findViewById(R.id.tv_all);
        // The adapter keeps this same authorizes list object, so loadAuthorizes changes the list
        // and then calls notifyDataSetChanged.
        authorizeAdapter = new ReceivedAuthorizeAdapter(activity, authorizes);
        searchInput = findViewById(R.id.actionbar_et_title);
        clearButton = findViewById(R.id.actionbar_iv_clear);
        // Clearing the text fires the watcher, which resets the filters and shows history through
        // searchPlants; this listener then switches from the results back to the suggestion list.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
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
        searchListView = findViewById(R.id.lv_search);
        resultLayout = findViewById(R.id.ll_result);
        searchAdapter = new SearchableAdapter(activity, plants);
        historyPrefs = getSharedPreferences("AuthorizeSearchActivity", MODE_PRIVATE);
        searchListView.setAdapter(searchAdapter);
        // The footer's text view clears the whole history through onClick.
        View footerView = getLayoutInflater().inflate(R.layout.footer_search_supply_list, null);
        clearHistoryView = footerView.findViewById(R.id.tv_footer_text1);
        clearHistoryView.setOnClickListener(this);
        searchListView.addFooterView(footerView);

        headerView = getLayoutInflater().inflate(R.layout.header_search_supply_just_use, null);
        headerView.findViewById(R.id.ll_item).setOnClickListener(this);
        headerTextView = headerView.findViewById(R.id.tv_text);
        headerDividerView = headerView.findViewById(R.id.v_son_of_bitch_line);
        headerIconView = headerView.findViewById(R.id.iv_saerch_icon);
        headerSpaceLayout = headerView.findViewById(R.id.ll_view_sapce);
        searchListView.setOnItemClickListener(this);
        searchListView.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);

        // Shows the history before any typing, because the box starts empty.
        loadSearchHistory();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A typed keyword starts a fresh search: the filters and the tab go back to their
                // defaults, the sort label turns gray and paging restarts.
                if (textWatcherActive) {
                    menuIndex = 0;
                    filterType = 5;
                    filterStatus = -1;
                    filterTime = -1;
                    sortView.setTextColor(grayColor);
                    menuTab.setSelectedIndex(menuIndex, false);
                    page = 1;
                    searchPlants(s.toString().trim());
                }
                // Re-enabled after every change, so only the one write made from onItemClick is
                // skipped.
                textWatcherActive = true;
            }
        });

        deleteView = findViewById(R.id.tv_delete);
        authorizeLayout = findViewById(R.id.ll_authorize);
        bottomLayout = findViewById(R.id.xlv_purchase_bottom);
        // Shown from tv_all when nothing is checked; the positions follow the order of
        // deleteMenuItems.
        deletePopup = new PopupMore(activity, deleteMenuItems);
        deletePopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int position, PopupMore.PopMenu item) {
                switch (position) {
                    case 0:
                        authorizeAdapter.clearEntrusts();
                        break;
                    case 1:
                        authorizeAdapter.markAllRead(0);
                        break;
                }
            }
        });
        // Shown from tv_all when at least one entrust is checked; the first item passes 1 and the
        // second passes 0 to markStarredByPositions for the checked positions.
        markPopup = new PopupMore(activity, markMenuItems);
        markPopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int position, PopupMore.PopMenu item) {
                ArrayList<Integer> checkedPositions = authorizeAdapter.getCheckedPositions();
                switch (position) {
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
        // Only the titles are set here; the tab listener is attached separately in initData.
        menuTab.setTitlesNoListener(0, tabTitles);
        // Opening this screen resets the stored count at countKeys[3] to 0 and notifies the
        // registered listeners.
        UserCountManager.getInstance().init(activity).saveCount(UserCountManager.countKeys[3], 0);
        UserCountManager.getInstance().notifyListeners();
        authorizeListView.setAdapter(authorizeAdapter);
    }


    @Override
    protected void initData() {
        authorizeAdapter.setSelectionListener(this);
        selectAllView.setOnClickListener(this);
        // Registers this activity as the list's IXListViewListener, which supplies onRefresh and
        // onLoadMore.
        XListUtils.defaultSet(authorizeListView, this);
        deleteView.setOnClickListener(this);
        sortView.setOnClickListener(this);
        findViewById(R.id.iv_type_sort).setOnClickListener(this);
        menuTab.setOnMenuSelectedListener(new DuMenuTab.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, DuMenuTab.TabStyle tabStyle) {
                // Tab 0 restores every default, tab 1 sets filterTime to 0 and keeps filterStatus,
                // and any other index sets filterType to 1; the sort label returns to gray in
                // every case.
                sortView.setTextColor(grayColor);
                if (position == 0) {
                    menuIndex = 0;
                    filterType = 5;
                    filterStatus = -1;
                    filterTime = -1;
                } else if (position == 1) {
                    menuIndex = 1;
                    filterType = 5;
                    filterTime = 0;
                } else {
                    filterType = 1;
                }
                page = 1;
                // With a non-empty keyword every selection reloads; with an empty box the first
                // selection only sets skipNextRefresh.
                if (TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                    if (skipNextRefresh) {
                        loadAuthorizes();
                    }
                    skipNextRefresh = true;
                } else {
                    loadAuthorizes();
                }
            }
        });
        // Relabels tv_all as 标记 while something is checked, which opens markPopup, and as 全部
        // otherwise, which opens deletePopup; the delete button shows only while something is
        // checked.
        authorizeAdapter.setSelectionListener(new ReceivedAuthorizeAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                if (authorizeAdapter.getCheckedPositions().size() > 0) {
                    selectAllView.setText("标记");
                    deleteView.setVisibility(View.VISIBLE);
                } else {
                    selectAllView.setText("全部");
                    deleteView.setVisibility(View.GONE);
                }
            }
        });
        // A successful read update, or any action result whatever isAccept holds, reloads from
        // page 1 and leaves edit mode.
        authorizeAdapter.setReadListener(new ReceivedAuthorizeAdapter.ReadListener() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    resetList();
                }
            }
        });
        authorizeAdapter.setActionListener(new ReceivedAuthorizeAdapter.ActionListener() {
            @Override
            public void onResult(boolean isAccept) {
                resetList();
            }
        });
    }

    private void loadAuthorizes() {
        // Switches from the suggestions to the result area before the request, so on a first page
        // the old results vanish at once.
        searchListView.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        if (page <= 1) {
            authorizes.clear();
            authorizeAdapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/user/page/entrusts");
        // The page is sent and then incremented: a refresh sends page 1 after clearing the list
        // and leaves page at 2, so the next onLoadMore asks for page 2 and appends to the list.
        HttpRequest.RequestParams params = ApiRequestParams.pageFilterParams(
                page++, filterType, filterStatus, filterTime, plantId,
                filterName, filterSort);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String response) {
                // Stops the list's loading indicator; page has already been advanced, so the next
                // load-more asks for the page after the one that failed.
                XListUtils.stopLoad(authorizeListView);
                ToastUtils.show(activity, "加载数据失败,请稍候重试");
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                JSONObject jsonObject = JsonUtils.parseObject(response);
                JSONArray jsonArray = JsonUtils.getArray(jsonObject, "entrusts");
                // Every entrust on the page is built with the same top-level time value from the
                // response.
                String date = JsonUtils.getString(jsonObject, "time");
                int length = JsonUtils.length(jsonArray);
                if (length > 0) {
                    firstLoad = false;
                    for (int i = 0; i < length; i++) {
                        jsonObject = JsonUtils.getObject(jsonArray, i);
                        authorizes.add(new Authorize(jsonObject, date));
                    }
                    authorizeAdapter.notifyDataSetChanged();
                    // Passes the number of items received on this page; an empty page passes 0.
                    XListUtils.onHttpComplete(authorizeListView, length);
                } else {
                    XListUtils.onHttpComplete(authorizeListView, 0);
                }
                // Visibility follows the whole accumulated list rather than this page, so an empty
                // later page keeps the earlier results on screen.
                if (authorizes.size() > 0) {
                    authorizeListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    authorizeListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    // The hint text changes only after some earlier page has returned data.
                    if (!firstLoad) {
                        emptyHintView.setText("暂无相关委托单哦~");
                    }
                }
            }
        });
    }

    private void loadSearchHistory() {
        // Rebuilds plants from every saved entry and switches the adapter to history style, with
        // the history icon and no more button; with no entries the list stays empty and the clear
        // footer is hidden.
        Map<String, ?> all = historyPrefs.getAll();
        plants.clear();
        if (all != null && all.size() > 0) {
            searchAdapter.setMoreVisible(false);
            searchAdapter.setIconResId(R.drawable.icon_history);
            clearHistoryView.setVisibility(View.VISIBLE);
            for (String key : all.keySet()) {
                Set<String> stringSet = null;
                try {
                    // A value that is not a set throws here, and that entry is skipped.
                    stringSet = (Set<String>) all.get(key);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (stringSet != null) {
                    String unit = null;
                    int id = 0;
                    // Each entry stores the plant id and its unit; the set is unordered
                    for (String s : stringSet) {
                        // The first element that parses as an integer becomes the id, and one that
                        // does not becomes the unit, in either order: {"棵", "42"} gives unit 棵 and
                        // then id 42, and {"42", "棵"} gives id 42 and then unit 棵.
                        if (id == 0) {
                            try {
                                id = Integer.valueOf(s);
                                continue;
                            } catch (Exception e) {
                                e.printStackTrace();
                                unit = s;
                                continue;
                            }
                        }
                        if (unit == null) {
                            unit = s;
                        }
                    }
                    // The key becomes the plant name; an entry whose set held no number keeps id
                    // 0.
                    plants.add(new SearchPlant(id, key, unit));
                }
            }
        } else {
            clearHistoryView.setVisibility(View.GONE);
        }
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectionChanged(ArrayList<Integer> checkedPositions) {
        resetList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Filter result: the values are applied, the tabs are deselected with -1, and the sort
        // label turns green. Paging resets and the list is reloaded.
        if (requestCode == filterRequestCode && data != null) {
            ReceivedAuthorizeFilterActivity.ResultFilter resultFilter = (ReceivedAuthorizeFilterActivity.ResultFilter)
                    data.getSerializableExtra("INTENT_RESULT_FILTER");
            if (resultFilter != null) {
                filterType = resultFilter.acceptState;
                filterStatus = resultFilter.readState;
                filterTime = resultFilter.outtimeState;
                filterName = resultFilter.startDate;
                filterSort = resultFilter.stopDate;
                menuTab.setSelectedIndex(-1, false);
                sortView.setTextColor(greenColor);
                page = 1;
                loadAuthorizes();
            }
        } else if (requestCode == 2 && data != null) {
            // A plant picked in SearchPlantActivity changes plantId and the title, restores the
            // filters and tab 0 and restarts paging, but this branch sends no request.
            SearchPlant searchPlant = (SearchPlant) data.getSerializableExtra("RESULT_SEARCH_INFO");
            if (searchPlant != null) {
                plantId = searchPlant.getId();
                String name = searchPlant.getName();
                if (!TextUtils.isEmpty(name)) {
                    titleBar.setTitleText(name + "的委托");
                }
                filterType = 5;
                filterStatus = -1;
                filterTime = -1;
                sortView.setTextColor(grayColor);
                menuTab.setSelectedIndex(0, false);
                page = 1;
            }
        } else if (resultCode == 1637) {
            Authorize authorize = authorizeAdapter.getItem(requestCode);
            if (authorize != null) {
                authorize.setAccept_state(1);
                authorizeAdapter.notifyDataSetChanged();
            }
        }
    }

    private void saveSearchHistory(SearchPlant plant) {
        SharedPreferences.Editor editor = historyPrefs.edit();
        // Saving the same name again replaces its earlier entry; if the unit equals the id text,
        // the set keeps a single element, and loading reads it as the id and leaves unit null.
        Set<String> stringSet = new HashSet<>();
        stringSet.add(plant.getUnit());
        stringSet.add(plant.getId() + "");
        editor.putStringSet(plant.getName(), stringSet);
        editor.apply();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_footer_text1) {
            // Removes every saved keyword, not only the ones shown.
            SharedPreferences.Editor editor = historyPrefs.edit();
            editor.clear();
            editor.apply();
            plants.clear();
            searchAdapter.notifyDataSetChanged();
            clearHistoryView.setVisibility(View.GONE);
        } else if (id == R.id.tv_delete) {
            authorizeAdapter.deleteChecked();
        } else if (id == R.id.tv_all) {
            // The same button opens markPopup while something is checked and deletePopup
            // otherwise; both popups anchor to authorizeLayout.
            ArrayList<Integer> checkedPositions = authorizeAdapter.getCheckedPositions();
            if (checkedPositions.size() > 0) {
                markPopup.show(authorizeLayout);
            } else {
                deletePopup.show(authorizeLayout);
            }
        } else if (id == R.id.tv_go_take_around) {
            startActivity(new Intent(activity, MainActivity.class));
        } else if (id == R.id.tv_type_sort || id == R.id.iv_type_sort) {
            // Hands the current filters to the filter screen with the same field mapping that
            // onActivityResult reads back, so the screen opens on the active choices.
            ReceivedAuthorizeFilterActivity.ResultFilter resultFilter = new ReceivedAuthorizeFilterActivity.ResultFilter();
            resultFilter.acceptState = filterType;
            resultFilter.readState = filterStatus;
            resultFilter.outtimeState = filterTime;
            resultFilter.startDate = filterName;
            resultFilter.stopDate = filterSort;
            Intent intent = new Intent(activity, ReceivedAuthorizeFilterActivity.class);
            intent.putExtra("INTENT_RESULT_FILTER", resultFilter);
            startActivityForResult(intent, filterRequestCode);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDuTitleClicked(View view) {
        int id = view.getId();
        if (id == R.id.actionbar_fl_left) {
            // The left button leaves the editable state and restores the search and back icons.
            authorizeAdapter.setEditable(false);
            deleteView.setVisibility(View.GONE);
            titleBar.setRighterIcon(R.drawable.icon_searchbox);
            titleBar.setLeftIcon(R.drawable.icon_back);
        } else if (id == R.id.actionbar_fl_rightest) {
            // A visible icon means normal mode, where this button opens the plant picker.
            // Otherwise the button reads 编辑 or 完成 and toggles edit mode and its bottom bar,
            // which resetList leaves.
            ImageView icon = titleBar.getRightestIcon();
            if (icon != null) {
                int visibility = icon.getVisibility();
                if (visibility == View.VISIBLE) {
                    startActivityForResult(new Intent(activity, SearchPlantActivity.class), 2);
                } else {
                    editMode = !editMode;
                    authorizeAdapter.setEditMode(editMode);
                    if (!editMode) {
                        authorizeAdapter.setAllChecked(false);
                        selectAllView.setText("全部");
                    }
                    titleBar.setRightestText(editMode ? "完成" : "编辑");
                    titleBar.getRighterContainer().setVisibility(editMode ? View.GONE : View.VISIBLE);
                    titleBar.getLeftContainer().setVisibility(editMode ? View.GONE : View.VISIBLE);
                    bottomLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e("onItemClick", "onItemClick");
        // Positions are shifted by one only when a header row sits above the items.
        SearchPlant item = searchAdapter.getItem(hasHeaderView ? position - 1 : position);
        if (item == null) {
            return;
        }
        String name = item.getName();
        lastKeyword = name;
        // Blocks the watcher for the next setText, so choosing a match neither reruns the plant
        // search nor resets the filters.
        textWatcherActive = false;
        searchInput.setText(name);
        // Saved before loading, so it appears in the history the next time the box is emptied.
        saveSearchHistory(item);
        plantId = item.getId();
        loadAuthorizes();
    }

    @Override
    public void onRefresh() {
        // Setting page to 1 makes loadAuthorizes empty the list and fetch the first page.
        page = 1;
        loadAuthorizes();
    }

    @Override
    public void onLoadMore() {
        // The next page of the current search, as on the received list.
        if (authorizes.size() > 0) {
            loadAuthorizes();
        } else {
            // With nothing loaded, only the footer is stopped and no request is sent.
            XListUtils.stopLoadMore(authorizeListView);
        }
    }

    private void searchPlants(String keyword) {
        // An empty keyword hides the clear button, completes the list with 0 items and shows
        // history; otherwise the adapter switches to search style and the query runs on a
        // DbAsyncTask.
        if (TextUtils.isEmpty(keyword)) {
            clearButton.setVisibility(View.GONE);
            XListUtils.onHttpComplete(authorizeListView, 0);
            loadSearchHistory();
        } else {
            clearButton.setVisibility(View.VISIBLE);
            searchAdapter.setMoreVisible(true);
            searchAdapter.setIconResId(R.drawable.icon_searchbox_search_gray);
            DbAsyncTask task = new DbAsyncTask();
            task.execute(keyword);
        }
    }

    public void onSearchCancel() {

    }

    /**
     * Runs the plant lookup off the UI thread, then fills plants with the matches on the UI
     * thread.
     */
    private class DbAsyncTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... strings) {
            String name = strings[0];
            Cursor cursor = null;
            if (name != null) {
                // Spaces become wildcards and the keyword is wrapped in them, so "a b" becomes
                // "%a%b%" and matches a name or pinyin with a before b; runs of % then collapse to
                // one, and rows come back ordered by py.
                if (name.contains(" ")) {
                    name = name.replace(" ", "%");
                }
                name = "%" + name + "%";
                // Quotes become wildcards so the keyword cannot break out of the LIKE literal
                while (name.contains("'")) {
                    name = name.replace("'", "%");
                }
                while (name.contains("\"")) {
                    name = name.replace("\"", "%");
                }
                while (name.contains("%%")) {
                    name = name.replace("%%", "%");
                }
                String sql = "SELECT plantid, name, unit FROM plant WHERE name LIKE '" + name
                        + "' OR py LIKE '" + name + "' order by py";
                cursor = plantDatabase.rawQuery(sql, null);
                // Moves the cursor onto the first row for onPostExecute; with no rows it is
                // already past the end, and the loop there does not run.
                cursor.moveToFirst();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // The new results replace the old ones even when there are none.
            plants.clear();
            if (cursor != null) {
                while (!cursor.isAfterLast()) {
                    hasSearchResult = true;
                    // Each row's id is kept locally, so the chosen plant filter is left as is.
                    int id = cursor.getInt(cursor.getColumnIndex("plantid"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String unit = cursor.getString(cursor.getColumnIndex("unit"));
                    plants.add(new SearchPlant(id, name, unit));
                    cursor.moveToNext();
                }
                cursor.close();
                searchAdapter.notifyDataSetChanged();
                // No match shows the result area with the empty view; any match shows the
                // suggestion list instead.
                if (searchAdapter.getCount() == 0) {
                    searchListView.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);
                    authorizeListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    searchListView.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.GONE);
                    authorizeListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reloads the entrusts and takes the list and the title bar out of edit mode.
     */
    private void resetList() {
        // onRefresh reloads from page 1, while the lines below restore the normal title bar and
        // hide the bottom bar.
        onRefresh();
        editMode = false;
        authorizeAdapter.setEditMode(false);
        selectAllView.setText("全部");
        titleBar.setRightestText("编辑");
        titleBar.getRighterContainer().setVisibility(View.VISIBLE);
        titleBar.getLeftContainer().setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
    }
}
