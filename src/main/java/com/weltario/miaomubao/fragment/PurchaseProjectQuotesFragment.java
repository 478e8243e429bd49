/*
 * Shows the quotes received for one purchase project in a paged pull-to-refresh list that can be
 * filtered by quoter and species, sorted by a chosen key, and flipped in direction. The project
 * arrives through setArguments; without it nothing is requested and the list spinner is simply
 * stopped. The quoter, species and sort buttons open PurchaseProjectQuotesSortActivity for a
 * result, and onActivityResult stores the choice, relabels the button, resets paging to 1 and
 * reloads. loadQuotes sends the current filter, sort and page as query params, appends the
 * returned quotes to the list that backs the adapter, and swaps between the list and the empty
 * view.
 */
package com.weltario.miaomubao.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weltario.components.xlist.XListView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.PurchaseProjectQuotesSortActivity;
import com.weltario.miaomubao.adapter.ReceivedQuoteAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.PProject;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PurchaseProjectQuotesFragment extends BaseFragment implements XListView.IXListViewListener {


    private XListView quoteList;
    private Button quoterButton, speciesButton, sortButton, orderButton;
    private View emptyView;

    private ReceivedQuoteAdapter adapter;
    private PProject project;

    /**
     * Filter ids from the sort activity, null until a result sets them, and passed unchanged into
     * the query params.
     */
    private String quoterId, speciesId;
    /**
     * This same instance is handed to the adapter in initBasic and is only cleared or appended in
     * place, never replaced.
     */
    private List<PQuote> quotes = new ArrayList<>();
    private String sortKey = "create_time";
    /**
     * Next page to request; loadQuotes sends it and then increments it, so after the first load of
     * page 1 it holds 2, and setting it back to 1 starts a fresh list.
     */
    private int page = 1;
    /**
     * Either -1 or 1, negated by the order button; 1 is shown as the button's selected state.
     */
    private int sortOrder = -1;
    /**
     * Stays 1 unless the sort activity returns an int RESULT, which is taken as the price sort
     * value.
     */
    private int sortValue = 1;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_purchase_project_quotes;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        quoteList = (XListView) findViewById(R.id.xlv_project_quotes);
        quoterButton = (Button) findViewById(R.id.btn_quote_sort_0);
        speciesButton = (Button) findViewById(R.id.btn_quote_sort_1);
        sortButton = (Button) findViewById(R.id.btn_quote_sort_2);
        orderButton = (Button) findViewById(R.id.btn_quote_sort_3);
        emptyView = findViewById(R.id.lay_empty_view);
        View emptyHint = findViewById(R.id.tv_go_send_purchase);
        TextView emptyHint2 = (TextView) findViewById(R.id.tv_empty_hint);
        // The go-send hint is null-checked and hidden when present, but tv_empty_hint is used
        // without a check, so the layout must contain it.
        if (emptyHint != null) {
            emptyHint.setVisibility(View.GONE);
        }
        emptyHint2.setText("你暂未收到报价哦~");
        // Attached to the list in initData, which depends on this adapter already existing.
        adapter = new ReceivedQuoteAdapter(activity, quotes, false);
    }

    @Override
    protected void initData() {
        quoteList.setAdapter(adapter);
        loadQuotes();
    }

    private void loadQuotes() {
        if (project == null) {
            XListUtils.stopLoading(quoteList);
            return;
        }
        // A page of 1 or less marks a fresh load, so old rows are cleared and the adapter notified
        // right away, before the request returns.
        if (page <= 1) {
            quotes.clear();
            adapter.notifyDataSetChanged();
        }
        // page++ sends the current page and advances the counter when the request is sent, not
        // when it succeeds; for example, page 1 is sent and page becomes 2.
        HttpRequest.RequestParams params = ApiRequestParams.supplyQueryParams(project.getPid(), quoterId, sortOrder, speciesId, sortKey, sortValue, page++);
        presenter.request(activity, ApiRequestParams.apiUrl("/purchase/project/sort/quotes"), params, new EmptyCallback() {
            @Override
            public void onSuccess(int code, String res) {
                JSONArray quoteArray = JsonUtils.getArray(JsonUtils.parseObject(res), "purchase_quotes");
                // The number of items in this page is also passed to onLoadFinished below.
                int len = JsonUtils.length(quoteArray);
                for (int i = 0; i < len; i++) {
                    quotes.add(new PQuote(JsonUtils.getObjectAt(quoteArray, i)));
                }
                adapter.notifyDataSetChanged();
                updateEmptyState();
                XListUtils.onLoadFinished(quoteList, len);
            }

            @Override
            public void onFailure(int code, String error) {
                // On failure, rows already loaded stay in place and only the empty or list view is
                // re-chosen.
                XListUtils.stopLoading(quoteList);
                updateEmptyState();
            }
        });
    }

    private void updateEmptyState() {
        // The empty view shows exactly when no quotes are held, for example after a fresh load's
        // clear followed by a failed request.
        if (quotes.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            quoteList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            quoteList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initListener() {
        XListUtils.defaultSet(quoteList, this);
        quoterButton.setOnClickListener(this);
        speciesButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);
    }

    @Override
    public void setArguments(Bundle args) {
        // The project is read as soon as arguments are set, before any view exists, so loadQuotes
        // and the filter buttons can use it.
        super.setArguments(args);
        if (args != null) {
            project = (PProject) args.getSerializable("PURCHASE_PROJECT_INFO");
        }
    }

    @Override
    public void onRefresh() {
        // Resetting page to 1 makes loadQuotes clear the list before fetching.
        XListUtils.prepareRefresh(quoteList);
        page = 1;
        loadQuotes();
    }

    @Override
    public void onLoadMore() {
        // Relies on page having been advanced by the previous load.
        loadQuotes();
    }

    @Override
    public void onClick(View v) {
        // -1 means no activity is launched; the quoter and species buttons need the project id and
        // do nothing without a project, while the sort button works without one.
        int request = -1;
        Intent intent = new Intent(activity, PurchaseProjectQuotesSortActivity.class);
        switch (v.getId()) {
            case R.id.btn_quote_sort_0:
                if (project == null) {
                    break;
                }
                request = 1;
                intent.putExtra("INTENT_STRING_PID", project.getPid());
                intent.putExtra("INTENT_INT_TYPE", 1);
                intent.putExtra("INTENT_STRING_TITLE", "项目报价人");
                break;
            case R.id.btn_quote_sort_1:
                if (project == null) {
                    break;
                }
                request = 2;
                intent.putExtra("INTENT_STRING_PID", project.getPid());
                intent.putExtra("INTENT_INT_TYPE", 2);
                intent.putExtra("INTENT_STRING_TITLE", "项目采购苗木");
                break;
            case R.id.btn_quote_sort_2:
                request = 3;
                intent.putExtra("INTENT_INT_TYPE", 3);
                intent.putExtra("INTENT_STRING_TITLE", "排序");
                break;
            case R.id.btn_quote_sort_3:
                // Flips -1 to 1 or back and reloads from page 1 directly, without opening another
                // screen.
                sortOrder = -sortOrder;
                orderButton.setSelected(sortOrder == 1);
                page = 1;
                loadQuotes();
                break;
            default:
                super.onClick(v);
                break;
        }
        if (request != -1) {
            startActivityForResult(intent, request);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1, 2 and 3 match the quoter, species and sort buttons; a cancelled or
        // data-less result leaves every filter unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String result, title;
        switch (requestCode) {
            case 1:
                quoterId = data.getStringExtra("RESULT");
                title = data.getStringExtra("RESULT_TITLE");
                // An empty title means the choice was cleared, so the default label returns and
                // the button is deselected.
                if (TextUtils.isEmpty(title)) {
                    title = "报价人";
                    quoterButton.setSelected(false);
                } else {
                    quoterButton.setSelected(true);
                }
                quoterButton.setText(title);
                page = 1;
                loadQuotes();
                break;
            case 2:
                speciesId = data.getStringExtra("RESULT");
                title = data.getStringExtra("RESULT_TITLE");
                if (TextUtils.isEmpty(title)) {
                    title = "采购苗木";
                    speciesButton.setSelected(false);
                } else {
                    speciesButton.setSelected(true);
                }
                speciesButton.setText(title);
                page = 1;
                loadQuotes();
                break;
            case 3:
                // If RESULT was stored as an int, getStringExtra returns null and the int becomes
                // the price sort value (default 1); a string RESULT is the sort key with value 1,
                // and any exception falls back to price with value 1.
                try {
                    result = data.getStringExtra("RESULT");
                    if (result == null) {
                        sortKey = "price";
                        sortValue = data.getIntExtra("RESULT", 1);
                    } else {
                        sortKey = result;
                        sortValue = 1;
                    }
                } catch (Exception e) {
                    sortKey = "price";
                    sortValue = 1;
                }
                title = data.getStringExtra("RESULT_TITLE");
                if (TextUtils.isEmpty(title)) {
                    title = "排序";
                    sortButton.setSelected(false);
                } else {
                    sortButton.setSelected(true);
                }
                sortButton.setText(title);
                page = 1;
                loadQuotes();
                break;
        }
    }
}
