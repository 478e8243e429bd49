/*
 * Screen that lists supplies fetched from the /user/supplys endpoint and lets the user pick one.
 * initBasic wires up pull-to-refresh, the RecyclerView adapter and the empty view, and
 * initListener starts the first load; loadSupplies relies on all three being set. Refresh and the
 * ADD_PLANT event reload from scratch with id -1. Load-more passes the last row's id as a cursor
 * and appends the results. Tapping a row posts the chosen Supply over EventBus as SELECT_PLANT and
 * closes the screen, while both publish buttons open SendSupplyActivity.
 */
package com.weltario.miaomubao.activity.otheractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.SendSupplyActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.GlideUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectApplyActivity extends BaseActivity {

    private SmartRefreshLayout refreshLayout;
    /**
     * Backing list shared by the adapter and loadSupplies; each successful response appends to it,
     * and it is cleared only when a load starts with id <= 0.
     */
    private List<Supply> supplies = new ArrayList<>();
    private CommonAdapter adapter;
    /**
     * Shown after a successful response leaves the list empty; assigned in initBasic after
     * initRefresh and initRecycler.
     */
    private LinearLayout emptyView;

    @Override
    protected int getLayoutId() {

        return R.layout.activity_select_apply;
    }

    @Override
    protected void initData() {

    }

    /**
     * Builds the row binding and the click handler that returns a selection; it must run before
     * any loadSupplies call, which dereferences adapter.
     */
    private void initRecycler() {
        RecyclerView recyclerView = findViewById(R.id.rlv);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new CommonAdapter<Supply>(activity, R.layout.item_select_suppot, supplies) {
            @Override
            protected void convert(ViewHolder holder, Supply supply, int position) {
                ImageView ivImg = holder.getView(R.id.iv_img);
                TextView tvContent = holder.getView(R.id.tv_title);
                TextView tvUnit = holder.getView(R.id.tv_unit);
                TextView tvPrice = holder.getView(R.id.tv_price);
                TextView tvState = holder.getView(R.id.tv_state);

                // Only the first media item is shown; with an empty media list the image view
                // is cleared.
                if(supply.getMediaList().size() != 0){
                    GlideUtil.loadImage(mContext,supply.getMediaList().get(0).getUrl(), ivImg);
                } else {
                    ivImg.setImageDrawable(null);
                }

                tvContent.setText(supply.getPlant_name());
                tvUnit.setText("元/"+supply.getUnit());
                // Price is divided by 100 before formatting, so a stored 12345 reaches priceFormat
                // as 123.45.
                tvPrice.setText(AppConstants.priceFormat.format(supply.getPrice() / 100f));

                // The spec line is built from the four measurements, each added only when positive
                // and divided by 10 first; e.g. crown_range 155 with height 0 gives 冠幅 plus
                // integerFormat of 15.5, and height is left out.
                StringBuilder stringBuilder = new StringBuilder();
                // 冠幅
                double crown_range = supply.getCrown_range();
                // 胸径
                double chest_diameter = supply.getChest_diameter();
                // 高
                double height = supply.getHeight();
                // 地径
                double ground_diameter = supply.getGround_diameter();

                if (crown_range > 0) {
                    // 将冠幅信息显示在界面上
                    stringBuilder.append("冠幅");
                    stringBuilder.append(AppConstants.integerFormat.format(crown_range / 10d));
                    stringBuilder.append(" ");
                }
                if (chest_diameter > 0) {
                    // 将胸径信息显示在界面上
                    stringBuilder.append("胸径");
                    stringBuilder.append(AppConstants.integerFormat.format(chest_diameter / 10d));
                    stringBuilder.append(" ");
                }
                if (height > 0) {
                    // 将高度信息显示在界面上
                    stringBuilder.append("高度");
                    stringBuilder.append(AppConstants.integerFormat.format(height / 10d));
                    stringBuilder.append(" ");
                }

                // Only this last field gets no trailing space, so a line that ends with an earlier
                // field keeps one trailing space.
                if (ground_diameter > 0) {
                    // 将地径信息显示在界面上
                    stringBuilder.append("地径");
                    stringBuilder.append(AppConstants.integerFormat.format(ground_diameter / 10d));
                }

                tvState.setText(stringBuilder.toString());
            }
        };
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // position indexes supplies directly because the adapter is bound to that same
                // list; the chosen Supply goes to EventBus subscribers under SELECT_PLANT before
                // the screen closes.
                EventMessage eventMessage = new EventMessage<>("SELECT_PLANT", supplies.get(position));
                EventBus.getDefault().post(eventMessage);
                finish();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    /**
     * Fetches one page of supplies. An id <= 0 means start over, so the list is cleared and
     * redrawn before the request; any other id is the last loaded row's id, and the results are
     * appended. Success and failure both finish the refresh and load-more indicators, whichever
     * one started the call.
     */
    private void loadSupplies(final int id) {
        if (id <= 0) {
            supplies.clear();
            adapter.notifyDataSetChanged();
        }
        String apiUrl = ApiRequestParams.apiUrl("/user/supplys");
        HttpRequest.RequestParams params = ApiRequestParams.idUserIdFilterParams(id, null, 1);

        presenter.post(activity, apiUrl, params, new EmptyCallback() {

            @Override
            public void onFailure(int statusCode, String content) {

                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject object = JsonUtils.parseObject(content);
                // A null activity or an unparsable body returns early, after finishing the
                // refresh and load-more indicators.
                if (activity == null || object == null) {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                    return;
                }

                // The response-level time is passed into every Supply built from this page.
                String time = JsonUtils.getString(object, "time");
                JSONArray array = JsonUtils.getArray(object, "supplys");
                int length = JsonUtils.getLength(array);

                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        supplies.add(new Supply(JsonUtils.getObject(array, i), time));
                    }
                }

                //为没有供应进行提示
                if (supplies.size() == 0){
                    emptyView.setVisibility(View.VISIBLE);
                }else{
                    emptyView.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        });
    }

    /**
     * Sets the header and footer trigger rates to 0.5, enables automatic load-more at the list
     * end, and blocks content touches while a refresh or load runs, so rows can't be tapped during
     * a reload.
     */
    private void initRefresh() {
        refreshLayout = findViewById(R.id.slr);
        refreshLayout.setHeaderTriggerRate(.5f);
        refreshLayout.setFooterTriggerRate(.5f);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setDisableContentWhenLoading(true);
        refreshLayout.setDisableContentWhenRefresh(true);
        refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);

                // With no rows there is no cursor id, so load-more sends no request.
                // The footer is finished by the response callbacks, or at once when no request
                // is sent.
                if (!supplies.isEmpty()) {
                    int id = supplies.get(supplies.size() - 1).getId();
                    loadSupplies(id);
                } else {
                    SelectApplyActivity.this.refreshLayout.finishLoadMore();
                }
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Refresh always restarts from the first page by passing id -1.
                loadSupplies(-1);
            }
        });
    }

    @Override
    protected void onSettingClick(View view) {
        // Opens the publish screen with the extra "where"; the send-now button in initBasic does
        // the same.
        startActivity(new Intent(activity, SendSupplyActivity.class).putExtra("where","where"));
    }

    @Override
    public void onReceiveEvent(EventMessage event) {
        super.onReceiveEvent(event);
        // An ADD_PLANT event reloads the list from the first page.
        if (event.code.equals("ADD_PLANT")) {
            loadSupplies(-1);
        }
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Setup order matters: refreshLayout and adapter are created here and emptyView just
        // after, and all three must exist before loadSupplies runs from initListener or a later
        // event.
        setEventBusEnabled(true);
        setTitle("选择供应");
        setSetting1("发布", 0);
        initRefresh();
        initRecycler();

        findViewById(R.id.tv_send_right_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, SendSupplyActivity.class).putExtra("where","where"));
            }
        });

        emptyView = findViewById(R.id.ll_empty);

    }

    @Override
    protected void initListener() {
        // The first load starts from the beginning of the list.
        loadSupplies(-1);
    }

}
