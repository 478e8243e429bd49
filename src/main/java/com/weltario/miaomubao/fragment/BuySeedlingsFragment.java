/*
 * Binds five entry layouts in onViewCreated and routes all their clicks through one onClick switch
 * that opens the matching screen. The UserCountManager listener added in initData stays registered
 * until onDestroy. Each onUpdated sets the red dot from the counter at countKeys[2]. refresh does
 * nothing.
 */
package com.weltario.miaomubao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltario.components.DuPointer;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.MyPurchaseProjectActivity;
import com.weltario.miaomubao.activity.PlantMapActivity;
import com.weltario.miaomubao.activity.ReceivedAllQuoteActivity;
import com.weltario.miaomubao.activity.SearchPlantUtilityActivity;
import com.weltario.miaomubao.activity.SendPurchaseChoiceActivity;
import com.weltario.miaomubao.beans.Banner2;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;

import java.util.ArrayList;

/**
 * 买苗面板片段。
 * 展示一组业务入口（发起采购、收到的报价、我的采购项目、搜索苗木、植物地图），
 * 并订阅 UserCountManager 的计数变化以在“收到的报价”入口显示红点。
 */
public class BuySeedlingsFragment extends BaseFragment implements CountListener {
    /**
     * Changed by onUpdated and by the quote entry click, so it must be bound in onViewCreated
     * before either of them runs.
     */
    private DuPointer redDot;           //收到的报价红点图标
    private LinearLayout sendPickLayout;    //发起采购
    private LinearLayout receiveQuoteLayout;    //收到的报价
    private LinearLayout myPickLayout;      //我的采购
    private LinearLayout searchLayout;      //搜索苗木
    private LinearLayout mapLayout;         //植物地图
    private RelativeLayout bannerLayout;    //轮播
    private final ArrayList<Banner2.KeyEntity> banners = new ArrayList<>();

    @Override
    protected void initBasic(Bundle savedInstanceState) {
    }

    @Override
    protected void initData() {
        // init takes the activity before the listener is added; the matching removeListener in
        // onDestroy drops this fragment again.
        UserCountManager.getInstance().init(activity).addListener(this);
    }

    @Override
    protected void initListener() {
    }

    @Override
    public void onUpdated() {
        // Any count above zero at this key shows the dot; zero or below hides it.
        if (UserCountManager.getInstance().getCount(UserCountManager.countKeys[2]) > 0) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first for every click; ids not listed here fall to the empty default.
        super.onClick(v);
        // A switch needs each R.id value to be a compile-time constant.
        switch (v.getId()) {
            case R.id.ll_sendPick:              //发起采购
                startActivity(new Intent(activity, SendPurchaseChoiceActivity.class));
                // Called right after startActivity, so the two custom animations apply to this
                // transition.
                activity.overridePendingTransition(R.anim.activity_int, R.anim.activity_out);
                break;
            case R.id.ll_receiveQuote:          //收到的报价
                // Hidden on tap without waiting for the count; a later onUpdated can show it again
                // while the count stays positive.
                redDot.setVisibility(View.INVISIBLE);
                startActivity(new Intent(activity, ReceivedAllQuoteActivity.class));
                break;
            case R.id.ll_myPick:                //我的采购
                startActivity(new Intent(activity, MyPurchaseProjectActivity.class));
                break;
            case R.id.ll_search:                //搜索苗木
                startActivity(new Intent(activity, SearchPlantUtilityActivity.class)
                        .putExtra("INTENT_SHOULD_NOT_RETURN_BOOL", true)
                );
                break;
            case R.id.ll_map:                   //植物地图
                startActivity(new Intent(activity, PlantMapActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Left empty, so calling it reloads nothing; the entries here fetch no data.
     */
    public void refresh() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserCountManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        redDot = (DuPointer) findViewById(R.id.dp_receiveQuote);
        bannerLayout = (RelativeLayout) findViewById(R.id.rl_banner);
        sendPickLayout = (LinearLayout) findViewById(R.id.ll_sendPick);
        receiveQuoteLayout = (LinearLayout) findViewById(R.id.ll_receiveQuote);
        myPickLayout = (LinearLayout) findViewById(R.id.ll_myPick);
        searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        mapLayout = (LinearLayout) findViewById(R.id.ll_map);

        // Each entry reaches onClick, which tells them apart by view id.
        sendPickLayout.setOnClickListener(this);
        receiveQuoteLayout.setOnClickListener(this);
        myPickLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        mapLayout.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_buy_seedlings;
    }
}
