/*
 * Seller home screen: a set of tappable entries that each open a seller-side activity, two badge
 * dots driven by the shared UserCountManager counts, and two counters filled from the /user
 * endpoint. The fragment registers itself as a CountListener in initData and removes itself in
 * onDestroy; each onUpdated call shows a dot when its count is above zero. Views and click
 * listeners are set up in onViewCreated, since initBasic and initListener are empty. refreshData
 * fetches the user, saves it to shared preferences and fills the two counters.
 */
package com.weltario.miaomubao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltario.components.DuPointer;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.AddNurseryActivity;
import com.weltario.miaomubao.activity.MarketToolActivity;
import com.weltario.miaomubao.activity.MyAuthorizeActivity;
import com.weltario.miaomubao.activity.MyNurseryActivity;
import com.weltario.miaomubao.activity.MyQuoteActivity;
import com.weltario.miaomubao.activity.MySupplyActivity;
import com.weltario.miaomubao.activity.ReceivedAuthorizeActivity;
import com.weltario.miaomubao.activity.ReceivedPurchaseActivity;
import com.weltario.miaomubao.activity.SendAuthorizeActivity;
import com.weltario.miaomubao.activity.SendSupplyActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.Banner2;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class SellSeedlingsFragment extends BaseFragment implements CountListener {

    /**
     * Badges for received purchases and received authorizations, toggled by onUpdated and hidden
     * on tap.
     */
    private DuPointer receivedPickDot, receiveProtocolDot;
    private RelativeLayout bannerLayout;
    private LinearLayout viewLayout, askViewLayout, receivedPickLayout,
            myQuoteLayout, sendSupplyLayout, mySupplyLayout, markerLayout,
            myNurseryLayout, receiveProtocolLayout, sendTrustLayout,
            myTrustLayout, trustManagerLayout, refreshLayout, recommendLayout;
    private TextView supplyCountText, supplyViewCountText;

    /**
     * Reused across requests: each /user reply updates this object in place before it is saved.
     */
    private XUser user = new XUser();
    //banner
    private final ArrayList<Banner2.KeyEntity> bannerKeys = new ArrayList<>();


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sell_seedlings;

    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
    }

    @Override
    protected void initData() {
        // init(activity) runs before addListener on the shared manager, and this fragment stays
        // registered until onDestroy.
        UserCountManager.getInstance().init(activity).addListener(this);
    }

    @Override
    protected void initListener() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化提醒圆点
        receivedPickDot = (DuPointer) findViewById(R.id.dp_receivedPick);
        receiveProtocolDot = (DuPointer) findViewById(R.id.dp_receiveProtocol);

        // 获取Banner的父布局
        bannerLayout = (RelativeLayout) findViewById(R.id.rl_banner);
        supplyCountText = (TextView) findViewById(R.id.tv_view);
        supplyViewCountText = (TextView) findViewById(R.id.tv_askView);
        viewLayout = (LinearLayout) findViewById(R.id.ll_view);
        askViewLayout = (LinearLayout) findViewById(R.id.ll_askView);
        receivedPickLayout = (LinearLayout) findViewById(R.id.ll_receivedPick);
        myQuoteLayout = (LinearLayout) findViewById(R.id.ll_myQuote);
        sendSupplyLayout = (LinearLayout) findViewById(R.id.ll_sendSupply);
        mySupplyLayout = (LinearLayout) findViewById(R.id.ll_mySupply);
        markerLayout = (LinearLayout) findViewById(R.id.ll_marker);
        myNurseryLayout = (LinearLayout) findViewById(R.id.ll_myNursery);
        receiveProtocolLayout = (LinearLayout) findViewById(R.id.ll_receiveProtocol);
        sendTrustLayout = (LinearLayout) findViewById(R.id.ll_sendTrust);
        myTrustLayout = (LinearLayout) findViewById(R.id.ll_myTrust);
        trustManagerLayout = (LinearLayout) findViewById(R.id.ll_trustMangner);
        refreshLayout = (LinearLayout) findViewById(R.id.ll_refresh);
        recommendLayout = (LinearLayout) findViewById(R.id.ll_recommend);

        // Every entry routes to this fragment's onClick, which switches on the view id.
        viewLayout.setOnClickListener(this);
        askViewLayout.setOnClickListener(this);
        receivedPickLayout.setOnClickListener(this);
        myQuoteLayout.setOnClickListener(this);
        sendSupplyLayout.setOnClickListener(this);
        mySupplyLayout.setOnClickListener(this);
        markerLayout.setOnClickListener(this);
        myNurseryLayout.setOnClickListener(this);
        receiveProtocolLayout.setOnClickListener(this);
        sendTrustLayout.setOnClickListener(this);
        myTrustLayout.setOnClickListener(this);
        trustManagerLayout.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        recommendLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first; ids not matched below get no extra action.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.ll_refresh://自动刷新
                // This entry and the recommend-slot entry open the same MarketToolActivity, told
                // apart only by the title string passed in.
                MarketToolActivity.start(activity, "自动刷新");

                break;
            case R.id.ll_sendTrust://发布委托书
                startActivity(new Intent(activity, SendAuthorizeActivity.class));
                // Only the send-authorization and send-supply entries use these custom transition
                // animations.
                activity.overridePendingTransition(R.anim.activity_int, R.anim.activity_out);
                break;
            case R.id.ll_sendSupply://发布挂牌
                startActivity(new Intent(activity, SendSupplyActivity.class));
                activity.overridePendingTransition(R.anim.activity_int, R.anim.activity_out);
                break;
            case R.id.ll_myTrust://我的委托书
                startActivity(new Intent(activity, MyAuthorizeActivity.class));

                break;
            case R.id.ll_mySupply://我的推送

                startActivity(new Intent(activity, MySupplyActivity.class));


                break;
            case R.id.ll_recommend://推荐位购买

                MarketToolActivity.start(activity, "推荐位购买");

                break;
            case R.id.ll_myNursery://我的苗圃
                startActivity(new Intent(activity, MyNurseryActivity.class));

                break;
            case R.id.ll_marker://标注苗圃
                startActivity(new Intent(activity, AddNurseryActivity.class));

                break;
            case R.id.ll_receivedPick://收到的采购
                // The dot is hidden at once on tap; a later onUpdated shows it again if
                // countKeys[8] is still above zero.
                receivedPickDot.setVisibility(View.INVISIBLE);
                startActivity(new Intent(activity, ReceivedPurchaseActivity.class));
                break;
            case R.id.ll_receiveProtocol://收到的委托书
                // The dot is hidden on tap at once, as for 收到的采购.
                receiveProtocolDot.setVisibility(View.INVISIBLE);
                startActivity(new Intent(activity, ReceivedAuthorizeActivity.class));
                break;
            case R.id.ll_myQuote://我的报价
                startActivity(new Intent(activity, MyQuoteActivity.class));

                break;
        }
    }

    /**
     * 请求网络数据，获取相关信息
     */

    public void refreshData() {
        // 请求网络获取数据

        loadUser();
    }


    @Override
    public void onUpdated() {
        // countKeys[8] drives the received-purchase dot and countKeys[0] the
        // received-authorization dot; INVISIBLE hides a dot but keeps its layout space.
        if (UserCountManager.getInstance().getCount(UserCountManager.countKeys[8]) > 0) {
            receivedPickDot.setVisibility(View.VISIBLE);
        } else {
            receivedPickDot.setVisibility(View.INVISIBLE);
        }
        if (UserCountManager.getInstance().getCount(UserCountManager.countKeys[0]) > 0) {
            receiveProtocolDot.setVisibility(View.VISIBLE);
        } else {
            receiveProtocolDot.setVisibility(View.INVISIBLE);
        }
    }

    private void loadUser() {

        // Requests /user with no params; only the user object in the reply is used.
        presenter.request(activity, ApiRequestParams.apiUrl("/user"), null, new EmptyCallback() {
            @Override
            public void onSuccess(int code, String res) {
                JSONObject json = JsonUtils.parseObject(res);
                // An unparseable reply leaves the user, the saved prefs and both counters
                // unchanged.
                if (json == null) {
                    return;
                }
                JSONObject userObj = JsonUtils.getObject(json, "user");
                user.updateFromJson(userObj);
                // The updated user is persisted before the counters are refreshed.
                SharedPrefsUtil.saveObject(activity, user);
                // Concatenating with a string makes the count text; passing an int to setText
                // would be read as a string resource id.
                supplyCountText.setText("" + user.getSupply_count());
                supplyViewCountText.setText("" + user.getSupply_view_count());
            }

            @Override
            public void onFailure(int code, String error) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the shared manager so it stops calling onUpdated on this destroyed
        // fragment.
        UserCountManager.getInstance().removeListener(this);
    }
}
