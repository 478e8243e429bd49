/*
 * Settings screen for a private-message session with another user. It is opened with a serialized
 * XUser under "USER_INFO" and a session id under "SESSION_ID". It shows that user's avatar,
 * display name and signature, and offers three actions: open their home page, clear the session,
 * or add them to the blacklist. The last two sit behind confirmation dialogs that are built on
 * first use and reused. Clearing posts to "/inbox/session/empty" and sets result 330 on success;
 * blacklisting posts the user id to "/inbox/blacklist/create" and reports only through a toast.
 */
package com.weltario.miaomubao.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltario.components.DialogUtils;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class UserSettingInSessionActivity extends BaseActivity {
    private TextView nameView;
    private TextView signView;
    private RoundedImageView avatarView;
    /**
     * Null when the launching intent carried no "USER_INFO" extra; sessionId is likewise null
     * without "SESSION_ID".
     */
    private XUser user;
    private String sessionId = null;
    /**
     * Created lazily on the first matching click and kept for later clicks, so each dialog is
     * built once per screen.
     */
    private Dialog clearDialog = null;
    private Dialog blacklistDialog = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_setting_in_session;
    }
    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("设置");
        findViewById(R.id.tv_empty_inbox).setOnClickListener(this);
        findViewById(R.id.ll_user_head_lay).setOnClickListener(this);
        findViewById(R.id.add_to_blacklist).setOnClickListener(this);

        avatarView = (RoundedImageView) findViewById(R.id.riv_avatar);
        nameView = (TextView) findViewById(R.id.tv_user_name);
        signView = (TextView) findViewById(R.id.tv_sign);

        user = (XUser) getIntent().getSerializableExtra("USER_INFO");
        sessionId = getIntent().getStringExtra("SESSION_ID");
        // Without a user, the header views keep their layout defaults.
        if (null != user) {
            imageLoader.displayImage(user.getAvatar(), avatarView, AppConstants.meHeadOptions);
            nameView.setText(user.displayNickName());
            signView.setText(user.getSignature());
        }
    }

    @Override
    protected void initListener() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_empty_inbox: //删除聊天记录
                if (null == clearDialog) {
                    // The confirm button triggers clearSession; dismissing the dialog sends
                    // nothing.
                    clearDialog = DialogUtils.createConfirmDialog(activity, "删除聊天记录",
                            "确定删除该记录吗？", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearSession();
                                }
                            });
                }
                clearDialog.show();
                break;
            case R.id.ll_user_head_lay:
                // Passes the same XUser on under the same "USER_INFO" key that this screen was
                // opened with.
                startActivity(new Intent(activity, OtherUserHomeActivity.class).
                        putExtra("USER_INFO", user));
                break;
            case R.id.riv_avatar:
                startActivity(new Intent(activity, ShowImageActivity.class)
                        .putExtra(ShowImageActivity.EXTRA_URL, user.getAvatar()));
                break;
            case R.id.add_to_blacklist: //添加到黑名单
                // Same lazy pattern as the clear dialog; confirming calls addToBlacklist.
                if (null == blacklistDialog) {
                    blacklistDialog = DialogUtils.createConfirmDialog(activity, "确认加入黑名单",
                            "加入黑名单后，你将不再收到对方的信息，并且彼此看不到对方的动态更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    addToBlacklist();
                                }
                            });
                }
                blacklistDialog.show();

                break;
        }
        super.onClick(v);
    }

    /**
     * A missing user shows the failure toast without sending a request. Otherwise it posts the
     * user's id, and only a message of "OK" counts as success; any other message or a network
     * failure shows the failure toast.
     */
    private void addToBlacklist() {
        if (null == user) {
            ToastUtils.showToast(activity, "加入黑名单失败！");
            return;
        }
        String url = ApiRequestParams.apiUrl("/inbox/blacklist/create");
        HttpRequest.RequestParams params = ApiRequestParams.userIdValueParams(user.getUserid());
        LogUtils.debug("http request : ----- " + url + "?" + params);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtils.showToast(activity, "加入黑名单失败！");
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                JSONObject object = JsonUtils.toJsonObject(responseString);
                String result = JsonUtils.getString(object, "message");
                if ("OK".equals(result)) {
                    ToastUtils.showToast(activity, "加入黑名单成功！");
                } else {
                    ToastUtils.showToast(activity, "加入黑名单失败！");
                }

            }
        });
    }

    /**
     * Empties the session identified by sessionId. On an "OK" message it sets result 330, which
     * the launching activity can read in onActivityResult. A non-JSON response or a network
     * failure leaves no message.
     */
    private void clearSession() {
        presenter.post(activity, ApiRequestParams.apiUrl("/inbox/session/empty"), ApiRequestParams.sessionParams(sessionId), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (null == activity) {
                    return;
                }
                JSONObject result = JsonUtils.toJsonObject(responseString);
                if (null == result) {
                    return;
                }
                String message = JsonUtils.getString(result, "message");
                if ("OK".equals(message)) {
                    ToastUtils.showToast(activity, "清空私信成功");
                    setResult(330);
                } else {
                    ToastUtils.showToast(activity, "清空私信失败");
                }

            }

            @Override
            public void onFailure(int statusCode, String responseString) {

            }
        });
    }

    @Override
    protected void initData() {

    }
}
