/*
 * Shows five push-notification switches backed by the "SHARE_PREFERENCE_NAME" preferences under
 * the KEY_ keys. initBasic binds the icons and opens the preferences and one shared editor;
 * initListener loads the stored flags, falling back to the field defaults, and redraws. Each click
 * flips one flag, and refreshSwitches then redraws all five icons and writes all five flags back,
 * so the screen and storage stay in step.
 */
package com.weltario.miaomubao.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;

public class MessageNotificationActivity extends BaseActivity {

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ImageView messageSwitch, authorizeSwitch, purchaseSwitch, quoteSwitch, noDisturbSwitch;
    /**
     * Defaults used when a key has never been stored: four switches on, do-not-disturb off.
     */
    private boolean messageEnabled = true, authorizeEnabled = true, purchaseEnabled = true, quoteEnabled = true, noDisturbEnabled = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_notification;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("定向推送消息通知");
        messageSwitch = findViewById(R.id.iv_switcher_message);
        authorizeSwitch = findViewById(R.id.iv_switcher_authorize);
        purchaseSwitch = findViewById(R.id.iv_switcher_purchase);
        quoteSwitch = findViewById(R.id.iv_switcher_quote);
        noDisturbSwitch = findViewById(R.id.iv_switcher_no_disturbing);
        prefs = getSharedPreferences("SHARE_PREFERENCE_NAME", MODE_PRIVATE);
        // One editor is kept for the whole screen; refreshSwitches writes through it, so it must
        // exist before the first refresh.
        prefsEditor = prefs.edit();
    }

    @Override
    protected void initListener() {
        messageEnabled = prefs.getBoolean("KEY_MESSAGE", messageEnabled);
        authorizeEnabled = prefs.getBoolean("KEY_AUTHORIZE", authorizeEnabled);
        purchaseEnabled = prefs.getBoolean("KEY_PURCHASE", purchaseEnabled);
        quoteEnabled = prefs.getBoolean("KEY_QUOTE", quoteEnabled);
        noDisturbEnabled = prefs.getBoolean("KEY_NO_DISTURB", noDisturbEnabled);
        refreshSwitches();
    }

    @Override
    protected void initData() {
        // The activity itself handles the clicks; onClick tells the switches apart by view id.
        messageSwitch.setOnClickListener(this);
        authorizeSwitch.setOnClickListener(this);
        purchaseSwitch.setOnClickListener(this);
        quoteSwitch.setOnClickListener(this);
        noDisturbSwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_switcher_message:
                messageEnabled = !messageEnabled;
                break;
            case R.id.iv_switcher_authorize:
                authorizeEnabled = !authorizeEnabled;
                break;
            case R.id.iv_switcher_purchase:
                purchaseEnabled = !purchaseEnabled;
                break;
            case R.id.iv_switcher_quote:
                quoteEnabled = !quoteEnabled;
                break;
            case R.id.iv_switcher_no_disturbing:
                noDisturbEnabled = !noDisturbEnabled;
                break;
            default:
                // Other ids go to the base handler; refreshSwitches still runs afterwards and
                // rewrites the unchanged flags.
                super.onClick(v);
                break;
        }
        refreshSwitches();
    }

    /**
     * The pressed icon means on and the normal icon means off. All five flags are written on every
     * call and committed with apply, which saves asynchronously.
     */
    private void refreshSwitches() {
        if (messageEnabled) {
            messageSwitch.setImageResource(R.drawable.icon_segment_pressed);
        } else {
            messageSwitch.setImageResource(R.drawable.icon_segment_normal);
        }

        if (authorizeEnabled) {
            authorizeSwitch.setImageResource(R.drawable.icon_segment_pressed);
        } else {
            authorizeSwitch.setImageResource(R.drawable.icon_segment_normal);
        }

        if (purchaseEnabled) {
            purchaseSwitch.setImageResource(R.drawable.icon_segment_pressed);
        } else {
            purchaseSwitch.setImageResource(R.drawable.icon_segment_normal);
        }

        if (quoteEnabled) {
            quoteSwitch.setImageResource(R.drawable.icon_segment_pressed);
        } else {
            quoteSwitch.setImageResource(R.drawable.icon_segment_normal);
        }

        if (noDisturbEnabled) {
            noDisturbSwitch.setImageResource(R.drawable.icon_segment_pressed);
        } else {
            noDisturbSwitch.setImageResource(R.drawable.icon_segment_normal);
        }

        prefsEditor.putBoolean("KEY_MESSAGE", messageEnabled);
        prefsEditor.putBoolean("KEY_AUTHORIZE", authorizeEnabled);
        prefsEditor.putBoolean("KEY_PURCHASE", purchaseEnabled);
        prefsEditor.putBoolean("KEY_QUOTE", quoteEnabled);
        prefsEditor.putBoolean("KEY_NO_DISTURB", noDisturbEnabled);
        prefsEditor.apply();
    }
}
