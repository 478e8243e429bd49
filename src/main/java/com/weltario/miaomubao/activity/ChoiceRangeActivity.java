/*
 * Shows the regional entrust configurations in a list and lets the user tick regions, writing the
 * choice back into a list shared through a static field. loadData fetches the configs, stores
 * score2cash in a static field and rebuilds the items. It pre-checks any item whose id is already
 * in the shared list. The confirm button then overwrites that shared list with the adapter's
 * checked items. Pulling down reloads, and load-more only stops its indicator.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.ChoiceEntrustRegionalAdapter;
import com.weltario.miaomubao.adapter.SendRangeAdapter;
import com.weltario.miaomubao.beans.EntrustRegional;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.core.SingleCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoiceRangeActivity extends BaseActivity implements XListView.IXListViewListener {

    private List<EntrustRegional> list = new ArrayList<>();

    private XListView xlv_provinces;

    private ChoiceEntrustRegionalAdapter adapter;

    //积分转现金的比例
    public static int score2cash = 1;

    //创建、获取SendRangeAdapter中的全局“+”号，保证最后只有一个“+”号
    public static Object theOneGetProvince = null;

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("选择区域");
        setSetting1("确定",0);
        setLeftMenu("取消", 0);
        adapter = new ChoiceEntrustRegionalAdapter(mContext, list);
        xlv_provinces = (XListView) findViewById(R.id.xlv_provinces);

    }

    @Override
    protected void initListener() {
        // Refresh is on and load-more off, and this activity receives both callbacks.
        XListUtils.defaultSetCannotLoad(xlv_provinces, this);
    }

    @Override
    protected void initData() {
        xlv_provinces.setAdapter(adapter);
        loadData();
    }

    private void loadData() {
        mHttpCompat.get(mContext, ServerApi.getUrl("/entrust/regional/configs"), null, new SingleCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject jo = JsonUtils.getJSONObject(content);
                // The current static value is passed along as the fallback, and the result stays
                // in the static field for other screens to read.
                ChoiceRangeActivity.score2cash = JsonUtils.getInt(jo, "score2cash", score2cash);
                JSONArray array = JsonUtils.getJSONArray(jo, "entrust_regional_configs");
                // An empty or missing array leaves the old items in place and settles the list
                // with 0, which turns load-more off.
                if (!JsonUtils.isEmpty(array)) {
                    list.clear();
                    for (int index = 0; index < array.length(); index++) {
                        EntrustRegional item = new EntrustRegional(JsonUtils.getJSONObjectAt(array, index));
                        isAllReadyCheck(item);
                        list.add(item);
                    }
                    // A page size of 100 is used here: fewer than 100 regions turns load-more off,
                    // 100 or more turns it on, and then onLoadMore only stops the indicator.
                    XListUtils.onHttpComplete(xlv_provinces, array.length(), 100);
                    adapter.notifyDataSetChanged();
                } else {
                    XListUtils.onHttpComplete(xlv_provinces, 0);
                }

            }

            @Override
            public void onFailure(int statusCode, String failureResult) {
                XListUtils.onHttpError(xlv_provinces);
            }
        });
    }

    @Override
    protected void onSettingClick(View v) {
        if (v.getId() == R.id.tv_setting1) {
            // Only acts when the static field holds a List; null or any other value skips the
            // write and the screen just closes.
            if(theOneGetProvince!=null&&theOneGetProvince instanceof List){
                List<Object> theList = (List<Object>)theOneGetProvince;
                // The shared list is cleared and refilled, so regions the user unticked are
                // dropped from it.
                theList.clear();
                for(EntrustRegional province: adapter.getAllChecked()){
                    theList.add(province);
                }
                // The add placeholder is appended only below 9 entries: 3 checked regions give 4
                // entries, and 9 give 9 with no placeholder.
                if(theList.size()<9){
                    theList.add(SendRangeAdapter.fakeAddButton);
                }
            }
        }
        // finish runs for every setting click, not only the confirm button.
        finish();
    }

    /**
     * Marks the item checked if any EntrustRegional in the shared list has the same id. Other
     * entries, such as the placeholder, are skipped, and the first match ends the scan.
     */
    private void isAllReadyCheck(EntrustRegional entrustRegional){
        if(theOneGetProvince!=null&&theOneGetProvince instanceof List){
            List<Object> theList = (List<Object>)theOneGetProvince;
            for(Object province: theList){
                if(province instanceof EntrustRegional){
                    if(((EntrustRegional)province).getId()==entrustRegional.getId()){
                        entrustRegional.setChecked(true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choice_range;
    }

    @Override
    public void onRefresh() {
        // Load-more is turned back on before loading, so the new response alone decides its state.
        XListUtils.onReload(xlv_provinces);
        loadData();
    }

    @Override
    public void onLoadMore() {
        XListUtils.stopXListView(xlv_provinces);
    }
}
