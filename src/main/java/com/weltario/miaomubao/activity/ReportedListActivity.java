/*
 * Shows one purchase request as a header with the list of price quotes made for it below. The
 * purchase arrives as a serializable extra and must be present, since its unit and sid are read
 * straight away. Each time the screen resumes, the purchase is fetched again and the quotes
 * restart from the first page; later pages use the last quote's id as the cursor. Tapping the
 * header opens the purchase detail, and tapping a quote opens its detail along with the purchase
 * unit.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.PQuote;
import com.weltario.miaomubao.models.Purchase;
import com.weltario.components.xlist.XListView;
import com.weltario.components.xlist.XListUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.weltario.miaomubao.adapter.ReportedListAdapter;
import com.weltario.miaomubao.utils.BaseActivity;
import common.Constants;
import helper.RequestHelper;

/**
 * 采购-找苗详情-报价列表
 *
 */
public class ReportedListActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
    /**
     * Extra key for the Purchase, also used when passing it on to PurchasePlantDetailActivity.
     */
    public static final String PURCHASE_INFO = "PURCHASE_INFO";
    /**
     * Two rows come before the quotes, so list row n shows quotes item n - 2.
     */
    private final int HEADER_COUNT = 2;
    Purchase purchase;
    private TextView nameView, contentView, stateRemarkView;
    XListView listView;
    List quotes = new ArrayList();
    ReportedListAdapter adapter;
    private RequestHelper loader = RequestHelper.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reported_list);
        setTitle("报价");
        purchase = (Purchase) getIntent().getSerializableExtra(PURCHASE_INFO);
        listView = (XListView) findViewById(R.id.xlv_quote_list);
        adapter = new ReportedListAdapter(mContext, quotes);
        adapter.setUnit(purchase.getUnit());
        initHeader();
        listView.setAdapter(adapter);
        XListUtils.defaultSet(listView, this);
        listView.setOnItemClickListener(this);
    }

    private void initHeader() {
        View header = getLayoutInflater().inflate(R.layout.header_reported_list, null);
        nameView = (TextView) header.findViewById(R.id.item_tv_name);
        contentView = (TextView) header.findViewById(R.id.item_tv_content);
        stateRemarkView = (TextView) header.findViewById(R.id.item_tv_state_remark);
        header.findViewById(R.id.ll_header_reported_purchase).setOnClickListener(this);
        listView.addHeaderView(header);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from a detail screen reloads both the header and
        // the quotes.
        loadPurchase();
        loadQuotes(-1);
    }

    private void loadPurchase() {
        String mUrl = loader.getUrl("/purchase");
        cb.aw_2 mParams = loader.getPurchaseParams(purchase.getSid());
        httpClient.get(mContext, mUrl, mParams, new ReportedPurchaseHandler(this));
    }

    final void showPurchase() {
        if (purchase != null) {
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            double crown_range = purchase.getCrown_range();
            double chest_diameter = purchase.getChest_diameter();
            double height = purchase.getHeight();
            double ground_diameter = purchase.getGround_diameter();
            double price = purchase.getPrice();
            int plant_state = purchase.getPlant_state();
            String stateStr = "";
            // plant_state is 1-based: 1 picks PLANT_STATES[0], while 0 or a value past the array
            // leaves the state empty.
            if (plant_state > 0 && plant_state <= Constants.PLANT_STATES.length)
                stateStr = Constants.PLANT_STATES[plant_state - 1];
            stateRemarkView.setText(stateStr);
            // Sizes are divided by 10 before formatting, e.g. a chest diameter of 85 gives 8.5 to
            // NUMBER_FORMAT; zero or negative sizes are left out.
            if (chest_diameter > 0) sb.append("胸径").append(Constants.NUMBER_FORMAT.format(chest_diameter / 10)).append(" ");
            if (height > 0) sb.append("高度").append(Constants.NUMBER_FORMAT.format(height / 10)).append(" ");
            if (crown_range > 0) sb.append("冠幅").append(Constants.NUMBER_FORMAT.format(crown_range / 10)).append(" ");
            if (ground_diameter > 0) sb.append("地径").append(Constants.NUMBER_FORMAT.format(ground_diameter / 10)).append(" ");
            // A quantity of 200 with unit 株 gives the plant name followed by (200株).
            sb2.append(purchase.getPlant_name()).append(" (").append(purchase.getQuantity()).append(purchase.getUnit()).append(")");
            nameView.setText(sb2);
            contentView.setText(sb);
            // Appended after the state text, so with no state the remark starts with the comma.
            if (!TextUtils.isEmpty(purchase.getRemark())) stateRemarkView.append("，" + purchase.getRemark());
        }
    }


    private void loadQuotes(int lastId) {
        // A negative id clears the list and refreshes the view before the first page is requested.
        if (lastId < 0) {
            quotes.clear();
            adapter.notifyDataSetChanged();
        }
        String mUrl = loader.getUrl("/purchase/quotes");
        cb.aw_2 mParams = loader.getQuotesParams(purchase.getSid(), lastId);
        httpClient.get(mContext, mUrl, mParams, new ReportedQuotesHandler(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_header_reported_purchase:
                startActivity(new Intent(mContext, PurchasePlantDetailActivity.class).putExtra(PURCHASE_INFO, purchase));
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int rowId, long id) {
        PQuote mPQuote;
        // Rows below 2 are headers; quotes are read from the list directly, so row 2 is quotes
        // item 0.
        if (rowId >= 2) {
            mPQuote = (PQuote) quotes.get(rowId - 2);
            startActivity(new Intent(mContext, ReportPriceDetailActivity.class).putExtra("QUOTE_INFO", (Serializable) mPQuote).putExtra("STRING_UNIT", purchase.getUnit()));
        }
    }

    @Override
    public void onRefresh() {
        listView.setPullLoadEnable(true);
        loadQuotes(-1);
    }

    @Override
    public void onLoadMore() {
        // The last quote's id is the cursor for the next page; an empty list turns load-more off
        // until the next refresh.
        if (quotes.size() > 0) {
            PQuote mPQuote = (PQuote) quotes.get(quotes.size() - 1);
            loadQuotes(mPQuote.getId());
        } else listView.setPullLoadEnable(false);
    }


}
