/*
 * Shows a launcher screen with four tiles and a close icon; each tile starts a different
 * publishing activity and then closes this one. Its header shows the day, month/year and weekday
 * of the date returned by HttpClientManager.getServerDate. Opening and closing use custom
 * transition animations, paired through start and finishWithAnimation.
 */
package com.weltario.miaomubao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.Calendar;
import java.util.Date;

public class SendAllActivity extends BaseActivity {


    /**
     * Finishes and plays the exit animation pair, the same as the close icon.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_sendDynamic:
                // Each tile opens its screen and then closes this one, so going back from the new
                // screen skips this launcher.
                startActivity(new Intent(activity,SendMyStateActivity.class));
                finishWithAnimation();
                break;
            case R.id.ll_sendTrust:
                startActivity(new Intent(activity,SendAuthorizeActivity.class));
                finishWithAnimation();
                break;
            case R.id.ll_sendPick:
                startActivity(new Intent(activity,SendPurchaseChoiceActivity.class));
                finishWithAnimation();
                break;
            case R.id.ll_sendSupply:
                startActivity(new Intent(activity,SendSupplyActivity.class));
                finishWithAnimation();
                break;
            case R.id.iv_close:
                finish();
                overridePendingTransition(R.anim.activity_out, R.anim.activity_back);
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    /**
     * The transition is set right after finish so it applies to this close; it reuses the entry
     * pair from start.
     */
    private void finishWithAnimation() {
        finish();
        overridePendingTransition(R.anim.activity_int, R.anim.activity_out);
    }

    /**
     * Static entry point that gives callers the matching enter animation along with the launch.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SendAllActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_int, R.anim.activity_out);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        LinearLayout sendPick = (LinearLayout) findViewById(R.id.ll_sendPick);
        LinearLayout sendSupply = (LinearLayout) findViewById(R.id.ll_sendSupply);
        LinearLayout sendTrust = (LinearLayout) findViewById(R.id.ll_sendTrust);
        LinearLayout sendDynamic = (LinearLayout) findViewById(R.id.ll_sendDynamic);
        ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
        sendPick.setOnClickListener(this);
        sendSupply.setOnClickListener(this);
        sendTrust.setOnClickListener(this);
        sendDynamic.setOnClickListener(this);
        ivClose.setOnClickListener(this);

        TextView tv_day = (TextView) findViewById(R.id.tv_day);
        TextView tv_week = (TextView) findViewById(R.id.tv_week);
        TextView tv_date = (TextView) findViewById(R.id.tv_date);


        Date date=HttpClientManager.getServerDate();
        // Fields come from Calendar in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String year = String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so a value of 11 becomes "12".
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        // The weekday text is built from the same instant in milliseconds, so all three views
        // describe one day.
        String week =ToastUtils.getInstance().getWeekDay(date.getTime());

        tv_day.setText(day);
        // Month comes before year with no padding, so month 3 shows "3/" followed by the year.
        tv_date.setText(month + "/" + year);
        tv_week.setText(week);




    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_all_send;
    }

    /**
     * Listeners are wired in initBasic, so nothing is left to do here.
     */
    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {

    }
}
