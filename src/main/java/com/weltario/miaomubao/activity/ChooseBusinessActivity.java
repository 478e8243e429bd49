/*
 * Lets the user pick one of three business types: each row posts index 0, 1 or 2 to the shared
 * ObservableData instance and closes the screen.
 */
package com.weltario.miaomubao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.service.ObservableData;
import com.weltario.miaomubao.utils.BaseActivity;

/**
 * 选择业务界面
 */
public class ChooseBusinessActivity extends BaseActivity {

    /**
     * Opens with the custom enter animation; onBackPressed plays the matching exit animation.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ChooseBusinessActivity.class));
        activity.overridePendingTransition(R.anim.activity_int, R.anim.activity_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
    }

    @Override
    public void onClick(View v) {
        // Rl_buy posts 0, Rl_sell 1 and Rl_broker 2 before finishing; other ids only reach the
        // base handler.
        switch (v.getId()) {
            case R.id.Rl_buy://求购
                ObservableData.getInstance().postIndex(0);
                finish();
                break;
            case R.id.Rl_sell://供应
                ObservableData.getInstance().postIndex(1);
                finish();
                break;
            case R.id.Rl_broker://委托
                ObservableData.getInstance().postIndex(2);
                finish();
                break;
        }
        super.onClick(v);
    }

    //****************************** 重写父类方法 ********************************

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        RelativeLayout Rl_buy = (RelativeLayout) findViewById(R.id.Rl_buy);
        RelativeLayout Rl_sell = (RelativeLayout) findViewById(R.id.Rl_sell);
        RelativeLayout Rl_borker = (RelativeLayout) findViewById(R.id.Rl_broker);

        Rl_buy.setOnClickListener(this);
        Rl_sell.setOnClickListener(this);
        Rl_borker.setOnClickListener(this);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_business;
    }
}
