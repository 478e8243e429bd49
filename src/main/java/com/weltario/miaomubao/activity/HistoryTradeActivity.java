/*
 * Shows the user's payment history in an XListView with pull-to-refresh and load-more. loadTrades
 * is the single fetch path. A non-positive start id clears the list and requests the first page
 * from the pay-log endpoint. Load-more instead passes the id of the last loaded trade, and the
 * next page is appended after it. Parsed Trade objects go into the trades list shared with
 * TradeAdapter, and XListUtils is told how many arrived so the list can leave its loading state.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.TradeAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.Trade;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryTradeActivity extends BaseActivity
        implements XListView.IXListViewListener {

    private final int startIndex = 1;
    private final int initialCount = 0;

    private XListView listView;

    private TradeAdapter adapter;
    /**
     * Backing list handed to TradeAdapter. It is only cleared and appended in place, with the
     * adapter notified each time, and never replaced.
     */
    private List<Trade> trades = new ArrayList<>();

    private void loadTrades(int startId) {
        // Clearing before the request makes a refresh drop the old rows at once, instead of
        // appending the first page onto them.
        if (startId <= 0) {
            trades.clear();
            adapter.notifyDataSetChanged();
        }

        String url = ApiRequestParams.apiUrl("/user/pay/logs");
        // For example, the start id is -1 for a refresh, or 57 when the last shown trade has id
        // 57.
        HttpRequest.RequestParams params = ApiRequestParams.idTypeParams(startId, 0);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject jsonObject = JsonUtils.parseObject(content);
                if (activity == null || jsonObject == null)
                    return;

                JSONArray jsonArray = JsonUtils.getArray(jsonObject, "pay_logs");
                // Entries are appended in the order the server sends them. An empty or missing
                // pay_logs array reports a count of 0.
                if (!JsonUtils.isEmpty(jsonArray)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonItem = JsonUtils.getObject(jsonArray, i);
                        Trade trade = new Trade(jsonItem);
                        trades.add(trade);
                    }
                    adapter.notifyDataSetChanged();
                    XListUtils.onHttpComplete(listView, jsonArray.length());
                } else {
                    XListUtils.onHttpComplete(listView, 0);
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {
                // On failure only the list's loading state is stopped, and already loaded rows
                // remain.
                XListUtils.stopXListView(listView);
            }
        });
    }

    @Override
    public void onLoadMore() {
        int size = trades.size();
        // With nothing loaded there is no last id to continue from, so load-more just stops
        // instead of sending a request.
        if (size > 0) {
            loadTrades(trades.get(size - 1).getId());
        } else {
            XListUtils.stopXListView(listView);
        }
    }

    @Override
    public void onRefresh() {
        // Resets the list's loading state before reloading from the start.
        XListUtils.onReload(listView);
        loadTrades(-1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_history_trade;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("历史交易");
        listView = findViewById(R.id.xlv_history_trade);

        adapter = new TradeAdapter(activity, trades);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        loadTrades(-1);
    }

    @Override
    protected void initData() {
        XListUtils.defaultSet(listView, this);
    }

}
