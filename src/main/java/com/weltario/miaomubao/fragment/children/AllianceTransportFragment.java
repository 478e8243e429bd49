/*
 * Shows the alliance transport layout and opens ReceivedAuthorizeActivity when the
 * ll_received_entrust row is tapped. Every other click goes to BaseFragment.onClick.
 */
package com.weltario.miaomubao.fragment.children;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.ReceivedAuthorizeActivity;
import com.weltario.miaomubao.utils.BaseFragment;

public class AllianceTransportFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_alliance_transport;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
        // Sets this fragment as the row's click listener. onClick below dispatches on the view id.
        findViewById(R.id.ll_received_entrust).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_received_entrust:
                startActivity(new Intent(activity, ReceivedAuthorizeActivity.class));
                break;
            default:
                super.onClick(v);
        }
    }
}
