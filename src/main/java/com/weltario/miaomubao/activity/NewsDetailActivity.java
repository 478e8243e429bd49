/*
 * Shows one news article fetched from the /news endpoint by id, rendering its HTML content in a
 * WebView with the title shown above it. The id comes from a deep link's query string or an intent
 * extra, and the share link comes from an extra or the intent's data string. Pull-to-refresh calls
 * loadNews again. Each finished page gets a script that sizes images to full width and sends image
 * taps to the imagelistner bridge. A share action is offered only when the article has a title
 * picture.
 */
package com.weltario.miaomubao.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.beans.NewsDetailBean;
import com.weltario.miaomubao.widget.pub.ShareTools;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.GsonUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

public class NewsDetailActivity extends BaseActivity {

    private ShareTools shareTools;
    private SmartRefreshLayout refreshLayout;

    private String imageUrl = "";

    private WebView webView;
    private TextView titleText;
    private LinearLayout contentLayout;
    private String shareUrl = "";
    private Uri dataUri;
    private String newsId;

    /**
     * Makes every image fit the page width and forwards image taps to the JavaScript interface
     * registered as imagelistner in initWebView.
     */
    private void injectImageScript() {
        String js = "javascript:(function(){var objs = document.getElementsByTagName('img'); for(var i=0;i<objs.length;i++)  {var img = objs[i];       img.style.width = '100%';       img.style.height = 'auto';       objs[i].onclick=function()      {          window.imagelistner.openImage(this.src);      }  }})()";
        webView.loadUrl(js);
    }


    /**
     * Builds the share sheet from the article title and the cached title image, and adds the share
     * action only when a title picture URL is present.
     */
    private void setupShare(NewsDetailBean bean) {
        imageUrl = bean.getNews().getTitle_pic();
        if (!TextUtils.isEmpty(imageUrl)) {
            setSetting1("分享", 0);
            shareTools = new ShareTools(activity);
            shareTools.setUrl(shareUrl);
            shareTools.setContent("苗木宝-打造永不落幕的苗交会");
            shareTools.setTitle(bean.getNews().getTitle());
            Bitmap bitmap = BitmapCache.getBitmap(imageUrl);
            shareTools.setWXThumbImage(bitmap);
        }
    }

    private void initWebView() {
        contentLayout = (LinearLayout) findViewById(R.id.llbg);
        titleText = (TextView) findViewById(R.id.tv_title1);
        webView = (WebView) findViewById(R.id.webview);
        // Blocks descendant focus so the WebView does not take focus from the rest of the layout.
        webView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        // Registers the bridge under the name that the injected image script calls.
        webView.addJavascriptInterface(new SpecialTopicDetailActivity.ImageBridge(activity), "imagelistner");
    }

    /**
     * Load-more is disabled, so the load-more callback only closes its indicator; refresh
     * re-fetches the article.
     */
    private void initRefresh() {
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.slr);
        refreshLayout.setHeaderTriggerRate(0.5f);
        refreshLayout.setFooterTriggerRate(0.5f);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setDisableContentWhenLoading(true);
        refreshLayout.setDisableContentWhenRefresh(true);

        refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                loadNews();
            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                NewsDetailActivity.this.refreshLayout.finishLoadMore();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Blanks the page and clears history before detaching and destroying the WebView. It
            // is removed from its parent first, and the field is nulled so later code skips it.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("苗木宝");
        initWebView();
    }

    @Override
    protected void initListener() {
        loadNews();
        initRefresh();
    }

    @Override
    protected void initData() {
        contentLayout.setOnClickListener(this);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Reads the id and share link before super.onCreate, so both are set before the base class
        // starts.
        dataUri = getIntent().getData();
        if (dataUri!=null){
            // A deep link takes the id from its query string; a missing id parameter leaves it null.
            newsId = dataUri.getQueryParameter("id");
        } else{
            newsId = getIntent().getStringExtra("id");
        }

        shareUrl = getIntent().getStringExtra("URL_");
        if (TextUtils.isEmpty(shareUrl)) {
            // When no URL_ extra is given, the full deep-link string is used as the share link.
            shareUrl = getIntent().getDataString();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_menu:
            case R.id.tv_left_menu:
            case R.id.rl_left_menu:
                finish();
                break;
            case R.id.tv_setting1:
                if (shareTools != null) {
                    shareTools.show(contentLayout);
                }
                break;
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from following links tapped inside the article.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            injectImageScript();
        }
    }
    private void loadNews(){
        // Both outcomes end the refresh indicator; a successful response loads the content HTML
        // with no base URL and then sets up sharing.
        presenter.request(activity, ApiRequestParams.apiUrl("/news"), ApiRequestParams.idStringOnlyParams(newsId), new CollectingCallback<NewsDetailBean>() {
            @Override
            public void onFailure(int statusCode, String error) {
                refreshLayout.finishRefresh();
            }

            @Override
            public void onMessage(String info) {
            }

            @Override
            public void onSuccess(int statusCode, String json) {
                NewsDetailBean bean = GsonUtil.fromJson(json, NewsDetailBean.class);
                String page = bean.getNews().getContent();
                webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
                titleText.setText(bean.getNews().getTitle());
                setupShare(bean);
                refreshLayout.finishRefresh();
            }
        });
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_news_detail;
    }
}
