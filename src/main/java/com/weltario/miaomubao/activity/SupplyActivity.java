/*
 * Shows a pull-to-refresh list of supplies and narrows it with filters. onCreate reads an optional
 * filter clause and JSON values from the starting intent, wires the list and three tab views, then
 * loads the first page. The search screen result, a pull to refresh and the popup's confirm button
 * each change the filter fields or reload through loadSupplies. loadSupplies calls "/supplys" when
 * no keyword, clause or values are set and "/supplys/filter" otherwise, and hands the reply to
 * SupplyListCallback. The filter popup and its province list are built in onResume, so the tab
 * handling in onClick depends on onResume having run first.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.Supply;
import com.weltario.miaomubao.beans._Province;
import com.weltario.view.XLinearLayout;
import com.weltario.components.xlist.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import adapter.SupplyAdapter;
import api.RequestBuilder;
import area.AreaManager;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import http.HttpParams;
import image.ScrollPauseListener;

/**
 * 供应界面
 */
public class SupplyActivity extends BaseActivity implements OnItemClickListener, XListView.IXListViewListener {
    XListView listView;
    SupplyAdapter supplyAdapter;
    TextView typeView2, typeView3, typeView4;// tabs
    ImageView filterArrow1, filterArrow2, filterArrow3, filterArrow4;
    ArrayAdapter categoryAdapter;// 类别列表数据源
    /**
     * Backs supplyAdapter: loadSupplies clears it for a first page, onLoadMore reads its last
     * element's id, and onItemClick maps list positions into it.
     */
    List supplies = new ArrayList();
    private XLinearLayout filterGroup12;// 筛选组1,2
    private LinearLayout filterGroup3;// 筛选组3
    private LinearLayout filterGroup4;// 筛选组4
    private ArrayAdapter provinceAdapter;// 省份列表数据源
    private RequestBuilder requestBuilder = RequestBuilder.getInstance();
    /**
     * Page numbering for the filter endpoint starts at 1.
     */
    private final int FIRST_PAGE = 1;
    /**
     * Intent extra keys for a starting filter; both must be non-empty for either to be applied.
     */
    public static final String FILTER_PARAMS_TEXT_KEY = "FILTER_PARAMS_TEXT";
    public static final String FILTER_VALUES_JSON_KEY = "FILTER_VALUES_JSON";
    /**
     * Matched in onActivityResult to recognise the search screen's reply.
     */
    private final int SEARCH_REQUEST_CODE = 572;
    PopupWindow filterPopup = null;
    ArrayList provinces = new ArrayList();// 省份列表
    ArrayList categories = new ArrayList();// 类别列表
    boolean[] filterSelected = new boolean[4];// 筛选条件,列表=4
    /**
     * Used only by the filter endpoint; it is sent and then incremented on each request, and reset
     * to FIRST_PAGE when loadSupplies gets a lastId of 0 or less.
     */
    private int page = FIRST_PAGE;// 查询页数
    int selectedIndex = 0;
    /**
     * When the keyword, clause and values are all empty, the unfiltered recent list is loaded.
     */
    String filterKeyword = null, filterClause = null;
    JSONArray filterValues = null;// 查询参数

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supply);
        Intent intent = getIntent();
        String textKey = intent.getStringExtra(FILTER_PARAMS_TEXT_KEY);
        String jsonKey = intent.getStringExtra(FILTER_VALUES_JSON_KEY);
        // If the JSON fails to parse, filterClause is still set while filterValues stays null, so
        // the non-empty clause still selects the filter endpoint.
        if (!TextUtils.isEmpty(textKey) && !TextUtils.isEmpty(jsonKey)) {
            filterClause = textKey;
            try {
                filterValues = new JSONArray(jsonKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 控件
        listView = (XListView) findViewById(R.id.xlv_supply_list);
        typeView2 = (TextView) findViewById(R.id.tv_type_2);
        typeView2.setOnClickListener(this);
        typeView3 = (TextView) findViewById(R.id.tv_type_3);
        typeView3.setOnClickListener(this);
        typeView4 = (TextView) findViewById(R.id.tv_type_4);
        typeView4.setOnClickListener(this);
        setTitle("供应");
        // listView
        supplyAdapter = new SupplyAdapter(mContext, supplies);// 初始化数据适配器
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new ScrollPauseListener(imageLoader, true, true));
        listView.setAdapter(supplyAdapter);
        // Puts a search icon on the setting button; tapping it opens the search screen through
        // onSettingClick.
        setSetting1(null, R.drawable.icon_searchbox);
        // 加载供应列表
        loadSupplies(-1);
    }

    @Override
    protected void onSettingClick(View view) {
        Intent intent = new Intent(mContext, SearchPlantActivity.class);
        startActivityForResult(intent, SEARCH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SEARCH_REQUEST_CODE:
                switch (resultCode) {
                    // Only this result code is handled; any other result leaves the current filter
                    // unchanged.
                    case 2129:
                        Bundle bundle = data.getBundleExtra("RESULT_SEARCH_INFO_BUNDLE");
                        if (bundle != null) {
                            // A missing id falls back to 0.
                            int plantId = bundle.getInt("MAP_ID", 0);
                            String clause = "plantid = ? ";
                            // Replaces any clause and values from the intent or an earlier search
                            // with one placeholder bound to the plant id; for example, plantId 7
                            // gives "plantid = ? " with values [7]. filterKeyword is left as it
                            // was.
                            filterClause = clause;
                            filterValues = null;// 清空查询参数
                            filterValues = new JSONArray();
                            JsonUtils.appendToArray(filterValues, plantId);
                            LogUtils.d("-------------------------   " + plantId + "    " + filterClause + "     " + filterValues);
                            // A lastId of -1 resets to the first page and clears the shown list
                            // before the filtered request.
                            loadSupplies(-1);// 重新加载动态
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Each tab shows only its own group inside the shared popup, anchors the popup under that
        // tab and highlights it; the popup's dismiss listener removes all highlights again.
        switch (view.getId()) {
            case R.id.tv_type_2:
                filterGroup3.setVisibility(View.GONE);
                filterGroup4.setVisibility(View.GONE);
                filterGroup12.setVisibility(View.VISIBLE);
                filterPopup.showAsDropDown(typeView2);
                setTabHighlight(typeView2, true);
                // Empties the category list each time this tab opens, so its popup list is shown
                // blank.
                categories.clear();
                categoryAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_type_3:
                filterGroup12.setVisibility(View.GONE);
                filterGroup3.setVisibility(View.VISIBLE);
                filterGroup4.setVisibility(View.GONE);
                filterPopup.showAsDropDown(typeView3);
                setTabHighlight(typeView3, true);
                break;
            case R.id.tv_type_4:
                filterGroup3.setVisibility(View.GONE);
                filterGroup12.setVisibility(View.GONE);
                filterGroup4.setVisibility(View.VISIBLE);
                setTabHighlight(typeView4, true);
                filterPopup.showAsDropDown(typeView4);
                break;
        }
        // After the tab handling the click is passed on to the base class.
        super.onClick(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both methods guard themselves, so the popup and provinces are built once however often
        // the activity resumes. initProvinces must come second because it notifies
        // provinceAdapter, which initFilterPopup creates.
        initFilterPopup();
        initProvinces();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 筛选导航栏点击事件
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Whatever view was clicked, the popup is dismissed afterwards; only the confirm
            // button reloads, and the fourth filter row or its arrow also sets selectedIndex back
            // to 0.
            switch (v.getId()) {
                case R.id.fl_pop_filter_lay:// 区域外部点击
                case R.id.tv_pop_f30:
                case R.id.tv_pop_f31:
                case R.id.tv_pop_f32:
                case R.id.tv_pop_rest:// 重置
                    break;
                case R.id.ll_pop_f41:
                case R.id.iv_pop_f41:
                    break;
                case R.id.ll_pop_f42:
                case R.id.iv_pop_f42:
                    break;
                case R.id.ll_pop_f43:
                case R.id.iv_pop_f43:
                    break;
                case R.id.ll_pop_f44:
                case R.id.iv_pop_f44:
                    selectedIndex = 0;
                    break;

                case R.id.tv_pop_sure:// 确认
                    // Reloads from the first page using the current filter fields.
                    loadSupplies(-1);// 重新加载动态
                    break;
            }
            filterPopup.dismiss();
        }
    };

    /**
     * 列表item点击事件
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Both lists only close the popup when an item is tapped.
            switch (parent.getId()) {
                case R.id.lv_pop_fp:// 省份(4)
                    break;
                case R.id.lv_pop_fc:// 品种(2)
                    break;
            }
            filterPopup.dismiss();
        }

    };

    private void initProvinces() {
        // Runs only while the list is empty; a nationwide entry with id 0 is put first, ahead of
        // the provinces AreaManager adds.
        if (provinces.size() == 0) {
            _Province qp = new _Province(0, "全国");
            provinces.add(qp);
            AreaManager.getInstance().loadProvinces(provinces);// 加载地区
            provinceAdapter.notifyDataSetChanged();
        }
    }

    private void initFilterPopup() {
        if (filterPopup == null) {
            // The popup view is inflated once; the three filter groups it holds are kept in fields
            // so onClick can switch between them.
            View popview = getLayoutInflater().inflate(R.layout.pop_plant_filter, null);

            filterGroup12 = (XLinearLayout) popview.findViewById(R.id.xll_pop_filer_1n2);
            filterGroup3 = (LinearLayout) popview.findViewById(R.id.ll_pop_filer_3);
            filterGroup4 = (LinearLayout) popview.findViewById(R.id.ll_pop_filer_4);
            filterArrow1 = (ImageView) popview.findViewById(R.id.iv_pop_f41);
            filterArrow2 = (ImageView) popview.findViewById(R.id.iv_pop_f42);
            filterArrow3 = (ImageView) popview.findViewById(R.id.iv_pop_f43);
            filterArrow4 = (ImageView) popview.findViewById(R.id.iv_pop_f44);
            //// 省份、品种 筛选列表
            filterArrow1.setOnClickListener(clickListener);
            filterArrow2.setOnClickListener(clickListener);
            filterArrow3.setOnClickListener(clickListener);
            filterArrow4.setOnClickListener(clickListener);
            ListView lv_fp = (ListView) popview.findViewById(R.id.lv_pop_fp);
            ListView lv_fc = (ListView) popview.findViewById(R.id.lv_pop_fc);
            // 筛选区域
            popview.findViewById(R.id.fl_pop_filter_lay).setOnClickListener(clickListener);// 隐藏筛选菜单
            //// 筛选类型
            popview.findViewById(R.id.ll_pop_f41).setOnClickListener(clickListener);
            popview.findViewById(R.id.ll_pop_f42).setOnClickListener(clickListener);
            popview.findViewById(R.id.ll_pop_f43).setOnClickListener(clickListener);
            popview.findViewById(R.id.ll_pop_f44).setOnClickListener(clickListener);
            //// 按钮响应
            popview.findViewById(R.id.tv_pop_f30).setOnClickListener(clickListener);
            popview.findViewById(R.id.tv_pop_f31).setOnClickListener(clickListener);
            popview.findViewById(R.id.tv_pop_f32).setOnClickListener(clickListener);
            popview.findViewById(R.id.tv_pop_rest).setOnClickListener(clickListener);// 重置
            popview.findViewById(R.id.tv_pop_sure).setOnClickListener(clickListener);// 确定

            // The adapters wrap the provinces and categories lists themselves, so changing those
            // lists and calling notifyDataSetChanged updates the popup lists.
            provinceAdapter = new ArrayAdapter(mContext, R.layout.simple_list_item_1, provinces);
            categoryAdapter = new ArrayAdapter(mContext, R.layout.simple_list_item_1, categories);
            lv_fp.setAdapter(provinceAdapter);
            lv_fc.setAdapter(categoryAdapter);
            lv_fp.setOnItemClickListener(itemClickListener);
            lv_fc.setOnItemClickListener(itemClickListener);

            // Full width, content height and a transparent background.
            filterPopup = ToastUtils.createPopupWindow(popview, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, R.style.popupAnimation2, new ColorDrawable(Color.TRANSPARENT), true);
            // However the popup closes, all three tabs return to their unhighlighted look.
            filterPopup.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    setTabHighlight(typeView2, false);
                    setTabHighlight(typeView3, false);
                    setTabHighlight(typeView4, false);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        loadSupplies(-1);//刷新动态
    }

    @Override
    public void onLoadMore() {
        // Pages by the id of the last shown supply; for example, if the last item has id 120,
        // loadSupplies(120) keeps the current list instead of clearing it. With an empty list
        // there is nothing to page from, so only the loading indicators are stopped.
        if (supplies.size() > 0) {
            Supply last = (Supply) supplies.get(supplies.size() - 1);//根据最后一条供应Id加载
            loadSupplies(last.getId());
        } else {
            finishLoading();
        }
    }

    /**
     * Stops both indicators because callers do not track which one is running, then stamps the
     * refresh time.
     */
    final void finishLoading() {
        listView.stopLoadMore();//停止刷新或加载更多
        listView.stopRefresh();
        listView.setRefreshTime(ToastUtils.getCurrentTime());//刷新时间
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        // Position 0 is the list header, so the supply index is pos - 1; tapping position 3 opens
        // supplies.get(2). The false flag marks the supply as someone else's.
        if (pos >= 1) {// 有HeadView
            startActivity(new Intent(mContext, SupplyDetailActivity.class).putExtra("SUPPLY_INFO", (Supply) supplies.get(pos - 1)).putExtra(
                    "SUPPLY_BELONG_ME", false));// 跳转到他人供应详情页
        }
    }

    /**
     * A lastId of 0 or less starts over: page is reset and the list cleared. The unfiltered
     * endpoint pages by lastId, while the filter endpoint ignores it and sends page instead; a
     * fresh filtered load sends page 1 and leaves page at 2 for the next request.
     */
    final void loadSupplies(int lastId) {
        HttpParams params;
        String url;
        if (lastId <= 0) {
            page = FIRST_PAGE;
            supplies.clear();
            supplyAdapter.notifyDataSetChanged();
        }
        if (TextUtils.isEmpty(filterKeyword) && TextUtils.isEmpty(filterClause) && JsonUtils.isEmpty(filterValues)) {
            url = requestBuilder.getUrl("/supplys");// 最近供应
            params = requestBuilder.getSupplyListParams(lastId);
        } else {
            url = requestBuilder.getUrl("/supplys/filter");// 筛选供应
            params = requestBuilder.getSupplyFilterParams(page++, filterKeyword, filterClause, filterValues);
        }
        LogUtils.d("-------------  " + url + "?" + params);
        // The callback receives this activity with the url and params of the request.
        httpClient.get(mContext, url, params, new SupplyListCallback(this, url, params));
    }

    /**
     * true gives the green up triangle and main green text; false gives the gray down triangle and
     * dark text. Both drawables are fetched on every call.
     */
    final void setTabHighlight(TextView tab, boolean sure) {
        Drawable upDraw = ColorUtils.getDrawable(mContext, R.drawable.supply_triangle_up_green);
        Drawable downDraw = ColorUtils.getDrawable(mContext, R.drawable.supply_triangle_down_gray);
        if (sure) {
            tab.setCompoundDrawablesWithIntrinsicBounds(null, null, upDraw, null);
            tab.setTextColor(ColorUtils.getColor(mContext, R.color.green_g155_main));
        } else {
            tab.setCompoundDrawablesWithIntrinsicBounds(null, null, downDraw, null);
            tab.setTextColor(ColorUtils.getColor(mContext, R.color.black_rgb30));
        }
    }
}
