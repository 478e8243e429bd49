/*
 * Broker panel that shows the user's entrust counts and switches between a broker section and a
 * join-application section. loadUserInfo fetches /user, updates the shared XUser in place, saves
 * it to shared preferences, and sets the counts and sections from it. setUserVisibleHint later
 * reapplies the section choice from that saved copy. A reload also runs on refresh and on the
 * JOIN_COMIT_SUCCEED event, which needs the event bus enabled in initBasic. The fragment registers
 * with UserCountManager in initData and unregisters in onDestroy, and onUpdated toggles the red
 * dot from one counter.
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
import com.weltario.miaomubao.activity.AcceptedAuthorizeActivity;
import com.weltario.miaomubao.activity.PlantAllianceActivity;
import com.weltario.miaomubao.activity.ReceivedAuthorizeActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.Banner2;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class BrokerFragment extends BaseFragment implements CountListener {
    private LinearLayout receiveLayout;         //收到的授权
    private LinearLayout brokerageLayout;       //接受的授权
    private LinearLayout trustLayout;           //收到的信任
    private LinearLayout receivedTrustLayout;   //接受的信任
    /**
     * Gets a click listener, but onClick has no branch for it, so its clicks only reach
     * super.onClick.
     */
    private LinearLayout trustManagerLayout;
    private LinearLayout brokerLayout;       //经纪人
    private RelativeLayout applyLayout;         //申请加入
    private TextView applyText;             //申请加入 文字
    private TextView receiveCountText;          //收到 数量
    private TextView brokerageCountText;        //接受 数量
    private RelativeLayout bannerLayout;        //轮播
    private DuPointer redDot;                   //收到的信任红点
    /**
     * Reused across loads; each response is merged into this one object before it is saved.
     */
    private XUser user = new XUser();
    private final ArrayList<Banner2.KeyEntity> banners = new ArrayList<>();

    private void loadUserInfo() {
        String url = ApiRequestParams.apiUrl("/user");

        presenter.get(activity, url, null, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                JSONObject jsonObject = JsonUtils.parseObject(response);
                // If the body is not a JSON object, the counts, the sections and the saved user
                // all stay as they were.
                if (jsonObject == null) return;

                user.updateFromJson( JsonUtils.getObject(jsonObject, "user"));
                // The user is saved before the views are set, so the copy read later in
                // setUserVisibleHint matches what this response showed.
                SharedPrefsUtil.saveObject(activity, user);

                receiveCountText.setText(String.valueOf(user.getEntrust_count()));
                brokerageCountText.setText(String.valueOf(user.getAccept_entrust_count()));
                // A value of exactly 1 shows the broker section and hides the apply entry; any
                // other value does the reverse.
                if (user.getCer_intermediary() == 1) {
                    brokerLayout.setVisibility(View.VISIBLE);
                    applyLayout.setVisibility(View.GONE);
                } else {
                    brokerLayout.setVisibility(View.GONE);
                    applyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            // The hint can arrive before onViewCreated has bound the layouts; brokerLayout is then
            // null, and the NullPointerException is caught and printed instead of crashing the
            // app.
            try {
                XUser xUser = new XUser();
                // Reads the saved user into a fresh object rather than the field, so it reflects
                // the last copy saved by loadUserInfo.
                SharedPrefsUtil.loadObject(activity,xUser);
                if (xUser.getCer_intermediary() == 1) {
                    brokerLayout.setVisibility(View.VISIBLE);
                    applyLayout.setVisibility(View.GONE);
                } else {
                    brokerLayout.setVisibility(View.GONE);
                    applyLayout.setVisibility(View.VISIBLE);
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }

        }
    }

    public void refresh() {
        loadUserInfo();
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Without this, onReceiveEvent is never called.
        setEventBusEnabled(true);
    }

    @Override
    public void onReceiveEvent(EventMessage event) {
        super.onReceiveEvent(event);
        // Sent after a join application succeeds; the reload can swap the apply entry for the
        // broker section.
        if ("JOIN_COMIT_SUCCEED".equals(event.getCode())) {
            loadUserInfo();
        }
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {
        // Pairs with removeListener in onDestroy, so the singleton stops calling this fragment
        // once it is destroyed.
        UserCountManager.getInstance().init(activity).addListener(this);
    }

    @Override
    public void onUpdated() {
        // Any count above zero at this key shows the dot; zero or below hides it.
        if (UserCountManager.getInstance().getCount(UserCountManager.countKeys[3]) > 0) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Runs for every click before the branches below, including clicks on ids handled here.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.ll_Trust) {              //收到的信任
            // Hidden right away on tap; the next onUpdated can show it again if the count is still
            // positive.
            redDot.setVisibility(View.INVISIBLE);
            startActivity(new Intent(activity, ReceivedAuthorizeActivity.class));
        } else if (id == R.id.tv_apply) {       //申请加入
            startActivity(new Intent(activity, PlantAllianceActivity.class));
        } else if (id == R.id.ll_receivedTrust) {       //接受的信任
            startActivity(new Intent(activity, AcceptedAuthorizeActivity.class));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserCountManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        redDot = (DuPointer) findViewById(R.id.dp_Trust);
        receiveCountText = (TextView) findViewById(R.id.tv_receive);
        brokerageCountText = (TextView) findViewById(R.id.tv_brokerage);
        applyLayout = (RelativeLayout) findViewById(R.id.ll_apply);
        brokerLayout = (LinearLayout) findViewById(R.id.ll_broker);
        bannerLayout = (RelativeLayout) findViewById(R.id.rl_banner);
        receiveLayout = (LinearLayout) findViewById(R.id.ll_receive);
        brokerageLayout = (LinearLayout) findViewById(R.id.ll_brokerage);
        trustLayout = (LinearLayout) findViewById(R.id.ll_Trust);
        receivedTrustLayout = (LinearLayout) findViewById(R.id.ll_receivedTrust);
        trustManagerLayout = (LinearLayout) findViewById(R.id.ll_Trustmangner);
        applyText = (TextView) findViewById(R.id.tv_apply);

        // receiveLayout and brokerageLayout, like trustManagerLayout, have no branch in onClick.
        receiveLayout.setOnClickListener(this);
        brokerageLayout.setOnClickListener(this);
        trustLayout.setOnClickListener(this);
        receivedTrustLayout.setOnClickListener(this);
        trustManagerLayout.setOnClickListener(this);
        applyText.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_broker;
    }
}
