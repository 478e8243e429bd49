/*
 * Runs a one-to-one chat screen: it resolves the partner user and session from the launch intent
 * or a link URI, shows stored or downloaded messages in a RecyclerView, and keeps them current by
 * polling the server every three seconds. inboxList is shared with TalkingAdapter, and each list
 * change is followed by notifyDataSetChanged. minMaxIds tracks the lowest stored message id and
 * the highest id polled so far. The canPoll flag keeps a poll from starting while a load or poll
 * request is in flight. Outgoing text or images become local rows with a temporary negative id,
 * which an IdUpdateEvent later swaps for the server id.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.TalkingAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.InboxModule;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.SessionModule;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.db.MyDBHelper;
import com.weltario.miaomubao.service.SendingService;
import com.weltario.miaomubao.startup.Event;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.EditPanelUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.AndroidBug5497Workaround;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the edit panel's send callback and as a layout listener on the refresh layout, so a
 * shrinking view keeps the newest message visible.
 */
public class SessionActivity extends BaseActivity implements EditPanelUtils.OnSendCallBack, View.OnLayoutChangeListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private LinearLayoutManager layoutManager;
    /**
     * Built once over inboxList, so adapter and activity share the same list instance; changes
     * show up only after notifyDataSetChanged.
     */
    private TalkingAdapter adapter;

    private XUser myUser;
    private XUser talkingUser;
    /**
     * Set from the intent, looked up by the partner's user id, or delivered later through a
     * SessionIdEvent; loading and polling are skipped while it is empty.
     */
    private String sessionId;

    private MyDBHelper dbHelper;
    private EditPanelUtils editPanel;

    /**
     * Request code for the per-user settings screen; the same value is also compared against the
     * result code in onActivityResult, where it triggers deleting this session's history.
     */
    private final int replyRequestCode = 330;

    /**
     * Kept oldest first: older pages are inserted at index 0 and polled messages are appended at
     * the end.
     */
    private final List<InboxModule> inboxList = new ArrayList<>();

    /**
     * Media waiting to go out with the next message; sendMessage attaches it and then resets it.
     */
    private JSONArray mediaJson = new JSONArray();

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        //设置软键盘自动没住输入框
        AndroidBug5497Workaround.assist(this);

        isOpen = true;
        recyclerView = (RecyclerView) findViewById(R.id.rv_session_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_refresh);

        setSetting1(null, R.drawable.chat_user);

        dbHelper = MyDBHelper.getInstance(activity);

        editPanel = new EditPanelUtils(activity);
        editPanel.initViews();
        editPanel.setSendCallBack(this);
        setIgnoredViews(editPanel.getPanelView());

        Intent intent = getIntent();

        talkingUser = (XUser) intent.getSerializableExtra("CURRENT_TALKING_USER");
        sessionId = intent.getStringExtra("CURRENT_SESSION_ID");
        // The caller may pass the highest id already polled; if a session id is known at start,
        // loadInitialInboxes replaces it with the value stored in the database.
        minMaxIds[1] = intent.getLongExtra("CURRENT_SESSION_MAX_POLLING", minMaxIds[1]);

        // A link URI fills in the partner only when neither a user nor a session came as extras;
        // the session id is then looked up below by that user id.
        Uri uri = intent.getData();
        if (uri != null && talkingUser == null && sessionId == null) {
            String userId = uri.getQueryParameter("userid");
            String avatar = uri.getQueryParameter("avatar");
            String nickName = uri.getQueryParameter("nickname");
            talkingUser = new XUser();
            talkingUser.setAvatar(avatar);
            talkingUser.setNickname(nickName);
            talkingUser.setUserid(userId);
        }

        // Without an extra, the signed-in user is loaded from shared preferences; its id is handed
        // to the adapter together with the list.
        myUser = (XUser) intent.getSerializableExtra("MY_USERINFO");
        if (myUser == null) {
            myUser = new XUser();
            SharedPrefsUtil.loadObject(activity, myUser);
        }

        if (adapter == null)
            adapter = new TalkingAdapter(activity, inboxList, myUser.getUserid());
        layoutManager = new LinearLayoutManager(activity);

        if (talkingUser != null) {
            setTitle(talkingUser.displayNickName());
            // If no session id was passed, it is looked up from the stored sessions by the
            // partner's user id.
            if (TextUtils.isEmpty(sessionId)) sessionId = dbHelper.getSessionIdByUser(talkingUser.getUserid());
        }
    }

    @Override
    protected void initListener() {
        // Without a session id nothing is loaded and polling is not started here; a SessionIdEvent
        // starts it later.
        if (!TextUtils.isEmpty(sessionId)) loadInitialInboxes();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_session;
    }

    @Override
    protected void initData() {

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefreshInboxes();
            }
        });

        // Size changes of the refresh layout reach onLayoutChange, which scrolls to the bottom
        // when the view shrinks.
        refreshLayout.addOnLayoutChangeListener(this);

    }

    @Override
    protected void onSettingClick(View view) {
        startActivityForResult(new Intent(activity, UserSettingInSessionActivity.class)
                .putExtra("USER_INFO", talkingUser)
                .putExtra("SESSION_ID", sessionId)
                , replyRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String picturePath;
            // For request code 7101 the path comes from the RESULT_SINGLE_PICTURE extra; every
            // other request code that returns RESULT_OK is treated as a camera capture stored at
            // EditPanelUtils.cameraFilePath.
            if (requestCode == 7101) {
                picturePath = data.getStringExtra("RESULT_SINGLE_PICTURE");
            } else {
                //用来存储照相后的原图，以便做成功后的压缩操作
                picturePath = EditPanelUtils.cameraFilePath;
            }

            Bitmap bitmap = ToastUtils.decodeBitmap(picturePath);
            // A file that cannot be decoded ends the flow without an upload.
            if (bitmap == null) return;

            //压缩
            String compressPath = ToastUtils.compressBitmap(activity, bitmap, picturePath, 87);
            // The compressed copy, not the original file, is what gets uploaded.
            uploadImage(compressPath);

        } else if(resultCode == replyRequestCode){
            if (TextUtils.isEmpty(sessionId)) return;
            if (dbHelper.deleteInbox("sessionid=?", new String[]{sessionId}) > 0) {
                clearInboxes();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Uploads the picture and then sends it as an image-only message: the returned image URL is
     * wrapped in a type-1 Media_ inside mediaJson, and sendMessage("") attaches it.
     */
    private void uploadImage(String imagePath) {
        ToastUtils.showLoading(activity, "图片上传中……");

        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        File file = new File(imagePath);
        // The file's SHA-1 is sent as vcode; if hashing fails, the error is only printed and the
        // upload goes ahead without it.
        try {
            params.put("vcode", ToastUtils.getFileSha1(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        params.put("file", file);


presenter.put(activity, ApiRequestParams.apiUrl("/user/image/upload"), params, new EmptyCallback() {
    @Override
    public void onFailure(int statusCode, String error_msg) {
        ToastUtils.showToast(activity, "图片上传失败！请稍后再试");
        ToastUtils.dismissLoading(activity);
    }

    @Override
    public void onSuccess(int statusCode, String content) {
        if (activity == null) return;
        JSONObject obj = JsonUtils.parseObject(content);
        if (obj == null) {
            return;
        }

        String url = JsonUtils.getString(obj, "image");
        Media_ media = new Media_();
        media.setType(1);
        media.setUrl(url);
        media.setTitle("");

        // A fresh array drops any earlier pending attachment, so only this image goes with the
        // message.
        mediaJson = null;
        mediaJson = new JSONArray();
        JsonUtils.appendToArray(mediaJson, media.toJsonObj());
        // Empty text is accepted here because the emptiness check lives in onSendCallBack, not in
        // sendMessage.
        sendMessage("");

        ToastUtils.dismissLoading(activity);
        }
    });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 0 is handled as the camera permission: the camera opens only if every
        // requested permission was granted; otherwise a dialog offers the app settings (button 1)
        // or just a toast (button 0).
        if (requestCode == 0) {
            if (!allPermissionsGranted(grantResults)) {
                DialogUtils.ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int resultCode) {
                        switch (resultCode) {
                            case 0:
                                ToastUtils.showToast(SessionActivity.this,"没有相关权限或被拒绝，请到设置中开启");
                                break;
                            case 1:
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else {
                // All Permissions Granted
                editPanel.openCamera();
            }
        }
    }

    private boolean allPermissionsGranted(int[] grantResults) {
        // An empty results array, which Android delivers when the request is interrupted, counts
        // as denied.
        if (grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    @Override
    public void onSendCallBack(View view) {
        // Input that is only whitespace is rejected; the trimmed text is sent and the field is
        // cleared.
        if (!TextUtils.isEmpty(editPanel.getInputText().trim())) {
            sendMessage(editPanel.getInputText().trim());
            editPanel.setInputText("");
        } else {
            ToastUtils.showToast(activity, "发送内容不能为空！");
        }
    }

    /**
     * Shows the message at once and leaves delivery to SendingService: the row is added to the
     * list, stored in the database with its row id kept in _local, and then the service is
     * started.
     */
    private void sendMessage(String content) {

        InboxModule inbox = new InboxModule();
        // A negative millisecond timestamp gives a temporary id that stays apart from positive
        // ids; for example, a clock of 5000 ms gives -5000. The older-page query in
        // loadInboxesFromDb (id > 0) skips such rows.
        inbox.setId(-System.currentTimeMillis());
        inbox.setWmsg(content);
        inbox.setSessionid(sessionId);
        inbox.setCreate_user(myUser);
        inbox.setCreate_time(ToastUtils.getCurrentTime());
        inbox.setTo_user(talkingUser);
        inbox.setUnread(1);
        inbox.setType(1);
        inbox.setState(1);
        // Pending media goes with this message only; the array is replaced, so the next text
        // message carries none.
        if (!JsonUtils.isEmpty(mediaJson)) {
            inbox.setMedia(mediaJson.toString());
            mediaJson = new JSONArray();
        }

        addInbox(inbox);
        inbox.set_local((int) dbHelper.insertInbox(inbox));

        adapter.notifyDataSetChanged();
        scrollToBottomDelayed();

        Intent intent = new Intent(activity, SendingService.class);
        startService(intent);
    }

    /**
     * Index 0 is the smallest message id stored for the session and decides whether older pages
     * exist locally; index 1 is the highest id polled and is where each poll starts.
     */
    private long[] minMaxIds = new long[]{0, 0};
    /**
     * Chooses the first source: if the database holds messages they are shown from there;
     * otherwise the first page comes from the server.
     */
    private void loadInitialInboxes() {
        minMaxIds[0] = dbHelper.getMinInboxId(sessionId);
        minMaxIds[1] = dbHelper.getMaxPooling(sessionId);
        if (minMaxIds[0] > 0) {
            // An unset polling mark is seeded from the largest stored id and saved. For example,
            // stored ids 100 to 180 with a mark of 0 give a mark of 180, so polling resumes after
            // the newest stored message.
            if (minMaxIds[1] <= 0) {
                minMaxIds[1] = dbHelper.getMaxInboxId(sessionId);
                dbHelper.updateMaxPooling(sessionId, minMaxIds[1]);
            }
            // -1 clears the list and loads the newest 20 rows with id > -1.
            loadInboxesFromDb(-1);
        } else {
            loadInboxesFromNet(0);
        }
    }

    private synchronized void addInboxAt(int position, InboxModule inbox) {
        synchronized (inboxList) {
            inboxList.add(position, inbox);
        }
    }

    private synchronized void addInbox(InboxModule inbox) {
        synchronized (inboxList) {
            inboxList.add(inbox);
        }
    }

    private synchronized void clearInboxes() {
        synchronized (inboxList) {
            inboxList.clear();
        }
    }

    private synchronized InboxModule getInboxAt(int position) {
        synchronized (inboxList) {
            return inboxList.get(position);
        }
    }

    private synchronized int inboxCount() {
        synchronized (inboxList) {
            return inboxList.size();
        }
    }

    /**
     * Pull-to-refresh loads the rows older than the top row. With a smallest stored id of 100 and
     * a top id of 150, older rows exist locally, so the database is read. If the top id is 100 or
     * less, or nothing is stored (minimum 0), the server is asked. The spinner stops right away,
     * not when loading ends.
     */
    private void onRefreshInboxes() {
        InboxModule topInbox = adapter.getItem(0);
        if (topInbox != null) {
            long maxId = topInbox.getId();
            if (minMaxIds[0] > 0 && minMaxIds[0] < maxId) {
                LogUtils.log(TextUtil.formatSafe("-*----- mMinMax[0] = %d < id = %d, so load from db", minMaxIds[0], maxId));
                loadInboxesFromDb(maxId);
            } else {
                LogUtils.log(TextUtil.formatSafe("-*----- mMinMax[0] = %d >= id = %d, so load from net", minMaxIds[0], maxId));
                loadInboxesFromNet(maxId);
            }
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Fetches the page the server returns for fromId (0 on the first load), saves each message to
     * the database and inserts it at the front of the list.
     */
    private synchronized void loadInboxesFromNet(final long fromId) {
        // Blocks the poll task until the response is handled; the failure path and the success
        // paths below set it back to true.
        canPoll = false;

        String url = ApiRequestParams.apiUrl("/session/inboxs");
        HttpRequest.RequestParams params = ApiRequestParams.sessionMessagesParams(sessionId, fromId, 0);

        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String error_msg) {
                canPoll = true;
                // Only the first load starts the poll loop, even when it fails, so new messages
                // can still arrive by polling.
                if (fromId <= 0) {
                    //第一次加载失败了，就定期拉取吧
                    schedulePoll();
                }
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) return;
                JSONObject obj = JsonUtils.parseObject(content);
                if (obj == null) {
                    canPoll = true;
                    if (fromId <= 0) schedulePoll();
                    return;
                }
                JSONArray array = JsonUtils.getArray(obj, "inboxs");
                int len = JsonUtils.getLength(array);
                for (int i = 0; i < len; i ++) {
                    InboxModule inbox = new InboxModule(JsonUtils.getObject(array, i));
                    long id = inbox.getId();
                    // Both bounds widen with each message, and the polling mark is saved after
                    // every one.
                    minMaxIds[0] = Math.min(minMaxIds[0], id);
                    minMaxIds[1] = Math.max(minMaxIds[1], id);
                    dbHelper.updateMaxPooling(sessionId, minMaxIds[1]);
                    dbHelper.saveInbox(inbox, id);
                    // Inserting each message at index 0 reverses the array order, so the array's
                    // last element ends up at the top.
                    addInboxAt(0, inbox);
                }

                if (len > 0) {
                    // Drops rows whose id is already in the list, keeping the copy that sits
                    // earlier.
                    removeDuplicateInboxes();
                    adapter.notifyDataSetChanged();
                    if (fromId <= 0) scrollToBottomDelayed();
                }
                canPoll = true;
                if (fromId <= 0) {
                    //每3秒读新消息
                    schedulePoll();
                }
            }
        });
    }

    /**
     * Shows up to 20 stored messages: a fromId below 0 replaces the whole list with the newest
     * ones, and a fromId above 0 prepends the ones older than fromId.
     */
    private void loadInboxesFromDb(long fromId) {
        if (TextUtils.isEmpty(sessionId)) return;
        canPoll = false;

        String selection;
        if (fromId < 0) {
            clearInboxes();
            adapter.notifyDataSetChanged();
            selection = "sessionid = ?" + " and id > ?";
        } else {
            // id > 0 leaves out locally created rows, whose ids are negative.
            selection = "sessionid = ?" + " and id < ? and id > 0";
        }
        String[] selectionArgs = { sessionId, fromId + ""};

        // Newest 20 by create_time, descending. Each is inserted at index 0, so the list stays
        // oldest-first.
        List<InboxModule> list = dbHelper.queryInboxList(null, selection, selectionArgs, null, null, "create_time desc", "20");
        if (list.size() > 0) {
            for (InboxModule inbox : list) {
                addInboxAt(0, inbox);
            }
            list.clear();
            removeDuplicateInboxes();
            adapter.notifyDataSetChanged();
            if (fromId <= 0) scrollToBottomDelayed();
        }
        canPoll = true;
        // Only the initial load starts polling; later refreshes rely on the loop that is already
        // running.
        if (fromId <= 0) {
            //每3秒读新消息
            schedulePoll();
        }
    }

    /**
     * Adds up the messages across chained polls, so the screen scrolls once, after the last page.
     */
    private int newMessageCount = 0;
    /**
     * Requests the latest messages starting from fromId, stores them and appends them to the list;
     * a reply with 20 or more messages chains another request from the last id received.
     */
    private synchronized void pollLatestInboxes(final long fromId) {
        canPoll = false;

        String url = ApiRequestParams.apiUrl("/session/latest/inboxs");
        HttpRequest.RequestParams params = ApiRequestParams.sessionMessagesParams(sessionId, fromId, 0);

        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String error_msg) {
                canPoll = true;
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) return;
                JSONObject obj = JsonUtils.parseObject(content);
                if (obj == null) {
                    canPoll = true;
                    return;
                }
                JSONArray array = JsonUtils.getArray(obj, "inboxs");
                int len = JsonUtils.getLength(array);

                newMessageCount += len;

                long lastId = fromId;
                for (int i = 0; i < len; i ++) {
                    InboxModule inbox = new InboxModule(JsonUtils.getObject(array, i));
                    lastId = inbox.getId();
                    minMaxIds[1] = Math.max(minMaxIds[1], lastId);
                    dbHelper.updateMaxPooling(sessionId, minMaxIds[1]);
                    dbHelper.saveInbox(inbox, lastId);
                    addInbox(inbox);
                }
                if (len > 0) {
                    removeDuplicateInboxes();
                    adapter.notifyDataSetChanged();
                }
                // For example, 20 messages ending at id 520 trigger pollLatestInboxes(520); if
                // that reply holds 3, the screen scrolls once for all 23.
                if (len >= 20) {
                    //还有更多的新消息
                    pollLatestInboxes(lastId);
                } else {
                    if (newMessageCount > 0) {
                        newMessageCount = 0;
                        scrollToBottomDelayed();
                    }
                }
                canPoll = true;
            }
        });
    }

    /**
     * The 10 ms delay lets the scroll run after the pending notifyDataSetChanged, so it reaches
     * the new last row.
     */
    private void scrollToBottomDelayed() {
        scrollHandler.postDelayed(scrollToBottomTask, 10);
    }

    private Handler scrollHandler = new Handler();
    private Runnable scrollToBottomTask = new Runnable() {
        @Override
        public void run() {
            int count = adapter.getItemCount() - 1;
            if (count >= 0) {
                layoutManager.scrollToPosition(count);
            }
        }
    };

    /**
     * Keeps the first occurrence of each nonzero id and removes later ones; the inner loop walks
     * backwards, so removals don't shift rows it has yet to check. For example, ids [5, 7, 5] lose
     * index 2 and become [5, 7].
     */
    private synchronized void removeDuplicateInboxes() {
        synchronized (inboxList) {
            for (int i = 0; i < inboxList.size(); i++) {
                for (int j = inboxList.size() - 1; j > i; j--) {
                    if (inboxList.get(j).getId() != 0 && inboxList.get(j).getId() == inboxList.get(i).getId()) {
                        inboxList.remove(j);
                    }
                }
            }
        }
    }

    private Handler pollHandler = new Handler();
    private boolean canPoll = true;

    /**
     * Removing the task first keeps a single poll chain alive however often this is called; the
     * first run happens immediately.
     */
    private void schedulePoll() {
        pollHandler.removeCallbacks(pollTask);
        pollHandler.post(pollTask);
    }

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.log("-*----- running on 5 seconds and max id = " + minMaxIds[1] + " and isOpen = " + isOpen + " and canRun = " + canPoll);
            // Polls only with a session id, at least one shown message, no request in flight and a
            // known highest id; otherwise this tick is skipped but the loop goes on.
            if (!TextUtils.isEmpty(sessionId) && inboxCount() > 0 && canPoll && minMaxIds[1] > 0) {
                pollLatestInboxes(minMaxIds[1]);
            }
            // The task reposts itself every 3000 ms until onDestroy clears isOpen.
            if (isOpen) pollHandler.postDelayed(pollTask, 3000);
        }
    };

    @Override
    protected void openAppSettings() {
        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + getPackageName()));
        startActivity(i);
    }

    /**
     * Read by pollTask to decide whether to repost; initBasic sets it to true again.
     */
    private boolean isOpen = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        refreshLayout.removeOnLayoutChangeListener(this);
        isOpen = false;
    }

    /**
     * A lower bottom edge means the layout shrank, for example when the keyboard opens with
     * AndroidBug5497Workaround active, so the newest message is kept in view.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom < oldBottom) {
            scrollToBottomDelayed();
        }
    }

    @Override
    public void onEvent(Event event) {
        // Stores the session id once it is known, saves the session together with the partner
        // user, and starts polling.
        if (event instanceof SessionIdEvent) {
            sessionId = ((SessionIdEvent) event).sessionId;
            if (talkingUser != null) {
                SessionModule session = new SessionModule();
                session.setSessionid(sessionId);
                session.setSession_user(talkingUser);
                session.setSession_user_id(talkingUser.getUserid());
                dbHelper.replaceSession(session);
            }
            schedulePoll();
            return;
        }
        if (event instanceof IdUpdateEvent) {
            IdUpdateEvent idEvent = (IdUpdateEvent) event;
            // newId is narrowed to int before it updates the polling bound and the row.
            int newId = (int) idEvent.newId;
            minMaxIds[1] = Math.max(minMaxIds[1], newId);
            long oldId = idEvent.oldId;
            LogUtils.log("-------------= old id is " + oldId);
            for (int i = 0; i < inboxCount(); i++) {
                InboxModule inbox = getInboxAt(i);
                // Swaps the temporary id of the first matching row for the new id.
                if (inbox.getId() == oldId) {
                    LogUtils.log("-------------= id matched, position is " + i);
                    inbox.setId(newId);
                    LogUtils.log("-------------= id updated, new id is " + newId);
                    break;
                }
            }
            // If polling already added the server copy, both rows now share that id, and the one
            // earlier in the list is kept.
            removeDuplicateInboxes();
            adapter.notifyDataSetChanged();
        } else {
            super.onEvent(event);
        }
    }

    /**
     * Carries a session id to onEvent, which reads the private field directly, as a nested class
     * allows.
     */
    public static class SessionIdEvent implements Event<String> {

        private String sessionId;

        public SessionIdEvent(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    /**
     * Pairs a row's old id with the id that replaces it, for handling in onEvent.
     */
    public static class IdUpdateEvent implements Event<long[]> {

        private long oldId;
        private long newId;

        public IdUpdateEvent(long oldId, long newId) {
            this.oldId = oldId;
            this.newId = newId;
        }
    }
}
