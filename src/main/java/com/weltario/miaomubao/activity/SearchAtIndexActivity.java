/*
 * Drives the home-page search screen: a list of local plant matches under a header that links to
 * the plant, nursery, user and group searches. With an empty search box the header shows its
 * default entry rows. Each text change swaps in keyword rows, stores the keyword in each row's tag
 * and starts a DbAsyncTask that refills plantList, the list the adapter shows. Tapping a header
 * row opens the matching search activity with the tagged keyword. Tapping a plant presets
 * SearchableSupplyActivity's static filter to that plant and opens it.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SearchableAdapter;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.db.PlantDatabaseOperator;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.title.DuTitleSearchable;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: SearchAtIndexActivity
 * @Description: 在首页搜索的搜索界面
 */
public class SearchAtIndexActivity extends BaseActivity implements TitleClickListener, DuTitleSearchable.SearchListener, AdapterView.OnItemClickListener {
    private final int mode = 1;
    private ListView listView;
    private DuTitleSearchable titleBar;
    /**
     * Backs the adapter and is replaced only on the UI thread, in onSearchCleared and
     * DbAsyncTask.onPostExecute, each followed by notifyDataSetChanged.
     */
    private List<SearchPlant> plantList = new ArrayList<>();
    private SearchableAdapter adapter;
    /**
     * Plant database operator read on a background thread by DbAsyncTask.
     */
    private PlantDatabaseOperator database = PlantDatabaseOperator.getInstance();
    private LinearLayout plantLayout;
    private View firstLine;
    private LinearLayout nurseryLayout;
    private LinearLayout userLayout;
    private LinearLayout groupLayout;
    private TextView titleText;
    private View lastLine;
    private TextView nurseryText;
    private TextView userText;
    private TextView groupText;

    @Override
    protected void initBasic(Bundle savedInstatnceState) {
        (titleBar = DuTitleSearchable.create(this, this)).setListener(this);
        titleBar.notifyOnTextChange = true;
        titleBar.applyDefaultBackground();

        listView = (ListView) findViewById(R.id.lv_search);
        adapter = new SearchableAdapter(activity, plantList);
        adapter.setMoreVisible(true);
        adapter.setIconResId(R.drawable.icon_searchbox_search_gray);

        // Inflated without a parent. Its views are kept in fields because the two search states
        // toggle their visibility and text.
        View headerView = getLayoutInflater().inflate(R.layout.header_search_at_index, null);
        plantLayout = (LinearLayout) headerView.findViewById(R.id.ll_search_plant);
        firstLine = headerView.findViewById(R.id.v_first_line);
        nurseryLayout = (LinearLayout) headerView.findViewById(R.id.ll_search_nursery);
        userLayout = (LinearLayout) headerView.findViewById(R.id.ll_search_user);
        groupLayout = (LinearLayout) headerView.findViewById(R.id.ll_search_group);
        titleText = (TextView) headerView.findViewById(R.id.tv_title);
        lastLine = headerView.findViewById(R.id.v_last_line);
        nurseryText = (TextView) headerView.findViewById(R.id.tv_search_nursery);
        userText = (TextView) headerView.findViewById(R.id.tv_search_user);
        groupText = (TextView) headerView.findViewById(R.id.tv_search_group);
        // The header takes list position 0, so onItemClick subtracts one to index the adapter.
        listView.addHeaderView(headerView);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        listView.setOnItemClickListener(this);
        plantLayout.setOnClickListener(this);
        nurseryLayout.setOnClickListener(this);
        userLayout.setOnClickListener(this);
        groupLayout.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_at_index;
    }

    @Override
    public void onDuTitleClicked(View view) {

    }

    @Override
    public void onSearchCleared() {
        // Back to the default header: the keyword title and last divider are hidden, and the plant
        // entry row with its divider is shown again.
        titleText.setVisibility(View.GONE);
        lastLine.setVisibility(View.GONE);

        plantLayout.setVisibility(View.VISIBLE);
        firstLine.setVisibility(View.VISIBLE);

        nurseryText.setText("搜索苗圃");
        userText.setText("搜索用户");
        groupText.setText("搜索小组");
        // Empty tags make onClick send an empty INTENT_KEYWORD to the nursery, user and group
        // searches.
        nurseryLayout.setTag("");
        userLayout.setTag("");
        groupLayout.setTag("");

        // Old matches are dropped here directly, since no query task is started for cleared text.
        plantList.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchTextChanged(CharSequence text) {
        // Keyword state, the inverse of onSearchCleared: title and last divider shown, plant entry
        // row and first divider hidden.
        titleText.setVisibility(View.VISIBLE);
        lastLine.setVisibility(View.VISIBLE);

        plantLayout.setVisibility(View.GONE);
        firstLine.setVisibility(View.GONE);

        // The template keeps a literal %s after 相关, and formatSafe fills it with each category.
        // For text ab the nursery row reads 搜索 ab 相关苗圃, with ab in the accent colour.
        String baseStr = TextUtil.colorText(activity, R.color.text_color_base, "搜索") +
                TextUtil.colorText(activity, R.color.green_g155_main, text) + TextUtil.colorText(activity, R.color.text_color_base, "相关%s");
        nurseryText.setText(Html.fromHtml(TextUtil.formatSafe(baseStr, "苗圃")));
        userText.setText(Html.fromHtml(TextUtil.formatSafe(baseStr, "用户")));
        groupText.setText(Html.fromHtml(TextUtil.formatSafe(baseStr, "小组")));
        // The raw text becomes each row's tag, which onClick reads back as the keyword.
        nurseryLayout.setTag(text);
        userLayout.setTag(text);
        groupLayout.setTag(text);
        // One query per change; each finishing task overwrites plantList with its own matches.
        new DbAsyncTask().execute(text.toString());
    }

    @Override
    public boolean onSearchInterceptClick(View view) {
        return false;
    }

    @Override
    public void onClick(View v) {
        Object o = v.getTag();
        // Rows whose tag is unset or not text pass an empty keyword.
        CharSequence keyword = (o instanceof CharSequence) ? (CharSequence) o : "";
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_search_plant:  // 花花草草
                intent = new Intent(activity, SearchPlantUtilityActivity.class);
                // Only the plant and nursery searches get this flag; the user and group searches
                // are opened without it.
                intent.putExtra("INTENT_SHOULD_NOT_RETURN_BOOL", true);
                break;
            case R.id.ll_search_nursery: // 苗圃
                intent = new Intent(activity, SearchNurseryActivity.class);
                intent.putExtra("INTENT_SHOULD_NOT_RETURN_BOOL", true);
                break;
            case R.id.ll_search_user: // 用户
                intent = new Intent(activity, SearchUserActivity.class);
                break;
            case R.id.ll_search_group: // 小组
                intent = new Intent(activity, SearchGroupActivity.class);
                break;
        }
        // Views with other ids open nothing.
        if (intent != null) {
            intent.putExtra("INTENT_KEYWORD", keyword.toString());
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Subtracts the header row, so pos 1 is adapter item 0.
        SearchPlant selPlant = adapter.getItem(pos - 1);
        if (selPlant != null) {
            Intent intent = new Intent(activity, SearchableSupplyActivity.class);
            intent.putExtra("INTENT_SUPPLY_TITLE_STRING", selPlant.getName());
            // The filter is handed over through a static field of SearchableSupplyActivity set
            // before startActivity. It limits supplies to plantid equal to the chosen plant's id
            // and is tagged with the plant's name.
            SearchableSupplyActivity.supplyFilter =
                    new Supply.SupplyFilter().andParameter("plantid = ?", selPlant.getId());
            SearchableSupplyActivity.supplyFilter.mTag = selPlant.getName();
            startActivity(intent);
            // Finishing here means going back from the supply list does not return to this screen.
            finish();
        }
    }

    /**
     * Runs the plant LIKE query off the UI thread, then turns the cursor into SearchPlant rows
     * back on the UI thread.
     */
    private class DbAsyncTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            String str = null;
            Cursor cursor = null;
            // A missing or empty argument leaves str null, so a null cursor is returned and
            // onPostExecute leaves the list unchanged.
            if (params != null && params.length > 0) {
                str = params[0];
            }
            if (str != null) {
                // Builds a LIKE pattern in which spaces become wildcards and the keyword is
                // wrapped in %. For example, red  o'k with two spaces becomes %red%%o%k% after the
                // quote pass and %red%o%k% after the %% pass.
                str = str.contains(" ") ? str.replace(" ", "%") : str;
                str = "%" + str + "%";
                // quotes are replaced so the keyword cannot leave the LIKE literal
                while (str.contains("'")) {
                    str = str.replace("'", "%");
                }
                while (str.contains("\"")) {
                    str = str.replace("\"", "%");
                }
                // Repeats until no %% is left, because a single replace pass turns %%% into %%.
                while (str.contains("%%")) {
                    str = str.replace("%%", "%");
                }
                // The pattern is matched against both the name and the py column, and rows are
                // sorted by py.
                String sql = "SELECT plantid, name, unit FROM plant WHERE name LIKE '" + str + "' OR " +
                        "py" + " LIKE '" + str + "' order by " + "py";
                cursor = database.rawQuery(sql, null);
                // Positions on the first row. With no rows isAfterLast is already true, so
                // onPostExecute adds nothing.
                cursor.moveToFirst();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            if (result != null) {
                // Replaces rather than appends, so each keystroke's result set stands alone.
                plantList.clear();
                while (!result.isAfterLast()) {
                    int plantId = result.getInt(result.getColumnIndex("plantid"));
                    String plantName = result.getString(result.getColumnIndex("name"));
                    String plantUnit = result.getString(result.getColumnIndex("unit"));
                    plantList.add(new SearchPlant(plantId, plantName, plantUnit));
                    result.moveToNext();
                }
                result.close(); //游标使用完毕要关闭
                adapter.notifyDataSetChanged();
            }
        }
    }
}
