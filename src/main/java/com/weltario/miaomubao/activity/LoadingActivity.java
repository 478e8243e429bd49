/*
 * Shows a full-screen loading message and closes itself when the app broadcasts the .utils.Loading
 * action. The text comes from the loading_text extra and falls back to a default "loading" string
 * when that extra is absent or empty. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.weltario.miaomubao.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.weltario.miaomubao.R;

public class LoadingActivity extends Activity {

    /**
     * Finishes only on the exact .utils.Loading action, matched as a literal string.
     */
    private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(".utils.Loading")) {
                finish();
            }
        }
    };

    public void registerLoadingReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".utils.Loading");
        registerReceiver(loadingReceiver, intentFilter);
    }

    /**
     * The receiver is registered before super.onCreate, so a broadcast is caught from the start of
     * creation.
     */
    @Override
    public void onCreate(Bundle bundle) {
        registerLoadingReceiver();
        super.onCreate(bundle);
        this.setContentView(R.layout.loading);
        String loading_text = this.getIntent().getStringExtra("loading_text");
        if (loading_text == null || loading_text.equals("")) {
            ((TextView) this.findViewById(R.id.loading_text)).setText("加载中……");
        } else {
            ((TextView) this.findViewById(R.id.loading_text)).setText(loading_text);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(loadingReceiver);
    }
}
