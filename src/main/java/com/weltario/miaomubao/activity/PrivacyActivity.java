/*
 * Shows two on/off switches, one for showing the phone number publicly and one for receiving push
 * messages, each drawn as a pressed or normal segment icon. The state is held in two boolean
 * fields of this activity. Each tap on an icon flips its flag and redraws both icons.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;

public class PrivacyActivity extends BaseActivity {

    private ImageView allowPhoneView;
    private ImageView allowPushView;
    /**
     * Defaults are phone hidden and push on; initListener draws the icons to match.
     */
    private boolean allowPublicPhone = false;
    private boolean allowReceivePush = true;

    /**
     * Maps each flag to an icon: true shows the pressed segment and false the normal one.
     */
    private void updateSegments() {
        if (allowPublicPhone) {
            allowPhoneView.setImageResource(R.drawable.icon_segment_pressed);
        } else {
            allowPhoneView.setImageResource(R.drawable.icon_segment_normal);
        }
        if (allowReceivePush) {
            allowPushView.setImageResource(R.drawable.icon_segment_pressed);
        } else {
            allowPushView.setImageResource(R.drawable.icon_segment_normal);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_allow_public_phone:
                allowPublicPhone = !allowPublicPhone;
                break;
            case R.id.iv_allow_receive_push:
                allowReceivePush = !allowReceivePush;
                break;
        }
        // Both icons are redrawn on every click, even clicks on other views, and the base class
        // then handles the click as well.
        updateSegments();
        super.onClick(v);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("隐私");
        allowPhoneView = (ImageView) findViewById(R.id.iv_allow_public_phone);
        allowPushView = (ImageView) findViewById(R.id.iv_allow_receive_push);
    }

    @Override
    protected void initListener() {
        updateSegments();
    }

    @Override
    protected void initData() {
        allowPhoneView.setOnClickListener(this);
        allowPushView.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy;
    }
}
