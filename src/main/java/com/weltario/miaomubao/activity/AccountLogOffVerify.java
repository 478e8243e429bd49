/*
 * Final log-off screen: tapping submit shows a toast saying the application was submitted, then
 * passes the click on to super.onClick like every other click.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ToastUtils;

public class AccountLogOffVerify extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_logoff_verify;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("帐号注销申请");
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            ToastUtils.show(activity, "申请已提交成功");
        }
        super.onClick(v);
    }
}
