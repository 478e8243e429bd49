/*
 * Entry screen for users without a saved token, offering login or registration. On creation it
 * sends an ActivityEvent holding itself to every EventBus2 receiver. It clears the left title menu
 * and routes the two buttons through this activity's onClick.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.startup.ActivityEvent;
import com.weltario.miaomubao.startup.EventBus2;
import com.weltario.miaomubao.utils.BaseActivity;

public class StartActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // The event carries this activity instance to all receivers registered with EventBus2.
        EventBus2.dispatchToAll(new ActivityEvent(this));
    }

    @Override
    protected void initListener() {
        setLeftMenu(null, 0);
    }

    @Override
    protected void initData() {
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Login and register each open their own screen; any other id leaves intent null and goes
        // to BaseActivity.onClick.
        switch (v.getId()) {
            case R.id.btn_login:
                intent = new Intent(activity, LoginActivity.class);
                break;
            case R.id.btn_register:
                intent = new Intent(activity, RegisterActivity.class);
                break;
            default:
                super.onClick(v);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

}
