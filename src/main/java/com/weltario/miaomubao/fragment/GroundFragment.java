/*
 * Shows the community screen: a tabbed list whose four tabs switch one XListView between a topic
 * adapter, a group adapter (used for both recommended and ranked groups) and a joined-group
 * adapter. The selected tab is stored as a TYPE on the group adapter, and loadList reads it to
 * choose the endpoint, the paging scheme and which backing list to clear. Responses are sorted
 * into the lists by their JSON key, and all three adapters are refreshed. Pull-to-refresh, tab
 * switches and certain activity results restart from the first page and reload the banner header,
 * which only the hot-topic tab shows. Topic rows route praise, comment and report actions back
 * here, and a group join is requested first when the user is not a member.
 */
package com.weltario.miaomubao.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.DialogUtils;
import com.weltario.components.DuMenuTab;
import com.weltario.components.DuPointer;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.CreateGroupActivity;
import com.weltario.miaomubao.activity.CreateIssueActivity;
import com.weltario.miaomubao.activity.MyGroupNoticeActivity;
import com.weltario.miaomubao.activity.SearchGroupActivity;
import com.weltario.miaomubao.activity.TopicDetailActivity;
import com.weltario.miaomubao.adapter.GroupAdapter;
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
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroundFragment extends BaseFragment implements XListView.IXListViewListener, GroupItemListener,
    CountListener, OnItemMoreListener, MorePopTools.OnPopClick, TitleClickListener {

  /**
   * TYPE constants are looked up by tab position through values(), so their order must match
   * menuTitles: index 0 hot topics, 1 recommended, 2 ranking, 3 mine.
   */
  public enum TYPE {
    /** 热门社区帖子 */
    TYPE_HOT_TOPIC,
    /** 推荐 */
    TYPE_RECOMMEND_GROUP,
    /** 排行 */
    TYPE_SORT,
    /** 我的 */
    TYPE_MY_GROUP
  }

  private DuMenuTab menuTab;
  private DuTitleNormal titleBar;

  private XListView listView;
  private GroupAdapter groupAdapter;
  private JoinedGroupAdapter joinedGroupAdapter;
  private TopicAdapter topicAdapter;
  private MorePopTools morePopTools;
  /**
   * Adapter position of the topic whose more button opened the popup; onPopClick reads it later to
   * find the topic to report.
   */
  private int morePosition;
  /**
   * Next page to request on the ranking and my-group tabs; loadList posts it and then increments
   * it, and every fresh load resets it to 1 first.
   */
  private int pageIndex = 1;
  private List<Group> groups = new ArrayList<>();
  private List<JoinedGroup> joinedGroups = new ArrayList<>();
  private List<Topic> topics = new ArrayList<>();
  /**
   * Tab labels in the same order as TYPE; the last index is treated as the my-group tab, and
   * indexes strictly between the first and the last are treated as group tabs.
   */
  private static final String[] menuTitles = {"热帖", "推荐", "排行", "我的"};

  private List<Banner2> banners = new ArrayList<>();
  private LinearLayout bannerLayout;
  private View.OnClickListener bannerClickListener;
  /**
   * Captured in initBasic; refreshBannerView skips laying out images while it is still null.
   */
  private Resources resources;

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_ground;
  }

  @Override
  protected boolean isImmersionBarEnabled() {
    return true;
  }

  /**
   * Sends the unpraise request only for a topic that carries group info; other topics are ignored.
   * On an OK message the praise count drops by one and the state becomes 0. Otherwise the state is
   * set back to 1. The topic list is redrawn either way.
   */
  private void cancelPraise(final Topic item) {
    if (item.getGroupInner() != null) {
      int gid = item.getGroupInner().getId();
      presenter.put(
          activity,
          ApiRequestParams.apiUrl("/group/praise/delete"),
          ApiRequestParams.gidTidPairParams(gid, item.getId()),
          new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String body) {
              JSONObject object = JsonUtils.parseObject(body);
              // The response is dropped once the fragment has no activity, so no toast or list
              // update runs after it is detached.
              if (activity == null) return;
              if (object == null) return;
              String message = JsonUtils.getString(object, "message");
              int state;
              if ("OK".equals(message)) {
                ToastUtils.showToast(activity, "取消点赞成功");
                item.setCount_praise(item.getCount_praise() - 1);
                state = 0;
              } else {
                ToastUtils.showToast(activity, "取消点赞失败");
                state = 1;
              }
              item.setPraise_state(state);
              topicAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String body) {}
          });
    }
  }

  /**
   * Mirror of cancelPraise: an OK message increments the count and sets state 1, and any other
   * message sets state 0.
   */
  private void praise(final Topic item) {
    if (item.getGroupInner() != null) {
      int gid = item.getGroupInner().getId();
      presenter.put(
          activity,
          ApiRequestParams.apiUrl("/group/praise/create"),
          ApiRequestParams.gidTidPairParams(gid, item.getId()),
          new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String body) {
              JSONObject object = JsonUtils.parseObject(body);
              if (activity == null) return;
              if (object == null) return;
              String message = JsonUtils.getString(object, "message");
              int state;
              if ("OK".equals(message)) {
                ToastUtils.showToast(activity, "点赞成功");
                item.setCount_praise(item.getCount_praise() + 1);
                state = 1;
              } else {
                ToastUtils.showToast(activity, "点赞失败");
                state = 0;
              }
              item.setPraise_state(state);
              topicAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String body) {}
          });
    }
  }

  /**
   * Updates the follow state on every loaded topic whose creator has the same user id, so several
   * posts by one author all change together.
   */
  @Override
  public void onFollowStateChanged(XUser user, int state) {
    for (int i = 0; i < topics.size(); i++) {
      if (user.getUserid().equals(topics.get(i).getCreate_user().getUserid())) {
        topics.get(i).getCreate_user().setFollow_state(state);
      }
    }
    topicAdapter.notifyDataSetChanged();
  }

  @Override
  protected void initBasic(Bundle savedInstanceState) {
    (titleBar =
        DuTitleNormal.createWithView(
                getActivity(), getRootView(), this))
            .applyDefaultBackground()
            .setBackEnabled(false);
    menuTab = (DuMenuTab) findViewById(R.id.dmt_menus);
    listView = (XListView) findViewById(R.id.xlv_community_list);
    joinedGroupAdapter = new JoinedGroupAdapter(activity, joinedGroups);
    groupAdapter = new GroupAdapter(activity, groups);
    groupAdapter.setBaseFragment(this);
    topicAdapter = new TopicAdapter(activity, topics);
    topicAdapter.setShowBadges(false);
    topicAdapter.setOnlyReport(true);
    topicAdapter.setShowEmblems(false);

    resources = getResources();
    // Registers for unread-count updates. The listener is removed again in onDestroy, and
    // onUpdated refreshes the title bar badge.
    UserCountManager.getInstance().init(activity).addListener(this);
    // The popup offers the report option; its clicks come back through onPopClick.
    morePopTools =
        new MorePopTools(
            activity, R.layout.pop_more_view, MorePopTools.DEFAULT_CHILD, MorePopTools.V0_REPORT);
    morePopTools.setOnPopClickListener(this);

    // The banner header is added once as a list header and stays attached for every adapter;
    // refreshBannerView only hides or shows its inner layout.
    View headerView = getLayoutInflater().inflate(R.layout.header_ground_hot_only, null);
    bannerLayout = (LinearLayout) headerView.findViewById(R.id.ll_header_layout);
    bannerClickListener = new Index2Adapter.IndexClick();
    listView.addHeaderView(headerView);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    //设置状态栏高度
    ImmersionBar.setTitleBar(getActivity(), toolbar);
  }

  @Override
  protected void initData() {
    setupTitleBar();
  }

  /**
   * The left icon, the rightest text and the title area lead to group notices, group creation and
   * search respectively. The title bar was created with this fragment as its click listener, and
   * onDuTitleClicked dispatches all three by view id.
   */
  private void setupTitleBar() {
    titleBar.setLeftIcon(R.drawable.group_historical);
    titleBar.setRightestText("创建小组");
    titleBar.getRighterContainer().setVisibility(View.GONE);

    titleBar.getTitleView().setHint("搜索小组");
    titleBar.getTitleView().setOnClickListener(titleBar);
  }

  @Override
  protected void initListener() {
    topicAdapter.setActionListener(this);
    topicAdapter.setCareListener(this);
    XListUtils.defaultSet(listView, this);
    // Tab 0 is selected initially. Each selection swaps the adapter, stores the matching TYPE,
    // resets paging and reloads both the list and the banners.
    menuTab.setTitlesWithListener(
        0,
        new DuMenuTab.OnTabSelectedListener() {
          @Override
          public void onTabSelected(int position, DuMenuTab.TabStyle tabStyle) {
            // With four titles, position 3 shows joined groups, positions 1 and 2 share the group
            // adapter, and position 0 shows topics.
            if (position == menuTitles.length - 1)
              listView.setAdapter(joinedGroupAdapter); // 我的
            else if ((position > 0) && (position < menuTitles.length - 1))
              listView.setAdapter(groupAdapter); // 推荐与排行
            else listView.setAdapter(topicAdapter);
            // The ground type lives on groupAdapter even when another adapter is shown, because
            // loadList, loadBanners and refreshBannerView all read it from there.
            groupAdapter.setGroundType(TYPE.values()[position]);
            pageIndex = 1;
            loadList(-1, -1, -1);
            loadBanners();
          }
        },
        menuTitles);
  }

  /**
   * Handles taps inside a topic row. Comment and praise are gated on membership: a member_state
   * below zero brings up a confirm dialog, and confirming calls joinGroup with 1 for comment or 2
   * for praise, so the action continues after the join.
   */
  @Override
  public void onItemMore(View view, int position) {
    final Topic topic = topicAdapter.getItem(position);
    switch (view.getId()) {
      case R.id.item_ll_more_lay:
        morePosition = position;
        if (morePopTools != null) morePopTools.showDefault(listView);
        break;
      case R.id.item_ll_comment_lay:
        if (topic != null && topic.getGroupInner() != null && topic.getGroupInner().getMember_state() < 0) {
          DialogInterface.OnClickListener listener =
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  joinGroup(topic, 1);
                }
              };
          DialogUtils.createConfirmDialog(
                  getActivity(),
                  "提示",
                  "需加入" + topic.getGroupInner().getName() + "，才能评论，是否加入？",
                  listener)
              .show();
        } else {
          // The topic is handed over through a static field rather than the intent; the extras ask
          // the detail screen to open straight into commenting.
          TopicDetailActivity.currentTopic = topic;
          startActivity(
              new Intent(activity, TopicDetailActivity.class)
                  .putExtra("DIRECT_COMMENT", true)
                  .putExtra("INTENT_BOOL_ONLY_REPORT", true));
        }
        break;
      case R.id.item_ll_praise_lay:
        if (topic != null) {
          if (topic.getGroupInner() != null && topic.getGroupInner().getMember_state() < 0) {
            DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    joinGroup(topic, 2);
                  }
                };
            DialogUtils.createConfirmDialog(
                    activity,
                    "提示",
                    "需加入" + topic.getGroupInner().getName() + "，才能点赞，是否加入？",
                    listener)
                .show();
          } else {
            // Praise state 1 means already praised, so a second tap withdraws it; any other value
            // sends a new praise.
            if (topic.getPraise_state() != 1) praise(topic);
            else cancelPraise(topic);
          }
        }
        break;
    }
  }

  /**
   * Builds cursors from the last loaded items: the last group's id and seq and the last topic's
   * seq, each left at -1 when its list is empty. loadList uses the cursor that fits the active
   * tab, and the paged tabs ignore the cursors and use pageIndex instead.
   */
  @Override
  public void onLoadMore() {
    int groupId = -1, groupSeq = -1, topicSeq = -1;
    if (groups.size() > 0) {
      Group group = groups.get(groups.size() - 1);
      if (group != null) {
        groupId = group.getId();
        groupSeq = group.getSeq();
      }
    }
    if (topics.size() > 0) topicSeq = topics.get(topics.size() - 1).getSeq();
    loadList(groupId, groupSeq, topicSeq);
  }

  /**
   * Picks the endpoint and parameters from the current ground type. A cursor or page at or below
   * the start clears the matching list first, so -1 arguments mean reload and positive ones mean
   * append. Example: on the ranking tab with pageIndex 1, the groups are cleared, page 1 is
   * requested and pageIndex becomes 2, so the next load-more asks for page 2.
   */
  private void loadList(int groupId, int groupSeq, int topicSeq) {
    String url = null;
    HttpRequest.RequestParams params = null;
    switch (groupAdapter.getGroundType()) {
      case TYPE_RECOMMEND_GROUP:
        if (groupSeq <= 0) {
          groups.clear();
          groupAdapter.notifyDataSetChanged();
        }
        url = ApiRequestParams.apiUrl("/group/recommends");
        params = ApiRequestParams.seqParams(groupSeq);
        break;
      case TYPE_HOT_TOPIC:
        if (topicSeq <= 0) {
          topics.clear();
          topicAdapter.notifyDataSetChanged();
        }
        url = ApiRequestParams.apiUrl("/topic/recommends");
        params = ApiRequestParams.seqParams(topicSeq);
        break;
      case TYPE_SORT:
        if (pageIndex <= 1) {
          groups.clear();
          groupAdapter.notifyDataSetChanged();
        }
        url = ApiRequestParams.apiUrl("/sort/member/groups");
        params = ApiRequestParams.pageParams(pageIndex++);
        break;
      case TYPE_MY_GROUP:
        if (pageIndex <= 1) {
          joinedGroups.clear();
          joinedGroupAdapter.notifyDataSetChanged();
        }
        url = ApiRequestParams.apiUrl("/user/groups");
        params = ApiRequestParams.pageParams(pageIndex++);
        break;
    }
    // Both stay null only when no case matched, and then no request is sent.
    if ((url == null) && (params == null)) {
      LogUtils.warn("----- http request url and params is null");
      return;
    }
    presenter.post(
        activity,
        url,
        params,
        new CollectingCallback() {
          @Override
          public void onSuccess(int statusCode, String body) {
            removeFrom(groups, topics, joinedGroups);
            if (activity == null) return;
            JSONObject object = JsonUtils.parseObject(body);
            if (object == null) return;
            JSONArray array = null;
            int type = 0;
            // The array key decides the kind of content, whichever tab asked: the two group keys
            // map to type 1, topics to type 2 and joined groups to type 3. Any other payload
            // leaves the array null, and it is handled as empty.
            if (JsonUtils.hasKey(object, "bbs_recommends")) {
              array = JsonUtils.getArray(object, "bbs_recommends");
              type = 1;
            } else if (JsonUtils.hasKey(object, "groups")) {
              array = JsonUtils.getArray(object, "groups");
              type = 1;
            } else if (JsonUtils.hasKey(object, "topic_recommends")) {
              array = JsonUtils.getArray(object, "topic_recommends");
              type = 2;
            } else if (JsonUtils.hasKey(object, "join_groups")) {
              array = JsonUtils.getArray(object, "join_groups");
              type = 3;
            }
            if (!JsonUtils.isEmpty(array)) {
              JSONObject item;
              for (int i = 0; i < array.length(); i++) {
                item = JsonUtils.getObject(array, i);
                if (type == 1) groups.add(Group.parseFromJson(item));
                else if (type == 2) topics.add(Topic.parseFromJson(item));
                else if (type == 3) joinedGroups.add(new JoinedGroup(item));
              }
              // The number of items received is passed on for the list's load-finished handling;
              // an empty or missing array reports 0.
              XListUtils.onLoadFinished(listView, array.length());
            } else {
              XListUtils.onLoadFinished(listView, 0);
            }
            // All three adapters are notified because the response type is not tied to the adapter
            // currently shown.
            groupAdapter.notifyDataSetChanged();
            topicAdapter.notifyDataSetChanged();
            joinedGroupAdapter.notifyDataSetChanged();
          }

          @Override
          public void onFailure(int statusCode, String body) {
            XListUtils.onLoadFailed(listView);
          }

          // Parses the same keys as onSuccess but also passes each parsed item to add before
          // appending it. Unlike onSuccess, it makes no activity or null-object check first.
          @Override
          public void onMessage(String body) {
            JSONObject object = JsonUtils.parseObject(body);
            JSONArray array = null;
            int type = 0;
            if (JsonUtils.hasKey(object, "bbs_recommends")) {
              array = JsonUtils.getArray(object, "bbs_recommends");
              type = 1;
            } else if (JsonUtils.hasKey(object, "groups")) {
              array = JsonUtils.getArray(object, "groups");
              type = 1;
            } else if (JsonUtils.hasKey(object, "topic_recommends")) {
              array = JsonUtils.getArray(object, "topic_recommends");
              type = 2;
            } else if (JsonUtils.hasKey(object, "join_groups")) {
              array = JsonUtils.getArray(object, "join_groups");
              type = 3;
            }
            if (!JsonUtils.isEmpty(array)) {
              JSONObject item;
              for (int i = 0; i < array.length(); i++) {
                item = JsonUtils.getObject(array, i);
                if (type == 1) {
                  Group group = Group.parseFromJson(item);
                  add(group);
                  groups.add(group);
                } else if (type == 2) {
                  Topic topic = Topic.parseFromJson(item);
                  add(topic);
                  topics.add(topic);
                } else if (type == 3) {
                  JoinedGroup group = new JoinedGroup(item);
                  add(group);
                  joinedGroups.add(group);
                }
              }
              XListUtils.onLoadFinished(listView, array.length());
            } else {
              XListUtils.onLoadFinished(listView, 0);
            }
            groupAdapter.notifyDataSetChanged();
            topicAdapter.notifyDataSetChanged();
            joinedGroupAdapter.notifyDataSetChanged();
          }
        });
  }

  /**
   * Only the hot-topic tab fetches banners; the list is cleared before the request and refilled
   * from the response's banners array. Other tabs just call refreshBannerView, which hides the
   * header for them.
   */
  private void loadBanners() {
    if (groupAdapter.getGroundType() == TYPE.TYPE_HOT_TOPIC) {
      banners.clear();
      presenter.post(
          activity,
          ApiRequestParams.apiUrl("/banners/home"),
          ApiRequestParams.tagParams("topic_recommend"),
          new CollectingCallback<Banner2>() {
            @Override
            public void onSuccess(int statusCode, String body) {
              removeFrom(banners);
              JSONArray array = JsonUtils.getArray(JsonUtils.parseObject(body), "banners");
              JSONObject item;
              for (int i = 0, size = JsonUtils.length(array); i < size; i++) {
                item = JsonUtils.getObject(array, i);
                banners.add(new Banner2(item));
              }
              refreshBannerView();
            }

            @Override
            public void onFailure(int statusCode, String body) {
              LogUtils.log(body);
            }

            @Override
            public void onMessage(String body) {
              JSONArray array = JsonUtils.getArray(JsonUtils.parseObject(body), "banners");
              JSONObject item;
              for (int i = 0, size = JsonUtils.length(array); i < size; i++) {
                item = JsonUtils.getObject(array, i);
                Banner2 banner = new Banner2(item);
                banners.add(banner);
                add(banner);
              }
              refreshBannerView();
            }
          });
    } else {
      refreshBannerView();
    }
  }

  /**
   * Hides the header when there are no banners or the tab is not hot topics. Otherwise it rebuilds
   * the header with one rounded image per key entry of every banner, each tagged with its entry so
   * the shared click listener can tell which one was tapped.
   */
  private void refreshBannerView() {
    int size = banners.size();
    if (size == 0 || groupAdapter.getGroundType() != TYPE.TYPE_HOT_TOPIC)
      bannerLayout.setVisibility(View.GONE);
    else if (resources != null) {
      bannerLayout.setVisibility(View.VISIBLE);
      bannerLayout.removeAllViews();
      // Each image is 320/750 of the screen width, half as tall, with a margin of an eighth of the
      // height. Example: at 1080 pixels wide, width is 345600/750 = 460 after integer division,
      // height is 230 and space is 28.
      int width = 320 * resources.getDisplayMetrics().widthPixels / 750;
      int height = width / 2, space = height / 8;
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
      params.setMargins(space, space, space, space);

      for (int i = 0; i < size; i++) {
        Banner2 banner = banners.get(i);
        List<Banner2.KeyEntity> key = banner.getKey();
        if (key != null && key.size() > 0) {
          int len = key.size();
          for (int j = 0; j < len; j++) {
            RoundedImageView item =
                (RoundedImageView)
                    getLayoutInflater().inflate(R.layout.header_ground_hot_only_item, null);
            Banner2.KeyEntity one = key.get(j);
            item.setTag(one);
            item.setOnClickListener(bannerClickListener);
            // The outer edges of a banner's row get the full space and inner gaps get half on each
            // side, so neighbours sit a full space apart. With space 28, the first item gets 28 on
            // the left and 14 on the right. A single-entry banner takes the first branch.
            if (j == 0) {
              params.leftMargin = space;
              params.rightMargin = space / 2;
            } else if (j == len - 1) {
              params.leftMargin = space / 2;
              params.rightMargin = space;
            } else {
              params.leftMargin = space / 2;
              params.rightMargin = space / 2;
            }
            bannerLayout.addView(item, params);
            imageLoader.displayImage(one.getMedia(), item);
          }
        }
      }
    }
  }

  /**
   * Pull-to-refresh resets paging, reloads from the first page with -1 cursors, then refreshes the
   * banners.
   */
  @Override
  public void onRefresh() {
    XListUtils.onReload(listView);
    pageIndex = 1;
    loadList(-1, -1, -1);
    loadBanners();
  }

  /**
   * Result code 5183 selects the last tab and swaps in the joined-group adapter, repeating the
   * steps of the tab listener. 1202 reloads the current tab from page one. Any other result only
   * redraws the group list.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    LogUtils.log("----------------   " + requestCode + "       " + resultCode);
    if (resultCode == 5183) {
      pageIndex = 1;
      groupAdapter.setGroundType(TYPE.TYPE_MY_GROUP);
      menuTab.setSelectedIndex(menuTitles.length - 1, false);
      listView.setAdapter(joinedGroupAdapter);
      loadList(-1, -1, -1);
      loadBanners();
    } else if (resultCode == 1202) {
      pageIndex = 1;
      loadList(-1, -1, -1);
    } else if (groupAdapter != null) groupAdapter.notifyDataSetChanged();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    UserCountManager.getInstance().removeListener(this);
  }

  /**
   * Requests membership for the topic's group. On an OK message the local group is marked as a
   * member, so later taps skip the dialog. The follow-up action runs whatever the outcome: type 1
   * opens the topic for direct commenting, and type 2 toggles praise.
   */
  private void joinGroup(final Topic topic, final int type) {
    if (topic == null) return;
    final Topic.GroupInner group = topic.getGroupInner();
    if (group == null) return;
    presenter.put(
        activity,
        ApiRequestParams.apiUrl("/group/member/create"),
        ApiRequestParams.reasonParams(group.getId(), null),
        new EmptyCallback() {
          @Override
          public void onSuccess(int statusCode, String body) {
            if (activity == null) return;
            JSONObject object = JsonUtils.parseObject(body);
            if (object == null) return;
            String message = JsonUtils.getString(object, "message");
            if ("OK".equals(message)) {
              ToastUtils.showToast(activity, "加入成功");
              group.setMember_state(1);
              group.setMember_type(1);
            } else ToastUtils.showToast(activity, "加入失败");
            if (type == 1) {
              TopicDetailActivity.groupTitle = group.getName();
              TopicDetailActivity.currentTopic = topic;
              startActivity(
                  new Intent(activity, TopicDetailActivity.class)
                      .putExtra("DIRECT_COMMENT", true)
                      .putExtra("INTENT_BOOL_ONLY_REPORT", true));
            } else if (type == 2) {
              if (topic.getPraise_state() != 1) praise(topic);
              else cancelPraise(topic);
            }
          }

          @Override
          public void onFailure(int i, String s) {}
        });
  }

  /**
   * Report is the only popup item handled here. It opens issue creation for the topic remembered
   * in morePosition, passing the topic id as a string together with source type 6.
   */
  @Override
  public void onPopClick(View view) {
    if (view.getId() == R.id.ll_more_pop_report) {
      Topic item = topicAdapter.getItem(morePosition);
      if (item != null)
        startActivity(
            new Intent(activity, CreateIssueActivity.class)
                .putExtra("SOURCE_ID_WITH_TYPE", "" + item.getId())
                .putExtra("SOURCE_TYPE", 6));
    }
  }

  /**
   * Reads the unread count stored under countKeys[4] and shows it on the title bar pointer when it
   * is positive. Otherwise the pointer is made invisible, keeping its layout space, and reset to
   * 0.
   */
  private void refreshUnreadCount() {
    UserCountManager service = UserCountManager.getInstance().init(activity);
    int count = service.getCount(UserCountManager.countKeys[4]);
    DuPointer pointer = titleBar.getPointer();
    if (count > 0) {
      pointer.setVisibility(View.VISIBLE);
      pointer.setText(count + "");
    } else {
      pointer.setVisibility(View.INVISIBLE);
      pointer.setText("0");
    }
  }

  /**
   * Refreshes on resume as well as on count updates, so the badge is current after returning from
   * another screen.
   */
  @Override
  public void onResume() {
    super.onResume();
    refreshUnreadCount();
  }

  @Override
  public void onUpdated() {
    refreshUnreadCount();
  }

  /**
   * All title actions start their screen with request code 5135; what comes back is handled by
   * result code in onActivityResult.
   */
  @Override
  public void onDuTitleClicked(View v) {
    int id = v.getId();
    Intent intent = null;
    if (id == R.id.actionbar_fl_left) {
      intent = new Intent(activity, MyGroupNoticeActivity.class);
    } else if (id == R.id.actionbar_fl_rightest) {
      intent = new Intent(activity, CreateGroupActivity.class);
    } else if (id == R.id.actionbar_tv_title) {
      intent = new Intent(activity, SearchGroupActivity.class);
    }
    if (intent != null) startActivityForResult(intent, 5135);
  }
}
