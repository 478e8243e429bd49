/*
 * Shows the current user's conversation list. Each load posts the page number to /inbox/sessions,
 * writes the returned sessions into the local database with replaceSession, then rebuilds the list
 * from the database 20 rows at a time, newest update_time first. The shared page counter ties the
 * two steps together: loadFromNet sends it and loadFromDatabase turns it into a row offset, while
 * loadSeq lets only the newest request's callbacks act. Loads restart at page 1 on first data
 * load, pull-down refresh, re-attach, becoming visible, a SEND_MSG_SUCCEED event or a count update
 * from UserCountManager, which also drives the header badges.
 */
package com.weltario.miaomubao.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.DialogUtils;
import com.weltario.components.DuPointer;
import com.weltario.components.xlist.XListView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.DiscoverNewsActivity;
import com.weltario.miaomubao.activity.MyGroupNoticeActivity;
import com.weltario.miaomubao.activity.SessionActivity;
import com.weltario.miaomubao.activity.StrangerMessageActivity;
import com.weltario.miaomubao.activity.StrangerMessageSearchActivity;
import com.weltario.miaomubao.adapter.SesNoticeAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.SessionModule;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.db.MyDBHelper;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.interfaces.OnScrollYListener;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息Fragment
 */
public class NewsFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, XListView.IXListViewListener,
        AdapterView.OnItemLongClickListener, CountListener {


    private XListView listView;
    private MyDBHelper dbHelper;
    /**
     * Stays null until the /user request in loadUserInfo succeeds, so a session opened before then
     * is passed a null MY_USERINFO.
     */
    private XUser myUserInfo; //当前用户的信息，子页面跟好友聊天时传递发送方用户信息(自己)
    private SesNoticeAdapter noticeAdapter;
    private View headerView;
    /**
     * Number of list rows before the first session; click positions subtract it, so position 2
     * maps to sessions index 0.
     */
    private final int headerCount = 2;
    private RelativeLayout searchLayout;
    private RelativeLayout kefuLayout;
    /**
     * Backing list shared with noticeAdapter; loadFromDatabase clears it on page 1 and appends to
     * it on later pages, notifying the adapter after each change.
     */
    private List<SessionModule> sessions = new ArrayList<>();
    private DuPointer hasNewPointer;
    private DuPointer groupPointer;
    private DuPointer circlePointer;

    /**
     * 1-based page shared by the net and database loads; every reload path sets it back to 1
     * before calling loadFromNet, and chained loads raise it one page at a time.
     */
    private int page = 1;
    /**
     * Each loadFromNet call takes the next value, and its callbacks drop the response once a later
     * request has started.
     */
    private int loadSeq = 0; // 最近一次会话列表请求的序号

    private RelativeLayout emptyLayout; //列表控件的空页
    /**
     * True when the database held no sessions at setup; while true, loadFromNet keeps fetching
     * pages until one has fewer than 20 sessions, then sets it false.
     */
    private boolean dbEmpty = false;
    /**
     * Set after initData's first load so onAttach reloads only on later attaches.
     */
    private boolean loaded = false;

    private Toolbar toolbar;
    private Toolbar titleToolbar;
    private ImageView bgImage;

    /**
     * scrollCount counts onScrollY callbacks; resizing starts only after the first five, and once
     * scrolled is set it stays true, so title fading runs on every later callback.
     */
    private boolean scrolled = false;
    private int scrollCount = 0;


    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {

        setSetting1("", R.drawable.icon_search);
        setTitleBar("消息");
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_empty);
        bgImage = (ImageView) findViewById(R.id.iv_bg);
        titleView.setTextColor(getResources().getColor(R.color.color_ffffff));//标题字体白色

        listView = (XListView) findViewById(R.id.xlv_news_list);
        headerView = LayoutInflater.from(activity).inflate(
                R.layout.header_news_list, null);
        hasNewPointer = (DuPointer) headerView.findViewById(R.id.dp_has_new);
        headerView.findViewById(R.id.ll_private_massage)
                .setOnClickListener(this);//私信

        titleToolbar = (Toolbar) headerView.findViewById(R.id.rl_title);//递归的查找子控件
        searchLayout = (RelativeLayout) headerView.findViewById(R.id.rl_search);//递归的查找子控件
        kefuLayout = (RelativeLayout) headerView.findViewById(R.id.Rl_KF);//客服
        groupPointer = (DuPointer) headerView.findViewById(R.id.dp_chat_group);//群聊
        circlePointer = (DuPointer) headerView.findViewById(R.id.dp_chat_circle);//圈子

        noticeAdapter = new SesNoticeAdapter(activity, sessions);
        dbHelper = MyDBHelper.getInstance(activity);

        // Checked once here, and it decides which branch loadFromNet's success handler takes.
        dbEmpty = dbHelper.getSessionCount() == 0;

        listView.addHeaderView(headerView);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImmersionBar.setTitleBar(getActivity(), toolbar);
    }


    @Override
    protected void onSettingClick(View v) {
        Intent intent = new Intent(activity,
                StrangerMessageSearchActivity.class);
        startActivity(intent);
    }

    @Override
    protected void initData() {
        setEventBusEnabled(true);
        listView.setAdapter(noticeAdapter);
        loadUserInfo(); //通过token取得当前用户的信息
        page = 1;
        loadFromNet();  //页面初始化后加载最新消息
        loaded = true;
        refreshBadges();
    }


    @Override
    protected void initListener() {
        // Pull-up paging is off; more pages come from loadFromNet chaining itself, and pull-down
        // refresh restarts at page 1.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setXListViewListener(this);
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
                true, true));
        XListUtils.defaultSetCannotLoad(listView, this);

        //根据列表的滑动距离切换背景图大小和标题栏的透明度
        listView.setOnScrollListener(new OnScrollYListener(listView) {
            @Override
            protected void onScrollY(int scrolledY) {
                // The first five callbacks (scrollCount 0 to 4) skip resizing; after that a scroll
                // at or above the top restores the background to wrap_content height, and any
                // downward scroll fixes it at 800 px.
                if (scrollCount > 4) {
                    if (scrolledY <= 0) {
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        bgImage.setLayoutParams(layoutParams);
                    } else {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bgImage.getLayoutParams();
                        layoutParams.height = 800;
                        bgImage.setLayoutParams(layoutParams);
                    }
                    scrolled = true;
                }
                scrollCount++;
                if (scrolled) {
                    int height = titleToolbar.getHeight();
                    // alpha is the scrolled distance as a fraction of the header title bar height:
                    // with a 200 px bar, scrolledY 100 gives 0.5, so the header title is drawn at
                    // half opacity and the fixed toolbar is shown, while scrolledY 60 gives 0.3
                    // and hides it.
                    float alpha = 1.0f * scrolledY / height;
                    Log.e("scroll_debug", "height=" + height);
                    Log.e("scroll_debug", "alpha=" + alpha);
                    Log.e("scroll_debug", "scrolledY=" + scrolledY);
                    titleToolbar.setAlpha(1 - alpha);

                    if (alpha >= 0.5) {
                        toolbar.setVisibility(View.VISIBLE);
                    } else {
                        toolbar.setVisibility(View.GONE);
                    }


                }
            }
        });

        searchLayout.setOnClickListener(this);//查找
        kefuLayout.setOnClickListener(this);//客服
        headerView.findViewById(R.id.ll_chat_circle)
                .setOnClickListener(this); // 圈子消息
        headerView.findViewById(R.id.ll_chat_group)
                .setOnClickListener(this);  //群聊
    }

    @Override
    public void onLoadMore() {
        // The next page is sent by loadFromNet, and the following loadFromDatabase reads rows from
        // offset 20*(page-1).
        page++;
        loadFromNet();
    }

    @Override
    public void onUpdated() {
        // Called by UserCountManager when counts change: a positive keys[6] count refreshes the
        // badges, and a positive keys[7] count reloads sessions from page 1.
        UserCountManager mgr = UserCountManager.getInstance().init(activity);
        String[] keys = UserCountManager.countKeys;
        if (mgr.getCount(keys[6]) > 0) {
            refreshBadges();
        }
        if (UserCountManager.getInstance().getCount(keys[7]) > 0) {
            page = 1;
            loadFromNet();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Skipped on the first attach because initData performs the initial load; later attaches
        // refresh from page 1.
        if (loaded) {
            page = 1;
            loadFromNet();
        }
    }

    @Override
    public void onClick(View v) {
        // Each header entry hides its own badge before opening its screen; refreshBadges shows it
        // again while its count stays positive.
        switch (v.getId()) {
            case R.id.ll_private_massage:// 私信
                hasNewPointer.setVisibility(View.INVISIBLE);
                startActivity(new Intent(activity,
                        StrangerMessageActivity.class)); //进入到陌生人信息页
                break;
            case R.id.rl_search: //查找
                Intent intent = new Intent(activity,
                        StrangerMessageSearchActivity.class);
                startActivity(intent);
                break;
            case R.id.Rl_KF://客服
                startKefuChat();
                break;
            case R.id.ll_chat_circle:// 圈子消息
                circlePointer.setVisibility(View.INVISIBLE);
                startActivity(new Intent(activity, DiscoverNewsActivity.class));
                break;
            case R.id.ll_chat_group://群聊
                groupPointer.setVisibility(View.INVISIBLE);
                startActivity(new Intent(activity, MyGroupNoticeActivity.class));
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life and removed in onDestroy, so onUpdated is not
        // called after destruction.
        UserCountManager.getInstance().init(activity).addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserCountManager.getInstance().removeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Shifts the list position past the header rows; when the adapter gives no session for
        // that position, the click is ignored.
        SessionModule sesNotice = noticeAdapter.getItem(position - headerCount);
        if (sesNotice == null) return;
        // Unread is cleared both in memory and in the database, so a rebuild from the database
        // alone keeps it at zero.
        sesNotice.setUnread_count(0);

        dbHelper.updateUnreadCount(sesNotice.getSessionid(), 0);

        noticeAdapter.notifyDataSetChanged();
        // 点击进入session页面
        Intent intent = new Intent(activity, SessionActivity.class);
        intent.putExtra("CURRENT_TALKING_USER",
                sesNotice.getSession_user());
        intent.putExtra("MY_USERINFO", myUserInfo);
        intent.putExtra("CURRENT_SESSION_MAX_POLLING",
                sesNotice.getMaxPooling());
        intent.putExtra("CURRENT_SESSION_ID",
                sesNotice.getSessionid());
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Same header offset as onItemClick.
        final SessionModule sm = noticeAdapter.getItem(position
                - headerCount);
        if (sm == null) return false;
        String title = sm.getSession_user().displayNickName();
        DialogUtils.createConfirmDialog(activity,
                "删除与" + title + "的对话吗？", "此操作将同时删除与" + title + "的所有聊天记录",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSession(sm);
                    }
                }).show();
        // Returning true consumes the long press, so onItemClick does not also run.
        return true;
    }

    @Override
    public void onReceiveEvent(EventMessage eventM) {
        super.onReceiveEvent(eventM);
        if ("SEND_MSG_SUCCEED"
                .equals(eventM.code)) {
            page = 1;
            loadFromNet();
        }
    }

    @Override
    public void onRefresh() {
        page = 1;
        loadFromNet(); //按下的是刷新按钮
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the fragment becomes visible, sessions reload from page 1 and badges are
        // refreshed.
        if (isVisibleToUser) {
            page = 1;
            loadFromNet();
            refreshBadges();
        }
    }

    /**
     * Asks the server to delete the session, and only when the reply's message is OK removes its
     * rows from the local session and inbox tables. The item leaves the adapter only if at least
     * one local row was deleted.
     */
    private void deleteSession(final SessionModule session) {
        HttpRequest.RequestParams params = ApiRequestParams.sessionIdParams(session
                .getSessionid());
        presenter.put(activity,
                ApiRequestParams
                        .apiUrl("/inbox/session/delete"),
                params,
                new EmptyCallback() {
                    @Override
                    public void onFailure(int statusCode, String content) {
                        ToastUtils.show(activity, "删除会话失败！");
                    }

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        // Callbacks can run after the fragment has lost its activity, and then
                        // they return without touching views.
                        if (activity == null) {
                            return;
                        }
                        JSONObject root = JsonUtils.parseObject(content);
                        if (root == null) {
                            return;
                        }

                        String mesString = JsonUtils.getString(root,
                                "message");

                        // 删除成功
                        if ("OK".equals(mesString)) {
                            // 删除本地缓存
                            String sessionid = session.getSessionid();
                            int metr = dbHelper.deleteSession(
                                    "sessionid = ?",
                                    new String[]{sessionid});

                            int uc = dbHelper.deleteInbox(
                                    "sessionid = ?",
                                    new String[]{sessionid});

                            if (metr > 0 || uc > 0) {
                                ToastUtils.show(activity, "删除成功");
                                noticeAdapter.removeItem(session);
                                noticeAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.show(activity, "删除会话失败！");
                        }

                    }
                });
    }

    /**
     * 取得数据库中的所有会话
     */
    private synchronized void loadFromDatabase() { // 加载本地
        // Turns the 1-based page into a 0-based window of 20 rows: page 1 clears the list first,
        // and page 3 gives limit 40,20, which skips 40 rows and takes 20 that are appended to
        // those already shown.
        int pn = page - 1;
        if (pn == 0) {
            sessions.clear();
            noticeAdapter.notifyDataSetChanged();
        }
        String limit = pn * 20 + ",20";
        LogUtils.debug("----- load from database, limit " + limit
                + " , page = " + pn);
        List<SessionModule> list = dbHelper.querySessionList(
                null,
                null,
                null,
                null,
                null,
                "update_time desc", limit);
        sessions.addAll(list);

        // The empty page reflects the whole accumulated list, not just the rows read this time.
        if (sessions.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

        noticeAdapter.notifyDataSetChanged();
    }

    /**
     * 客服
     */
    private void startKefuChat() {
        // Asks the server for the customer service account and opens SessionActivity with that
        // user, whose user id also serves as the session id; a failed request does nothing.
        presenter.post(activity,
                ApiRequestParams.apiUrl("/kefu"), null,
                new EmptyCallback() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        if (activity == null) {
                            return;
                        }
                        JSONObject root = JsonUtils.parseObject(content);
                        if (root == null) {
                            return;
                        }
                        JSONObject userObject = JsonUtils.getObject(
                                root, "user");
                        XUser user = new XUser(userObject);
                        startActivity(new Intent( activity,SessionActivity.class)
                                .putExtra("CURRENT_TALKING_USER", user)
                                .putExtra("MY_USERINFO", myUserInfo).putExtra(
                                "CURRENT_SESSION_ID",
                                user.getUserid()));
                    }

                    @Override
                    public void onFailure(int statusCode, String content) {
                    }
                });
    }

    /**
     * Synchronized, like loadFromDatabase, on this fragment, and called both from lifecycle
     * methods and from its own callbacks when chaining pages.
     */
    private synchronized void loadFromNet() { // 从网络加载 + 本地
        LogUtils.debug("----- load from net and page = " + page);
        String apiUrl = ApiRequestParams
                .apiUrl("/inbox/sessions");
        HttpRequest.RequestParams params = ApiRequestParams.idOptionalParams(page);
        // Captured for this request; a response whose seq no longer equals loadSeq belongs to a
        // superseded request and is ignored, so a refresh started in the middle of a chain stops
        // the older chain.
        final int seq = ++loadSeq;
        presenter.post(activity, apiUrl, params,
                new EmptyCallback() {
                    @Override
                    public void onFailure(int statusCode, String content) {
                        if (seq != loadSeq) {
                            return;
                        }
                        // On failure the list falls back to what the database holds for the
                        // current page.
                        loadFromDatabase();
                        XListUtils.loadFailed(listView);
                    }

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        if (activity == null) {
                            return;
                        }
                        JSONObject root = JsonUtils.parseObject(content);
                        if (root == null) {
                            return;
                        }
                        if (seq != loadSeq) {
                            return;
                        }
                        JSONArray json_Sessions = JsonUtils.getArray(root,
                                "sessions");
                        int len = JsonUtils.length(json_Sessions);

                        SessionModule sessionModule;
                        // Cache-filling mode: a full page of 20 means more may exist, so the next
                        // page is requested. With 45 sessions on the server, pages 1 and 2 return
                        // 20 each and page 3 returns 5, ending the chain with all 45 shown from
                        // the database.
                        if (dbEmpty) { // 第一次/从本地加载
                            for (int i = 0; i < len; i++) {
                                sessionModule = new SessionModule(JsonUtils.getObjectAt(
                                        json_Sessions, i));
                                dbHelper.replaceSession(sessionModule);
                            }
                            XListUtils.stopLoad(listView, len);
                            loadFromDatabase(); // 加载本地
                            if (len == 20) {
                                page++;
                                loadFromNet();
                            } else {
                                // dbEmpty is true inside this branch, so this sets it false and
                                // later responses take the normal branch.
                                dbEmpty = !dbEmpty;
                            }
                        } else { // 仅更新数据库，如果服务器有新的未读消息，就继续请求网络数据，如果没有就更新本地
                            // Normal mode: only the last session in the response decides whether
                            // to continue. If its unread count is positive the next page is
                            // fetched; otherwise, while visible, the keys[7] count is reset to 0
                            // and the other listeners are told, with this fragment given as the
                            // source.
                            int unreadMess = 0;
                            for (int i = 0; i < len; i++) {
                                sessionModule = new SessionModule(JsonUtils.getObjectAt(
                                        json_Sessions, i));
                                // 在数据库中更新统计的用户信息
                                dbHelper.replaceSession(sessionModule);

                                if (i == len - 1) {
                                    unreadMess = sessionModule.getUnread_count(); // 最后一个会话的未读数
                                }

                            }
                            XListUtils.stopLoad(listView, len);
                            loadFromDatabase(); // 加载本地
                            if (unreadMess > 0) {
                                page++;
                                loadFromNet();
                            } else if (isVisible()) {
                                UserCountManager.getInstance()
                                        .init(activity)
                                        .saveCount(UserCountManager.countKeys[7],
                                                0);
                                UserCountManager.getInstance().notifyOthers(
                                        NewsFragment.this);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the current user on each initData, keeps it for session screens and saves it to
     * shared preferences in the background; a failure leaves myUserInfo unchanged.
     */
    private void loadUserInfo() { // 通过token取得当前用户的信息
        presenter.post(activity,
                ApiRequestParams.apiUrl("/user"),
                null,
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        if (activity == null) {
                            return;
                        }
                        JSONObject root = JsonUtils.parseObject(content);
                        if (root == null) {
                            return;
                        }
                        JSONObject userObject = JsonUtils.getObject(
                                root, "user");
                        myUserInfo = new XUser(userObject);
                        SharedPrefsUtil.saveObjectAsync(activity, myUserInfo); //保存当前用户的个人信息
                    }

                    @Override
                    public void onFailure(int statusCode, String content) {
                    }
                });
    }

    /**
     * 刷新小红点
     */

    private void refreshBadges() {
        // Each badge shows its UserCountManager count when positive and is made INVISIBLE, keeping
        // its space, otherwise: keys[6] drives private messages, keys[4] group chat and keys[1]
        // circle.
        UserCountManager mgr = UserCountManager.getInstance().init(activity);
        String[] keys = UserCountManager.countKeys;
        //私信的小红点
        int count = mgr.getCount(keys[6]);
        if (count > 0) {
            hasNewPointer.setVisibility(View.VISIBLE);
            hasNewPointer.setText(count + "");
        } else {
            hasNewPointer.setVisibility(View.INVISIBLE);
        }
        //群聊的小红点
        count = UserCountManager.getInstance().init(activity)
                .getCount(keys[4]);
        if (count > 0) {
            groupPointer.setVisibility(View.VISIBLE);
            groupPointer.setText(count + "");
        } else {
            groupPointer.setVisibility(View.INVISIBLE);
        }
        //圈子的小红点
        count = UserCountManager.getInstance().init(activity)
                .getCount(keys[1]);
        if (count > 0) {
            circlePointer.setVisibility(View.VISIBLE);
            circlePointer.setText(count + "");
        } else {
            circlePointer.setVisibility(View.INVISIBLE);
        }
    }
}
