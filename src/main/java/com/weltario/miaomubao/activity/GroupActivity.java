/*
 * Shows one group: a header with avatar, cover, name, counts and description sits above a paged
 * topic list, and the title bar fades in as the cover scrolls away. The group id comes from the
 * static currentGroup, the GROUP_ID extra or a gid query parameter; loadGroupInfo fetches the
 * group and the viewer's membership, then calls loadTopics(-1) and refreshHeader. Pull-to-refresh
 * reloads, and load-more pages by the last topic's id, with dataType choosing the endpoint. Topic
 * actions post to the server and then patch the in-memory list, and non-members are asked to join
 * first. Member types 55 and 52 can also replace the cover by camera or gallery, then upload it
 * and update the group.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.DialogUtils;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.TopicAdapter;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.beans.Topic;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.ImageOptions;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.net.http.HttpRequest.RequestParams;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.PopupMore;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.StatusBarHelper;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小组页面
 */
public class GroupActivity extends BaseActivity implements OnItemMoreListener, PopupMore.OnPopClick, XListView.IXListViewListener, TitleClickListener {

    /**
     * Group handed over by other screens before this one starts, and handed on to the settings,
     * search and join screens. It is static, so it outlives this instance until onDestroy clears
     * it on finish.
     */
    static public Group currentGroup;
    /**
     * Viewer's membership state, copied from currentGroup or the /group response. In the shown
     * code, -1 means not joined, 0 is shown as applied, 1 is a full member, and 40 and 41 still
     * show the join button.
     */
    static public int memberState;
    static public int memberType;
    static public int joinType;
    /**
     * 1 marks a private group. Its topics load and show only while memberState is 1.
     */
    static public int privacy;
    /**
     * Image URL returned by the last upload, kept only to pass straight on to updateCover.
     */
    private static String uploadedImageUrl;
    /**
     * Menu entries shared by every instance. onItemMore rewrites their labels each time, and
     * onPopClick dispatches on the label text, so every label set here or in onItemMore must match
     * a case in onPopClick character for character.
     */
    static public final PopupMore.PopMenu filterOnlyAuthorItem = new PopupMore.PopMenu("只看此人的帖");
    static public final PopupMore.PopMenu stickyItem = new PopupMore.PopMenu("置顶");
    static public final PopupMore.PopMenu essenceItem = new PopupMore.PopMenu("精华");
    static public final PopupMore.PopMenu muteItem = new PopupMore.PopMenu("将此发贴人禁言");
    static public final PopupMore.PopMenu blacklistItem = new PopupMore.PopMenu("将此发帖人加入黑名单");
    static public final PopupMore.PopMenu deleteItem = new PopupMore.PopMenu("删除", Color.rgb(230, 33, 41));
    static public final PopupMore.PopMenu reportItem = new PopupMore.PopMenu("举报", Color.rgb(230, 33, 41));

    /**
     * Request code reused for several launches (send topic, settings, topic detail, search).
     * onActivityResult switches on the result code only, so these launches are not told apart.
     */
    private final int topicRequestCode = 0x203;
    /**
     * Join type that needs an application. A join then yields memberState 0 instead of 1, and the
     * join button opens GroupWantedActivity.
     */
    private final int joinApplyType = 2;
    /**
     * -1 means no group id is known yet. loadGroupInfo returns without a request until it is set.
     */
    private int groupId = -1;
    /**
     * Backing list of topicAdapter. After a full reload it holds the sticky topics first, then the
     * normal ones in server order. Load-more pages are appended.
     */
    private List<Topic> topics = new ArrayList<>();
    /**
     * Sticky topics from the last full reload, also present at the head of topics. toggleSticky
     * uses this split to rebuild the order.
     */
    private List<Topic> stickyTopics = new ArrayList<>();
    /**
     * Viewer's account, filled from shared preferences in initBasic. Its user id decides isMine
     * and the onlyMine filter.
     */
    private XUser currentUser = new XUser();
    private DATA_TYPE dataType = DATA_TYPE.NORMAL;
    /**
     * With dataType ONLY, true filters on the viewer's own topics. False filters on the author of
     * the topic at popupMore's stored position.
     */
    private boolean onlyMine = false;
    private boolean filterActive = false;
    private RoundedImageView groupHead;
    private ImageView groupCover;
    private TextView groupName, groupMembers, groupPublic;
    private LinearLayout descLayout;
    private LinearLayout sendPostLayout;
    private View privateLayout;
    private RelativeLayout listLayout;
    private LinearLayout emptyLayout;
    private XListView listView;
    private DuTitleNormal titleBar;
    private TextView joinButton;
    private TopicAdapter topicAdapter;
    private PopupMore popupMore;
    private Dialog deleteDialog;
    private PopupWindow pickImagePopup;
    /**
     * File path handed to the camera intent, then read back as the photo to upload when the result
     * arrives.
     */
    private String cameraImagePath;

    /**
     * Sets the follow state on every listed topic whose creator has the given user's id, then
     * redraws the list. Several topics by the same author are all updated.
     */
    public void updateFollowState(XUser user, int action) {
        for (int i = 0; i < topics.size(); i++) {
            if (user.getUserid().equals(topics.get(i).getCreate_user().getUserid())) {
                topics.get(i).getCreate_user().setFollow_state(action);
            }
        }
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Inflates the list header, wires its clickable views and adds it to listView. Both posted
     * runnables run after layout, because view heights are 0 before the first layout pass.
     */
    private void initListHeader() {
        View headerLayout = LayoutInflater.from(activity).inflate(R.layout.header_group_list, listView, false);
        descLayout = headerLayout.findViewById(R.id.ll_desc);
        groupHead = headerLayout.findViewById(R.id.siv_group_head);
        groupCover = headerLayout.findViewById(R.id.iv_group_cover);
        groupName = headerLayout.findViewById(R.id.tv_group_name);
        groupMembers = headerLayout.findViewById(R.id.tv_group_members);
        groupPublic = headerLayout.findViewById(R.id.tv_group_public);
        sendPostLayout = headerLayout.findViewById(R.id.ll_send_post);
        View realHeaderLayout = headerLayout.findViewById(R.id.ll_real_header_layout);
        privateLayout = headerLayout.findViewById(R.id.lay_private_group);

        // Shifts the avatar down by the status-bar height, because the immersive title bar draws
        // over the top of the header.
        StatusBarHelper.createPadding(this).applyTopMargin(groupHead);
        final View tmpLayout = headerLayout.findViewById(R.id.rl_tmp_layout);
        // Stretches the cover image to the measured height of rl_tmp_layout, so the cover fills
        // the area behind the avatar and name block.
        tmpLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = groupCover.getLayoutParams();
                params.height = tmpLayout.getHeight();
                groupCover.setLayoutParams(params);
            }
        });

        sendPostLayout.setOnClickListener(this);

        groupHead.setOnClickListener(this);
        groupCover.setOnClickListener(this);

        listView.addHeaderView(headerLayout);

        // Sizes the private-group notice to the list height minus the real header height. For
        // example, a 1800 px list and a 700 px header give 1100 px, so the notice fills the rest
        // of the screen.
        realHeaderLayout.post(new Runnable() {
            @Override
            public void run() {
                int height = realHeaderLayout.getHeight();
                int listHeight = listView.getHeight();
                int h = listHeight - height;
                privateLayout.getLayoutParams().height = h;
            }
        });
    }

    /**
     * Redraws the header, join button and private-group state from currentGroup and the static
     * membership fields. It does nothing until a group is known, so the early call from onResume
     * is harmless.
     */
    private void refreshHeader() {
        if (currentGroup == null) {
            return;
        }
        // Image loading runs under an OutOfMemoryError catch, so a failed bitmap load only logs
        // and the texts below are still set.
        try {
            imageLoader.displayImage(currentGroup.getAvatar(), groupHead, AppConstants.groupHeadOptions);
            imageLoader.displayImage(currentGroup.getCover(), groupCover, ImageOptions.getOptions(R.drawable.group_page_background));
        } catch (OutOfMemoryError e) {
            LogUtils.e("oom: " + e.getMessage());
        }
        groupName.setText(currentGroup.getName());
        groupMembers.setText("成员 " + currentGroup.getCount_member() + "    贴子 " + currentGroup.getCount_topic());
        String discription = currentGroup.getDesc();
        if (!TextUtils.isEmpty(discription)) {
            descLayout.setVisibility(View.VISIBLE);
            groupPublic.setText(discription);
        }
        topicAdapter.notifyDataSetChanged();
        titleBar.setTitleText(currentGroup.getName());

        // Join button by membership state. Members (1 and 2) get no button, 0 shows a grey applied
        // label, and -1, 40 and 41 show apply or join depending on whether getJoin() is 2. Any
        // other state leaves the button as it was.
        switch (memberState) {
            case -1:
                joinButton.setBackgroundResource(R.drawable.green_r4);
                joinButton.setVisibility(View.VISIBLE);
                joinButton.setText(2 == currentGroup.getJoin() ? "立即申请" : "立即加入");
                break;
            case 0:
                joinButton.setBackgroundResource(R.drawable.gray_r4);
                joinButton.setVisibility(View.VISIBLE);
                joinButton.setText("已申请");
                break;
            case 1:
            case 2:
                joinButton.setVisibility(View.GONE);
                break;
            case 40:
            case 41:
                joinButton.setBackgroundResource(R.drawable.green_r4);
                joinButton.setVisibility(View.VISIBLE);
                joinButton.setText(2 == currentGroup.getJoin() ? "立即申请" : "立即加入");
                break;
        }
        // A private group hides topics from non-members behind privateLayout and turns off both
        // pull gestures. joinGroupThenAct turns refresh back on once the viewer becomes a member.
        if (privacy == 1 && memberState != 1) {
            privateLayout.setVisibility(View.VISIBLE);
            listView.setPullLoadEnable(false);
            listView.setPullRefreshEnable(false);
        } else {
            privateLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group;
    }

    /**
     * Reads the group id, finds views, sets up the title bar, popups and adapter, then builds the
     * list header. listView must be found before initListHeader, which adds the header to it.
     */
    @Override
    protected void initBasic(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The intent extra wins. The deep-link URI's gid is read only when no extra was given.
        groupId = intent.getIntExtra("GROUP_ID", groupId);
        Uri data = intent.getData();
        // A missing or non-numeric gid throws inside valueOf and is caught. groupId then stays -1,
        // and loadGroupInfo sends nothing.
        if (data != null && groupId == -1) {
            String sGid = data.getQueryParameter("gid");
            try {
                groupId = Integer.valueOf(sGid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listLayout = findViewById(R.id.rl_list);
        emptyLayout = findViewById(R.id.ll_empty);
        listView = findViewById(R.id.xlv_group_list);
        joinButton = findViewById(R.id.tv_join);

        // 拍照后照片的存放路径
        cameraImagePath = ToastUtils.createImagePath(this, 1);
        titleBar = DuTitleNormal.create(this, this);
        titleBar.setRightestText("设置");
        titleBar.setRightestTextColor(getResources().getColor(
                R.color.green_g155_main));
        titleBar.setRighterIcon(R.drawable.group_searchbox);
        titleBar.setDividerVisible(false);
        ImmersionBar.setTitleBar(activity, titleBar.getLayout());
        // Starts with a transparent bar and white icons over the cover, matching a list scrolled
        // to the top.
        updateTitleAlpha(0);

        SharedPrefsUtil.loadObject(activity, currentUser);
        // The popup is built with all seven entries. onItemMore clears and refills it before each
        // show.
        popupMore = new PopupMore(this, filterOnlyAuthorItem, stickyItem, essenceItem, muteItem, blacklistItem, deleteItem, reportItem);
        pickImagePopup = ToastUtils.createPickImagePopup(this, this);
        topicAdapter = new TopicAdapter(activity, topics);
        topicAdapter.setShowEmblems(true);
        topicAdapter.setShowBadges(true);

        initListHeader();
    }

    @Override
    protected void initListener() {
        // A group handed over through the static field is shown at once. Its topics load once
        // fresh info has come back (loadGroupInfo), so they are not loaded twice.
        if (currentGroup != null) {
            setTitle("" + currentGroup.getName());
            groupId = currentGroup.getId();
            memberState = currentGroup.getMember_state();
            memberType = currentGroup.getMember_type();
            joinType = currentGroup.getJoin();
            privacy = currentGroup.getPrivacy();
        }
        // The adapter is set after the load has started. The list appears only after the response,
        // which then calls loadTopics.
        loadGroupInfo();
        listView.setAdapter(topicAdapter);
    }

    @Override
    protected void initData() {
        joinButton.setOnClickListener(this);
        popupMore.setOnItemSelectedListener(this);
        XListUtils.defaultSet(listView, this);
        topicAdapter.setActionListener(this);
        // Only the cover's on-screen position feeds the title alpha. firstVisibleItem and the
        // other scroll arguments are not used.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                int y = 0;

                int[] location = {0, 0};

                int h = groupCover.getHeight();

                int[] titleLocation = {0, 0};
                titleBar.getLayout().getLocationInWindow(titleLocation);

                groupCover.getLocationInWindow(location);
                // Fraction of the cover scrolled above the top of the window. With the cover top
                // at -300 px and a height of 600 px, alpha is (0 - (-300)) / 600 = 0.5. Since y is
                // 0, an unscrolled cover gives 0.
                float alpha = (y - location[1]) * 1.0f / h;

                // Values under 0.15 snap to 0 so the bar stays clear at first. When the cover is
                // not window-visible the bar is drawn fully opaque.
                updateTitleAlpha(groupCover.getWindowVisibility() == View.VISIBLE ? (alpha < 0.15 ? 0.0f : alpha) : 1);
            }
        });
    }

    /**
     * Blends the title bar between a clear bar with white icons over the cover and a white bar
     * with dark icons. Icon opacity dips to 0 halfway, where the icon set is swapped.
     */
    private void updateTitleAlpha(float alpha) {

        // Above 0.99 the bar is drawn fully solid: white background, dark title and full-opacity
        // icons.
        if (alpha > .99f) {
            titleBar.getLeftIcon().setAlpha(1.0f);
            titleBar.getRightestText().setAlpha(1.0f);
            titleBar.getRighterIcon().setAlpha(1.0f);
            int white = Color.rgb(255, 255, 255);
            titleBar.getLayout().setBackgroundColor(white);
            titleBar.getTitleView().setTextColor(Color.rgb(30, 30, 30));
        } else {
            // aa falls from 1 to 0 as alpha goes from 0 to 0.5, then rises back to 1. For example,
            // alpha 0.25 and alpha 0.75 both give aa 0.5, so icons fade out, change set, then fade
            // in.
            float aa = (float) (Math.abs(0.5 - alpha) * 2);
            titleBar.getLeftIcon().setAlpha(aa);
            titleBar.getRightestText().setAlpha(aa);
            titleBar.getRighterIcon().setAlpha(aa);
            // From 0.49 upward the dark icons and green text are used and the title fades in with
            // aa. Below it the white set is used and the title stays hidden.
            if (alpha > .49f) {
                titleBar.getLeftIcon().setImageResource(R.drawable.icon_back);
                titleBar.getRightestText().setTextColor(getResources().getColor(R.color.green_g155_main));
                titleBar.getRighterIcon().setImageResource(R.drawable.icon_searchbox);
                titleBar.getTitleView().setAlpha(aa);
            } else {
                titleBar.getLeftIcon().setImageResource(R.drawable.icon_back_white);
                titleBar.getRightestText().setTextColor(getResources().getColor(R.color.white));
                titleBar.getRighterIcon().setImageResource(R.drawable.group_searchbox);
                titleBar.getTitleView().setAlpha(0.0f);
            }
            // Background is white with alpha 255 times the fraction. For example, 0.75 gives alpha
            // 191.
            int alphaV = Color.argb((int) (255 * alpha), 255, 255, 255);
            titleBar.getLayout().setBackgroundColor(alphaV);
        }
    }

    /**
     * 请求网络，加载小组的帖子
     *
     * @param idx 分页用的最后一个帖子的id，小于0时重新加载
     */
    private void loadTopics(int idx) {
        // A private group sends no request for non-members, so the list stays as it is.
        if (1 == privacy && 1 != memberState) {
            return;
        }
        HttpRequest.RequestParams rp = null;
        String url;
        // Each view mode picks its endpoint. All except ONLY send the group id plus the paging id.
        switch (dataType) {
            case ESSENCE:
                url = ApiRequestParams.apiUrl("/group/essence/topics");
                rp = ApiRequestParams.gidOptionalIdParams(groupId, idx);
                break;
            case ONLY:
                // The author filter's request is built before the reload below clears topics, so
                // the author at the stored position can still be read. If that position is past
                // the end of the list, rp stays null.
                if (onlyMine) {
                    rp = ApiRequestParams.gidUserIdParams(groupId, currentUser.getUserid(), idx);
                } else if (topics.size() > popupMore.getIntegerTag()) {
                    rp = ApiRequestParams.gidUserIdParams(groupId, topics.get(popupMore.getIntegerTag()).getCreate_user().getUserid(), idx);
                }
                url = ApiRequestParams.apiUrl("/group/user/topics");
                break;
            case COMMENT:
                rp = ApiRequestParams.gidOptionalIdParams(groupId, idx);
                url = ApiRequestParams.apiUrl("/user/comment/topics");
                break;
            default:
                rp = ApiRequestParams.gidOptionalIdParams(groupId, idx);
                url = ApiRequestParams.apiUrl("/group/topics");
        }

        // A full reload empties both lists at once, so the old topics disappear before the
        // response arrives.
        if (idx < 0) {
            topics.clear();
            stickyTopics.clear();
            topicAdapter.notifyDataSetChanged();
        }
        // The callback captures idx, so sticky handling and failure handling know whether this was
        // a reload or a page.
        presenter.get(activity, url, rp, new EmptyCallback() {

            @Override
            public void onSuccess(int statusCode, String responseBody) {

                // Skips the update when the activity reference has been cleared before the
                // response arrives.
                if (activity == null) {
                    return;
                }

                // 解析JSON
                JSONObject jsonObj = JsonUtils.parseObject(responseBody);
                if (jsonObj == null) {
                    return;
                }
                JSONArray jsonArray = JsonUtils.getArray(jsonObj, "sticky_topics");
                int jsonArrayLength = JsonUtils.getLength(jsonArray);
                if (jsonArrayLength > 0 && idx < 0) {
                    for (int i = 0; i < jsonArrayLength; ++i) {
                        JSONObject jsonTopic = JsonUtils.getObjectAt(jsonArray, i);
                        Topic tmpTopic = Topic.parseFromJson(jsonTopic);
                        stickyTopics.add(tmpTopic);
                    }
                    // Sticky topics go in front of normal topics. The response's sticky list is
                    // used only on a full reload, not on load-more pages.
                    topics.addAll(stickyTopics);
                }
                LogUtils.d("--------  " + responseBody);
                jsonArray = JsonUtils.getArray(jsonObj, "topics");
                jsonArrayLength = JsonUtils.getLength(jsonArray);
                for (int i = 0; i < jsonArrayLength; ++i) {
                    JSONObject jsonTopic = JsonUtils.getObjectAt(jsonArray, i);
                    Topic tmpTopic = Topic.parseFromJson(jsonTopic);
                    topics.add(tmpTopic);
                }
                // Given the number of normal topics received, XListUtils ends the refresh or
                // load-more state. Sticky topics are not counted.
                XListUtils.onLoadComplete(listView, jsonArrayLength);
                topicAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String error_response) {
                // A failed full reload replaces the whole list with the empty view. A failed
                // load-more keeps the pages already showing.
                XListUtils.stopXListView(listView);
                if (idx < 0) {
                    listLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 点赞某个帖子
     */
    private void praiseTopic(final Topic topic) {
        if (topic == null) {
            return;
        }
        // Uses the topic's own group when it carries one, so topics from other groups are praised
        // there. Otherwise it uses this page's group.
        int groupId = topic.getGroupInner() == null ? GroupActivity.this.groupId : topic.getGroupInner().getId();
        presenter.post(activity, ApiRequestParams.apiUrl(
                "/group/praise/create"), ApiRequestParams.gidTidPairParams(groupId, topic.getId()), new EmptyCallback() {

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                // 解析JSON
                JSONObject jsonObj = JsonUtils.parseObject(responseBody);
                if (activity == null) {
                    return;
                }
                if (jsonObj == null) {
                    return;
                }
                String message_str = JsonUtils.getString(jsonObj, "message");
                boolean isSuccess = "OK".equals(message_str);
                int praiseState;
                if (isSuccess) {
                    praiseState = 1;
                    ToastUtils.showToast(activity, "点赞成功");
                    topic.setCount_praise(topic.getCount_praise() + 1);
                } else {
                    praiseState = 0;
                    ToastUtils.showToast(activity, "点赞失败");
                }
                topic.setPraise_state(praiseState);
                topicAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String error_response) {
            }
        });
    }

    /**
     * 取消点赞某个帖子
     */
    private void cancelPraise(final Topic topic) {
        if (topic == null) {
            return;
        }
        int groupId = topic.getGroupInner() == null ? GroupActivity.this.groupId : topic.getGroupInner().getId();
        presenter.post(activity, ApiRequestParams.apiUrl(
                "/group/praise/delete"), ApiRequestParams.gidTidPairParams(groupId, topic.getId()), new EmptyCallback() {

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                // 解析JSON
                JSONObject jsonObj = JsonUtils.parseObject(responseBody);
                if (activity == null) {
                    return;
                }
                if (jsonObj == null) {
                    return;
                }

                String message_str = JsonUtils.getString(jsonObj, "message");
                boolean isSuccess = "OK".equals(message_str);
                int ps = 1;
                if (isSuccess) {
                    ps = 0;
                    ToastUtils.showToast(activity, "取消点赞成功");
                    topic.setCount_praise(topic.getCount_praise() - 1);
                } else {
                    ToastUtils.showToast(activity, "取消点赞失败");
                }
                topic.setPraise_state(ps);
                topicAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String error_response) {
            }
        });
    }

    /**
     * Deletes the topic on the server and removes it from topics on an OK reply. The topic is
     * matched by object reference, so the instance must be the one held in the list.
     */
    private void deleteTopic(Topic topic) {
        if (topic == null) {
            return;
        }
        presenter.post(activity, ApiRequestParams.apiUrl("/group/topic/delete"), ApiRequestParams.gidTidReviewParams(topic.getGroupid(), topic.getId(), null), new EmptyCallback() {
            @Override
            public void onSuccess(int i, String s) {
                if (activity == null) {
                    return;
                }
                JSONObject jObj = JsonUtils.parseObject(s);
                if (jObj == null) {
                    return;
                }
                String message = JsonUtils.getString(jObj, "message");
                if ("OK".equals(message)) {
                    ToastUtils.showToast(activity, "删除成功");
                    // Only topics is updated here. If the topic was sticky, it stays in
                    // stickyTopics until the next full reload.
                    topics.remove(topic);
                    topicAdapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showToast(activity, "删除失败");
                }
            }

            @Override
            public void onFailure(int i, String s) {

            }
        });

    }

    /**
     * Switches the author's membership between state 1 and state 2 through /group/member/review.
     * The toast text passed with the request matches the direction.
     */
    private void toggleMute(Topic topic) {
        if (topic == null) {
            return;
        }
        final XUser member = topic.getCreate_user();
        if (member == null) {
            return;
        }
        String url = ApiRequestParams.apiUrl("/group/member/review");
        String msgToastOk;
        int action;
        int memberState = member.getMember_state();
        // Only state 1 moves to 2. Any other state, including 41, is sent back to 1.
        if (memberState == 1) {
            action = 2;
            msgToastOk = "管理员禁言";
        } else {
            action = 1;
            msgToastOk = "管理员取消禁言";
        }

        RequestParams requestParams = ApiRequestParams.reviewStateParams(topic.getGroupid(), action, member.getUserid(), msgToastOk);
        final int finalAction = action;
        presenter.post(activity, url, requestParams, new EmptyCallback() {
            @Override
            public void onSuccess(int i, String s) {
                if (!JsonUtils.isSuccess(s)) {
                    ToastUtils.showToast(activity, "失败");
                } else {
                    // The new state is stored on the topic's creator object, so the next menu
                    // opening shows the matching label. Other topics by the same author keep their
                    // own creator objects unchanged.
                    member.setMember_state(finalAction);
                    ToastUtils.showToast(activity, "成功");
                }
            }

            @Override
            public void onFailure(int i, String s) {
                ToastUtils.showToast(activity, "失败");
            }
        });
    }

    /**
     * Topic type 100 marks essence. The request creates or deletes the mark, and finalAction is
     * the type to store locally: 100 after create, 0 after delete.
     */
    private void toggleEssence(final Topic topic) {
        if (topic == null) {
            return;
        }
        int action = 0;
        String url, msg = "加精";
        if (topic.getType() == 100) {
            url = "/group/topic/essence/delete";
            msg = "取消" + msg;
        } else {
            action = 100;
            url = "/group/topic/essence/create";
        }
        RequestParams requestParams = ApiRequestParams.gidTidParams(topic.getGroupid(), topic.getId());
        final String msgToast = msg;
        final int finalAction = action;
        presenter.post(activity, ApiRequestParams.apiUrl(url), requestParams, new EmptyCallback() {

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                if (activity == null) {
                    return;
                }
                JSONObject jsonObj = JsonUtils.parseObject(responseBody);
                if (jsonObj == null) {
                    return;
                }
                boolean isSucc = "OK".equals(JsonUtils.getString(jsonObj, "message"));
                if (isSucc) {
                    ToastUtils.showToast(activity, msgToast + "成功！");
                    // In the normal view the topic only changes type. In the essence view a
                    // removed mark drops the topic from the list. Other views change nothing but
                    // redraw.
                    if (dataType == DATA_TYPE.NORMAL) {
                        LogUtils.d("normal -> essence");
                        topic.setType(finalAction);
                    } else if (dataType == DATA_TYPE.ESSENCE) {
                        LogUtils.d("essence -> normal");
                        topics.remove(topic);
                    } else {
                        LogUtils.d("god knows <- " + dataType.name());
                    }
                    topicAdapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showToast(activity, msgToast + "失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
            }
        });
    }

    /**
     * Switches the author between state 41 and state 1 through the same review endpoint as
     * toggleMute. A muted author (state 2) is moved straight to 41.
     */
    private void toggleBlacklist(Topic topic) {
        if (topic == null) {
            return;
        }
        final XUser member = topic.getCreate_user();
        if (member == null) {
            return;
        }
        String url = ApiRequestParams.apiUrl("/group/member/review");
        String msgToastOk;
        int action;
        int memberState = member.getMember_state();
        if (memberState == 41) {
            action = 1;
            msgToastOk = "管理员将此人从黑名单删除";
        } else {
            action = 41;
            msgToastOk = "管理员将此人加入黑名单";
        }
        RequestParams requestParams = ApiRequestParams.reviewStateParams(topic.getGroupid(), action, member.getUserid(), msgToastOk);
        final int finalAction = action;
        presenter.post(activity, url, requestParams, new EmptyCallback() {
            @Override
            public void onSuccess(int i, String s) {
                if (!JsonUtils.isSuccess(s)) {
                    ToastUtils.showToast(activity, "失败");
                } else {
                    member.setMember_state(finalAction);
                    ToastUtils.showToast(activity, "成功");
                }
            }

            @Override
            public void onFailure(int i, String s) {
                ToastUtils.showToast(activity, "失败");
            }
        });
    }

    /**
     * 切换某个帖子的置顶
     *
     * @param topic 要处理的帖子
     */
    private void toggleSticky(final Topic topic) {
        if (topic == null) {
            return;
        }
        String url;
        if (topic.getSticky() == 1) {
            url = "/group/topic/sticky/delete";
        } else {
            url = "/group/topic/sticky/create";
        }
        presenter.post(activity, ApiRequestParams.apiUrl(url), ApiRequestParams.gidTidParams(topic.getGroupid(), topic.getId()), new EmptyCallback() {

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                // 解析JSON
                if (activity == null) {
                    return;
                }
                JSONObject jsonObj = JsonUtils.parseObject(responseBody);
                if (jsonObj == null) {
                    return;
                }
                // The flag is still the pre-toggle value here, because it is only changed after an
                // OK reply below.
                boolean sticky = topic.getSticky() == 1;
                int newSticky = 1;
                String msgToast = "置顶";
                if (sticky) {
                    newSticky = 0;
                    msgToast = "取消" + msgToast;
                }
                boolean isSucc = "OK".equals(JsonUtils.getString(jsonObj, "message"));
                if (isSucc) {
                    ToastUtils.showToast(activity, msgToast + "成功");
                    topic.setSticky(newSticky);
                    // Splits topics into sticky and normal, moves the topic across, re-sorts the
                    // list that received it using Topic's natural order, and rebuilds topics with
                    // sticky first. For example, [S1, A, B] with B made sticky gives sticky [S1,
                    // B] sorted, then [A].
                    List<Topic> commonTopics = new ArrayList<>();
                    commonTopics.addAll(topics);
                    commonTopics.removeAll(stickyTopics);
                    topics.clear();
                    if (sticky) {
                        commonTopics.add(topic);
                        stickyTopics.remove(topic);
                        Collections.sort(commonTopics);
                    } else {
                        commonTopics.remove(topic);
                        stickyTopics.add(topic);
                        Collections.sort(stickyTopics);
                    }
                    topics.addAll(stickyTopics);
                    topics.addAll(commonTopics);
                    topicAdapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showToast(activity, msgToast + "失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {

            }
        });
    }

    /**
     * 请求网络，加载小组的详细信息
     */
    private void loadGroupInfo() {
        // Fetches the group and the viewer's membership for groupId. The first successful reply
        // builds currentGroup, and later ones update it in place.
        if (groupId < 0) {
            return;
        }
        presenter.get(activity, ApiRequestParams.apiUrl("/group"), ApiRequestParams.gidOnlyParams(groupId), new EmptyCallback() {

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                // 解析JSON
                if (activity == null) {
                    return;
                }
                JSONObject jsonObj = JsonUtils.parseObject(responseBody);
                if (jsonObj == null) {
                    return;
                }

                JSONObject jsonGroup = JsonUtils.getObject(jsonObj, "group");
                // With no handed-over group, the group is built from the reply and groupId is
                // taken from it.
                if (currentGroup == null) {
                    currentGroup = new Group(jsonGroup);
                    groupId = currentGroup.getId();
                } else {
                    currentGroup.updateFromJson(jsonGroup);
                }
                // Membership fields sit at the top level of the reply, not inside group. They are
                // copied into both the static fields and currentGroup.
                memberState = JsonUtils.getInt(jsonObj, "member_state");
                memberType = JsonUtils.getInt(jsonObj, "member_type");
                joinType = currentGroup.getJoin();
                privacy = currentGroup.getPrivacy();

                currentGroup.setMember_state(memberState);
                currentGroup.setMember_type(memberType);
                currentGroup.setCount_ban(JsonUtils.getInt(jsonObj, "count_ban"));
                currentGroup.setCount_administrator(JsonUtils.getInt(jsonObj, "count_administrator"));
                currentGroup.setCount_award_emblem(JsonUtils.getInt(jsonObj, "count_award_emblem"));
                currentGroup.setCount_applicant(JsonUtils.getInt(jsonObj, "count_applicant"));
                currentGroup.setCount_emblem(JsonUtils.getInt(jsonObj, "count_emblem"));

                // Topics load only after privacy and memberState are known, because loadTopics
                // skips private groups for non-members. The header then reflects the new state.
                loadTopics(-1);
                refreshHeader();

                listLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, String error_response) {
                listLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Joins or applies to this group. On an OK reply it updates membership and the header. action
     * 1 then opens the topic's detail for commenting and action 2 toggles its praise, both only
     * once memberState is 1. action 0 does neither.
     */
    private void joinGroupThenAct(final Topic topic, final int action) {
        presenter.post(activity, ApiRequestParams.apiUrl("/group/member/create"), ApiRequestParams.reasonParams(groupId, null), new EmptyCallback() {

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                // 解析JSON
                if (activity == null) {
                    return;
                }
                JSONObject jsonObj = JsonUtils.parseObject(responseBody);
                if (jsonObj == null) {
                    return;
                }

                if ("OK".equals(JsonUtils.getString(jsonObj, "message"))) {
                    // Apply-type groups end in state 0, so a comment or praise requested through
                    // this join is not carried out.
                    if (joinApplyType == joinType) {
                        memberState = 0;
                        ToastUtils.showToast(activity, "申请成功");
                    } else {
                        memberState = 1;
                        ToastUtils.showToast(activity, "加入成功");
                    }

                    currentGroup.setMember_state(memberState);
                    memberType = 1;
                    currentGroup.setMember_type(1);
                    refreshHeader();
                    // A private group that has just been joined re-enables pull refresh and loads
                    // its topics, which were blocked before.
                    if (privacy == 1 && memberState == 1) {
                        listView.setPullRefreshEnable(true);
                        loadTopics(-1);
                    }
                } else {
                    ToastUtils.showToast(activity, "操作失败");
                }
                // This runs even on a non-OK reply. memberState then keeps its old value, so the
                // follow-up happens only if the viewer was already a member.
                if (action == 1) {
                    if (memberState == 1) {
                        TopicDetailActivity.groupTitle = GroupActivity.currentGroup.getName();
                        TopicDetailActivity.currentTopic = topic;
                        startActivity(new Intent(activity,
                                TopicDetailActivity.class).putExtra("DIRECT_COMMENT", true));
                    }
                } else if (action == 2) {
                    if (memberState == 1) {
                        if (topic.getPraise_state() != 1) {
                            praiseTopic(topic);
                        } else {
                            cancelPraise(topic);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String error_response) {
            }
        });
    }

    /**
     * Dispatches on the result code, not the request code. RESULT_OK handles a cover photo, and
     * the custom codes reload topics, switch the view or close this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case -1:
                String picPath;
                // The gallery request (0x1BBD) returns the path in an extra. Any other OK result
                // reads cameraImagePath, where the camera intent (0x11) wrote the photo. If the
                // bitmap cannot be decoded, nothing is uploaded.
                if (requestCode == 0x1BBD) {
                    picPath = data.getStringExtra("RESULT_SINGLE_PICTURE");
                } else {
                    picPath = cameraImagePath;
                }
                Bitmap bitmap = ToastUtils.decodeBitmap(picPath);
                if (bitmap != null) {
                    picPath = ToastUtils.compressBitmap(activity, bitmap, picPath, 87);
                    uploadImage(picPath);
                }
                break;
            // A cancelled result only redraws the list, so changes made elsewhere to Topic objects
            // handed over by reference show up.
            case 0:
                topicAdapter.notifyDataSetChanged();
                break;
            // Switches to the view mode returned in RESULT_TYPE and reloads. onlyMine keeps its
            // old value when the extra is absent.
            case 0x5924:
                if (data != null) {
                    Serializable entry = data.getSerializableExtra("RESULT_TYPE");
                    if (entry != null) {
                        dataType = (DATA_TYPE) entry;
                        onlyMine = data.getBooleanExtra("RESULT_ONLY_MYSELF", onlyMine);
                        loadTopics(-1);
                    }
                }
                break;
            // Closes this screen too, passing result 0x4B2 to its own caller.
            case 0x1422:
                setResult(0x4B2);
                finish();
                break;
            // Resets to the unfiltered view and reloads from the start.
            case 0x206:
                dataType = DATA_TYPE.NORMAL;
                filterActive = false;
                loadTopics(-1);
                break;
            case 0x143E:
                loadTopics(-1);
                break;
            default:
        }
    }

    /**
     * Handles header, join and cover-picker clicks. IDs not listed go to the base class.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_join:
                // Apply-type groups open the application screen with the group handed over
                // statically. Other groups are joined directly with no follow-up action.
                if (joinApplyType == joinType) {
                    GroupWantedActivity.currentGroup = currentGroup;
                    intent = new Intent(activity, GroupWantedActivity.class);
                    startActivity(intent);
                } else {
                    joinGroupThenAct(null, 0);
                }
                break;
            case R.id.ll_send_post:
                if (memberState == 1) {
                    intent = new Intent(activity, SendTopicActivity.class);
                    intent.putExtra("GROUP_ID", groupId);
                    startActivityForResult(intent, topicRequestCode);
                } else {
                    ToastUtils.showToast(activity, "小组成员才能发帖！");
                }
                break;
            // tv_group_name and tv_group_members are listed here, but only the avatar and cover
            // get this listener in initListHeader.
            case R.id.siv_group_head:
            case R.id.tv_group_name:
            case R.id.tv_group_members:
                GroupSettingActivity.group = currentGroup;
                intent = new Intent(activity, GroupSettingActivity.class);
                startActivityForResult(intent, topicRequestCode);
                break;
            case R.id.v_pick_img_pop_blank:
            case R.id.tv_cancel:
                if (pickImagePopup.isShowing()) {
                    pickImagePopup.dismiss();
                }
                break;
            case R.id.tv_takeImage:
                // Without camera permission the request goes through requestPermissionsThenCamera,
                // and the camera starts from onRequestPermissionsResult. The picker popup is
                // dismissed either way.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionsThenCamera(cameraPermissions);
                } else {
                    startActivityForResult(ToastUtils.getCameraIntent(cameraImagePath), 0x11);
                }
                if (pickImagePopup.isShowing()) {
                    pickImagePopup.dismiss();
                }
                break;
            case R.id.tv_pickImage:
                intent = new Intent(activity, PickMultiPictureActivity.class);
                startActivityForResult(intent, 0x1BBD);
                if (pickImagePopup.isShowing()) {
                    pickImagePopup.dismiss();
                }
                break;
            case R.id.iv_group_cover:
                // Only member types 55 and 52 can open the cover picker.
                if (55 == memberType || 52 == memberType) {
                    if (pickImagePopup != null && !pickImagePopup.isShowing()) {
                        pickImagePopup.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
                    }
                }
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Redraws the header whenever the screen comes back, for changes made to currentGroup by
     * screens that share it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshHeader();
    }

    /**
     * Resets the list's loading state, then reloads the current view from the start.
     */
    @Override
    public void onRefresh() {
        XListUtils.onReload(listView);
        loadTopics(-1);
    }

    /**
     * Pages by the id of the last topic in the list. On an empty list it only stops the spinner,
     * because there is no id to page from.
     */
    @Override
    public void onLoadMore() {

        if (topics.size() <= 0) {
            XListUtils.stopXListView(listView);
            return;
        }
        int idx = topics.get(topics.size() - 1).getId();
        loadTopics(idx);
    }

    /**
     * Handles the praise, comment and more buttons of a list row. The row position is stored on
     * popupMore first, because onPopClick and the delete dialog read the topic back from it later.
     */
    @Override
    public void onItemMore(View view, final int position) {

        popupMore.setIntegerTag(position);
        final Topic theTopic = topicAdapter.getItem(position);
        switch (view.getId()) {
            case R.id.item_ll_praise_lay:

                if (theTopic == null) {
                    break;
                }

                // Non-members (negative state) are offered to join first. An applicant (state 0)
                // gets no response.
                if (memberState < 0) {
                    DialogUtils.createConfirmDialog(activity, "提示", "需加入" + currentGroup.getName() + "，才能点赞，是否加入？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            joinGroupThenAct(theTopic, 2);
                        }
                    }).show();
                } else if (1 == memberState) {
                    if (theTopic.getPraise_state() != 1) {
                        praiseTopic(theTopic);
                    } else {
                        cancelPraise(theTopic);
                    }
                }
                break;
            case R.id.item_ll_comment_lay:
                if (memberState < 0) {
                    DialogUtils.createConfirmDialog(activity, "提示", "需加入" + currentGroup.getName() + "，才能评论，是否加入？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            joinGroupThenAct(theTopic, 1);
                        }
                    }).show();
                } else if (1 == memberState) {
                    TopicDetailActivity.groupTitle = currentGroup.getName();
                    TopicDetailActivity.currentTopic = theTopic;
                    startActivityForResult(new Intent(activity,
                            TopicDetailActivity.class).putExtra("DIRECT_COMMENT", true), topicRequestCode);
                }
                break;
            case R.id.item_ll_more_lay:
                if (theTopic == null) {
                    return;
                }
                XUser owner = theTopic.getCreate_user();
                if (owner == null) {
                    return;
                }
                // Menu contents depend on the viewer's memberType and on whether the topic is
                // their own. The labels of the shared items are then set from the topic and author
                // state.
                popupMore.clearMenu();
                boolean isMine = currentUser.getUserid().equals(owner.getUserid());
                // Negative member types can only report.
                if (memberType < 0) {
                    popupMore.addItems(reportItem);
                } else if (55 == memberType || 52 == memberType) {
                    popupMore.addItems(filterOnlyAuthorItem, stickyItem, essenceItem);
                    if (isMine) {
                        popupMore.addItems(deleteItem, reportItem);
                    } else {
                        popupMore.addItems(muteItem, blacklistItem, deleteItem, reportItem);
                        // States 2 and 41 each switch their own item's label and reset the other
                        // item's label.
                        if (owner.getMember_state() == 2) {
                            muteItem.setText("取消对此发帖人禁言");
                            blacklistItem.setText("将此发帖人加入黑名单");
                        } else if (owner.getMember_state() == 41) {
                            blacklistItem.setText("将此发贴人从黑名单删除");
                            muteItem.setText("将此发贴人禁言");
                        } else {
                            muteItem.setText("将此发贴人禁言");
                            blacklistItem.setText("将此发帖人加入黑名单");
                        }
                    }
                } else {
                    if (isMine) {
                        popupMore.addItems(filterOnlyAuthorItem, deleteItem);
                    } else {
                        popupMore.addItems(filterOnlyAuthorItem, reportItem);
                    }
                }
                // Essence and sticky labels show the opposite of the topic's current state, so
                // onPopClick knows which way to toggle.
                if (theTopic.getType() == 100) {
                    essenceItem.setText("取消精华");
                } else {
                    essenceItem.setText("精华");
                }
                if (theTopic.getSticky() == 1) {
                    stickyItem.setText("取消置顶");
                } else {
                    stickyItem.setText("置顶");
                }
                // In the author filter for someone else, the entry becomes show-all. In the normal
                // view it names whose topics to filter. In the essence and comment views the label
                // from the last opening stays.
                if (dataType == DATA_TYPE.ONLY && !onlyMine) {
                    filterOnlyAuthorItem.setText("查看全部");
                } else if (dataType == DATA_TYPE.NORMAL) {
                    if (isMine) {
                        filterOnlyAuthorItem.setText("只看自己的帖");
                    } else {
                        filterOnlyAuthorItem.setText("只看此人的帖");
                    }
                }
                popupMore.show(listView);
                break;
        }
    }

    /**
     * Runs the menu entry picked for the topic at the stored position. The label text selects the
     * action.
     */
    @Override
    public void onPopClick(int type, PopupMore.PopMenu item) {
        if (item == null) {
            return;
        }
        Topic theTopic;

        theTopic = topicAdapter.getItem(popupMore.getIntegerTag());

        String str = item.getText();
        switch (str) {
            case "举报":
                if (theTopic != null) {
                    startActivity(new Intent(activity, CreateIssueActivity.class)
                            .putExtra("SOURCE_ID_WITH_TYPE", "" + theTopic.getId())
                            .putExtra("SOURCE_TYPE", 6));
                }
                break;
            case "取消置顶":
            case "置顶":
                toggleSticky(theTopic);
                break;
            case "查看全部":
            case "只看此人的帖":
            case "只看自己的帖":
                onlyMine = false;
                // Switches between the normal view and the author filter. From the essence or
                // comment view it goes to the filter. onlyMine is cleared, so the filter uses the
                // stored topic's author, which for own topics is the viewer anyway.
                dataType = dataType == DATA_TYPE.ONLY ? DATA_TYPE.NORMAL : DATA_TYPE.ONLY;
                filterActive = false;
                loadTopics(-1);
                break;
            case "将此发贴人禁言":
            case "取消对此发帖人禁言":
                toggleMute(theTopic);
                break;
            case "将此发帖人加入黑名单":
            case "将此发贴人从黑名单删除":
                toggleBlacklist(theTopic);
                break;
            case "精华":
            case "取消精华":
                toggleEssence(theTopic);
                break;
            case "删除":
                // The dialog is created once and reused. Its listener reads the stored position
                // when the user confirms, so it deletes the topic from the latest menu opening.
                if (deleteDialog == null) {
                    deleteDialog = DialogUtils.createConfirmDialog(activity, "删除", "确定删除吗？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Topic topic = topicAdapter.getItem(popupMore.getIntegerTag());
                            deleteTopic(topic);
                        }
                    });
                }
                if (!deleteDialog.isShowing()) {
                    deleteDialog.show();
                }
                break;
        }
    }

    /**
     * 标题栏右侧按钮的点击处理
     */
    @Override
    public void onDuTitleClicked(View v) {
        // The rightmost title item opens group settings and the next one opens in-group search.
        // Both get the group handed over statically, and other IDs launch nothing.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.actionbar_fl_rightest:
                GroupSettingActivity.group = currentGroup;
                intent = new Intent(activity, GroupSettingActivity.class);
                break;
            case R.id.actionbar_fl_righter:
                intent = new Intent(activity, SearchGroupActivity.class);
                SearchGroupActivity.currentGroup = currentGroup;
                intent.putExtra("BE_SEARCHED_GID", groupId);
                intent.putExtra("where", "GroupActivity");
                break;
        }
        if (intent != null) {
            startActivityForResult(intent, topicRequestCode);
        }
    }

    /**
     * True only when every result is granted. An empty result array, as returned for an
     * interrupted request, counts as not granted.
     */
    private boolean allPermissionsGranted(int[] results) {
        if (results.length == 0) return false;
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Request code 0 is the camera request made in requestPermissionsThenCamera. On a denial the
     * dialog offers the app settings (option 1) or dismisses the picker (option 0), and no camera
     * is started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 0:
                if (!allPermissionsGranted(grantResults)) {
                    ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                    ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                        @Override
                        public void call(int option) {
                            switch (option) {
                                case 1:
                                    openAppSettings();
                                    break;
                                case 0:
                                    if (pickImagePopup.isShowing()) {
                                        pickImagePopup.dismiss();
                                    }
                                default:
                                    break;
                            }
                        }
                    });
                    return;
                }
                startActivityForResult(ToastUtils.getCameraIntent(cameraImagePath), 0x11);
                break;
        }
    }

    /**
     * Opens the system details page for this app by its package name, so the user can grant the
     * camera there.
     */
    @Override
    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    protected String[] cameraPermissions = {Manifest.permission.CAMERA};

    /**
     * Requests only the permissions filterUngrantedPermissions returns, under request code 0. If
     * none remain, it starts the camera at once.
     */
    private void requestPermissionsThenCamera(String... permissions) {
        List<String> ungranted = filterUngrantedPermissions(permissions);
        if (null != ungranted && ungranted.size() > 0) {
            ActivityCompat.requestPermissions(this, ungranted.toArray(new String[ungranted.size()]), 0);
        } else {
            startActivityForResult(ToastUtils.getCameraIntent(cameraImagePath), 0x11);
        }
    }

    private List<String> filterUngrantedPermissions(String[] permissions) {
        List<String> ungranted = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is also requested again when the system says a rationale should be
            // shown, even if it is granted.
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ungranted.add(permission);
            }
        }
        return ungranted;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish clears the shared group. A destroy for a configuration change keeps
        // it, so the recreated page shows it again.
        if (isFinishing()) currentGroup = null;
    }

    /**
     * Shows a loading dialog, uploads the file and passes the returned image URL to updateCover. A
     * reply that cannot be parsed returns before hideLoading, leaving the dialog showing.
     */
    private void uploadImage(final String filePath) {
        ToastUtils.showLoading(activity, "图片上传中……");
        RequestParams requestParams = ApiRequestParams.uploadFilePathParams(filePath);
        LogUtils.d(requestParams.toString());
        presenter.post(activity, ApiRequestParams.apiUrl("/user/image/upload"), requestParams, new EmptyCallback() {
            @Override
            public void onSuccess(int i, String s) {
                if (activity == null) {
                    return;
                }
                JSONObject jObj = JsonUtils.parseObject(s);
                if (jObj == null) {
                    return;
                }
                // When the upload response has no image key, no cover update is sent.
                // Loading is hidden only after a parsable response or a failure.
                uploadedImageUrl = JsonUtils.getString(jObj, "image");
                if (TextUtils.isEmpty(uploadedImageUrl)) {
                    ToastUtils.showToast(activity, "图片上传失败！请稍后再试");
                    ToastUtils.hideLoading(activity);
                    return;
                }
                updateCover(uploadedImageUrl);
                ToastUtils.hideLoading(activity);
            }

            @Override
            public void onFailure(int i, String s) {
                ToastUtils.showToast(activity, "图片上传失败！请稍后再试");
                ToastUtils.hideLoading(activity);
            }
        });
    }

    /**
     * Posts a group update that changes only the cover. The current description, avatar and tags
     * are sent back unchanged with the new URL, and currentGroup takes the new cover only after an
     * OK reply.
     */
    private void updateCover(final String url) {
        RequestParams requestParams = ApiRequestParams.groupUpdateParams(groupId, currentGroup.getDesc(), currentGroup.getAvatar(), url, currentGroup.getTags());
        presenter.post(activity, ApiRequestParams.apiUrl("/group/update"), requestParams, new EmptyCallback() {
            @Override
            public void onSuccess(int i, String s) {
                if (activity == null) {
                    return;
                }
                JSONObject jObj = JsonUtils.parseObject(s);
                if (jObj == null) {
                    return;
                }
                String message = JsonUtils.getString(jObj, "message");
                if ("OK".equals(message)) {
                    ToastUtils.showToast(activity, "修改封面成功！");
                    currentGroup.setCover(url);
                    refreshHeader();
                } else {
                    ToastUtils.showToast(activity, "修改封面失败！");
                }
            }

            @Override
            public void onFailure(int i, String s) {
                ToastUtils.showToast(activity, "修改背景失败！请稍后再试");
            }
        });
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    /**
     * View modes for the topic list, each with its own endpoint in loadTopics: all topics, essence
     * topics, one author's topics, and the /user/comment/topics list.
     */
    public enum DATA_TYPE {
        NORMAL, ESSENCE, ONLY, COMMENT
    }
}
