/*
 * Shows a category screen with a list of banners above a grid of plant types, both filled from
 * server requests. initBasic finds the views and wraps bannerList and plantTypeList in their
 * adapters. initListener attaches the grid adapter and starts both loads, and a pull-to-refresh
 * gesture starts them again. Each load callback changes its shared list in place and then notifies
 * the adapter that holds it, so both adapters must exist before either load runs. Load-more is
 * switched off, so refresh is the only gesture that fetches data.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.weltario.view.NoScrollGridView;
import com.weltario.components.NoScrollListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.Index2Adapter;
import com.weltario.miaomubao.adapter.TypeGridAdapter2;
import com.weltario.miaomubao.beans.Banner2;
import com.weltario.miaomubao.beans.PlantTypeEntity;
import com.weltario.miaomubao.beans.PlantTypesBean;
import com.weltario.miaomubao.db.PlantDatabaseOperator;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.GsonUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PlantTypeActivity extends BaseActivity {

    private NoScrollListView typeListView;
    private NoScrollGridView typeGridView;
    private Index2Adapter indexAdapter;
    private TypeGridAdapter2 gridAdapter;
    /**
     * indexAdapter is built on this same list object, so the list is cleared and refilled, never
     * replaced, to keep the adapter seeing it.
     */
    private List<Banner2> bannerList = new ArrayList<>();
    /**
     * gridAdapter shares this list object in the same way; its contents are swapped only when a
     * reply carries a non-empty type list.
     */
    private List<PlantTypesBean> plantTypeList = new ArrayList<>();
    private SmartRefreshLayout refreshLayout;
    private PlantDatabaseOperator plantDatabase = PlantDatabaseOperator.getInstance();

    /**
     * Read-only holder whose toString returns name, so any widget that renders items through
     * toString shows the name.
     */
    public static class PlantTypeOption {
        private String slug;
        private String name;
        private int id;

        public String getName() {
            return name;
        }

        public String getSlug() {
            return slug;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Empties the banner list and redraws at once, so old banners disappear before the request
     * answers. Both callbacks read the array under the "banners" key and append one Banner2 per
     * element. onMessage also passes each banner to the callback's add.
     */
    private void loadBanners() {
        bannerList.clear();
        indexAdapter.notifyDataSetChanged();
        presenter.post(activity, ApiRequestParams.apiUrl("/banners/home"), ApiRequestParams.tagParams("categories"),
                new CollectingCallback<Banner2>() {
                    @Override
                    public void onMessage(String jsonArray) {
                        JSONArray array = JsonUtils.getJsonArray(JsonUtils.parseObject(jsonArray), "banners");
                        int num = JsonUtils.getArrayLength(array);
                        for (int i = 0; i < num; i++) {
                            Banner2 dynamic = new Banner2(JsonUtils.getJsonObject(array, i));
                            bannerList.add(dynamic);
                            add(dynamic);
                        }
                        indexAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        LogUtils.log(error);
                    }

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        // The list is handed to removeFrom before the server's banners are
                        // appended; bannerList itself is not cleared in this callback.
                        removeFrom(bannerList);
                        JSONArray array = JsonUtils.getJsonArray(JsonUtils.parseObject(content), "banners");
                        int num = JsonUtils.getArrayLength(array);
                        for (int i = 0; i < num; i++) {
                            Banner2 marketInfo = new Banner2(JsonUtils.getJsonObject(array, i));
                            bannerList.add(marketInfo);
                        }
                        indexAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Unlike loadBanners, this keeps the current types on screen until a reply arrives. A reply
     * that fails to parse, or has a null or empty plant_types list, leaves them untouched. For
     * example, a reply with three types clears the list and adds those three, while a reply with
     * zero types keeps whatever was shown.
     */
    private void loadPlantTypes() {
        presenter.post(activity, ApiRequestParams.apiUrl("/plant/types"), null,
                new CollectingCallback<PlantTypeEntity>() {
                    @Override
                    public void onMessage(String json) {
                        PlantTypeEntity entity = GsonUtil.fromJson(json, PlantTypeEntity.class);
                        if (entity != null) {
                            List<PlantTypesBean> typesBeans = entity.getPlant_types();
                            if (typesBeans != null && typesBeans.size() > 0) {
                                plantTypeList.clear();
                                plantTypeList.addAll(typesBeans);
                                gridAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        LogUtils.log(error);
                    }

                    @Override
                    public void onSuccess(int statusCode, String jsonObject) {
                        // removeFrom gets the list first, then the same replace-only-if-non-empty
                        // rule as in onMessage applies.
                        removeFrom(plantTypeList);
                        PlantTypeEntity entity = GsonUtil.fromJson(jsonObject, PlantTypeEntity.class);
                        if (entity != null) {
                            List<PlantTypesBean> typesBeans = entity.getPlant_types();
                            if (typesBeans != null && typesBeans.size() > 0) {
                                plantTypeList.clear();
                                plantTypeList.addAll(typesBeans);
                                gridAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
    }

    /**
     * Sets 0.5 trigger rates for both header and footer and turns load-more off, including auto
     * load-more. Touches on the content are disabled while a refresh or load is running.
     */
    private void initRefresh() {
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setHeaderTriggerRate(0.5f);
        refreshLayout.setFooterTriggerRate(0.5f);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setDisableContentWhenLoading(true);
        refreshLayout.setDisableContentWhenRefresh(true);
        refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // If load-more ever fires, the loader is closed at once so it does not stay
                // spinning.
                PlantTypeActivity.this.refreshLayout.finishLoadMore();
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                loadBanners();
                loadPlantTypes();
                // finishRefresh runs right after the two requests are sent, so the indicator
                // closes without waiting for their replies; the lists change later, when the
                // callbacks arrive.
                PlantTypeActivity.this.refreshLayout.finishRefresh();
            }
        });
    }

    /**
     * Builds both adapters over the shared lists. loadBanners and loadPlantTypes notify these
     * adapters, so this must run before either load starts; the grid adapter is attached later, in
     * initListener.
     */
    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("分类");
        typeListView = (NoScrollListView) findViewById(R.id.nslv_list);
        typeGridView = (NoScrollGridView) findViewById(R.id.ngv_types);
        typeGridView.setFocusable(false);
        indexAdapter = new Index2Adapter(activity, bannerList);
        typeListView.setAdapter(indexAdapter);
        gridAdapter = new TypeGridAdapter2(activity, plantTypeList);
        initRefresh();
    }

    /**
     * Attaches the grid adapter and performs the first load of both lists.
     */
    @Override
    protected void initListener() {
        typeGridView.setAdapter(gridAdapter);
        loadBanners();
        loadPlantTypes();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_plant_type;
    }
}
