/*
 * Shows one group topic with its author, text, images, praise and comment counts in a list header,
 * with a paged comment list below, and lets the user praise, comment, reply, follow the author,
 * share, report or moderate. The topic is held in the static currentTopic, which may already be
 * set before launch or is built from the first response of loadComments; refreshViews redraws the
 * header from it after each load or state change. Taps, long presses and popup picks go through
 * onClick, onItemLongClick and onPopClick, and onPopClick dispatches on the chosen item's text,
 * with isTopicAction saying whether the topic or a comment is the target. Network actions post
 * through presenter and, when the reply's message is "OK", update the topic and then reload or
 * redraw. When the topic carries no embedded group, membership checks read the static state kept
 * on GroupActivity.
 */
package com.weltario.miaomubao.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.weltario.components.DialogUtils;
import com.weltario.view.NoScrollGridView;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.components.xlist.XListView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleImageAdapter;
import com.weltario.miaomubao.adapter.TopicCommentAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.models.Praise;
import com.weltario.miaomubao.beans.Topic;
import com.weltario.miaomubao.models.TopicComment;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.FollowCallback;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.pub.FollowHelper;
import com.weltario.miaomubao.widget.pub.PopupMore;
import com.weltario.miaomubao.widget.pub.ShareTools;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.EditPanelUtils;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AndroidBug5497Workaround;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.EmojiTextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the list's refresh and load-more listener, the comment long-press listener, the edit
 * panel's send callback, the per-comment reply callback and the popup item callback, so every user
 * interaction on this screen comes back into this one activity.
 */
public class TopicDetailActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemLongClickListener, EditPanelUtils.OnSendCallBack, OnItemMoreListener, PopupMore.OnPopClick {

    /**
     * Intent extra keys for the topic and group ids; when absent both ids read as 0, which is what
     * lets initBasic fall back to the tid and gid query parameters of a data Uri.
     */
    public static String EXTRA_TOPIC_ID = "TOPIC_ID";
    public static String EXTRA_GROUP_ID = "GROUP_ID";
    //小组名称，帖子中没有小组信息时使用
    public static String groupTitle;
    /**
     * Static, so it outlives this instance and can be filled before the activity starts; while it
     * is non-null its ids take priority over topicId and groupId in loadComments, and onDestroy
     * clears it only when the activity is finishing.
     */
    public static Topic currentTopic;  //当前帖子

    private ImageView praiseImage;
    /**
     * Header views for the topic itself; refreshViews writes all of them from currentTopic.
     */
    private TextView nameView, timeView, fromView, contentView, praiseCountView, commentCountView;
    private RoundedImageView avatarView;
    private View careView;
    private NoScrollGridView imageGrid;
    private LinearLayout emblemsLayout;  //显示话题各种标签

    private XListView listView;
    private TopicCommentAdapter commentAdapter;
    private LinearLayout operationLayout;
    private View blankView, bottomLine;

    private EditPanelUtils editPanel;

    /**
     * Number of rows the list shows before the first comment; onItemLongClick subtracts it from
     * the list position to get an adapter index, e.g. list position 5 becomes comment index 3.
     */
    private final int headerViewCount = 2;
    //点击评论的用户
    private XUser replyUser;
    /**
     * Set by onItemMore when a comment's reply button is pressed and cleared when the bottom
     * comment button opens the panel; sendComment sends replyUser's id only while this is true,
     * otherwise an empty user id.
     */
    private boolean isReplying;  //是回复

    private List<Praise> praises = new ArrayList<>();
    /**
     * Backing list shared with commentAdapter; loadComments clears it on a full reload and appends
     * to it when paging, and the adapter is notified after each change.
     */
    private List<TopicComment> comments = new ArrayList<>();

    /**
     * When the intent sets this, the topic's more popup offers only the report item, whatever role
     * the user has.
     */
    private boolean onlyReport = false;  //仅显示举报

    /**
     * Ids from the intent or deep link; loadComments uses them only while currentTopic is still
     * null.
     */
    private int topicId, groupId;
    /**
     * Read from the XUser saved in shared preferences and may be null; every comparison with an
     * author puts the null check or the comparison on this side.
     */
    private String currentUserId;  //当前用户Id

    /**
     * Created on the first delete pick and reused afterwards; its confirm handler reads
     * isTopicAction at the moment of the tap, so it deletes whichever target was chosen last.
     */
    private Dialog deleteDialog;  //删除时显示的对话框
    private PopupMore morePopup;
    private ShareTools shareTools;

    /**
     * Set true by the bottom more button and false by a comment long press; onPopClick and the
     * delete dialog read it to choose between topic and comment.
     */
    private boolean isTopicAction; //true 为主贴操作，false 为评论操作

    @Override
    protected int getLayoutId() {
        return R.layout.activity_topic_detail;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        AndroidBug5497Workaround.assist(this);

        Intent intent = getIntent();
        // Missing extras give 0 for both ids and false for the report-only flag.
        topicId = intent.getIntExtra(EXTRA_TOPIC_ID, 0);
        groupId = intent.getIntExtra(EXTRA_GROUP_ID, 0);
        onlyReport = intent.getBooleanExtra("INTENT_BOOL_ONLY_REPORT", onlyReport);

        // A data Uri is read only when no static topic was handed over and neither id extra was
        // given.
        Uri data = intent.getData();
        if (data != null) {
            if (currentTopic == null) {
                if (topicId == 0 && groupId == 0) {
                    String tid = data.getQueryParameter("tid");
                    String gid = data.getQueryParameter("gid");
                    // Integer.valueOf throws NumberFormatException for a missing or non-numeric
                    // value, null included; the catch keeps whatever was parsed before the throw,
                    // e.g. tid=12 with no gid leaves topicId 12 and groupId 0.
                    try {
                        topicId = Integer.valueOf(tid);
                        groupId = Integer.valueOf(gid);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        setTitle("帖子详情");
        listView = findViewById(R.id.xlv_discover_comment);
        praiseImage = findViewById(R.id.iv_praise_image);

        findViewById(R.id.ll_praise_lay).setOnClickListener(this);
        findViewById(R.id.ll_comment_lay).setOnClickListener(this);
        findViewById(R.id.ll_more_lay).setOnClickListener(this);

        // The header's setting button is labeled for sharing; its taps arrive in onSettingClick.
        setSetting1("分享", 0);

        // The adapter and this activity share the comments list, so changes here show after
        // notifyDataSetChanged.
        commentAdapter = new TopicCommentAdapter(activity, comments);

        //添加headerView
        View headerView = getLayoutInflater().inflate(R.layout.header_topic_comment, null);
        // The topic is drawn in a list header so it scrolls together with its comments; these
        // views are filled later by refreshViews.
        avatarView = headerView.findViewById(R.id.item_siv_avatar);
        nameView = headerView.findViewById(R.id.item_tv_name);
        careView = headerView.findViewById(R.id.ll_care);
        contentView = headerView.findViewById(R.id.tv_content);
        timeView = headerView.findViewById(R.id.item_tv_time);
        fromView = headerView.findViewById(R.id.item_tv_come_from);
        TextUtil.setCopyOnLongClick(activity, contentView);

        praiseCountView = headerView.findViewById(R.id.tv_praise_count);
        commentCountView = headerView.findViewById(R.id.tv_comment_count);
        imageGrid = headerView.findViewById(R.id.ngv_images);
        emblemsLayout = headerView.findViewById(R.id.ll_mutable_emblems);

        headerView.findViewById(R.id.tv_praise_count_text).setOnClickListener(this);
        praiseCountView.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        // The header is added before setAdapter, which older ListView versions require; both pull
        // gestures are enabled and reported to onRefresh and onLoadMore.
        listView.addHeaderView(headerView);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setAdapter(commentAdapter);
        listView.setOnItemLongClickListener(this);
        listView.setXListViewListener(this);
        // Universal Image Loader's PauseOnScrollListener pauses image loading while the list
        // scrolls and flings.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));

        // The saved user is loaded into a fresh XUser only to read its id.
        XUser xUser = new XUser();
        SharedPrefsUtil.loadObject(activity, xUser);
        currentUserId = xUser.getUserid();

        // A topic handed over statically is drawn at once instead of waiting for the first load,
        // which onResume starts.
        if (currentTopic != null) refreshViews();

        shareTools = new ShareTools(activity);

        // Built with all six shared menu items, but every open clears the menu and adds just the
        // items that fit the target and the user's role.
        morePopup = new PopupMore(this, GroupActivity.stickyItem, GroupActivity.essenceItem, GroupActivity.muteItem,
                GroupActivity.blacklistItem, GroupActivity.deleteItem, GroupActivity.reportItem);

        operationLayout = findViewById(R.id.ll_operation_lay);
        bottomLine = findViewById(R.id.v_bottom_line);
        blankView = findViewById(R.id.v_blank);
        blankView.setOnClickListener(this);

        // The edit panel supplies the input box, keyboard, emoji board and extra panel; its send
        // button calls onSendCallBack.
        editPanel = new EditPanelUtils(activity);
        editPanel.initViews();
        editPanel.setSendCallBack(this);
        editPanel.setSendHiddenWhenEmpty(false);
        setIgnoredViews(editPanel.getPanelView(), editPanel.getMorePanelView());

        // With DIRECT_COMMENT the screen opens with the input panel and keyboard already up and
        // the bottom bar hidden; the blank view is shown so a tap outside the panel closes it.
        if (intent.getBooleanExtra("DIRECT_COMMENT", false)) {
            //直接评论
            operationLayout.setVisibility(View.GONE);
            blankView.setVisibility(View.VISIBLE);
            editPanel.showPanel();
            editPanel.toggleKeyboard();
            editPanel.requestInputFocus();
        } else {
            editPanel.hidePanel();
            operationLayout.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.GONE);
        }

        // Either way the screen starts with the extra panel and emoji board closed.
        editPanel.hideMorePanel();
        editPanel.hideEmoBoard();
        // Reply buttons inside comment rows call onItemMore.
        commentAdapter.setReplyListener(this);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // Popup picks are delivered to onPopClick.
        morePopup.setOnItemSelectedListener(this);
    }

    @Override
    public void onClick(View v) {
        // Until a topic exists every click is dropped, including those meant for the base class,
        // because super.onClick at the end is never reached.
        if (currentTopic == null)  //当前没有帖子
            return;

        String title;
        int memberState;
        // Group name and membership come from the topic's embedded group when present, else from
        // groupTitle and GroupActivity.memberState; a negative member state means the user has not
        // joined.
        if (currentTopic.getGroupInner() == null) {
            title = groupTitle;
            memberState = GroupActivity.memberState;
        } else {
            //来自于小组
            memberState = currentTopic.getGroupInner().getMember_state();
            title = currentTopic.getGroupInner().getName();
        }
        // A generic group name is used in the join prompt when none is known.
        title = TextUtils.isEmpty(title) ? "该小组" : title;

        switch (v.getId()) {
            case R.id.item_siv_avatar: //发帖人主页
                startActivity(new Intent(activity, OtherUserHomeActivity.class)
                        .putExtra("USER_INFO", currentTopic.getCreate_user()));
                break;
            case R.id.v_blank:
                // Acts only when both the keyboard and the panel are up; it then closes the panel,
                // extra panel, emoji board and keyboard and brings back the bottom bar.
                if (!editPanel.isKeyboardActive() || !editPanel.isPanelShown()) {
                    //软件盘已经关闭
                    break;
                }
                //关闭软件盘
                editPanel.hidePanel();
                editPanel.hideMorePanel();
                editPanel.hideEmoBoard();
                operationLayout.setVisibility(View.VISIBLE);
                editPanel.hideKeyboard();

                break;
            case R.id.tv_praise_count:
            case R.id.tv_praise_count_text: //点赞人员
                Intent intent = new Intent(activity, PraiseListActivity.class);
                // Built from the topic's groupid and id, e.g. groupid 3 and id 40 give
                // /group/praises?gid=3&tid=40.
                intent.putExtra("PRAISE_URL", "/group/praises?gid=" + currentTopic.getGroupid() + "&tid=" + currentTopic.getId());
                startActivity(intent);
                break;
            case R.id.ll_praise_lay: //点赞操作
                // Non-members are asked to join first and joinGroup performs the praise after a
                // successful join; members toggle by praise_state, where 1 means already praised.
                if (memberState < 0) {
                    //未加入小组
                    DialogUtils.createConfirmDialog(activity, "提示", "需加入" + title + "，才能点赞，是否加入？",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    joinGroup(currentTopic, true); //点赞操作
                                }
                            }).show();
                } else {
                    //已加入小组
                    if (currentTopic.getPraise_state() == 1) {
                        //取消点赞
                        cancelPraise(currentTopic);
                    } else {
                        addPraise(currentTopic);
                    }
                }
                break;
            // Opening the panel from the bottom bar comments on the topic itself, so any reply
            // target left from onItemMore is cleared first.
            case R.id.ll_comment_lay: //评论操作
                if (memberState < 0) {
                    //未加入小组
                    DialogUtils.createConfirmDialog(activity, "提示", "需加入" + title + "，才能评论，是否加入？",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    joinGroup(currentTopic, false); //评论操作
                                }
                            }).show();
                    break;
                }

                //已加入小组
                isReplying = false;
                replyUser = null;
                // Opens the panel only when it is hidden, so a second tap does not toggle the
                // keyboard back off.
                if (editPanel.isPanelHidden()) {
                    //软件盘已经关闭
                    editPanel.showPanel();
                    operationLayout.setVisibility(View.GONE);
                    editPanel.toggleKeyboard();
                    editPanel.requestInputFocus();
                }
                break;
            case R.id.ll_care: //关注用户时被触发

                if (currentTopic == null || currentTopic.getCreate_user() == null) return;
                // On success the new follow state is stored on the author object, and refreshViews
                // then hides the follow button because it shows only for state 0; a failure does
                // nothing.
                final XUser author = currentTopic.getCreate_user();
                FollowHelper.getInstance().setFollowed(activity, author.getUserid(), true,
                        new FollowCallback.CareCallback() {
                            @Override
                            public void onFollowChanged(int followState) {
                                //已关注
                                author.setFollow_state(followState);
                                ToastUtils.showToast(activity, "关注成功");
                                refreshViews();  //刷新当前页面
                            }

                            @Override
                            public void onError(String msg) {

                            }
                        });
                break;
            case R.id.ll_more_lay:  //点击右边的"可变选项"
                // Returning early in this case, as in the follow case, also skips the blank-view
                // sync and super.onClick below.
                isTopicAction = true;  //主贴操作（区分主贴和评论的不同操作）
                if (currentTopic == null || currentTopic.getCreate_user() == null) return;

                XUser user = currentTopic.getCreate_user();

                // The menu is rebuilt on every open, and item texts are rewritten to match the
                // topic's state, because onPopClick dispatches on those exact texts.
                morePopup.clearMenu();
                if (onlyReport) {//仅"举报"
                    morePopup.addItems(GroupActivity.reportItem);
                } else {
                    // This compares the stored current user id with the topic author.
                    // currentUserId comes from SharedPrefsUtil and may be null.
                    final boolean isCreate = currentUserId != null && currentUserId.equals(user.getUserid());

                    // memberType comes from GroupActivity: negative gets report only, 55 or 52 get
                    // sticky and essence plus author actions, and any other value gets delete on
                    // one's own topic or report otherwise.
                    int memberType = GroupActivity.memberType;
                    if (memberType < 0) { //无权操作帖子
                        morePopup.addItems(GroupActivity.reportItem);
                    } else if (memberType == 55 || memberType == 52) {
                        //管理员操作
                        morePopup.addItems(GroupActivity.stickyItem, GroupActivity.essenceItem);
                        if (isCreate) { //主贴发帖人
                            morePopup.addItems(GroupActivity.deleteItem);
                        } else {
                            morePopup.addItems(GroupActivity.muteItem, GroupActivity.blacklistItem, GroupActivity.deleteItem, GroupActivity.reportItem);
                            // The mute and blacklist texts follow the author's member_state, e.g.
                            // state 2 shows the unmute text and state 41 shows the
                            // remove-from-blacklist text; toggleMute and toggleBlacklist read the
                            // same state when sending.
                            if (user.getMember_state() == 2) { //被禁言用户
                                GroupActivity.muteItem.setText("取消对此发帖人禁言");
                                GroupActivity.blacklistItem.setText("将此发帖人加入黑名单");
                            } else if (user.getMember_state() == 41) { //黑名单用户
                                GroupActivity.blacklistItem.setText("将此发贴人从黑名单删除");
                                GroupActivity.muteItem.setText("将此发贴人禁言");
                            } else {
                                GroupActivity.muteItem.setText("将此发贴人禁言");
                                GroupActivity.blacklistItem.setText("将此发帖人加入黑名单");
                            }
                        }
                    } else {
                        if (isCreate) { //自己发的帖子
                            morePopup.addItems(GroupActivity.deleteItem);
                        } else {
                            morePopup.addItems(GroupActivity.reportItem);
                        }
                    }

                    // Type 100 and sticky 1 are the same tests refreshViews uses for the essence
                    // and sticky markers, so the offered action is always the opposite of the
                    // current flag.
                    if (currentTopic.getType() == 100) {
                        GroupActivity.essenceItem.setText("取消精华");
                    } else {
                        GroupActivity.essenceItem.setText("精华");
                    }
                    if (currentTopic.getSticky() == 1) {
                        GroupActivity.stickyItem.setText("取消置顶");
                    } else {
                        GroupActivity.stickyItem.setText("置顶");
                    }
                }
                // The popup is anchored to the list view.
                morePopup.show(listView);

                break;
            default:
                break;
        }

        // Keeps the blank touch area in step with the bottom bar: when the bar is hidden because
        // the panel is open, the blank view is shown so a tap outside the panel reaches the
        // v_blank case.
        switch (operationLayout.getVisibility()) {
            case View.GONE:
            case View.INVISIBLE:
                blankView.setVisibility(View.VISIBLE);

                break;
            case View.VISIBLE:
                blankView.setVisibility(View.GONE);
                break;
        }

        // The base class then handles its own views, such as the header buttons.
        super.onClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is only being recreated, so the shared topic
        // survives a configuration change but is dropped once the screen is left for good.
        if (isFinishing()) currentTopic = null;  //重置静态帖子
    }

    /**
     * 评论长点击时被触发
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the list position to an adapter index by removing the header rows.
        final int pos = position - headerViewCount;
        TopicComment comment = commentAdapter.getItem(pos);
        isTopicAction = false;
        if (comment == null) {
            return false;
        }
        // Own comments get delete and others get report; the adapter index is kept on the popup so
        // deleteComment and the report action later find the same comment.
        String userId = comment.getCreate_user().getUserid();
        morePopup.clearMenu();
        if (!userId.equals(currentUserId)) { //非自己发的评论
            morePopup.addItems(GroupActivity.reportItem);
        } else { //自己发的评论
            morePopup.addItems(GroupActivity.deleteItem);
        }

        morePopup.setIntegerTag(pos);
        morePopup.show(listView);
        // Returning false leaves the press unconsumed for the framework.
        return false;
    }

    /**
     * 取消点赞
     */
    private void cancelPraise(final Topic topic) {
        if (topic == null) return;

        // Posts the topic's groupid and id to the praise delete endpoint.
        final String url = ApiRequestParams.apiUrl("/group/praise/delete");
        int groupId = topic.getGroupid();
        int id = topic.getId();

        presenter.post(activity, url, ApiRequestParams.gidTidPairParams(groupId, id), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) return;

                JSONObject jo = JsonUtils.parseObject(content);
                if (jo == null) return;
                // State starts at 1, so a rejected cancel leaves the topic marked praised; only an
                // OK reply lowers the count, e.g. 5 becomes 4, and sets state 0.
                int state = 1; //1 已点赞 0 未点赞
                if ("OK".equals(JsonUtils.getString(jo, "message"))) {
                    ToastUtils.showToast(activity, "取消点赞成功");
                    topic.setCount_praise(topic.getCount_praise() - 1);
                    state = 0;
                } else {
                    ToastUtils.showToast(activity, "取消点赞失败");
                }

                topic.setPraise_state(state);  //更新当前点赞状态
                // A full reload follows, which also brings the header's counts back in line with
                // the server's topic data.
                loadComments(-1); //更新当前帖子
            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    /**
     * 点赞
     */
    private void addPraise(final Topic topic) {
        // Prefers the embedded group's id over groupid, the same choice loadComments and
        // sendComment make.
        int groupId = topic.getGroupInner() == null ? topic.getGroupid() : topic.getGroupInner().getId();

        final String url = ApiRequestParams.apiUrl("/group/praise/create");
        int id = topic.getId();
        presenter.post(activity, url, ApiRequestParams.gidTidPairParams(groupId, id), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) return;

                JSONObject jo = JsonUtils.parseObject(content);
                if (jo == null) return;
                int state;
                // An OK reply raises the count by one, e.g. 4 becomes 5, with state 1; any other
                // message sets state 0 and leaves the count alone.
                if ("OK".equals(JsonUtils.getString(jo, "message"))) {
                    ToastUtils.showToast(activity, "点赞成功");
                    state = 1;
                    topic.setCount_praise(topic.getCount_praise() + 1);
                } else {
                    ToastUtils.showToast(activity, "点赞失败");
                    state = 0;
                }

                topic.setPraise_state(state); //更新"点赞状态"
                loadComments(-1); //更新当前帖子
            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    /**
     * 加载帖子详情、点赞和评论，lastId < 0 时重新加载
     */
    private void loadComments(int lastId) {
        // A negative lastId means a full reload, so both lists are emptied before the request; any
        // other value is sent as the paging id and the results are appended after the comments
        // already shown.
        if (lastId < 0) {
            //刷新操作：需重置列表和adapter
            praises.clear();
            comments.clear();
            commentAdapter.notifyDataSetChanged();

        }
        String url = ApiRequestParams.apiUrl("/group/topic");
        int groupNum;
        int topicNum;
        // Once a topic exists its ids are used, preferring the embedded group's id; before that
        // the intent or deep link ids are used.
        if (currentTopic != null) {  //之前设置
            groupNum = currentTopic.getGroupInner() == null ? currentTopic.getGroupid() : currentTopic.getGroupInner().getId();
            topicNum = currentTopic.getId();
        } else {  //使用Intent传入的id
            groupNum = groupId;
            topicNum = topicId;
        }
        // The same request serves a refresh and a page, told apart only by lastId.
        HttpRequest.RequestParams params = ApiRequestParams.gidTidIdParams(groupNum, topicNum, lastId);

        presenter.get(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) return;

                JSONObject jo = JsonUtils.parseObject(content);
                if (jo == null) return;
                // The first response creates the static topic and later ones update it in place,
                // so the object already handed to the adapter stays the one on screen.
                if (JsonUtils.has(jo, "topic")) {
                    if (currentTopic != null) {
                        currentTopic.updateFromJson(JsonUtils.getObject(jo, "topic"));
                    } else {
                        currentTopic = new Topic();
                        currentTopic.updateFromJson(JsonUtils.getObject(jo, "topic"));
                    }
                }

                JSONArray ja = JsonUtils.getArray(jo, "praises");
                if (!JsonUtils.isEmpty(ja)) {
                    //有数据
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject tempJo = JsonUtils.getJSONObjectAt(ja, i);
                        Praise praise = new Praise();
                        praise.setCreate_user(JsonUtils.getString(tempJo, "create_user"));
                        praise.setCreate_time(JsonUtils.getString(tempJo, "create_time"));
                        praise.setId(JsonUtils.getInt(tempJo, "id"));
                        praises.add(praise);
                    }
                }
                // Each comment is parsed and appended; the page length from JsonUtils.length is
                // passed to XListUtils.onLoadFinished together with the list.
                ja = JsonUtils.getArray(jo, "comments");
                int length = JsonUtils.length(ja);
                for (int i = 0; i < length; i++) {
                    JSONObject tempJo = JsonUtils.getJSONObjectAt(ja, i);
                    TopicComment topicComment = TopicComment.parseFromJson(tempJo);
                    comments.add(topicComment);
                }

                commentAdapter.notifyDataSetChanged();
                XListUtils.onLoadFinished(listView, length);
                // The header is redrawn after every page so counts and flags follow the latest
                // topic data.
                refreshViews();
            }

            @Override
            public void onFailure(int statusCode, String content) {
                // Every failure stops the loading indicator; a 400 whose body mentions tid or gid
                // opens the deleted-data screen and finishes this one.
                XListUtils.stopLoading(listView);
                if (statusCode == 400) {
                    if (content.contains("tid") || content.contains("gid")) {
                        //帖子或小组已被删除
                        Intent intent = new Intent(activity, DataIsDeletedActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }

        });
    }

    /**
     * 刷新帖子头部视图
     */
    private void refreshViews() {
        // Reads currentTopic throughout, so it has to be set before this runs; the adapter also
        // receives the topic for its comment rows.
        commentAdapter.setTopic(currentTopic);
        if (currentTopic.getCreate_user() != null) {
            XUser author = currentTopic.getCreate_user();
            imageLoader.displayImage(author.getAvatar(), avatarView, AppConstants.meHeadOptions);
            nameView.setText(author.displayNickName());
            //非本人且未关注时显示关注按钮
            careView.setVisibility(currentUserId != null && !currentUserId.equals(author.getUserid())
                    && author.getFollow_state() == 0 ? View.VISIBLE : View.GONE);
            // The follow button's listener is set on each redraw and leads to the ll_care case in
            // onClick.
            careView.setOnClickListener(this);
        }
        timeView.setText(ToastUtils.formatTime(currentTopic.getCreate_time()));
        // The origin line shows only when the embedded group has a name.
        if (currentTopic.getGroupInner() != null && currentTopic.getGroupInner().getName() != null) {
            fromView.setText("来自 " + currentTopic.getGroupInner().getName());
            fromView.setVisibility(View.VISIBLE);
        } else {
            fromView.setVisibility(View.GONE);
        }
        // Essence is type 100 and sticky is sticky 1; both flags go into buildTopicText so the
        // content text carries their markers.
        boolean isEssence = currentTopic.getType() == 100;
        boolean isSticky = currentTopic.getSticky() == 1;
        // Whether the content is shown depends on the content, essence flag and sticky flag, and
        // the text drawn is getContent. So a topic with no content, and neither essence nor
        // sticky, shows no content.
        if (TextUtils.isEmpty(currentTopic.getContent()) && !isEssence && !isSticky) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            Spannable spannable = EmojiTextUtil.buildTopicText(activity, currentTopic.getContent(), isEssence, isSticky);
            contentView.setText(spannable, TextView.BufferType.SPANNABLE);
        }
        // Media is a JSON array string of objects with a url field; an empty or unparsable string
        // leaves mediaArray null, and the grid is hidden.
        JSONArray mediaArray = null;
        try {
            if (!TextUtils.isEmpty(currentTopic.getMedia())) {
                mediaArray = new JSONArray(currentTopic.getMedia());
            }
        } catch (Exception e) {
            LogUtils.error("Media Error: " + e.getMessage());
        }
        if (!JsonUtils.isEmpty(mediaArray)) {
            imageGrid.setVisibility(View.VISIBLE);
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < mediaArray.length(); i++) {
                urls.add(JsonUtils.getString(JsonUtils.getJSONObjectAt(mediaArray, i), "url"));
            }
            // A new image adapter is made on each redraw from the collected urls, and it also
            // handles taps on the images.
            SimpleImageAdapter adapter = new SimpleImageAdapter<>(activity, urls);
            imageGrid.setAdapter(adapter);
            imageGrid.setOnItemClickListener(adapter);
        } else {
            imageGrid.setVisibility(View.GONE);
        }
        // The praise icon follows praise_state, where 1 shows the green icon.
        if (currentTopic.getPraise_state() == 1) {
            praiseImage.setImageResource(R.drawable.dynamic_praise_green);
        } else {
            praiseImage.setImageResource(R.drawable.dynamic_praise_normal);
        }
        // Counts are shown as they are stored on the topic, so the local plus or minus one from a
        // praise shows until the reload replaces it.
        praiseCountView.setText("" + currentTopic.getCount_praise());
        commentCountView.setText("" + currentTopic.getCount_comment());
    }

    @Override
    public void onItemMore(View v, int position) {
        // Only the reply button is handled; position is used directly as an index into comments.
        switch (v.getId()) {
            case R.id.item_tv_reply: //回复被点击
                if (editPanel.isPanelHidden()) {
                    //软件盘已经关闭
                    editPanel.showPanel();
                    operationLayout.setVisibility(View.GONE);
                    editPanel.toggleKeyboard();
                    editPanel.requestInputFocus();
                }
                // The reply target is stored and shown in the input hint, and sendComment sends
                // its id while isReplying is true.
                replyUser = comments.get(position).getCreate_user();
                editPanel.setInputHint("回复 " + ToastUtils.safeText(replyUser.displayNickName()));
                isReplying = true;

                break;
        }
    }


    @Override
    public void onLoadMore() {
        if (commentAdapter.getCount() > 0) {
            // The last comment's id is the paging id, e.g. a last comment with id 80 leads to
            // loadComments(80), which appends the next page.
            int lastId = commentAdapter.getItem(commentAdapter.getCount() - 1).getId();
            loadComments(lastId);
        } else { //没有可加载时
            // With no comments there is nothing to page from, so pull-to-load is turned off and
            // the indicator stopped.
            listView.setPullLoadEnable(false);
            XListUtils.stopLoading(listView);
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh does a full reload after preparing the list's refresh state.
        XListUtils.prepareRefresh(listView);
        loadComments(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume does a full reload; for a new screen this is the first load, and it also
        // picks up changes made on other screens.
        loadComments(-1);
    }

    /**
     * 发送评论到服务器，显示到界面
     */
    @Override
    public void onSendCallBack(View v) {
        // The link check runs before the empty check, so text with a link is refused even though
        // it is not empty; whitespace-only text counts as non-empty and is sent.
        String text = editPanel.getInputText();
        if (ToastUtils.containsLink(text)) {
            ToastUtils.showToast(activity, "不允许包含链接");
            return;
        }
        if (!TextUtils.isEmpty(text)) {
            //可发评论
            sendComment(text); //发送评论
        } else {
            ToastUtils.showToast(activity, "评论不能为空");
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 0 is handled: when every result is granted the edit panel opens the
        // camera, otherwise a dialog offers to open the app settings or shows a hint toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //对用户的反馈做出处理
        if (requestCode == 0) {//判断所有权限是否被允许
            if (!allGranted(grantResults)) {
                ShowMissingPermission.show(this, "温馨提示",
                        "苗木宝请求相机权限!", "取消", "确定");
                ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int flag) {
                        if (flag == 0) { //取消
                            ToastUtils.showToast(TopicDetailActivity.this, "没有相关权限或被拒绝，请到设置中开启");
                        } else if (flag == 1) { //确认，打开应用设置
                            openAppSettings();
                        }
                    }
                });
            } else {
                //拍照
                editPanel.openCamera();
            }
        }
    }

    /**
     * 进入应用详情打开权限
     */
    @Override
    protected void openAppSettings() {
        // Opens this app's details page in system settings through a package: Uri, where the user
        // can grant the permission.
        Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.parse("package:" + getPackageName());
        i.setData(uri);
        startActivity(i);
    }

    /**
     * 判断所有权限是否都被允许
     */
    private boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        // An empty results array, such as after a cancelled request, counts as not granted.
        for (int r : grantResults) {
            // A single denied entry fails the whole check.
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 发送评论到服务器，显示界面
     */
    private void sendComment(final String line) {

        // An empty user id marks a comment on the topic; a reply sends the replied user's id, but
        // only while isReplying is set and that id is non-empty.
        String userId = "";
        if (isReplying) {
            if (replyUser != null && !TextUtils.isEmpty(replyUser.getUserid())) {
                userId = replyUser.getUserid();
            }
        }
        // Prefers the embedded group's id over groupid.
        int gid = currentTopic.getGroupInner() == null ? currentTopic.getGroupid() : currentTopic.getGroupInner().getId();
        // Only the ids, target user and text carry values; the remaining arguments are passed
        // empty, zero or null.
        HttpRequest.RequestParams params = ApiRequestParams.gidTopicTypeContent(gid, currentTopic.getId(), userId, line, "", 0.0, 0.0, null);
        LogUtils.debug("------------------" + params);
        String url = ApiRequestParams.apiUrl("/group/topic/comment/create");

        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) return;

                JSONObject jo = JsonUtils.parseObject(content);
                if (jo == null) return;
                if ("OK".equals(JsonUtils.getString(jo, "message"))) {
                    ToastUtils.showToast(activity, "发表回复成功！");
                    // On OK the input is cleared and the panel, extra panel, emoji board and
                    // keyboard are closed before the bottom bar returns.
                    editPanel.setInputText("");
                    editPanel.hidePanel();
                    editPanel.hideMorePanel();
                    editPanel.hideEmoBoard();
                    editPanel.hideKeyboard();
                    operationLayout.setVisibility(View.VISIBLE);
                    // Appends after the last shown comment, e.g. last id 80 gives
                    // loadComments(80); with no comments it passes -1, which is a full reload.
                    int lastId = comments.size() > 0 ? comments.get(comments.size() - 1).getId() : -1;
                    loadComments(lastId); //更新评论数据
                } else {
                    ToastUtils.showToast(activity, "发表回复失败！");
                }

            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });


    }

    /**
     * 将主贴发布者加入或移出黑名单
     */
    private void toggleBlacklist(final Topic topic) {
        if (topic == null) return;
        XUser user = topic.getCreate_user();
        if (user == null) return;
        final XUser finalUser = user;
        // flag is the member state to request: an author at 41 is sent 1, anyone else is sent 41;
        // on success the author's local state becomes that flag, so the next popup shows the
        // opposite text.
        int flag = 1;
        String reason;
        if (user.getMember_state() == 41) {
            reason = "管理员将此人从黑名单删除";
        } else {
            flag = 41;
            reason = "管理员将此人加入黑名单";
        }
        String url = ApiRequestParams.apiUrl("/group/member/review");
        final int finalFlag1 = flag;
        // Uses the topic's groupid even when the topic embeds a group object.
        presenter.post(activity, url,
                ApiRequestParams.reviewStateParams(topic.getGroupid(), flag, user.getUserid(), reason),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        if (JsonUtils.isSuccess(content)) {
                            finalUser.setMember_state(finalFlag1);
                            ToastUtils.showToast(activity, "成功");
                        } else {
                            ToastUtils.showToast(activity, "失败");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String content) {
                        ToastUtils.showToast(activity, "失败");
                    }
                });
    }

    /**
     * 删除当前评论
     */
    private void deleteComment() {
        // Reads the adapter index that onItemLongClick stored on the popup tag.
        if (morePopup == null || commentAdapter == null) {
            return;
        }
        int pos = morePopup.getIntegerTag();
        TopicComment comment = commentAdapter.getItem(pos);  //取当前项
        if (currentTopic == null || comment == null) {
            ToastUtils.showToast(activity, "删除失败");
            return;
        }

        String url = ApiRequestParams.apiUrl("/group/topic/comment/delete");
        presenter.post(activity, url,
                ApiRequestParams.gidTidIdReviewParams(currentTopic.getGroupid(), currentTopic.getId(), comment.getId(), null),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        if (activity == null) return;

                        JSONObject jo = JsonUtils.parseObject(content);
                        if (jo == null) return;
                        if ("OK".equals(JsonUtils.getString(jo, "message"))) {
                            ToastUtils.showToast(activity, "删除成功");
                            // An OK reply triggers a full reload, which refreshes both the
                            // comments and the topic's comment count.
                            loadComments(-1);
                        } else {
                            ToastUtils.showToast(activity, "删除失败");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String content) {

                    }
                });
    }

    /**
     * 主贴发布者禁言或取消禁言
     */
    private void toggleMute(final Topic topic) {
        if (topic == null) return;
        XUser user = topic.getCreate_user();
        if (user == null) return;
        final XUser finalUser = user;
        // Only state 1 leads to flag 2 with the mute reason; any other state, e.g. 2, is sent 1
        // with the unmute reason.
        int flag = 1;
        String reason;
        // On success the author's local state becomes the sent flag, which the next popup reads
        // for its mute text.
        if (user.getMember_state() == 1) {
            flag = 2;
            reason = "管理员禁言";
        } else {
            reason = "管理员取消禁言";
        }
        String url = ApiRequestParams.apiUrl("/group/member/review");
        final int finalFlag1 = flag;
        presenter.post(activity, url,
                ApiRequestParams.reviewStateParams(topic.getGroupid(), flag, user.getUserid(), reason),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        if (JsonUtils.isSuccess(content)) {
                            finalUser.setMember_state(finalFlag1);
                            ToastUtils.showToast(activity, "成功");
                        } else {
                            ToastUtils.showToast(activity, "失败");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String content) {
                        ToastUtils.showToast(activity, "失败");
                    }
                });
    }

    /**
     * 主贴置顶处理，主贴置顶删除
     */
    private void toggleSticky(final Topic topic) {
        if (topic == null) return;

        // The endpoint follows the current sticky flag: 1 removes the sticky mark, anything else
        // adds it.
        String url = topic.getSticky() == 1 ? ApiRequestParams.apiUrl("/group/topic/sticky/delete") :
                ApiRequestParams.apiUrl("/group/topic/sticky/create");
        presenter.post(activity, url, ApiRequestParams.gidTidParams(topic.getGroupid(), topic.getId()), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) return;

                JSONObject jo = JsonUtils.parseObject(content);
                if (jo == null) return;
                // The flag is read again in the callback and is still unchanged here, since only
                // the OK branch writes newSticky, so the toast names the action just taken.
                boolean isSticky = topic.getSticky() == 1;
                String value = "置顶";
                int newSticky = 1;
                if (isSticky) {
                    value = "取消置顶";
                    newSticky = 0;
                }
                if ("OK".equals(JsonUtils.getString(jo, "message"))) {
                    ToastUtils.showToast(activity, value + "成功");
                    topic.setSticky(newSticky);
                    // Result code 0 is set so the caller gets a result when this screen finishes.
                    setResult(0);
                    refreshViews();
                } else {
                    ToastUtils.showToast(activity, value + "失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    /**
     * 主贴精华处理，主贴精华删除
     */
    private void toggleEssence(final Topic topic) {
        if (topic == null) return;

        String url;
        String value = "加精";
        // Type 100 is removed by setting type 0; any other type is set to 100.
        int newState = 100;
        if (topic.getType() == 100) { //删除精华
            url = "/group/topic/essence/delete";
            newState = 0;
            value = "取消加精";
        } else {  //新增精华
            url = "/group/topic/essence/create";
        }
        HttpRequest.RequestParams params = ApiRequestParams.gidTidParams(topic.getGroupid(), topic.getId());
        final String actionName = value;
        final int finalNewState = newState;
        // The path chosen above is made absolute by apiUrl; on OK the type is updated locally, the
        // header redrawn and result 0 set.
        presenter.post(activity, ApiRequestParams.apiUrl(url), params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) return;

                JSONObject jo = JsonUtils.parseObject(content);
                if (jo == null) return;
                if ("OK".equals(JsonUtils.getString(jo, "message"))) {
                    ToastUtils.showToast(activity, actionName + "成功！");
                    topic.setType(finalNewState);
                    refreshViews();
                    setResult(0);
                } else {
                    ToastUtils.showToast(activity, actionName + "失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    /**
     * 需要时加入小组，然后执行点赞或评论
     *
     * @param isPraise 是否是点赞操作（否则就是评论操作）
     */
    private void joinGroup(final Topic topic, final boolean isPraise) {
        if (topic == null) return;
        int groupId;
        int memberState;
        // Group id and member state come from the same sources as in onClick.
        if (topic.getGroupInner() == null) {
            groupId = topic.getGroupid();
            memberState = GroupActivity.memberState;
        } else {
            groupId = topic.getGroupInner().getId();
            memberState = topic.getGroupInner().getMember_state();
        }
        // Non-members post a join request first; members skip the request and praise or open the
        // comment panel at once, as onClick would.
        if (memberState < 0) {
            //可加入小组
            String url = ApiRequestParams.apiUrl("/group/member/create");

            // Joins with a null reason.
            presenter.post(activity, url, ApiRequestParams.reasonParams(groupId, null), new EmptyCallback() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    JSONObject jo = JsonUtils.parseObject(content);
                    if ("OK".equals(JsonUtils.getString(jo, "message"))) {
                        //更改会员资料
                        GroupActivity.memberType = 1;
                        // Any other joinType sets memberState 1 and copies both values onto the
                        // embedded group when there is one, then performs the requested action.
                        if (2 == GroupActivity.joinType) {
                            GroupActivity.memberState = 0;
                            ToastUtils.showToast(activity, "申请成功");
                        } else {
                            GroupActivity.memberState = 1;
                            ToastUtils.showToast(activity, "加入成功");
                            if (topic.getGroupInner() != null) {
                                topic.getGroupInner().setMember_state(GroupActivity.memberState);
                                topic.getGroupInner().setMember_type(GroupActivity.memberType);
                            }
                            // The action matches the members' branch below: toggle the praise by
                            // praise_state, or open the panel for a comment on the topic with no
                            // reply target.
                            if (isPraise) {
                                //点赞操作
                                if (topic.getPraise_state() == 1) {
                                    //取消点赞
                                    cancelPraise(topic);
                                } else {
                                    addPraise(topic);
                                }
                            } else {
                                //评论操作
                                isReplying = false;
                                replyUser = null;
                                if (editPanel.isPanelHidden()) {
                                    //软件盘已经关闭
                                    editPanel.showPanel();
                                    operationLayout.setVisibility(View.GONE);
                                    editPanel.toggleKeyboard();
                                    editPanel.requestInputFocus();
                                }
                            }
                        }
                    } else {
                        ToastUtils.showToast(activity, "加入失败");
                    }
                }

                @Override
                public void onFailure(int statusCode, String content) {
                }
            });

        } else {
            //已是小组会员
            if (isPraise) {
                //点赞
                if (topic.getPraise_state() == 1) {
                    //取消点赞
                    cancelPraise(topic);
                } else {
                    addPraise(topic);
                }
            } else {
                //评论操作
                isReplying = false;
                replyUser = null;
                if (editPanel.isPanelHidden()) {
                    //软件盘已经关闭
                    editPanel.showPanel();
                    operationLayout.setVisibility(View.GONE);
                    editPanel.toggleKeyboard();
                    editPanel.requestInputFocus();
                }
            }
        }

    }

    /**
     * 删除主贴
     */
    private void deleteTopic(final Topic topic) {
        if (topic == null) return;
        // Posts the topic's groupid and id with a null review value.
        String url = ApiRequestParams.apiUrl("/group/topic/delete");
        presenter.post(activity, url, ApiRequestParams.gidTidReviewParams(topic.getGroupid(), topic.getId(), null), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) return;

                JSONObject jo = JsonUtils.parseObject(content);
                if (jo == null) return;
                if ("OK".equals(JsonUtils.getString(jo, "message"))) {
                    ToastUtils.showToast(activity, "删除成功");
                    // On OK the screen finishes with result code 5182 for the caller.
                    setResult(5182);
                    finish();
                } else {
                    ToastUtils.showToast(activity, "删除失败");
                }

            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    @Override
    public void onPopClick(int pos, PopupMore.PopMenu item) {
        if (item == null) return;
        // Dispatches on the item's displayed text, so every text set in onClick must match a case
        // label character for character; a text with no matching label does nothing.
        switch (item.getText()) {

            case "将此发帖人加入黑名单":
            case "将此发贴人从黑名单删除":
                toggleBlacklist(currentTopic); //主贴发布者
                break;
            case "删除":
                // The dialog is made on the first delete and reused, with its handler reading
                // isTopicAction when confirmed.
                if (deleteDialog == null) {
                    deleteDialog = DialogUtils.createConfirmDialog(activity, "删除", "确定删除吗？",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (isTopicAction) {
                                        deleteTopic(currentTopic); // 删除主贴
                                    } else {
                                        deleteComment(); // 移除当前评论
                                    }
                                }
                            }
                    );
                }
                // The isShowing check stops the dialog from being shown twice.
                if (!deleteDialog.isShowing()) deleteDialog.show();

                break;
            case "取消发帖人禁言"://禁言
            case "对发帖人禁言"://禁言
            case "取消对此发帖人禁言":
            case "将此发贴人禁言":
                toggleMute(currentTopic); //主贴发布者
                break;
            case "置顶":
            case "取消置顶":
                toggleSticky(currentTopic);//主贴发布者
                break;
            case "精华":
            case "取消精华":
                toggleEssence(currentTopic);//主贴发布者
                break;
            // Report type 6 is used for the topic and 61 for a comment; the chosen id is passed to
            // the issue screen as a string together with the type.
            case "举报":
                //举报,
                int type = isTopicAction ? 6 : 61;
                // A comment report names the long-pressed comment, whose index onItemLongClick kept.
                int sourceId = isTopicAction ? currentTopic.getId() : commentAdapter.getItem(morePopup.getIntegerTag()).getId();
                startActivity(new Intent(activity, CreateIssueActivity.class)
                        .putExtra("SOURCE_ID_WITH_TYPE", "" + sourceId)
                        .putExtra("SOURCE_TYPE", type));
                break;
        }
    }

    @Override
    protected void onSettingClick(View headerView) {
        super.onSettingClick(headerView);
        // The share header button does nothing until a topic is present; its author is used
        // without a null check.
        if (currentTopic == null) return;
        // The share link is built from the topic id and the current user id.
        String url = ApiRequestParams.topicShareUrl(currentTopic.getId(), currentUserId);
        // The author's nickname is the share title, with a fixed description line.
        shareTools.initShareContent(url, currentTopic.getCreate_user().getNickname(),
                "我最近加入了苗木宝，苗更容易卖了，苗源不用愁了", null);
        // When the topic has media, the bitmap that BitmapCache gives for the first image's url
        // becomes the share thumbnail.
        List<Media_> medias = Media_.parseJsonArray(currentTopic.getMedia());
        if (medias.size() > 0) {
            Bitmap iconBitmap = BitmapCache.getBitmap(ToastUtils.getImageUrl(medias.get(0).getUrl()));
            shareTools.setWXThumbImage(iconBitmap);
        }
        shareTools.show(listView);
    }
}
