/*
 * Plays an event's video through a PlayerFragment and, unless started in player-only mode,
 * overlays the live room: the publisher with a follow toggle, the join count, a share sheet, and a
 * chat list with an input panel. initBasic reads the event from the intent and builds the views.
 * initData wires the clicks, and initListener fills the header and starts the first message load.
 * Each loadMessages response queues the next load three seconds later through the handler while
 * polling is true, so messages and counts keep refreshing until onDestroy clears the flag.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.welrolix.aliplayer.PlayerFragment;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.EventMsgAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.EventMsg;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.widget.pub.ShareTools;
import com.weltario.miaomubao.utils.AndroidBug5497Workaround;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.EditPanelUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 播放器界面
 */

public class EventPlayActivity extends BaseActivity implements EditPanelUtils.OnSendCallBack {

    private PlayerFragment playerFragment;
    private String liveUrl = null; // 视频地址
    /**
     * When true the activity only plays the video: the operator overlay is hidden, and no messages
     * are loaded or polled.
     */
    private boolean onlyPlayer = false; // 纯播放模式

    private View liveOperator;
    private RoundedImageView avatarView, closeButton; // 头像
    private RoundedImageView chatButton, shareButton;
    private TextView pusherName, concernButton, countView;
    private LinearLayout pushUserLayout;
    /**
     * True while the input panel is hidden. initBasic flips it from false to true as it hides the
     * panel, and each chat tap and each hideKeyboard call flips it again.
     */
    private boolean chatOpen = false;

    /**
     * Chat messages shared with messageAdapter. Each new page is appended and the whole list is
     * re-sorted, so the last element is what loadMessages sends as its id boundary.
     */
    private List<EventMsg> messages = new ArrayList<>();
    private EventMsgAdapter messageAdapter;
    private EditPanelUtils editPanel;
    private ListView messageList;

    private Events event;
    /**
     * Event creator shown in the header. It is taken from the event on each refreshEventInfo, and
     * toggleFollow changes its follow state once the server confirms.
     */
    private XUser createUser;
    private View contentLayout;
    private XUser currentUser = new XUser();
    private EventUserWindow userWindow;

    /**
     * Set while a send request is in flight; together with lastMessage it stops the same text from
     * being posted again before the first reply arrives.
     */
    private boolean sending = false;
    private ShareTools shareTools;
    private String lastMessage = null;
    /**
     * Keeps the three-second poll chain alive. It is set in initListener and cleared in onDestroy,
     * after which the response still pending schedules nothing more.
     */
    private boolean polling = false;

    /**
     * 用于轮询获取数据
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadMessages();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_player;
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    /**
     * 基本数据处理
     */
    @Override
    protected void initBasic(Bundle savedInstanceState) {

        Intent intent = getIntent();
        // Without an event extra, liveUrl stays null, eventId stays -1 and the player gets no
        // error text; the later loaders return early on a null event.
        event = (Events) intent.getSerializableExtra("INTENT_EVENT_INFO");
        int eventId = -1;
        onlyPlayer = intent.getBooleanExtra("INTENT_BOOL_ONLY_PLAYER", onlyPlayer); // 是否只播放
        String errorShow = null;
        if (event != null) {
            liveUrl = event.getLive_url(); // 直播地址
            eventId = event.getId();
            // Live state 2 makes the player show a no-live notice.
            if (event.getLive_state() == 2) errorShow = "目前暂无直播";
        }

        // 构建播放器
        playerFragment = PlayerFragment.newInstance(liveUrl);
        playerFragment.updateErrorString(errorShow);
        playerFragment.updateFinishMessage(onlyPlayer ? "播放结束" : "直播已结束");
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, playerFragment).commit();

        closeButton = findViewById(R.id.riv_event_close);

        liveOperator = findViewById(R.id.rl_live_operator);
        contentLayout = findViewById(R.id.fl_content);

        // Player-only mode hides the live overlay; live mode turns off the player's progress bar
        // instead.
        if (onlyPlayer) {
            liveOperator.setVisibility(View.GONE);
        } else {
            playerFragment.setCanShowProgress(false);
        }

        pushUserLayout = findViewById(R.id.ll_event_push_user);
        avatarView = findViewById(R.id.riv_event_avatar);
        pusherName = findViewById(R.id.tv_event_pusher);
        concernButton = findViewById(R.id.tv_event_concern);
        concernButton.setOnClickListener(EventPlayActivity.this);
        countView = findViewById(R.id.tv_event_count);
        chatButton = findViewById(R.id.riv_event_chat);
        shareButton = findViewById(R.id.riv_event_share);

        // 初始化输入面板
        editPanel = new EditPanelUtils(activity);
        editPanel.initViews();
        editPanel.setSendHiddenWhenEmpty(false);
        // Flips chatOpen from false to true and hides the panel, so the chat starts closed.
        editPanel.setPanelHidden(chatOpen = !chatOpen);
        editPanel.setSendCallBack(this);
        setIgnoredViews(editPanel.getPanelView(), editPanel.getMorePanelView(), editPanel.getEmoBoardView());

        messageList = findViewById(R.id.lv_event_message);
        // currentUser must be filled from shared preferences before the adapter and the user
        // window receive it.
        SharedPrefsUtil.loadObject(activity, currentUser);
        messageAdapter = new EventMsgAdapter(activity, currentUser, contentLayout, messages, false, eventId);
        userWindow = new EventUserWindow(activity, currentUser, false, eventId);
        shareTools = new ShareTools(activity);
        AndroidBug5497Workaround.assist(this);
    }

    @Override
    protected void initData() {
        chatButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        pusherName.setOnClickListener(this);
        countView.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    @Override
    protected void initListener() {

        if (!onlyPlayer) {
            refreshEventInfo();
            loadMessages();
            messageList.setAdapter(messageAdapter);
        }
        polling = true;
    }

    /**
     * 关注或取消关注用户
     */
    private void toggleFollow(){

        // Does nothing until refreshEventInfo has taken the creator from the event.
        if (createUser == null) return;

        HttpRequest.RequestParams params = ApiRequestParams.followedUserParams(createUser.getUserid());
        String url;
        // Follow state 0 means not followed, so it posts to create; any other value posts to
        // delete.
        if (createUser.getFollow_state() == 0) {
            url = ApiRequestParams.apiUrl("/discover/followed/create");
        } else {
            url = ApiRequestParams.apiUrl("/discover/followed/delete");
        }
        httpClient.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String resultData) {
                if (activity == null) return;
                JSONObject result = JsonUtils.parseObject(resultData);
                if (result == null) return;
                String message = JsonUtils.getString(result, "message");
                // Only a reply whose message is OK flips the local state between 0 and 1 and
                // redraws the button; any other reply, or a failure, leaves it unchanged.
                if ("OK".equals(message)) {
                    if (createUser.getFollow_state() == 0) {
                        ToastUtils.show(activity, "关注成功");
                        createUser.setFollow_state(1);
                    } else {
                        ToastUtils.show(activity, "取消关注成功");
                        createUser.setFollow_state(0);
                    }
                    refreshPusher();
                }
            }

            @Override
            public void onFailure(int statusCode, String resultData) {

            }
        });
    }

    /**
     * 跳转成员
     */
    private void openMembers(){
        // Skipped without an event, because the member screen is opened with the event's id.
        if (event == null) return;
        Intent intent = new Intent(activity, EventMembersActivity.class);
        intent.putExtra("INTENT_EVENT_ID", event.getId());
        startActivity(intent);
    }

    /**
     * 发送消息
     */
    private void sendMessage(String text, Media_ media) {

        // Returns early only when a send is still pending and the text is non-empty and equal to
        // the last text sent. Different text, or the same text after the reply has come back, is
        // posted again.
        if (sending && !TextUtils.isEmpty(text) && text.equals(lastMessage)) return;
        sending = true;
        lastMessage = text;
        String url = ApiRequestParams.apiUrl("/event/message/create");
        httpClient.post(activity, url, ApiRequestParams.vidMessageParams(event.getId(), text, media),
                new EmptyCallback() {
                    @Override
                    public void onFailure(int statusCode, String resultData) {
                        sending = false;

                    }

                    @Override
                    public void onSuccess(int statusCode, String resultData) {
                        // A positive id in the reply means the message was stored, so the input is
                        // cleared. The list is not updated here and only grows through
                        // loadMessages.
                        sending = false;
                        JSONObject result = JsonUtils.parseObject(resultData);
                        int id = JsonUtils.getInt(result, "id", -1);
                        if (id > 0){ editPanel.setInputText(""); }
                        else {
                            ToastUtils.show(activity, "发送失败，请稍候再试");
                        }
                    }
                });
    }

    /**
     * 事件信息
     */
    private void refreshEventInfo(){
        // Redraws the join count and re-reads the creator from the event. It runs on start and
        // after every poll, so the header shows the counts just merged in.
        if (event != null) {
            countView.setText(event.getJoin_count() + " 参与");
            createUser = event.getCreate_user();
            refreshPusher();
        }
    }

    /**
     * 加载数据
     */
    private void loadMessages() {

        // With no event there is nothing to poll, and no further poll is scheduled.
        if (event == null) return;

        int minId = -1;
        String url;

        // With messages already loaded, the last one's id goes to the latest-messages endpoint;
        // for example, ids 3, 8 and 12 send 12. An empty list sends -1 to the full messages
        // endpoint.
        int size = messages.size();
        if (size > 0) {
            minId = messages.get(size - 1).getId();
            url = ApiRequestParams.apiUrl("/event/latest/messages");
        } else {
            url = ApiRequestParams.apiUrl("/event/messages");
        }

        httpClient.get(activity, url, ApiRequestParams.vidOptionalIdParams(event.getId(), minId),
                new EmptyCallback() {

                    @Override
                    public void onFailure(int statusCode, String resultData) {
                        if (polling) handler.sendEmptyMessageDelayed(-1, 3 * 1000);
                    }
                    @Override
                    public void onSuccess(int statusCode, String resultData) {

                        // The next poll is queued before the reply is read, so the chain continues
                        // even when no messages come back.
                        if (polling) handler.sendEmptyMessageDelayed(-1, 3 * 1000);
                        JSONObject result = JsonUtils.parseObject(resultData);
                        JSONArray eventMsgs = JsonUtils.getArray(result, "event_msgs");
                        JSONObject eventSign = JsonUtils.getObject(result, "event");
                        // A missing count falls back to its current value, so a reply without an
                        // event object leaves the counts as they were.
                        event.setJoin_count(JsonUtils.getInt(eventSign, "join_count", event.getJoin_count()));
                        event.setSign_count(JsonUtils.getInt(eventSign, "sign_count", event.getSign_count()));
                        refreshEventInfo();

                        int length = JsonUtils.length(eventMsgs);
                        if (length > 0) {

                            EventMsg msg;
                            for (int i = 0; i < length; i++) {

                                msg = new EventMsg(JsonUtils.getObjectAt(eventMsgs, i));
                                messages.add(msg);
                            }
                            // After appending, the list is sorted with EventMsg's own ordering,
                            // then scrolled to its end.
                            Collections.sort(messages);
                            messageAdapter.notifyDataSetChanged();
                            messageList.smoothScrollToPosition(messages.size());
                        }
                    }
                });
    }

    /**
     * 推送人
     */
    private void refreshPusher(){

        // Returns when there is no creator; otherwise it draws the avatar, the name and the follow
        // label.
        if (createUser == null) return;

        imageLoader.displayImage(createUser.getAvatar(), avatarView);
        pusherName.setText(createUser.displayNickName());

        if (createUser.getFollow_state() > 0) {
            concernButton.setText("已关注");
        } else {
            concernButton.setText("+关注");
        }
        // The share sheet is filled once, on the first call that has a creator; later calls only
        // redraw the header.
        if (shareTools.getShareContent() != null) return;

        Bitmap bitmap = BitmapCache.getBitmap(event.getCover());
        // The share link carries both the event id and the current user's id, and the cover image
        // comes from BitmapCache.
        String shareContent = ApiRequestParams.eventShareUrl(event.getId(), currentUser.getUserid());
        shareTools.initShareContent(shareContent, event.getSubject(), "苗木宝-打造永不落幕的苗交会", bitmap);
    }

    /**
     * 权限检测
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 0 is the camera request. If every result is granted, the camera opens;
            // otherwise a dialog appears, where choice 1 opens the app settings and choice 0 shows
            // a toast.
            case 0:
                if (allGranted(grantResults)) {
                    editPanel.openCamera();
                } else {
                    DialogUtils.ShowMissingPermission.show(this
                            , "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                    DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                        @Override
                        public void call(int result) {
                            switch (result) {
                                case 0:
                                    ToastUtils.show(EventPlayActivity.this, "没有相关权限或被拒绝，请到设置中开启");
                                    break;
                                case 1:
                                    openAppSettings();
                                    break;
                            }
                        }
                    });
                }
                break;
        }
    }

    private boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        // An empty result array counts as not granted.
        for (int granted : grantResults) {
            if (granted != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void openAppSettings() {
        // Opens this app's system details page, where the user can grant the denied permission.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + getPackageName()));

        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        // Clicks on any id not listed here go to the base class's onClick.
        switch (v.getId()) {

            case R.id.riv_event_close: // 关闭界面
                finish();
                break;
            case R.id.riv_event_chat: // 聊天
                // chatOpen is flipped first. A true value hides the panel; a false value shows it,
                // focuses the input and toggles the keyboard.
                if ((chatOpen = !chatOpen)) { // 隐藏输入面板
                    editPanel.setPanelHidden(true);
                } else { // 显示输入面板并弹出键盘
                    editPanel.setPanelHidden(false);
                    editPanel.requestInputFocus();
                    editPanel.toggleKeyboard();
                }
                break;
            case R.id.riv_event_avatar:
            case R.id.tv_event_pusher: // 用户头像或名称
                // The user window needs the creator, so taps before createUser is set are ignored.
                if (createUser != null) userWindow.show(contentLayout, createUser);
                break;
            case R.id.tv_event_count:
                openMembers();
                break;
            case R.id.tv_event_concern:
                toggleFollow();
                break;
            case R.id.riv_event_share:
                shareTools.show(contentLayout);
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * 隐藏键盘，同时隐藏输入面板并切换聊天标志
     * */
    @Override
    protected void hideKeyboard(IBinder token) {
        super.hideKeyboard(token);
        // Hiding the keyboard also hides the panel and flips chatOpen, so after an open panel is
        // closed this way, the next chat tap shows it again.
        editPanel.setPanelHidden(true);
        chatOpen = !chatOpen;
    }

    /**
     * 回调代码
     */
    @Override
    public void onSendCallBack(View v) { // 发送消息

        // The text is trimmed before the empty check and before sending, so whitespace-only input
        // only shows a toast.
        if (!TextUtils.isEmpty(editPanel.getInputText().trim())) {
            sendMessage(editPanel.getInputText().trim(), null);
        } else {
            ToastUtils.show(activity, "发送内容不能为空！");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag stops the poll chain once the request already in flight returns.
        polling = false;
    }
}
