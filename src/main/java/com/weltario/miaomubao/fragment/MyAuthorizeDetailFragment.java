/*
 * Shows the detail of one of the user's cultivation entrusts and lets the user pay for it or
 * cancel it. Each load is a two-step chain. First, fetchPays posts to /entrust/pays and records
 * the score and pay time of the type 300 payment. Then fetchAuthorize posts to
 * /user/create/entrust, builds an Authorize and hands it to showAuthorize, so the score is already
 * set when the amounts are drawn. The sid set in setArguments keys every request. Paying opens
 * PayForActivity with the cash share computed in showAuthorize, and a matching result reloads the
 * page; a successful cancel closes the host activity.
 */
package com.weltario.miaomubao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weltario.view.NoScrollGridView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.PayForActivity;
import com.weltario.miaomubao.adapter.SendRangeAdapter;
import com.weltario.miaomubao.adapter.SimpleImageAdapter;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAuthorizeDetailFragment extends BaseFragment {

    /**
     * Serves both as the request code for PayForActivity and as the result code set on the host
     * activity after a payment or a cancel.
     */
    private final int resultCode = 1030;

    private SimpleImageAdapter<Media_> mediaAdapter;
    private SendRangeAdapter sendRangeAdapter;

    //我的栽培委托单详情
    private TextView plantNameView, plantStateView, plantAddressView, costView;
    private TextView plantCountView, plantPriceView, plantChestView, plantGroundView, plantCrownView,
            plantHeightView, plantRemarkView, plantCommissionView;
    private TextView costScoreView, costCashView, payDateView, reviewView, tmpView;
    private NoScrollGridView mediaGrid, sendRangeGrid;
    private LinearLayout paidLayout, bottomLayout;
    private TextView detailAuthorize;
    private Button submitButton;
    private SwipeRefreshLayout refreshLayout;
    private View reviewLayout;
    /**
     * Amount still to pay, in cents, derived in showAuthorize as the entrust amount minus score;
     * it stays 0 until an entrust has been shown, and it is what the pay button forwards.
     */
    private int cashCents = 0;
    /**
     * Pay time of the type 300 payment, filled by fetchPays and shown through
     * ToastUtils.formatDate.
     */
    private String payDate;

    private Authorize authorize = null;
    /**
     * Entrust id taken from setArguments; while it is empty, fetchPays sends nothing and the page
     * never loads.
     */
    private String sid = "";
    /**
     * Score part of the payment, subtracted straight from the cent amount in showAuthorize; it
     * keeps its last value when a reload finds no type 300 payment.
     */
    private int score = 0;
    private boolean loading = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_authorize_detail;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        mediaGrid = (NoScrollGridView) findViewById(R.id.ngv_media);
        sendRangeGrid = (NoScrollGridView) findViewById(R.id.ngv_send_range);
        plantNameView = (TextView) findViewById(R.id.tv_plant_name);
        plantStateView = (TextView) findViewById(R.id.tv_plant_state);
        plantAddressView = (TextView) findViewById(R.id.tv_plant_address);
        costView = (TextView) findViewById(R.id.tv_cost);
        reviewLayout = findViewById(R.id.ll_review);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        reviewView = (TextView) findViewById(R.id.tv_review);
        plantCountView = (TextView) findViewById(R.id.tv_plant_count);
        plantPriceView = (TextView) findViewById(R.id.tv_plant_price);
        plantChestView = (TextView) findViewById(R.id.tv_plant_chest);
        plantGroundView = (TextView) findViewById(R.id.tv_plant_ground);
        plantCrownView = (TextView) findViewById(R.id.tv_plant_crown);
        plantHeightView = (TextView) findViewById(R.id.tv_plant_height);
        plantRemarkView = (TextView) findViewById(R.id.tv_plant_remark);

        plantCommissionView = (TextView) findViewById(R.id.tv_plant_commission);
        costScoreView = (TextView) findViewById(R.id.tv_cost_score);
        costCashView = (TextView) findViewById(R.id.tv_cost_cash);
        payDateView = (TextView) findViewById(R.id.tv_pay_date);
        tmpView = (TextView) findViewById(R.id.tv_tmp_f);

        detailAuthorize = (TextView) findViewById(R.id.tv_cancel_authorize);

        paidLayout = (LinearLayout) findViewById(R.id.ll_paid);
        submitButton = (Button) findViewById(R.id.btn_submit);

        mediaAdapter = new SimpleImageAdapter<>(activity);
        sendRangeAdapter = new SendRangeAdapter(activity);
        // A freshly built SendRangeAdapter may already hold an entry; the first one is removed
        // before any entrust regions are loaded.
        if (sendRangeAdapter.getCount() > 0) {
            sendRangeAdapter.removeAt(0);
        }
    }

    @Override
    protected void initData() {
        mediaGrid.setAdapter(mediaAdapter);
        sendRangeGrid.setAdapter(sendRangeAdapter);

        // Starts the pays-then-entrust chain; nothing is shown until both requests have come back.
        fetchPays();
    }

    @Override
    protected void initListener() {
        submitButton.setOnClickListener(this);
        detailAuthorize.setOnClickListener(this);
        mediaGrid.setOnItemClickListener(mediaAdapter);

        // Pull-to-refresh reruns the whole chain; the spinner is stopped by either callback of
        // fetchAuthorize or by a failed fetchPays.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchPays();
            }
        });
    }

    /**
     * Copies the current authorize into the views and does nothing while it is null. It has to run
     * after fetchPays has set score and payDate, because the paid and cash amounts are derived
     * from them here.
     */
    private void showAuthorize() {
        if (authorize != null) {
            plantNameView.setText(authorize.getPlant_name());
            String plantState = "";
            int state = authorize.getPlant_state();
            // Plant state is a 1-based index into AppConstants.plantTypes: state 2 shows
            // plantTypes[1], while 0, negatives or values past the array's end leave the label
            // empty.
            if (state > 0 && state <= AppConstants.plantTypes.length) {
                plantState = AppConstants.plantTypes[state - 1];
            }
            plantStateView.setText(plantState);
            // Province and city are joined with no separator, and each is skipped when empty.
            StringBuilder address = new StringBuilder();
            if (!TextUtils.isEmpty(authorize.getProvince())) {
                address.append(authorize.getProvince());
            }
            if (!TextUtils.isEmpty(authorize.getCity())) {
                address.append(authorize.getCity());
            }
            plantAddressView.setText(address);
            String unitName = authorize.getUnit();
            plantCountView.setText(authorize.getQuantity() + unitName);
            // Price is in cents: 2550 becomes 25.5 before priceFormat and is shown per unit.
            plantPriceView.setText(AppConstants.priceFormat.format(authorize.getPrice() / 100F) + "元/" + unitName);
            double crown_range = authorize.getCrown_range();
            double chest_diameter = authorize.getChest_diameter();
            double height = authorize.getHeight();
            double ground_diameter = authorize.getGround_diameter();

            // Sizes are stored at ten times the centimetre figure, so 255 becomes 25.5 before
            // integerFormat. A size of zero or less leaves its view's text as it was.
            if (chest_diameter > 0) {
                plantChestView.setText(AppConstants.integerFormat.format(chest_diameter / 10) + "厘米");
            }
            if (ground_diameter > 0) {
                plantGroundView.setText(AppConstants.integerFormat.format(ground_diameter / 10) + "厘米");
            }
            if (height > 0) {
                plantHeightView.setText(AppConstants.integerFormat.format(height / 10) + "厘米");
            }
            if (crown_range > 0) {
                plantCrownView.setText(AppConstants.integerFormat.format(crown_range / 10) + "厘米");
            }
            plantRemarkView.setText(authorize.getRemark());
            plantCommissionView.setText(authorize.getCommission() + "%");
            mediaAdapter.replaceItems(authorize.getMediaList());
            mediaAdapter.notifyDataSetChanged();

            sendRangeAdapter.replaceItems(authorize.getRegionalList());
            sendRangeAdapter.notifyDataSetChanged();
            costScoreView.setText(score + "");
            payDateView.setText(ToastUtils.formatDate(payDate));
            costView.setText(AppConstants.priceFormat.format(authorize.getAmount() / 100F) + "元");

            // The cash share is the total minus the score, both taken as cents: an amount of 12345
            // with a score of 345 gives 12000, which is formatted from 120.0.
            cashCents = authorize.getAmount() - score;
            costCashView.setText(AppConstants.priceFormat.format(cashCents / 100F) + "元");

            String review = authorize.getReview();
            int eventState = authorize.getState();
            // The review text shows only for states 304, 500 and 505, and only when it is
            // non-empty. State 50 instead shows a gray cancelled banner with the finished icon,
            // whatever the review says. Any other state hides the banner.
            if (!TextUtils.isEmpty(review) && (eventState == 304 || eventState == 500 || eventState == 505)) {
                reviewLayout.setVisibility(View.VISIBLE);
                reviewView.setText(review);

            } else if (eventState == 50) {
                reviewLayout.setBackgroundResource(R.color.text_color_gray);
                reviewLayout.setVisibility(View.VISIBLE);
                reviewView.setText("委托已取消");
                ((ImageView) findViewById(R.id.iv_review)).setImageResource(R.drawable.icon_state_finished);
            } else {
                reviewLayout.setVisibility(View.GONE);
            }

            // States 100 and 150 show the pay button and the payable label; every other state
            // shows the paid block with the score, cash and pay date instead.
            if (eventState == 100 || eventState == 150) {
                //待支付
                paidLayout.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                tmpView.setText("应付金额");
            } else {
                paidLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.GONE);
                tmpView.setText("付款金额");
            }
        }
    }

    /**
     * 取消委托
     */
    private void cancelAuthorize() {
        // Sends a PUT with the sid. Only a reply whose message is exactly "OK" counts as
        // cancelled, which sets resultCode on the host activity and finishes it. Any other reply
        // shows a failure toast, and a transport failure does nothing.
        String url = ApiRequestParams.apiUrl("/entrust/cancel");
        HttpRequest.RequestParams params = ApiRequestParams.sidValueParams(sid);
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject json = JsonUtils.parseJSONObject(content);
                if ("OK".equals(JsonUtils.getString(json, "message"))) {
                    ToastUtils.showToast(activity, "取消成功");
                    getActivity().setResult(resultCode);
                    getActivity().finish();
                } else {
                    ToastUtils.showToast(activity, "取消失败");
                }

            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    /**
     * Second step of a load: posts the sid, builds an Authorize from the "entrust" object of the
     * reply and redraws. The spinner stops on success and on failure.
     */
    private void fetchAuthorize() {
        String url = ApiRequestParams.apiUrl("/user/create/entrust");
        HttpRequest.RequestParams requestParams = ApiRequestParams.sidParams(sid);
        presenter.post(activity, url, requestParams, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject json = JsonUtils.parseJSONObject(content);
                JSONObject value = JsonUtils.getJSONObject(json, "entrust");
                authorize = new Authorize(value, "");
                showAuthorize();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, String content) {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * First step of a load; fetchAuthorize runs whether or not pay records exist, but not if this
     * request fails, in which case the spinner stops and a message is shown.
     */
    private void fetchPays() {
        if (!sid.equals("")) {
            String url = ApiRequestParams.apiUrl("/entrust/pays");
            HttpRequest.RequestParams params = ApiRequestParams.sidParams(sid);
            presenter.post(activity, url, params, new EmptyCallback() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    JSONObject json = JsonUtils.parseJSONObject(content);
                    JSONArray array = JsonUtils.getJSONArray(json, "pays");
                    if (!JsonUtils.isEmpty(array)) {
                        JSONObject itemData;
                        // Every pay record is scanned; if several have type 300, the last one
                        // decides score and payDate.
                        for (int i = 0; i < array.length(); i++) {
                            itemData = JsonUtils.getJSONObjectAt(array, i);
                            int payType = JsonUtils.getInteger(itemData, "paytype");
                            // pay type 300 holds the score part of the payment
                            if (payType == 300) {
                                score = JsonUtils.getInteger(itemData, "score");
                                payDate = JsonUtils.getString(itemData, "pay_time");
                            }
                        }
                        fetchAuthorize();
                    } else {
                        fetchAuthorize();
                    }
                }

                @Override
                public void onFailure(int statusCode, String content) {
                    refreshLayout.setRefreshing(false);
                    ToastUtils.showToast(activity, "加载失败");
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from PayForActivity (request 1030) with result 1029 counts. In that case
        // the host activity also gets resultCode, and the page reloads to show the paid state.
        if (requestCode == this.resultCode && resultCode == 1029) {
            getActivity().setResult(this.resultCode);
            fetchPays();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel_authorize:
                cancelAuthorize();
                break;
            case R.id.btn_submit:
                // Passes the cash share in cents under this key and the sid as the pay number,
                // then waits for a result under resultCode.
                Intent intent = new Intent(activity, PayForActivity.class);
                intent.putExtra("FLOAT_PAY_PRICE_IN_CENTS", cashCents);
                intent.putExtra("STRING_PAY_NO", sid);
                startActivityForResult(intent, this.resultCode);
                break;
            default:
                // Any other click goes to BaseFragment's handling.
                super.onClick(v);
        }
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        // A full Authorize under AUTHORIZE_INFO takes priority; otherwise the sid is read from
        // AUTHORIZE_SID. Only the sid is kept, and the entrust itself is fetched again.
        Authorize authorize = (Authorize) args.getSerializable("AUTHORIZE_INFO");
        if (authorize != null) {
            sid = authorize.getSid();
        } else {
            sid = args.getString("AUTHORIZE_SID");
        }
    }

}
