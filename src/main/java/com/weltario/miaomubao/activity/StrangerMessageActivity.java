/*
 * Lists inbox sessions from the unfollowed-sessions endpoint, with pull-to-refresh, paging, tap to
 * open a chat, and long-press to delete. The sessions list is the same instance the
 * SesNoticeAdapter shows. loadSessions appends parsed SessionModules to it and notifies the
 * adapter. Passing -1 clears the list and loads from the start, while onLoadMore passes the last
 * session's id. After each successful load, the count at countKeys[6] is reset to 0 and count
 * listeners are notified. onUpdated reloads when that count is positive, and a "SEND_MSG_SUCCEED"
 * event also refreshes the list. loadCurrentUser fetches the signed-in user so it can be passed to
 * the chat screen.
 */
package com.weltario.miaomubao.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.DialogUtils;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SesNoticeAdapter;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.SessionModule;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StrangerMessageActivity extends BaseActivity implements CountListener, XListView.IXListViewListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private SesNoticeAdapter adapter;
    private XListView listView;
    private XUser currentUser;
    /**
     * The adapter is built on this instance, so it must be changed in place and never reassigned.
     */
    private List<SessionModule> sessions = new ArrayList<SessionModule>();

    /**
     * Sends a PUT with the session id. Any reply that parses as a JSON object counts as success
     * and removes the row; no status field is checked.
     */
    private void deleteSession(final SessionModule sm) {
        String url = ApiRequestParams.apiUrl("/inbox/session/delete");
        HttpRequest.RequestParams requestParams = ApiRequestParams.sessionIdParams(sm.getSessionid());
        presenter.put(activity, url, requestParams, new EmptyCallback() {
            @Override
            public void onFailure(int errorCode, String responseString) {
                ToastUtils.showToast(activity, "删除会话失败！");
            }

            @Override
            public void onSuccess(int status, String responseString) {
                if (activity == null) return;

                JSONObject response = JsonUtils.parseObject(responseString);
                if (response != null) {

                    ToastUtils.showToast(activity, "删除成功");
                    adapter.removeItem(sm);
                    adapter.notifyDataSetChanged();

                } else {
                    ToastUtils.showToast(activity, "删除会话失败！");
                }
            }
        });
    }


    private void loadSessions(int sessionId) {
        // A negative id means a fresh load. The list is emptied before the request so stale rows
        // disappear at once.
        if (sessionId < 0) {
            sessions.clear();
            adapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/inbox/unfollowed/sessions");
        HttpRequest.RequestParams param = ApiRequestParams.idOptionalParams(sessionId);
        presenter.post(activity, url, param, new EmptyCallback() {
            @Override
            public void onFailure(int errorCode, String responseString) {
                // On failure the list only leaves its loading state; existing rows are kept.
                XListUtils.onLoadFailed(listView);
            }

            @Override
            public void onSuccess(int status, String responseString) {
                if (activity == null) return;

                JSONObject response = JsonUtils.parseObject(responseString);
                // An unparsable reply returns here, before the count reset and visibility update
                // below.
                if (response == null) return;
                JSONArray array = JsonUtils.getArray(response, "sessions");
                if (JsonUtils.isEmpty(array)) {

                    XListUtils.onHttpComplete(listView, 0);

                } else {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = JsonUtils.getObject(array, i);
                        SessionModule session = new SessionModule(object);
                        StrangerMessageActivity.this.sessions.add(session);
                    }
                    adapter.notifyDataSetChanged();
                    // Passes the number of rows in this page; for example, a 20-element array
                    // gives onHttpComplete(listView, 20).
                    XListUtils.onHttpComplete(listView, array.length());
                }
                // Visibility depends on the whole merged list; for example, a refresh that clears
                // the list and then gets an empty array hides the list.
                if (sessions.size() == 0) {
                    listView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                }
                UserCountManager userCountManager = UserCountManager.getInstance();
                // Clears the unread count for this inbox. notifyListeners then reaches onUpdated,
                // which reads 0 and does not reload, so no loop forms.
                userCountManager.init(activity).saveCount(UserCountManager.countKeys[6], 0);
                UserCountManager.getInstance().notifyListeners();
            }
        });
    }

    private void loadCurrentUser() {
        String url = ApiRequestParams.apiUrl("/user");
        presenter.post(activity, url, null, new EmptyCallback() {
            @Override
            public void onSuccess(int status, String responseString) {
                if (activity == null) return;
                JSONObject response = JsonUtils.parseObject(responseString);
                if (response == null) return;
                // currentUser stays null until this reply arrives; a session opened before then
                // gets null as MY_USERINFO.
                currentUser = new XUser(JsonUtils.getObject(response, "user"));
                // The user is cached asynchronously through SharedPrefsUtil.
                SharedPrefsUtil.saveObjectAsync(activity, currentUser);
            }

            @Override
            public void onFailure(int errorCode, String responseString) {

            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_stranger_message;
    }


    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("陌生人私信");
        listView = (XListView) findViewById(R.id.xlv_message_list);
        // The adapter is created here but attached in initListener.
        adapter = new SesNoticeAdapter(activity, sessions);
    }

    @Override
    protected void initListener() {
        loadCurrentUser();
        // The adapter is attached before the first load, so the notifications from loadSessions
        // reach the list.
        listView.setAdapter(adapter);
        loadSessions(-1);
        // Event delivery is switched on after the first request, so a send-success event that
        // arrives later triggers a second reload.
        setEventBusEnabled(true);
    }

    @Override
    protected void initData() {
        // Registers this activity as the list's refresh and load-more listener.
        XListUtils.init(listView, this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }

    @Override
    public void onRefresh() {
        XListUtils.startRefresh(listView);
        loadSessions(-1);
    }

    @Override
    public void onLoadMore() {
        // The last loaded session's id is the paging cursor. An empty list has nothing to page
        // from, so the list just stops its loading state.
        int size = sessions.size();
        if (size > 0) {
            SessionModule session = sessions.get(size - 1);
            // The (int) cast truncates any id larger than 2,147,483,647.
            loadSessions((int) session.getId());
        } else {
            XListUtils.stopXListView(listView);
        }
    }

    @Override
    public void onReceiveEvent(EventMessage message) {
        super.onReceiveEvent(message);
        if ("SEND_MSG_SUCCEED".equals(message.code)) {
            XListUtils.startRefresh(listView);
            loadSessions(-1);
        }
    }

    /**
     * A positive unread count for countKeys[6] starts a fresh reload; zero does nothing.
     */
    @Override
    public void onUpdated() {
        int count = UserCountManager.getInstance().getCount(UserCountManager.countKeys[6]);
        if (count > 0) {
            loadSessions(-1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shifts the list position down by one, so list position 1 maps to adapter item 0. The
        // null check returns when no item exists for that position.
        SessionModule session = adapter.getItem(position - 1);

        if (session == null) return;
        // Clears the row's unread badge locally before the chat opens; no request is sent for it
        // here.
        session.setUnread_count(0);
        adapter.notifyDataSetChanged();
        Intent intent = new Intent(activity, SessionActivity.class)
                .putExtra("CURRENT_TALKING_USER", session.getSession_user())
                .putExtra("MY_USERINFO", currentUser)
                .putExtra("CURRENT_SESSION_MAX_POLLING", session.getMaxPooling())
                .putExtra("CURRENT_SESSION_ID", session.getSessionid());
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same one-position offset as onItemClick; returning false leaves the long click
        // unconsumed.
        final SessionModule sm = adapter.getItem(position - 1);
        if (sm == null) return false;
        String name = sm.getSession_user().displayNickName();
        // The nickname appears in both the title and the message; deleteSession runs from the
        // dialog's click listener.
        DialogUtils.createConfirmDialog(activity,
                "删除与" + name + "的对话吗？",
                "此操作将同时删除与" + name + "的所有聊天记录",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSession(sm);
                    }
                }
        ).show();
        return true;
    }

}
