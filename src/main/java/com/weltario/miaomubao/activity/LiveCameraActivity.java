/*
 * Runs the broadcaster side of a live event: it streams camera video to the event's push URL
 * through a LiveCameraFragment, and shows the event's creator, join count and a chat list that
 * refreshes itself. initBasic reads the event from the launching intent and builds the fragment
 * and all helpers. initListener then draws the header, fetches the first page of messages and
 * turns polling on; after that, each fetch schedules the next one three seconds later through the
 * handler. Chat input goes through EditPanelUtils, whose send button calls back into
 * onSendCallBack and then sendMessage. The toolbar buttons toggle mute, beauty, flash and camera
 * on the fragment, and local flags drive the matching icons and toasts.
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

import cn.welrolix.alirecord.LiveCameraFragment;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.EventMsgAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.beans.EventMsg;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.widget.pub.ShareTools;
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

public class LiveCameraActivity extends BaseActivity implements EditPanelUtils.OnSendCallBack {
    private EventMsgAdapter messageAdapter;
    private LinearLayout pushUserLayout;
    private ListView messageListView;
    private EventUserWindow userWindow;
    private RoundedImageView avatarImage;
    private RoundedImageView closeButton;
    private RoundedImageView chatButton;
    private RoundedImageView muteButton;
    private RoundedImageView beautyButton;
    private RoundedImageView lighterButton;
    private RoundedImageView cameraSwitchButton;
    private RoundedImageView shareButton;
    private TextView pusherName;
    private TextView concernText;
    private TextView countText;

    private EditPanelUtils editPanel;
    private LiveCameraFragment cameraFragment;
    private ShareTools shareTools;
    private View contentView;

    private Events event;
    private String pushUrl = null;

    /**
     * Local mirrors of the fragment's toggles; each click flips its flag and passes or reports the
     * new value, and nothing is ever read back from the fragment, so the flags reflect only the
     * clicks made here.
     */
    private boolean muted = false;
    private boolean frontCamera = false;
    private boolean flashLightOn = false;
    private boolean beautyOn = false;
    /**
     * Message list handed to EventMsgAdapter; loadMessages appends to it, sorts it and notifies
     * the adapter, and the id of its last element is the cursor for incremental fetches.
     */
    private List<EventMsg> eventMsgs = new ArrayList<>();
    /**
     * Filled from shared preferences in initBasic, then passed to the adapter and the user window
     * and used for the share URL.
     */
    private XUser user = new XUser();
    /**
     * True while the edit panel is hidden: initBasic flips it to true and hides the panel, and the
     * chat button hides the panel whenever its flip yields true.
     */
    private boolean chatOpen = false;

    /**
     * Together with lastSentContent, suppresses a repeated send of the same text while the
     * previous request is pending; either callback clears it.
     */
    private boolean sendingMsg = false;
    private String lastSentContent = null;

    /**
     * Set only after the first fetch has been started and cleared in onDestroy; each fetch
     * callback checks it before scheduling the next fetch.
     */
    private boolean polling = false;
    /**
     * Any message triggers one message fetch, whatever its what value; the fetch callbacks post
     * what = -1 with a 3000 ms delay, and that forms the polling loop.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadMessages();
        }
    };

    /**
     * Drops the call only when a send is in flight and the text equals the last one sent. For
     * example, tapping send twice on "hi" sends once, while "hi" then "ok" both go out. The media
     * argument goes into the request params, and every call in this class passes null.
     */
    private void sendMessage(String content, Media_ media) {
        if (sendingMsg && !TextUtils.isEmpty(content) && content.equals(lastSentContent))
            return;
        sendingMsg = true;
        lastSentContent = content;
        presenter.post(activity, ApiRequestParams.apiUrl("/event/message/create"),
                ApiRequestParams.vidMessageParams(event.getId(), content, media), new EmptyCallback() {
                    @Override
                    public void onFailure(int responseCode, String res) {
                        sendingMsg = false;
                    }

                    // A reply counts as success only when it carries a positive id; then the input
                    // is cleared, otherwise a "send failed, try again later" toast appears and the
                    // text stays for a retry.
                    @Override
                    public void onSuccess(int responseCode, String res) {
                        sendingMsg = false;
                        JSONObject obj = JsonUtils.parseJson(res);
                        int id = JsonUtils.getInt(obj, "id", -1);
                        if (id > 0) {
                            editPanel.setInputText("");
                        } else {
                            ToastUtils.showToast(activity, "发送失败，请稍候再试");
                        }
                    }
                });
    }

    /**
     * Redraws the header from the event: participant count, creator avatar and name, and the
     * follow label ("followed" when follow_state > 0, otherwise "+follow"). It does nothing when
     * there is no event or no creator.
     */
    private void refreshEventView() {

        if (event != null) {
            countText.setText(event.getJoin_count() + " 参与");

            XUser pushUser = event.getCreate_user();
            if (pushUser != null) {
                imageLoader.displayImage(pushUser.getAvatar(), avatarImage);
                pusherName.setText(pushUser.displayNickName());
                if (pushUser.getFollow_state() > 0) {
                    concernText.setText("已关注");
                } else {
                    concernText.setText("+关注");
                }
                // Share content is set up only while getWXThumbImage returns null. The share URL
                // is built from the event id and the current user's id, and the cover bitmap is
                // read from BitmapCache.
                if (shareTools.getWXThumbImage() == null) {
                    Bitmap bitmap = BitmapCache.getBitmap(event.getCover());
                    shareTools.initShareContent(ApiRequestParams.eventShareUrl(event.getId(), user.getUserid()),
                            event.getSubject(), "园艺通-打造永不落幕的苗交会", bitmap);
                }
            }
        }
    }

    /**
     * Fetches chat messages for the event. With an empty list it asks /event/messages with id -1
     * for the first page; otherwise it asks /event/latest/messages with the id of the last message
     * held, e.g. after loading messages up to id 57 the next poll passes 57. When event is null
     * nothing is fetched and no further poll is scheduled.
     */
    private void loadMessages() {
        if (event != null) {
            String url = ApiRequestParams.apiUrl("/event/messages");    //初次加载
            int latest_id = -1;
            if (eventMsgs.size() > 0) {
                url = ApiRequestParams.apiUrl("/event/latest/messages");
                latest_id = eventMsgs.get(eventMsgs.size() - 1).getId();
            }
            presenter.get(activity, url, ApiRequestParams.vidOptionalIdParams(event.getId(), latest_id),
                    new EmptyCallback() {
                        // Failures still schedule the next poll while polling is on, so an error
                        // does not end the loop.
                        @Override
                        public void onFailure(int responseCode, String res) {
                            if (polling)
                                handler.sendEmptyMessageDelayed(-1, 3000);
                        }

                        @Override
                        public void onSuccess(int responseCode, String res) {
                            // The next poll is scheduled before parsing, so the loop continues
                            // even when the reply holds no messages.
                            if (polling)
                                handler.sendEmptyMessageDelayed(-1, 3000);
                            JSONObject json = JsonUtils.parseJson(res);
                            JSONArray jsonArray = JsonUtils.getJSONArray(json, "event_msgs");
                            JSONObject jsonObject = JsonUtils.getJSONObject(json, "event");
                            // A count missing from the reply keeps its current value, because the
                            // current count is passed as the default.
                            event.setJoin_count(JsonUtils.getInt(jsonObject, "join_count", event.getJoin_count()));
                            event.setSign_count(JsonUtils.getInt(jsonObject, "sign_count", event.getSign_count()));
                            refreshEventView();
                            int count = JsonUtils.getArrayLength(jsonArray);
                            if (count > 0) {
                                EventMsg eventMsg;
                                for (int i = 0; i < count; i++) {
                                    eventMsg = new EventMsg(JsonUtils.getJSONObjectAt(jsonArray, i));
                                    eventMsgs.add(eventMsg);
                                }
                                // New messages are appended and the whole list is re-sorted by
                                // EventMsg's own ordering, so the last element, used as the next
                                // cursor, follows that ordering rather than arrival order.
                                Collections.sort(eventMsgs);
                                messageAdapter.notifyDataSetChanged();
                                // Scrolls toward the end of the list after new messages arrive.
                                messageListView.smoothScrollToPosition(eventMsgs.size());
                            }
                        }
                    });
        }

    }

    /**
     * Pushing follows visibility: onStart resumes the stream and onStop pauses it, so leaving the
     * screen stops sending video.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (cameraFragment != null)
            cameraFragment.switchPush(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cameraFragment != null)
            cameraFragment.switchPush(false);
    }

    /**
     * Besides hiding the keyboard, closes the edit panel and flips chatOpen, the same flag the
     * chat button toggles.
     */
    @Override
    protected void hideKeyboard(IBinder token) {
        super.hideKeyboard(token);
        editPanel.setPanelHidden(true);
        chatOpen = !chatOpen;
    }

    /**
     * Reads the event from the INTENT_EVENT_INFO extra; without one, pushUrl stays null and
     * eventId stays -1, and both are still passed on to the fragment, adapter and user window. The
     * fragment is set up with a 500–800 bitrate range that starts at 600 and with 30 frames per
     * second, then placed in fl_content.
     */
    @Override
    protected void initBasic(Bundle bundle) {
        int eventId = -1;
        event = (Events) getIntent().getSerializableExtra("INTENT_EVENT_INFO");
        if (event != null) {
            pushUrl = event.getLive_push_url();
            eventId = event.getId();
        }

        LiveCameraFragment.RequestBuilder builder = new LiveCameraFragment.RequestBuilder();
        cameraFragment = builder.bestBitrate(600)
                .cameraFacing(0)
                .rtmpUrl(pushUrl)
                .videoResolution(1)
                .portrait(false)
                .minBitrate(500).maxBitrate(800)
                .frameRate(30).initBitrate(600)
                .build();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, cameraFragment).commit();

        contentView = findViewById(R.id.fl_content);
        pushUserLayout = findViewById(R.id.ll_event_push_user);
        avatarImage = findViewById(R.id.riv_event_avatar);
        pusherName = findViewById(R.id.tv_event_pusher);
        concernText = findViewById(R.id.tv_event_concern);
        countText = findViewById(R.id.tv_event_count);
        closeButton = findViewById(R.id.riv_event_close);
        chatButton = findViewById(R.id.riv_event_chat);
        muteButton = findViewById(R.id.riv_event_mute);
        beautyButton = findViewById(R.id.riv_event_beauty);
        lighterButton = findViewById(R.id.riv_event_lighter);
        cameraSwitchButton = findViewById(R.id.riv_event_camera);
        shareButton = findViewById(R.id.riv_event_share);

        editPanel = new EditPanelUtils(activity);
        editPanel.initViews();
        editPanel.setSendHiddenWhenEmpty(false);
        // The assignment flips chatOpen from false to true and hides the panel, so the screen
        // opens with the chat input hidden.
        editPanel.setPanelHidden(chatOpen = !chatOpen);
        editPanel.setSendCallBack(this);
        // Passes the panel, its extra panel and the emoji board to BaseActivity's setIgnoredViews.
        setIgnoredViews(editPanel.getPanelView(), editPanel.getMorePanelView(), editPanel.getEmoBoardView());
        messageListView = findViewById(R.id.lv_event_message);

        // Fills user from shared preferences before it is handed to the adapter and the user
        // window.
        SharedPrefsUtil.loadObject(activity, user);
        messageAdapter = new EventMsgAdapter(activity, user, contentView, eventMsgs, true, eventId);
        userWindow = new EventUserWindow(activity, user, true, eventId);
        shareTools = new ShareTools(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pusher;
    }

    /**
     * Runs the first header refresh and message fetch, then enables polling; the fetch callbacks
     * read polling when they run, not when the fetch starts.
     */
    @Override
    protected void initListener() {
        refreshEventView();
        loadMessages();
        messageListView.setAdapter(messageAdapter);
        polling = true;
    }

    /**
     * Routes every toolbar and header click to onClick.
     */
    @Override
    protected void initData() {
        chatButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        pusherName.setOnClickListener(this);
        countText.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        beautyButton.setOnClickListener(this);
        lighterButton.setOnClickListener(this);
        cameraSwitchButton.setOnClickListener(this);
    }

    /**
     * Clearing polling ends the loop at the next fetch callback; a message already queued in the
     * handler still triggers one more fetch, whose callback then stops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        polling = false;
    }


    /**
     * Returns true only when there is at least one result and each one is PERMISSION_GRANTED; an
     * empty array, which Android returns when the request is interrupted, counts as denied.
     */
    private boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        boolean granted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    /**
     * Handles request code 0. On any denial it shows a camera-permission dialog: choice 0 toasts a
     * hint to enable the permission in settings, and choice 1 opens this app's settings page. When
     * all are granted, the edit panel opens the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            //permission
            if (!allGranted(grantResults)) {
                DialogUtils.ShowMissingPermission.show(
                        this, "温馨提示", "园艺通请求相机权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {

                    @Override
                    public void call(int requestCode) {
                        switch (requestCode) {
                            case 0:
                                ToastUtils.showToast(LiveCameraActivity.this, "没有相关权限或被拒绝，请到设置中开启");
                                break;
                            case 1:
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else {
                //granted
                editPanel.openCamera();
            }
        }
    }

    /**
     * Opens the system details page for this app, addressed by a package: URI built from the
     * package name.
     */
    @Override
    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    private void doNothing() {

    }

    /**
     * Sends the trimmed input; blank or whitespace-only text is rejected with an "empty content"
     * toast.
     */
    @Override
    public void onSendCallBack(View view) {
        if (!TextUtils.isEmpty(editPanel.getInputText().trim())) {
            sendMessage(editPanel.getInputText().trim(), null);
        } else {
            ToastUtils.showToast(activity, "发送内容不能为空！");
        }
    }

    /**
     * Avatar and name open the creator's profile window, the count label does nothing, and any
     * other id falls through to BaseActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_event_count:
                doNothing();
                break;
            case R.id.tv_event_pusher:
            case R.id.riv_event_avatar:
                if (event != null)
                    userWindow.show(contentView, event.getCreate_user());
                break;
            // chatOpen is flipped first; a result of true hides the panel, and false shows it,
            // focuses the input and toggles the keyboard.
            case R.id.riv_event_chat:
                if (chatOpen = !chatOpen) {
                    editPanel.setPanelHidden(true);
                } else {
                    editPanel.setPanelHidden(false);
                    editPanel.requestInputFocus();
                    editPanel.toggleKeyboard();
                }
                break;
            case R.id.riv_event_close:
                finish();
                break;
            case R.id.riv_event_share:
                shareTools.show(contentView);
                break;
            // Each toggle flips its flag inside the call, so the fragment, the toast and the icon
            // all see the new value. For example, the first mute tap sends true and shows the
            // "mute on" toast with the audio-off icon.
            case R.id.riv_event_mute:
                if (cameraFragment != null) {
                    cameraFragment.switchMute(muted = !muted);
                    ToastUtils.showToast(activity, "静音" + (!muted ? "关闭" : "开启"));
                    muteButton.setImageResource(muted ? R.drawable.event_audio_off : R.drawable.event_audio_on);
                }
                break;
            case R.id.riv_event_beauty:
                if (cameraFragment != null) {
                    cameraFragment.switchBeautyOn(beautyOn = !beautyOn);
                    ToastUtils.showToast(activity, "美颜" + (!beautyOn ? "关闭" : "开启"));
                    beautyButton.setImageResource(beautyOn ? R.drawable.event_beauty_on : R.drawable.event_beauty_off);
                }
                break;
            case R.id.riv_event_lighter:
                if (cameraFragment != null) {
                    cameraFragment.switchFlashLightOn(flashLightOn = !flashLightOn);
                    ToastUtils.showToast(activity, "闪光灯" + (!flashLightOn ? "关闭" : "开启"));
                    lighterButton.setImageResource(flashLightOn ? R.drawable.event_light_on : R.drawable.event_light_off);
                }
                break;
            // switchCamera takes no argument; frontCamera only picks the toast text, and it starts
            // from false whatever facing initBasic chose.
            case R.id.riv_event_camera:
                if (cameraFragment != null) {
                    cameraFragment.switchCamera();
                    ToastUtils.showToast(activity, "切换" + ((frontCamera = !frontCamera) ? "前置摄像头" : "后置摄像头"));
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
