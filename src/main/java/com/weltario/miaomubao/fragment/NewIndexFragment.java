/*
 * The app's home screen: a fragment that binds a scrolling page of sections (a header banner
 * carousel, shortcut entries, recommended supplies, the latest supplies, recommended groups and
 * featured topics) and fills each section from its own POST request. loadData starts every request
 * and resets the paging cursors. Pull-to-refresh calls loadData again, and load-more asks for the
 * next page of the latest supplies. A single AMap location fix goes through a Handler and is
 * stored with SharedPrefsUtil in the shared XConfig, which onResume, the permission result and the
 * ObservableData observer also read and write. Badge dots follow the counts held by
 * UserCountManager.
 */
package com.weltario.miaomubao.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.DensityUtils;
import com.weltario.components.DialogUtils;
import com.weltario.components.DuPointer;
import com.weltario.components.MyNestedScrollView;
import com.weltario.components.NestedListView;
import com.weltario.components.ObservableScrollView;
import com.weltario.components.RecommendGroupDecoration;
import com.weltario.components.RecommendSuplyDecoration;
import com.weltario.components.RecyclerViewBanner;
import com.weltario.components.hirayclay.Align;
import com.weltario.components.hirayclay.StackLayoutManager;
import com.weltario.components.hirayclay.Config;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.ActivitiesActivity;
import com.weltario.miaomubao.activity.FindNewsActivity;
import com.weltario.miaomubao.activity.GroupActivity;
import com.weltario.miaomubao.activity.GroupWantedActivity;
import com.weltario.miaomubao.activity.MyAuthorizeActivity;
import com.weltario.miaomubao.activity.MyNurseryActivity;
import com.weltario.miaomubao.activity.MyPurchaseProjectActivity;
import com.weltario.miaomubao.activity.MySupplyActivity;
import com.weltario.miaomubao.activity.PlantAllianceActivity;
import com.weltario.miaomubao.activity.PlantMapActivity;
import com.weltario.miaomubao.activity.PlantTypeActivity;
import com.weltario.miaomubao.activity.QRCodeCaptureActivity;
import com.weltario.miaomubao.activity.ReceivedAllQuoteActivity;
import com.weltario.miaomubao.activity.ReceivedPurchaseActivity;
import com.weltario.miaomubao.activity.SearchAtIndexActivity;
import com.weltario.miaomubao.activity.SearchPlantUtilityActivity;
import com.weltario.miaomubao.activity.SelectLocationActivity;
import com.weltario.miaomubao.activity.SendAllActivity;
import com.weltario.miaomubao.activity.SpecialTopicDetailActivity;
import com.weltario.miaomubao.activity.SupplyDetailActivity;
import com.weltario.miaomubao.activity.WebActivity;
import com.weltario.miaomubao.adapter.DiscoveryGroupAdapter;
import com.weltario.miaomubao.adapter.Index2Adapter;
import com.weltario.miaomubao.adapter.RecommendSuplyAdapter;
import com.weltario.miaomubao.adapter.SpecialTopicAdapter;
import com.weltario.miaomubao.beans.Banner2;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.beans.InfoBean;
import com.weltario.miaomubao.beans.RecommendsGroupEntity;
import com.weltario.miaomubao.beans.RecommentSupplyEntity;
import com.weltario.miaomubao.beans.SpecialTopicEntity;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.beans.SupplysBean;
import com.weltario.miaomubao.beans.XConfig;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.beans._Address;
import com.weltario.miaomubao.interfaces.RoleSelectListener;
import com.weltario.miaomubao.interfaces.ScrollViewListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.ObservableData;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.GsonUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ScreenUtil;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the CountListener that UserCountManager calls on count changes (onUpdated) and as an
 * Observer of ObservableData, whose address messages reach update.
 */
public class NewIndexFragment extends BaseFragment implements CountListener, Observer {
  /**
   * Receives role switches from the buy, sell and broker entries and from the workbench. It is
   * called without a null check, so setTabSwitchListener must run before any of those can be
   * tapped.
   */
  private RoleSelectListener tabSwitchListener;

  //区域1.搜索栏
  private RelativeLayout searchLayout, topLayout,titleLayout;
  private TextView locationText, scanText;
  private ImageView sendButton;

  //区域2.Banner
  private RecyclerViewBanner banner;

  //区域3.功能入口
  private Toolbar toolbarSearch;
  /**
   * Underline whose left margin follows the horizontal scroll of the shortcut row. See
   * initLayoutWidth.
   */
  private TextView lineView;
  private ObservableScrollView horizontalScrollView;
  private LinearLayout exhibitionLayout, screenWidthLayout;
  /**
   * Badge dots that refreshIndicators shows or hides from the user's counts.
   */
  private DuPointer quotePointer, entrustPointer, purchasePointer;

  //区域4.推荐苗木，最新苗木和发现群聊
  private MyNestedScrollView scrollView;
  /**
   * Section wrappers. The load callbacks show a section when items arrive and hide it when its
   * list ends up empty.
   */
  private LinearLayout newSupplyContainer, discoveryContainer, recommendContainer, topicContainer;
  private RecyclerView topicList, newSupplyList, recommendSupplyList, discoveryGroupList;
  private TextView titleText, descText;
  /**
   * Hold the most recently started topic text animators, so the next item change and onDestroyView
   * can cancel them.
   */
  private ObjectAnimator titleAnimator, descAnimator;

  /**
   * Both adapters are the same class, each bound to its own list and RecyclerView.
   */
  private RecommendSuplyAdapter recommendSupplyAdapter, newSupplyAdapter;
  private DiscoveryGroupAdapter discoveryGroupAdapter;
  private StackLayoutManager stackManager;
  private SpecialTopicAdapter topicAdapter;
  /**
   * Parameters of the latest groups request. loadRecommendGroups overwrites them on every call.
   */
  private HttpRequest.RequestParams requestParams;

  /**
   * Outer list. It carries headerView as a header and receives indexAdapter in initData.
   */
  private NestedListView listView;
  private Index2Adapter indexAdapter;
  private View headerView;
  private ObservableData observableData;
  private SmartRefreshLayout refreshLayout;
  /**
   * page is the current page of the latest supplies: it is reset to 1 by loadData and incremented
   * by load-more. groupSeq is the groups cursor, where -1 means first page.
   */
  private int page, groupSeq;
  /**
   * Shared by loadRecommendGroups and loadTopics and overwritten by each call. No callback reads
   * it back.
   */
  private String requestUrl;
  /**
   * The adapters hold these lists, so every load mutates them in place and then calls
   * notifyDataSetChanged. Reassigning a field would detach it from its adapter.
   */
  private List<SupplysBean> recommendSupplys = new ArrayList<SupplysBean>();
  private List<SupplysBean> newSupplys = new ArrayList<SupplysBean>();
  private List<Group> groups = new ArrayList<Group>();
  private List<InfoBean> topics = new ArrayList<InfoBean>();

  /**
   * Tells BaseFragment to apply immersion-bar handling to this screen.
   */
  @Override
  protected boolean isImmersionBarEnabled() {
    return true;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_new_index;
  }

  /**
   * The framework needs a public no-argument constructor to recreate a fragment.
   */
  public NewIndexFragment() {

  }

  /**
   * Binds every view and listener and builds the adapters that the load callbacks later notify. It
   * must complete before initData, because that method binds indexAdapter and starts the requests.
   */
  @Override
  protected void initBasic(Bundle savedInstanceState) {

    //fragment监听
    observableData = ObservableData.getInstance();
    // Registration stays active until onDestroyView deletes this observer.
    observableData.addObserver(this);
    //首页
    scrollView = (MyNestedScrollView) findViewById(R.id.nsv_myscrollview);
    topicList = (RecyclerView) findViewById(R.id.rl_topic);
    newSupplyList = (RecyclerView) findViewById(R.id.rl_new_suply);
    discoveryGroupList = (RecyclerView) findViewById(R.id.rl_discovery_group);
    recommendSupplyList = (RecyclerView) findViewById(R.id.rl_recommend_suply);
    // Nested scrolling is off for all four lists so that the outer MyNestedScrollView alone
    // handles scrolling. Making them non-focusable keeps them from taking focus when laid out.
    topicList.setNestedScrollingEnabled(false);
    newSupplyList.setNestedScrollingEnabled(false);
    discoveryGroupList.setNestedScrollingEnabled(false);
    recommendSupplyList.setNestedScrollingEnabled(false);
    topicList.setFocusable(false);
    newSupplyList.setFocusable(false);
    discoveryGroupList.setFocusable(false);
    recommendSupplyList.setFocusable(false);
    newSupplyContainer = (LinearLayout) findViewById(R.id.ll_new_suply);
    discoveryContainer = (LinearLayout) findViewById(R.id.ll_discovery_group);
    recommendContainer = (LinearLayout) findViewById(R.id.ll_recommend_suply);
    topicContainer = (LinearLayout) findViewById(R.id.ll_special_topic);
    titleText = (TextView) findViewById(R.id.tv_title);
    descText = (TextView) findViewById(R.id.tv_des);
    //工具栏
    topLayout = (RelativeLayout) findViewById(R.id.rl_top);
    titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
    searchLayout = (RelativeLayout) findViewById(R.id.rl_search);
    locationText = (TextView) findViewById(R.id.tv_location);
    scanText = (TextView) findViewById(R.id.tv_scan);
    sendButton = (ImageView) findViewById(R.id.iv_send);
    // The fragment is the click listener for the toolbar views and the header entries. onClick
    // picks the action by view id.
    searchLayout.setOnClickListener(this);
    locationText.setOnClickListener(this);
    scanText.setOnClickListener(this);
    sendButton.setOnClickListener(this);
    //listview
    headerView = getLayoutInflater().inflate(R.layout.header_new_index_listview, null);
    horizontalScrollView = headerView.findViewById(R.id.hs_View);
    lineView = (TextView) headerView.findViewById(R.id.tv_line);
    screenWidthLayout = (LinearLayout) headerView.findViewById(R.id.ll_screen_width);
    exhibitionLayout = (LinearLayout) headerView.findViewById(R.id.ll_exhibition);
    quotePointer = (DuPointer) headerView.findViewById(R.id.dp_has_quote);
    entrustPointer = (DuPointer) headerView.findViewById(R.id.dp_has_entrust);
    purchasePointer = (DuPointer) headerView.findViewById(R.id.dp_has_purchase);
    // Each header entry routes to onClick. An id that has no case there does nothing.
    headerView.findViewById(R.id.ll_send_purchase).setOnClickListener(this);
    headerView.findViewById(R.id.ll_received_quote).setOnClickListener(this);
    headerView.findViewById(R.id.ll_brand_show).setOnClickListener(this);
    headerView.findViewById(R.id.ll_plant_map).setOnClickListener(this);
    headerView.findViewById(R.id.ll_send_supply).setOnClickListener(this);
    headerView.findViewById(R.id.ll_received_purchase).setOnClickListener(this);
    headerView.findViewById(R.id.ll_send_entrust).setOnClickListener(this);
    headerView.findViewById(R.id.ll_add_nursery).setOnClickListener(this);
    headerView.findViewById(R.id.ll_search_plant).setOnClickListener(this);
    headerView.findViewById(R.id.ll_plant_type).setOnClickListener(this);
    headerView.findViewById(R.id.ll_alliance).setOnClickListener(this);
    headerView.findViewById(R.id.ll_news).setOnClickListener(this);
    headerView.findViewById(R.id.ll_buy).setOnClickListener(this);
    headerView.findViewById(R.id.ll_sell).setOnClickListener(this);
    headerView.findViewById(R.id.ll_broker).setOnClickListener(this);
    headerView.findViewById(R.id.ll_display).setOnClickListener(this);
    headerView.findViewById(R.id.ll_exhibition).setOnClickListener(this);
    listView = (NestedListView) findViewById(R.id.xlv_index2);
    // The header is added here, before initData calls setAdapter. Older ListView versions reject
    // addHeaderView after an adapter is set.
    listView.addHeaderView(headerView);
    toolbarSearch = (Toolbar) findViewById(R.id.toolbar_search);
    toolbarSearch.setOnClickListener(this);
    // Lets ImmersionBar fit the collapsed search toolbar below the status bar.
    ImmersionBar.setTitleBar(getActivity(), toolbarSearch);

    // indexAdapter keeps a reference to bannerList, which loadBanners refills in place.
    indexAdapter = new Index2Adapter(activity, bannerList);

    // Forwards a workbench tab choice from the list adapter to the role listener.
    indexAdapter.setWorkbenchListener(selectedTab -> tabSwitchListener.onRoleSelected(selectedTab));

    // The location check comes first. If permission is missing, the system prompt is asynchronous,
    // and the rest of the setup goes ahead without waiting for it. initLayoutWidth and initBanner
    // need the headerView lookups done above.
    checkLocationPermission();
    initLayoutWidth();
    initBanner();
    initRecommendSupplyList();
    initNewSupplyList();
    initGroupList();
    initTopicStack();
    initRefreshLayout();
  }

  /**
   * Must be set before the user can tap a role entry. See the field comment.
   */
  public void setTabSwitchListener(RoleSelectListener listener) {
    tabSwitchListener = listener;
  }

  /**
   * Requests start once the header or footer is pulled half its height (rate 0.5). Content is
   * disabled while a refresh or load-more is active, which blocks taps during that time.
   */
  private void initRefreshLayout() {
    refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
    refreshLayout.setHeaderTriggerRate(0.5f);
    refreshLayout.setFooterTriggerRate(0.5f);
    refreshLayout.setEnableLoadMore(true);
    refreshLayout.setEnableAutoLoadMore(true);
    refreshLayout.setDisableContentWhenLoading(true);
    refreshLayout.setDisableContentWhenRefresh(true);

    refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
      @Override
      public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

        super.onLoadMore(refreshLayout);
        // Load-more is possible only once newest supplies exist. page is incremented before the
        // request, so the first load-more asks for page 2.
        if (newSupplys != null && newSupplys.size() > 0) {
          page++;
          loadNewSupplys(page);
        }
        // The footer closes at once and does not wait for the request. An empty page is reported
        // through newSupplyAdapter.loadMoreEnd in loadNewSupplys.
        NewIndexFragment.this.refreshLayout.finishLoadMore();
      }

      @Override
      public void onRefresh(@NonNull RefreshLayout refreshLayout) {

        super.onRefresh(refreshLayout);
        // A refresh reloads every section from its first page, through the cursor resets in
        // loadData.
        loadData();
        NewIndexFragment.this.refreshLayout.finishRefresh();

      }
    });
  }

  /**
   * Resets both cursors before the requests start. groupSeq -1 makes the groups reply replace the
   * list, page 1 makes the newest-supplies reply replace its list, and a null lastId does the same
   * for topics. The requests run in parallel, and their callbacks finish in any order.
   */
  private void loadData() {

    groupSeq = -1;
    {
      loadBanners();
      loadTopBanners();
      loadRecommendSupplys();
      //用于最新苗木的上拉加载更多
      page = 1;
      loadNewSupplys(1);
      loadRecommendGroups(groupSeq);
      loadTopics(null);
    }
  }

  /**
   * Registers this fragment as the counts listener, which onDestroy removes. It binds the outer
   * list adapter and runs the first load.
   */
  @Override
  protected void initData() {
    UserCountManager.getInstance().init(activity).addListener(this);
    listView.setAdapter(indexAdapter);
    loadData();
  }

  /**
   * Shows topics as a stack that aligns to the left, with at most one card stacked behind the
   * current one. The gap between cards comes from the x18 dimension.
   */
  private void initTopicStack() {
    Config config =
        new Config();
    config.secondaryScale = 0.9f;
    config.scaleRatio = 0.4f;
    config.maxStackCount = 1;
    config.initialStackCount = 0;
    config.space = (int) getResources().getDimension(R.dimen.x18);
    config.align = Align.LEFT;
    stackManager = new StackLayoutManager(config);

    topicList.setLayoutManager(stackManager);
    topicAdapter = new SpecialTopicAdapter(topics, activity);
    topicList.setAdapter(topicAdapter);
    // Each time a new card becomes current, the header title and synopsis switch to that topic,
    // and the text plays a slide-up and fade-in of 800 ms. position must index into topics.
    stackManager.setItemChangeListener(new com.weltario.components.hirayclay.ItemChangeListener() {
      @Override
      public void onItemChange(int position) {
        InfoBean infoBean = topics.get(position);
        if (null != infoBean) {
          String title = infoBean.getTitle();
          String content = infoBean.getSynopsis();
          titleText.setText(title);
          descText.setText(content);
          // Cancels the animators kept from the previous change, so they do not fight the new
          // ones.
          if (titleAnimator != null) {
            titleAnimator.cancel();
            descAnimator.cancel();
          }
          titleAnimator = ObjectAnimator.ofFloat(titleText, "translationY", 30, 0);
          titleAnimator.setDuration(800);
          titleAnimator.start();
          descAnimator = ObjectAnimator.ofFloat(titleText, "alpha", 0.3f, 1);
          descAnimator.setDuration(800);
          descAnimator.start();
          titleAnimator = ObjectAnimator.ofFloat(descText, "translationY", 30, 0);
          titleAnimator.setDuration(800);
          titleAnimator.start();
          descAnimator = ObjectAnimator.ofFloat(descText, "alpha", 0.3f, 1);
          descAnimator.setDuration(800);
          descAnimator.start();
        }

      }
    });
    // Topics are paged by cursor: the id of the last loaded topic becomes lastId for the next
    // request. An empty list starts no request.
    topicAdapter.setOnLoadMoreListener(() -> {

      if (topics != null && topics.size() > 0) {
        InfoBean infoBean = topics.get(topics.size() - 1);
        String seq = infoBean.getId();
        loadTopics(seq);
      }
    }, topicList);
    // Turns load-more off when the first page does not fill the list, so a short list does not
    // trigger it at once.
    topicAdapter.disableLoadMoreIfNotFullPage();
    // Opens the topic detail screen with the tapped topic's id.
    topicAdapter.setOnItemClickListener((adapter, view, position) -> {
      InfoBean bean = (InfoBean) adapter.getItem(position);
      if (bean != null) {
        SpecialTopicDetailActivity.start(activity, bean.getId());
      }
    });
  }

  /**
   * alpha is the scroll offset as a share of topLayout's height. With a height of 200 px and
   * scrollY 40, alpha is 0.2: the title is drawn at 0.8 and the top bar stays. At scrollY 100,
   * alpha is 0.5, so the top bar becomes invisible and the compact search toolbar appears.
   */
  @Override
  protected void initListener() {
    //监听下滑动
    scrollView.setOnScrollListener(new MyNestedScrollView.ScrollListener() {
      @Override
      public void onScrolled(int scrollY) {
        float alpha = scrollY * 1.0f / topLayout.getHeight();
        titleLayout.setAlpha(1 - alpha);
        if (alpha >= 0.5) {
          topLayout.setVisibility(View.INVISIBLE);
          toolbarSearch.setVisibility(View.VISIBLE);
        } else {
          topLayout.setVisibility(View.VISIBLE);
          toolbarSearch.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * Called by UserCountManager when counts change, so the badges follow without a resume.
   */
  @Override
  public void onUpdated() {
    refreshIndicators();
  }


  /**
   * Each badge is shown when its count is above zero. INVISIBLE keeps the badge's space, so the
   * layout does not shift. Only the first lookup passes through init(activity). The later ones use
   * the instance directly.
   */
  private void refreshIndicators() {
    if (UserCountManager.getInstance()
        .init(activity).getCount(UserCountManager.countKeys[8]) > 0) {
      purchasePointer.setVisibility(View.VISIBLE);
    } else {
      purchasePointer.setVisibility(View.INVISIBLE);
    }
    if (UserCountManager.getInstance()
        .getCount(UserCountManager.countKeys[3]) > 0) {
      entrustPointer.setVisibility(View.VISIBLE);
    } else {
      entrustPointer.setVisibility(View.INVISIBLE);
    }
    if (UserCountManager.getInstance()
        .getCount(UserCountManager.countKeys[2]) > 0) {
      quotePointer.setVisibility(View.VISIBLE);
    } else {
      quotePointer.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * An empty result array counts as not granted. This happens when the request is interrupted.
   */
  private boolean allGranted(int[] grantResults) {
      if (grantResults.length == 0) return false;
    // Every entry must be PERMISSION_GRANTED. For example, with fine location granted and coarse
    // denied, the result is false.
    for (int grantResult : grantResults) {
      if (grantResult != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Banner slides switch every 2000 ms. The click and switch callbacks index bannerKeys by slide
   * position, so the carousel data and bannerKeys must stay the same list, as loadTopBanners
   * ensures.
   */
  private void initBanner() {
    banner = (RecyclerViewBanner) headerView.findViewById(R.id.banner);
    banner.setIndicatorInterval(2000);
    banner.setOnRvBannerClickListener(new RecyclerViewBanner.OnRvBannerClickListener() {
      @Override
      public void onBannerClick(int position, View view) {

        // Opens the slide's URL in WebActivity and passes the slide's media along.
        startActivity(new Intent(activity, WebActivity.class).putExtra("URL_",
            bannerKeys.get(position).getUrl())
            .putExtra("IMAGE_URL_INTENT", bannerKeys.get(position)
                .getMedia()));
      }
    });
    banner.setOnSwitchRvBannerListener(new RecyclerViewBanner.OnSwitchRvBannerListener() {
      @Override
      public void onSwitch(int position, RoundedImageView imageView) {
        // Loads the image for each slide lazily as it comes into view.
        imageLoader.displayImage(bannerKeys.get(position).getMedia(), imageView);
      }
    });
  }

  /**
   * 请求定位权限
   */
  private void requestLocationPermission(String... permissions) {
    // Only permissions that are still missing are requested, under request code 5, which
    // onRequestPermissionsResult matches. If none are missing, location starts at once.
    List<String> deniedPermissions = findDeniedPermissions(permissions);
    if (deniedPermissions != null && deniedPermissions.size() > 0) {
      requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), 5);

    } else {
      //有权限
      initLocationClient();
      // The client can still be null here, because initLocationClient catches a construction
      // failure and leaves the field unset.
      if (locationClient != null) {
        locationClient.startLocation();
      }
    }
  }


  /**
   * The shortcut row gets the full screen width, and the exhibition entry gets one fifth of it.
   * The underline's margin is the scroll offset divided by that fifth (in dp), scaled to the x36
   * dimension. Example: on a 1080 px screen at density 3, the fifth is 216 px, which is 72 dp.
   * Scrolling 216 px then gives a ratio of 1, so the margin equals the x36 size in pixels.
   */
  private void initLayoutWidth() {

    final int screenWidth = ScreenUtil.getScreenWidth(activity);
    LinearLayout.LayoutParams layoutParams =
        (LinearLayout.LayoutParams) screenWidthLayout.getLayoutParams();
    layoutParams.width = screenWidth;
    screenWidthLayout.setLayoutParams(layoutParams);

    layoutParams =
        (LinearLayout.LayoutParams) exhibitionLayout.getLayoutParams();
    int width = layoutParams.width = screenWidth / 5;
    exhibitionLayout.setLayoutParams(layoutParams);

    final float maxWidth = DensityUtils.px2dp(activity, width);

    horizontalScrollView.setScrollViewListener(new ScrollViewListener() {
      @Override
      public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx,
          int oldy) {

        int scrollX = scrollView.getScrollX();
        int width = scrollView.getWidth();
        LinearLayout.LayoutParams layoutParams =
            (LinearLayout.LayoutParams) lineView.getLayoutParams();
        float left = DensityUtils.px2dp(activity, scrollX);
        left = left / maxWidth * activity.getResources()
            .getDimension(R.dimen.x36);
        layoutParams.leftMargin = (int) left;
        lineView.setLayoutParams(layoutParams);
      }
    });
  }

  /**
   * Recommended groups scroll horizontally and load more pages by cursor as the end is reached.
   */
  private void initGroupList() {

    LinearLayoutManager manager = new LinearLayoutManager(activity);
    manager.setOrientation(LinearLayoutManager.HORIZONTAL);
    discoveryGroupList.setLayoutManager(manager);
    discoveryGroupAdapter = new DiscoveryGroupAdapter(groups);

    discoveryGroupList.addItemDecoration(new RecommendGroupDecoration(activity));
    discoveryGroupList.setAdapter(discoveryGroupAdapter);

    // The join button only acts for groups with member_state -1, 40 or 41. A join value of 2 opens the
    // application form, and any other value joins directly.
    discoveryGroupAdapter.setOnItemChildClickListener((adapter, view, position) -> {
      // GroupWantedActivity reads the group from a static field, so the group is set before the
      // activity starts. The result is delivered to the host activity, not to this fragment,
      // because startActivityForResult is called on getActivity().
      Group group = (Group) adapter.getItem(position);
      switch (view.getId()) {
        case R.id.tv_jion:
          if (group == null) {
            break;
          }
          if (group.getMember_state() != -1 && group.getMember_state() != 40
                  && group.getMember_state() != 41) {
            break;
          }
          if (2 == group.getJoin()) {
            GroupWantedActivity.currentGroup = group;
            Intent intent = new Intent(getActivity(), GroupWantedActivity.class);
            getActivity().startActivityForResult(intent, 0);
          } else {
            applyToJoinGroup(group);
          }
          break;
      }
    });
    discoveryGroupAdapter.setOnItemClickListener((adapter, view, position) -> {
      Group group = (Group) adapter.getItem(position);
      if (group == null) {
        return;
      }
      // GroupActivity also takes its group from a static field that is set here first.
      Intent intent = new Intent(getActivity(), GroupActivity.class);
      GroupActivity.currentGroup = group;
      startActivity(intent);
    });
    discoveryGroupAdapter.setOnLoadMoreListener(() -> {

      // The seq of the last loaded group is the cursor for the next page.
      if (groups != null && groups.size() > 0) {
        Group group = groups.get(groups.size() - 1);
        int seq = group.getSeq();
        loadRecommendGroups(seq);
      }
    }, discoveryGroupList);
    discoveryGroupAdapter.disableLoadMoreIfNotFullPage();
  }

  /**
   * A permission is listed when it is not granted, or when the system reports that a rationale
   * should be shown for it. The result is never null and is empty when nothing needs asking.
   */
  private List<String> findDeniedPermissions(String[] permissions) {

    List<String> denyPermissions = new ArrayList<>();
    for (String value : permissions) {
      if (ContextCompat.checkSelfPermission(getActivity(), value) != PackageManager.PERMISSION_GRANTED
          || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), value)) {
        denyPermissions.add(value);
      }
    }
    return denyPermissions;
  }

  /**
   * For code 5, a full grant starts the location client. On any denial, the user is sent to pick a
   * city by hand, but only when no city is saved in config.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 5:
        if (allGranted(grantResults)) {
          //有权限
          initLocationClient();
          if (locationClient != null) {
            locationClient.startLocation();
          }
        } else {
          //没有权限
          if (config.getCity() == null) {
            SelectLocationActivity.launch(activity);
          }
        }
        break;
    }
  }

  /**
   * Fine and coarse location are requested together.
   */
  protected String[] locationPermissions = {
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Only coarse location is checked here. When it is missing, both permissions go through
   * requestLocationPermission.
   */
  private void checkLocationPermission() {
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      //没有权限
      requestLocationPermission(locationPermissions);
    } else {
      //有权限
      initLocationClient();
      if (locationClient != null) {
        locationClient.startLocation();
      }
    }
  }

  /**
   * Null until initLocationClient succeeds. onDestroy sets it back to null.
   */
  public AMapLocationClient locationClient = null;
  private AMapLocationClientOption locationOption = null;

  /**
   * A one-shot option, so each startLocation delivers a single fix and then stops.
   */
  private AMapLocationClientOption createLocationOption() {

    AMapLocationClientOption option = new AMapLocationClientOption();
    option.setOnceLocation(true);
    option.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
    return option;
  }

  /**
   * Does nothing when a client already exists, so the permission paths can call it repeatedly. A
   * construction failure is printed and leaves the client null.
   */
  private void initLocationClient() {

    if (locationClient != null) {
      return;
    }
    try {
      locationClient = new AMapLocationClient(getActivity().getApplicationContext());
      locationOption = createLocationOption();
      locationClient.setLocationListener(locationListener);
      locationClient.setLocationOption(locationOption);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Passes each non-null fix to handler as message 1, so the fix is handled in dispatchMessage and
   * not inside the listener.
   */
  AMapLocationListener locationListener = new AMapLocationListener() {
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {

      if (aMapLocation != null) {

        Message msg = handler.obtainMessage();
        msg.obj = aMapLocation;
        msg.what = 1;
        handler.sendMessage(msg);
      }
    }
  };

  /**
   * Created during construction, so it binds to the Looper of the thread that constructs the
   * fragment.
   */
  private final Handler handler = new MyHandler();

  /**
   * The fields keep the last successful fix. The dialog callback below reads them when the user
   * confirms.
   */
  private class MyHandler extends Handler {

    String city = "";
    String province = "";
    String district = "";
    String cityCode = "";
    double longitude = 0d;
    double latitude = 0d;

    @Override
    public void dispatchMessage(Message msg) {

      if (msg.what == 1) {
        AMapLocation aMapLocation = (AMapLocation) msg.obj;
        if (aMapLocation != null) {
          // Only a fix with error code 0 is used. Any other code is ignored without feedback.
          if (aMapLocation.getErrorCode() == 0) {
            city = aMapLocation.getCity();
            province = aMapLocation.getProvince();
            district = aMapLocation.getDistrict();
            cityCode = aMapLocation.getCityCode();
            longitude = aMapLocation.getLongitude();
            latitude = aMapLocation.getLatitude();
            // Reloads config from storage first, so the comparison uses the latest saved city.
            SharedPrefsUtil.loadObject(activity, config);
            // With no saved city, the fix is adopted and saved at once. If the fix names a
            // different city, the user is asked before switching. If it is the same city, nothing
            // changes.
            if (config.getCity() == null) {
              config.setCity(city);
              config.setProvince(province);
              config.setDistrict(district);
              config.setCityCode(cityCode);
              config.setLongitude(longitude);
              config.setLatitude(latitude);
              locationText.setText(city);
              SharedPrefsUtil.saveObjectAsync(activity, config);
            } else {
              if (!config.getCity()
                  .equals(city)) {
                DialogUtils.createDialogWithButtonText(activity,
                    "定位到您在 " + city + "\n是否切换至该城市进行探索？", "切换",
                    (dialog, which) -> {
                      config.setCity(city);
                      config.setProvince(province);
                      config.setDistrict(district);
                      config.setCityCode(cityCode);
                      config.setLongitude(longitude);
                      config.setLatitude(latitude);
                      locationText.setText(city);
                      SharedPrefsUtil.saveObjectAsync(activity, config);
                    })
                    .show();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Shared, mutable settings. The handler, onResume, the permission result and update all load it,
   * change it and save it.
   */
  private XConfig config = new XConfig();

  /**
   * Refreshes the badges and reloads the saved city on every resume, so a city chosen on another
   * screen shows here.
   */
  @Override
  public void onResume() {

    super.onResume();
    refreshIndicators();
    SharedPrefsUtil.loadObject(activity, config);
    if (config.getCity() != null) {
      locationText.setText(config.getCity());
    }
  }

  /**
   * Handles clicks on the toolbar and header entries. The search bar and the collapsed toolbar
   * open the same search. The buy, sell and broker entries switch roles 0, 1 and 2 through
   * tabSwitchListener. Brand show and display share one ActivitiesActivity tag, and the exhibition
   * entry uses another.
   */
  @Override
  public void onClick(View v) {

    Intent intent;
    switch (v.getId()) {
      case R.id.rl_search:
      case R.id.toolbar_search:
        startActivity(new Intent(activity, SearchAtIndexActivity.class));
        break;
      case R.id.tv_location:
        SelectLocationActivity.launch(activity);
        break;
      case R.id.tv_scan:
        startActivity(new Intent(activity, QRCodeCaptureActivity.class));
        break;
      case R.id.iv_send:
        SendAllActivity.start(activity);
        break;
      case R.id.ll_buy:
        tabSwitchListener.onRoleSelected(0);
        break;
      case R.id.ll_sell:
        tabSwitchListener.onRoleSelected(1);
        break;
      case R.id.ll_search_plant:
        startActivity(new Intent(activity, SearchPlantUtilityActivity.class).putExtra("INTENT_SHOULD_NOT_RETURN_BOOL",
            true));
        break;
      case R.id.ll_plant_type:
        startActivity(new Intent(activity, PlantTypeActivity.class));
        break;
      case R.id.ll_alliance:
        startActivity(new Intent(activity, PlantAllianceActivity.class));
        break;
      case R.id.ll_news:
        startActivity(new Intent(activity, FindNewsActivity.class));
        break;
      case R.id.ll_broker:
        tabSwitchListener.onRoleSelected(2);
        break;
      case R.id.ll_brand_show:
      case R.id.ll_display:
        intent = new Intent(activity, ActivitiesActivity.class);
        intent.putExtra("INTENT_STRING_TAG", "品牌展示");
        startActivity(intent);
        break;
      case R.id.ll_exhibition:
        intent = new Intent(activity, ActivitiesActivity.class);
        intent.putExtra("INTENT_STRING_TAG", "活动会展");
        startActivity(intent);
        break;
      case R.id.ll_received_quote://收到的询价
        startActivity(new Intent(activity, ReceivedAllQuoteActivity.class));
        break;
      case R.id.ll_plant_map:// 苗木地图
        startActivity(new Intent(activity, PlantMapActivity.class));
        break;
      case R.id.ll_send_supply://发布苗木
        startActivity(new Intent(activity, MySupplyActivity.class));
        break;
      case R.id.ll_add_nursery:// 添加苗圃
        startActivity(new Intent(activity, MyNurseryActivity.class));
        break;
      case R.id.ll_received_purchase://收到的求购
        startActivity(new Intent(activity, ReceivedPurchaseActivity.class));
        break;
      case R.id.ll_send_entrust:// 委托
        startActivity(new Intent(activity, MyAuthorizeActivity.class));
        break;
      case R.id.ll_send_purchase:// 推送求购
        startActivity(new Intent(activity, MyPurchaseProjectActivity.class));
        break;
    }
  }

  /**
   * bannerList backs indexAdapter. bannerKeys holds the slides of the header carousel.
   */
  private List<Banner2> bannerList = new ArrayList<Banner2>();
  private List<Banner2.KeyEntity> bannerKeys = new ArrayList<>();

  /**
   * The list is cleared and the adapter notified before the request, so the old banners disappear
   * at once. After a failure, the list stays empty.
   */
  private void loadBanners() {

    bannerList.clear();
    indexAdapter.notifyDataSetChanged();
    presenter.post(activity, ApiRequestParams.buildUrl("/banners/home"),
        ApiRequestParams.tagParams("homepage"), new CollectingCallback<Banner2>() {
          @Override
          public void onMessage(String r) {

            // Each banner parsed here is also passed to add(). onSuccess then calls
            // removeFrom(bannerList) on those before it appends its own parsed reply.
            JSONObject jsonObject = JsonUtils.toJSONObject(r);
            JSONArray jsonArray = JsonUtils.getJSONArray(jsonObject, "banners");
            int length = JsonUtils.length(jsonArray);
            for (int i = 0; i < length; i++) {
              JSONObject jsonObject1 = JsonUtils.getJSONObject(jsonArray, i);
              Banner2 banner = new Banner2(jsonObject1);
              bannerList.add(banner);
              add(banner);
            }
            indexAdapter.notifyDataSetChanged();
          }

          @Override
          public void onSuccess(int statusCode, String r) {

            removeFrom(bannerList);
            JSONObject jsonObject = JsonUtils.toJSONObject(r);
            JSONArray jsonArray = JsonUtils.getJSONArray(jsonObject, "banners");
            int length = JsonUtils.length(jsonArray);
            for (int i = 0; i < length; i++) {
              JSONObject jsonObject1 = JsonUtils.getJSONObject(jsonArray, i);
              Banner2 banner = new Banner2(jsonObject1);
              bannerList.add(banner);
            }
            indexAdapter.notifyDataSetChanged();
          }

          @Override
          public void onFailure(int statusCode, String r) {

          }
        });
  }

  // The header banner shows the entries of the first home_top banner, which initBanner's listeners
  // read from bannerKeys.
  private void loadTopBanners() {

    // Uses the same endpoint as loadBanners with the home_top tag.
    presenter.post(activity, ApiRequestParams.buildUrl("/banners/home"),
        ApiRequestParams.tagParams("home_top"), new EmptyCallback() {
          @Override
          public void onSuccess(int statusCode, String r) {

            JSONArray jsonArray = JsonUtils.getJSONArray(JsonUtils.toJSONObject(r), "banners");
            // Only the key list of the first banner is used. An empty reply clears the carousel.
            bannerKeys.clear();
            if (JsonUtils.length(jsonArray) > 0) {
              bannerKeys.addAll(new Banner2(JsonUtils.getJSONObject(jsonArray, 0)).getKey());
            }
            banner.setRvBannerData(bannerKeys);
          }

          @Override
          public void onFailure(int statusCode, String r) {

          }
        });
  }

  //用于发现群聊的加载更多
  private void loadRecommendGroups(final int seq) {

    // seq -1 asks for the first page and replaces groups. Any other seq appends the page after the
    // group with that seq.
    requestUrl = ApiRequestParams.buildUrl("/group/recommends");
    requestParams = ApiRequestParams.seqParams(seq);
    presenter.post(activity, requestUrl, requestParams, new CollectingCallback<Group>() {

      @Override
      public void onMessage(String r) {

        // Groups parsed here are appended, or replace the list on the first page, and passed to
        // add(). onSuccess removes them again with removeFrom.
        RecommendsGroupEntity groupEntity = GsonUtil.fromJson(r, RecommendsGroupEntity.class);
        if (groupEntity != null) {
          List<Group> bbs_recommends = groupEntity.getBbs_recommends();
          if (bbs_recommends != null && bbs_recommends.size() > 0) {
            if (seq == -1) {
              groups.clear();
            }
            groups.addAll(bbs_recommends);
            for (Group group : bbs_recommends) {
              add(group);
            }
            discoveryGroupAdapter.notifyDataSetChanged();
          }
        }
      }

      @Override
      public void onSuccess(int statusCode, String r) {

        // This drops the cached groups added in onMessage before the fresh ones are appended.
        removeFrom(groups);
        RecommendsGroupEntity groupEntity = GsonUtil.fromJson(r, RecommendsGroupEntity.class);
        if (groupEntity != null) {
          List<Group> bbs_recommends = groupEntity.getBbs_recommends();
          if (bbs_recommends != null && bbs_recommends.size() > 0) {
            if (seq == -1) {
              groups.clear();
            }
            groups.addAll(bbs_recommends);
            // The section shows when a page arrives. An empty or unparsable reply ends load-more.
            // The section is hidden only when no groups are loaded at all.
            discoveryContainer.setVisibility(View.VISIBLE);
          } else {
            discoveryGroupAdapter.loadMoreEnd(true);
          }
        } else {
          discoveryGroupAdapter.loadMoreEnd(true);
        }
        if (groups.size() == 0) {
          discoveryContainer.setVisibility(View.GONE);
        }
        discoveryGroupAdapter.notifyDataSetChanged();
      }

      @Override
      public void onFailure(int statusCode, String r) {

      }
    });
  }

  /**
   * Sends no parameters and does no paging. A non-empty reply replaces the whole recommended list.
   */
  private void loadRecommendSupplys() {

    presenter.post(activity, ApiRequestParams.buildUrl("/supply/recommends"), null, new CollectingCallback<RecommentSupplyEntity>() {
      @Override
      public void onMessage(String r) {

        RecommentSupplyEntity recommentSupplyEntity = GsonUtil.fromJson(r, RecommentSupplyEntity.class);
        if (recommentSupplyEntity != null) {
          List<SupplysBean> supplys = recommentSupplyEntity.getSupplys();
          if (supplys != null && supplys.size() > 0) {
            // Replaces the list instead of appending, because each reply holds the full set.
            recommendSupplys.clear();
            recommendSupplys.addAll(supplys);
            recommendSupplyAdapter.notifyDataSetChanged();
          }
        }
      }

      @Override
      public void onSuccess(int statusCode, String r) {

        removeFrom(recommendSupplys);
        RecommentSupplyEntity recommentSupplyEntity = GsonUtil.fromJson(r, RecommentSupplyEntity.class);
        if (recommentSupplyEntity != null) {
          List<SupplysBean> supplys = recommentSupplyEntity.getSupplys();
          if (supplys != null && supplys.size() > 0) {
            recommendSupplys.clear();
            recommendSupplys.addAll(supplys);
            recommendSupplyAdapter.notifyDataSetChanged();
            recommendContainer.setVisibility(View.VISIBLE);
          } else {
            // An empty or unparsable reply hides the recommended section.
            recommendContainer.setVisibility(View.GONE);
          }
        } else {
          recommendContainer.setVisibility(View.GONE);
        }
      }

      @Override
      public void onFailure(int statusCode, String r) {

      }
    });
  }

  /**
   * Asks for supplies with id above 0, newest expiry first, at page seq. Page 1 replaces
   * newSupplys, and later pages append. Only onSuccess changes the list: onMessage does nothing.
   */
  private void loadNewSupplys(final int seq) {

    Supply.SupplyFilter filter = Supply.SupplyFilter.parser(new String[]{
        "id > ?"
    }, new String[]{
        "0"
    }, "and", "expire_time desc");
    filter.setPage(seq);
    HttpRequest.RequestParams params = ApiRequestParams.supplyFilterParams(filter);
    presenter.post(activity, ApiRequestParams.buildUrl("/supplys/filter"), params, new CollectingCallback<RecommentSupplyEntity>() {
      @Override
      public void onMessage(String r) {

      }

      @Override
      public void onSuccess(int statusCode, String r) {

        RecommentSupplyEntity filterSuplyEntity = GsonUtil.fromJson(r, RecommentSupplyEntity.class);
        if (filterSuplyEntity != null) {
          List<SupplysBean> supplys = filterSuplyEntity.getSupplys();
          if (supplys != null && supplys.size() > 0) {
            if (seq == 1) {
              newSupplys.clear();
            }
            newSupplys.addAll(supplys);
            newSupplyContainer.setVisibility(View.VISIBLE);
          } else {
            // An empty first page hides the whole section. An empty later page keeps the items
            // already loaded.
            newSupplyAdapter.loadMoreEnd(true);
            if (seq == 1) {
              newSupplyContainer.setVisibility(View.GONE);
            }
          }
        } else {
          // A reply that fails to parse hides the section, whatever page was asked for.
          newSupplyAdapter.loadMoreEnd(true);
          newSupplyContainer.setVisibility(View.GONE);
        }
        newSupplyAdapter.notifyDataSetChanged();
      }

      @Override
      public void onFailure(int statusCode, String r) {

      }
    });
  }

  /**
   * The tag parameter is fixed. A null or empty lastId asks for the first page, and any other
   * value is sent as the id cursor.
   */
  private void loadTopics(String lastId) {

    requestUrl = ApiRequestParams.buildUrl("/message/tag");
    HttpRequest.RequestParams params = HttpClientManager.newRequest();
    params.put("tag", "精选");
    if (!TextUtils.isEmpty(lastId)) {
      params.put("id", lastId);
    }
    presenter.post(this.activity, requestUrl, params, new CollectingCallback<InfoBean>() {
      @Override
      public void onMessage(String r) {

        SpecialTopicEntity topicEntity = GsonUtil.fromJson(r, SpecialTopicEntity.class);
        if (topicEntity != null) {
          List<InfoBean> mInfo = topicEntity.getInfo();
          if (mInfo != null && mInfo.size() > 0) {
            // Cached topics replace the list on the first page and are appended during load-more.
            if (TextUtils.isEmpty(lastId)) {
              topics.clear();
            }
            topics.addAll(mInfo);
            for (InfoBean infoBean : mInfo) {
              add(infoBean);
            }
            // The header text starts on the first topic, until the stack reports an item change.
            titleText.setText(topics.get(0).getTitle());
            descText.setText(topics.get(0).getSynopsis());
            topicAdapter.notifyDataSetChanged();
          }
        }
      }

      @Override
      public void onSuccess(int statusCode, String r) {

        // Removes the entries that onMessage passed to add() before applying this reply.
        removeFrom(topics);
        SpecialTopicEntity topicEntity = GsonUtil.fromJson(r, SpecialTopicEntity.class);
        if (topicEntity != null) {
          List<InfoBean> mInfo = topicEntity.getInfo();
          if (mInfo != null && mInfo.size() > 0) {
            if (TextUtils.isEmpty(lastId)) {
              topics.clear();
            }

            topics.addAll(mInfo);
            titleText.setText(topics.get(0).getTitle());
            descText.setText(topics.get(0).getSynopsis());
            topicContainer.setVisibility(View.VISIBLE);
          } else {
            topicAdapter.loadMoreEnd(true);
          }
        } else {
          topicAdapter.loadMoreEnd(true);
        }
        // The section is hidden only when no topics are loaded at all. An empty later page just
        // ends load-more.
        if (topics.size() == 0) {
          topicContainer.setVisibility(View.GONE);
        }
        topicAdapter.notifyDataSetChanged();
      }

      @Override
      public void onFailure(int statusCode, String r) {

      }
    });
  }

  private void initNewSupplyList() {

    // Two-column grid. A tap opens the supply detail screen and passes the item and its creator as
    // extras.
    newSupplyList.setLayoutManager(new GridLayoutManager(activity, 2));
    newSupplyList.addItemDecoration(new RecommendSuplyDecoration(activity));
    newSupplyAdapter = new RecommendSuplyAdapter(newSupplys);
    newSupplyList.setAdapter(newSupplyAdapter);

    newSupplyAdapter.setOnItemClickListener((adapter, view, position) -> {
      SupplysBean bean = (SupplysBean) adapter.getItem(position);
      XUser xUser = bean.getCreate_user();
      startActivity(new Intent(activity, SupplyDetailActivity.class).putExtra("SUPPLY_INFO2",
          bean)
          .putExtra("SUPPLY_CREATE_USER_UNNECESSARY", xUser));
    });
  }

  private void initRecommendSupplyList() {

    // Configured like the newest-supplies grid, on its own list and adapter.
    recommendSupplyList.setLayoutManager(new GridLayoutManager(activity, 2));
    recommendSupplyAdapter = new RecommendSuplyAdapter(recommendSupplys);
    recommendSupplyList.addItemDecoration(new RecommendSuplyDecoration(activity));
    recommendSupplyList.setAdapter(recommendSupplyAdapter);
    recommendSupplyAdapter.setOnItemClickListener((adapter, view, position) -> {//查看苗源详情
      SupplysBean bean = (SupplysBean) adapter.getItem(position);
      XUser xUser = bean.getCreate_user();
      startActivity(new Intent(activity, SupplyDetailActivity.class)
          .putExtra("SUPPLY_INFO2",
              bean)
          .putExtra("SUPPLY_CREATE_USER_UNNECESSARY", xUser));
    });
  }

  //申请加入群聊
  private void applyToJoinGroup(final Group group) {

    // Sends a PUT with the group id and a null reason. Success requires the reply's message to
    // equal "OK".
    if (group == null) {
      return;
    }

    HttpClientManager.getClient().put(getActivity(), ApiRequestParams.buildUrl("/group/member/create"),
        ApiRequestParams.reasonParams(group.getId(), null),
        new EmptyCallback() {
          @Override
          public void onSuccess(int statusCode, String r) {

            JSONObject jsonObject = JsonUtils.toJSONObject(r);
            if (null == jsonObject) {
              return;
            }
            // When join is 2, the request counts as an application (state 0). Otherwise it counts
            // as a direct join (state 1). Either new state is outside -1, 40 and 41, so after a
            // success the join button ignores further taps on that group.
            int state = 0;
            String msg = "";
            if (group.getJoin() == 2) {
              state = 0;
              msg = "申请";
            } else {
              state = 1;
              msg = "加入";
            }
            if ("OK".equals(JsonUtils.getString(jsonObject, "message"))) {
              ToastUtils.show(getActivity(), msg + "成功");
              group.setMember_state(state);
              group.setMember_type(1);
              discoveryGroupAdapter.notifyDataSetChanged();
            } else {
              ToastUtils.show(getActivity(), msg + "失败");
            }
          }

          @Override
          public void onFailure(int statusCode, String r) {

          }
        });
  }

  @Override
  public void onDestroy() {

    super.onDestroy();
    // This removes the fragment as the counts listener registered in initData. The location
    // client is destroyed and cleared so it cannot deliver further fixes.
    UserCountManager.getInstance()
        .removeListener(this);
    if (locationClient != null) {
      locationClient.onDestroy();
      locationClient = null;
      locationOption = null;
    }
  }

  /**
   * Stops observing ObservableData and cancels the stored animators, so they do not run against
   * views that are gone.
   */
  @Override
  public void onDestroyView() {

    super.onDestroyView();
    observableData.deleteObserver(this);
    if (titleAnimator != null) {
      titleAnimator.cancel();
      descAnimator.cancel();
      titleAnimator = null;
      descAnimator = null;
    }
  }


  /**
   * arg must be a Message. Message 4 carries an _Address: when it has a province, that becomes
   * both province and city, and the city is then replaced if the address has one. The result is
   * saved. Any other message code is ignored.
   */
  @Override
  public void update(Observable o, Object arg) {

    Message msg = (Message) arg;
    switch (msg.what) {
      case 4:
        _Address _address = (_Address) msg.obj;
        if (_address.getPrivance() != null) {
          SharedPrefsUtil.loadObject(activity, config);
          config.setProvince(_address.getPrivance());
          config.setCity(_address.getPrivance());
          if (_address.getCity() != null) {
            config.setCity(_address.getCity());
          }
          SharedPrefsUtil.saveObjectAsync(activity, config);
        }
        break;
    }
  }

}
