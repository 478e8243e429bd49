/*
 * Picks delivery regions: loads the region list from the server and pre-checks each region whose
 * id is already in the static selectedRegionals list. On confirm, the checked regions are written
 * back into that same list. The caller shares the list and reads it after finish. score2Cash is
 * refreshed from the same response.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.ChoiceEntrustRegionalAdapter;
import com.weltario.miaomubao.adapter.SendRangeAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.EntrustRegional;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择区域改变发货范围
 */
public class ChooseRangeActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Static, so it outlives this screen; it stays 1 until a response carries "score2cash", and a
     * missing key keeps the last value.
     */
    public static int score2Cash = 1;
    /**
     * Used only when it holds a List, which is changed in place rather than replaced; any other
     * value makes both pre-checking and confirm do nothing.
     */
    public static Object selectedRegionals;
    private XListView listView;
    private List<EntrustRegional> regionals = new ArrayList<>();
    private ChoiceEntrustRegionalAdapter adapter;

    /**
     * Matches by id only, stopping at the first match; non-region entries, such as the add button
     * item, are skipped.
     */
    private void markSelected(EntrustRegional regional) {
        if (selectedRegionals != null && selectedRegionals instanceof List) {
            for (Object temp : (List) selectedRegionals) {
                if (temp instanceof EntrustRegional) {
                    int tempId = ((EntrustRegional) temp).getId();
                    if (tempId == regional.getId()) {
                        regional.setChecked(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A non-empty array clears and rebuilds the list, marking previous choices. An empty or
     * missing array reports zero items and keeps the current rows. A failure only tells the list
     * view.
     */
    private void loadRegionals() {
        presenter.get(activity,
                ApiRequestParams.apiUrl("/entrust/regional/configs"),
                null, new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        JSONObject info = JsonUtils.parseObject(response);
                        score2Cash = JsonUtils.getIntOrDefault(info, "score2cash", score2Cash);
                        JSONArray jsonItems = JsonUtils.getJSONArray(info, "entrust_regional_configs");
                        if (!JsonUtils.isEmpty(jsonItems)) {
                            regionals.clear();
                            for (int i = 0; i < jsonItems.length(); i++) {
                                JSONObject json = JsonUtils.getJSONObjectAt(jsonItems, i);
                                EntrustRegional regional = new EntrustRegional(json);
                                markSelected(regional);
                                regionals.add(regional);
                            }
                            // 100 is passed to finishLoad along with the item count. The list
                            // is cleared before a successful load, so a refresh replaces the
                            // regions.
                            XListUtils.onHttpComplete(listView, jsonItems.length(), 100);
                            adapter.notifyDataSetChanged();
                        } else {
                            XListUtils.onHttpComplete(listView, 0);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        XListUtils.loadFailed(listView);
                    }
                });
    }

    @Override
    protected void onSettingClick(View v) {
        // tv_setting1 is the confirm button: the list is refilled with the checked regions, and
        // the add button item is appended while under 9 entries. Three checked gives 4 entries,
        // eight gives 9, nine gives no add button. Every path, including cancel, then finishes.
        switch (v.getId()) {
            case R.id.tv_setting1:
                if (selectedRegionals != null && (selectedRegionals instanceof List)) {
                    List list = (List) selectedRegionals;
                    list.clear();
                    List<EntrustRegional> temp = adapter.getCheckedItems();
                    for (EntrustRegional region : temp) {
                        list.add(region);
                    }
                    if (list.size() < 9) {
                        list.add(SendRangeAdapter.addButtonItem);
                    }
                }
                break;
        }
        finish();
    }

    @Override
    public void onLoadMore() {
        XListUtils.stopLoadMore(listView);
    }

    /**
     * A pull to refresh refetches the whole list and re-marks previous choices.
     */
    @Override
    public void onRefresh() {
        XListUtils.startRefresh(listView);
        loadRegionals();
    }

    //****************************** 重写父类方法 ********************************

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("选择区域");
        setSetting1("确定", 0);
        setLeftMenu("取消", 0);

        adapter = new ChoiceEntrustRegionalAdapter(activity, regionals);

        listView = (XListView) findViewById(R.id.xlv_provinces);
    }

    @Override
    protected void initListener() {
        // The adapter is attached before the first load, so notifyDataSetChanged in the callback
        // shows the rows.
        listView.setAdapter(adapter);
        loadRegionals();
    }

    @Override
    protected void initData() {
        XListUtils.setup(listView, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choice_range;
    }
}
