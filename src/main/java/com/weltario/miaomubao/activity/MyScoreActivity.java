/*
 * Shows the signed-in user's avatar and score in a list header, above a paged list of pay-log
 * trades fetched from "/user/pay/logs". initBasic creates the adapter over the shared trades list
 * and asks the server for the user. When that succeeds, the user is saved to shared prefs and the
 * header is built from that saved copy. initListener attaches the adapter and requests the first
 * page. Refresh clears the list and reloads it, and load-more passes the last trade's id as the
 * cursor, so callbacks always append to trades and then notify the adapter.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.TradeAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.Trade;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyScoreActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView listView;
    private TextView scoreView;

    private final int startPage = 2;
    /**
     * Page size sent with every pay-log request, up to 300 entries per page.
     */
    private final int pageSize = 300;

    private TradeAdapter tradeAdapter;
    /**
     * Backing list handed to TradeAdapter and changed in place, so the adapter sees each clear and
     * append after notifyDataSetChanged.
     */
    private List<Trade> trades = new ArrayList<>();
    private XUser user = new XUser();

    /**
     * Builds the header from the user as stored in shared prefs, which loadUser has just
     * refreshed; any exception from the image or text step is printed so the header is still
     * added.
     */
    private void setupHeader() {
        View headerView = getLayoutInflater().inflate(R.layout.header_my_score, null);
        RoundedImageView avatarView = (RoundedImageView) headerView.findViewById(R.id.riv_avatar);
        scoreView = (TextView) headerView.findViewById(R.id.tv_score);
        SharedPrefsUtil.loadObject(activity, user);
        try {
            ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView, AppConstants.meHeadOptions);
            // Appending "" hands setText a string built from the score.
            scoreView.setText(user.getScore()+"");
        } catch (Exception oe) {
            oe.printStackTrace();
        }
        listView.addHeaderView(headerView);
    }

    /**
     * next_id is a paging cursor: zero or negative means first page, so the list is emptied before
     * the request and stays empty until the response arrives.
     */
    private void loadTrades(int next_id) {
        if (next_id <= 0) {
            //清空记录
            trades.clear();
            tradeAdapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/user/pay/logs");
        HttpRequest.RequestParams params = ApiRequestParams.idTypeParams(next_id, pageSize);
        presenter.request(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String resultStr) {
                JSONObject jsonObject = JsonUtils.parseObject(resultStr);
                if (activity == null || jsonObject == null) return;
                JSONArray jsonArray = JsonUtils.getArray(jsonObject, "pay_logs");
                if (!JsonUtils.isEmpty(jsonArray)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Trade t = new Trade(JsonUtils.getObjectAt(jsonArray, i));
                        trades.add(t);
                    }
                    tradeAdapter.notifyDataSetChanged();
                    // The number of items received is reported to the list, so an empty page
                    // reports 0.
                    XListUtils.onHttpComplete(listView, jsonArray.length());
                } else {
                    XListUtils.onHttpComplete(listView, 0);
                }
            }

            @Override
            public void onFailure(int statusCode, String resultStr) {
                // On failure only the list's loading state is stopped; trades already shown are
                // kept.
                XListUtils.stopXListView(listView);
            }
        });
    }

    /**
     * Fetches "/user" with no params and merges its "user" object into the shared user; the header
     * appears only after this succeeds.
     */
    private void loadUser() {
        String url = ApiRequestParams.apiUrl("/user");
        presenter.request(activity, url, null, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String resultStr) {
                if (activity == null) return;
            }

            @Override
            public void onSuccess(int statusCode, String resultStr) {
                if (activity == null) return;
                JSONObject dataJson = JsonUtils.parseObject(resultStr);
                if (dataJson == null) return;
                JSONObject userJson = JsonUtils.getObject(dataJson, "user");
                user.updateFromJson(userJson);
                SharedPrefsUtil.saveObject(activity, user);
                setupHeader();
            }
        });
    }

    @Override
    public void onLoadMore() {
        int size = trades.size();
        if (size > 0) {
            Trade trade = trades.get(size - 1);
            loadTrades(trade.getId());
        } else {
            XListUtils.stopXListView(listView);
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.onReload(listView);
        // -1 takes the clearing branch of loadTrades.
        loadTrades(-1);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("我的积分");
        listView = (XListView) findViewById(R.id.xlv_history_trade);
        // The adapter must exist before loadTrades runs, since that method notifies it.
        tradeAdapter = new TradeAdapter(activity, trades, true);
        loadUser();
    }

    @Override
    protected void initListener() {
        listView.setAdapter(tradeAdapter);
        loadTrades(-1);
    }

    @Override
    protected void initData() {
        //设置列表加载监听器，刷新和加载更多
        XListUtils.defaultSet(listView, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_history_trade;
    }
}
