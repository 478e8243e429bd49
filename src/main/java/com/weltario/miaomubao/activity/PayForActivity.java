/*
 * Pays for an order identified by a pay number, using Alipay or WeChat Pay. initBasic reads the
 * pay number, order type and price in cents from the intent and registers a broadcast receiver for
 * WeChat results; initData wires the three payment rows and the pay button. Pressing pay asks the
 * gateway to create an order and keeps its out_trade_no. Depending on payWay, the reply goes
 * either to an AsyncTask running the Alipay SDK or to WeChatHelper. Alipay reports its result in
 * onPostExecute and WeChat reports through the receiver; on success both call queryPayResult,
 * which confirms with the gateway, sets result 1029, posts PAY_SUCCEED on EventBus and closes the
 * screen.
 */
package com.weltario.miaomubao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.WeChatHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PayForActivity extends BaseActivity {
    private String payNo;
    /**
     * Held in cents: shown divided by 100 and sent to the gateway truncated to int.
     */
    private double priceInCents;
    private TextView orderNoView, totalPriceView, payNameView;

    /**
     * Parallel to payWayIconIds. A row's index becomes payWay, and requestOrder only starts a
     * payment for 1 (Alipay) and 2 (WeChat).
     */
    private final int payWayLayoutIds[] = {R.id.ll_pay_way_1, R.id.ll_pay_way_2, R.id.ll_pay_way_3};
    private final int payWayIconIds[] = {R.id.iv_pay_way_1, R.id.iv_pay_way_2, R.id.iv_pay_way_3};
    private String selectedPayWay;
    /**
     * Taken from the order reply in requestOrder and sent back in queryPayResult, so verification
     * needs an order request first.
     */
    private String outTradeNo;
    private WXPayBroadCastReceiver wxPayReceiver;
    private int payType = 0;//0 委托，1 活动
    private int payWay = 2;//默认为微信支付
    private XUser currentUser = new XUser();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay_for;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("");
        Intent mIntent = getIntent();
        payNo = mIntent.getStringExtra("STRING_PAY_NO");
        payType = mIntent.getIntExtra("PAY_TYPE_INT_ENTRUST0_EVENT1", payType);
        // The price extra may have been put as a double, an int or a float. A getter that finds
        // another type returns the default 0, so each type is tried in turn. For example, an int
        // 1500 gives 0 from getDoubleExtra and 1500 from getIntExtra. A real price of 0 passes
        // through all three and stays 0.
        priceInCents = mIntent.getDoubleExtra("FLOAT_PAY_PRICE_IN_CENTS", 0);
        if (priceInCents == 0)
            priceInCents = mIntent.getIntExtra("FLOAT_PAY_PRICE_IN_CENTS", 0);
        if (priceInCents == 0)
            priceInCents = mIntent.getFloatExtra("FLOAT_PAY_PRICE_IN_CENTS", 0);
        LogUtils.debug("-------------   " + payNo + "   " + priceInCents);
        orderNoView = findViewById(R.id.tv_pay_no);
        payNameView = findViewById(R.id.tv_pay_no_name);
        payNameView.setText(payType == 1 ? "" : "");
        totalPriceView = findViewById(R.id.tv_pay_price_all);
        //注册广播
        wxPayReceiver = new WXPayBroadCastReceiver();
        // The action must match the one the WeChat result sender broadcasts, or onReceive never
        // runs.
        IntentFilter filter = new IntentFilter("com.weltario.miaomubao.activity$WXPayBroadCastReceiver");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(wxPayReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(wxPayReceiver, filter);

        SharedPrefsUtil.loadObject(activity, currentUser);
    }

    @Override
    protected void initListener() {
        orderNoView.setText(payNo);
        // For example, 1500 cents is formatted as 15 by priceFormat.
        totalPriceView.setText(AppConstants.priceFormat.format(priceInCents / 100) + "");
    }

    @Override
    protected void initData() {
        for (int id : payWayLayoutIds) {
            findViewById(id).setOnClickListener(payWayClickListener);
        }
        findViewById(R.id.btn_pay_now).setOnClickListener(this);
    }

    //支付方式点击事件
    private View.OnClickListener payWayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Each row's icon is refreshed: the tapped row becomes selected and all the others are
            // cleared.
            for (int i = 0; i < payWayLayoutIds.length; i++) {
                updatePayWayView(i, payWayLayoutIds[i] == id);
            }
        }
    };

    // 生成订单并支付
    private void requestOrder() {
        String payObject = "";
        String payObjectDetail = "";
        if (payType == 1) {
            payObject = "";
            payObjectDetail = "";
        } else {
            payObject = "";
            payObjectDetail = "";
        }
        presenter.request(activity,
                ApiRequestParams.apiUrl("/PaymentGateway/order"),
                ApiRequestParams.pay(payObject, payWay, payNo, (int) priceInCents, payObjectDetail, "", currentUser.getUserid()),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        JSONObject jsonObject = JsonUtils.toJSONObject(response);
                        // Read before the code check, so outTradeNo is overwritten even by a
                        // failed reply.
                        outTradeNo = JsonUtils.getString(JsonUtils.getJSONObject(jsonObject, "data"), "out_trade_no");
                        if (JsonUtils.getString(jsonObject, "code").equals("200")) {
                            if (payWay == 1) {//ali支付
                                String aliStr = JsonUtils.getString(JsonUtils.getJSONObject(jsonObject, "data"), "order_str");
                                // The Alipay order string is passed to the task, which runs the
                                // blocking SDK call off the main thread.
                                new AliPayTask().execute(aliStr);
                            } else if (payWay == 2) {
                                launchWxPay(response);
                            }
                        } else {
                            String error = JsonUtils.getString(jsonObject, "error");
                            ToastUtils.show(activity, error);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {

                    }
                });
    }

    //微信支付
    private void launchWxPay(String orderResponse) {
        WeChatHelper wxHelper = WeChatHelper.getInstance();
        // The whole order reply is handed to the helper, which builds the WeChat pay request from
        // it.
        wxHelper.sendRequest(wxHelper.buildPayReq(orderResponse));
    }


    private void updatePayWayView(int index, boolean show) {
        // Ignores indices outside the icon array.
        if (index < 0 || index >= payWayIconIds.length) return;
        int iconId = payWayIconIds[index];
        ImageView rightView = findViewById(iconId);
        if (show) {
            payWay = index;//支付方式
            selectedPayWay = null;
            rightView.setImageResource(R.drawable.icon_select_pressed);
        } else {
            rightView.setImageResource(R.drawable.icon_select_normal);
        }
    }

    //进行订单查询
    private void queryPayResult() {
        String payObject = "";
        String payObjectDetail = "";
        if (payType == 1) {
            payObject = "";
            payObjectDetail = "";
        } else {
            payObject = "";
            payObjectDetail = "";
        }
        presenter.request(activity,
                ApiRequestParams.apiUrl("/PaymentGateway/paid"),
                ApiRequestParams.out_trade_pay(outTradeNo, payObject, payWay, payNo, (int) priceInCents, payObjectDetail, "", currentUser.getUserid()),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // An empty reply leaves the screen open with no result set.
                        if (TextUtils.isEmpty(response)) return;
                        setResult(1029);
                        EventBus.getDefault().post(
                                new EventMessage<>("PAY_SUCCEED"));
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        ToastUtils.show(activity, "网络连接出错了，可能需要一段时间才能返回正确的支付结果，请耐心等待，谢谢！");
                        // The screen still closes with 1029 on failure, so the caller cannot tell
                        // a confirmed payment from an unconfirmed one by the code alone.
                        setResult(1029);
                        finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay_now:
                // The toast appears at once, before the order request returns.
                ToastUtils.show(activity, "");
                requestOrder();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private  class AliPayTask extends AsyncTask<String, String, com.weltario.miaomubao.pay.alipay.PayResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ToastUtils.show(activity, "准备支付中……");
        }

        @Override
        protected com.weltario.miaomubao.pay.alipay.PayResult doInBackground(String... params) {
            if (params != null && params.length > 0) {
                PayTask payTask = new PayTask(activity);
                // The SDK's pay call blocks until the user finishes in Alipay, which is why it
                // runs in doInBackground. Its second argument asks the SDK to show a loading view.
                String rawResult = payTask.pay(params[0], true);
                com.weltario.miaomubao.pay.alipay.PayResult result = new com.weltario.miaomubao.pay.alipay.PayResult(rawResult);
                return result;
            }
            return null;
        }

        @Override
        protected void onPostExecute(com.weltario.miaomubao.pay.alipay.PayResult result) {
            super.onPostExecute(result);
            if (result != null) {
                // Logs every result at error level, successes included.
                LogUtils.error("--------alipay error:  " + result.getMessage() + "\n" + result.getResult());
                String status = result.getResultStatus();
                switch (status) {
                    // Only 9000 leads to server verification; the other listed statuses only show
                    // a toast, and unlisted ones do nothing.
                    case "9000":
                        ToastUtils.show(activity, "订单支付成功");
                        queryPayResult();//做订单状态校验
                        break;
                    case "8000":
                        ToastUtils.show(activity, "");
                        break;
                    case "4000":
                        ToastUtils.show(activity, "");
                        break;
                    case "6001":
                        ToastUtils.show(activity,"用户中途取消");
                        break;
                    case "6002":
                        ToastUtils.show(activity, "网络连接出错");
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initBasic; the receiver lives for the whole activity.
        unregisterReceiver(wxPayReceiver);
    }

    public class WXPayBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -5. Only 0 goes on to queryPayResult; codes outside 0 to -5
            // leave message null, so no toast is shown.
            int wxCode = intent.getIntExtra("RESULT_CODE", -5);
            String message = null;
            switch (wxCode) {
                case 0:
                    message = "";
                    queryPayResult();
                    break;
                case -1:
                    message = "";
                    break;
                case -2:
                    message = "";
                    break;
                case -3:
                    message = "";
                    break;
                case -4:
                    message = "";
                    break;
                case -5:
                    message = "";
                    break;
            }
            if (!TextUtils.isEmpty(message))
                ToastUtils.show(activity, message);
        }
    }

}
