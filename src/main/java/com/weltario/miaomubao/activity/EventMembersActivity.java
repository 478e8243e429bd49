/*
 * Lists the users who joined an event and lets the viewer follow or unfollow them from the list.
 * The event id comes from the INTENT_EVENT_ID extra. loadMembers pages through /event/join/users,
 * using the id of the last loaded member as a cursor, and -1 means start over with a cleared list.
 * Follow taps from the adapter go to onFollow, which changes a user's follow state only after the
 * server replies OK. Tapping a row opens that member's user home screen with the USER_INFO extra.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.OtherUserAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.EventMember;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventMembersActivity extends BaseActivity implements XListView.IXListViewListener,
        OtherUserAdapter.OnFollowListener, AdapterView.OnItemClickListener {

    private DuTitleNormal title;
    private XListView listView;

    private OtherUserAdapter adapter;

    private final int initialPage = 1;
    private List<EventMember> members = new ArrayList<>();

    /**
     * Holds the INTENT_EVENT_ID extra, or -1 when it is absent; any value at or below 0 stops
     * loadMembers before it sends a request.
     */
    private int eventId;

    /**
     * index is a cursor, not a page number: a negative value clears the shown members and starts
     * from the beginning, any other value is the id of the last loaded member, and each successful
     * response is appended.
     */
    private void loadMembers(int index) {
        if (eventId <= 0) {
            return;
        }
        if (index < 0) {
            members.clear();
            adapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/event/join/users");
        // eventId and the cursor are the only arguments that change between calls; the last two
        // are fixed at -1 and null.
        HttpRequest.RequestParams params = ApiRequestParams.vidStateUserParams(
                eventId, index, -1, null);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                XListUtils.stopRefresh(listView);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (activity == null) return;
                JSONObject object = JsonUtils.parseObject(response);
                // A missing event_join_users array gives length 0, which is still passed to
                // onLoaded while the adapter is left untouched.
                JSONArray array = JsonUtils.getArray(object, "event_join_users");
                int length = JsonUtils.sizeOf(array);
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        object = JsonUtils.getObject(array, i);
                        EventMember member = new EventMember(object);
                        members.add(member);
                    }
                    adapter.notifyDataSetChanged();
                }
                XListUtils.onLoaded(listView, length);
            }

        });
    }

    @Override
    public void onFollow(final XUser user, final int action) {
        HttpRequest.RequestParams params = ApiRequestParams.followedUserParams(user.getUserid());
        // action 0 goes to the create endpoint and any other value to delete, both sent as PUT
        // with the user's id.
        String url = action == 0
                ? ApiRequestParams.apiUrl("/discover/followed/create")
                : ApiRequestParams.apiUrl("/discover/followed/delete");
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                if (activity == null) return;
                JSONObject object = JsonUtils.parseObject(response);
                if (object == null) return;
                String message = JsonUtils.getString(object, "message");
                // Only a message of exactly OK changes anything: follow sets follow_state to 1,
                // unfollow sets it to 0, and the adapter redraws so the row shows the change;
                // other replies and failures leave the row as it was.
                if ("OK".equals(message)) {
                    if (action == 0) {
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
            public void onFailure(int errorCode, String errorMessage) {
            }

        });
    }

    @Override
    public void onLoadMore() {
        // With members loaded, the last member's id becomes the cursor, so a last id of 57 calls
        // loadMembers(57); an empty list signals no more data instead.
        if (members.size() > 0) {
            EventMember last = members.get(members.size() - 1);
            loadMembers(last.getId());
        } else {
            XListUtils.noMoreData(listView);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The position is shifted by one to index the adapter; a failed cast or a null item is
            // caught and printed, so the tap opens nothing.
            EventMember em = (EventMember) adapter.getItem(position - 1);
            startActivity(new Intent(activity, OtherUserHomeActivity.class)
                    .putExtra("USER_INFO", em.getUser()));
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        XListUtils.startRefresh(listView);
        // Passing -1 makes loadMembers clear the list before it reloads from the start.
        loadMembers(-1);
    }

    @Override
    protected void initBasic(Bundle saveInstance) {
        title = DuTitleNormal.create(this, null)
                .applyDefaultBackground()
                .setTitleText("参与成员列表");

        Intent intent = getIntent();
        eventId = intent.getIntExtra("INTENT_EVENT_ID", -1);

        listView = (XListView) findViewById(R.id.xlv_watch_me_list);

        listView = (XListView) findViewById(R.id.xlv_watch_me_list);
        adapter = new OtherUserAdapter(activity, members);
        adapter.setOnFollowListener(this);

        // The adapter shares the members list that loadMembers fills, so notifyDataSetChanged
        // shows new rows.
        listView.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        loadMembers(-1);
    }

    @Override
    protected void initData() {
        XListUtils.setLoadListener(listView, this);
        listView.setOnItemClickListener(this);
        // Universal Image Loader's PauseOnScrollListener pauses image loading while the list
        // scrolls and during flings.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_watch_me_users;
    }

}
