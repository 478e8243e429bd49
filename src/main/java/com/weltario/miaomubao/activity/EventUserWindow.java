/*
 * Shows a full-screen popup card for one user, reused for whichever user is passed to show(), with
 * follow, chat, home-page and, in event mode, mute actions. show() records the user in shownUser,
 * builds the views and the PopupWindow the first time, then starts two independent requests: a
 * profile refresh that redraws the card, and, in event mode, a lookup of the user's join record
 * for eventId that drives the mute button. Every callback compares its own user with shownUser by
 * reference and drops its result once the card has moved to another user. The follow and mute
 * toggles change local state only after the server reports success. All taps arrive through
 * onClick.
 */
package com.weltario.miaomubao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动用户信息弹窗
 */
public class EventUserWindow implements View.OnClickListener {
    private Context context;
    private XUser loginUser;
    /**
     * User currently on the card; show() sets it before any request starts, so replies for an
     * earlier user can be recognised and ignored.
     */
    private XUser shownUser;
    /**
     * When true, show() keeps the mute button visible and loadEventJoinUser fetches the join
     * record for eventId; both values stay fixed for the life of the window.
     */
    private boolean eventMode = false;
    private int eventId = 0;

    private View contentView = null;
    private PopupWindow popupWindow;
    private TextView closeView;
    private RoundedImageView avatarView;
    private ImageView certIcon;
    private TextView nicknameView;
    private TextView certifiedView;
    private TextView concernCountView;
    private TextView concernedCountView;
    private ImageView concernStateIcon;
    private TextView concernStateView;
    private TextView chatView;
    private TextView homeView;
    private TextView forbiddenView;

    private int greyColor;
    private int greenColor;

    /**
     * Join record of shownUser in event mode. It is null while the lookup is pending, for the
     * login user, and after a failed lookup; toggleForbidden does nothing while it is null.
     */
    private EventJoinUser eventJoinUser = null;
    private HttpRequest httpClient;

    /**
     * Join record parsed from the server's JSON. state picks the mute button label and the toggle
     * target, and version is sent with each review request.
     */
    private static class EventJoinUser {
        private int state;
        private int version;
        private String createTime;
        private int type;
        private int id;

        private EventJoinUser(JSONObject object) {
            state = JsonUtils.getInt(object, "state");
            version = JsonUtils.getInt(object, "version");
            createTime = JsonUtils.getString(object, "create_time");
            type = JsonUtils.getInt(object, "type");
            id = JsonUtils.getInt(object, "id");
        }
    }


    /**
     * Both colours are resolved once here and reused by refreshViews for the follow label.
     */
    public EventUserWindow(Context context, XUser loginUser, boolean eventMode, int eventId) {
        this.context = context;
        this.loginUser = loginUser;
        greyColor = ColorUtils.getColor(context, R.color.grey_rgb170);
        greenColor = ColorUtils.getColor(this.context, R.color.green_g155_main);
        httpClient = HttpClientManager.getClient();
        this.eventMode = eventMode;
        this.eventId = eventId;
    }

    /**
     * True only when both users exist and have the same non-empty id. With a null loginUser every
     * user counts as someone else.
     */
    private boolean isSelf(XUser user) {
        return user != null && !TextUtils.isEmpty(user.getUserid())
                && loginUser != null && user.getUserid().equals(loginUser.getUserid());
    }

    /**
     * Sends the user's id to /users/id and redraws the card from the reply. Because show() does
     * not draw the card beforehand, the previous user's data stays visible until this callback
     * runs.
     */
    private void refreshUser(final XUser user) {
        if (user != null) {
            String url = ApiRequestParams.apiUrl("/users/id");
            HttpRequest.RequestParams requestParams = ApiRequestParams.userIdsParams(user.getUserid());
            httpClient.put(context, url, requestParams, new EmptyCallback() {
                @Override
                public void onFailure(int statusCode, String responseString) {
                    // On failure the passed-in user is still drawn, so the popup never stays
                    // blank, unless another user is shown by now.
                    if (user != shownUser) return;
                    refreshViews(user);
                }

                @Override
                public void onSuccess(int statusCode, String responseString) {
                    // Only the first entry of "users" is merged into the passed object. An empty
                    // or missing array leaves its fields unchanged, and they are still drawn
                    // below.
                    JSONObject jObject = JsonUtils.toJsonObject(responseString);
                    JSONArray array = JsonUtils.getArray(jObject, "users");
                    if (!JsonUtils.isEmpty(array)) {
                        user.updateFromJson(JsonUtils.getObject(array, 0));
                    }
                    if (user != shownUser) return;
                    refreshViews(user);
                }
            });
        }
    }

    /**
     * Loads the shown user's join record for eventId, so the mute button reflects that user.
     * Outside event mode, or with a null user, nothing happens and the old record is kept.
     */
    private void loadEventJoinUser(final XUser user) {
        if (eventMode && user != null) {
            // Cleared before the request so a previous user's record never drives the button while
            // the new lookup is pending.
            eventJoinUser = null;
            // The login user gets no request; with the record null, updateForbiddenView hides the
            // button for them.
            if(isSelf(user)) {
                updateForbiddenView();
                return;
            }
            String url = ApiRequestParams.apiUrl("/event/join/users");
            HttpRequest.RequestParams requestParams = ApiRequestParams.vidStateUserParams(eventId, -1, -1, user.getUserid());
            httpClient.post(context, url, requestParams, new EmptyCallback() {
                @Override
                public void onFailure(int statusCode, String responseString) {
                    if (user != shownUser) return;
                    updateForbiddenView();
                }

                @Override
                public void onSuccess(int statusCode, String responseString) {
                    // The stale check runs before parsing, so a late reply cannot overwrite the
                    // record belonging to the current user.
                    if (user != shownUser) return;
                    JSONObject jObject = JsonUtils.toJsonObject(responseString);
                    jObject = JsonUtils.getObject(jObject, "event_join_user");
                    eventJoinUser = new EventJoinUser(jObject);
                    updateForbiddenView();
                }
            });
        }
    }

    /**
     * Flips the record between state 2 and 1: state 2 becomes 1, and any other value (for example
     * 0 or 1) becomes 2. The current version is sent along with the target state.
     */
    private void toggleForbidden() {
        if (eventJoinUser != null) {
            final int targetState = eventJoinUser.state == 2 ? 1 : 2;
            // Captured so the callback updates the same object whose id and version were sent,
            // even if a lookup for another user has since replaced eventJoinUser.
            final EventJoinUser joinUser = eventJoinUser;
            String url = ApiRequestParams.apiUrl("/event/join/user/review");
            HttpRequest.RequestParams requestParams = ApiRequestParams.idStateVersionParams(eventJoinUser.id, targetState, eventJoinUser.version);
            httpClient.put(context, url, requestParams, new EmptyCallback() {
                @Override
                public void onFailure(int statusCode, String responseString) {
                }

                @Override
                public void onSuccess(int statusCode, String responseString) {
                    if (JsonUtils.isSuccess(responseString)) {
                        ToastUtils.show(context, "禁言成功");
                        // After a success the version is raised by one, so the next toggle sends
                        // the new value; the label is redrawn only if this record is still the one
                        // on screen.
                        joinUser.version += 1;
                        joinUser.state = targetState;
                        if (joinUser == eventJoinUser) updateForbiddenView();
                    } else {
                        ToastUtils.show(context, "禁言失败");
                    }
                }
            });
        }
    }

    /**
     * With a record, the button is shown with a label by state: 解除禁言 for state 2, 禁言 otherwise.
     * Without a record it is hidden only for the login user; for anyone else it keeps its current
     * visibility, which show() set to visible in event mode.
     */
    private void updateForbiddenView() {
        if (eventMode && eventJoinUser != null) {
            forbiddenView.setVisibility(View.VISIBLE);
            if (eventJoinUser.state == 2) {
                forbiddenView.setText("解除禁言");
            } else {
                forbiddenView.setText("禁言");
            }
        } else {
            if (isSelf(shownUser))
                forbiddenView.setVisibility(View.GONE);
        }
    }

    /**
     * The cert icon shows when either the enterprise or the id certification flag is 1. The green
     * 加关注 state appears only for another user with follow_state 0; the login user and followed
     * users always get the grey 已关注 state.
     */
    private void refreshViews(XUser user) {
        if (user != null) {
            ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView);
            if (user.getCer_enterprise() == 1 || user.getCer_id() == 1) {
                certIcon.setVisibility(View.VISIBLE);
            } else {
                certIcon.setVisibility(View.GONE);
            }
            nicknameView.setText(user.displayNickName());
            String certifiedInfo = user.displayCertified();
            if (!TextUtils.isEmpty(certifiedInfo)) {
                certifiedView.setVisibility(View.VISIBLE);
                certifiedView.setText("认证信息：" + certifiedInfo);
            } else {
                certifiedView.setVisibility(View.GONE);
            }
            concernCountView.setText("关注 " + user.getFolloweds_count());
            concernedCountView.setText("被关注 " + user.getBeingfolloweds_count());
            if (!isSelf(user) && user.getFollow_state() == 0) {
                concernStateIcon.setImageResource(R.drawable.icon_addfouse);
                concernStateView.setTextColor(greenColor);
                concernStateView.setText("加关注");
            } else {
                concernStateIcon.setImageResource(R.drawable.icon_foused);
                concernStateView.setTextColor(greyColor);
                concernStateView.setText("已关注");
            }
        }
    }

    /**
     * The follow_state read at send time picks the endpoint (0 creates, anything else deletes) and
     * the value stored on success. The login user and null are ignored.
     */
    private void toggleFollow(final XUser user) {
        if (user == null)
            return;
        if (isSelf(user))
            return;
        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        params.put("followed_userid", user.getUserid());
        final int followState = user.getFollow_state();
        String url;
        if (followState == 0) {
            url = ApiRequestParams.apiUrl("/discover/followed/create");
        } else {
            url = ApiRequestParams.apiUrl("/discover/followed/delete");
        }
        httpClient.put(context, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (context == null)
                    return;
                // The local follow_state changes only after a success reply, so a failed request
                // leaves the card unchanged.
                if (JsonUtils.isSuccess(responseString)) {
                    if (followState == 0) {
                        ToastUtils.show(context, "关注成功");
                        user.setFollow_state(1);
                    } else {
                        ToastUtils.show(context, "取消关注成功");
                        user.setFollow_state(0);
                    }
                    refreshViews(user);
                }
            }
        });
    }

    public void show(View rootView, final XUser user) {
        shownUser = user;
        // The layout is inflated and listeners are attached only on the first call; later calls
        // reuse the same views.
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.pop_event_user_info, null);
            closeView = (TextView) contentView.findViewById(R.id.tv_pop_close);
            avatarView = (RoundedImageView) contentView.findViewById(R.id.riv_pop_avatar);
            certIcon = (ImageView) contentView.findViewById(R.id.iv_pop_cer);
            nicknameView = (TextView) contentView.findViewById(R.id.tv_pop_nickname);
            certifiedView = (TextView) contentView.findViewById(R.id.tv_pop_cered);
            concernCountView = (TextView) contentView.findViewById(R.id.tv_pop_concern);
            concernedCountView = (TextView) contentView.findViewById(R.id.tv_pop_concerned);
            concernStateIcon = (ImageView) contentView.findViewById(R.id.iv_pop_concern_state);
            concernStateView = (TextView) contentView.findViewById(R.id.tv_pop_concern_state);
            chatView = (TextView) contentView.findViewById(R.id.tv_pop_chat);
            homeView = (TextView) contentView.findViewById(R.id.tv_pop_home);
            forbiddenView = (TextView) contentView.findViewById(R.id.tv_pop_forbidden);
            // Initial visibility only; updateForbiddenView adjusts it once the join lookup
            // settles.
            if (eventMode) {
                forbiddenView.setVisibility(View.VISIBLE);
            } else {
                forbiddenView.setVisibility(View.GONE);
            }

            contentView.findViewById(R.id.fl_pop_blank).setOnClickListener(this);
            closeView.setOnClickListener(this);
            chatView.setOnClickListener(this);
            homeView.setOnClickListener(this);
            forbiddenView.setOnClickListener(this);
            concernStateIcon.setOnClickListener(this);
            concernStateView.setOnClickListener(this);
        }

        // Both requests run in parallel. Their reply order does not matter, because refreshViews
        // never touches the mute button and updateForbiddenView touches nothing else.
        refreshUser(user);
        loadEventJoinUser(user);

        // Created once, matching the parent in both directions. ColorDrawable takes ARGB, so
        // 0x90000000 gives a translucent black backdrop behind the card.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setAnimationStyle(R.style.popupAnimation2);
            ColorDrawable cd = new ColorDrawable(0x90000000);
            popupWindow.setBackgroundDrawable(cd);
        }
        // If the popup is already open, only the data is refreshed, so calling show for another
        // user swaps the content in place.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A tap on the blank area around the card dismisses it, just like the close label.
            case R.id.fl_pop_blank:
            case R.id.tv_pop_close: {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            }
            case R.id.iv_pop_concern_state:
            case R.id.tv_pop_concern_state: {
                toggleFollow(shownUser);
                break;
            }
            case R.id.tv_pop_chat: {
                Intent intent = new Intent(context, SessionActivity.class);
                // The shown user is passed as an extra under the key the target activity reads;
                // the home-page case below does the same with USER_INFO.
                intent.putExtra("CURRENT_TALKING_USER", shownUser);
                context.startActivity(intent);
                break;
            }
            case R.id.tv_pop_home: {
                Intent intent = new Intent(context, OtherUserHomeActivity.class);
                intent.putExtra("USER_INFO", shownUser);
                context.startActivity(intent);
                break;
            }
            case R.id.tv_pop_forbidden: {
                toggleForbidden();
                break;
            }
        }
    }
}
