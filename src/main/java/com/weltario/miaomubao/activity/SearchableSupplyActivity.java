/*
 * Shows a pull-to-refresh list of supplies fetched from the supply filter endpoint, narrowed by a
 * static SupplyFilter that holds location, plant state, tag, plant id and sort settings. The
 * filter comes from a tag query parameter in the launching URI or from a value already placed in
 * the static field, and it is changed by results from the plant search, city picker and state/sort
 * picker activities started in onClick. Each change in onActivityResult edits the filter and calls
 * loadSupplies(-1), which resets the page, redraws the filter labels through updateFilterLabels,
 * clears the shared list and posts the request. Responses are parsed into Supply objects appended
 * to one list that both the list and grid adapters read, and onDestroy clears the static filter.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SupplyAdapter;
import com.weltario.miaomubao.adapter.SupplyGridAdapter;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 苗货列表：可按地区、苗木状态、排序进行筛选，支持列表和方格两种显示方式。
 */
public class SearchableSupplyActivity extends BaseActivity implements
        XListView.IXListViewListener {

    /**
     * Shared by all instances because it is static, and loadSupplies does nothing while it is
     * null. A tag in the launch URI replaces it, each picker result edits it, and onDestroy sets
     * it back to null so the next launch does not inherit it.
     */
    public static volatile Supply.SupplyFilter supplyFilter;

    /**
     * Request code used both for the plant search opened from the title and for the city picker;
     * onActivityResult tells their answers apart by result code (2129 versus 6231 and 34066),
     * while the state and sort pickers use 573 and 574.
     */
    private final int locationRequestCode = 572;

    private TextView searchTitleView;
    private TextView actionBarTitleView;
    private XListView supplyListView;
    private ImageView rightMenuView;

    private SupplyAdapter listAdapter;
    private SupplyGridAdapter gridAdapter;
    private TextView locationTypeView;
    private ImageView locationArrowView;
    private TextView locationResultView;
    private TextView stateTypeView;
    private ImageView stateArrowView;
    private TextView stateResultView;
    private TextView sortTypeView;
    private ImageView sortArrowView;
    private TextView sortResultView;

    /**
     * Page number written into the filter whenever a load starts over.
     */
    private final int initialPage = 1;

    /**
     * One list instance handed to both adapters, so switching adapters shows the same items
     * without copying; it is cleared and refilled in place rather than replaced.
     */
    private List<Supply> supplies = new ArrayList<>();
    private String titleText;
    /**
     * True while listAdapter is attached to the list view and false while gridAdapter is; every
     * notify call in this class picks the adapter from this flag.
     */
    private boolean isSquareLayout = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_supply;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        Intent intent = getIntent();
        titleText = intent.getStringExtra("INTENT_SUPPLY_TITLE_STRING");
        boolean doNotEdit = intent.getBooleanExtra("INTENT_DO_NOT_EDIT_BOOL", false);
        // With a data URI carrying a tag parameter, a new filter holding only that tag condition
        // replaces whatever the static field held, and the tag becomes the title when no title
        // extra was given.
        Uri uri = intent.getData();
        if (uri != null) {
            String tag = uri.getQueryParameter("tag");
            if (tag != null) {
                supplyFilter = new Supply.SupplyFilter();
                supplyFilter.andParameter("tag = ?", tag);
                if (TextUtils.isEmpty(titleText)) {
                    titleText = tag;
                }
            }
        }
        supplyListView = (XListView) findViewById(R.id.xlv_supply_list);
        rightMenuView = (ImageView) findViewById(R.id.iv_right_menu);

        searchTitleView = (TextView) findViewById(R.id.tv_title_searched);
        actionBarTitleView = (TextView) findViewById(R.id.actionbar_tv_title);
        locationTypeView = (TextView) findViewById(R.id.tv_type_location);
        stateTypeView = (TextView) findViewById(R.id.tv_type_state);
        sortTypeView = (TextView) findViewById(R.id.tv_type_sort);
        locationResultView = (TextView) findViewById(R.id.tv_type_location_result);
        stateResultView = (TextView) findViewById(R.id.tv_type_state_result);
        sortResultView = (TextView) findViewById(R.id.tv_type_sort_result);
        locationArrowView = (ImageView) findViewById(R.id.iv_type_location);
        stateArrowView = (ImageView) findViewById(R.id.iv_type_state);
        sortArrowView = (ImageView) findViewById(R.id.iv_type_sort);

        findViewById(R.id.ll_type_location).setOnClickListener(this);
        findViewById(R.id.ll_type_state).setOnClickListener(this);
        findViewById(R.id.ll_type_sort).setOnClickListener(this);

        listAdapter = new SupplyAdapter(activity, supplies);
        gridAdapter = new SupplyGridAdapter(activity, supplies);

        // Pull-down refresh is on and pull-up loading is off at start; this activity is the
        // listener that receives onRefresh and onLoadMore.
        supplyListView.setPullLoadEnable(false);
        supplyListView.setPullRefreshEnable(true);
        supplyListView.setXListViewListener(this);
        // Pauses image loading while the list scrolls and while it flings, both flags being true.
        supplyListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
        // listAdapter goes first, matching the starting value true of isSquareLayout.
        supplyListView.setAdapter(listAdapter);

        searchTitleView.setText(titleText);
        actionBarTitleView.setText(titleText);
        // When editing is not allowed, the fixed action bar title is shown instead of the tappable
        // search title that opens the plant search.
        if (doNotEdit) {
            searchTitleView.setVisibility(View.GONE);
            actionBarTitleView.setVisibility(View.VISIBLE);
        } else {
            searchTitleView.setVisibility(View.VISIBLE);
            actionBarTitleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListener() {
        // First load on the reset path; if neither the URI tag nor an earlier caller set the
        // static filter, loadSupplies returns and the list stays empty until a picker result
        // creates a filter.
        loadSupplies(-1);
    }

    @Override
    protected void initData() {
        findViewById(R.id.iv_left_menu).setOnClickListener(this);
        rightMenuView.setOnClickListener(this);
        searchTitleView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each filter row opens its picker for a result; FilterSupplyStateSortActivity serves both
        // state and sort, told apart by the INTENT_TYPE extra (0 or 1) and by request codes 573
        // and 574.
        switch (v.getId()) {
            case R.id.iv_left_menu:
                finish();
                break;
            case R.id.iv_right_menu:
                toggleLayout();
                break;
            case R.id.tv_title_searched:
                startActivityForResult(new Intent(
                        activity, SearchPlantUtilityActivity.class), locationRequestCode);
                break;
            case R.id.ll_type_location:
                startActivityForResult(new Intent(
                        activity, FilterSupplyCityActivity.class), locationRequestCode);
                break;
            case R.id.ll_type_state:
                startActivityForResult(new Intent(
                        activity, FilterSupplyStateSortActivity.class).putExtra("INTENT_TYPE", 0), 573);
                break;
            case R.id.ll_type_sort:
                startActivityForResult(new Intent(
                        activity, FilterSupplyStateSortActivity.class).putExtra("INTENT_TYPE", 1), 574);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers to request 572 are sorted by result code: 2129 carries a picked plant, 6231 a
        // location level and value, 34066 only a new title; any other result code for this request
        // is ignored.
        if (requestCode == locationRequestCode) {
            if (resultCode == 2129) {
                SearchPlant searchPlant = (SearchPlant) data.getSerializableExtra(
                        "RESULT_SEARCH_INFO");
                if (searchPlant != null) {
                    String title = searchPlant.getName();
                    int plantId = searchPlant.getId();
                    // A picked plant adds a plantid condition and stores its name as the filter
                    // tag; an empty name leaves both titles unchanged.
                    if (supplyFilter == null) {
                        supplyFilter = new Supply.SupplyFilter();
                    }
                    supplyFilter.andParameter("plantid = ? ", plantId);
                    supplyFilter.mTag = title;
                    if (title != null && title.length() > 0) {
                        searchTitleView.setText(title);
                        actionBarTitleView.setText(title);
                    }
                    loadSupplies(-1);
                }
            } else if (resultCode == 6231) {
                // The key names the location level picked. Each branch first drops all three
                // location conditions so at most one level remains; the province branch matching
                // the string literal adds none back, which updateFilterLabels shows as the default
                // location label.
                String key = data.getStringExtra("RESULT_KEY");
                String value = data.getStringExtra("RESULT_VALUE");
                if ("province".equals(key)) {
                    if (!"\u5168\u56fd".equals(value)) {
                        clearLocationFilter();
                        if (supplyFilter == null) {
                            supplyFilter = new Supply.SupplyFilter();
                        }
                        supplyFilter.andParameter("province = ?", value);
                        loadSupplies(-1);
                    } else {
                        clearLocationFilter();
                        loadSupplies(-1);
                    }
                } else if ("city".equals(key)) {
                    clearLocationFilter();
                    if (supplyFilter == null) {
                        supplyFilter = new Supply.SupplyFilter();
                    }
                    supplyFilter.andParameter("city = ?", value);
                    loadSupplies(-1);
                } else if ("district".equals(key)) {
                    clearLocationFilter();
                    if (supplyFilter == null) {
                        supplyFilter = new Supply.SupplyFilter();
                    }
                    supplyFilter.andParameter("district = ?", value);
                    loadSupplies(-1);
                }
            } else if (resultCode == 34066) {
                // Only the title changes; the filter is reloaded as it stands.
                String titleStr = data.getStringExtra("INTENT_SUPPLY_TITLE_STRING");
                if (!TextUtils.isEmpty(titleStr)) {
                    searchTitleView.setText(titleStr);
                    actionBarTitleView.setText(titleStr);
                }
                loadSupplies(-1);
            }
        } else if (resultCode == 6232) {
            if (requestCode == 573) {
                // A state of 0, also the default when the extra is missing, removes the
                // plant_state condition; any other number is stored, e.g. 3 is kept and later
                // matched by case "3" in updateFilterLabels.
                int state = data.getIntExtra("RESULT_VALUE", 0);
                if (supplyFilter == null) {
                    supplyFilter = new Supply.SupplyFilter();
                }
                if (state == 0) {
                    supplyFilter.removeAndParameter("plant_state = ?");
                } else {
                    supplyFilter.andParameter("plant_state = ?", state);
                }
                loadSupplies(-1);
            } else if (requestCode == 574) {
                // The returned string becomes the order-by value; updateFilterLabels recognises
                // "price desc" and "price" and shows the default sort label for anything else.
                String sort = data.getStringExtra("RESULT_VALUE");
                if (supplyFilter == null) {
                    supplyFilter = new Supply.SupplyFilter();
                }
                supplyFilter.setOrderBy(sort);
                loadSupplies(-1);
            }
        }

    }

    /**
     * Flips the flag, swaps the right-hand icon and attaches the other adapter over the same
     * supplies list, then notifies it so it draws the current items.
     */
    private void toggleLayout() {
        isSquareLayout = !isSquareLayout;
        if (isSquareLayout) {
            rightMenuView.setImageResource(R.drawable.supply_square);
            supplyListView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
        } else {
            rightMenuView.setImageResource(R.drawable.supply_list);
            supplyListView.setAdapter(gridAdapter);
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the filter when needed so the removals never run on null, then drops the province,
     * city and district conditions; callers add one level back afterwards.
     */
    private void clearLocationFilter() {
        if (supplyFilter == null) {
            supplyFilter = new Supply.SupplyFilter();
        }
        supplyFilter.removeAndParameter("province = ?");
        supplyFilter.removeAndParameter("city = ?");
        supplyFilter.removeAndParameter("district = ?");
    }

    /**
     * @param loadMode <=0 时清空列表并从第一页重新加载；>0 时在现有列表后追加
     */
    private void loadSupplies(int loadMode) {
        // Without a filter no request is sent and the list is left as it is.
        if (supplyFilter == null) {
            return;
        }
        // Reset path: the page returns to initialPage, labels are redrawn from the filter before
        // the request, and the list is emptied and the attached adapter notified so stale rows
        // vanish at once. On the append path, as from onLoadMore, page and list are left
        // unchanged.
        if (loadMode <= 0) {
            supplyFilter.setPage(initialPage);
            updateFilterLabels();

            supplies.clear();
            if (isSquareLayout) {
                listAdapter.notifyDataSetChanged();
            } else {
                gridAdapter.notifyDataSetChanged();
            }
        }
        String url = ApiRequestParams.apiUrl("/supplys/filter");
        // Parameters are built from the whole filter, so every condition, the page and the order
        // set above are sent.
        HttpRequest.RequestParams params = ApiRequestParams.supplyFilterParams(supplyFilter);
        LogUtils.log("------------- " + " " + url + "?" + params);
        presenter.post(activity, url, params, new CollectingCallback<Supply>() {

            // Handles content delivered before onSuccess: each parsed item is passed to the
            // callback's add and also appended to the shown list, then the attached adapter is
            // notified; an empty or missing supplys array changes nothing.
            @Override
            public void onMessage(String content) {
                JSONObject jsonObject = JsonUtils.toJsonObject(content);
                String time = JsonUtils.getString(jsonObject, "time");
                JSONArray supplyJsonArray = JsonUtils.getJsonArray(jsonObject,
                        "supplys");

                if (!JsonUtils.isEmpty(supplyJsonArray)) {

                    for (int index = 0; index < supplyJsonArray.length(); index++) {
                        JSONObject objectSupply = JsonUtils.getJsonObject(
                                supplyJsonArray, index);

                        Supply supply = new Supply(objectSupply, time);
                        add(supply);
                        SearchableSupplyActivity.this.supplies.add(supply);
                    }

                    if (isSquareLayout) {
                        listAdapter.notifyDataSetChanged();
                    } else {
                        gridAdapter.notifyDataSetChanged();
                    }
                }
            }

            // On failure only the loading indicator is stopped; items already in the list stay.
            @Override
            public void onFailure(int errorNo, String strMsg) {
                XListUtils.stopLoading(supplyListView);
            }

            // The list is first passed to removeFrom, which pairs with the add calls in onMessage,
            // and the adapter is notified before the full response is parsed. Parsing stops early
            // if the activity reference is null or the content is not a JSON object.
            @Override
            public void onSuccess(int statusCode, String content) {
                removeFrom(supplies);

                if (isSquareLayout) {
                    listAdapter.notifyDataSetChanged();
                } else {
                    gridAdapter.notifyDataSetChanged();
                }

                if (activity == null) {
                    return;
                }

                JSONObject jsonObject = JsonUtils.toJsonObject(content);
                if (jsonObject == null) {
                    return;
                }
                // Each item is built from its own JSON together with the response's time value.
                String time = JsonUtils.getString(jsonObject, "time");
                JSONArray supplyJsonArray = JsonUtils.getJsonArray(jsonObject,
                        "supplys");

                // JsonUtils.length gives how many items to read, and the same count is handed to
                // XListUtils.onLoaded after they are appended.
                int supplyLength = JsonUtils.length(supplyJsonArray);

                for (int index = 0; index < supplyLength; index++) {
                    JSONObject objectSupply = JsonUtils.getJsonObject(supplyJsonArray, index);
                    Supply supply = new Supply(objectSupply, time);
                    supplies.add(supply);
                }

                XListUtils.onLoaded(supplyListView, supplyLength);
                if (isSquareLayout) {
                    listAdapter.notifyDataSetChanged();
                } else {
                    gridAdapter.notifyDataSetChanged();
                }
            }

        });
    }

    /**
     * Redraws the three filter rows from the filter: a set condition gets the green arrow and
     * green type text, an unset one the gray arrow, black_rgb30 text and a default label. isTitle
     * is taken before any label changes, so the search title follows the location label only when
     * it showed the same text beforehand.
     */
    private void updateFilterLabels() {
        boolean isTitle = searchTitleView.getText().toString().equals(locationResultView.getText().toString());
        // Not reached from loadSupplies, which returns earlier on a null filter; here every row
        // gets its default label and gray styling.
        if (supplyFilter == null) {
            locationResultView.setText("\u5168\u56fd");
            if (isTitle) {
                searchTitleView.setText("\u5168\u56fd");
            }
            locationArrowView.setImageResource(R.drawable.supply_triangle_down_gray);
            locationTypeView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb30));

            stateResultView.setText("\u6240\u6709");
            stateArrowView.setImageResource(R.drawable.supply_triangle_down_gray);
            stateTypeView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb30));

            sortResultView.setText("\u7efc\u5408\u6392\u5e8f");
            sortArrowView.setImageResource(R.drawable.supply_triangle_down_gray);
            sortTypeView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb30));
            return;
        }
        Supply.SupplyFilter supplyFilter1 = supplyFilter;
        Object value = supplyFilter1.getAndParameter("plant_state = ?");
        stateArrowView.setImageResource(R.drawable.supply_triangle_down_green);
        stateTypeView.setTextColor(ColorUtils.getColor(activity, R.color.green_g155_main));
        // value + "" turns a missing condition into the string "null", which no case matches, so
        // the default branch resets the state row; a stored 2 and a stored "2" both match case
        // "2".
        switch (value + "") {
            case "1":
                stateResultView.setText("\u5730\u683d\u82d7");
                break;
            case "2":
                stateResultView.setText("\u5047\u690d\u82d7");
                break;
            case "3":
                stateResultView.setText("\u5bb9\u5668\u82d7");
                break;
            case "4":
                stateResultView.setText("\u65ad\u6839\u82d7");
                break;
            case "5":
                stateResultView.setText("\u79fb\u683d\u82d7");
                break;
            default:
                stateResultView.setText("\u6240\u6709");
                stateArrowView.setImageResource(R.drawable.supply_triangle_down_gray);
                stateTypeView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb30));
                break;
        }

        supplyFilter1 = supplyFilter;
        // flag stays true only while none of the province, city and district conditions is found,
        // and then the location row falls back to its default label.
        boolean flag = true;
        // A province equal to the same literal used as the default label shows gray, any other
        // province green; both clear flag.
        value = supplyFilter1.getAndParameter("province = ?");
        if (value != null) {
            locationResultView.setText(value + "");
            if (isTitle) {
                searchTitleView.setText(value + "");
            }
            if ("\u5168\u56fd".equals(value)) {
                flag = false;
                locationArrowView.setImageResource(R.drawable.supply_triangle_down_gray);
                locationTypeView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb30));
            } else {
                flag = false;
                locationArrowView.setImageResource(R.drawable.supply_triangle_down_green);
                locationTypeView.setTextColor(ColorUtils.getColor(activity, R.color.green_g155_main));
            }
        }

        // City and district are checked after province, so when several levels are present the
        // last one found sets the label; clearLocationFilter normally leaves at most one.
        value = supplyFilter.getAndParameter("city = ?");
        if (value != null) {
            flag = false;
            locationResultView.setText(value + "");
            if (isTitle) {
                searchTitleView.setText(value + "");
            }
            locationArrowView.setImageResource(R.drawable.supply_triangle_down_green);
            locationTypeView.setTextColor(ColorUtils.getColor(activity, R.color.green_g155_main));
        }

        value = supplyFilter.getAndParameter("district = ?");
        if (value != null) {
            flag = false;
            locationResultView.setText(value + "");
            if (isTitle) {
                searchTitleView.setText(value + "");
            }
            locationArrowView.setImageResource(R.drawable.supply_triangle_down_green);
            locationTypeView.setTextColor(ColorUtils.getColor(activity, R.color.green_g155_main));
        }

        if (flag) {
            locationArrowView.setImageResource(R.drawable.supply_triangle_down_gray);
            locationTypeView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb30));
            locationResultView.setText("\u5168\u56fd");
            if (isTitle) {
                searchTitleView.setText("\u5168\u56fd");
            }
        }

        // A sort of "price desc" or "price" gets its own label with the green arrow; any other
        // order-by value shows the default sort label in gray.
        String sort = supplyFilter.getOrderBy();
        sortArrowView.setImageResource(R.drawable.supply_triangle_down_green);
        sortTypeView.setTextColor(ColorUtils.getColor(activity, R.color.green_g155_main));
        switch (sort) {
            case "price desc":
                sortResultView.setText("\u4ef7\u683c\u4ece\u9ad8\u5230\u4f4e");
                break;
            case "price":
                sortResultView.setText("\u4ef7\u683c\u4ece\u4f4e\u5230\u9ad8");
                break;
            default:
                sortArrowView.setImageResource(R.drawable.supply_triangle_down_gray);
                sortTypeView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb30));
                sortResultView.setText("\u7efc\u5408\u6392\u5e8f");
                break;
        }
    }

    /**
     * Passes the last item's id as loadMode, so a positive id takes the append path without
     * resetting page or list, while an id of 0 or less would take the reset path; with an empty
     * list only the loading indicator is stopped.
     */
    @Override
    public void onLoadMore() {
        if (supplies.size() > 0) {
            loadSupplies(supplies.get(supplies.size() - 1).getId());
        } else {
            XListUtils.stopLoading(supplyListView);
        }
    }

    /**
     * Clears the static filter so it does not carry over into the next instance of this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        supplyFilter = null;
    }

    /**
     * Shows the refresh indicator, then reloads from the first page.
     */
    @Override
    public void onRefresh() {
        XListUtils.startRefresh(supplyListView);
        loadSupplies(-1);
    }

}
