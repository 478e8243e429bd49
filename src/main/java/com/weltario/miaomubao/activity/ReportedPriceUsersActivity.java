/*
 * Lists the users who reported prices on one purchase, taking the purchase id from the intent, in
 * a paged pull-to-refresh list. Users are fetched in pages, using the id of the last loaded user
 * as the cursor and -1 for a fresh load. Tapping a user opens ReportedListOfUserActivity with that
 * user and the same purchase id.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import adapter.ReportUserAdapter;
import api.RequestHelper;
import com.weltario.miaomubao.utils.BaseActivity;
import net.QueryParams;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.ReportUser;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportedPriceUsersActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
    public static final String PID_KEY = "STRING_PID";
    /**
     * One header row sits before the users, so list position 1 maps to users.get(0).
     */
    private final int headerCount = 1;
    List users = new ArrayList();
    XListView listView;
    ReportUserAdapter userAdapter;
    private RequestHelper requestHelper = RequestHelper.getInstance();
    private String pid;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reported_price_users);
        setTitle("报价人");

        pid = getIntent().getStringExtra(PID_KEY);

        listView = (XListView) findViewById(R.id.xlv_reported_user);
        userAdapter = new ReportUserAdapter(mContext, users);
        listView.setAdapter(userAdapter);
        XListUtils.defaultSet(listView, ReportedPriceUsersActivity.this);
        listView.setOnItemClickListener(this);

        // The list is loaded once at creation, not on every resume.
        loadUsers(-1);
    }

    private void loadUsers(int lastUserId) {
        // A negative cursor clears the shared list and refreshes the adapter before the new first
        // page is requested.
        if (lastUserId < 0) {
            users.clear();
            userAdapter.notifyDataSetChanged();
        }
        String url = requestHelper.getUrl("/purchase/project/quote/users");
        QueryParams requestParams = requestHelper.quoteUsersParams(pid, lastUserId);
        httpClient.get(mContext, url, requestParams, new ReportedUsersCallback(this));
    }

    @Override
    public void onRefresh() {
        XListUtils.onReload(listView);
        loadUsers(-1);
    }

    @Override
    public void onLoadMore() {
        // Paging continues from the last user's id. An empty list has no cursor, so the footer is
        // just stopped.
        if (users.size() > 0) {
            loadUsers(((ReportUser) users.get(users.size() - 1)).getId());
        } else {
            XListUtils.stopXListView(listView);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= headerCount) {
            // The tapped ReportUser is passed as a Serializable under the key the next screen
            // reads back, together with the purchase id.
            startActivity(new Intent(mContext, ReportedListOfUserActivity.class)
                    .putExtra(ReportedListOfUserActivity.REPORT_USER_INFO_KEY, (Serializable) users.get(position - headerCount))
                    .putExtra(ReportedListOfUserActivity.PID_KEY, pid)
            );
        }
    }
}
