/*
 * Picks a plant for the caller, either from a saved history or from a live search of the local
 * plant table, and returns it as a SearchPlant under RESULT_SEARCH_INFO with result code 2129. An
 * empty search box shows the history from SharedPreferences, where each plant name maps to a
 * string set holding its id and unit. Typing runs DbAsyncTask, which reuses the same plantHistory
 * list for matches. A header row, added on the first keystroke and removed on clear, returns the
 * typed text itself, filled in with id and unit when a listed entry has the same name. Picking a
 * listed row also saves it into the history.
 */
package com.weltario.miaomubao.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SearchableAdapter;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.db.PlantDatabaseOperator;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.title.DuTitleSearchable;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @ClassName: SearchPlantActivity
 * @Description: 搜索植物
 */
public class SearchPlantActivity extends BaseActivity implements AdapterView.OnItemClickListener, TitleClickListener, DuTitleSearchable.SearchListener {
    /**
     * Name of the SharedPreferences file that holds the history; every key in it is a plant name.
     */
    private final String historyKey = "SUPPLY_SEARCH_HISTORY";
    private final int mode = 1;
    private ListView listView;
    private SearchableAdapter adapter;
    /**
     * Shown by the adapter in both modes: loadHistory fills it with saved plants and DbAsyncTask
     * with query matches. The header click and onItemClick therefore read whichever set is on
     * screen.
     */
    private List<SearchPlant> plantHistory = new ArrayList<>();
    private PlantDatabaseOperator database = PlantDatabaseOperator.getInstance();
    private SharedPreferences historyPrefs;
    private TextView rightText;
    private TextView footerText;
    private DuTitleSearchable titleSearchable;
    private View headerView;
    private LinearLayout spaceLayout; // 放在header里面，搜索后就显示。
    private View divider;
    private ImageView searchIcon;
    private TextView headerText;

    private String keyword;
    /**
     * True while headerView is in the list. While it is true onItemClick subtracts one, and the
     * add and remove calls check it so the header is never added twice.
     */
    private boolean headerAdded;
    /**
     * Taken from getIntent and sent back to the caller with the chosen plant.
     */
    private Intent resultIntent = null;

    @Override
    protected void initBasic(Bundle savedInstatnceState) {
        (titleSearchable = DuTitleSearchable.create(this, this)).setListener(this);
        titleSearchable.notifyOnTextChange = true;
        titleSearchable.applyDefaultBackground();
        titleSearchable.searchInput.setHint("搜索");
        resultIntent = getIntent();

        listView = (ListView) findViewById(R.id.lv_search);
        rightText = (TextView) findViewById(R.id.actionbar_tv_right);
        adapter = new SearchableAdapter(activity, plantHistory);
        historyPrefs = getSharedPreferences(historyKey, Context.MODE_PRIVATE);

        View footerView = getLayoutInflater().inflate(R.layout.footer_search_supply_list, null);
        footerText = (TextView) footerView.findViewById(R.id.tv_footer_text1);
        footerText.setOnClickListener(this);
        // The footer holds the clear-history text and is shown only while history is listed.
        listView.addFooterView(footerView);

        // Built once here but added to the list only on the first text change.
        headerView = getLayoutInflater().inflate(R.layout.header_search_supply_just_use, null);
        headerView.findViewById(R.id.ll_item).setOnClickListener(this);
        headerText = (TextView) headerView.findViewById(R.id.tv_text);
        divider = headerView.findViewById(R.id.v_son_of_bitch_line);
        searchIcon = (ImageView) headerView.findViewById(R.id.iv_saerch_icon);
        spaceLayout = (LinearLayout) headerView.findViewById(R.id.ll_view_sapce);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        loadHistory();
    }

    @Override
    protected void initData() {
        listView.setOnItemClickListener(this);
        searchIcon.setOnClickListener(this);
        rightText.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_plant;
    }

    private void loadHistory() {
        // getAll is cast unchecked. Any entry that is not a string set fails the cast at data.get
        // below and is skipped by its catch.
        Map<String, Set<String>> data = (Map<String, Set<String>>) historyPrefs.getAll();
        this.plantHistory.clear();
        if (data != null && data.size() > 0) {
            // History mode: history icon, no more marker, footer visible.
            adapter.setMoreVisible(false);
            adapter.setIconResId(R.drawable.icon_history);
            footerText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            // Entries follow the map's iteration order, not the order they were saved.
            for (String key : data.keySet()) {
                Set<String> set = null;
                try {
                    set = data.get(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (set != null) {
                    // The set's first element that parses as an integer becomes the id, and any
                    // other element becomes the unit. For example, {株, 42} gives id 42 and unit 株
                    // in either iteration order.
                    int id = 0;
                    String unit = null;
                    // 集合里存放的是植物的id和单位，顺序不定
                    for (String id_unit : set) {
                        if (id == 0) {
                            try {
                                id = Integer.valueOf(id_unit);
                                continue;
                            } catch (Exception e) {
                                e.printStackTrace();
                                unit = id_unit;
                                continue;
                            }
                        }
                        // Only the first non-id element is kept as the unit.
                        if (unit == null) {
                            unit = id_unit;
                        }
                    }
                    plantHistory.add(new SearchPlant(id,     //植物的id
                            key,    //植物的名字
                            unit));    //植物的单位
                }
            }
        } else {
            // With no history the footer is hidden and the list stays empty.
            footerText.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * @param plant 保存搜索
     */
    private void saveHistory(SearchPlant plant) {
        // Stored under the plant name, so saving the same name again replaces its id and unit;
        // loadHistory reads the set back.
        SharedPreferences.Editor editor = historyPrefs.edit();
        Set<String> set = new HashSet<>();
        set.add(plant.getUnit());
        set.add(plant.getId() + "");
        editor.putStringSet(plant.getName(), set);
        editor.apply();
    }

    @Override
    public void onDuTitleClicked(View view) {
        search(titleSearchable.getText());
    }

    @Override
    public boolean onSearchInterceptClick(View view) {
        return false;
    }

    private void search(String keyword) {
        // An empty keyword falls back to history instead of querying.
        if (TextUtils.isEmpty(keyword)) {
            loadHistory();
        } else {
            // Result mode: search icon and more marker, no clear-history footer.
            adapter.setMoreVisible(true);
            adapter.setIconResId(R.drawable.icon_searchbox_search_gray);
            footerText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            new DbAsyncTask().execute(keyword);
        }
    }

    @Override
    public void onSearchCleared() {
        // Clearing drops the keyword, goes back to history and removes the header so list
        // positions are no longer offset.
        keyword = null;
        loadHistory();
        if (headerAdded) {
            listView.removeHeaderView(headerView);
            headerAdded = false;
        }
    }

    @Override
    public void onSearchTextChanged(CharSequence text) {
        // 配置header
        String SEARCH_USE = getIntent().getStringExtra("SEARCH_USE");
        String SEARCH_AUTHORIZE = getIntent().getStringExtra("SEARCH_AUTHORIZE");
        String SEARCH_SUPPLY = getIntent().getStringExtra("SEARCH_SUPPLY");

        keyword = text.toString();
        // Queries first, then adds the header once; later changes only retitle it.
        search(keyword);
        if (!headerAdded) {
            listView.addHeaderView(headerView);
            headerAdded = true;
        }
        // Any of the three caller extras selects the 使用 wording and shows the spacer layout.
        // Otherwise the header just repeats the text next to a search icon. The single | evaluates
        // all three tests, which only read strings.
        if ("use".equals(SEARCH_USE) | "authorize".equals(SEARCH_AUTHORIZE) | "supply".equals(SEARCH_SUPPLY)) {
            String baseStr = TextUtil.colorText(activity, R.color.text_color_base, "使用") + TextUtil.colorText(activity, R.color.green_g155_main, text);
            // 显示invisible的布局
            spaceLayout.setVisibility(View.VISIBLE);
            headerText.setText(Html.fromHtml(baseStr));
        } else {
            String baseStr = TextUtil.colorText(activity, R.color.text_color_base, " ") + TextUtil.colorText(activity, R.color.black_rgb30, text);
            // 1.显示不代表搜索到
            searchIcon.setImageResource(R.drawable.icon_searchbox_search_gray);
            headerText.setText(Html.fromHtml(baseStr));
        }
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first for every click.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_footer_text1: // 清空历史
                // Clears the whole preference file, then empties the list on screen.
                SharedPreferences.Editor editor = historyPrefs.edit();
                editor.clear();
                editor.apply();

                plantHistory.clear();
                adapter.notifyDataSetChanged();
                footerText.setVisibility(View.GONE);
                break;
            case R.id.actionbar_tv_right:
            // The right action text and the header row both return the typed keyword as the plant.
            case R.id.ll_item:
                if (resultIntent == null) {
                    resultIntent = getIntent();
                }
                int id = 0;
                String unit = null;
                // Looks for a listed entry whose trimmed name equals the trimmed keyword, and the
                // last match wins. For keyword " 红枫 " and entry 红枫, that entry's id and unit are
                // used; with no match id stays 0 and unit null.
                if (!TextUtils.isEmpty(keyword)) {
                    for (SearchPlant plant : plantHistory) {
                        if (keyword.trim().equals(plant.getName().trim())) {
                            id = plant.getId();
                            unit = plant.getUnit();
                        }
                    }
                }
                SearchPlant plant = new SearchPlant(id, keyword, unit);

                resultIntent.putExtra("RESULT_SEARCH_INFO", plant);
                setResult(2129, resultIntent);
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // While the header is present it is position 0, so pos 1 is adapter item 0.
        SearchPlant plant = adapter.getItem(headerAdded ? pos - 1 : pos);
        if (plant == null) {
            return;
        } else {
            if (resultIntent == null) {
                resultIntent = getIntent();
            }
            // Only picks from the list go into history; a typed keyword returned by onClick is not
            // saved.
            saveHistory(plant);
            resultIntent.putExtra("RESULT_SEARCH_INFO", plant);
            setResult(2129, resultIntent);
            finish();
        }
    }

    int index = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (database != null) {
            // Releases the plant database operator obtained in the field initializer.
            database.release();
        }
    }

    /**
     * Same LIKE query as the home search: it matches name or py, sorts by py and runs off the UI
     * thread.
     */
    private class DbAsyncTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            // search starts this task only with a non-empty keyword.
            String str = params[0];
            Cursor cursor = null;
            if (str != null) {
                // Example: a b becomes %a%b%; quotes also turn into wildcards, and repeated %
                // collapse to one.
                str = str.contains(" ") ? str.replace(" ", "%") : str;
                str = "%" + str + "%";
                // quotes are replaced so the keyword cannot leave the LIKE literal
                while (str.contains("'")) {
                    str = str.replace("'", "%");
                }
                while (str.contains("\"")) {
                    str = str.replace("\"", "%");
                }
                while (str.contains("%%")) {
                    str = str.replace("%%", "%");
                }
                String sql = "SELECT plantid, name, unit FROM plant WHERE name LIKE '" + str + "' OR " +
                        "py" + " LIKE '" + str + "' order by " + "py";
                cursor = database.rawQuery(sql, null);
                // Positions on the first row. An empty result is already after last, so the loop
                // below adds nothing.
                cursor.moveToFirst();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            if (result != null) {
                // Replaces whatever list was shown, history included, with the matches.
                plantHistory.clear();
                while (!result.isAfterLast()) {
                    int plantId = result.getInt(result.getColumnIndex("plantid"));
                    String plantName = result.getString(result.getColumnIndex("name"));
                    String plantUnit = result.getString(result.getColumnIndex("unit"));
                    plantHistory.add(new SearchPlant(plantId, plantName, plantUnit));
                    result.moveToNext();
                }
                result.close(); //游标使用完毕要关闭
                adapter.notifyDataSetChanged();
                // The header's divider is shown only when there are matches below it.
                if (adapter.getCount() == 0) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
