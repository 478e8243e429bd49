/*
 * Decides at launch whether to show the privacy consent dialog, then sends the user to the main,
 * guide or start screen. initListener compares the value saved in the "CONFORMANCE" preferences
 * with the current version code. A mismatch, including a first run with nothing saved, shows the
 * dialog; a match calls navigateToNextPage directly. Agreeing records consent with the location
 * and search SDKs, saves the version code, sets delayMillis to zero and navigates, while declining
 * finishes the activity. navigateToNextPage posts a delayed task on the shared Handler; the task
 * picks the destination and then finishes the splash.
 */
package com.weltario.miaomubao.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.ServiceSettings;
import com.weltario.components.dialog.AlertDialogHelper;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.XConfig;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.LinkMovementMethodReplacement;
import com.weltario.miaomubao.utils.RichTextBuilder;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

public class SplashActivity extends BaseActivity {

    /**
     * Delay in milliseconds before the navigation task runs. It stays 1500 when consent was
     * already saved and becomes 0 once the user agrees in the dialog.
     */
    private int delayMillis = 1500;
    /**
     * Static, so every instance of this activity shares one Handler; nothing here removes
     * callbacks posted to it.
     */
    private static final Handler handler = new Handler();

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
    }


    @Override
    protected View createLayoutView() {
        // Supplies an empty TextView as the content, with getLayoutId returning 0.
        return new TextView(activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initListener() {

        // Despite its name this holds the version code as text; for example, versionCode 42 gives
        // "42". Consent is keyed to this value, so each new version code shows the dialog again.
        String versionName = String.valueOf(ToastUtils.getPackageInfo(activity).versionCode);
        SharedPreferences conformance = getSharedPreferences("CONFORMANCE", MODE_PRIVATE);
        String isPrivacyAgree = conformance.getString("isPrivacyAgree", "");
        // The empty default on a first run never equals a version code string, so the dialog is
        // shown.
        if (!versionName.equals(isPrivacyAgree)) {
            showPrivacyDialog(activity);
        } else {
            navigateToNextPage();
        }
    }

    @Override
    protected void initData() {
    }

    /**
     * Tap handler for the agreement span in the dialog message; it opens the page in WebActivity
     * through the base context with a one-space title.
     */
    private void openUserAgreement(View v, CharSequence trye) {
        WebActivity.start(getBaseContext(), "https://m.seedlingapp.example/app/agreement.html", " ");
    }

    /**
     * Tap handler for the privacy-policy span; it works the same way as openUserAgreement.
     */
    private void openPrivacyPolicy(View v, CharSequence trye) {
        WebActivity.start(getBaseContext(), "https://m.seedlingapp.example/app/privacy.html", " ");
    }

    /**
     * Receives the dialog's button result. True records consent and navigates; false closes the
     * dialog and finishes without saving anything, so the next launch asks again. Always returns
     * true.
     */
    private boolean onPrivacyDialogResult(Activity activity, Dialog dialog, View v, boolean trye) {
        if (trye) {
            // 高德地图同意隐私政策
            AMapLocationClient.updatePrivacyAgree(activity, true);
            // The search services SDK keeps its own consent flag, separate from the location
            // client's flag.
            ServiceSettings.updatePrivacyAgree(activity, true);

            String versionName = String.valueOf(ToastUtils.getPackageInfo(activity).versionCode);
            SharedPreferences conformance = getSharedPreferences("CONFORMANCE", MODE_PRIVATE);
            SharedPreferences.Editor edit = conformance.edit();
            edit.putString("isPrivacyAgree", versionName);
            edit.putBoolean("isNotification", true);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            edit.apply();

            dialog.dismiss();
            // The dialog has already held the screen, so navigation is posted with no extra delay.
            delayMillis = 0;
            navigateToNextPage();
        } else {
            dialog.dismiss();
            finish();
        }
        return true;
    }

    private void navigateToNextPage() {
        // The delay is read when the task is posted, so the value set just before this call
        // applies.
        handler.postDelayed(new Runnable() {
            public void run() {

                try {
                    XConfig config = new XConfig();
                    SharedPrefsUtil.loadObject(activity, config);
                    // Stays false until the guide has been chosen once; after that, launches
                    // without a token go to StartActivity.
                    boolean isFirstInstalled = config.isFirstInstalled();

                    Intent intent = null;

                    //进入应用时判断是否登录过，保存的token不为空就说明登陆过,直接进主界面
                    SharedPreferences share = getSharedPreferences("USER_HEADER_FILE", Activity.MODE_PRIVATE);
                    String xMiaoToken = share.getString("X-Miao-Token", "");
                    // A saved token takes precedence over the guide check. With no token, a false
                    // first-install flag leads to the guide, and anything else leads to
                    // StartActivity.
                    if (!TextUtils.isEmpty(xMiaoToken)) {
                        intent = new Intent(activity, MainActivity.class);
                    } else if (!isFirstInstalled) {
                        intent = new Intent(activity, GuideActivity.class);
                        config.setIsFirstInstalled(true);
                        // The flag is saved asynchronously and the code does not wait for the save
                        // before starting the guide.
                        SharedPrefsUtil.saveObjectAsync(activity, config);
                    } else {
                        intent = new Intent(activity, StartActivity.class);
                    }
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(activity, "程序出错，请重试。");
                }
                // Runs whether or not startActivity succeeded, so the splash never stays in the
                // back stack.
                finish();
            }
        }, delayMillis);
    }

    private void showPrivacyDialog(Activity activity) {
        // The location and search SDKs must be told the privacy text is shown before consent is recorded in
        // onPrivacyDialogResult.
        AMapLocationClient.updatePrivacyShow(activity, true, true);
        ServiceSettings.updatePrivacyShow(activity, true, true);

        // 本应用尊重并保护所有用户的个人隐私权，为了给您提供 更准确、更有个性化的服务，
        // 本应用会按照隐私政策的规定使用和披露您的个人信息，请详细阅读
        //《用户注册协议》和《隐私政策》。您是否同意并接受上述用户注册协议和隐私政策内容？

        int g155 = ContextCompat.getColor(activity, R.color.green_g155_main);
        // The message is plain text plus two spans in the g155 colour, whose taps go to
        // openUserAgreement and openPrivacyPolicy. The final lambda forwards the button result and
        // this activity to onPrivacyDialogResult.
        AlertDialogHelper.show(activity, new AlertDialogHelper.DialogBuilder()
                .setTitle("隐私政策")
                .setMessageRich(false)
                .setCancelText("不同意并退出").setSubmitText("同意")
                .setMessageBold(false)
                .setCancelable2(false)
                .setMessageCallback(LinkMovementMethodReplacement::forTextView)
                .setMessage(new RichTextBuilder()
                        .append("本应用尊重并保护所有用户的个人隐私权，为了给您提供更准确、更有个性化的服务，本应用会按照隐私政策的规定使用和披露您的个人信息，请详细阅读")
                        .appendClickable("《用户注册协议》", g155, this::openUserAgreement)
                        .append("和")
                        .appendClickable("《隐私政策》", g155, this::openPrivacyPolicy)
                        .append("。\n\n")
                        .append("您是否同意并接受上述用户注册协议和隐私政策内容？\n\n")
                        .build()
                )
                , (dialog, v, t) -> onPrivacyDialogResult(activity, dialog, v, t)
        );

    }

}
