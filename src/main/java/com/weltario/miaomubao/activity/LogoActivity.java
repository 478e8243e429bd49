/*
 * Shows a full-screen splash image, initialises the live player and recorder once READ_PHONE_STATE
 * is held, and then routes the user onward. initBasic either initialises at once or requests the
 * permission, and onRequestPermissionsResult completes the initialisation. initData checks a
 * stored first-open flag. On the first launch it opens FlashScreenActivity straight away; on later
 * launches it posts runnable, which after 1.5 s opens MainActivity or PreLoginActivity depending
 * on a saved token. A separate 300 ms task stores whether AppCleanMgr reported a clear size, and
 * onDestroy cancels the pending runnable.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.welrolix.aliplayer.PlayerInitiator;
import cn.welrolix.alirecord.RecorderInitiator;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.AppCleanMgr;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.TitleCompat;

import java.util.ArrayList;
import java.util.List;

//应用logo界面
public class LogoActivity extends BaseActivity {

    /**
     * Serves as both the SharedPreferences file name and the boolean key inside it.
     */
    private static final String flashScreen = "isAppFirstOpen";

    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    public static final int F5 = 5;
    protected String[] mNeedPermissions = {
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Static, so it is shared by every LogoActivity instance; onDestroy must remove runnable from
     * it so that it cannot fire after the screen is gone.
     */
    private static final Handler handler = new Handler();

    /**
     * The view is built in code, so getLayoutId returns 0.
     */
    @Override
    protected View createLayoutView() {
        setFullScreen();
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.splash_bg);
        return imageView;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Live components are only initialised here when READ_PHONE_STATE is already granted;
        // otherwise the request is made and the permission result callback calls initLive.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            checkPermissions(mNeedPermissions);
        } else {
            initLive();
        }
    }
    //校验权限
    private void checkPermissions(String... permissions) {
        // Permissions come back from findDeniedPermissions; when the list is empty, initialisation
        // runs immediately with no prompt.
        List<String> needRequestPermissionList = findDeniedPermissions(permissions);
        if (needRequestPermissionList != null && needRequestPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(mContext,
                    needRequestPermissionList.toArray(
                            new String[needRequestPermissionList.size()]),
                    F5);
        } else {
            initLive();
        }
    }
    //检查权限
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            // A permission is also queued when the system says a rationale should be shown, even
            // if it is already granted.
            if (ContextCompat.checkSelfPermission(mContext, perm) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(mContext, perm)) {
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }

    //初始化直播播放与录制组件
    private void initLive() {
        PlayerInitiator.init(this);
        RecorderInitiator.init(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which matches the single permission in
        // mNeedPermissions; a denial leaves the live components uninitialised.
        if (requestCode == F5 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initLive();
        }
    }

    @Override
    protected TitleCompat initTransStatusBar() {
        return null;
    }

    @Override
    protected void initData() {
        //首次打开时进入引导页，否则延时跳转
        SharedPreferences sharedPreferences = getSharedPreferences(flashScreen,MODE_PRIVATE);
        // Defaults to true, so a missing file or key counts as a first open.
        boolean isFirstOpen = sharedPreferences.getBoolean(flashScreen,true);
        if (isFirstOpen){
            Intent intent = new Intent(mContext,FlashScreenActivity.class);
            SharedPreferences.Editor editor= sharedPreferences.edit();
            // The flag is cleared before the guide starts, so the guide appears only once; apply
            // writes it asynchronously.
            editor.putBoolean(flashScreen,false);
            editor.apply();
            startActivity(intent);
        }else {
            // This delayed navigation is only scheduled when the launch is not the first one.
            handler.postDelayed(runnable,1500);
        }
        // Runs on both paths; isOld becomes true when AppCleanMgr returns a non-empty string and
        // false when it returns an empty one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String str = AppCleanMgr.getAppClearSize(mContext);
                SharedPreferences sp = getSharedPreferences("appClearSize",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                if (str.equals("")){
                    editor.putBoolean("isOld",false).commit();
                }else {
                    editor.putBoolean("isOld",true).commit();
                }
                Log.e("appClearSize","=="+str);
            }
        },300);

    }

    @Override
    protected void initListener() {

    }
    /**
     * Picks the next screen from the token under X-Miao-Token: a non-empty token goes to
     * MainActivity, an empty or missing one goes to PreLoginActivity.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The whole step is skipped when mContext is null.
            if (mContext!=null) {
                SharedPreferences settings = getSharedPreferences("USER_HEADER_FILE", Context.MODE_PRIVATE);
                String mySign = settings.getString("X-Miao-Token", "");
                Intent intent;
                if (!TextUtils.isEmpty(mySign)) {
                    intent = new Intent(mContext, MainActivity.class);
                } else {
                    LogUtils.d("-------------  except ready in LogoActivity");
                    intent = new Intent(mContext, PreLoginActivity.class);
                }
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    e.printStackTrace();
                    ToastUtils.showTextToast(mContext, "程序出了点小问题，正在处理当中……");
                }
                // Runs even when startActivity failed and the toast was shown, so the splash
                // screen always closes.
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Only runnable is removed; the 300 ms clear-size task is left queued.
            handler.removeCallbacks(runnable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
