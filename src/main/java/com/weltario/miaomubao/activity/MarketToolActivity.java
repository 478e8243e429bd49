/*
 * Shows a screen whose title comes from the "title" extra set by start; onCreate reads the extra
 * before calling super.onCreate, and initBasic applies it with setTitle.
 */
package com.weltario.miaomubao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;

public class MarketToolActivity extends BaseActivity {

    private String title = "";

    public static void start(Activity context, String title){
        Intent intent = new Intent(context,MarketToolActivity.class);
        intent.putExtra("title",title);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The field is filled before super.onCreate runs; without the extra it becomes null.
        title = getIntent().getStringExtra("title");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_market_tool;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle(title);
    }

    @Override
    protected void initListener() {
        
    }

    @Override
    protected void initData() {

    }
}
