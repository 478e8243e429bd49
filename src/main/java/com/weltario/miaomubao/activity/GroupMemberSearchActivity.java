/*
 * Searches a group's members by keyword and shows the results in a list with pull-to-refresh and
 * load-more. Each row can open the user's profile, follow or unfollow the user, or remove the
 * member from the group. The keyword arrives only through the title bar's text callback.
 * loadSearchResults refuses to run with an empty keyword, and otherwise pages through
 * /group/member/search using the last result's id as cursor. A successful removal drops the row by
 * user id and posts a "GROUP_USER_LIST" message on the default EventBus.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.GroupMemberAdapter;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.GMember;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleSearchable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMemberSearchActivity extends BaseActivity implements
        DuTitleSearchable.SearchListener,
        AdapterView.OnItemClickListener,
        XListView.IXListViewListener,
        GroupMemberAdapter.FollowListener,
        GroupMemberAdapter.DeleteListener {
  protected XListView listView;

  private DuTitleSearchable searchTitle;

  private int groupId = -1;
  /**
   * Null until the first text change, so the load started from initListener finds it empty.
   */
  private String keyword = null;

  private List<GMember> members = new ArrayList<>();
  private GroupMemberAdapter adapter;

  private final int searchType = 1;
  /**
   * Counts empty-keyword attempts, and the toast appears only from the second attempt on. The
   * first load from initListener sees 0, shows nothing and moves the count to 1. A later refresh
   * with empty text then shows the toast.
   */
  private int emptyKeywordCount = 0;              // 首次关键字为空时不提示

  /**
   * Posts review state 40 for the given user id.
   */
  private void removeMember(final String userId, final int position) {

    String url = ApiRequestParams.apiUrl("/group/member/review");
    HttpRequest.RequestParams params = ApiRequestParams.reviewStateParams(groupId,
            40,
            userId,
            null);

    presenter.post(activity, url, params, new EmptyCallback() {
      @Override
      public void onSuccess(int code, String obj) {
        if (JsonUtils.isSuccess(obj)) {
          // The list may have changed before the reply arrived, so the row is found by user id.
          for (int i = members.size() - 1; i >= 0; i--) {
            XUser u = members.get(i).getUser();
            // Ids are compared as strings, since the callback gives a String and the user's id is
            // converted to match. Only one row is removed: the last one matching from the end of
            // the list.
            if (u != null && userId != null && userId.equals(String.valueOf(u.getUserid()))) {
              members.remove(i);
              break;
            }
          }
          adapter.notifyDataSetChanged();

          ToastUtils.show(activity, "移除" + "成功");

          EventMessage eventMessage = new EventMessage("GROUP_USER_LIST");
          EventBus.getDefault().post(eventMessage);
        } else {
          ToastUtils.show(activity, "移除" + "失败");
        }
      }

      @Override
      public void onFailure(int code, String obj) {
        ToastUtils.show(activity, "移除" + "失败");
      }
    });

  }

  @Override
  protected void initBasic(Bundle savedInstanceState) {
    Intent intent = getIntent();
    groupId = intent.getIntExtra("INTENT_GROUP_ID", groupId);

    searchTitle = DuTitleSearchable.create(this, this).applyDefaultBackground().setNotifyOnTextChange(false);

    listView = findViewById(R.id.xlv_group_members);

    adapter = new GroupMemberAdapter(activity, members);
  }

  @Override
  protected void initListener() {
    listView.setAdapter(adapter);
    loadSearchResults(-1);
  }

  @Override
  protected void initData() {
    // XListUtils.init is followed by explicit enabling of pull-to-load and pull-to-refresh and by
    // listener registration.
    XListUtils.init(listView, this);

    adapter.setFollowListener(this);
    adapter.setDeleteListener(this);
    listView.setPullLoadEnable(true);
    listView.setPullRefreshEnable(true);
    listView.setXListViewListener(this);
    listView.setOnItemClickListener(this);
  }

  @Override
  public boolean onSearchInterceptClick(View view) {
    return false;
  }

  @Override
  public void onSearchCleared() {
    // 清空列表
    members.clear();
    adapter.notifyDataSetChanged();
  }

  // 文字变化监听
  @Override
  public void onSearchTextChanged(CharSequence s) {
    final String keyword_new = s.toString();
    // Unchanged text is ignored, so repeated notifications do not restart the search.
    if (keyword_new.equals(keyword)) {
      return;
    }
    keyword = keyword_new;
    loadSearchResults(-1);
  }

  // 执行搜索
  private void loadSearchResults(final int last_id) {
    // Stops the loading indicator before returning, so a refresh or load-more started with an
    // empty keyword does not keep spinning.
    if (TextUtils.isEmpty(keyword)) {
      if (emptyKeywordCount != 0)
        ToastUtils.show(activity, "关键字不能为空");
      emptyKeywordCount++;
      XListUtils.stopLoading(listView);
      return;
    }

    // 如果是刷新就清空结果
    if (last_id < 0) {
      members.clear();
      adapter.notifyDataSetChanged();
    }

    String url = ApiRequestParams.apiUrl("/group/member/search");
    HttpRequest.RequestParams params = ApiRequestParams.gidKeyParams(groupId, keyword, last_id);

    presenter.get(activity, url, params, new EmptyCallback() {
      @Override
      public void onFailure(int code, String obj) {
        // Failure stops both refresh and load-more indicators and also turns load-more off.
        stopRefreshing();
        XListUtils.stopLoading(listView);
        listView.setPullLoadEnable(false);
      }

      @Override
      public void onSuccess(int code, String tag) {
        JSONObject json = JsonUtils.parseObject(tag);
        JSONArray array = JsonUtils.getArray(json, "members");
        int length = JsonUtils.length(array);

        JSONObject item;
        for (int i = 0; i < length; i++) {
          item = JsonUtils.getObject(array, i);
          members.add(new GMember(item));
        }

        adapter.notifyDataSetChanged();

        XListUtils.finishLoading(listView, length);
      }
    });
  }

  // 停止刷新
  private void stopRefreshing() {
    listView.stopRefresh();
    listView.stopLoadMore();
    listView.setRefreshTime(ToastUtils.getCurrentTime());
  }

  // 上拉加载更多
  @Override
  public void onLoadMore() {
    // The cursor is the last result's getId(). With no results, only the indicator is stopped.
    if (members.size() > 0) {
      GMember lastSearchResult = members.get(members.size() - 1);
      int iid = lastSearchResult.getId();
      loadSearchResults(iid);
    } else {
      XListUtils.stopLoading(listView);
    }
  }

  // 下拉刷新
  @Override
  public void onRefresh() {
    XListUtils.startRefresh(listView);
    loadSearchResults(-1);
  }

  // 列表项点击
  @Override
  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    // The adapter index is one less than the list position, so a tap at position 1 opens the first
    // result.
    GMember gMember = adapter.getItem(position - 1);
    if (gMember != null) {
      XUser user = gMember.getUser();
      if (user != null) {

        Intent intent = new Intent(activity, OtherUserHomeActivity.class).putExtra("USER_INFO", user);
        startActivity(intent);
      }
    }
  }

  @Override
  public void onFollow(final XUser user, final int operation) {
    // Operation 0 follows through the create endpoint, and any other value unfollows through the
    // delete endpoint.
    HttpRequest.RequestParams params = ApiRequestParams.followedUserParams(user.getUserid());
    String apiUrl;
    if (operation == 0) {
      apiUrl = ApiRequestParams.apiUrl("/discover/followed/create");
    } else {
      apiUrl = ApiRequestParams.apiUrl("/discover/followed/delete");
    }
    presenter.post(activity, apiUrl, params, new EmptyCallback() {
      @Override
      public void onSuccess(int code, String response) {
        if (activity == null) {
          return;
        }

        JSONObject jsonObject = JsonUtils.parseObject(response);
        if (jsonObject == null) {
          return;
        }
        // Success here means the "message" field equals "OK". The user's follow state then becomes
        // 1 or 0 to match the operation. Failures and other replies change nothing and show no
        // message.
        String status = JsonUtils.getString(jsonObject, "message");
        if ("OK".equals(status)) {
          if (operation == 0) {
            ToastUtils.show(activity, "关注成功");
            user.setFollow_state(1);
          } else {
            ToastUtils.show(activity, "取消关注成功");
            user.setFollow_state(0);
          }
          adapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onFailure(int code, String response) {
      }
    });
  }

  @Override
  public void onDelete(String userId, int position) {
    // Removal needs only the user id. The removed row is located by that id once the reply
    // arrives.
    removeMember(userId, position);
  }


  @Override
  protected int getLayoutId() {
    return R.layout.activity_group_member_search;
  }
}
