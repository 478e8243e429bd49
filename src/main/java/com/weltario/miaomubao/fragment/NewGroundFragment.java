/*
 * Shows one community list (hot topics, the group ranking or the user's joined groups), chosen by
 * the integer type argument, with a banner header that is loaded only for hot topics. The chosen
 * TYPE is stored on groupAdapter, and every load reads it back to pick the endpoint, the paging
 * key and which of the three shared lists to clear. Replies are parsed by whichever known array
 * key they contain and appended to the matching list. Row actions on topics (comment, praise,
 * more/report) arrive through onItemMore. When the topic's group has a negative membership state,
 * the user is first asked to join, and the action runs after the join request returns.
 */
package com.weltario.miaomubao.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltario.components.DialogUtils;
import com.weltario.components.NestedListView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.CreateIssueActivity;
import com.weltario.miaomubao.activity.TopicDetailActivity;
import com.weltario.miaomubao.adapter.Group2Adapter;
import com.weltario.miaomubao.adapter.Index2Adapter;
import com.weltario.miaomubao.adapter.JoinedGroupAdapter;
import com.weltario.miaomubao.adapter.TopicAdapter;
import com.weltario.miaomubao.beans.Banner2;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.beans.JoinedGroup;
import com.weltario.miaomubao.beans.Topic;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.GroupItemListener;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.widget.pub.MorePopTools;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @usage 帖子
 */
public class NewGroundFragment extends BaseFragment implements XListView.IXListViewListener
        , CountListener, GroupItemListener, OnItemMoreListener, MorePopTools.OnPopClick {

    //Tab 标题
    private final static String[] TAB_TITLES = new String[]{"热帖", "推荐", "排行", "我的"};

    //列表显示内容,默认热帖
    public enum TYPE {
        /**
         * Ordinal order matters: initListener picks the constant with TYPE.values()[index], so
         * index 0 is hot topics, 2 is ranking and 3 is my groups.
         */
        TYPE_HOT_TOPIC,
        TYPE_RECOMMEND_GROUP,
        TYPE_SORT,
        TYPE_MY_GROUP
    }

    /**
     * Main list: its header holds the banner list, and its adapter is chosen once in initListener
     * from type.
     */
    private XListView listView;
    /**
     * Next page number sent for TYPE_SORT and TYPE_MY_GROUP. It is reset to 1 before a fresh load
     * and post-incremented by loadList on each request.
     */
    private int page = 1;
    private Resources resources;
    private Group2Adapter groupAdapter;
    private JoinedGroupAdapter joinedAdapter;
    private TopicAdapter topicAdapter;
    private MorePopTools morePopTools;
    /**
     * Adapter position of the row whose more button was last tapped. It stays -1 until then, and
     * onPopClick reads it to find the topic to report.
     */
    private int morePosition = -1;
    /**
     * These three lists back groupAdapter, joinedAdapter and topicAdapter. loadList clears and
     * appends to them in place and then notifies the adapters built from them in initBasic.
     */
    private List<Group> groups = new ArrayList<>();
    private List<JoinedGroup> joinedGroups = new ArrayList<>();
    private List<Topic> topics = new ArrayList<>();

    /**
     * Raw type argument copied in setArguments. initListener maps 100 to hot topics, 200 to
     * ranking and 300 to my groups; any other value keeps index 0 without setting a list adapter.
     */
    private int type;
    private RelativeLayout emptyLayout;
    private NestedListView bannerListView;
    private Index2Adapter indexAdapter;
    /**
     * Backing list of indexAdapter, filled by loadBanners only while the type is TYPE_HOT_TOPIC.
     */
    private List<Banner2> banners = new ArrayList<>();

    /**
     * Builds a new fragment carrying type in its arguments. The overridden setArguments copies the
     * value into that instance's type field as soon as the bundle is set.
     */
    public NewGroundFragment newInstance(int type) {
        Bundle arg = new Bundle();
        arg.putInt("type", type);
        NewGroundFragment fragment = new NewGroundFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onUpdated() {
    }

    /**
     * Called by UserCountManager. Every loaded topic whose creator has the given user id gets the
     * new follow state, so all rows by that author change together before the redraw.
     */
    @Override
    public void onFollowStateChanged(XUser user, int newFollowState) {
        for (int i = 0; i < topics.size(); i++) {
            if (user.getUserid().equals(topics.get(i).getCreate_user().getUserid())) {
                topics.get(i).getCreate_user().setFollow_state(newFollowState);
            }
        }
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化Views - 必须
     */
    @Override
    protected void initBasic(Bundle savedInstanceState) {
        listView = (XListView) findViewById(R.id.xlv_community_list);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_empty);
        //根据数据类型，展示内容
        joinedAdapter = new JoinedGroupAdapter(activity, joinedGroups);
        // Each adapter wraps one of the shared lists, so later clear/add calls in loadList show up
        // after notifyDataSetChanged.
        groupAdapter = new Group2Adapter(activity, groups);
        groupAdapter.setFragment(this);
        // Topic rows hide badges and emblems and offer reporting only; the more button opens the
        // report pop-up configured below.
        topicAdapter = new TopicAdapter(activity, topics);
        topicAdapter.setShowBadges(false);
        topicAdapter.setOnlyReport(true);
        topicAdapter.setShowEmblems(false);
        resources = getResources();
        // Registers for follow-state callbacks. onDestroy removes the registration so the manager
        // stops calling this fragment.
        UserCountManager.getInstance().init(activity).addListener(this);
        morePopTools = new MorePopTools(activity, R.layout.pop_more_view, MorePopTools.DEFAULT_CHILD, MorePopTools.V0_REPORT);
        morePopTools.setOnPopClickListener(this);
        // The banner list sits in a header view added to the main list, so it scrolls with the
        // rows whichever adapter is in use.
        View headView = getLayoutInflater().inflate(R.layout.header_ground_hot_only2, null);
        bannerListView = (NestedListView) headView.findViewById(R.id.nlv_banner);
        listView.addHeaderView(headView);
        indexAdapter = new Index2Adapter(activity, banners);
    }

    /**
     * 显示/展示数据内容 - 必须
     */
    @Override
    protected void initData() {
    }

    /**
     * 监听事件 - 必须
     */
    @Override
    protected void initListener() {
        // Uses the adapters created in initBasic, so it needs that method to have run first. Topic
        // row actions and follow changes both report back to this fragment.
        topicAdapter.setActionListener(this);
        topicAdapter.setCareListener(this);

        XListUtils.setup(listView, this);

        // Example: type 200 gives index 2, so setType stores TYPE_SORT and the first loadList
        // calls the ranking endpoint with page 1.
        int index = 0;
        if (type == 100) {
            index = 0;
            listView.setAdapter(topicAdapter);
        } else if (type == 200) {
            index = 2;
            listView.setAdapter(groupAdapter);
        } else if (type == 300) {
            index = 3;
            listView.setAdapter(joinedAdapter);
        }

        bannerListView.setAdapter(indexAdapter);

        groupAdapter.setType(TYPE.values()[index]);
        // Fresh load: page 1 and -1 seq keys make loadList clear the current list before fetching.
        // loadBanners does nothing unless the type is hot topics.
        page = 1;
        loadList(-1, -1, -1);
        loadBanners();
    }

    /**
     * list item 事件
     *
     * @param view     触发view
     * @param position 在 adapter中的位置
     */
    @Override
    public void onItemMore(View view, final int position) {
        final Topic topic = topicAdapter.getItem(position);
        switch (view.getId()) {
            case R.id.item_ll_comment_lay://评论
                // A negative member_state on the topic's group means the user has to join first.
                // Confirming calls joinGroup with action 1, so the comment screen opens once the
                // join reply arrives.
                if (topic != null && topic.getGroupInner() != null && topic.getGroupInner().getMember_state() < 0) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            joinGroup(topic, 1);
                        }
                    };
                    DialogUtils.createConfirmDialog(getActivity(), "提示", "需加入" + topic.getGroupInner().getName() + "，才能评论，是否加入？", onClickListener).show();
                } else {
                    // The topic reaches the detail screen through its static field, not the
                    // intent, so it has to be set before startActivity. The extras match those
                    // sent from joinGroup.
                    TopicDetailActivity.currentTopic = topic;
                    startActivity(new Intent(activity, TopicDetailActivity.class)
                            .putExtra("DIRECT_COMMENT", true).putExtra("INTENT_BOOL_ONLY_REPORT", true));
                }

                break;
            case R.id.item_ll_praise_lay://点赞
                if (topic != null) {
                    // Same membership check as for comments; confirming runs joinGroup with action
                    // 2, which toggles praise afterwards.
                    if (topic.getGroupInner() != null && topic.getGroupInner().getMember_state() < 0) {
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                joinGroup(topic, 2);
                            }
                        };
                        DialogUtils.createConfirmDialog(activity, "提示", "需加入" + topic.getGroupInner().getName() + "，才能点赞，是否加入？", onClickListener).show();
                    } else {
                        // praise_state 1 means the topic is already praised, so this tap undoes
                        // it; any other value sends a new praise.
                        if (topic.getPraise_state() != 1) {
                            praise(topic);
                        } else {
                            cancelPraise(topic);
                        }
                    }
                }
                break;
            case R.id.item_ll_more_lay:
                if (morePopTools != null) {
                    // Remembered for onPopClick, which gets only the clicked pop-up view and no
                    // row position.
                    morePosition = position;
                    morePopTools.showDefault(listView);
                }
                break;

        }
    }

    /**
     * Posts a membership request for the topic's group, then finishes what the user started:
     * action 1 opens the topic detail in comment mode, and action 2 toggles praise. On an OK
     * message the local group gets member_state 1 and member_type 1, so later taps skip the join
     * prompt. The follow-up action runs after either toast. Nothing runs when the reply can't be
     * parsed or the request fails.
     */
    private void joinGroup(final Topic topic, final int action) {
        if (topic == null) return;
        final Topic.GroupInner groupInner = topic.getGroupInner();
        if (groupInner == null) return;
        HttpRequest.RequestParams params = ApiRequestParams.reasonParams(groupInner.getId(), null);
        String url = ApiRequestParams.apiUrl("/group/member/create");
        presenter.post(activity, url, params, new EmptyCallback() {

            @Override
            public void onSuccess(int statusCode, String responseString) {
                // A null activity means the fragment is no longer attached, so the toast and
                // startActivity are skipped.
                if (activity == null) {
                    return;
                }
                JSONObject obj = JsonUtils.toObject(responseString);
                if (obj == null) {
                    return;
                }
                String message = JsonUtils.getString(obj, "message");
                if ("OK".equals(message)) {
                    ToastUtils.show(activity, "加入成功");
                    groupInner.setMember_state(1);
                    groupInner.setMember_type(1);
                } else {
                    ToastUtils.show(activity, "加入失败");
                }
                if (action == 1) {
                    // The group name is handed over through a static field as well, alongside the
                    // topic.
                    TopicDetailActivity.groupTitle = groupInner.getName();
                    TopicDetailActivity.currentTopic = topic;
                    startActivity(new Intent(activity, TopicDetailActivity.class)
                            .putExtra("DIRECT_COMMENT", true).putExtra("INTENT_BOOL_ONLY_REPORT", true));
                } else if (action == 2) {
                    if (topic.getPraise_state() != 1) {
                        praise(topic);
                    } else {
                        cancelPraise(topic);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
            }
        });
    }

    /**
     * Asks the server to praise the topic, keyed by group id and topic id. Nothing is sent when
     * the topic has no group. On an OK reply the state becomes 1 and the count goes up, e.g. 5
     * becomes 6. Otherwise the state is forced to 0 and the count is left alone.
     */
    private void praise(final Topic topic) {
        Topic.GroupInner inner = topic.getGroupInner();
        if (inner != null) {

            int groupId = inner.getId();
            String url = ApiRequestParams.apiUrl("/group/praise/create");
            HttpRequest.RequestParams params = ApiRequestParams.gidTidPairParams(groupId, topic.getId());
            presenter.post(activity, url, params, new EmptyCallback() {

                @Override
                public void onSuccess(int statusCode, String responseString) {

                    JSONObject obj = JsonUtils.toObject(responseString);
                    if (activity == null) {
                        return;
                    }
                    if (obj == null) {
                        return;
                    }
                    int praiseState;
                    String message = JsonUtils.getString(obj, "message");
                    if ("OK".equals(message)) {
                        ToastUtils.show(activity, "点赞成功");
                        praiseState = 1;

                        topic.setCount_praise(topic.getCount_praise() + 1);
                    } else {
                        praiseState = 0;
                        ToastUtils.show(activity, "点赞失败");
                    }

                    // The state is written on both outcomes, so a failed praise shows the row as
                    // not praised.
                    topic.setPraise_state(praiseState);
                    topicAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, String responseString) {

                }
            });
        }
    }

    /**
     * Mirror of praise for the delete endpoint. An OK reply sets the state to 0 and lowers the
     * count, e.g. 6 becomes 5. Any other reply keeps the state at 1.
     */
    private void cancelPraise(final Topic topic) {
        Topic.GroupInner inner = topic.getGroupInner();
        if (inner != null) {

            int groupId = inner.getId();

            String url = ApiRequestParams.apiUrl("/group/praise/delete");
            HttpRequest.RequestParams params = ApiRequestParams.gidTidPairParams(groupId, topic.getId());
            presenter.post(activity, url, params, new EmptyCallback() {

                @Override
                public void onSuccess(int statusCode, String responseString) {

                    JSONObject obj = JsonUtils.toObject(responseString);
                    if (activity == null) {
                        return;
                    }
                    if (obj == null) {
                        return;
                    }
                    int praiseState;
                    String message = JsonUtils.getString(obj, "message");
                    if ("OK".equals(message)) {
                        ToastUtils.show(activity, "取消点赞成功");

                        praiseState = 0;

                        topic.setCount_praise(topic.getCount_praise() - 1);
                    } else {
                        praiseState = 1;
                        ToastUtils.show(activity, "取消点赞失败");
                    }

                    topic.setPraise_state(praiseState);
                    topicAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, String responseString) {

                }
            });
        }
    }

    /**
     * 加载banners
     */
    private void loadBanners() {
        // Banners exist only in the hot-topic header; other types skip the request.
        if (groupAdapter.getType() != TYPE.TYPE_HOT_TOPIC) {
            return;
        }
        // Cleared and redrawn before the request, so a refresh never shows old banners next to new
        // ones.
        banners.clear();
        indexAdapter.notifyDataSetChanged();
        String url = ApiRequestParams.apiUrl("/banners/home");
        HttpRequest.RequestParams params = ApiRequestParams.tagParams("topic_hot");
        // onMessage appends banners and records each one with add. onSuccess first passes the list
        // to removeFrom, then appends its own parse of the reply.
        presenter.get(activity, url, params, new CollectingCallback<Banner2>() {
            @Override
            public void onSuccess(int statusCode, String responseString) {

                // Drops whatever onMessage recorded for this callback, so the full reply does not
                // list those banners twice.
                this.removeFrom(banners);
                JSONArray array = JsonUtils.getArray(JsonUtils.toObject(responseString), "banners");
                int size = JsonUtils.size(array);
                for (int i = 0; i < size; i++) {
                    banners.add(new Banner2(JsonUtils.getObject(array, i)));
                }
                indexAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                LogUtils.debug(responseString);
            }

            @Override
            public void onMessage(String statusContext) {
                JSONObject object = JsonUtils.toObject(statusContext);
                JSONArray array = JsonUtils.getArray(object, "banners");
                int size = JsonUtils.size(array);
                for (int i = 0; i < size; i++) {
                    Banner2 banner = new Banner2(JsonUtils.getObject(array, i));
                    banners.add(banner);
                    this.add(banner);
                }
                indexAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 加载列表
     */
    private void loadList(int num, int hotNum, int topicHotNum) {
        // Picks the endpoint and paging key from groupAdapter's type. Seq-paged types clear their
        // list when the key is at most 0, and page-paged types clear when page is at most 1.
        // Example: hot topics with topicHotNum -1 clears topics and sends seq -1. onLoadMore later
        // passes the last topic's seq, e.g. 37, and the reply is appended.
        String url = null;
        HttpRequest.RequestParams params = null;

        switch (groupAdapter.getType()) {
            case TYPE_HOT_TOPIC://热帖
                if (topicHotNum <= 0) {
                    topics.clear();
                    topicAdapter.notifyDataSetChanged();
                }
                url = ApiRequestParams.apiUrl("/topic/recommends");
                params = ApiRequestParams.seqParams(topicHotNum);
                break;
            case TYPE_RECOMMEND_GROUP://推荐
                if (hotNum <= 0) {
                    groups.clear();
                    groupAdapter.notifyDataSetChanged();
                }
                url = ApiRequestParams.apiUrl("/group/recommends");
                params = ApiRequestParams.seqParams(hotNum);
                break;
            case TYPE_SORT://排行
                if (page <= 1) {
                    groups.clear();
                    groupAdapter.notifyDataSetChanged();
                }
                url = ApiRequestParams.apiUrl("/sort/member/groups");
                // Post-increment: a fresh load requests page 1, and page is then 2 for the next
                // onLoadMore.
                params = ApiRequestParams.pageParams(page++);
                break;
            case TYPE_MY_GROUP://我的
                if (page <= 1) {
                    joinedGroups.clear();
                    joinedAdapter.notifyDataSetChanged();
                }
                url = ApiRequestParams.apiUrl("/user/groups");
                params = ApiRequestParams.pageParams(page++);
                break;
        }

        // Reached only when no switch case assigned the url and params.
        if (url == null && params == null) {
            LogUtils.error("----- http request url and params is null");
            return;
        }


        // The callback ignores the requested type. It detects the payload by the first key
        // present, in the order bbs_recommends, groups, topic_recommends, join_groups, and fills
        // the matching shared list.
        presenter.get(activity, url, params, new CollectingCallback<Object>() {
            @Override
            public void onSuccess(int statusCode, String responseString) {

                // Runs before the activity check, so items recorded in onMessage leave the lists
                // even when the fragment is detached.
                this.removeFrom(groups, topics, joinedGroups);

                if (activity == null) {
                    return;
                }
                JSONObject jsonObject = JsonUtils.toObject(responseString);
                if (jsonObject == null) return;
                JSONArray arr = null;
                int typeJson = 0;
                // typeJson 1 parses Group rows, 2 parses Topic rows, 3 parses JoinedGroup rows; it
                // stays 0 when no known key is present, and then nothing is added.
                if (JsonUtils.hasKey(jsonObject, "bbs_recommends")) {//推荐
                    arr = JsonUtils.getArray(jsonObject, "bbs_recommends");
                    typeJson = 1;
                } else if (JsonUtils.hasKey(jsonObject, "groups")) {//排行
                    arr = JsonUtils.getArray(jsonObject, "groups");
                    typeJson = 1;
                } else if (JsonUtils.hasKey(jsonObject, "topic_recommends")) {//热门
                    arr = JsonUtils.getArray(jsonObject, "topic_recommends");
                    typeJson = 2;
                } else if (JsonUtils.hasKey(jsonObject, "join_groups")) {//我的
                    arr = JsonUtils.getArray(jsonObject, "join_groups");
                    typeJson = 3;
                }
                if (!JsonUtils.isEmpty(arr)) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = JsonUtils.getObject(arr, i);
                        if (typeJson == 1) {
                            Group group = Group.parseFromJson(obj);
                            groups.add(group);
                        } else if (typeJson == 2) {
                            Topic topic = Topic.parseFromJson(obj);
                            topics.add(topic);
                        } else if (typeJson == 3) {
                            JoinedGroup group = new JoinedGroup(obj);
                            joinedGroups.add(group);
                        }
                    }
                    // Reports how many rows arrived in this reply, or 0 when the array is missing
                    // or empty.
                    XListUtils.loadFinished(listView, arr.length());
                } else {
                    XListUtils.loadFinished(listView, 0);
                }
                //如果是我的添加内容为空，view显示不同
                if (typeJson == 3) {
                    // The empty placeholder is toggled only for a my-groups payload, based on the
                    // list size after this reply.
                    if (joinedGroups.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                    }
                }
                // All three adapters are notified because the callback does not track which list
                // it changed.
                groupAdapter.notifyDataSetChanged();
                topicAdapter.notifyDataSetChanged();
                joinedAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                // On failure the lists keep whatever was already loaded; only the list view's
                // loading state is updated.
                XListUtils.loadFailed(listView);
            }

            @Override
            public void onMessage(String statusContext) {
                // Same key detection and parsing as onSuccess, but each item also goes through
                // this.add, so onSuccess can remove it later. It does not check the activity or
                // toggle the empty placeholder.
                JSONObject jsonObject = JsonUtils.toObject(statusContext);
                int typeJson = 0;
                JSONArray arr = null;
                if (JsonUtils.hasKey(jsonObject, "bbs_recommends")) {//推荐
                    arr = JsonUtils.getArray(jsonObject, "bbs_recommends");
                    typeJson = 1;
                } else if (JsonUtils.hasKey(jsonObject, "groups")) {//排行
                    arr = JsonUtils.getArray(jsonObject, "groups");
                    typeJson = 1;
                } else if (JsonUtils.hasKey(jsonObject, "topic_recommends")) {//热帖
                    arr = JsonUtils.getArray(jsonObject, "topic_recommends");
                    typeJson = 2;
                } else if (JsonUtils.hasKey(jsonObject, "join_groups")) {//我的
                    arr = JsonUtils.getArray(jsonObject, "join_groups");
                    typeJson = 3;
                }
                if (!JsonUtils.isEmpty(arr)) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = JsonUtils.getObject(arr, i);
                        if (typeJson == 1) {
                            Group group = Group.parseFromJson(obj);
                            this.add(group);
                            groups.add(group);
                        } else if (typeJson == 2) {
                            Topic topic = Topic.parseFromJson(obj);
                            this.add(topic);
                            topics.add(topic);
                        } else if (typeJson == 3) {
                            JoinedGroup group = new JoinedGroup(obj);
                            this.add(group);
                            joinedGroups.add(group);
                        }
                    }
                    XListUtils.loadFinished(listView, arr.length());
                } else {
                    XListUtils.loadFinished(listView, 0);
                }
                groupAdapter.notifyDataSetChanged();
                topicAdapter.notifyDataSetChanged();
                joinedAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onLoadMore() {
        // Takes seq keys from the last loaded items. Ranking and my groups ignore these keys and
        // page with the page counter instead.
        int num = -1;
        int hotNum = -1;//推荐 "bbs_recommends"
        int topicHotNum = -1;//热门 "topic_recommends"
        // When a list is empty its key stays -1, which loadList treats as a fresh load and clears.
        if (groups.size() > 0) {
            Group group = groups.get(groups.size() - 1);
            if (group != null) {
                num = group.getId();
                hotNum = group.getSeq();
            }
        }
        if (topics.size() > 0) {
            Topic topic = topics.get(topics.size() - 1);
            topicHotNum = topic.getSeq();
        }
        loadList(num, hotNum, topicHotNum);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.debug("----------------   " + requestCode + "       " + resultCode);
        // resultCode 5183 switches the type to TYPE_MY_GROUP and reloads from page 1; 1202 reloads
        // the current type from page 1; any other result only redraws the group list.
        if (resultCode == 5183) {
            page = 1;
            groupAdapter.setType(TYPE.TYPE_MY_GROUP);
            loadList(-1, -1, -1);
        } else if (resultCode == 1202) {//更新
            page = 1;
            loadList(-1, -1, -1);
        } else {
            if (groupAdapter != null) {
                groupAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in initBasic.
        UserCountManager.getInstance().removeListener(this);
    }

    @Override
    public void onPopClick(View view) {
        // Only the report entry is handled; other pop-up clicks do nothing here.
        switch (view.getId()) {
            case R.id.ll_more_pop_report:
                // The position stored when the more button was tapped is the adapter position of
                // the topic to report.
                int position = morePosition;
                final Topic topic = topicAdapter.getItem(position);
                if (topic != null) {
                    // Opens the report screen with the topic id as a string extra and source type
                    // 6.
                    startActivity(new Intent(activity, CreateIssueActivity.class)
                            .putExtra("SOURCE_ID_WITH_TYPE", topic.getId() + "").putExtra("SOURCE_TYPE", 6));
                }

                break;
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh: resets paging and reloads both list and banners. The -1 keys make
        // loadList clear the current list first.
        XListUtils.prepareRefresh(listView);
        page = 1;
        loadList(-1, -1, -1);
        loadBanners();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Overridden so type is copied as soon as arguments are set. With null args, type keeps its
     * previous value, which is 0 for a new instance.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            type = args.getInt("type");
        }
    }

    /**
     * Layout must contain the list and empty views looked up in initBasic.
     */
    @Override
    protected int getLayoutId() {
        // 返回视图ID
        return R.layout.new_fragment_ground;
    }

}
