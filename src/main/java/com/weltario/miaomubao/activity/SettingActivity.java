/*
 * Settings screen that sends each tapped row or switch through onClick to a handler: the update
 * check, two notification switches, cache clearing, static pages, other screens and logout. The
 * update path starts in checkUpdate, which stores downloadUrl and latestVersionCode from the
 * server reply. It then shows a confirm dialog and checks the storage permission, after which
 * downloadAndInstall runs and the signer check gates installApk once the file arrives. The
 * permission reply comes later in onRequestPermissionsResult, so those two fields carry the
 * download target across that gap. The push switch mirrors the system notification setting and is
 * redrawn in onResume, while the notification switch mirrors a private boolean preference.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.api.cache.CacheKeyUtil;
import com.weltario.miaomubao.beans.CerEnterprise;
import com.weltario.miaomubao.beans.CerId;
import com.weltario.miaomubao.beans.CerIntermediary;
import com.weltario.miaomubao.models.XUserInfo;
import com.weltario.miaomubao.beans.XConfig;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.download.ApkDownloader;
import com.weltario.miaomubao.download.DownloadRequest;
import com.weltario.miaomubao.frame.push.PushBindUser;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.StringUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 通用设置
 */

public class SettingActivity extends BaseActivity {

    private XUser currentUser = new XUser();
    private TextView versionText;
    /**
     * Requested through requestStoragePermissions with request code 3, which
     * onRequestPermissionsResult matches to resume the download.
     */
    protected String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set only by a successful checkUpdate reply and read when the download starts, possibly after
     * a permission round trip.
     */
    private String downloadUrl;
    private String updateNotes;
    /**
     * Server version code, compared with the installed versionCode and also used to build the
     * fallback APK file name.
     */
    private int latestVersionCode;
    /**
     * Shows the system-level notification state for this app, not a stored preference.
     */
    private ImageView pushSwitch;
    /**
     * Shows the "isNotification" flag kept in the CONFORMANCE preferences.
     */
    private ImageView notificationSwitch;

    private void requestStoragePermissions(String... permissions) {
        // Only permissions not yet granted are requested, so a partly granted set asks for the
        // rest alone.
        List<String> deniedPermissions = getDeniedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 3);
        } else {
            // Nothing is missing, so the download starts at once without waiting for a permission
            // callback.
            downloadAndInstall(downloadUrl, latestVersionCode);
        }
    }

    private void checkUpdate(String url) {
        // Read before the request, so onSuccess compares against the version installed when the
        // check began.
        final int currentVersionCode = ToastUtils.getPackageInfo(activity).versionCode;
        presenter.request(activity, url, null, new EmptyCallback() {

            @Override
            public void onFailure(int code, String rs) {
                // Builds the backup address by swapping the primary update host for the backup
                // host in the primary URL. When the failing call already used that backup address,
                // the two strings match and no further request is made, so a check retries at most
                // once.
                String backupUpdateUrl = getUpdateUrl().replace("http://update.treeshop.example", "http://update.treeshop-backup.example");
                // 备用地址也失败时不再重试
                if (!backupUpdateUrl.equals(url)) {
                    checkUpdate(backupUpdateUrl);
                }
            }

            @Override
            public void onSuccess(int code, String rs) {
                // The reply can arrive after the screen is gone, so a null activity ends the
                // handling.
                if (activity == null) {
                    return;
                }
                JSONObject rootJson = JsonUtils.parseObject(rs);
                if (rootJson == null) {
                    return;
                }
                // The reply's "data" object supplies the APK URL, release notes and version code,
                // which are kept in fields for the later download step.
                JSONObject updateJson = JsonUtils.getJsonObject(rootJson, "data");

                downloadUrl = JsonUtils.getString(updateJson, "url");
                updateNotes = JsonUtils.getString(updateJson, "notes");
                latestVersionCode = JsonUtils.getInt(updateJson, "code");

                // Example: installed 41 and server 42 shows the update dialog, while server 41 or
                // lower shows the up-to-date toast instead.
                if (currentVersionCode < latestVersionCode) {
                    // Showing a dialog on a finishing activity can fail, so the prompt is dropped.
                    if (isFinishing()) {
                        return;
                    }
                    Dialog confirmDialog = com.weltario.components.DialogUtils.createConfirmDialog(activity, "发现新版本！", updateNotes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Checked again at tap time because the grant can change while
                                    // the dialog is open.
                                    boolean hasStoragePermission = ContextCompat.checkSelfPermission(SettingActivity.this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                    if (!hasStoragePermission) {
                                        requestStoragePermissions(storagePermissions);
                                    } else {
                                        downloadAndInstall(downloadUrl, latestVersionCode);
                                    }
                                }
                            });
                    confirmDialog.show();
                } else {
                    ToastUtils.showToast(activity, "当前已是最新版本");
                }
            }
        });
    }

    @NonNull
    private String getUpdateUrl() {
        return ServerApi.serverUrl("http://update.treeshop.example/version/latest/treeshop/phone/release");
    }

    private void downloadAndInstall(String url, int versionCode) {
        String apkName = buildApkFileName(url, versionCode);
        // The APK is saved in the shared public Downloads folder, which is why
        // WRITE_EXTERNAL_STORAGE is asked for first.
        File apkSavePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName);
        DownloadRequest downloadRequest = new DownloadRequest(url, apkSavePath);
        new ApkDownloader(this, R.mipmap.ic_launcher) {

            @Override
            public void onDownloadComplete(File destApkFile) {
                // The downloaded file is installed only if it carries this app's package name and
                // signing certificates; otherwise it is deleted.
                if (hasSameSigner(destApkFile)) {
                    installApk(activity, destApkFile);
                } else {
                    destApkFile.delete();
                }
            }

        }.download(downloadRequest, false);
    }

    /**
     * Returns true only when the archive parses, has at least one signature and declares this
     * app's package name. Its signature array must also equal the installed one element by
     * element, in the same order. Any exception, such as an unreadable file, yields false.
     */
    private boolean hasSameSigner(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    private String buildApkFileName(String downloadUrl, int latestVersionCode) {
        // Uses the file name taken from the URL; when that is empty, builds one with
        // StringUtil.join from a fixed prefix, the version code and the .apk suffix.
        String urlFileName = ToastUtils.getFileName(downloadUrl);
        return TextUtils.isEmpty(urlFileName) ? StringUtil.join("release-build", latestVersionCode, ".apk") : urlFileName;
    }

    private void refreshNotificationSwitch() {
        SharedPreferences preferences = activity.getSharedPreferences("CONFORMANCE", Context.MODE_PRIVATE);
        // Defaults to true, so a user who never touched the switch sees it on.
        boolean state = preferences.getBoolean("isNotification", true);
        if (state) {
            notificationSwitch.setBackground(getResources().getDrawable(R.drawable.icon_segment_pressed));
        } else {
            notificationSwitch.setBackground(getResources().getDrawable(R.drawable.icon_segment_normal));
        }
    }

    private void refreshPushSwitch() {
        // Reads the system notification permission for this app, which the user can change only in
        // system settings.
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        boolean enabled = manager.areNotificationsEnabled();
        if (enabled) {
            pushSwitch.setBackground(getResources().getDrawable(R.drawable.icon_segment_pressed));
        } else {
            pushSwitch.setBackground(getResources().getDrawable(R.drawable.icon_segment_normal));
        }
    }

    private void confirmLogout() {
        Dialog confirmDialog = com.weltario.components.DialogUtils.createConfirmDialog(activity, "确定退出当前账号？", "",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //清理所有登录信息
                        SharedPrefsUtil.clearByClassAsync(activity, XConfig.class);
                        SharedPrefsUtil.clearByClassAsync(activity, XUser.class);
                        SharedPrefsUtil.clearByClassAsync(activity, XUserInfo.class);
                        SharedPrefsUtil.clearByClassAsync(activity, CerIntermediary.class);
                        SharedPrefsUtil.clearByClassAsync(activity, CerId.class);
                        SharedPrefsUtil.clearByClassAsync(activity, CerEnterprise.class);
                        ToastUtils.showToast(activity, "退出成功");

                        // The saved login is cleared with nulls before the headers are rebuilt, so
                        // refreshHeaders works from the cleared state.
                        HttpClientManager.saveLogin(activity, null, null);
                        HttpClientManager.refreshHeaders(activity);

                        // Unbinds this device from the user for push messages before leaving the
                        // screen.
                        PushBindUser.getInstance().unbind();

                        LogUtils.debug("-------------  except ready in SettingActivity");

                        // 返回到启动页
                        Intent intent = new Intent(activity, StartActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    private void openNotificationSettings() {
        Intent localIntent = new Intent();
        // Android 8.0 and later open this app's notification page using the standard package
        // extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            localIntent.putExtra("app_package", activity.getPackageName());
            localIntent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else {
            // Older versions fall back to the app details page, identified by a package URI.
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(localIntent);
    }

    private void installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, "com.weltario.miaomubao.fileProvider", apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        // A missing installer or any other launch error is only printed, so the user sees no
        // message.
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void toggleNotification() {
        final SharedPreferences preferences = activity.getSharedPreferences("CONFORMANCE", Context.MODE_PRIVATE);
        // Same preference file, key and default as refreshNotificationSwitch, so both read the
        // same on/off state.
        boolean state = preferences.getBoolean("isNotification", true);
        // Turning the flag off needs confirmation; turning it back on is saved and redrawn at
        // once.
        if (state) {
            Dialog confirmDialog = com.weltario.components.DialogUtils.createConfirmDialog(activity, "关闭定向消息推送", "关闭将无法推送消息。为了不影响您的使用体验，请保持开启状态。",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // apply() writes asynchronously, so the switch is redrawn directly
                            // instead of re-reading the preference.
                            preferences.edit().putBoolean("isNotification", false).apply();
                            notificationSwitch.setBackground(getResources().getDrawable(R.drawable.icon_segment_normal));
                        }
                    });
            if (!confirmDialog.isShowing()) {
                confirmDialog.show();
            }
        } else {
            preferences.edit().putBoolean("isNotification", true).apply();
            notificationSwitch.setBackground(getResources().getDrawable(R.drawable.icon_segment_pressed));
        }
    }

    private void togglePush() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        boolean enabled = manager.areNotificationsEnabled();
        // The app cannot change this setting itself, so both branches lead to the system settings
        // page; onResume redraws the switch when the user returns.
        if (enabled) {
            Dialog confirmDialog = com.weltario.components.DialogUtils.createConfirmDialog(activity, "关闭通知",
                    "为了不影响您的使用体验，建议保留私信、采购单和客服等的重要通知",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openNotificationSettings();
                        }
                    });
            if (!confirmDialog.isShowing()) {
                confirmDialog.show();
            }
        } else {
            openNotificationSettings();
        }
    }

    @Override
    public void onClick(View v) {
        // Any ID not listed here goes to the base class handler.
        int id = v.getId();
        switch (id) {
            case R.id.iv_push:
                togglePush();
                break;
            case R.id.iv_notification:
                toggleNotification();
                break;
            case R.id.ll_message_notification:
                startActivity(new Intent(activity, MessageNotificationActivity.class));
                break;
            case R.id.ll_wipe_cache:
                com.weltario.components.DialogUtils.createConfirmDialog(activity, "是否清除缓存？",
                        "只清清除浏览生成的缓存，不会删除聊天记录",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the image loader's disk and memory caches and the app's
                                // cache keys; none of these calls touch chat records.
                                ImageLoader imageLoader = ImageLoader.getInstance();
                                imageLoader.clearDiskCache();
                                imageLoader.clearMemoryCache();
                                CacheKeyUtil.getInstance().clear();

                                try {
                                    // A throwaway WebView is created only to reach the WebView
                                    // cache, form data, history and SSL choices. A failure here is
                                    // printed, and the success toast still shows.
                                    WebView webView = new WebView(activity);
                                    webView.clearFormData();
                                    webView.clearCache(true);
                                    webView.clearHistory();
                                    webView.clearMatches();
                                    webView.clearSslPreferences();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ToastUtils.showToast(activity, "清除成功！");
                            }
                        }).show();
                break;
            case R.id.tv_agreement1:
                WebActivity.start(activity, "https://m.treeshop.example/app/privacy.html", " ");
                break;
            case R.id.tv_agreement:
                WebActivity.start(activity, "https://m.treeshop.example/app/agreement.html", " ");
                break;
            case R.id.ll_help:
                WebActivity.start(activity, "https://m.treeshop.example/help/index.html", " ");
                break;
            case R.id.ll_blacklist:
                startActivity(new Intent(activity, BlacklistActivity.class));
                break;
            case R.id.ll_check_latest:
                // Starts from the primary address; the backup is tried only after a failure.
                checkUpdate(getUpdateUrl());
                break;
            case R.id.ll_account:
                startActivity(new Intent(activity, SettingAccount.class));
                break;
            case R.id.btn_logout:
                confirmLogout();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 3 is the one used by requestStoragePermissions, so this branch handles only the
        // storage request for the update download.
        if (requestCode == 3) {
            if (!areAllGranted(grantResults)) {
                DialogUtils.ShowMissingPermission.show(this,
                        "温馨提示",
                        "苗木宝请求读写权限!",
                        "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int which) {
                        // Only a which of 1 opens the app's system settings; any other value does
                        // nothing here.
                        if (which == 1) {
                            openAppSettings();
                        }
                    }
                });
            } else {
                // Uses the URL and version code stored by the earlier checkUpdate reply.
                downloadAndInstall(downloadUrl, latestVersionCode);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the push switch so a change made in system settings shows when the user returns.
        refreshPushSwitch();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("设置");
        // Both switch views are bound before the refresh calls below, since those calls draw on
        // them.
        versionText = (TextView) findViewById(R.id.tv_version);
        pushSwitch = (ImageView) findViewById(R.id.iv_push);
        notificationSwitch = (ImageView) findViewById(R.id.iv_notification);
        refreshPushSwitch();
        refreshNotificationSwitch();
    }

    @Override
    protected void initListener() {
        // versionText is assigned in initBasic, so this must run after it.
        versionText.setText("版本 " + ToastUtils.getPackageInfo(activity).versionName);
    }

    @Override
    protected void initData() {
        // Each clickable row and switch uses this activity's onClick, which dispatches on view ID.
        findViewById(R.id.btn_logout).setOnClickListener(this);
        findViewById(R.id.ll_account).setOnClickListener(this);
        findViewById(R.id.ll_check_latest).setOnClickListener(this);
        findViewById(R.id.ll_blacklist).setOnClickListener(this);
        findViewById(R.id.ll_help).setOnClickListener(this);
        findViewById(R.id.tv_agreement).setOnClickListener(this);
        findViewById(R.id.tv_agreement1).setOnClickListener(this);
        findViewById(R.id.ll_wipe_cache).setOnClickListener(this);
        findViewById(R.id.ll_message_notification).setOnClickListener(this);
        findViewById(R.id.iv_push).setOnClickListener(this);
        findViewById(R.id.iv_notification).setOnClickListener(this);
    }
}
