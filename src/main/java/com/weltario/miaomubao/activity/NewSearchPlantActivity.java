/*
 * Drives a plant search screen whose single list, historyListView, shows either saved search
 * history or local database matches, and whose second list shows server-side entrusts for the
 * chosen plant. Text typed into the title field goes through search(), which reads history from
 * SharedPreferences when the field is empty or runs DbAsyncTask otherwise, and both paths refill
 * the shared historyPlants list behind searchAdapter. Picking a row, the header row or the right
 * action sets plantId, resets pageIndex to 1 and calls loadAuthorizeList. That call hides the
 * history list and pages results into authorizeList. Tapping a row also saves it to history, so it
 * appears the next time the field is empty.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.ReceivedAuthorizeAdapter;
import com.weltario.miaomubao.adapter.SearchableAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.db.PlantDatabaseOperator;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleSearchable;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewSearchPlantActivity extends BaseActivity implements AdapterView.OnItemClickListener, TitleClickListener, DuTitleSearchable.SearchListener, XListView.IXListViewListener {

    private ImageView searchIcon;
    private TextView headerText;
    private View headerView;
    private LinearLayout spaceLayout;

    private TextView rightActionText;
    private View emptyView;
    private TextView emptyHintText;
    private FrameLayout contentFrame;
    private EditText titleEditText;
    private ImageView clearImage;

    /**
     * Backs authorizeListView and reads from authorizeList, which loadAuthorizeList clears on page
     * 1 and appends to on later pages.
     */
    private ReceivedAuthorizeAdapter authorizeAdapter;
    private XListView authorizeListView;
    private String plantUse;
    private String plantSupply;
    private int pageSize = 5;
    private int fromId = -1;
    private int toId = -1;
    /**
     * Plant id sent with each entrust request; 0 when the typed keyword matched no row in
     * historyPlants.
     */
    private int plantId = 0;
    /**
     * Next page to request; loadAuthorizeList posts this value and then increments it, so callers
     * reset it to 1 to start over.
     */
    private int pageIndex = 1;


    private ListView historyListView;
    private TextView clearHistoryText;
    private View divider;
    private Intent intent = null;
    /**
     * Shared by history and database results; whichever of loadHistory or DbAsyncTask ran last
     * decides what the list and onClick's keyword lookup see.
     */
    private List<SearchPlant> historyPlants = new ArrayList<>();
    private SearchableAdapter searchAdapter;
    private PlantDatabaseOperator plantDb = PlantDatabaseOperator.getInstance();
    private SharedPreferences historyPrefs;
    /**
     * Tracks whether headerView is attached, so it is added once and onItemClick can offset
     * positions past it.
     */
    private boolean headerShown = false;
    private String searchKeyword;
    private final String historyPrefsName = "SUPPLY_SEARCH_HISTORY";
    private final int historyMode = 1;
    /**
     * Starts true and is only set false once any page returns rows, so the empty hint text is
     * replaced only after some data has loaded.
     */
    private boolean authorizeEmpty = true;
    /**
     * While true, afterTextChanged runs a search; setting it false skips exactly one text change,
     * after which the watcher sets it back to true.
     */
    private boolean suppressTextWatch = true;


    private List<Authorize> authorizeList = new ArrayList<>();
    int selectedIndex = 0;


    /**
     * Requests one page of entrusts for plantId and appends it, then shows the list or the empty
     * view depending on the total collected so far.
     */
    private void loadAuthorizeList() {
        // A first-page request discards earlier results before the response arrives, so a refresh
        // never mixes old and new pages.
        if (pageIndex <= 1) {
            authorizeList.clear();
            authorizeAdapter.notifyDataSetChanged();
        }
        contentFrame.setVisibility(View.VISIBLE);
        historyListView.setVisibility(View.GONE);

        String url = ApiRequestParams.apiUrl("/user/page/entrusts");
        // These paging values are overwritten on every call, so the field initialisers have no
        // effect on requests.
        pageSize = 1;
        fromId = -1;
        toId = -1;
        HttpRequest.RequestParams params = ApiRequestParams.pageFilterParams(pageIndex++, pageSize, fromId, toId, plantId, plantUse, plantSupply);
        presenter.request(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String error) {
                XListUtils.loadFailed(authorizeListView);
                ToastUtils.show(activity, "加载数据失败,请稍候重试");
            }

            @Override
            public void onSuccess(int statusCode, String entity) {
                JSONObject json = JsonUtils.parseObject(entity);
                // Each entrust is built with the response-level time value, not a per-item one.
                JSONArray array = JsonUtils.getJSONArray(json, "entrusts");
                String time = JsonUtils.getString(json, "time");
                int len = JsonUtils.length(array);
                if (len > 0) {
                    authorizeEmpty = false;
                    for (int i = 0; i < len; i++) {
                        authorizeList.add(new Authorize(JsonUtils.getJSONObject(array, i), time));
                    }
                    authorizeAdapter.notifyDataSetChanged();
                    // Passing the row count lets the list decide whether more pages may follow; a
                    // count of 0 is passed when the page was empty.
                    XListUtils.finishLoad(authorizeListView, len);
                } else {
                    XListUtils.finishLoad(authorizeListView, 0);
                }

                if (authorizeList.size() > 0) {
                    authorizeListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    authorizeListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    if (!authorizeEmpty) {
                        emptyHintText.setText("暂无相关委托单哦~");
                    }
                }
            }
        });
    }

    /**
     * Rebuilds historyPlants from every SharedPreferences entry, where each key is a plant name
     * and each value is the set written by saveHistory.
     */
    private void loadHistory() {
        Map map = historyPrefs.getAll();
        historyPlants.clear();
        if (map != null && map.size() > 0) {
            searchAdapter.setMoreVisible(false);
            searchAdapter.setIconResId(R.drawable.icon_history);
            clearHistoryText.setVisibility(View.VISIBLE);
            historyListView.setVisibility(View.VISIBLE);

            Set mapKeySet = map.keySet();
            for (Iterator iterator = mapKeySet.iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                Set plantsSet = null;
                try {
                    // A value that is not a Set throws here and leaves plantsSet null, so that key
                    // is skipped.
                    plantsSet = (Set) map.get(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (plantsSet != null) {
                    Iterator plantsIt = plantsSet.iterator();
                    // The set is unordered, so the id and unit can arrive in either order. If "12"
                    // arrives first, id becomes 12 and the next element becomes the unit. If the
                    // unit "株" arrives first, parsing fails, the unit is kept and id stays 0 until
                    // "12" parses on the next pass.
                    int id = 0;
                    String unit = null;
                    while (plantsIt.hasNext()) {
                        String idOrUnit = (String) plantsIt.next();
                        if (id == 0) {
                            try {
                                id = Integer.valueOf(idOrUnit);
                            } catch (Exception e) {
                                e.printStackTrace();
                                unit = idOrUnit;
                            }
                        } else if (unit == null) {
                            unit = idOrUnit;
                            break;
                        }
                    }
                    historyPlants.add(new SearchPlant(id, key, unit));
                }
            }
        } else {
            clearHistoryText.setVisibility(View.GONE);
        }

        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the unit and the id as strings in one set under the plant name, so saving the same
     * name again replaces the earlier entry.
     */
    private void saveHistory(SearchPlant searchPlant) {
        SharedPreferences.Editor editor = historyPrefs.edit();
        Set<String> plantSet = new HashSet<>();
        plantSet.add(searchPlant.getUnit());
        plantSet.add(searchPlant.getId() + "");
        editor.putStringSet(searchPlant.getName(), plantSet);
        editor.apply();
    }

    /**
     * An empty keyword shows history; anything else switches the adapter to search styling and
     * queries the local plant table off the main thread.
     */
    private void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            loadHistory();
        } else {
            searchAdapter.setMoreVisible(true);
            searchAdapter.setIconResId(R.drawable.icon_searchbox_search_gray);
            clearHistoryText.setVisibility(View.GONE);
            historyListView.setVisibility(View.VISIBLE);
            new DbAsyncTask().execute(keyword);
        }
    }

    @Override
    public void onSearchCleared() {
        searchKeyword = null;
        loadHistory();
        if (headerShown) {
            historyListView.removeHeaderView(headerView);
            headerShown = false;
        }
        contentFrame.setVisibility(View.GONE);
        historyListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSearchTextChanged(CharSequence keyword) {
        String useType = getIntent().getStringExtra("SEARCH_USE");
        String authorizeType = getIntent().getStringExtra("SEARCH_AUTHORIZE");
        String supplyType = getIntent().getStringExtra("SEARCH_SUPPLY");
        contentFrame.setVisibility(View.GONE);
        historyListView.setVisibility(View.VISIBLE);
        searchKeyword = keyword.toString();
        search(searchKeyword);
        //add header
        if (!headerShown) {
            historyListView.addHeaderView(headerView);
            headerShown = true;
        }
        if ("use".equals(useType) | "authorize".equals(authorizeType) | "supply".equals(supplyType)) {
            String text = TextUtil.colorText(activity, R.color.text_color_base, "使用") + TextUtil.colorText(activity, R.color.green_g155_main, keyword);
            spaceLayout.setVisibility(View.VISIBLE);
            headerText.setText(Html.fromHtml(text));
        } else {
            String text = TextUtil.colorText(activity, R.color.text_color_base, " ") + TextUtil.colorText(activity, R.color.black_rgb30, keyword);
            searchIcon.setImageResource(R.drawable.icon_searchbox_search_gray);
            headerText.setText(Html.fromHtml(text));
        }
    }

    @Override
    public void onDuTitleClicked(View v) {

    }

    @Override
    public boolean onSearchInterceptClick(View v) {
        return false;
    }


    @Override
    public void onLoadMore() {
        // Further pages are requested only while historyPlants has entries; otherwise the list is
        // told there is no more data.
        if (historyPlants.size() > 0) {
            loadAuthorizeList();
        } else {
            XListUtils.noMoreData(authorizeListView);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // The header row and the right action both search by the typed keyword rather than a
            // chosen row.
            case R.id.actionbar_tv_right:
            case R.id.ll_item:
                if (intent == null) {
                    intent = getIntent();
                }
                int id = 0;
                String unit = null;
                if (!TextUtils.isEmpty(searchKeyword)) {
                    // Names are compared after trimming, and when several rows match, the last one
                    // in the list supplies the id and unit.
                    for (SearchPlant searchPlant : historyPlants) {
                        if (searchKeyword.trim().equals(searchPlant.getName().trim())) {
                            id = searchPlant.getId();
                            unit = searchPlant.getUnit();
                        }
                    }
                }
                SearchPlant plant = new SearchPlant(id, searchKeyword, unit);

                plantId = plant.getId();
                pageIndex = 1;

                loadAuthorizeList();
                break;
            case R.id.tv_footer_text1:
                // Removes every saved history entry and empties the visible list in one step.
                SharedPreferences.Editor editor = historyPrefs.edit();
                editor.clear();
                editor.apply();
                historyPlants.clear();
                searchAdapter.notifyDataSetChanged();
                clearHistoryText.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared plant database when the screen is destroyed.
        if (plantDb != null) {
            plantDb.release();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the header attached, list position 0 is the header, so position 3 maps to adapter
        // item 2.
        int indexHeader = headerShown ? position - 1 : position;
        SearchPlant plant = searchAdapter.getItem(indexHeader);
        // Positions with no matching item return null here, and the click is ignored.
        if (plant == null) return;
        if (intent == null) {
            intent = getIntent();
        }
        // 禁掉TextChanged
        suppressTextWatch = false;
        // 回填text
        titleEditText.setText(plant.getName());
        //保存历史记录
        saveHistory(plant);

        plantId = plant.getId();
        pageIndex = 1;
        loadAuthorizeList();

    }

    @Override
    public void onRefresh() {
        XListUtils.prepareRefresh(authorizeListView);
        pageIndex = 1;
        loadAuthorizeList();
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Sets up views, the history footer and the search header; adapters are attached later in
        // initListener.
        intent = getIntent();
        historyListView = (ListView) findViewById(R.id.lv_search);
        rightActionText = (TextView) findViewById(R.id.actionbar_tv_right);
        searchAdapter = new SearchableAdapter(activity, historyPlants);
        historyPrefs = getSharedPreferences(historyPrefsName, MODE_PRIVATE);

        View footerView = getLayoutInflater().inflate(R.layout.footer_search_supply_list, null);
        clearHistoryText = (TextView) footerView.findViewById(R.id.tv_footer_text1);
        clearHistoryText.setOnClickListener(this);
        historyListView.addFooterView(footerView);

        headerView = getLayoutInflater().inflate(R.layout.header_search_supply_just_use, null);
        headerView.findViewById(R.id.ll_item).setOnClickListener(this);
        headerText = (TextView) headerView.findViewById(R.id.tv_text);
        divider = headerView.findViewById(R.id.v_son_of_bitch_line);
        searchIcon = (ImageView) headerView.findViewById(R.id.iv_saerch_icon);
        spaceLayout = (LinearLayout) headerView.findViewById(R.id.ll_view_sapce);

        //search_custom start
        titleEditText = (EditText) findViewById(R.id.actionbar_et_title);
        clearImage = (ImageView) findViewById(R.id.actionbar_iv_clear);
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text goes through the TextWatcher, which calls search with an empty
                // string and so reloads history.
                titleEditText.setText("");
                historyListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        });
        // 返回箭头的点击事件
        findViewById(R.id.actionbar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //search_custom end
        emptyView = findViewById(R.id.lay_empty_view);
        contentFrame = (FrameLayout) findViewById(R.id.fl_frame);
        emptyHintText = (TextView) emptyView.findViewById(R.id.tv_empty_hint);
        authorizeListView = (XListView) findViewById(R.id.xlv_received_authorize);
        authorizeAdapter = new ReceivedAuthorizeAdapter(activity, authorizeList);

        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressTextWatch) {
                    // The text is trimmed before searching, so input made only of spaces counts as
                    // empty and shows history.
                    search(s.toString().trim());
                }
                suppressTextWatch = true;
            }
        });

    }

    @Override
    protected void initListener() {
        historyListView.setAdapter(searchAdapter);
        authorizeListView.setAdapter(authorizeAdapter);
        loadHistory();
    }

    @Override
    protected void initData() {
        historyListView.setOnItemClickListener(this);
        searchIcon.setOnClickListener(this);
        XListUtils.setup(authorizeListView, this);
        rightActionText.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_plant_new;
    }

    /**
     * Queries the local plant table by name or py for the keyword, ordered by py, and replaces
     * historyPlants with the matching rows.
     */
    private class DbAsyncTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor cursor = null;
            String keyword = params[0];
            if (keyword != null) {
                String sql;
                // Turns the keyword into a LIKE pattern: spaces and quote characters become
                // wildcards, the whole is wrapped in %, and repeated % are collapsed. For example,
                // "red oak" becomes "%red%oak%" and "o'k" becomes "%o%k%".
                if (keyword.contains(" ")) {
                    keyword = keyword.replace(" ", "%");
                }
                keyword = "%" + keyword + "%";
                while (keyword.contains("'")) {
                    keyword = keyword.replace("'", "%");
                }
                while (keyword.contains("\"")) {
                    keyword = keyword.replace("\"", "%");
                }
                while (keyword.contains("%%")) {
                    keyword = keyword.replace("%%", "%");
                }
                sql = "SELECT plantid, name, unit FROM plant WHERE name LIKE '" + keyword + "' OR py LIKE '" + keyword + "' order by py";
                cursor = plantDb.rawQuery(sql, null);
                // The cursor is positioned here so onPostExecute can read from the first row; an
                // empty result is already after the last row, and the loop does nothing.
                cursor.moveToFirst();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            if (result != null) {
                historyPlants.clear();
                while (!result.isAfterLast()) {
                    int id = result.getInt(result.getColumnIndex("plantid"));
                    String name = result.getString(result.getColumnIndex("name"));
                    String unit = result.getString(result.getColumnIndex("unit"));
                    historyPlants.add(new SearchPlant(id, name, unit));
                    result.moveToNext();
                }
                result.close();
                searchAdapter.notifyDataSetChanged();
                // The divider is shown only when the query produced at least one row.
                if (searchAdapter.getCount() == 0) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
