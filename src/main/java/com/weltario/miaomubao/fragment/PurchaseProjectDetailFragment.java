/*
 * Shows one purchase project with a header for its name, address and closing time, a list of its
 * purchases, and a footer with payment, invoice and quote terms plus an optional media grid. The
 * project arrives as the PURCHASE_PROJECT_INFO argument. initData then requests the full project,
 * which fills the header and footer through bindProject, and requests the first page of purchases.
 * Later purchase pages use the last loaded purchase's id as the cursor, while a non-positive id
 * clears the list and starts over.
 */
package com.weltario.miaomubao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.view.NoScrollGridView;
import com.weltario.components.xlist.XListView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.PurchasePlantDetailActivity;
import com.weltario.miaomubao.adapter.MyPurchaseAdapter;
import com.weltario.miaomubao.adapter.SimpleImageAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.PProject;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 采购需求详情
 */
public class PurchaseProjectDetailFragment extends BaseFragment implements
    XListView.IXListViewListener, AdapterView.OnItemClickListener {
    //Header
    private TextView projectNameView, addressView, timeView;

    //footer
    private TextView payWayView, invoiceView, quoteView;
    private TextView pluginsView;

    private LinearLayout pluginsLayout;
    private NoScrollGridView mediaGrid;

    //采购列表
    private XListView purchaseList;
    private MyPurchaseAdapter purchaseAdapter;

    //传送过来
    private PProject project;

    /**
     * Rows before the first purchase; position 2 maps to purchases index 0.
     */
    private final int headerCount = 2;
    /**
     * Backing list of purchaseAdapter; loadPurchases clears it for a fresh load and appends to it
     * for later pages.
     */
    private List<Purchase> purchases = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_project_detail;
    }


    /**
     * Needs purchaseList already found, since the inflated header and footer are attached to it;
     * it runs in initBasic, before initData sets the adapter.
     */
    private void bindHeaderFooter() {
        //Header部分
        View headerView = getLayoutInflater().inflate(
            R.layout.header_my_purchase_detail, null);
        projectNameView = (TextView) headerView
            .findViewById(R.id.tv_project_name); //采购项目名称
        addressView = (TextView) headerView.findViewById(R.id.tv_address); //地点
        timeView = (TextView) headerView
            .findViewById(R.id.tv_project_time); //时间和截至日
        purchaseList.addHeaderView(headerView);

        //Footer
        View footerView = getLayoutInflater().inflate(
            R.layout.footer_my_purchase_detail, null);
        payWayView = (TextView) footerView
            .findViewById(R.id.tv_pay_way); //付款方式
        invoiceView = (TextView) footerView
            .findViewById(R.id.tv_invoice_require); //发票要求
        quoteView = (TextView) footerView
            .findViewById(R.id.tv_quote_require); //报价要求

        pluginsView = (TextView) footerView
            .findViewById(R.id.tv_plugins); //需求标题（视频和相关图片）
        pluginsLayout = (LinearLayout) footerView
            .findViewById(R.id.ll_plugins);

        mediaGrid = (NoScrollGridView) footerView
            .findViewById(R.id.ngv_media); //九宫格图片消息
        purchaseList.addFooterView(footerView);
    }


    /**
     * 加载采购
     */
    private void loadPurchases(int lastId) {
        // A non-positive id marks a fresh load, so the shown list is emptied before the request is
        // sent and stays empty if the request fails.
        if (lastId <= 0) {
            purchases.clear();
            purchaseAdapter.notifyDataSetChanged();
        }
        String apiUrl = ApiRequestParams.apiUrl("/purchase/project/purchases");
        HttpRequest.RequestParams params = ApiRequestParams.pidIdParams(project.getPid(), lastId);
        presenter.post(activity, apiUrl, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String content) {
                XListUtils.loadFailed(purchaseList);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject root = JsonUtils.parseObject(content);
                JSONArray jsonArray = JsonUtils.getArray(root,
                    "purchases");
                // Every purchase in this response gets the response's single time value.
                String time = JsonUtils.getString(root, "time");

                if (!JsonUtils.isEmpty(jsonArray)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Purchase purchase = new Purchase(JsonUtils
                            .getObjectAt(jsonArray, i));
                        purchase.setTime(time);
                        purchases.add(purchase);
                    }
                    purchaseAdapter.notifyDataSetChanged();
                    // stopLoad gets the number of new rows, or 0 when the array is empty or
                    // missing.
                    XListUtils.stopLoad(purchaseList, jsonArray.length());
                } else {
                    XListUtils.stopLoad(purchaseList, 0);
                }
            }
        });
    }

    /**
     * 加载采购项目
     */
    private void loadProject() {
        // Without a project from the arguments nothing is requested, and the header and footer are
        // not filled.
        if (project != null) {
            String api = ApiRequestParams.apiUrl("/purchase/project");
            HttpRequest.RequestParams params = ApiRequestParams.pidOnlyParams(project.getPid());
            LogUtils.debug("---------    " + api + "?" + params);
            presenter.post(activity, api,
                params, new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        JSONObject root = JsonUtils.parseObject(content);
                        String time = JsonUtils.getString(root, "time");
                        // The project is updated in place from the server's copy and time, then
                        // redrawn.
                        project.update(
                            JsonUtils.getObject(root,
                                "purchase_project"),
                            time);
                        bindProject();
                    }

                    @Override
                    public void onFailure(int statusCode, String content) {

                    }
                });
        }
    }

    /**
     * 填充项目信息
     */
    private void bindProject() {
        if (project != null) {
            projectNameView.setText(project.getProject()); //采购
            // Joins only the non-empty parts with no separator, so province "A" and district "C"
            // with no city give "AC".
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(project.getProvince())) {
                builder.append(project.getProvince());
            }
            if (!TextUtils.isEmpty(project.getCity())) {
                builder.append(project.getCity());
            }
            if (!TextUtils.isEmpty(project.getDistrict())) {
                builder.append(project.getDistrict());
            }
            addressView.setText(builder);
            timeView.setText(ToastUtils.formatTime(project.getClose_time()));

            List<Media_> medias = Media_.parseJsonArray(project.getMedia()); //图片

            // The media title and layout show only when the media list has items; the grid adapter
            // also handles taps on its images.
            if (medias.size() > 0) { // 九宫格图片消息
                pluginsView.setVisibility(View.VISIBLE);
                pluginsLayout.setVisibility(View.VISIBLE);
                SimpleImageAdapter msgMediaAdapter = new SimpleImageAdapter<Media_>(
                    activity, medias);
                mediaGrid.setAdapter(msgMediaAdapter);
                mediaGrid.setOnItemClickListener(msgMediaAdapter);
            } else {
                pluginsView.setVisibility(View.GONE);
                pluginsLayout.setVisibility(View.GONE);
            }

            invoiceView.setText(project.getInvoiceTypeText()); //发票
            payWayView.setText(project.getPaymentText()); // 付款方式
            quoteView.setText(project.getPriceTermsText());//报价条件
        }
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        purchaseList = (XListView) findViewById(R.id.xlv_project_list);
        bindHeaderFooter();
        purchaseAdapter = new MyPurchaseAdapter(activity, purchases, false);
    }

    @Override
    protected void initData() {
        purchaseList.setAdapter(purchaseAdapter);
        loadProject(); //加载项目 (采购需求)
        loadPurchases(-1); //加载采购 (报价)
    }

    @Override
    protected void initListener() {
        purchaseList.setOnItemClickListener(this);
        XListUtils.setup(purchaseList, this);
    }

    @Override
    public void onLoadMore() {
        if (purchases.size() > 0) {
            // The last shown purchase's id is the cursor for the next page; an empty list has no
            // cursor, so no request is sent.
            loadPurchases(purchases.get(purchases.size() - 1).getId());
        } else {
            XListUtils.noMoreData(purchaseList);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Purchase purchase = purchaseAdapter.getItem(position - headerCount);
        if (purchase != null) {
            startActivity(new Intent(activity, PurchasePlantDetailActivity.class)
                .putExtra("PURCHASE_INFO", purchase));
        }
    }


    @Override
    public void onRefresh() {
        // Resets the list's loading state, then reloads purchases from scratch.
        XListUtils.onReload(purchaseList);
        loadPurchases(-1);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Null arguments leave project unset.
        if (args != null) {
            project = (PProject) args.getSerializable("PURCHASE_PROJECT_INFO");
        }
    }
}
