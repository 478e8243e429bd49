/*
 * Offers a choice between two ways of posting a purchase request and opens the matching screen.
 * After starting either screen it finishes itself, so going back from there skips this chooser.
 * The left-menu views and the back key close it with the same exit animation.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;

public class SendPurchaseChoiceActivity extends BaseActivity{


    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_purchase_choice;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("选择");
        // The default back icon is hidden; the three left-menu views below close the screen
        // instead.
        backIconShown = false;
        findViewById(R.id.rl_left_menu).setOnClickListener(this);
        findViewById(R.id.iv_left_menu).setOnClickListener(this);
        findViewById(R.id.tv_left_menu).setOnClickListener(this);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        findViewById(R.id.xll_purchase_picture).setOnClickListener(this);
        findViewById(R.id.xll_purchase_manual).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Stays null for the back cases and for unknown views, so only the two choice views start
        // a screen.
        Intent intent = null;
        switch (v.getId()){
            case R.id.rl_left_menu:
            case R.id.tv_left_menu:
            case R.id.iv_left_menu:
                finish();
                overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
                break;
            case R.id.xll_purchase_picture:
                intent = new Intent(activity,SendPurchasePictureActivity.class);
                break;
            case R.id.xll_purchase_manual:
                intent = new Intent(activity,SendPurchaseManualActivity.class);
                break;
        }
        // Finishing right after the start removes the chooser from the back stack.
        if(intent != null){
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
    }

}
