/*
 * Shows a full-screen popup with a user's profile inside an event, and lets the viewer chat, open
 * the user's home page, follow or unfollow the user, and, for managers, mute or unmute the user.
 * The view tree and PopupWindow are built once and then reused, so one instance can be pointed at
 * different users. Each call to initOrShowBy starts two independent asynchronous loads, one for
 * profile details and one for the user's join state. Each load's callback redraws only if its user
 * is still mCurrentUser, so late replies about an earlier user never overwrite the views.
 */
package com.weltario.miaomubao.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.SessionActivity;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.MyHTTP;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.core.HttpCompat;
import com.weltario.miaomubao.net.core.SingleCallback;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventUserWindow implements View.OnClickListener {

    private Context mContext;
    private PopupWindow mWindow;
    /**
     * The user the popup currently shows; async callbacks compare their captured user with this
     * reference to drop stale replies.
     */
    private XUser mCurrentUser;
    private XUser mMyUser;
    /**
     * Fixed at construction; decides whether the mute button exists and whether join state is ever
     * loaded.
     */
    private boolean mIsManager = false;
    /**
     * Passed to getEventJoinUsers when loading the shown user's join record.
     */
    private int mVid = 0;
    /**
     * Null until the first initOrShowBy; the non-null check makes inflation and listener wiring
     * happen only once.
     */
    private View mRootView = null;

    private TextView mTvPopClose;
    private RoundedImageView mRivPopAvatar;
    private ImageView mIvPopCer;
    private TextView mTvPopNickname;
    private TextView mTvPopCered;
    private TextView mTvPopConcern;
    private TextView mTvPopConcerned;
    private ImageView mIvPopConcernState;
    private TextView mTvPopConcernState;
    private TextView mTvPopChat;
    private TextView mTvPopHome;
    private TextView mTvPopForbidden;

    /**
     * Join record of the shown user, loaded only for managers; null while loading, after failure,
     * or when managers view themselves, and setForbidden does nothing while it is null.
     */
    private JoinUserState mUserState = null;
    private int mColorGrey;
    private int mColorGreen;

    private HttpCompat mHttpCompat;

    /**
     * Parsed join record; state 2 is the value for which the button offers lifting the mute, and
     * version and id are sent back by setForbidden.
     */
    private static class JoinUserState {
        private int state;
        private int version;
        private String create_time;
        private int type;
        private int id;

        private JoinUserState(JSONObject jsonObject) {
            state = JsonUtils.getInt(jsonObject, "state");
            version = JsonUtils.getInt(jsonObject, "version");
            create_time = JsonUtils.getString(jsonObject, "create_time");
            type = JsonUtils.getInt(jsonObject, "type");
            id = JsonUtils.getInt(jsonObject, "id");
        }
    }

    /**
     * Resolves both follow-button colours once so updateViewByUser only applies stored ints.
     */
    public EventUserWindow(Context context, XUser myUser, boolean isManager, int vid) {
        mContext = context;
        mMyUser = myUser;
        mColorGrey = ColorUtils.getColor(mContext, R.color.grey_rgb170);
        mColorGreen = ColorUtils.getColor(mContext, R.color.green_g155_main);
        mHttpCompat = MyHTTP.getHttpCompat();
        mIsManager = isManager;
        mVid = vid;
    }

    /**
     * Safe to call while the popup is already showing: the views are refilled for the new user and
     * showAtLocation is skipped.
     */
    public void initOrShowBy(View parent, XUser xUser) {
        mCurrentUser = xUser;
        if (mRootView == null) {
            mRootView = LayoutInflater.from(mContext).inflate(R.layout.pop_event_user_info, null);
            mTvPopClose = (TextView) mRootView.findViewById(R.id.tv_pop_close);
            mRivPopAvatar = (RoundedImageView) mRootView.findViewById(R.id.riv_pop_avatar);
            mIvPopCer = (ImageView) mRootView.findViewById(R.id.iv_pop_cer);
            mTvPopNickname = (TextView) mRootView.findViewById(R.id.tv_pop_nickname);
            mTvPopCered = (TextView) mRootView.findViewById(R.id.tv_pop_cered);
            mTvPopConcern = (TextView) mRootView.findViewById(R.id.tv_pop_concern);
            mTvPopConcerned = (TextView) mRootView.findViewById(R.id.tv_pop_concerned);
            mIvPopConcernState = (ImageView) mRootView.findViewById(R.id.iv_pop_concern_state);
            mTvPopConcernState = (TextView) mRootView.findViewById(R.id.tv_pop_concern_state);
            mTvPopChat = (TextView) mRootView.findViewById(R.id.tv_pop_chat);
            mTvPopHome = (TextView) mRootView.findViewById(R.id.tv_pop_home);
            mTvPopForbidden = (TextView) mRootView.findViewById(R.id.tv_pop_forbidden);
            // Set only at first inflation; after that, updateForbiddenState changes visibility and
            // text per user.
            mTvPopForbidden.setVisibility(mIsManager ? View.VISIBLE : View.GONE);

            mRootView.findViewById(R.id.fl_pop_blank).setOnClickListener(this);
            mTvPopClose.setOnClickListener(this);
            mTvPopChat.setOnClickListener(this);
            mTvPopHome.setOnClickListener(this);
            mTvPopForbidden.setOnClickListener(this);
            mIvPopConcernState.setOnClickListener(this);
            mTvPopConcernState.setOnClickListener(this);
        }
        // Both requests start before the window is shown; until they answer, the views still hold
        // the previous user's data.
        loadUserDetail(xUser);
        loadUserState(xUser);

        if (mWindow == null) {
            mWindow = new PopupWindow(mRootView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            mWindow.setAnimationStyle(R.style.popupAnimation2);
            // Semi-transparent black backdrop behind the card.
            mWindow.setBackgroundDrawable(new ColorDrawable(0x90000000));
        }
        if (!mWindow.isShowing()) {
            mWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Does nothing for null, and fills every profile view from the given XUser object.
     */
    private void updateViewByUser(XUser user) {
        if (user != null) {
            ImageLoader.getInstance().displayImage(user.getAvatar(), mRivPopAvatar);

            // The badge appears if either certification flag equals 1.
            if (user.getCer_enterprise() == 1 || user.getCer_id() == 1) {
                mIvPopCer.setVisibility(View.VISIBLE);
            } else {
                mIvPopCer.setVisibility(View.GONE);
            }

            mTvPopNickname.setText(user.displayNickName());

            String cerTest = user.displayCertified();
            if (!TextUtils.isEmpty(cerTest)) {
                mTvPopCered.setVisibility(View.VISIBLE);
                mTvPopCered.setText("认证信息：" + cerTest);
            } else {
                mTvPopCered.setVisibility(View.GONE);
            }

            mTvPopConcern.setText("关注 " + user.getFolloweds_count());
            mTvPopConcerned.setText("被关注 " + user.getBeingfolloweds_count());
            // Viewers see themselves as already followed, so the follow action never shows for
            // their own profile.
            if (isMyself(user) || user.getFollow_state() != 0) {
                mIvPopConcernState.setImageResource(R.drawable.icon_foused);
                mTvPopConcernState.setTextColor(mColorGrey);
                mTvPopConcernState.setText("已关注");
            } else {
                mIvPopConcernState.setImageResource(R.drawable.icon_addfouse);
                mTvPopConcernState.setTextColor(mColorGreen);
                mTvPopConcernState.setText("加关注");
            }
        }
    }

    /**
     * Managers with a loaded record get the button, labelled by state: 2 gives the unmute label,
     * any other value gives the mute label. Otherwise it is hidden only when the shown user is the
     * viewer, and in every other case its visibility stays as it was.
     */
    private void updateForbiddenState() {
        if (mIsManager && mUserState != null) {
            mTvPopForbidden.setVisibility(View.VISIBLE);
            if (mUserState.state == 2) {
                mTvPopForbidden.setText("解除禁言");
            } else {
                mTvPopForbidden.setText("禁言");
            }
        } else if (isMyself(mCurrentUser)) {
            mTvPopForbidden.setVisibility(View.GONE);
        }
    }

    /**
     * False whenever either user or either user id is missing, so an unknown identity never counts
     * as self.
     */
    private boolean isMyself(XUser user) {
        return user != null
                && !TextUtils.isEmpty(user.getUserid())
                && mMyUser != null
                && user.getUserid().equals(mMyUser.getUserid());
    }

    @Override
    public void onClick(View v) {
        // The blank area around the card and the close label both dismiss the popup.
        switch (v.getId()) {
            case R.id.fl_pop_blank:
            case R.id.tv_pop_close:
                if (mWindow != null && mWindow.isShowing()) {
                    mWindow.dismiss();
                }
                break;
            case R.id.tv_pop_chat:
                Intent intent = new Intent(mContext, SessionActivity.class);
                // Sends the user object shown now, not the one the popup opened with.
                intent.putExtra("CURRENT_TALKING_USER", mCurrentUser);
                mContext.startActivity(intent);
                break;
            case R.id.tv_pop_home:
                Intent intent2 = new Intent(mContext, OtherUserHomeActivity.class);
                intent2.putExtra("USER_INFO", mCurrentUser);
                mContext.startActivity(intent2);
                break;
            case R.id.iv_pop_concern_state:
            case R.id.tv_pop_concern_state:
                watchOrNot(mCurrentUser);
                break;
            case R.id.tv_pop_forbidden:
                setForbidden();
                break;
        }
    }

    /**
     * Merges the first element of "users" into the same XUser instance that the caller passed in,
     * so the caller's object is updated too. The failure path still draws from the local data, so
     * the card is never left empty.
     */
    private void loadUserDetail(final XUser user) {
        if (user != null) {
            mHttpCompat.postForm(mContext, ServerApi.getUrl("/users/id"), ServerApi.getUserInfo(user.getUserid()), new SingleCallback() {
                @Override
                public void onSuccess(int requestCode, String result) {
                    JSONObject jsonObject = JsonUtils.getJSONObject(result);
                    JSONArray jsonArray = JsonUtils.getJSONArray(jsonObject, "users");
                    if (!JsonUtils.isEmpty(jsonArray)) {
                        user.updateFromJson(JsonUtils.getJSONObjectAt(jsonArray, 0));
                    }
                    // If initOrShowBy moved to another user during the request, skip the redraw;
                    // the data merge above has already happened.
                    if (user != mCurrentUser) {
                        return;
                    }
                    updateViewByUser(user);
                }

                @Override
                public void onFailure(int requestCode, String result) {
                    if (user != mCurrentUser) {
                        return;
                    }
                    updateViewByUser(user);
                }
            });
        }
    }

    /**
     * Clears mUserState first so that a mute toggle pressed during loading cannot act on the
     * previous user's record.
     */
    private void loadUserState(final XUser xUser) {
        if (mIsManager && xUser != null) {
            mUserState = null;
            if (isMyself(xUser)) {
                // With mUserState null this hides the button, so managers cannot mute themselves.
                updateForbiddenState();
            } else {
                mHttpCompat.get(mContext, ServerApi.getUrl("/event/join/users"), ServerApi.getEventJoinUsers(mVid, -1, -1, xUser.getUserid()), new SingleCallback() {
                    @Override
                    public void onSuccess(int requestCode, String result) {
                        // Discards the reply if the popup has moved on to another user.
                        if (xUser != mCurrentUser) {
                            return;
                        }
                        JSONObject jsonObject = JsonUtils.getJSONObject(result);
                        JSONObject user = JsonUtils.getJSONObject(jsonObject, "event_join_user");
                        mUserState = new JoinUserState(user);
                        updateForbiddenState();
                    }

                    @Override
                    public void onFailure(int requestCode, String result) {
                        updateForbiddenState();
                    }
                });
            }
        }
    }

    /**
     * Captures follow_state before the request, so the reply is read against the action that was
     * sent. For example, with state 0 the call goes to /discover/followed/create, and on success
     * the state becomes 1 and the button turns grey.
     */
    private void watchOrNot(final XUser user) {
        if (user == null) {
            return;
        }
        // Own profile: nothing to follow.
        if (isMyself(user)) {
            return;
        }
        HttpCompat.ParamsCompat paramsCompat = MyHTTP.newParamsCompat();
        paramsCompat.put("followed_userid", user.getUserid());
        final int state = user.getFollow_state();
        String api;
        if (state == 0) {
            api = ServerApi.getUrl("/discover/followed/create");
        } else {
            api = ServerApi.getUrl("/discover/followed/delete");
        }
        mHttpCompat.postForm(mContext, api, paramsCompat, new SingleCallback() {
            @Override
            public void onSuccess(int requestCode, String result) {
                // Guards against a popup whose context has been released before the reply arrives.
                if (mContext == null) {
                    return;
                }
                // Local state changes only on a server-confirmed result; failures and non-ok
                // replies leave the button as it was.
                if (JsonUtils.isResultOk(result)) {
                    if (state == 0) {
                        ToastUtils.showTextToast(mContext, "关注成功");
                        user.setFollow_state(1);
                    } else {
                        ToastUtils.showTextToast(mContext, "取消关注成功");
                        user.setFollow_state(0);
                    }
                    updateViewByUser(user);
                }
            }

            @Override
            public void onFailure(int requestCode, String result) {
            }
        });
    }

    /**
     * Toggles the mute state between 2 and 1 and sends the record id and current version with the
     * request. For example, state 2 with version 5 sends target 1 and version 5, and success
     * leaves the record at state 1, version 6.
     */
    private void setForbidden() {
        if (mUserState != null) {
            int targetState;
            if (mUserState.state == 2) {
                targetState = 1;
            } else {
                targetState = 2;
            }
            final int state = targetState;
            // Holds the record the request was made for, since mUserState may be replaced or
            // cleared before the reply arrives.
            final JoinUserState userState = mUserState;
            mHttpCompat.postForm(mContext, ServerApi.getUrl("/event/join/user/review"), ServerApi.eventUserReview(mUserState.id, targetState, mUserState.version), new SingleCallback() {
                @Override
                public void onSuccess(int requestCode, String result) {
                    if (JsonUtils.isResultOk(result)) {
                        ToastUtils.showTextToast(mContext, "禁言成功");
                        // Keeps the local version in step, so the next toggle sends the
                        // incremented value.
                        userState.version++;
                        userState.state = state;
                        // Redraw only if the record is still the one on screen.
                        if (userState == mUserState) {
                            updateForbiddenState();
                        }
                    } else {
                        ToastUtils.showTextToast(mContext, "禁言失败");
                    }
                }

                @Override
                public void onFailure(int requestCode, String result) {

                }
            });
        }
    }
}
