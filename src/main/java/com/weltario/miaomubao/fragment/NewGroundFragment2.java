/*
 * Shows one community feed tab (hot topics with a banner strip, category groups, joined groups or
 * recommended groups) and lets the user praise, comment on or report topics. The mode comes from
 * the "type" argument. initListener maps it to a TYPE value stored on groupAdapter, and every
 * later load reads it back from there. refreshData resets paging and calls loadList and
 * loadBanners. The pull-to-refresh and load-more listeners make further calls: page-based modes
 * advance the page field, and the others pass the seq of the last loaded item. Praise and comment
 * taps on a topic whose group the user hasn't joined go through joinGroup first, which then
 * performs the original action.
 */
package com.weltario.miaomubao.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.weltario.components.DialogUtils;
import com.weltario.components.NestedListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.CreateIssueActivity;
import com.weltario.miaomubao.activity.TopicDetailActivity;
import com.weltario.miaomubao.adapter.Group2Adapter2;
import com.weltario.miaomubao.adapter.Index2Adapter;
import com.weltario.miaomubao.adapter.JoinedGroupAdapter;
import com.weltario.miaomubao.adapter.TopicAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.Banner2;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.beans.JoinedGroup;
import com.weltario.miaomubao.beans.Topic;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.widget.pub.MorePopTools;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：新社区
 */

public class NewGroundFragment2 extends BaseFragment implements CountListener, OnItemMoreListener, MorePopTools.OnPopClick {

    /**
     * Next page number sent by the sort and my-group modes. loadList sends it and then increments
     * it; refreshData and onActivityResult reset it to 1.
     */
    private int page = 1;
    /**
     * Raw mode code from the "type" argument; initListener maps 100, 200 and 300 to hot topic,
     * sort and my group.
     */
    private int requestType;

    private SmartRefreshLayout refreshLayout;

    /**
     * Backs groupAdapter. It is filled by responses carrying "bbs_recommends" or "groups", which
     * serve both the sort and the recommend-group modes.
     */
    private List<Group> groups = new ArrayList<>();

    /**
     * Backs joinedGroupAdapter and is filled from the "join_groups" key.
     */
    private List<JoinedGroup> joinedGroups = new ArrayList<>();

    /**
     * Backs topicAdapter; the seq of its last element is the load-more cursor in hot-topic mode.
     */
    private List<Topic> topics = new ArrayList<>();

    private Group2Adapter2 groupAdapter;

    private JoinedGroupAdapter joinedGroupAdapter;

    private TopicAdapter topicAdapter;

    private Resources resources;

    private MorePopTools morePopTools;

    /**
     * Adapter position of the row whose more button was last tapped, read later in onPopClick when
     * the report entry is chosen.
     */
    private int morePosition;

    private NestedListView listView;

    private NestedListView bannerListView;

    /**
     * Backs bannerAdapter and is only loaded in hot-topic mode.
     */
    private List<Banner2> banners = new ArrayList<>();

    private Index2Adapter bannerAdapter;


    /**
     * Sends a praise removal for the topic's group and topic id pair, and sends nothing when the
     * topic has no group object. On an "OK" message the praise count drops by one and the state
     * becomes 0. Any other message sets the state to 1, so the row still shows as praised. A body
     * that fails to parse, or one arriving after the activity is gone, changes nothing.
     */
    private void cancelPraise(final Topic topic) {
        if (topic.getGroupInner() != null) {
            final int gid = topic.getGroupInner().getId();
            String url = ApiRequestParams.apiUrl("/group/praise/delete");
            presenter.put(activity, url, ApiRequestParams.gidTidPairParams(gid, topic.getId()), new EmptyCallback() {
                @Override
                public void onSuccess(int what, String result) {
                    JSONObject data = JsonUtils.parseObject(result);
                    if (activity == null) {
                        return;
                    }
                    if (data == null) {
                        return;
                    }
                    int state;
                    String message = JsonUtils.getString(data, "message");
                    if ("OK".equals(message)) {
                        ToastUtils.show(activity, "取消点赞成功");
                        state = 0;
                        topic.setCount_praise(topic.getCount_praise() - 1);
                    } else {
                        state = 1;
                        ToastUtils.show(activity, "取消点赞失败");
                    }
                    topic.setPraise_state(state);
                    topicAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int what, String result) {

                }
            });
        }
    }

    /**
     * Configures the pull container: pulling down reloads everything, reaching the bottom loads
     * the next batch, and the list can't be touched while either is in progress.
     */
    private void initRefreshLayout() {
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setHeaderTriggerRate(0.5f);//头部触发刷新的越界距离与高度比(显示高度/实际拉动距离)
        refreshLayout.setFooterTriggerRate(0.5f);//尾部触发加载的越界距离与高度比
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setEnableAutoLoadMore(true);//开启自动加载功能（非必须）
        refreshLayout.setDisableContentWhenLoading(true);
        refreshLayout.setDisableContentWhenRefresh(true);//是否在刷新的时候禁止列表的操作
        refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // -1 means no cursor. loadList treats a seq of 0 or less as a first load and
                // clears the matching list. Example: with topics whose last seq is 57, tSeq
                // becomes 57 and hot-topic mode requests seqParams(57) without clearing.
                int gid = -1;
                int gSeq = -1;
                int tSeq = -1;
                if (groups.size() > 0) {
                    Group group = groups.get(groups.size() - 1);
                    if (group != null) {
                        gid = group.getId();
                        gSeq = group.getSeq();
                    }
                }
                if (topics.size() > 0) {
                    tSeq = topics.get(topics.size() - 1).getSeq();
                }
                // The sort and my-group modes ignore these cursors and page by the page field
                // instead.
                // The footer is finished by the response callbacks, or at once when no request
                // is sent.
                loadList(gid, gSeq, tSeq);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                refreshData();
                // The header is closed right after the requests are sent, not when their responses
                // arrive.
                NewGroundFragment2.this.refreshLayout.finishRefresh();
            }
        });
    }

    /**
     * Asks to join the topic's group with no reason, then performs the action that needed
     * membership: type 1 opens the topic detail for commenting and type 2 toggles praise. On an
     * "OK" message the shared group object is marked as a member (state and type 1), so later taps
     * on topics holding it skip the join prompt. The follow-up runs after either toast, as long as
     * the body parses.
     */
    private void joinGroup(final Topic topic, final int type) {
        if (topic == null) {
            return;
        }
        final Topic.GroupInner groupInner = topic.getGroupInner();
        if (groupInner == null) {
            return;
        }
        String reason = null;
        String url = ApiRequestParams.apiUrl("/group/member/create");
        HttpRequest.RequestParams params = ApiRequestParams.reasonParams(groupInner.getId(), reason);
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int what, String result) {
                if (activity == null) {
                    return;
                }
                JSONObject data = JsonUtils.parseObject(result);
                if (data == null) {
                    return;
                }
                String message = JsonUtils.getString(data, "message");
                if ("OK".equals(message)) {
                    ToastUtils.show(activity, "加入成功");
                    groupInner.setMember_state(1);
                    groupInner.setMember_type(1);
                } else {
                    ToastUtils.show(activity, "加入失败");
                }
                switch (type) {
                    case 1:
                        // TopicDetailActivity takes the topic and group title from these static
                        // fields, so they are set before the activity starts.
                        TopicDetailActivity.groupTitle = groupInner.getName();
                        TopicDetailActivity.currentTopic = topic;
                        startActivity(new Intent(activity
                                , TopicDetailActivity.class)
                                .putExtra("DIRECT_COMMENT", true)
                                .putExtra("INTENT_BOOL_ONLY_REPORT", true));
                        break;
                    case 2:
                        // A praise state of 1 means the topic is already praised, so the tap
                        // removes the praise; any other value adds it.
                        if (topic.getPraise_state() != 1) {
                            praiseTopic(topic);
                        } else {
                            cancelPraise(topic);
                        }
                        break;
                }
            }

            @Override
            public void onFailure(int what, String result) {

            }
        });
    }


    /**
     * Reloads the banner strip, and only in hot-topic mode. The list is emptied and redrawn before
     * the request, so old banners are not shown while it is pending.
     */
    private void loadBanners() {
        if (groupAdapter.getType() != TYPE.TYPE_HOT_TOPIC) {
            return;
        }
        banners.clear();
        bannerAdapter.notifyDataSetChanged();
        // Banners appended in onMessage are also passed to add. onSuccess passes the list to
        // removeFrom before appending the parsed response, so the final contents depend on both
        // callbacks.
        presenter.post(activity, ApiRequestParams.apiUrl("/banners/home"), ApiRequestParams.tagParams("topic_hot"), new CollectingCallback<Banner2>() {
            @Override
            public void onSuccess(int what, String result) {
                removeFrom(banners);
                JSONArray array = JsonUtils.getArray(JsonUtils.parseObject(result), "banners");
                int length = JsonUtils.length(array);
                for (int i = 0; i < length; i++) {
                    banners.add(new Banner2(JsonUtils.getObject(array, i)));
                }
                bannerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onMessage(String result) {
                JSONArray array = JsonUtils.getArray(JsonUtils.parseObject(result), "banners");
                int length = JsonUtils.length(array);
                for (int i = 0; i < length; i++) {
                    Banner2 banner = new Banner2(JsonUtils.getObject(array, i));
                    banners.add(banner);
                    add(banner);
                }
                bannerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int what, String result) {
                // Failures are only logged; the list keeps whatever it holds after the clear
                // above.
                LogUtils.d(result);
            }
        });
    }


    /**
     * Builds the request for the current mode and appends its results to the matching list. Sort
     * and my-group modes page by the page field, while hot-topic and recommend-group modes send
     * the seq of the last loaded item. Each mode clears its list before a first request, so a
     * refresh replaces the list rather than appending to it.
     */
    private void loadList(final int gid, final int gSeq, final int tSeq) {
        String url = null;
        HttpRequest.RequestParams params = null;
        switch (groupAdapter.getType()) {
            case TYPE_SORT:
                // Example: after refreshData the page is 1, so groups are cleared, page 1 is
                // requested and page becomes 2. The next load-more then sends page 2 without
                // clearing.
                if (page <= 1) {
                    groups.clear();
                    groupAdapter.notifyDataSetChanged();
                }
                url = ApiRequestParams.apiUrl("/sort/member/groups");
                params = ApiRequestParams.pageParams(page++);
                break;
            case TYPE_HOT_TOPIC:
                // A seq of 0 or less, as passed by refreshData, marks a first load.
                if (tSeq <= 0) {
                    topics.clear();
                    topicAdapter.notifyDataSetChanged();
                }
                url = ApiRequestParams.apiUrl("/topic/recommends");
                params = ApiRequestParams.seqParams(tSeq);
                break;
            case TYPE_MY_GROUP:
                if (page <= 1) {
                    joinedGroups.clear();
                    joinedGroupAdapter.notifyDataSetChanged();
                }
                url = ApiRequestParams.apiUrl("/user/groups");
                params = ApiRequestParams.pageParams(page++);
                break;
            case TYPE_RECOMMEND_GROUP:
                if (gSeq <= 0) {
                    groups.clear();
                    groupAdapter.notifyDataSetChanged();
                }
                url = ApiRequestParams.apiUrl("/group/recommends");
                params = ApiRequestParams.seqParams(gSeq);
                break;
        }
        // Reached only if no case set a request. The footer is closed here because no callback
        // will close it.
        if (url == null && params == null) {
            LogUtils.e("----- http request url and params is null");
            refreshLayout.finishLoadMore();
            return;
        }
        // Both callbacks pick the target list from the key the response holds, not from the
        // current mode. "bbs_recommends" or "groups" fill groups, "topic_recommends" fills topics
        // and "join_groups" fills joinedGroups. The keys are checked in that order and only the
        // first one present is used.
        presenter.post(activity, url, params, new CollectingCallback<Object>() {
            @Override
            public void onMessage(String result) {
                JSONObject data = JsonUtils.parseObject(result);
                JSONArray array = null;
                int type = 0;//记录请求结果类型
                if (JsonUtils.has(data, "bbs_recommends")) {
                    array = JsonUtils.getArray(data, "bbs_recommends");
                    type = 1;
                } else if (JsonUtils.has(data, "groups")) {
                    array = JsonUtils.getArray(data, "groups");
                    type = 1;
                } else if (JsonUtils.has(data, "topic_recommends")) {
                    array = JsonUtils.getArray(data, "topic_recommends");
                    type = 2;
                } else if (JsonUtils.has(data, "join_groups")) {
                    array = JsonUtils.getArray(data, "join_groups");
                    type = 3;
                }
                // An absent or empty array adds nothing, but the adapters are still redrawn.
                if (!JsonUtils.isEmpty(array)) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = JsonUtils.getObject(array, i);
                        if (type == 1) {
                            Group group = Group.parseFromJson(object);
                            add(group);
                            groups.add(group);
                        } else if (type == 2) {
                            Topic topic = Topic.parseFromJson(object);
                            add(topic);
                            topics.add(topic);
                        } else if (type == 3) {
                            JoinedGroup joinedGroup = new JoinedGroup(object);
                            add(joinedGroup);
                            joinedGroups.add(joinedGroup);
                        }
                    }
                }
                // All three adapters are redrawn, since the branch above may have filled any of
                // the three lists.
                groupAdapter.notifyDataSetChanged();
                topicAdapter.notifyDataSetChanged();
                joinedGroupAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(int what, String result) {
                // The footer is finished first, so it closes even when the activity is gone or the
                // body doesn't parse.
                refreshLayout.finishLoadMore();
                // The lists are passed to removeFrom before the parsed items are appended, pairing
                // with the add calls made in onMessage.
                removeFrom(groups, topics, joinedGroups);
                if (activity == null) {
                    return;
                }
                JSONObject data = JsonUtils.parseObject(result);
                if (data == null) {
                    return;
                }
                JSONArray array = null;
                int type = 0;//记录请求结果类型
                if (JsonUtils.has(data, "bbs_recommends")) {
                    array = JsonUtils.getArray(data, "bbs_recommends");
                    type = 1;
                } else if (JsonUtils.has(data, "groups")) {
                    array = JsonUtils.getArray(data, "groups");
                    type = 1;
                } else if (JsonUtils.has(data, "topic_recommends")) {
                    array = JsonUtils.getArray(data, "topic_recommends");
                    type = 2;
                } else if (JsonUtils.has(data, "join_groups")) {
                    array = JsonUtils.getArray(data, "join_groups");
                    type = 3;
                }
                if (!JsonUtils.isEmpty(array)) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = JsonUtils.getObject(array, i);
                        if (type == 1) {
                            groups.add(Group.parseFromJson(object));
                        } else if (type == 2) {
                            topics.add(Topic.parseFromJson(object));
                        } else if (type == 3) {
                            joinedGroups.add(new JoinedGroup(object));
                        }
                    }
                }
                groupAdapter.notifyDataSetChanged();
                topicAdapter.notifyDataSetChanged();
                joinedGroupAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int what, String result) {
                // On failure only the footer is closed. The lists are unchanged, and the page
                // counter keeps the value it was advanced to before the request.
                refreshLayout.finishLoadMore();
            }
        });
    }


    /**
     * Mirrors cancelPraise with the praise creation endpoint. On "OK" the count rises by one and
     * the state becomes 1; otherwise the state is set to 0. Topics without a group object send
     * nothing.
     */
    private void praiseTopic(final Topic topic) {
        if (topic.getGroupInner() != null) {
            final int gid = topic.getGroupInner().getId();
            String url = ApiRequestParams.apiUrl("/group/praise/create");
            presenter.put(activity, url, ApiRequestParams.gidTidPairParams(gid, topic.getId()), new EmptyCallback() {
                @Override
                public void onSuccess(int what, String result) {
                    JSONObject data = JsonUtils.parseObject(result);
                    if (activity == null) {
                        return;
                    }
                    if (data == null) {
                        return;
                    }
                    int state;
                    String message = JsonUtils.getString(data, "message");
                    if ("OK".equals(message)) {
                        ToastUtils.show(activity, "点赞成功");
                        state = 1;
                        topic.setCount_praise(topic.getCount_praise() + 1);
                    } else {
                        state = 0;
                        ToastUtils.show(activity, "点赞失败");
                    }
                    topic.setPraise_state(state);
                    topicAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int what, String result) {

                }
            });
        }
    }

    /**
     * Resets to the first page, then reloads the list for the current mode and, in hot-topic mode
     * only, the banners. The -1 cursors make the seq-based modes clear their lists.
     */
    private void refreshData() {
        page = 1;
        loadList(-1, -1, -1);
        loadBanners();
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        listView = (NestedListView) findViewById(R.id.xlv_community_list);
        joinedGroupAdapter = new JoinedGroupAdapter(activity, joinedGroups);
        groupAdapter = new Group2Adapter2(activity, groups);
        groupAdapter.setFragment(this);
        topicAdapter = new TopicAdapter(activity, topics);
        topicAdapter.setShowBadges(false);
        topicAdapter.setOnlyReport(true);
        topicAdapter.setShowEmblems(false);
        resources = getResources();
        UserCountManager.getInstance().init(activity).addListener(NewGroundFragment2.this);
        // The popup carries the report entry that onPopClick handles.
        morePopTools = new MorePopTools(activity, R.layout.pop_more_view, MorePopTools.DEFAULT_CHILD, MorePopTools.V0_REPORT);
        morePopTools.setOnPopClickListener(this);
        bannerListView = (NestedListView) findViewById(R.id.nlv_banner);
        bannerAdapter = new Index2Adapter(activity, banners);
        bannerListView.setAdapter(bannerAdapter);
        initRefreshLayout();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
        topicAdapter.setActionListener(this);

        //设置列表的适配器，默认    热帖模式
        TYPE type = TYPE.TYPE_HOT_TOPIC;
        // Any other requestType, including 0 when no argument was set, keeps hot-topic mode but
        // attaches no adapter.
        if (requestType == 100) {
            type = TYPE.TYPE_HOT_TOPIC;
            listView.setAdapter(topicAdapter);
        } else if (requestType == 200) {
            type = TYPE.TYPE_SORT;
            listView.setAdapter(groupAdapter);
        } else if (requestType == 300) {
            type = TYPE.TYPE_MY_GROUP;
            listView.setAdapter(joinedGroupAdapter);
        }
        groupAdapter.setType(type);

        refreshData();
    }


    @Override
    public void onItemMore(View v, int position) {
        final Topic item = topicAdapter.getItem(position);
        switch (v.getId()) {
            case R.id.item_ll_comment_lay:
                // A negative member state means the user is outside the topic's group, so a
                // confirm dialog offers to join. joinGroup then continues with the comment action
                // (type 1) or the praise action (type 2).
                if (item != null && item.getGroupInner() != null && item.getGroupInner().getMember_state() < 0) {
                    DialogUtils.createConfirmDialog(getActivity(), "提示", "需加入" +
                                    item.getGroupInner().getName() + "，才能评论，是否加入？",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    joinGroup(item, 1);
                                }
                            }).show();
                } else {
                    // Set before starting the activity, which takes the topic from this static
                    // field.
                    TopicDetailActivity.currentTopic = item;
                    startActivity(new Intent(activity, TopicDetailActivity.class)
                            .putExtra("DIRECT_COMMENT", true)
                            .putExtra("INTENT_BOOL_ONLY_REPORT", true));
                }
                break;
            case R.id.item_ll_praise_lay:
                if (item != null) {
                    if (item.getGroupInner() != null && item.getGroupInner().getMember_state() < 0) {
                        DialogUtils.createConfirmDialog(activity, "提示", "需加入" +
                                        item.getGroupInner().getName() + "，才能点赞，是否加入？",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        joinGroup(item, 2);
                                    }
                                }).show();
                    } else {
                        if (item.getPraise_state() != 1) {
                            praiseTopic(item);
                        } else {
                            cancelPraise(item);
                        }
                    }
                }
                break;
            case R.id.item_ll_more_lay:
                // Remembered so that onPopClick can find the topic after the popup is tapped.
                morePosition = position;
                if (morePopTools != null) {
                    morePopTools.showDefault(listView);
                }
                break;

        }
    }

    @Override
    public void onUpdated() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d("----------------   " + requestCode + "       " + resultCode);
        if (resultCode == 5183) {
            page = 1;
            groupAdapter.setType(TYPE.TYPE_MY_GROUP);
            loadList(-1, -1, -1);
        } else if (resultCode == 1202) {
            page = 1;
            loadList(-1, -1, -1);
        } else if (groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserCountManager.getInstance().removeListener(this);
    }

    @Override
    public void onPopClick(View v) {
        switch (v.getId()) {
            case R.id.ll_more_pop_report:
                // The position of the row whose more button opened the popup is used as the
                // adapter position of the topic being reported.
                Topic topic = topicAdapter.getItem(morePosition);
                if (topic != null) {
                    startActivity(new Intent(activity, CreateIssueActivity.class)
                            .putExtra("SOURCE_ID_WITH_TYPE", "" + topic.getId())
                            .putExtra("SOURCE_TYPE", 6));
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            requestType = args.getInt("type");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_fragment_ground2;
    }


    /**
     * Mode of the fragment, stored on groupAdapter and switched on by loadList.
     * TYPE_RECOMMEND_GROUP is the only value that neither initListener nor onActivityResult ever
     * selects.
     */
    public enum TYPE {
        TYPE_HOT_TOPIC,         // 热帖
        TYPE_RECOMMEND_GROUP,   // 推荐
        TYPE_SORT,              // 分类
        TYPE_MY_GROUP           // 我加入的
    }
}
