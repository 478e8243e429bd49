/*
 * Shows the quotes one reporting user gave on a single purchase, in a paged pull-to-refresh list
 * with that user's details as a header row. onCreate reads the ReportUser and purchase id from the
 * intent extras, sets up the adapter and header, and requests the purchase. onResume then reloads
 * the quote list from the start. Pages are fetched by sending the id of the last loaded quote as a
 * cursor, and -1 means start over. Callback objects built with this activity handle the responses.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.miaomubao.adapter.ReportedListAdapter;
import api.RequestHelper;
import com.weltario.miaomubao.utils.BaseActivity;
import helper.UserHeaderHolder;
import net.QueryParams;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.PQuote;
import com.weltario.miaomubao.models.Purchase;
import com.weltario.miaomubao.models.ReportUser;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;

import java.util.ArrayList;
import java.util.List;

public class ReportedListOfUserActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
    public static final String REPORT_USER_INFO_KEY = "REPORT_USER_INFO";
    public static final String PID_KEY = "STRING_PID";
    /**
     * List positions below this value are header rows, not quotes. onItemClick subtracts it to
     * reach quotes, so position 2 maps to quotes.get(0).
     */
    private final int headerCount = 2;
    XListView listView;
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place rather
     * than replaced.
     */
    List quotes = new ArrayList();
    ReportedListAdapter quoteAdapter;
    Purchase purchase;
    private ReportUser reportUser;
    private RequestHelper requestHelper = RequestHelper.getInstance();
    private UserHeaderHolder userHeader;
    private String pid;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reported_list);
        setTitle("报价");

        Intent intent = getIntent();
        // reportUser must be present in the intent, because addUserHeader and every loadQuotes
        // call dereference it.
        reportUser = (ReportUser) intent.getSerializableExtra(REPORT_USER_INFO_KEY);
        pid = intent.getStringExtra(PID_KEY);

        listView = (XListView) findViewById(R.id.xlv_quote_list);
        quoteAdapter = new ReportedListAdapter(mContext, quotes);
        // The user header is inflated and bound before the adapter is attached.
        addUserHeader();
        listView.setAdapter(quoteAdapter);
        XListUtils.defaultSet(listView, ReportedListOfUserActivity.this);
        listView.setOnItemClickListener(this);

        // The purchase is requested only once here. Quotes are left to onResume, which runs right
        // after onCreate.
        loadPurchase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back to the foreground, for example after leaving the
        // quote detail screen, so the list is rebuilt from the first page.
        loadQuotes(-1);
    }

    private void loadQuotes(int lastId) {
        // A negative cursor means a fresh load. Old rows are cleared and the adapter is notified
        // right away, so stale quotes disappear before the response arrives.
        if (lastId < 0) {
            quotes.clear();
            quoteAdapter.notifyDataSetChanged();
        }
        String url = requestHelper.getUrl("/purchase/project/user/quotes");
        // The query is keyed by purchase id, the reporting user's id and the paging cursor.
        QueryParams requestParams = requestHelper.userQuotesParams(pid, reportUser.getUser().getUserid(), lastId);
        httpClient.get(mContext, url, requestParams, new ReportedQuotesCallback(this));
    }

    private void loadPurchase() {
        String url = requestHelper.getUrl("/purchase");
        QueryParams requestParams = requestHelper.purchaseParams(pid);
        httpClient.get(mContext, url, requestParams, new ReportedPurchaseCallback(this));
    }


    private void addUserHeader() {
        View headerView = getLayoutInflater().inflate(R.layout.header_reported_users, null);
        userHeader = new UserHeaderHolder(mContext, headerView);
        userHeader.bind(reportUser.getUser());
        listView.addHeaderView(headerView);
    }

    @Override
    public void onRefresh() {
        XListUtils.onReload(listView);
        loadQuotes(-1);

        // The purchase is requested again only if it has not been set yet.
        if (purchase == null) loadPurchase();
    }

    @Override
    public void onLoadMore() {
        // The next page is requested after the id of the last quote held. With nothing loaded
        // there is no cursor, so the load-more indicator is just stopped.
        if (quotes.size() > 0) {
            loadQuotes(((PQuote) quotes.get(quotes.size() - 1)).getId());
        } else {
            XListUtils.stopXListView(listView);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= headerCount) {
            // The tapped quote and its purchase's unit are passed on to the detail screen.
            PQuote pQuote = (PQuote) quotes.get(position - headerCount);
            startActivity(new Intent(mContext, ReportPriceDetailActivity.class)
                            .putExtra("QUOTE_INFO", pQuote)
                            .putExtra("STRING_UNIT", pQuote.getPurchase().getUnit())
            );
        }
    }
}
