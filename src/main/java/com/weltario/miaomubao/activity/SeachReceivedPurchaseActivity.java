/*
 * Lets the user look up a plant by name in a local database, pick it, and then browse received
 * purchase orders for that plant, fetched page by page from a server. Typing in the search field
 * runs a background LIKE query into the suggestion list; an empty field shows the saved search
 * history from SharedPreferences instead. Picking an entry saves it to history, sets plantId and
 * calls loadPurchases, which sends plantId together with the status and date filter fields. Those
 * filters come from the top tabs, from a filter activity through onActivityResult, or are reset
 * when the search text changes. An edit mode toggled from the title bar lets the adapter mark,
 * delete or clear orders, and its callbacks leave edit mode again.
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
import com.weltario.miaomubao.adapter.ReceivedPurchaseAdapter;
import com.weltario.miaomubao.adapter.SearchableAdapter;
import com.weltario.miaomubao.beans.Purchase;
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
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeachReceivedPurchaseActivity extends BaseActivity implements XListView.IXListViewListener, AbsAdapterEditable.SelectionListener, TitleClickListener, AdapterView.OnItemClickListener {

    private final String TAG = SeachReceivedPurchaseActivity.class.getSimpleName();
    private String lastSelectedName = "";
    /**
     * When false, the next afterTextChanged only sets it back to true and returns; onItemClick
     * clears it before writing the picked name into the field, so that write neither starts a new
     * plant search nor resets the filters.
     */
    private boolean searchEnabled = true;
    private XListView purchaseListView;
    private TextView sortTypeView;
    private LinearLayout purchaseLayout;
    private DuMenuTab menuTab;
    private boolean editMode = false;//用于记录当前的是否是编辑模式
    private RelativeLayout bottomBar;
    private DuTitleNormal titleBar;
    private TextView selectAllView;
    private TextView deleteView;
    private EditText searchEdit;
    /**
     * Backs searchAdapter and is filled either with history entries by loadHistory or with
     * database rows by DbAsyncTask; each of them clears it first.
     */
    private List<SearchPlant> searchResults = new ArrayList<SearchPlant>();
    private PlantDatabaseOperator plantDatabase = PlantDatabaseOperator.getInstance();
    /**
     * Plant id sent with every purchase request. It is 0 until a plant is picked here or returned
     * under request code 2, and resetFilterState leaves it untouched.
     */
    private int plantId;
    private ImageView clearView;
    private SearchableAdapter searchAdapter;
    private ReceivedPurchaseAdapter purchaseAdapter;
    private ListView searchListView;
    private LinearLayout resultLayout;
    /**
     * Search history: each key is a plant name, mapped to a string set that holds that plant's
     * unit and its id as text.
     */
    private SharedPreferences historyPrefs;
    private TextView footerText;
    /**
     * Written by DbAsyncTask for every result row, so after a search it holds the last row's name
     * and unit.
     */
    private String plantName;
    private String plantUnit;
    private TextView headerText;
    private ImageView headerIcon;
    private View headerLine;
    /**
     * Inflated with its item row wired to onClick; headerAdded tells onItemClick whether list
     * positions must be shifted by one to skip a header.
     */
    private View headerView;
    private LinearLayout headerSpace;
    private View emptyView;
    private TextView emptyHintView;
    private int normalTextColor;
    private int selectedTextColor;
    private PopupMore allPopup;
    private PopupMore selectedPopup;
    /**
     * Shown when nothing is checked: position 0 clears all orders through the adapter, position 1
     * marks all of them read.
     */
    private final String[] deleteMenuItems = {"删除", "标记为已读"};
    /**
     * Shown when rows are checked: position 0 marks them unread (status 1), position 1 marks them
     * read (status 0).
     */
    private final String[] selectedMenuItems = {"标记为未读", "标记为已读"};
    /**
     * Backs purchaseAdapter; loadPurchases empties it when loading page 1 and appends the rows of
     * each later page.
     */
    private List<Purchase> purchases = new ArrayList<>();
    /*当前请求更多时所在的页码*/
    private int pageNo = 1;
    /*尚未加载到任何采购单*/
    private boolean noPurchasesLoaded = true;
    /*当前正在进行的状态筛选项*/
    private int menuIndex = 0;
    // region 筛选条件
    private static final String[] sortTitles = {"全部", "即将结束"};
    /**
     * Default filter values, the same ones resetFilterState restores: acceptStatus 0, with -1 for
     * readStatus and outtimeStatus.
     */
    private int acceptStatus = 0;
    private int readStatus = -1;
    private int outtimeStatus = -1;
    /**
     * Date bounds set only by the filter activity; both are null when no range is chosen.
     */
    private String startDate;
    private String endDate;
    /*搜索框为空时, 首次选中顶栏tab不加载*/
    private boolean tabInitialized;
    private final int initialPage = 1;
    // endregion
    private boolean headerAdded = false;

    @Override
    protected int getLayoutId() {
        return R.layout.seach_activity_purchase_list;
    }

    @Override
    protected void initBasic(Bundle savedState) {
        (titleBar = DuTitleNormal.create(this, this).applyDefaultBackground()).setRightestText("编辑");
        purchaseListView = (XListView) findViewById(R.id.xlv_purchase_list);
        emptyView = findViewById(R.id.lay_empty_view);
        emptyHintView = (TextView) emptyView.findViewById(R.id.tv_empty_hint);
        normalTextColor = getResources().getColor(R.color.rgb_505050);
        selectedTextColor = getResources().getColor(R.color.green_g155_main);
        sortTypeView = (TextView) findViewById(R.id.tv_type_sort);
        purchaseAdapter = new ReceivedPurchaseAdapter(activity, purchases);

        menuTab = (DuMenuTab) findViewById(R.id.dmt_menus);
        purchaseLayout = (LinearLayout) findViewById(R.id.li_purchase);
        bottomBar = (RelativeLayout) findViewById(R.id.xlv_purchase_bottom);
        selectAllView = (TextView) findViewById(R.id.tv_all);
        deleteView = (TextView) findViewById(R.id.tv_delete);
        searchEdit = (EditText) findViewById(R.id.actionbar_et_title);
        clearView = (ImageView) findViewById(R.id.actionbar_iv_clear);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text also fires afterTextChanged, which resets the filters, hides
                // this clear icon and reloads history; the visibility changes here switch from the
                // results back to the suggestion list.
                searchEdit.setText("");
                searchListView.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
        });
        View backView = findViewById(R.id.actionbar_iv_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        searchListView = (ListView) findViewById(R.id.lv_search);
        resultLayout = (LinearLayout) findViewById(R.id.ll_result);
        searchAdapter = new SearchableAdapter(activity, searchResults);
        // The preferences file is named after this class, and mode 0 keeps it private to the app.
        historyPrefs = getSharedPreferences(SeachReceivedPurchaseActivity.class.getSimpleName(), 0);
        searchListView.setAdapter(searchAdapter);

        View xFooter = getLayoutInflater().inflate(R.layout.footer_search_supply_list, null);
        footerText = (TextView) xFooter.findViewById(R.id.tv_footer_text1);
        // The footer text clears all history when tapped, as wired in initData; loadHistory hides
        // it when there is no history.
        searchListView.addFooterView(xFooter);

        headerView = getLayoutInflater().inflate(R.layout.header_search_supply_just_use, null);
        View vg = headerView.findViewById(R.id.ll_item);
        // Taps on the header row reach onClick, which has no branch for this id and passes them to
        // super.onClick.
        vg.setOnClickListener(this);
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!searchEnabled) {
                    searchEnabled = true;
                    return;
                }
                // New query text drops every filter: the tab moves back to index 0, the statuses
                // return to their defaults, the sort label loses its highlight, and paging
                // restarts at 1.
                menuIndex = 0;
                resetFilterState();
                sortTypeView.setTextColor(normalTextColor);
                menuTab.setSelectedIndex(menuIndex, false);
                pageNo = 1;
                searchPlants(s.toString().trim());
            }
        });

        allPopup = new PopupMore(activity, deleteMenuItems);
        allPopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {

            @Override
            public void onPopClick(int position, PopupMore.PopMenu item) {
                switch (position) {
                    case 0:
                        purchaseAdapter.clearPurchases();
                        break;
                    case 1:
                        // Status 0 means read here, matching the read branch of the selected-items
                        // popup.
                        purchaseAdapter.markAllRead(0);
                        break;
                }
            }
        });

        selectedPopup = new PopupMore(activity, selectedMenuItems);
        selectedPopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {

            @Override
            public void onPopClick(int position, PopupMore.PopMenu item) {
                // Checked positions are read once when the menu item is chosen and handed to the
                // adapter together with the target status.
                ArrayList<Integer> positions = purchaseAdapter.getCheckedPositions();
                switch (position) {
                    case 0: // 标为未读
                        purchaseAdapter.markSelectedRead(positions, 1);
                        break;
                    case 1: // 标为已读
                        purchaseAdapter.markSelectedRead(positions, 0);
                        break;
                }
            }
        });
    }

    @Override
    protected void initData() {
        deleteView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        XListUtils.setup(purchaseListView, this);
        purchaseAdapter.setSelectionListener(this);
        // 筛选项
        sortTypeView.setOnClickListener(this);
        findViewById(R.id.iv_type_sort).setOnClickListener(this);
        // 状态筛选
        menuTab.setTitlesWithListener(0, new DuMenuTab.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int pos, DuMenuTab.TabStyle style) {
                resetFilterState();
                if (pos != 1) {
                    acceptStatus = pos;
                } else {
                    outtimeStatus = 0;
                }
                LogUtils.debug("---------- index = " + pos);
                pageNo = 1;
                String plantName = searchEdit.getText().toString().trim();
                // With an empty search field, the first tab callback only sets tabInitialized and
                // sends no request; every later callback loads page 1. With text in the field,
                // every callback loads.
                if (TextUtils.isEmpty(plantName)) {
                    if (tabInitialized)
                        loadPurchases();
                    else
                        tabInitialized = true;
                } else
                    loadPurchases();
            }
        }, sortTitles);

        purchaseAdapter.setSelectionListener(new ReceivedPurchaseAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                // While any row is checked, the bottom label reads "标记" and delete is shown; with
                // nothing checked it goes back to "全部" and delete is hidden.
                if (purchaseAdapter.getCheckedPositions().size() > 0) {
                    selectAllView.setText("标记");
                    deleteView.setVisibility(View.VISIBLE);
                } else {
                    selectAllView.setText("全部");
                    deleteView.setVisibility(View.GONE);
                }
            }
        });

        purchaseAdapter.setReadCallback(new ReceivedPurchaseAdapter.ReadCallback() {
            @Override
            public void onReadFinished(boolean succeed) {
                // Edit mode is left only when marking succeeded; after a failure the selection
                // stays in place.
                if (succeed)
                    resetEditMode();
            }
        });

        purchaseAdapter.setClearCallback(new ReceivedPurchaseAdapter.ClearCallback() {
            @Override
            public void onClearFinished(boolean succeed) {
                // After a clear, whether it succeeded or not, the list reloads from page 1 and
                // edit mode ends.
                onRefresh();
                resetEditMode();
            }
        });
        footerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistory();
            }
        });
    }

    @Override
    protected void initListener() {
        // Opening this screen stores 0 under countKeys[8] and then tells the count listeners about
        // it.
        UserCountManager.getInstance().init(activity).saveCount(UserCountManager.countKeys[8], 0);
        UserCountManager.getInstance().notifyListeners();
        purchaseListView.setAdapter(purchaseAdapter);
    }

    @Override
    public void onDuTitleClicked(View view) {
        switch (view.getId()) {
            case R.id.actionbar_fl_left:
                purchaseAdapter.setEditable(false);
                deleteView.setVisibility(View.GONE);
                break;
            case R.id.actionbar_fl_rightest:
                // Entering edit mode shows the bottom bar; leaving it also unchecks every row and
                // restores both labels, the same steps resetEditMode takes.
                editMode = !editMode;
                if (editMode) {
                    purchaseAdapter.setEditMode(true);
                    titleBar.setRightestText("完成");
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    purchaseAdapter.setEditMode(false);
                    purchaseAdapter.setAllChecked(false);
                    selectAllView.setText("全部");
                    titleBar.setRightestText("编辑");
                    bottomBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_delete) {
            purchaseAdapter.deleteChecked();
        } else if (id == R.id.tv_all) {
            // The popup shown depends on whether any row is checked, and both popups are anchored
            // to the purchase layout.
            if (purchaseAdapter.getCheckedPositions().size() > 0) {
                selectedPopup.show(purchaseLayout);
            } else {
                allPopup.show(purchaseLayout);
            }
        } else if (id == R.id.tv_go_send_supply) {// 转我的供应
            startActivity(new Intent(activity, SendSupplyActivity.class));
        } else if (id == R.id.tv_type_sort || id == R.id.iv_type_sort) {// 打开高级筛选的条件
            // The current filter is copied into a ResultFilter, so the filter screen opens with it
            // already set; request code 1 is handled in onActivityResult.
            ReceivedPurchaseFilterActivity.ResultFilter filter = new ReceivedPurchaseFilterActivity.ResultFilter();
            filter.acceptStatus = acceptStatus;
            filter.readStatus = readStatus;
            filter.outtimeStatus = outtimeStatus;
            filter.startDate = startDate;
            filter.endDate = endDate;
            Intent intent = new Intent(activity, ReceivedPurchaseFilterActivity.class);
            intent.putExtra("INTENT_RESULT_FILTER", filter);
            startActivityForResult(intent, 1);
        } else
            super.onClick(v);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e("onItemClick", "onItemClick");
        // With a header in the list, ListView positions are one higher than adapter indexes, so
        // position 1 maps to item 0.
        int i = headerAdded ? position - 1 : position;
        SearchPlant plant = searchAdapter.getItem(i);
        if (plant == null)
            return;
        String name = plant.getName();
        lastSelectedName = name;
        searchEnabled = false;
        searchEdit.setText(name);
        saveHistory(plant);
        // plantId is set before loadPurchases, so the request is made for the chosen plant.
        plantId = plant.getId();
        loadPurchases();
    }

    /**
     * Swaps the suggestion list for the results area and requests one page of orders with the
     * current filters. On page 1 (pageNo <= 1) the old rows are cleared first, so a new filter
     * never mixes with earlier rows.
     */
    private void loadPurchases() {
        searchListView.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        if (pageNo <= 1) {
            purchases.clear();
            purchaseAdapter.notifyDataSetChanged();
        }

        String url = ApiRequestParams.apiUrl("/purchase/user/page/purchases");
        // The post-increment sends the current page and moves ahead: with pageNo 1 the request
        // asks for page 1 and leaves pageNo at 2.
        HttpRequest.RequestParams params = ApiRequestParams.pageFilterParams(pageNo++, acceptStatus, readStatus, outtimeStatus, plantId, startDate,
            endDate);
        LogUtils.debug(url + "?" + params);
        presenter.request(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String errormsg) {
                // pageNo is stepped back, so the failed page is requested again on the next load.
                pageNo--;
                XListUtils.onHttpError(purchaseListView);
                ToastUtils.show(activity, "加载数据失败,请稍候重试");
            }

            @Override
            public void onSuccess(int statusCode, String message) {
                JSONObject resultObj = JsonUtils.parseObject(message);
                // The response carries a "purchases" array and one "time" value, and that time is
                // copied onto every order parsed from the page.
                if (activity != null && resultObj != null) {
                    JSONArray purchasesArr = JsonUtils.getJSONArray(resultObj, "purchases");
                    String time = JsonUtils.getString(resultObj, "time");
                    int length = JsonUtils.length(purchasesArr);
                    if (length > 0) {
                        noPurchasesLoaded = false;
                        for (int i = 0; i < length; i++) {
                            Purchase purchase = new Purchase(JsonUtils.getJSONObject(purchasesArr, i));
                            purchase.setTime(time);
                            purchases.add(purchase);
                        }
                        // stopLoad receives the number of rows this page added, and 0 when the
                        // page was empty.
                        XListUtils.stopLoad(purchaseListView, length);
                    } else {
                        XListUtils.stopLoad(purchaseListView, 0);
                    }
                    // Visibility depends on the whole accumulated list, not on this page, so an
                    // empty later page keeps the earlier rows on screen.
                    if (purchases.size() > 0) {
                        purchaseListView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        purchaseListView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        // The empty hint text is replaced only once some page has returned rows;
                        // before that the hint from the layout stays.
                        if (!noPurchasesLoaded) {
                            emptyHintView.setText("暂无相关采购单哦~");
                        }
                    }
                    purchaseAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Rebuilds the suggestion list from every history entry and switches the adapter to history
     * style, with the history icon and no "more" item.
     */
    private void loadHistory() {
        Map<String, ?> map = historyPrefs.getAll();
        searchResults.clear();
        if (map != null && map.size() > 0) {
            Set<String> keySet = map.keySet();
            searchAdapter.setMoreVisible(false);
            searchAdapter.setIconResId(R.drawable.icon_history);
            footerText.setVisibility(View.VISIBLE);
            for (String str : keySet) {
                Set<String> v = null;
                try {
                    // A stored value that is not a set makes this cast throw; the exception is
                    // caught, v stays null, and the entry is skipped.
                    v = (Set<String>) map.get(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (v == null)
                    continue;
                // 每条记录的集合里存有单位和编号, 顺序不定
                Iterator<String> iterator = v.iterator();
                String unit = null;
                int id = 0;
                while (iterator.hasNext()) {
                    String item = iterator.next();
                    // Because set order is not fixed, the first item that parses while id is still
                    // 0 becomes the id, and a non-numeric item becomes the unit. For {"株", "123"}:
                    // if "株" comes first, parsing fails and it becomes the unit, then "123" sets
                    // id to 123. If "123" comes first, id becomes 123 and "株" is taken as the
                    // unit.
                    if (id == 0) {
                        try {
                            id = Integer.valueOf(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                            unit = item;
                        }
                    } else if (unit == null)
                        unit = item;
                }
                searchResults.add(new SearchPlant(id, str, unit));
            }
        } else {
            footerText.setVisibility(View.GONE);
        }
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectionChanged(ArrayList<Integer> positions) {
        loadPurchases();
        resetEditMode();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts paging, so loadPurchases clears the list before asking for page
        // 1.
        pageNo = 1;
        loadPurchases();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Sets editMode to false, so the next tap on the title's edit button enters edit mode again
     * instead of leaving it.
     */
    private void resetEditMode() {
        editMode = false;
        purchaseAdapter.setEditMode(false);
        purchaseAdapter.setAllChecked(false);
        selectAllView.setText("全部");
        titleBar.setRightestText("编辑");
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * The plant name is the key, so picking the same name again overwrites its unit and id instead
     * of adding a second entry; apply writes in the background.
     */
    private void saveHistory(SearchPlant item) {
        SharedPreferences.Editor editor = historyPrefs.edit();
        Set<String> strSet = new HashSet<String>();
        strSet.add(item.getUnit());
        strSet.add(item.getId() + "");
        editor.putStringSet(item.getName(), strSet);
        editor.apply();
    }

    private void searchPlants(String plantName) {
        // Empty text shows history and hides the clear icon; any other text switches the adapter
        // to search style and queries the database off the main thread.
        if (TextUtils.isEmpty(plantName)) {
            clearView.setVisibility(View.GONE);
            XListUtils.stopLoad(purchaseListView, 0);
            loadHistory();
        } else {
            clearView.setVisibility(View.VISIBLE);
            searchAdapter.setMoreVisible(true);
            searchAdapter.setIconResId(R.drawable.icon_searchbox_search_gray);
            new DbAsyncTask().execute(plantName);
        }
    }

    /**
     * Resets only the status and date filters and the sort label's color; plantId and pageNo are
     * left alone.
     */
    private void resetFilterState() {
        sortTypeView.setTextColor(normalTextColor);
        acceptStatus = 0;
        readStatus = -1;
        outtimeStatus = -1;
        startDate = null;
        endDate = null;
    }

    /**
     * Turns the typed text into a LIKE pattern and matches it against the plant name or the py
     * column, ordered by py. Spaces and quote characters become wildcards, and runs of % are
     * collapsed. Example: "red maple" becomes "red%maple" and then "%red%maple%", and "o'k"
     * becomes "%o%k%".
     */
    private class DbAsyncTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor cursor = null;
            String plantName = params[0];
            if (plantName != null) {
                if (plantName.contains(" ")) {
                    plantName = plantName.replace(" ", "%");
                }
                plantName = "%" + plantName + "%";
                while (plantName.contains("\'")) {
                    plantName = plantName.replace("\'", "%");
                }
                while (plantName.contains("\"")) {
                    plantName = plantName.replace("\"", "%");
                }
                // One replace pass does not finish the collapse: "%%%" becomes "%%" after one
                // pass, so the loop runs again and gets "%".
                while (plantName.contains("%%")) {
                    plantName = plantName.replace("%%", "%");
                }
                String sql = "SELECT plantid, name, unit FROM plant WHERE name LIKE '" + plantName + "' OR py LIKE '" + plantName
                    + "' order by py";
                cursor = plantDatabase.rawQuery(sql, null);
                // Moving to the first row lets onPostExecute loop until isAfterLast; an empty
                // cursor is already after the last row, so it yields no results.
                cursor.moveToFirst();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            searchResults.clear();
            if (cursor != null) {
                while (!cursor.isAfterLast()) {
                    // The name and unit assign the activity fields; the row's id is kept locally,
                    // so the chosen plant filter is left as is until an item is picked.
                    int rowPlantId = cursor.getInt(cursor.getColumnIndex("plantid"));
                    plantName = cursor.getString(cursor.getColumnIndex("name"));
                    plantUnit = cursor.getString(cursor.getColumnIndex("unit"));
                    SearchPlant searchPlant = new SearchPlant(rowPlantId, plantName, plantUnit);
                    searchResults.add(searchPlant);
                    cursor.moveToNext();
                }
                cursor.close();
                searchAdapter.notifyDataSetChanged();

                // 没有搜索到结果时显示空白页面
                if (searchAdapter.getCount() == 0) {
                    // When there are no matches, the results area is shown with only the empty
                    // view, which also hides the orders of any earlier search.
                    searchListView.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);
                    purchaseListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    searchListView.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.GONE);
                    purchaseListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * commit writes synchronously, so the loadHistory call that follows reads an empty map and
     * hides the footer.
     */
    private void clearHistory() {
        if (historyPrefs != null) {
            SharedPreferences.Editor editor = historyPrefs.edit();
            editor.clear();
            editor.commit();
            loadHistory();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 brings a filter back: the filter is applied, -1 is passed to the tab, the
        // sort label is highlighted, and page 1 is loaded. If data is null, the code falls through
        // to the later branches.
        if (requestCode == 1 && data != null) {
            ReceivedPurchaseFilterActivity.ResultFilter filter = (ReceivedPurchaseFilterActivity.ResultFilter) data.getSerializableExtra
                ("INTENT_RESULT_FILTER");
            if (filter != null) {
                resetFilterState();
                acceptStatus = filter.acceptStatus;
                readStatus = filter.readStatus;
                outtimeStatus = filter.outtimeStatus;
                startDate = filter.startDate;
                endDate = filter.endDate;
                menuTab.setSelectedIndex(-1, false);
                sortTypeView.setTextColor(selectedTextColor);
                pageNo = 1;
                loadPurchases();
            }
        } else if (requestCode == 2 && data != null) {
            // Request code 2 brings a plant back: the filters are reset and plantId is set, the
            // tab goes to 0 when the plant has a name, and page 1 is loaded.
            SearchPlant searchPlant = (SearchPlant) data.getSerializableExtra("RESULT_SEARCH_INFO");
            if (searchPlant != null) {
                resetFilterState();
                plantId = searchPlant.getId();
                if (!TextUtils.isEmpty(searchPlant.getName()))
                    menuTab.setSelectedIndex(0, false);
                pageNo = 1;
                loadPurchases();
            }
        } else if (resultCode == 5719) {
            // For this result code, requestCode is used as the list position, and that order's
            // quote count goes up by one.
            Purchase purchase = purchaseAdapter.getItem(requestCode);
            if (purchase != null) {
                purchase.setQuote_count(purchase.getQuote_count() + 1);
                purchaseAdapter.notifyDataSetChanged();
            }
        }
    }
}
