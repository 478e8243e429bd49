package com.weltario.miaomubao.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.widget.pub.ShareTools;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONObject;

public class WebActivity extends BaseActivity {

    //所有数据库文件列表
    public static final String[] DB_NAMES = new String[]{"webview.db", "webviewCache.db", "webviewCookiesChromium.db", "webviewCookiesChromiumPrivate.db"};
    private String url;//加载的url
    private String title;//传入的title
    private WebView webView;
    private ProgressBar progressBar;

    private ShareTools shareTools;
    //刷新控件
    private SmartRefreshLayout refreshLayout;

    /**
     * Starts empty, but setupWebView overwrites it with the IMAGE_URL_INTENT extra, which may be
     * null; the share panel is built only when it is non-empty.
     */
    private String imageUrl = "";
    // Host of the page shown, set as each page starts loading; the JS bridge reads it on its own thread.
    private volatile String pageHost;

    /*==============================================================================================
     加载初始化
     =============================================================================================*/

    private void setupWebView() {
        //初始化刷新控件
        setupRefreshLayout();

        //获取数据
        url = getIntent().getStringExtra("URL_");
        // An empty URL_ extra falls back to the intent's data URI, so the activity can be opened
        // either through start() or by a VIEW intent.
        if (TextUtils.isEmpty(url)) {
            url = getIntent().getDataString();
        }
        LogUtils.debug("--------------  WebView will load " + url);

        title = getIntent().getStringExtra("TITLE");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        //分享
        imageUrl = getIntent().getStringExtra("IMAGE_URL_INTENT");
        if (!TextUtils.isEmpty(imageUrl)) {

            setSetting1("分享", View.VISIBLE);
            this.shareTools = new ShareTools(activity);
            shareTools.setUrl(url);
            shareTools.setContent("绿野集-打造永不落幕的苗交会");
            shareTools.setTitle(title);
            Bitmap bm = BitmapCache.getBitmap(imageUrl);
            shareTools.setWXThumbImage(bm);
        }

        //初始化webView
        webView = findViewById(R.id.web_simple_view);
        progressBar = findViewById(R.id.pb_progressbar);

        WebSettings webSettings = webView.getSettings();
        // The package name is appended with no separator, so a page can detect this app from its
        // user agent.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + getPackageName());

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);// 设置支持本地存储

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setSavePassword(false);
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        //水平加载条
        progressBar.setMax(100);
        //进度条样式
        Drawable drawable = ColorUtils.getDrawable(activity, R.drawable.progress_bar_states);
        progressBar.setProgressDrawable(drawable);
        // Progress starts at 5 so the bar shows something before the first progress callback;
        // onProgressChanged ignores values below 5 to keep it from falling back.
        progressBar.setProgress(5);

        //解析kailin://web?url跳转
        if (!TextUtils.isEmpty(url) && url.startsWith("weltario://") && url.contains("weltario://web?url=")) {
            url = url.replace("weltario://web?url=", "");
            url = decodeUrl(url);
        }

        //监听
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                // Records the host of every page start, including redirects, so the JS bridge
                // checks the page that is loading now.
                pageHost = Uri.parse(s).getHost();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String uri) {
                if (!TextUtils.isEmpty(uri) && uri.startsWith("weltario://")) {
                    Intent intent;
                    if (uri.contains("weltario://web?url=")) {
                        uri = uri.replace("weltario://web?url=", "");
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    } else {
                        Uri url = Uri.parse(uri);
                        intent = new Intent(Intent.ACTION_VIEW, url);
                    }

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, uri);
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100; values 0 to 4 are skipped so the bar never drops
                // below its starting 5.
                if (newProgress >= 5) {
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
                // A title passed in the intent always wins. Otherwise the page's own title is
                // shown and also replaces the share title, which was set from the null intent
                // title.
                if (TextUtils.isEmpty(title)) {
                    setTitle(s);
                    if (shareTools != null) {
                        shareTools.setTitle(s);
                    }
                } else {
                    setTitle(title);
                }
            }
        });

        // The token bridge is only exposed on API 18 and above; on older devices pages never see
        // APPJS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.addJavascriptInterface(new JsTokenBridge(), "APPJS");
        }

        webView.loadUrl(url);
    }

    /**
     * Opens or creates the database under that name and reads its version to force a real read.
     * Any Throwable gives false, and the handle is closed in finally whether the read worked or
     * not. A null context or empty path returns false without touching storage.
     */
    public static boolean isDatabaseOpenable(Context context, String dbPath) {
        if (TextUtils.isEmpty(dbPath) || null == context) {
            return false;
        }
        boolean databaseReady = false;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = context.openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
            sqLiteDatabase.getVersion();
            databaseReady = true;
        } catch (Throwable ignore) {
        } finally {
            if (null != sqLiteDatabase) {
                try {
                    sqLiteDatabase.close();
                } catch (Exception ignore) {
                    LogUtils.error(ignore.getMessage());
                }
            }
        }
        return databaseReady;
    }

    /**
     * Returns false if any probe fails. For each name in DB_NAMES whose "local_"-prefixed file
     * exists under the app's databases folder, the unprefixed name is probed. If no such file
     * exists, a "dumyDb" database is probed instead and deleted when it can't be opened.
     */
    public static boolean checkWebViewDatabases(Context context) {
        boolean undermined = false;
        boolean databaseReady = true;
        for (String dbName : DB_NAMES) {
            if (new File(context.getFilesDir().getParentFile().getPath() + "/databases/local_" + dbName).exists()) {
                undermined = true;
                if (!isDatabaseOpenable(context, dbName)) {
                    databaseReady = false;
                }
            }
        }
        if (!undermined) {
            databaseReady = isDatabaseOpenable(context, "dumyDb");
            if (!databaseReady) {
                try {
                    context.deleteDatabase("dumyDb");
                } catch (Throwable ignore) {

                }
            }
        }
        return databaseReady;
    }


    private void setupRefreshLayout() {
        // The layout supports both pull down and pull up. Load-more is finished at once with no
        // data, and refresh reloads the WebView and ends the spinner straight away, without
        // waiting for the page to finish.
        refreshLayout = findViewById(R.id.slr);
        //下拉刷新
        refreshLayout.setHeaderTriggerRate(0.5f);//拉Header到触发高度的比率
        //刷新尾部
        refreshLayout.setFooterTriggerRate(0.5f);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setDisableContentWhenLoading(true);//是否在加载的时候禁止列表的操作
        refreshLayout.setDisableContentWhenRefresh(true);//是否在刷新的时候禁止列表的操作
        refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                super.onLoadMore(refreshlayout);
                refreshLayout.finishLoadMore();
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                super.onRefresh(refreshlayout);
                webView.reload();
                refreshLayout.finishRefresh();
            }
        });
    }

    /**
     * 简单打开浏览器
     */
    public static void start(Context context, String url, String title) {
        // FLAG_ACTIVITY_NEW_TASK lets this be called from a non-activity context such as an
        // application context or a service.
        Intent intent = new Intent();
        intent.setClass(context, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("URL_", url);
        intent.putExtra("TITLE", title);
        context.startActivity(intent);
    }


    /*==============================================================================================
     重写
     =============================================================================================*/

    @Override
    protected int getLayoutId() {
        // Only the URL_ extra is read here, not the data URI. When WebView's databases can't be
        // opened the page is offered to an outside app, or a toast says no browser was found, and
        // the activity finishes with layout id 0 instead of inflating activity_web.
        if (!checkWebViewDatabases(this)) {
            LogUtils.warn("web view disable");
            url = getIntent().getStringExtra("URL_");
            if (!TextUtils.isEmpty(url)) {
                Intent intent;
                if (url.contains("weltario://web?url=")) {
                    String target = url.replace("weltario://web?url=", "");
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                if (canResolveIntent(this, intent) == true) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "未检测到浏览器", Toast.LENGTH_SHORT).show();
                }
            }
            finish();
            return 0;
        } else {

            return R.layout.activity_web;
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that accept an implicit VIEW intent, the
     * same match startActivity would use.
     */
    public boolean canResolveIntent(Context ctx, Intent intent) {
        PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * A "%" not followed by two hex digits is escaped to "%25" first, so URLDecoder reads it as a
     * literal instead of throwing. "50%off%20now" becomes "50%25off%20now" and decodes to "50%off
     * now". The method returns null only if UTF-8 is unsupported.
     */
    public String decodeUrl(String url) {
        String decodeurl = null;
        try {
            decodeurl = URLDecoder.decode(url.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodeurl;
    }

    @Override
    public void onBackPressed() {
        // Back moves through the page history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left_menu:
            case R.id.rl_left_menu:
            case R.id.tv_left_menu:
                // The title bar's left button acts like back, but it calls finish() directly when
                // there is no history.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.tv_setting1:
                // shareTools exists only when an image URL was passed, which is also the only case
                // where this button is made visible.
                if (this.shareTools != null) {
                    shareTools.showAtLocation(webView);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown, which releases its renderer
        // and timers.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView stops its JavaScript timers and media while the activity is in the
        // background; onResume starts them again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= 11) {
            // Hardware acceleration is requested for the window (API 11 and above) before the
            // WebView is set up, so its rendering can use the GPU.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // The title bar is blanked before loading so no stale title shows until the intent title
        // or the page title arrives.
        setTitle("");
        setupWebView();
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {

    }

    /*==============================================================================================
     内部类
     =============================================================================================*/
    @SuppressLint("JavascriptInterface")
    private class JsTokenBridge {

        @JavascriptInterface
        public String getToken() {
            // Returns a JSON string such as {"token":"abc"}. The token is empty when none is
            // stored or when QRCodeCaptureActivity.isAppHost rejects the current pageHost. This
            // runs on the WebView's JavaScript thread, which is why pageHost is volatile.
            String token = "";
            //读取Token
            SharedPreferences preferences = getSharedPreferences("USER_HEADER_FILE", MODE_PRIVATE);
            String headerToken = preferences.getString("X-Miao-Token", "");
            // Only a page of the app's own host reads the token; any other page gets an empty one.
            if (!TextUtils.isEmpty(headerToken) && QRCodeCaptureActivity.isAppHost(pageHost)) {
                token = getSharedPreferences("USER_HEADER_FILE", MODE_PRIVATE)
                        .getString("X-Miao-Token", "");
            }
            // Wrapping the token in a JSON object gives the page the same shape whether or not a
            // token was returned.
            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
            } catch (Exception ignore) {
            }
            return json.toString();
        }
    }

}
