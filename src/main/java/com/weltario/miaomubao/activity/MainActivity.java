/*
 * Hosts the app's five tab screens in one container; each fragment is created on first show and
 * hidden rather than removed when another tab is picked. At setup it restores a saved plant id and
 * pages through plant logs on the server, with messageHandler feeding the last id of each page
 * into the next request until an empty page arrives. It also fetches the user profile and may
 * schedule a profile-completion screen, checks for a newer app version, and downloads and installs
 * it only after a permission check and a signature comparison. Count updates and observable role
 * messages toggle the badge dots or switch to the workbench tab.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.weltario.components.DialogUtils;
import com.weltario.components.DuPointer;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.DataLog;
import com.weltario.miaomubao.beans.XConfig;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.db.MyDBHelper;
import com.weltario.miaomubao.db.PlantDatabaseOperator;
import com.weltario.miaomubao.download.ApkDownloader;
import com.weltario.miaomubao.download.DownloadRequest;
import com.weltario.miaomubao.fragment.CommunityFragment;
import com.weltario.miaomubao.fragment.MineFragment;
import com.weltario.miaomubao.fragment.NewIndexFragment;
import com.weltario.miaomubao.fragment.NewsFragment;
import com.weltario.miaomubao.fragment.WorkbenchFragment;
import com.weltario.miaomubao.frame.push.LoadUserCount;
import com.weltario.miaomubao.frame.push.PushBindUser;
import com.weltario.miaomubao.interfaces.RoleSelectListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.ObservableData;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.startup.ActivityEvent;
import com.weltario.miaomubao.startup.EventBus2;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.StringUtil;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MainActivity - Main page with bottom tab navigation.
 * Contains five fragments: Index, News, Community, Mine and Workbench.
 */
public class MainActivity extends BaseActivity implements CountListener, Observer {

    /**
     * Zero-based workbench page index; config stores it plus one, so a stored role of 0 means none
     * has been chosen yet.
     */
    private int businessRole = 0;
    private NewIndexFragment newIndexFragment;
    private NewsFragment newsFragment;
    private WorkbenchFragment workbenchFragment;
    private CommunityFragment communityFragment;
    private MineFragment mineFragment;
    private long lastUpdateTime;
    private CountDownTimer roleTimer;
    private SharedPreferences prefs;
    /**
     * Cursor for log paging: it is replaced by the saved value in initListener and then by the id
     * of the last log in each fetched page.
     */
    private int lastPlantId = AppConstants.code;
    private PlantDatabaseOperator plantDatabase = PlantDatabaseOperator.getInstance();
    /**
     * Tab 5 compares the stored role with defaultRole + 1, that is 0, to detect that no business
     * role has been chosen.
     */
    private final int defaultRole = -1;
    private long lastBackPressTime = 0;
    /**
     * Final so callbacks can capture it; its fields are overwritten from the server in
     * fetchUserInfo and from stored values in onResume.
     */
    private final XUser user = new XUser();
    private XConfig config = new XConfig();
    /**
     * apkUrl, notes and latestVersionCode are set by the checkUpdate callback and read later,
     * including after the permission result arrives.
     */
    private String apkUrl;
    private String notes;
    private int latestVersionCode;


    private ObservableData observableData;


    /**
     * Requested only when write permission is not already granted at the time of the update
     * dialog.
     */
    protected String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};


    private LinearLayout tab1Layout, tab2Layout, tab3Layout, tab4Layout, tab5Layout;

    private DuPointer indexDot, inboxDot, topicDot, workbenchDot, discoverDot, mineDot;


    /**
     * Tabs 1 to 4 map to fragment positions 0 to 3; tab 5 opens the business chooser when no role
     * is stored, otherwise it shows the workbench at the stored role minus one.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab1:
                    showFragment(0);
                    selectTab(tab1Layout);
                    break;
                case R.id.tab2:
                    showFragment(1);
                    selectTab(tab2Layout);
                    break;
                case R.id.tab3:
                    showFragment(2);
                    selectTab(tab3Layout);
                    break;
                case R.id.tab4:
                    showFragment(3);
                    selectTab(tab4Layout);
                    break;
                case R.id.tab5:
                    // Example: stored role 0 opens ChooseBusinessActivity; stored role 2 sets
                    // businessRole to 1 and shows workbench page 1.
                    int role = config.getBusinessRole();
                    if (role == defaultRole + 1) {
                        ChooseBusinessActivity.start(activity);
                    } else {
                        businessRole = role - 1;
                        showFragment(4);
                        selectTab(tab5Layout);
                    }
                    break;
            }
        }
    };

    //检查用户信息是否完善
    private void checkCompleteInfo() {
        //检查绑定信息的完善
        SharedPreferences sharedPreferences = getSharedPreferences(user.getUserid() + "", Context.MODE_PRIVATE);
        // The current user's values, as just fetched from the server.
        String tel = user.getTelephone();
        String nickname = user.getNickname();

        int lastTipCode = sharedPreferences.getInt("USER_CHECK_INFO_CODE", 0);
        int code = ToastUtils.getPackageInfo(this).versionCode;
        // An empty nickname prompts on every call regardless of version; an empty phone prompts
        // only when the app version is newer than the stored one (e.g. stored 11, current 12).
        boolean completeAccount = TextUtil.isEmpty(nickname);
        if (completeAccount || (TextUtils.isEmpty(tel) && lastTipCode < code)) {
            scheduleProfileCompletion(completeAccount);
        }
        // The version code checked is kept, so a missing phone prompts once a version.
        sharedPreferences.edit().putInt("USER_CHECK_INFO_CODE", code).apply();
    }

    /**
     * Saves into the public Downloads directory; once the downloader reports the file complete, it
     * goes to installApk, which checks the signature before anything is launched.
     */
    private void downloadApk(String url, int versionCode) {
        String fileName = buildApkFileName(url, versionCode);
        File destinationFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        //下载APK安装包
        DownloadRequest downloadRequest = new DownloadRequest(url, destinationFile);
        ApkDownloader down = new ApkDownloader(this, R.mipmap.ic_launcher) {
            @Override
            public void onDownloadComplete(File downloadFile) {
                installApk(MainActivity.this, downloadFile);
            }
        };
        down.download(downloadRequest, false);
    }

    /**
     * The file name comes from the URL; when none can be taken from it, one is built from
     * "release-build", the version code and ".apk".
     */
    private String buildApkFileName(String url, int versionCode) {
        String fileFromRemote = ToastUtils.getFileName(url);
        return TextUtils.isEmpty(fileFromRemote) ? StringUtil.join("release-build", versionCode, ".apk") : fileFromRemote;
    }

    /**
     * The null checks are needed because fragments are created lazily; only those already added
     * can be hidden.
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        if (newIndexFragment != null) {
            transaction.hide(newIndexFragment);
        }
        if (newsFragment != null) {
            transaction.hide(newsFragment);
        }
        if (communityFragment != null) {
            transaction.hide(communityFragment);
        }
        if (mineFragment != null) {
            transaction.hide(mineFragment);
        }
        if (workbenchFragment != null) {
            transaction.hide(workbenchFragment);
        }
    }

    /**
     * Returns true only when the archive parses with at least one signature, declares this app's
     * package name, and its signature set equals the installed one's (order ignored); any
     * exception yields false.
     */
    private boolean hasSameSignature(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed == null || installed.signatures == null) {
                return false;
            }
            if (!context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void installApk(Context context, File apkFile) {
        // A null file or one that fails the signature check is never launched; a failing file is
        // also deleted.
        if (apkFile == null || !hasSameSignature(context, apkFile)) {
            if (apkFile != null) {
                apkFile.delete();
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // 在Android 7.0中，使用FileProvider来访问文件
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, "com.weltario.miaomubao.fileProvider", apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Failures to start the installer are caught and only logged.
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Requests the current user; on success the "user" object is merged into the field, saved,
     * bound for push, and only then checkCompleteInfo runs so it sees the refreshed values.
     * Failures are ignored.
     */
    private void fetchUserInfo() {

        EmptyCallback callBack = new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                // The response can arrive late, so it is dropped when the activity reference is
                // null.
                if (activity == null) {
                    return;
                }
                final JSONObject json = JsonUtils.parseObject(response);
                if (json == null) {
                    return;
                }
                user.updateFromJson(JsonUtils.getObject(json, "user"));
                SharedPrefsUtil.saveObjectAsync(activity, user);
                PushBindUser.getInstance().bind(activity, user.getUserid());
                checkCompleteInfo();
            }

            @Override
            public void onFailure(int statusCode, String error) {

            }
        };
        presenter.get(activity, ApiRequestParams.apiUrl("/user"), null, callBack);
    }

    /**
     * One transaction hides every existing fragment, then adds the target on first use or shows it
     * otherwise; commitAllowingStateLoss lets it commit even after state has been saved. Any
     * position outside 0 to 4 just hides everything.
     */
    private void showFragment(int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideAllFragments(transaction);
        switch (position) {
            case 0:
                if (newIndexFragment == null) {
                    newIndexFragment = new NewIndexFragment();
                    transaction.add(R.id.fl_content, newIndexFragment);
                } else {
                    transaction.show(newIndexFragment);
                }
                // Set on every show of the index tab; a role picked there becomes the workbench
                // page and is stored as role + 1 (role 0 is saved as 1) so tab 5 can tell it from
                // "none".
                newIndexFragment.setTabSwitchListener(new RoleSelectListener() {
                    @Override
                    public void onRoleSelected(int role) {
                        businessRole = role;
                        showFragment(4);
                        selectTab(tab5Layout);
                        config.setBusinessRole(role + 1);
                        SharedPrefsUtil.saveObjectAsync(activity, config);
                    }
                });
                break;
            case 1:
                if (newsFragment == null) {
                    newsFragment = new NewsFragment();
                    transaction.add(R.id.fl_content, newsFragment);
                } else {
                    transaction.show(newsFragment);
                }
                // Opening a tab clears that tab's badge dot; onUpdated may set it again on the
                // next count change.
                inboxDot.setVisibility(View.INVISIBLE);
                break;
            case 2:
                if (communityFragment == null) {
                    communityFragment = new CommunityFragment();
                    transaction.add(R.id.fl_content, communityFragment);
                } else {
                    transaction.show(communityFragment);
                }
                discoverDot.setVisibility(View.INVISIBLE);
                break;
            case 3:
                if (mineFragment == null) {
                    mineFragment = new MineFragment();
                    transaction.add(R.id.fl_content, mineFragment);
                } else {
                    transaction.show(mineFragment);
                }
                break;
            case 4:
                // A new workbench receives its start page before being added; an existing one is
                // switched with selectPage.
                if (workbenchFragment == null) {
                    workbenchFragment = new WorkbenchFragment();
                    workbenchFragment.setCurrentIndex(businessRole);
                    transaction.add(R.id.fl_content, workbenchFragment);
                } else {
                    workbenchFragment.selectPage(businessRole);
                    transaction.show(workbenchFragment);
                }
                workbenchDot.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Clears the selected state on all five tabs before marking one, so exactly one is selected.
     */
    private void selectTab(LinearLayout selectedTab) {
        tab1Layout.setSelected(false);
        tab2Layout.setSelected(false);
        tab3Layout.setSelected(false);
        tab4Layout.setSelected(false);
        tab5Layout.setSelected(false);
        selectedTab.setSelected(true);
    }

    /**
     * Only permissions still denied are requested, under request code 3, which
     * onRequestPermissionsResult handles; when none are denied the download starts right away.
     */
    private void requestPermissionsAndDownload(String... permissions) {
        List<String> deniedList = getDeniedPermissions(permissions);
        if (deniedList != null && deniedList.size() > 0) {
            String[] deniedPermissions = deniedList.toArray(new String[deniedList.size()]);
            ActivityCompat.requestPermissions(this, deniedPermissions, 3);
        } else {
            downloadApk(apkUrl, latestVersionCode);
        }
    }

    /**
     * The AsyncTask only issues the request; the callbacks drive the paging through
     * messageHandler. Each log in the page is passed to processLog in order, and the last one's id
     * is posted as the next cursor. An empty page posts -99 to end paging; on failure the current
     * cursor is saved so a later launch resumes from it.
     */
    @SuppressLint("StaticFieldLeak")
    private synchronized void loadPlantLogs(int id) {
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                if (params != null && params.length > 0) {
                    lastPlantId = params[0];
                    presenter.post(activity, ApiRequestParams.apiUrl("/plant/logs"), ApiRequestParams.idOptionalParams(params[0]), new EmptyCallback() {
                        @Override
                        public void onFailure(int code, String responseMessage) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("LAST_PLANT_ID", lastPlantId);
                            editor.apply();
                        }

                        @Override
                        public void onSuccess(int code, String responseBody) {
                            JSONObject json = JsonUtils.parseObject(responseBody);
                            JSONArray logs = JsonUtils.getArray(json, "logs");
                            if (JsonUtils.isEmpty(logs)) {
                                messageHandler.sendEmptyMessage(-99);
                            } else {
                                // The loop covers all but the last log; the last is handled
                                // separately because its id becomes the cursor. Example: ids 10,
                                // 11, 12 are all processed and 12 is the next request's id.
                                int length = logs.length();
                                for (int i = 0; i < length - 1; i++) {
                                    JSONObject log = JsonUtils.getObjectAt(logs, i);
                                    DataLog dataLog = new DataLog(log);
                                    plantDatabase.processLog(dataLog);
                                }
                                JSONObject log = JsonUtils.getObjectAt(logs, length - 1);
                                DataLog dataLog = new DataLog(log);
                                plantDatabase.processLog(dataLog);
                                lastPlantId = dataLog.getId();
                                messageHandler.sendEmptyMessage(lastPlantId);
                            }
                        }
                    });
                }
                return null;
            }
        }.execute(id);
    }

    /**
     * Compares the installed version code with "code" in the response's "data"; only when the
     * server's is higher and the activity is not finishing does a confirm dialog show the notes.
     * Example: installed 12, server 13 shows the dialog; 13 and 13 shows nothing.
     */
    private void checkUpdate(String url) {
        final int currentCode = ToastUtils.getPackageInfo(activity).versionCode;

        EmptyCallback callBack = new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                if (activity == null) {
                    return;
                }
                JSONObject json = JsonUtils.parseObject(response);
                if (json == null) {
                    return;
                }
                JSONObject data = JsonUtils.getObject(json, "data");

                // Kept in fields so the permission-result path can still start the same download.
                apkUrl = JsonUtils.getString(data, "url");
                notes = JsonUtils.getString(data, "notes");
                latestVersionCode = JsonUtils.getInt(data, "code");

                if (currentCode < latestVersionCode) {
                    if (isFinishing()) {
                        return;
                    }
                    DialogUtils.createConfirmDialog(
                            activity,
                            "发现新版本！",
                            notes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        downloadApk(apkUrl, latestVersionCode);
                                    } else {
                                        requestPermissionsAndDownload(storagePermissions);
                                    }
                                }
                            }).show();
                }
            }

            @Override
            public void onFailure(int code, String error) {

            }
        };
        presenter.get(activity, url, null, callBack);
    }


    /**
     * After 3000 ms on a Timer thread, opens the account screen when completeAccount is true,
     * otherwise the contact screen with the "COMPLETE_ANIMAL" extra.
     */
    public void scheduleProfileCompletion(final boolean completeAccount) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (completeAccount) {
                    startActivity(new Intent(activity, CompleteAccountActivity.class));
                } else {
                    Intent intent = new Intent(activity, CompleteContactMessageActivity.class);
                    intent.putExtra("COMPLETE_ANIMAL", "anim");
                    startActivity(intent);
                }
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 3000L);
    }

    /**
     * Starts log paging by posting the current cursor as the message's what.
     */
    public void sendLastPlantMessage() {
        messageHandler.sendEmptyMessage(lastPlantId);
    }

    //监听器接口方法
    @Override
    public void onUpdated() {
        if (UserCountManager.getInstance().getCount(UserCountManager.countKeys[7]) > 0
                || UserCountManager.getInstance().getCount(UserCountManager.countKeys[6]) > 0
                || UserCountManager.getInstance().getCount(UserCountManager.countKeys[1]) > 0 ||
                UserCountManager.getInstance().getCount(UserCountManager.countKeys[4]) > 0) {
            inboxDot.setVisibility(View.VISIBLE);
        } else {
            inboxDot.setVisibility(View.INVISIBLE);
        }

        if (UserCountManager.getInstance().getCount(UserCountManager.countKeys[2]) > 0 ||
                UserCountManager.getInstance().getCount(UserCountManager.countKeys[8]) > 0 ||
                UserCountManager.getInstance().getCount(UserCountManager.countKeys[3]) > 0) {
            workbenchDot.setVisibility(View.VISIBLE);
        } else {
            workbenchDot.setVisibility(View.INVISIBLE);
        }

        if (UserCountManager.getInstance().getCount(UserCountManager.countKeys[5]) > 0) {
            discoverDot.setVisibility(View.VISIBLE);
        } else {
            discoverDot.setVisibility(View.INVISIBLE);
        }
    }

    //重写返回键行为
    @Override
    public void onBackPressed() {
        //判断两次点击事件间隔
        if ((System.currentTimeMillis() - lastBackPressTime) <= 1000) {
            //如果两次按键时间间隔不超过1秒，则退出应用
            super.onBackPressed();
            UserCountManager.getInstance().init(activity).clearListeners();
            System.exit(0);
        } else {
            //记录本次按键时间
            lastBackPressTime = System.currentTimeMillis();
            ToastUtils.showToast(activity, getString(R.string.double_click_to_exit));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onDestroy() {
        MyDBHelper.getInstance(this).closeDatabase();
        UserCountManager.getInstance().removeListener(this);
        observableData.deleteObserver(this);
        roleTimer = null;
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3:
                if (areAllGranted(grantResults)) {
                    downloadApk(apkUrl, latestVersionCode);
                } else {
                    ShowMissingPermission.show(this, "温馨提示", "苗木宝请求读写权限!", "取消", "确定");
                    ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                        @Override
                        public void call(int which) {
                            if (which == 1) {
                                openAppSettings();
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoadUserCount.loadMessage();
        SharedPrefsUtil.loadObject(activity, user);
        SharedPrefsUtil.loadObject(activity, config);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        EventBus2.dispatchToAll(new ActivityEvent(this));
        inboxDot = findViewById(R.id.dp_has_inbox);
        discoverDot = findViewById(R.id.dp_has_discover);
        indexDot = findViewById(R.id.dp_has_index);
        topicDot = findViewById(R.id.dp_has_topic);
        mineDot = findViewById(R.id.dp_has_mine);
        workbenchDot = findViewById(R.id.dp_workbench);
        tab1Layout = findViewById(R.id.tab1);
        tab2Layout = findViewById(R.id.tab2);
        tab3Layout = findViewById(R.id.tab3);
        tab4Layout = findViewById(R.id.tab4);
        tab5Layout = findViewById(R.id.tab5);
        showFragment(0);
        selectTab(tab1Layout);
        observableData = ObservableData.getInstance();
        observableData.addObserver(this);

    }


    @Override
    public void update(Observable observable, Object data) {
        final Message m = (Message) data;
        long nowTime = Calendar.getInstance().getTimeInMillis();
        if (nowTime - lastUpdateTime > 1000) {
            lastUpdateTime = nowTime;
            switch (m.what) {
                case 3:
                    final int role = (int) m.obj;
                    roleTimer = new CountDownTimer(200, 200) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            businessRole = role;
                            showFragment(4);
                            selectTab(tab5Layout);
                            config.setBusinessRole(role + 1);
                            SharedPrefsUtil.saveObjectAsync(activity, config);
                        }
                    };
                    roleTimer.start();
                    break;
            }
        }
    }

    /**
     * Each message's what is the next plant id to fetch; -99 ends paging, releases the plant
     * database and saves the cursor for the next launch.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override

        public boolean handleMessage(Message msg) {
            int nextId = msg.what;
            if (nextId != -99) {
                loadPlantLogs(nextId);
            } else {
                plantDatabase.release();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("LAST_PLANT_ID", lastPlantId);
                editor.apply();
            }
            return false;
        }
    });

    @Override
    protected void initListener() {
        prefs = getSharedPreferences("LAST_PLANT_ID", MODE_PRIVATE);
        lastPlantId = prefs.getInt("LAST_PLANT_ID", AppConstants.code);
        Log.e("plant_type_last_id", "plant_type_last_id=" + lastPlantId);
        sendLastPlantMessage();
        UserCountManager.getInstance().init(activity).addListener(this);
        fetchUserInfo();
        checkUpdate(getUpdateUrl());
    }

    @Override
    protected void initData() {
        tab1Layout.setOnClickListener(tabClickListener);
        tab2Layout.setOnClickListener(tabClickListener);
        tab3Layout.setOnClickListener(tabClickListener);
        tab4Layout.setOnClickListener(tabClickListener);
        tab5Layout.setOnClickListener(tabClickListener);

    }

    @NonNull
    private String getUpdateUrl() {
        return ServerApi.serverUrl("http://update.example/version/latest/app/phone/release");
    }
}
