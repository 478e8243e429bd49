/*
 * Shows posts parsed with the FRIEND type in a pull-to-refresh list, fetching pages from the
 * discovers endpoint into one list that the adapter displays. At startup it loads either the
 * newest page or, when an earlier successful load saved a top post ID, a refresh keyed on that ID.
 * Pull-down and load-more then call the same loader with the first or last row's ID. Each
 * successful reply updates the empty view, saves the top post's ID to preferences and zeroes a
 * stored notification count. A shared observable can also push a just-published post onto the top
 * or force a full reload, and scroll changes are reported to a callback as a direction.
 */
package com.weltario.miaomubao.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.components.DensityUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.SendMyStateActivity;
import com.weltario.miaomubao.adapter.NewDiscoverAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.HttpRequest.RequestParams;
import com.weltario.miaomubao.beans.Discover;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.ScrollOffsetListener;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.ObservableData;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.TitleClickListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import razerdp.util.SimpleAnimationUtils;

/**
 * Acts as the list's refresh and load-more listener, a user-count listener, a title-click handler
 * and an observer of the shared data source; the discovers list is the one store that the adapter
 * reads and that every loading path edits.
 */
public class FriendsCircleFragment extends BaseFragment implements XListView.IXListViewListener, CountListener, TitleClickListener, Observer {
    private NewDiscoverAdapter adapter;
    private XListView listView;
    /**
     * Backing list given to the adapter: loads append rows, a from-scratch or pull-down load
     * clears it, and published posts are put at index 0.
     */
    private List<Discover> discovers = new ArrayList<>();
    public ScrollOffsetListener scrollListener;
    /**
     * Index of the first visible row at the previous scroll callback, used to tell the scroll
     * direction.
     */
    private int lastFirstVisibleItem, lastTop;
    private RelativeLayout emptyView;
    private final int requestCodePublish = 317;
    private XUser user;
    private ObservableData observableData;
    /**
     * Time in milliseconds of the last observer message acted on; messages arriving within 1000 ms
     * of it are dropped.
     */
    private long lastUpdateTime;
    private String userId;
    private TextView refreshTipView;
    /**
     * Type tag passed to every Discover.parseFromJson call in this class.
     */
    private final String discoverType = "FRIEND";
    private final int pageSize = 2;
    private final String logTag = "FriendsCircleFragment";
    /**
     * Preferences key, in the file named by logTag, holding the ID of the top post after the last
     * successful load; 0 means none is saved.
     */
    private final String cacheIdKey = "CACHE_ID";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_friends_circle;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        this.initView();
        //实例化数据源，并添加监听器
        observableData = ObservableData.getInstance();
        // The observable is a shared instance, so onDestroy must remove this observer again.
        observableData.addObserver(this);
    }

    private void initView() {
        listView = (XListView) findViewById(R.id.xlv_friends_state);
        refreshTipView = (TextView) findViewById(R.id.tv_refresh);
        emptyView = (RelativeLayout) findViewById(R.id.rl_empty);

        adapter = new NewDiscoverAdapter(activity, discovers);
        user = new XUser();
        // Fills this user from stored preferences; update loads a separate copy for each published
        // post.
        SharedPrefsUtil.loadObject(activity, user);

        XListUtils.setup(listView, this);
        listView.setAdapter(adapter);
        // Image loading pauses while the list scrolls or flings.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
        userId = ToastUtils.getString(activity, 0);
    }

    @Override
    protected void initData() {
        //加载数据
        SharedPreferences preferences = activity.getSharedPreferences(logTag, Context.MODE_PRIVATE);
        // A stored 0 means nothing was saved, so the list is cleared and the newest page fetched;
        // a stored 482 instead runs a pull-down style load keyed on post 482.
        int cacheID = preferences.getInt(cacheIdKey, 0);
        if (cacheID == 0) {
            loadDiscovers(-1, 0);
        } else {
            loadDiscovers(cacheID, 1);
        }
        //用户数量监听器
        UserCountManager.getInstance().init(activity)
                .addListener(this);
    }

    @Override
    protected void initListener() {
        this.initScrollListener();
    }

    /**
     * 加载数据
     *
     * @param id   参照的动态ID，小于0时先清空列表
     * @param type 类型：0。加载更多；1。下拉刷新
     */
    private void loadDiscovers(final int id, final int type) {
        if (id < 0) {
            discovers.clear();
            // Notifying right after the clear stops the adapter from showing removed rows while
            // the request is pending.
            adapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/discovers");
        RequestParams params = ApiRequestParams.idSwitchParams(id, type);
        presenter.post(activity, url, params, new CollectingCallback<Discover>() {
            @Override
            public void onMessage(String message) {
                // Parses the same discovers array shape as onSuccess, hands each post to the
                // callback's add and appends it to the visible list without clearing it.
                JSONObject jsonObject = JsonUtils.parseObject(message);
                JSONArray array = JsonUtils.getArray(jsonObject, "discovers");
                int size = JsonUtils.length(array);
                for (int i = 0; i < size; i++) {
                    JSONObject json = JsonUtils.getObject(array, i);
                    Discover discover = Discover.parseFromJson(json, discoverType);
                    add(discover);
                    discovers.add(discover);
                }
                adapter.notifyDataSetChanged();
                //取数据完成后，必须调用一次结束加载，否则加载图标将会一直显示
                XListUtils.onLoadComplete(listView, size);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                // removeFrom is given the shared list before the null checks, so it runs even when
                // the reply is then dropped.
                removeFrom(discovers);
                // Stops when there is no activity, since the steps below read preferences and
                // screen density through it.
                if (activity == null) return;
                JSONObject jsonObject = JsonUtils.parseObject(content);
                if (jsonObject == null) return;

                JSONArray array = JsonUtils.getArray(jsonObject, "discovers");
                int size = JsonUtils.length(array);

                //如果是下拉更新，显示更新数量
                if (type == 1) {
                    // latest_count is the number of updated posts the server reports; 0 or less
                    // hides the tip.
                    int latestCount = JsonUtils.getInt(jsonObject, "latest_count");
                    // The tip view is only touched while the fragment is attached.
                    if (isAdded()) {
                        if (latestCount <= 0) {
                            refreshTipView.setVisibility(View.GONE);
                        } else {
                            refreshTipView.setVisibility(View.VISIBLE);
                            // Slides the tip down from 350 dp above its place into place over one
                            // second, with a slight overshoot.
                            TranslateAnimation animation = new TranslateAnimation(0, 0, -DensityUtils.dip2px(activity, 350), 0);
                            animation.setDuration(1000);
                            animation.setInterpolator(new OvershootInterpolator(1));
                            refreshTipView.setAnimation(animation);
                            refreshTipView.setText("已更新" + latestCount + "条动态~");

                            // The tick interval equals the whole 2000 ms, so only onFinish does
                            // work: two seconds later the tip slides back up.
                            CountDownTimer timer = new CountDownTimer(2000, 2000) {
                                @Override
                                public void onTick(long l) {
                                }

                                @Override
                                public void onFinish() {
                                    refreshTipView.clearAnimation();
                                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -DensityUtils.dip2px(activity, 350));
                                    animation.setDuration(1000);
                                    animation.setInterpolator(new OvershootInterpolator(-4));
                                    refreshTipView.setAnimation(animation);

                                    animation.setAnimationListener(new SimpleAnimationUtils.AnimationListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            super.onAnimationEnd(animation);
                                            // Checked again because the fragment may have been
                                            // detached during the wait and the closing animation.
                                            if (isAdded()) refreshTipView.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            };
                            timer.start();
                        }
                    }
                } else {
                    // Load-more replies never show the tip.
                    refreshTipView.setVisibility(View.GONE);
                }

                // A pull-down reply is the newest page; it replaces the rows shown, so the new
                // posts stand on top and each post once.
                if (type == 1) discovers.clear();
                //遍历数组，添加数据
                for (int i = 0; i < size; i++) {
                    JSONObject json = JsonUtils.getObject(array, i);
                    Discover discover = Discover.parseFromJson(json, discoverType);
                    discovers.add(discover);
                }

                // The empty view follows the list after the merge, so a pull-down returning no
                // rows also shows it.
                if (discovers.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
                //取数据完成后，必须调用一次结束加载，否则加载图标将会一直显示
                XListUtils.onLoadComplete(listView, size);

                //加载完成后，保存第一条缓存ID
                if (discovers.size() != 0) {
                    // Stores the top row after this load for initData to use on the next start;
                    // for example, a top post with ID 501 stores 501. commit writes synchronously.
                    activity.getSharedPreferences(logTag, Context.MODE_PRIVATE).edit()
                            .putInt(cacheIdKey, discovers.get(0).getId()).commit();
                }

                //刷新后将通知计数置零
                UserCountManager.getInstance().init(activity)
                        .saveCount(UserCountManager.countKeys[5], 0);
                // The count under countKeys[5] is zeroed first, then the manager's other listeners
                // are told, with this fragment passed as the sender.
                UserCountManager.getInstance().notifyOthers(FriendsCircleFragment.this);
            }

            @Override
            public void onFailure(int statusCode, String content) {
                // When isEnabled() holds and the callback's size() is larger than the shown list,
                // this returns without marking a failure; otherwise the list is told the load
                // failed.
                if (isEnabled() && size() > discovers.size())
                    return;
                //取数据完成后，必须调用一次结束加载，否则加载图标将会一直显示
                XListUtils.onLoadFailed(listView);
            }
        });
    }

    @Override
    public void onLoadMore() {
        //当一页的数据显示完时,则加载下一页
        int i = adapter.getCount();
        // Load-more uses the last row's ID as its anchor: 10 rows whose last ID is 482 call
        // loadDiscovers(482, 0). An empty list loads nothing.
        if (i > 0) {
            Discover discover = adapter.getItem(i - 1);
            if (discover != null) loadDiscovers(discover.getId(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the shared observable would keep calling a destroyed fragment.
        observableData.deleteObserver(this);
    }

    /**
     * Count changes reported by the manager leave this list unchanged.
     */
    @Override
    public void onUpdated() {
    }

    @Override
    public void onDuTitleClicked(View view) {
        Intent intent = new Intent(activity, SendMyStateActivity.class);
        // Opens the publish screen with requestCodePublish, then applies the activity's enter and
        // exit transition.
        startActivityForResult(intent, requestCodePublish);
        activity.overridePendingTransition(R.anim.activity_int, R.anim.activity_out);
    }

    /**
     * 根据首个可见项的变化通知滑动方向
     */
    private void initScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View c = view.getChildAt(0);
                // With no child laid out there is nothing to compare; returning here also leaves
                // lastFirstVisibleItem as it was.
                if (c == null) return;
                int currTop = c.getTop();
                //只有当首个可见项改变时，才判断
                if (firstVisibleItem != lastFirstVisibleItem) {
                    // Moving from row 3 to row 5 reports 1 and from 5 to 4 reports -1; an
                    // unchanged first row reports nothing. setScrollCallback must have been called
                    // before the first change.
                    if (firstVisibleItem > lastFirstVisibleItem) {
                        scrollListener.onScrollDirection(1);
                    } else {
                        scrollListener.onScrollDirection(-1);
                    }
                    lastTop = currTop;
                }
                lastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    public void setScrollCallback(ScrollOffsetListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void update(Observable observable, Object o) {
        // The observable's argument must be a Message: what 1 carries a Bundle describing a new
        // post, and what 2 asks for a full reload.
        Message msg = (Message) o;
        long currTime = Calendar.getInstance().getTimeInMillis();
        // Handles at most one message per second: with lastUpdateTime at 5000, a message at 5800
        // is dropped without moving the mark, and one at 6001 is handled. A message with any other
        // what value still uses up the window.
        if ((currTime - lastUpdateTime) > 1000) {
            lastUpdateTime = currTime;
            switch (msg.what) {
                case 1:
                    Bundle bundle = (Bundle) msg.obj;
                    Discover discover = new Discover();
                    discover.setId(bundle.getInt("id"));
                    discover.setWmsg(bundle.getString("wmsg"));
                    discover.setMedia(bundle.getString("media"));
                    discover.setType(bundle.getInt("type"));
                    discover.setLongitude(bundle.getDouble("longitude"));
                    discover.setLatitude(bundle.getDouble("latitude"));
                    discover.setAddress(bundle.getString("address"));
                    discover.setCreate_time(bundle.getString("create_time"));
                    // A failure loading the stored user is only logged, so the post is still
                    // inserted, without a creator.
                    try {
                        XUser xUser = new XUser();
                        SharedPrefsUtil.loadObject(activity, xUser);
                        discover.setCreate_user(xUser);
                    } catch (Exception e) {
                        LogUtils.log("Discover Error: " + e.getMessage());
                    }
                    // Index 0 puts the new post on top; the empty view is hidden because the list
                    // now has a row.
                    discovers.add(0, discover);
                    emptyView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    // Clears the list and fetches the newest page, as on a first start with
                    // nothing cached.
                    loadDiscovers(-1, 0);
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.onRefreshStart(listView);
        // Refresh is keyed on the first item's ID. With an empty list the newest page is loaded
        // from scratch.
        int i = adapter.getCount();
        if (i > 0) {
            Discover discover = discovers.get(0);
            // A top post with ID 501 sends 501 with type 1; onSuccess then clears the rows and
            // fills them from the reply.
            if (discover != null) loadDiscovers(discover.getId(), 1);
        } else {
            loadDiscovers(-1, 0);
        }
    }
}
