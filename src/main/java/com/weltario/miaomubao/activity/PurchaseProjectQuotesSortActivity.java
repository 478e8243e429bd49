/*
 * Presents a picker list, slid in from the bottom, whose content depends on the INTENT_INT_TYPE
 * extra: the users who quoted on a project, the project's purchases, or a fixed set of sort
 * orders. initBasic reads the extras and sets up the title bar, initListener picks the adapter and
 * loads the list, and initData wires the clicks. A choice goes back to the caller as RESULT_OK,
 * with a RESULT value and a RESULT_TITLE label written into the launching intent. The all entry
 * returns a null RESULT, and the cancel button sets no result.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.weltario.components.NoScrollListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.MyPurchaseAdapter;
import com.weltario.miaomubao.adapter.PurchaseQuoteUserAdapter;
import com.weltario.miaomubao.adapter.SimpleStringAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.beans.ReportUser;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 采购的报价排序
 */

public class PurchaseProjectQuotesSortActivity extends BaseActivity implements TitleClickListener, AdapterView.OnItemClickListener {

    private NoScrollListView menuList;
    private TextView sortAllView;
    private View sortAllLine;
    /**
     * Raw list shared with whichever adapter initListener creates. It holds ReportUser, Purchase
     * or String items depending on sortType, and onItemClick casts by that same type.
     */
    private List items;
    private AbsAdapter adapter;
    private int sortType;
    private String projectId;
    private String title;

    /**
     * These defaults apply when extras are missing. Type 0 matches no branch in initListener, so
     * the list stays empty, and the title stays 筛选.
     */
    public PurchaseProjectQuotesSortActivity() {
        items = new ArrayList();
        sortType = 0;
        title = "筛选";
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        DuTitleNormal duTitleNormal = DuTitleNormal.create(this, this).setLeftText("取消");
        sortAllView = (TextView) findViewById(R.id.tv_sort_all);
        sortAllLine = findViewById(R.id.v_sort_all_line);
        menuList = (NoScrollListView) findViewById(R.id.nslv_sort_menus);
        Intent intent = getIntent();
        // INTENT_STRING_PID may be null, in which case both network loaders return without
        // requesting anything.
        sortType = intent.getIntExtra("INTENT_INT_TYPE", sortType);
        projectId = intent.getStringExtra("INTENT_STRING_PID");
        String str = intent.getStringExtra("INTENT_STRING_TITLE");
        if (!TextUtils.isEmpty(str)) {
            title = str;
        }
        duTitleNormal.setTitleText(title);
    }

    @Override
    protected void initListener() {
        // 1: 报价人列表，2: 采购项目列表，3: 排序菜单
        if (sortType == 1) {
            adapter = new PurchaseQuoteUserAdapter(items);
            menuList.setAdapter(adapter);
            loadQuoteUsers(-1);
        } else if (sortType == 2) {
            adapter = new MyPurchaseAdapter(activity, items, true);
            menuList.setAdapter(adapter);
            // For purchases the all entry stays visible but its divider is hidden. For sort menus
            // both are hidden, which is why onClick has no case 3.
            sortAllLine.setVisibility(View.GONE);
            loadPurchases();
        } else if (sortType == 3) {
            sortAllView.setVisibility(View.GONE);
            sortAllLine.setVisibility(View.GONE);
            adapter = new SimpleStringAdapter(items);
            menuList.setAdapter(adapter);
            loadSortMenus();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this exit animation replaces the default one, mirroring the
        // entry animation set in onCreate.
        overridePendingTransition(R.anim.push_pic_top_in, R.anim.push_pic_top_out);
    }

    @Override
    protected void initData() {
        // Listeners are attached here rather than in initListener, which only sets up and loads
        // the list.
        sortAllView.setOnClickListener(this);
        menuList.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        overridePendingTransition(R.anim.push_pic_bottom_in, R.anim.push_pic_bottom_out);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_purchase_project_quotes_sort;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_sort_all) {
            // Results go back in the intent that launched this screen, so its original extras are
            // returned alongside RESULT.
            Intent intent = getIntent();
            switch (sortType) {
                case 1:
                    // Types 1 and 2 answer the all entry identically, with a null RESULT and
                    // RESULT_OK.
                    intent.putExtra("RESULT", (String) null);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case 2:
                    intent.putExtra("RESULT", (String) null);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    }

    /**
     * 标题栏的按钮点击事件
     */
    @Override
    public void onDuTitleClicked(View v) {
        // Leaving through the left 取消 button sets no result, so the caller receives
        // RESULT_CANCELED.
        if (v.getId() == R.id.actionbar_fl_left) {
            finish();
        }
    }

    /**
     * 加载报价人列表
     */
    private void loadQuoteUsers(int id) {
        if (projectId == null) {
            return;
        }
        // A zero or negative id starts a fresh list, clearing old items at once so the list
        // empties before the response arrives. A positive id keeps the existing items and appends
        // the new users. initListener passes -1.
        if (id <= 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        HttpRequest.RequestParams params = ApiRequestParams.pidIdOptionalParams(projectId, id);
        String url = ApiRequestParams.apiUrl("/purchase/project/quote/users");

        // Items are added and the adapter refreshed inside the callback. A failed request leaves
        // the list as it was.
        presenter.get(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                JSONObject json = JsonUtils.parseObject(responseString);
                JSONArray values = JsonUtils.getArray(json, "users");
                int length = JsonUtils.getArrayLength(values);
                for (int i = 0; i < length; i++) {
                    ReportUser user = new ReportUser(JsonUtils.getObject(values, i));
                    items.add(user);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {

            }
        });
    }

    /**
     * Unlike loadQuoteUsers, this never clears the list, so each call appends to what is already
     * shown.
     */
    private void loadPurchases() {
        if (projectId == null) {
            return;
        }
        String url = ApiRequestParams.apiUrl("/purchase/project/purchases");
        HttpRequest.RequestParams params = ApiRequestParams.pidOrderParams(projectId, -1);
        presenter.get(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                JSONObject json = JsonUtils.parseObject(responseString);
                JSONArray values = JsonUtils.getArray(json, "purchases");
                // One response-level time value is stamped onto every purchase in the array; for
                // example, three purchases all get the same time.
                String time = JsonUtils.getString(json, "time");
                int length = JsonUtils.getArrayLength(values);
                for (int i = 0; i < length; i++) {
                    Purchase purchase = new Purchase(JsonUtils.getObject(values, i));
                    purchase.setTime(time);
                    items.add(purchase);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
            }
        });
    }

    /**
     * The order of these four labels is the position mapping that case 3 of onItemClick relies on.
     */
    private void loadSortMenus() {
        items.add("时间排序");
        items.add("价格从高到低");
        items.add("价格从低到高");
        items.add("报价人排序");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = getIntent();
        switch (sortType) {
            case 1:
                // A bad cast or a missing user falls back to a null RESULT but still returns
                // RESULT_OK, which the caller sees the same as the all choice.
                try {
                    ReportUser user = (ReportUser) items.get(position);
                    intent.putExtra("RESULT", user.getUser().getUserid());
                    intent.putExtra("RESULT_TITLE", user.getUser().displayNickName());
                } catch (Exception e) {
                    e.printStackTrace();
                    intent.putExtra("RESULT", (String) null);
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            case 2:
                try {
                    Purchase purchase = (Purchase) items.get(position);
                    intent.putExtra("RESULT", purchase.getSid());
                    intent.putExtra("RESULT_TITLE", purchase.getPlant_name());
                } catch (Exception e) {
                    e.printStackTrace();
                    intent.putExtra("RESULT", (String) null);
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            case 3:
                // RESULT mixes types here. Positions 0 and 3 return field names as strings, while
                // positions 1 and 2 return the ints 1 and 0 for high-to-low and low-to-high price,
                // so the caller must read the extra with the matching type.
                switch (position) {
                    case 0:
                        intent.putExtra("RESULT", "create_time");
                        intent.putExtra("RESULT_TITLE", "时间排序");
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case 1:
                        intent.putExtra("RESULT", 1);
                        intent.putExtra("RESULT_TITLE", "价格从高到低");
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case 2:
                        intent.putExtra("RESULT", 0);
                        intent.putExtra("RESULT_TITLE", "价格从低到高");
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case 3:
                        intent.putExtra("RESULT", "create_userid");
                        intent.putExtra("RESULT_TITLE", "报价人排序");
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }
                break;
        }
    }
}
