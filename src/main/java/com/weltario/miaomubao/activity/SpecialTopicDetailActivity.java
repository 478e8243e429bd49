/*
 * Shows the detail screen for one topic. The topic id comes from a deep link's id query parameter
 * or from the "Id" extra set by start, and a single request fetches the topic. Its title, image
 * banner, HTML body and author fill a header view, and its related supplies fill a two-column grid
 * below that header. The header is built inside setupRecycler, so its views exist only after
 * initListener runs, and the scroll listener, bindTopic and updateFollowButtons all depend on
 * them. Follow and unfollow requests update the cached author's follow_state in place, so later
 * clicks read the new state.
 */
package com.weltario.miaomubao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.DialogUtils;
import com.weltario.components.RecommendSuplyDecoration2;
import com.weltario.components.RecyclerViewBanner;
import com.weltario.components.recyclerview.adapter.BaseQuickAdapter;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.TopicSuplyAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.InfoBean;
import com.weltario.miaomubao.beans.RelateBean;
import com.weltario.miaomubao.beans.TopicDetailEntity;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.widget.pub.ShareTools;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.GsonUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpecialTopicDetailActivity extends BaseActivity {


    /**
     * Set from the launching intent's data in onCreate; when non-null, the topic id is taken from
     * its id query parameter instead of the extra.
     */
    private Uri dataUri = null;
    /**
     * Id sent with the /message request; onCreate always overwrites it, so it can become null when
     * neither the query parameter nor the extra is present.
     */
    private String topicId = "0";

    /**
     * Topic from loadTopic; it stays null until a successful response, which is why onClick checks
     * it before every use.
     */
    private InfoBean info;
    /**
     * The same list instance is handed to TopicSuplyAdapter, so loadTopic refills it in place and
     * then calls notifyDataSetChanged.
     */
    private ArrayList<RelateBean> relateList = new ArrayList<>();

    private ShareTools shareTools;

    private Toolbar toolbar;
    private RelativeLayout userLayout;
    private ImageView backImage;
    private ImageView topAvatar;
    private TextView topNameText;
    private TextView topAttentionText;
    private TextView shareText;


    private RelativeLayout authorLayout;
    private LinearLayout suplyLayout;
    private TextView titleText;
    private RecyclerViewBanner banner;
    private WebView webView;
    private TextView nameText;
    private ImageView avatarImage;
    private TextView attentionText;

    private RecyclerView recommendList;
    private TopicSuplyAdapter adapter;

    /**
     * Running vertical offset of the grid, summed from onScrolled deltas and reset to zero
     * whenever the list is back at its top.
     */
    private int scrollY = 0;
    /**
     * Logged-in user restored from shared preferences; its userid is compared with the author's
     * and with a supply creator's.
     */
    private XUser currentUser;

    /**
     * Puts the topic id under the "Id" extra, the key onCreate reads when there is no data URI.
     */
    public static void start(Activity activity, String id) {
        Intent intent = new Intent(activity, SpecialTopicDetailActivity.class).putExtra("Id", id);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_special_topic_detail;
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    /**
     * Binds the toolbar views, pads the toolbar for the status bar and wires the scroll fade; the
     * header views that the fade reads are created later, in setupRecycler.
     */
    @Override
    protected void initBasic(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.lb_toolbar);
        userLayout = findViewById(R.id.rl_user);
        backImage = findViewById(R.id.iv_back);
        topAvatar = findViewById(R.id.iv_topAvatar);
        topNameText = findViewById(R.id.tv_topName);
        topAttentionText = findViewById(R.id.tv_topAttention);
        shareText = findViewById(R.id.tv_share);

        recommendList = findViewById(R.id.rl_recommend_suply);

        backImage.setOnClickListener(this);
        topAvatar.setOnClickListener(this);
        topAttentionText.setOnClickListener(this);
        shareText.setOnClickListener(this);

        shareTools = new ShareTools(activity);

        ImmersionBar.setTitleBar(activity, toolbar);

        // At 0 the toolbar is transparent with white icons and the mini author bar is hidden,
        // matching an unscrolled list.
        updateTitleAlpha(0);

        currentUser = new XUser();
        SharedPrefsUtil.loadObject(activity, currentUser);

        recommendList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(-1) is false only at the very top, where the offset is reset
                // and the toolbar returns to transparent.
                if (recommendList.canScrollVertically(-1)) {
                    scrollY += dy;

                    // authorLayout belongs to the header, so this listener relies on
                    // createHeaderView having run before any scroll.
                    float zero = authorLayout.getTop();
                    float current = scrollY * 1.0f;
                    float offset = zero - toolbar.getHeight();
                    // Fraction of the distance until the author row reaches the toolbar's bottom
                    // edge; e.g. an author row top of 600 px and a toolbar of 150 px give an
                    // offset of 450, and a scrollY of 225 gives 0.5.
                    float precent = current / offset;

                    updateTitleAlpha(precent);
                } else {
                    scrollY = 0;
                    updateTitleAlpha(0);
                }
            }
        });
    }

    /**
     * Maps the scroll fraction to toolbar styling: icons fade out toward 0.5 and back in after it,
     * changing from white to green at the midpoint, while the background opacity grows with the
     * fraction.
     */
    private void updateTitleAlpha(float precent) {

        // Above 0.99 the toolbar is solid white with opaque icons; fractions above 1, reached once
        // the author row has scrolled past, also land here.
        if (precent > 0.99f) {
            backImage.setAlpha(1f);
            shareText.setAlpha(1f);
            userLayout.setVisibility(View.VISIBLE);
            int color = Color.rgb(255, 255, 255);
            toolbar.setBackgroundColor(color);
        } else {
            // V-shaped fade: 0 gives 1, 0.25 gives 0.5, 0.5 gives 0 and 0.75 gives 0.5, so the
            // icons are invisible at the moment their colour swaps.
            float alpha = (float) (Math.abs(0.5 - precent) * 2);
            backImage.setAlpha(alpha);
            shareText.setAlpha(alpha);
            userLayout.setAlpha(alpha);

            // Past the midpoint the background is mostly white, so green icons replace white ones
            // and the mini author bar is shown, with its alpha still following the fade.
            if (precent > 0.49f) {
                backImage.setImageResource(R.drawable.icon_back_green);
                shareText.setTextColor(this.getResources().getColor(R.color.color_009b4c));
                userLayout.setVisibility(View.VISIBLE);
            } else {
                backImage.setImageResource(R.drawable.icon_back_white);
                shareText.setTextColor(this.getResources().getColor(R.color.color_ffffff));
                userLayout.setVisibility(View.INVISIBLE);
            }

            // The fraction scaled to 0–255 becomes the alpha of white; e.g. 0.5 gives 127, a
            // half-opaque bar.
            int opacity = (int) (precent * 255);
            int color = Color.argb(opacity, 255, 255, 255);
            toolbar.setBackgroundColor(color);
        }
    }

    /**
     * Inflates the grid header, stores its views in fields for bindTopic, updateFollowButtons and
     * the scroll listener, and prepares the WebView that shows the topic body.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private View createHeaderView() {
        // Inflated without a parent because the adapter attaches it as its header view.
        View header = getLayoutInflater().inflate(R.layout.header_topic_detail, null);

        authorLayout = header.findViewById(R.id.rl_author);
        suplyLayout = header.findViewById(R.id.ll_suply);
        titleText = header.findViewById(R.id.tv_title);
        nameText = header.findViewById(R.id.tv_name);
        avatarImage = header.findViewById(R.id.iv_avatar);
        attentionText = header.findViewById(R.id.tv_attention);
        banner = header.findViewById(R.id.rv_banner);
        webView = header.findViewById(R.id.wb_webview);

        // These use the same ids as avatarImage and attentionText and so are the same views; their
        // clicks reach onClick as iv_avatar and tv_attention.
        ImageView avatar = header.findViewById(R.id.iv_avatar);
        TextView attention = header.findViewById(R.id.tv_attention);

        // JavaScript is required by the script injected in onPageFinished, which attaches the
        // image tap handlers.
        webView.getSettings().setJavaScriptEnabled(true);

        // The WebView lives inside the RecyclerView header, so its own scrolling and scrollbars
        // are off and the grid scrolls instead; blocking descendant focus stops the WebView's
        // children from taking focus.
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        webView.setWebViewClient(new MyWebViewClient());
        // The name "imagelistner" must match window.imagelistner in the script from
        // injectImageClick, or image taps do nothing.
        webView.addJavascriptInterface(new ImageBridge(activity), "imagelistner");

        avatar.setOnClickListener(this);
        attention.setOnClickListener(this);

        return header;
    }

    @Override
    protected void initData() {

    }

    /**
     * Builds the grid and its header before requesting the topic, so the adapter and the header
     * fields exist when the response is bound.
     */
    @Override
    protected void initListener() {
        setupRecycler();
        loadTopic(topicId);
    }

    /**
     * GETs /message with the topic id and, if a parsed result carries info, binds the header and
     * then shows or hides the related-supply section. A failure, or a response without info,
     * leaves the screen unchanged.
     */
    private void loadTopic(String topicId) {
        presenter.get(activity, ApiRequestParams.apiUrl("/message"), ApiRequestParams.idStringOnlyParams(topicId), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                TopicDetailEntity result = GsonUtil.fromJson(data, TopicDetailEntity.class);
                if (result != null) {

                    info = result.getInfo();
                    if (info != null) {
                        bindTopic(info);

                        // The cast requires getRelate to return an ArrayList instance; any other
                        // List type throws ClassCastException here.
                        ArrayList<RelateBean> relateBeans = (ArrayList<RelateBean>) info.getRelate();

                        if (relateBeans != null && relateBeans.size() > 0) {
                            relateList.clear();
                            relateList.addAll(relateBeans);
                            adapter.notifyDataSetChanged();
                            suplyLayout.setVisibility(View.VISIBLE);
                        } else {
                            suplyLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String msg) {

            }
        });
    }

    /**
     * Sets up a two-column grid whose header spans the full width, and routes taps on items and on
     * their ask-price buttons.
     */
    private void setupRecycler() {
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 is the header added below and takes both spans; each supply takes
                // one, so supplies appear two per row.
                if (position == 0) return 2;
                else return 1;
            }
        });

        adapter = new TopicSuplyAdapter(relateList);
        adapter.addHeaderView(createHeaderView());
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                RelateBean data = (RelateBean) adapter.getItem(position);
                if (data != null) {
                    // Opens the tapped supply, passing its sid under the "ID" extra.
                    startActivity(new Intent(activity, SupplyDetailActivity.class)
                            .putExtra("ID", data.getSid()));
                }
            }
        });
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                // Only the ask-price button is acted on; any other child click does nothing.
                if (id == R.id.tv_askPrice) {
                    RelateBean data = (RelateBean) adapter.getItem(position);
                    if (data != null) {
                        XUser user = data.getCreate_user();
                        if (user != null) {
                            // A user cannot ask themselves for a price, so this shows a toast;
                            // otherwise a chat opens with the supply's creator passed as
                            // CURRENT_TALKING_USER.
                            if (user.getUserid().equals(currentUser.getUserid())) {
                                ToastUtils.show(SpecialTopicDetailActivity.this.activity, "无法向自己询价！");
                            } else {
                                startActivity(new Intent(activity, SessionActivity.class)
                                        .putExtra("CURRENT_TALKING_USER", user));
                            }
                        } else {
                            // With no creator there is nobody to contact, so a toast is shown
                            // instead.
                            ToastUtils.show(SpecialTopicDetailActivity.this.activity, "没有联系信息！");
                        }
                    }
                }
            }
        });

        recommendList.setLayoutManager(layoutManager);
        recommendList.addItemDecoration(new RecommendSuplyDecoration2(activity));
        recommendList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Follow state is read once up front, and a missing topic or author counts as 0, not
        // followed.
        int state = info != null && info.getCreate_user() != null ? info.getCreate_user().getFollow_state() : 0;

        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_avatar:
            case R.id.iv_topAvatar:
                if (info != null && info.getCreate_user() != null) {
                    startActivity(new Intent(activity, OtherUserHomeActivity.class)
                            .putExtra("USER_INFO", info.getCreate_user()));
                }
                break;
            case R.id.tv_attention:
            case R.id.tv_topAttention:
                if (info != null && info.getCreate_user() != null) {
                    // A follow_state of 0 means not followed; any other value leads to unfollow,
                    // behind a confirmation.
                    if (state == 0) {
                        followUser(info.getCreate_user());
                    } else {
                        confirmUnfollow(info.getCreate_user());
                    }
                }
                break;
            case R.id.tv_share:
                if (info == null) break;
                // Prepares sharing of the topic's url, title and synopsis; a thumbnail is added
                // only when the topic has a cover image.
                shareTools.initShareContent(
                        info.getUrl(),
                        info.getTitle(),
                        info.getSynopsis(),
                        null);

                List<InfoBean.ImageBean> images = info.getCover();
                if (images != null && images.size() > 0) {
                    // The thumbnail is looked up in BitmapCache under the first cover's URL after
                    // it passes through ToastUtils.getImageUrl.
                    Bitmap bm = BitmapCache.getBitmap(ToastUtils.getImageUrl(images.get(0).getUrl()));
                    shareTools.setWXThumbImage(bm);
                }
                shareTools.show(shareText);
                break;
            default:
                break;
        }
        // The base class receives every click after the local handling.
        super.onClick(v);
    }

    /**
     * POSTs the author's userid to the follow endpoint; only a response whose message is "OK" sets
     * follow_state to 1 and restyles both buttons.
     */
    private void followUser(XUser follow_user) {
        if (follow_user == null) return;

        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        params.put("followed_userid", follow_user.getUserid());

        presenter.post(activity,
                ApiRequestParams.apiUrl("/discover/followed/create"),
                params,
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String data) {
                        JSONObject json = JsonUtils.parseObject(data);
                        if (json == null) return;
                        String message = JsonUtils.getString(json, "message");
                        if ("OK".equals(message)) {
                            ToastUtils.show(activity, "关注成功");
                            // follow_user is the object that info holds, so this in-place change
                            // is what the next onClick reads.
                            follow_user.setFollow_state(1);
                            updateFollowButtons(follow_user);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String msg) {

                    }
                });
    }

    /**
     * Shows a confirmation dialog first and sends the unfollow request only on confirm; an "OK"
     * message then sets follow_state back to 0.
     */
    private void confirmUnfollow(final XUser follow_user) {
        if (follow_user == null) return;

        DialogUtils.createConfirmDialog(activity, "确定取消关注？", "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HttpRequest.RequestParams params = HttpClientManager.newRequest();
                params.put("followed_userid", follow_user.getUserid());
                presenter.post(activity,
                        ApiRequestParams.apiUrl("/discover/followed/delete"),
                        params,
                        new EmptyCallback() {
                            @Override
                            public void onSuccess(int statusCode, String data) {
                                JSONObject json = JsonUtils.parseObject(data);
                                if (json == null) return;
                                String message = JsonUtils.getString(json, "message");
                                if ("OK".equals(message)) {
                                    ToastUtils.show(activity, "取消关注成功");
                                    follow_user.setFollow_state(0);
                                    updateFollowButtons(follow_user);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String msg) {

                            }
                        });
            }
        }).show();
    }

    /**
     * Hides both follow buttons first, so they stay hidden for a null author or when the author is
     * the logged-in user; otherwise both are shown, green when not followed and gray when
     * followed.
     */
    final void updateFollowButtons(XUser author) {
        topAttentionText.setVisibility(View.GONE);
        attentionText.setVisibility(View.GONE);
        if (author == null) return;

        if (author.getUserid().equals(currentUser.getUserid())) return;
        topAttentionText.setVisibility(View.VISIBLE);
        attentionText.setVisibility(View.VISIBLE);

        if (author.getFollow_state() == 0) {
            topAttentionText.setText("关注");
            topAttentionText.setTextColor(this.getResources().getColor(R.color.color_ffffff));
            topAttentionText.setBackgroundResource(R.drawable.green_r4);

            attentionText.setText("关注");
            attentionText.setTextColor(this.getResources().getColor(R.color.color_ffffff));
            attentionText.setBackgroundResource(R.drawable.green_r4);
        } else {
            topAttentionText.setText("关注");
            topAttentionText.setTextColor(this.getResources().getColor(R.color.rgb_a5a5a5));
            topAttentionText.setBackgroundResource(R.drawable.shape_gray_round);

            attentionText.setText("关注");
            attentionText.setTextColor(this.getResources().getColor(R.color.rgb_a5a5a5));
            attentionText.setBackgroundResource(R.drawable.shape_gray_round);
        }
    }

    /**
     * Gives the topic images to the banner; a tap opens ShowImageActivity at the tapped position,
     * and each switch loads the image for the new position.
     */
    private void setupBanner(final ArrayList<InfoBean.ImageBean> images) {

        final ArrayList<String> urls = new ArrayList<>();

        banner.setIndicatorInterval(2000);
        banner.setOnRvBannerClickListener(new RecyclerViewBanner.OnRvBannerClickListener() {
            @Override
            public void onBannerClick(int position, View view) {
                if (images != null && images.size() > 0) {
                    // The URL list is rebuilt from images on each tap, so it matches the banner's
                    // data.
                    urls.clear();
                    for (InfoBean.ImageBean image : images) {
                        urls.add(image.getUrl());
                    }
                    // The intent carries only the position, so the URL list travels through this
                    // static field and must be stored before the activity starts.
                    MyApp.tokenStore = urls;
                    Intent intent = new Intent(activity, ShowImageActivity.class);
                    intent.putExtra(ShowImageActivity.EXTRA_POSITION, position);
                    startActivity(intent);
                }
            }
        });
        banner.setOnSwitchRvBannerListener(new RecyclerViewBanner.OnSwitchRvBannerListener() {
            @Override
            public void onSwitch(int position, RoundedImageView rivBanner) {
                imageLoader.displayImage(images.get(position).getUrl(), rivBanner);
            }
        });
        banner.setRvBannerData(images);
    }

    /**
     * Fills the header with the title, a banner when images exist, the HTML body and, when an
     * author is present, the author's name, avatars and follow buttons.
     */
    private void bindTopic(InfoBean info) {
        if (info == null) return;

        titleText.setText(info.getTitle());

        if (info.getImage() != null && info.getImage().size() > 0) {
            setupBanner((ArrayList<InfoBean.ImageBean>) info.getImage());
        }

        // The content is loaded as an HTML string with no base URL; onPageFinished then adds the
        // image script.
        webView.loadDataWithBaseURL(null, info.getContent(), "text/html", "utf-8", null);

        XUser author = info.getCreate_user();
        // Without an author, the name, avatar and follow views are left untouched.
        if (author == null) return;

        topNameText.setText(author.getNickname());
        imageLoader.displayImage(author.getAvatar(), topAvatar);
        nameText.setText(author.getNickname());
        imageLoader.displayImage(author.getAvatar(), avatarImage);

        updateFollowButtons(author);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the topic id before super.onCreate, so it is already set when the base class's setup
     * runs; a deep link's id parameter is used in place of the "Id" extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        dataUri = getIntent().getData();
        if (dataUri != null) {
            topicId = dataUri.getQueryParameter("id");
        } else {
            topicId = getIntent().getStringExtra("Id");
        }
        super.onCreate(savedInstanceState);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels every link navigation inside the WebView, and nothing here
            // opens the URL anywhere else.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after the HTML has loaded, when the img elements exist for the script to find.
            injectImageClick();
        }
    }

    /** Opens a tapped image of the page; NewsDetailActivity's article registers it too. */
    static final class ImageBridge {
        /**
         * Used to start ShowImageActivity from the page callback.
         */
        private final Activity activity;

        ImageBridge(Activity activity) {
            this.activity = activity;
        }

        /**
         * Called from the page script on a WebView background thread, not the UI thread; it starts
         * ShowImageActivity with the tapped image's URL under EXTRA_URL.
         */
        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void openImage(String imgurl) {//注意此处的参数 图片url
            Intent intent = new Intent(activity, ShowImageActivity.class);
            intent.putExtra(ShowImageActivity.EXTRA_URL, imgurl);
            activity.startActivity(intent);
        }
    }

    // Fits every image to the page width and routes image taps to ImageBridge.openImage
    private void injectImageClick() {
        // Runs as a javascript: URL in the page loaded by bindTopic, so the styles and tap
        // handlers reach only the img elements present when it runs.
        webView.loadUrl("javascript:(function(){"
                + "var objs = document.getElementsByTagName('img'); "
                + "for(var i=0;i<objs.length;i++)  "
                + "{"
                + "var img = objs[i];       "
                + "img.style.width = '100%';       img.style.height = 'auto';       "
                + "objs[i].onclick=function()      "
                + "{          "
                + "window.imagelistner.openImage(this.src);      "
                + "}  "
                + "}" + "})()");
    }
}
