/*
 * Searches either groups or the topics inside one group, chosen once from the "BE_SEARCHED_GID"
 * extra: a positive id gives topic mode with a TopicAdapter and a filter row, anything else gives
 * group mode with a GroupAdapter. Title-bar edits, pull-to-refresh and load-more all go through
 * startSearch, which reads the keyword and sends a request whose reply fills the shared items list
 * behind the adapter. A sequence counter lets only the newest search reply change the list.
 * Per-topic taps build a popup menu in onItemMore, and onPopClick sends the chosen label to server
 * calls that update the topic objects in place. The class reads and writes static fields of
 * GroupActivity and TopicDetailActivity and its own static currentGroup, which the comment, praise
 * and join paths dereference.
 */
package com.weltario.miaomubao.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.weltario.components.DialogUtils;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.GroupAdapter;
import com.weltario.miaomubao.adapter.TopicAdapter;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.beans.Topic;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.widget.pub.PopupMore;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleSearchable;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索小组
 */
public class SearchGroupActivity extends BaseActivity implements XListView.IXListViewListener, DuTitleSearchable.SearchListener
        , OnItemMoreListener, PopupMore.OnPopClick,TitleClickListener {

    //region 常量
    private final int firstPage = 1;
    /**
     * Static, so every instance shares it; its name goes into the join prompts and into
     * TopicDetailActivity.groupTitle, and onDestroy resets it only when the activity is finishing.
     */
    public static Group currentGroup;//currentTopic 的父组
    //endregion

    //region 控件
    private XListView listView;
    /**
     * Gives access to searchInput for hints and prefill, and getText() is the source of the
     * keyword on every search.
     */
    private DuTitleSearchable titleBar;
    /**
     * Built once with every action item, then cleared and refilled for each tapped topic; its
     * integer tag holds the adapter position that onPopClick, the delete dialog and loadTopics
     * read back.
     */
    private PopupMore popupMore;
    /**
     * Holds the three filter entries and is shown only in topic mode, and there only while the
     * list is empty.
     */
    private View searchTopicLayout;
    //endregion

    //region 变量
    private List items;
    /**
     * Wraps the same items list it was built with, so every change to items must be followed by
     * notifyDataSetChanged to reach the screen.
     */
    private BaseAdapter adapter;

    /**
     * Seeded from the "INTENT_KEYWORD" extra and overwritten from the title bar at the start of
     * every startSearch.
     */
    private String keyword;
    /**
     * Compared with "GroupActivity" to decide whether a filter runs a search here or is handed
     * back to the caller as a result.
     */
    private String fromWhere = "";

    //要搜索的小组id
    private int searchGroupId = -1;
    /**
     * Set only in initBasic, where a positive group id turns it on; startSearch reads it to choose
     * searchTopics over searchGroups.
     */
    private boolean searchingTopics = false;

    /**
     * Filled by loadTopics, sticky topics first and then regular ones, and copied into items at
     * the end of each load; toggleSticky and updateFollowState also work on it.
     */
    private List<Topic> topicList = new ArrayList<>();
    /**
     * The sticky subset of topicList; toggleSticky uses it to split topicList back into sticky and
     * regular parts.
     */
    private List<Topic> stickyTopics = new ArrayList<>();
    /**
     * The signed-in user, loaded from shared preferences; its id is compared with topic authors to
     * choose menu items and labels.
     */
    private XUser currentUser = new XUser();

    /**
     * Created on the first delete request and reused afterwards, so its click handler has to look
     * up the topic again when it fires.
     */
    private Dialog confirmDialog;
    /**
     * Picks the endpoint in searchTopics and loadTopics; only NORMAL requires a non-empty keyword,
     * and typing in the search box resets it to NORMAL.
     */
    private GroupActivity.DATA_TYPE dataType = GroupActivity.DATA_TYPE.NORMAL;
    //endregion

    //region 初始化
    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_group;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // If the extra is missing, the default of -1 is kept, which selects group mode below.
        searchGroupId = intent.getIntExtra("BE_SEARCHED_GID", searchGroupId);
        keyword = intent.getStringExtra("INTENT_KEYWORD");
        fromWhere = intent.getStringExtra("where");

        listView = findViewById(R.id.xlv_group_list);
        searchTopicLayout = findViewById(R.id.lay_search_topic);

        titleBar = DuTitleSearchable.create(this, this);
        titleBar.setListener(this);
        titleBar.applyDefaultBackground();

        // The mode is fixed here: for example, an id of 12 gives topic search with the filter row,
        // while -1 gives group search with the row hidden.
        if (searchGroupId > 0) {//搜索 topic
            searchingTopics = true;

            titleBar.searchInput.setHint("搜索帖子");

            items = new ArrayList<>();
            // A local of the concrete TopicAdapter type, so setActionListener can be called on it
            // before it is stored in the field.
            TopicAdapter adapter = new TopicAdapter(activity, items);
            this.adapter = adapter;

            // Sends more, comment and praise taps on each row to onItemMore.
            adapter.setActionListener(this);

            // All three filter entries share one listener, which tells them apart by view id.
            searchTopicLayout.findViewById(R.id.ll_search_essence).setOnClickListener(filterClickListener);
            searchTopicLayout.findViewById(R.id.ll_search_belong_me).setOnClickListener(filterClickListener);
            searchTopicLayout.findViewById(R.id.ll_search_my_comment).setOnClickListener(filterClickListener);

            searchTopicLayout.setVisibility(View.VISIBLE);
        } else {//搜索 group
            titleBar.searchInput.setHint("请输入小组名称、标签");

            items = new ArrayList<>();
            this.adapter = new GroupAdapter(activity, items);
            searchTopicLayout.setVisibility(View.GONE);
        }

        // Fills the existing currentUser object from shared preferences instead of building a new
        // one.
        SharedPrefsUtil.loadObject(activity, currentUser);

        // The full item set given here is a starting point only, because onItemMore clears the
        // menu before each use.
        popupMore = new PopupMore(this, GroupActivity.filterOnlyAuthorItem, GroupActivity.stickyItem, GroupActivity.essenceItem,
                GroupActivity.muteItem, GroupActivity.blacklistItem, GroupActivity.deleteItem, GroupActivity.reportItem);
    }

    @Override
    protected void initListener() {
        // Relies on initBasic having already created the adapter that matches the mode.
        listView.setAdapter(adapter);

        // Puts the passed-in keyword into the search box and moves the cursor to its end; any
        // exception from setSelection is printed and ignored.
        if (!TextUtils.isEmpty(keyword)) {
            titleBar.searchInput.setText(keyword);
            try {
                titleBar.searchInput.setSelection(keyword.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initData() {
        // Registers this activity as the list listener, so onRefresh and onLoadMore are called
        // from the list's pull gestures.
        XListUtils.setup(listView, this);
        // Menu choices from the popup arrive in onPopClick.
        popupMore.setOnItemSelectedListener(this);
    }
    //endregion

    //region 搜索
    /** Number of the newest search request; replies from older requests are ignored. */
    private int searchSeq = 0;

    /**
     * Loads one page of groups for the current keyword. A topicId of -1 asks for the first page; a
     * positive value is the id of the last group shown and serves as a paging cursor. Results are
     * appended to items, which startSearch has already cleared for a fresh search.
     */
    private void searchGroups(int topicId) {
        String apiUrl = ApiRequestParams.apiUrl("/search/groups");
        HttpRequest.RequestParams params = ApiRequestParams.keyParams(keyword, topicId);
        // Each request takes the next number. If request A gets seq 1 and the user types again so
        // that request B gets seq 2, then A's late reply sees 1 != 2 and is dropped.
        final int seq = ++searchSeq;

        presenter.get(activity, apiUrl, params, new EmptyCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                // A failed request only stops the list's loading indicator and leaves items
                // unchanged.
                XListUtils.stopLoading(listView);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                // The reply is dropped if the activity reference is gone or a newer search has
                // been started since.
                if (activity == null || seq != searchSeq)
                    return;

                JSONObject mainObj;
                if ((mainObj = JsonUtils.parseObject(content)) == null)
                    return;

                JSONArray groupList = JsonUtils.getArray(mainObj, "groups");

                // Each entry is parsed into a Group and appended, and onLoadFinished is given the
                // number of rows received on this page.
                if (!JsonUtils.isEmpty(groupList)) {
                    for (int i = 0; i < groupList.length(); i++) {
                        JSONObject object = JsonUtils.getObject(groupList, i);
                        Group group = Group.parseFromJson(object);
                        items.add(group);
                    }
                    adapter.notifyDataSetChanged();

                    XListUtils.onLoadFinished(listView, groupList.length());
                } else {
                    // An empty or missing "groups" array shows a "no related data found" toast and
                    // reports zero rows to the list.
                    ToastUtils.show(activity, "没找到相关数据");
                    XListUtils.onLoadFinished(listView, 0);
                }
            }
        });
    }

    /**
     * Loads one page of topics for the group searchGroupId. When opened from GroupActivity,
     * dataType selects among four endpoints and only the NORMAL default sends the keyword. From
     * any other caller it always uses the keyword search. Replies are appended to items, and the
     * filter row's visibility is recomputed afterwards.
     */
    private void searchTopics(int topicId) {
        String apiUrl;
        HttpRequest.RequestParams params;
        if (fromWhere.equals("GroupActivity")) {
            switch (dataType) {
                case ONLY:
                    // In the ONLY filter the user id sent is the signed-in user's, unlike
                    // loadTopics, which uses the author of the selected topic.
                    params = ApiRequestParams.gidUserIdParams(searchGroupId, currentUser.getUserid(), topicId);
                    apiUrl = ApiRequestParams.apiUrl("/group/user/topics");
                    break;
                case ESSENCE:
                    params = ApiRequestParams.gidOptionalIdParams(searchGroupId, topicId);
                    apiUrl = ApiRequestParams.apiUrl("/group/essence/topics");
                    break;
                case COMMENT:
                    params = ApiRequestParams.gidOptionalIdParams(searchGroupId, topicId);
                    apiUrl = ApiRequestParams.apiUrl("/user/comment/topics");
                    break;
                default:
                    params = ApiRequestParams.keyGidParams(keyword, searchGroupId, topicId);
                    apiUrl = ApiRequestParams.apiUrl("/group/search/topics");
                    break;
            }
        } else {
            apiUrl = ApiRequestParams.apiUrl("/group/search/topics");
            params = ApiRequestParams.keyGidParams(keyword, searchGroupId, topicId);
        }
        // Shares the searchSeq counter with searchGroups, so a newer search of either kind
        // invalidates this reply.
        final int seq = ++searchSeq;
        presenter.get(activity, apiUrl, params, new EmptyCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                XListUtils.stopLoading(listView);
                // The filter row stays visible only while nothing is listed in topic mode.
                if (items.size() == 0 && searchGroupId > 0) {
                    searchTopicLayout.setVisibility(View.VISIBLE);
                } else {
                    searchTopicLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null || seq != searchSeq)
                    return;

                JSONObject mainObj;
                if ((mainObj = JsonUtils.parseObject(content)) == null)
                    return;

                JSONArray jsonArray = JsonUtils.getArray(mainObj, "topics");

                if (!JsonUtils.isEmpty(jsonArray)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = JsonUtils.getObject(jsonArray, i);
                        Topic topic = Topic.parseFromJson(object);
                        items.add(topic);
                    }
                    adapter.notifyDataSetChanged();

                    XListUtils.onLoadFinished(listView, jsonArray.length());
                } else {
                    ToastUtils.show(activity, "没找到相关数据");
                    XListUtils.onLoadFinished(listView, 0);
                }

                // For example, with searchGroupId 12 and no rows, the filter row is shown again;
                // once any topic is listed it is hidden.
                if (items.size() == 0 && searchGroupId > 0) {
                    searchTopicLayout.setVisibility(View.VISIBLE);
                } else {
                    searchTopicLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Entry point for every search. A negative topicId means a fresh search and empties the list
     * first; a non-negative one is a paging cursor, and the reply is appended. The keyword is
     * always taken again from the title bar.
     */
    private void startSearch(int topicId) {
        keyword = titleBar.getText();

        if (topicId < 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }

        // An empty keyword is rejected only in NORMAL mode. For example, an empty box with
        // dataType ESSENCE still calls searchTopics.
        if (TextUtils.isEmpty(keyword) && dataType == GroupActivity.DATA_TYPE.NORMAL) {
            ToastUtils.show(activity, "关键字不能为空");
            XListUtils.stopLoading(listView);
        } else if (searchingTopics) {
            searchTopics(topicId);
        } else {
            searchGroups(topicId);
        }
    }
    //endregion

    //region 搜索筛选事件
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            int resultCode = 0;
            switch (v.getId()) {
                case R.id.ll_search_essence:
                    if (fromWhere.equals("GroupActivity")) {
                        dataType = GroupActivity.DATA_TYPE.ESSENCE;
                        resultCode = 22820;
                    } else {
                        intent.putExtra("RESULT_TYPE", GroupActivity.DATA_TYPE.ESSENCE);
                        resultCode = 22820;
                    }
                    break;
                case R.id.ll_search_belong_me:
                    if (fromWhere.equals("GroupActivity")) {
                        dataType = GroupActivity.DATA_TYPE.ONLY;
                        resultCode = 22820;
                    } else {
                        intent.putExtra("RESULT_TYPE", GroupActivity.DATA_TYPE.ONLY);
                        intent.putExtra("RESULT_ONLY_MYSELF", true);
                        resultCode = 22820;
                    }
                    break;
                case R.id.ll_search_my_comment:
                    if (fromWhere.equals("GroupActivity")) {
                        dataType = GroupActivity.DATA_TYPE.COMMENT;
                        resultCode = 22820;
                    } else {
                        intent.putExtra("RESULT_TYPE", GroupActivity.DATA_TYPE.COMMENT);
                        resultCode = 22820;
                    }
                    break;
            }

            // A non-zero code means one of the three known ids matched.
            if (resultCode != 0) {
                if (fromWhere.equals("GroupActivity")) {
                    // A fresh search with the new dataType; the keyword may be empty because
                    // dataType is no longer NORMAL.
                    startSearch(-1);
                } else {//将筛选完的结果返回给parent
                    setResult(resultCode, intent);
                    finish();
                }
            }
        }
    };
    //endregion

    //region 更多菜单 update
    /**
     * 关注的人
     */
    public void updateFollowState(XUser user, int newState) {
        for (int i = 0; i < topicList.size(); i++) {
            if (user.getUserid().equals(topicList.get(i).getCreate_user().getUserid())) {
                topicList.get(i).getCreate_user().setFollow_state(newState);
            }
        }
        adapter.notifyDataSetChanged();
    }
    //endregion

    //region 更多菜单接口
    @Override
    public void onItemMore(View parent, int position) {
        // Stores the tapped position so that later menu actions and the delete dialog can find the
        // same topic.
        popupMore.setIntegerTag(position);

        // The cast assumes topic rows; only the TopicAdapter gets this activity as its action
        // listener.
        final Topic topic = (Topic) adapter.getItem(position);
        switch (parent.getId()) {
            case R.id.item_ll_more_lay:
                if (topic == null)
                    return;

                // This local holds the topic's author and hides the field, so the signed-in user
                // is reached through this.currentUser.
                XUser currentUser = topic.getCreate_user();
                if (currentUser == null)
                    return;

                // The menu is rebuilt from scratch for every tap, so items from the previous topic
                // never carry over.
                popupMore.clearMenu();

                boolean isAuthor = this.currentUser.getUserid().equals(currentUser.getUserid());
                // The static GroupActivity.memberType picks the item set. A negative value gives
                // report only; 55 or 52 adds the filter, sticky and essence items and then either
                // delete and report for one's own topic or moderation items for others; any other
                // value gives the filter plus delete for one's own topic or report otherwise.
                if (GroupActivity.memberType < 0) {
                    popupMore.addItems(GroupActivity.reportItem);
                } else if (GroupActivity.memberType == 55 || GroupActivity.memberType == 52) {
                    popupMore.addItems(GroupActivity.filterOnlyAuthorItem, GroupActivity.stickyItem, GroupActivity.essenceItem);
                    if (isAuthor) {
                        popupMore.addItems(GroupActivity.deleteItem, GroupActivity.reportItem);
                    } else {
                        popupMore.addItems(GroupActivity.muteItem, GroupActivity.blacklistItem, GroupActivity.deleteItem, GroupActivity.reportItem);

                        // The author's member_state sets the mute and blacklist labels, and
                        // onPopClick chooses the action by label. For example, state 41 gives the
                        // remove-from-blacklist label, which leads to toggleBlacklist setting the
                        // state back to 1.
                        if (currentUser.getMember_state() == 2) {
                            GroupActivity.muteItem.setText("取消对此发帖人禁言");
                            GroupActivity.blacklistItem.setText("将此发帖人加入黑名单");
                        } else if (currentUser.getMember_state() == 41) {
                            GroupActivity.blacklistItem.setText("将此发贴人从黑名单删除");
                            GroupActivity.muteItem.setText("将此发贴人禁言");
                        } else {
                            GroupActivity.muteItem.setText("将此发贴人禁言");
                            GroupActivity.blacklistItem.setText("将此发帖人加入黑名单");
                        }
                    }
                } else {
                    if (this.currentUser.getUserid().equals(currentUser.getUserid())) {
                        popupMore.addItems(GroupActivity.filterOnlyAuthorItem,
                                GroupActivity.deleteItem);
                    } else {
                        popupMore.addItems(GroupActivity.filterOnlyAuthorItem,
                                GroupActivity.reportItem);
                    }
                }

                // The labels are static items shared with GroupActivity, so they are reset here on
                // every open from the topic's type (100) and sticky flag (1).
                if (topic.getType() == 100) {
                    GroupActivity.essenceItem.setText("取消精华");
                } else {
                    GroupActivity.essenceItem.setText("精华");
                }

                if (topic.getSticky() == 1) {
                    GroupActivity.stickyItem.setText("取消置顶");
                } else {
                    GroupActivity.stickyItem.setText("置顶");
                }

                // In the ESSENCE and COMMENT filters the label is left as it was last set.
                if (dataType == GroupActivity.DATA_TYPE.ONLY) {
                    GroupActivity.filterOnlyAuthorItem.setText("查看全部");
                } else if (dataType == GroupActivity.DATA_TYPE.NORMAL) {
                    if (isAuthor) {
                        GroupActivity.filterOnlyAuthorItem.setText("只看自己的帖");
                    } else {
                        GroupActivity.filterOnlyAuthorItem.setText("只看此人的帖");
                    }
                }

                popupMore.show(listView);
                break;

            // With GroupActivity.memberState negative, a confirm dialog offers to join and then
            // continues with actionType 1; with state 1 the detail page opens straight into
            // commenting; any other state does nothing.
            case R.id.item_ll_comment_lay:
                if (GroupActivity.memberState < 0) {
                    DialogUtils.createConfirmDialog(activity, "提示", "需加入" + currentGroup.getName() + "，才能评论，是否加入？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            joinGroup(topic, 1);
                        }
                    }).show();
                } else if (GroupActivity.memberState == 1) {
                    // The group title and topic reach TopicDetailActivity through its static
                    // fields, so they must be set before startActivity.
                    TopicDetailActivity.groupTitle = currentGroup.getName();
                    TopicDetailActivity.currentTopic = topic;
                    startActivity(new Intent(activity, TopicDetailActivity.class).putExtra("DIRECT_COMMENT", true));
                }
                break;

            // Praise follows the same membership gate as comment; members toggle between praise
            // and cancel according to the topic's praise_state.
            case R.id.item_ll_praise_lay:
                if (topic == null)
                    return;

                if (GroupActivity.memberState < 0) {
                    DialogUtils.createConfirmDialog(activity, "提示", "需加入" + currentGroup.getName() + "，才能点赞，是否加入？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            joinGroup(topic, 2);
                        }
                    }).show();
                } else if (GroupActivity.memberState == 1) {
                    if (topic.getPraise_state() != 1) {
                        praiseTopic(topic);
                    } else {
                        cancelPraise(topic);
                    }
                }
                break;
        }
    }

    @Override
    public void onPopClick(int position, PopupMore.PopMenu item) {
        // A null item is ignored.
        if (item == null)
            return;

        // Looks up the topic stored by onItemMore, so it may be null if the position no longer
        // holds a topic.
        Topic topic = (Topic) adapter.getItem(popupMore.getIntegerTag());
        // Dispatch goes by the visible label text, so the labels set in onItemMore must match
        // these cases exactly.
        switch (item.getText()) {
            case "举报":
                if (topic != null) {
                    startActivity(new Intent(activity, CreateIssueActivity.class)
                            .putExtra("SOURCE_ID_WITH_TYPE", topic.getId() + "")
                            .putExtra("SOURCE_TYPE", 6));
                }
                break;
            case "删除":
                // The click handler reads the stored position again when it fires, so the reused
                // dialog acts on the most recently selected topic.
                if (confirmDialog == null) {
                    confirmDialog = DialogUtils.createConfirmDialog(activity, "删除", "确定删除吗？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // the dialog is reused, so delete the topic selected when it was opened
                            deleteTopic((Topic) adapter.getItem(popupMore.getIntegerTag()));
                        }
                    });
                }
                // Does not open a second copy while the dialog is already showing.
                if (!confirmDialog.isShowing())
                    confirmDialog.show();
                break;
            case "只看此人的帖":
            case "只看自己的帖":
            case "查看全部":
                // Toggles between ONLY and NORMAL: NORMAL→ONLY, ONLY→NORMAL, and ESSENCE or
                // COMMENT also →ONLY; the list is then reloaded through loadTopics rather than
                // startSearch.
                dataType = dataType == GroupActivity.DATA_TYPE.ONLY ? GroupActivity.DATA_TYPE.NORMAL : GroupActivity.DATA_TYPE.ONLY;
                loadTopics(-1);
                break;
            case "精华":
            case "取消精华":
                toggleEssence(topic);
                break;
            case "置顶":
            case "取消置顶":
                toggleSticky(topic);
                break;
            case "对发帖人禁言":
            case "取消发帖人禁言":
            case "将此发贴人禁言":
            case "取消对此发帖人禁言":
                toggleMute(topic);
                break;
            case "将此发帖人加入黑名单":
            case "将此发贴人从黑名单删除":
                toggleBlacklist(topic);
                break;
        }
    }
    //endregion

    //region 与服务器交互
    private void cancelPraise(final Topic topic) {
        if (topic == null)
            return;

        // For example, a topic whose inner group has id 7 uses 7; a topic with no inner group
        // falls back to searchGroupId.
        int gid = topic.getGroupInner() == null ? searchGroupId : topic.getGroupInner().getId();
        presenter.submit(activity, ApiRequestParams.apiUrl("/group/praise/delete"), ApiRequestParams.gidTidPairParams(gid, topic.getId()), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject jsonObject = JsonUtils.parseObject(content);
                if (activity == null) return;
                if (jsonObject == null) {
                    return;
                }
                int state;
                if ("OK".equals(JsonUtils.getString(jsonObject, "message"))) {
                    ToastUtils.show(activity, "取消点赞成功");
                    topic.setCount_praise(topic.getCount_praise() - 1);
                    state = 0;
                } else {
                    ToastUtils.show(activity, "取消点赞失败");
                    state = 1;
                }
                topic.setPraise_state(state);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
            }
        });
    }

    /**
     * Deletes the topic with its own group id and a null review value. An "OK" reply removes that
     * object from items; any other reply only shows a failure toast.
     */
    private void deleteTopic(final Topic topic) {
        if (topic == null)
            return;

        presenter.submit(activity, ApiRequestParams.apiUrl("/group/topic/delete"), ApiRequestParams.gidTidReviewParams(topic.getGroupid(), topic.getId(), null), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null)
                    return;

                JSONObject jsonObject;
                if ((jsonObject = JsonUtils.parseObject(content)) == null) {
                    return;
                }
                if ("OK".equals(JsonUtils.getString(jsonObject, "message"))) {
                    ToastUtils.show(activity, "删除成功");
                    // Removes by object equality, not by index, because a Topic is passed.
                    items.remove(topic);
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtils.show(activity, "删除失败");
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
            }
        });
    }

    /**
     * Flips the essence flag: type 100 becomes 0 through the delete endpoint, and any other type
     * becomes 100 through the create endpoint. On an "OK" reply, the NORMAL view updates the type
     * in place, the ESSENCE view drops the topic from topicList, and other views only log.
     */
    private void toggleEssence(final Topic topic) {
        if (topic == null)
            return;

        String actionName;
        int newCode;
        String suffix;

        if (topic.getType() == 100) {
            newCode = 0;
            actionName = "取消加精";
            suffix = "/group/topic/essence/delete";
        } else {
            newCode = 100;
            suffix = "/group/topic/essence/create";
            actionName = "加精";
        }

        // Copied into final locals so the anonymous callback can read them.
        final String finalActionName = actionName;
        final int finalNewCode = newCode;
        presenter.submit(activity, ApiRequestParams.apiUrl(suffix), ApiRequestParams.gidTidParams(topic.getGroupid(), topic.getId()), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null)
                    return;

                JSONObject jsonObject;
                if ((jsonObject = JsonUtils.parseObject(content)) == null) {
                    return;
                }
                if ("OK".equals(JsonUtils.getString(jsonObject, "message"))) {
                    ToastUtils.show(activity, finalActionName + "成功！");
                    if (dataType == GroupActivity.DATA_TYPE.NORMAL) {
                        LogUtils.debug("normal -> essence");
                        topic.setType(finalNewCode);
                    } else if (dataType == GroupActivity.DATA_TYPE.ESSENCE) {
                        LogUtils.debug("essence -> normal");
                        topicList.remove(topic);
                    } else {
                        LogUtils.debug("god knows <- " + dataType.name());
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtils.show(activity, finalActionName + "失败！");
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
            }
        });
    }

    /**
     * Loads one page of the group's topics for the current dataType. It returns early when
     * GroupActivity.privacy is 1 and the member state is not 1. Sticky topics from the reply are
     * put before the regular ones in topicList, and items is then replaced with that list.
     */
    private void loadTopics(final int topicId) {
        if (GroupActivity.privacy == 1 && GroupActivity.memberState != 1)
            return;

        String apiUrl;
        HttpRequest.RequestParams params;

        switch (dataType) {
            case ESSENCE:
                params = ApiRequestParams.gidOptionalIdParams(searchGroupId, topicId);
                apiUrl = ApiRequestParams.apiUrl("/group/essence/topics");
                break;
            case ONLY: {
                // ONLY lists the author of the topic stored by onItemMore; with no topic at that
                // position, nothing is requested.
                Topic onlyTopic = (Topic) adapter.getItem(popupMore.getIntegerTag());
                if (onlyTopic != null) {
                    params = ApiRequestParams.gidUserIdParams(searchGroupId, onlyTopic.getCreate_user().getUserid(), topicId);
                    apiUrl = ApiRequestParams.apiUrl("/group/user/topics");
                } else {
                    return;
                }
                break;
            }
            case COMMENT:
                params = ApiRequestParams.gidOptionalIdParams(searchGroupId, topicId);
                apiUrl = ApiRequestParams.apiUrl("/user/comment/topics");
                break;
            default:
                params = ApiRequestParams.gidOptionalIdParams(searchGroupId, topicId);
                apiUrl = ApiRequestParams.apiUrl("/group/topics");
                break;
        }

        // A fresh load empties only topicList and stickyTopics here; items is replaced when the
        // reply arrives.
        if (topicId < 0) {
            topicList.clear();
            stickyTopics.clear();
            adapter.notifyDataSetChanged();
        }

        presenter.get(activity, apiUrl, params, new EmptyCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                XListUtils.stopLoading(listView);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null)
                    return;

                JSONObject mainObj;
                if ((mainObj = JsonUtils.parseObject(content)) == null)
                    return;

                JSONArray stickyJSONArray = JsonUtils.getArray(mainObj, "sticky_topics");
                int stickyCount = JsonUtils.length(stickyJSONArray);
                if (stickyCount > 0) {
                    Topic topic;
                    JSONObject object;
                    for (int i = 0; i < stickyCount; i++) {
                        object = JsonUtils.getObject(stickyJSONArray, i);
                        topic = Topic.parseFromJson(object);
                        stickyTopics.add(topic);
                    }
                    // Sticky topics are added before any regular topic of this reply, so they show
                    // at the top.
                    topicList.addAll(stickyTopics);
                }

                LogUtils.debug("--------  " + content);
                JSONArray jsonArray = JsonUtils.getArray(mainObj, "topics");
                Topic topic;
                JSONObject object;
                int topicCount = JsonUtils.length(jsonArray);
                for (int i = 0; i < topicCount; i++) {
                    object = JsonUtils.getObject(jsonArray, i);
                    topic = Topic.parseFromJson(object);
                    topicList.add(topic);
                }

                // Items is rebuilt from topicList. For example, 2 sticky and 10 regular topics
                // give 12 rows with the sticky ones at positions 0 and 1.
                items.clear();
                items.addAll(topicList);

                // Only the regular topic count is reported, so sticky rows do not count toward the
                // page size.
                XListUtils.onLoadFinished(listView, topicCount);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 点赞
     */
    private void praiseTopic(final Topic topic) {
        if (topic == null)
            return;

        int gid = topic.getGroupInner() == null ? searchGroupId : topic.getGroupInner().getId();
        presenter.submit(activity, ApiRequestParams.apiUrl("/group/praise/create"), ApiRequestParams.gidTidPairParams(gid, topic.getId()), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject jsonObject = JsonUtils.parseObject(content);

                if (activity == null)
                    return;

                if (jsonObject == null) {
                    return;
                }

                int state;
                if ("OK".equals(JsonUtils.getString(jsonObject, "message"))) {
                    ToastUtils.show(activity, "点赞成功");
                    topic.setCount_praise(topic.getCount_praise() + 1);
                    state = 1;
                } else {
                    ToastUtils.show(activity, "点赞失败");
                    state = 0;
                }
                topic.setPraise_state(state);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {

            }
        });
    }

    /**
     * Sends the sticky delete or create request according to the topic's current flag, then
     * reorders topicList locally so that sticky topics stay first.
     */
    private void toggleSticky(final Topic topic) {
        if (topic == null)
            return;

        String suffix;
        if (topic.getSticky() == 1) {
            suffix = "/group/topic/sticky/delete";
        } else {
            suffix = "/group/topic/sticky/create";
        }

        presenter.submit(activity, ApiRequestParams.apiUrl(suffix), ApiRequestParams.gidTidParams(topic.getGroupid(), topic.getId()), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null)
                    return;

                JSONObject jsonObject;
                if ((jsonObject = JsonUtils.parseObject(content)) == null) {
                    return;
                }

                // The flag is read again when the reply arrives, before setSticky changes it, so
                // actionName and newSticky match the request that was sent.
                boolean isSticky = topic.getSticky() == 1;
                String actionName = isSticky ? "取消置顶" : "置顶";
                int newSticky = isSticky ? 0 : 1;
                if ("OK".equals(JsonUtils.getString(jsonObject, "message"))) {
                    ToastUtils.show(activity, actionName + "成功");
                    topic.setSticky(newSticky);

                    // Splits topicList into regular topics, moves the toggled topic across, sorts
                    // the side it joined with Topic's natural order, and joins sticky then
                    // regular. For example, [S1, A, B] with B being made sticky becomes regular
                    // [A], sticky [S1, B] sorted, then [S1, B, A] in sorted sticky order.
                    List<Topic> sortTopics = new ArrayList<>();
                    sortTopics.addAll(topicList);
                    sortTopics.removeAll(stickyTopics);

                    topicList.clear();
                    if (isSticky) {
                        sortTopics.add(topic);
                        stickyTopics.remove(topic);
                        Collections.sort(sortTopics);
                    } else {
                        sortTopics.remove(topic);
                        stickyTopics.add(topic);
                        Collections.sort(stickyTopics);
                    }
                    topicList.addAll(stickyTopics);
                    topicList.addAll(sortTopics);
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtils.show(activity, actionName + "失败");
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
            }
        });
    }

    /**
     * Mute toggle for the topic's author: member_state 1 becomes 2 with a mute reason, and any
     * other state becomes 1 with an unmute reason. On success the author object is updated, so the
     * next menu shows the opposite label.
     */
    private void toggleMute(final Topic topic) {
        if (topic == null)
            return;

        final XUser user = topic.getCreate_user();
        if (user == null)
            return;
        // For example, a blacklisted author with state 41 is set to 1 by this toggle, because only
        // state 1 leads to muting.
        final int newState, oldState = user.getMember_state();
        final String reason;

        if (oldState == 1) {
            newState = 2;
            reason = "管理员禁言";
        } else {
            newState = 1;
            reason = "管理员取消禁言";
        }

        String apiUrl = ApiRequestParams.apiUrl("/group/member/review");
        HttpRequest.RequestParams params = ApiRequestParams.reviewStateParams(topic.getGroupid(), newState, user.getUserid(), reason);
        presenter.submit(activity, apiUrl, params, new EmptyCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                ToastUtils.show(activity, "失败");
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                // Success is decided by JsonUtils.isSuccess on the raw reply, not by the message
                // field used elsewhere.
                if (JsonUtils.isSuccess(content)) {
                    user.setMember_state(newState);
                    ToastUtils.show(activity, "成功");
                } else {
                    ToastUtils.show(activity, "失败");
                }
            }
        });
    }

    /**
     * Blacklist toggle: state 41 becomes 1, and any other state, such as 2 for a muted author,
     * becomes 41; it posts to the same review endpoint as toggleMute.
     */
    private void toggleBlacklist(final Topic topic) {
        if (topic == null)
            return;

        final XUser user = topic.getCreate_user();
        if (user == null)
            return;

        final int newState, oldState = user.getMember_state();
        final String reason;

        if (oldState != 41) {
            newState = 41;
            reason = "管理员将此人加入黑名单";
        } else {
            newState = 1;
            reason = "管理员将此人从黑名单删除";
        }

        String apiUrl = ApiRequestParams.apiUrl("/group/member/review");
        HttpRequest.RequestParams params = ApiRequestParams.reviewStateParams(topic.getGroupid(), newState, user.getUserid(), reason);
        presenter.submit(activity, apiUrl, params, new EmptyCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                ToastUtils.show(activity, "失败");
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (JsonUtils.isSuccess(content)) {
                    user.setMember_state(newState);
                    ToastUtils.show(activity, "成功");
                } else {
                    ToastUtils.show(activity, "失败");
                }
            }
        });
    }

    /**
     * Joins searchGroupId and then resumes the action that asked for it: actionType 1 opens
     * comment on the topic, and 2 toggles its praise. An "OK" reply sets the static memberState to
     * 0 when GroupActivity.joinType is 2 and to 1 otherwise. The action is resumed only when
     * memberState ends up as 1.
     */
    private void joinGroup(final Topic topic, final int actionType) {
        presenter.submit(activity, ApiRequestParams.apiUrl("/group/member/create"), ApiRequestParams.reasonParams(searchGroupId, null), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null)
                    return;

                JSONObject jsonObject;
                if ((jsonObject = JsonUtils.parseObject(content)) == null) {
                    return;
                }

                if ("OK".equals(JsonUtils.getString(jsonObject, "message"))) {
                    if (2 == GroupActivity.joinType) {//申请加入
                        GroupActivity.memberState = 0;
                        ToastUtils.show(activity, "申请成功");
                    } else {//加入
                        GroupActivity.memberState = 1;
                        ToastUtils.show(activity, "加入成功");
                    }
                    currentGroup.setMember_state(GroupActivity.memberState);
                    // The assignment inside the call also sets the static GroupActivity.memberType
                    // to 1.
                    currentGroup.setMember_type(GroupActivity.memberType = 1);
                } else {
                    ToastUtils.show(activity, "操作失败");
                }

                // For example, with joinType 2 memberState becomes 0, so nothing is resumed, and
                // later comment or praise taps do nothing because 0 is neither negative nor 1.
                if (actionType == 1) {
                    if (GroupActivity.memberState == 1) {
                        TopicDetailActivity.groupTitle = currentGroup.getName();
                        TopicDetailActivity.currentTopic = topic;
                        startActivity(new Intent(activity, TopicDetailActivity.class).putExtra("DIRECT_COMMENT",true));
                    }
                } else if (actionType == 2) {
                    if (GroupActivity.memberState == 1) {
                        if (topic.getPraise_state() != 1) {
                            praiseTopic(topic);
                        } else {
                            cancelPraise(topic);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
            }
        });
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Redraws the list after any child activity returns, so changes made to shared topic
        // objects show up.
        super.onActivityResult(requestCode, resultCode, data);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the static group only when the activity is really closing, not when it is
        // destroyed and recreated, for example on rotation.
        if (isFinishing()) currentGroup = null;
    }

    //region 重写部分方法
    @Override
    public void onLoadMore() {
        if (items.size() > 0) {
            int topicId = -1;

            Object o = items.get(items.size() - 1);
            if (o instanceof Topic) {
                topicId = ((Topic) o).getId();
            } else if (o instanceof Group) {
                topicId = ((Group) o).getId();
            }

            startSearch(topicId);
        } else {
            XListUtils.stopLoadMore(listView);
        }
    }

    /**
     * A pull-to-refresh always starts a fresh search from the first page.
     */
    @Override
    public void onRefresh() {
        XListUtils.prepareRefresh(listView);
        startSearch(-1);
    }

    @Override
    public void onSearchTextChanged(CharSequence text) {
        dataType = GroupActivity.DATA_TYPE.NORMAL;
        startSearch(-1);
    }

    @Override
    public void onSearchCleared() {
        if (searchGroupId > 0) {
            searchTopicLayout.setVisibility(View.VISIBLE);
        }
        items.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSearchInterceptClick(View v) {
        return false;
    }

    @Override
    public void onDuTitleClicked(View view) {
        // A tap on the title reloads through loadTopics with the current dataType instead of
        // running a keyword search.
        loadTopics(-1);
    }
    //endregion
}
