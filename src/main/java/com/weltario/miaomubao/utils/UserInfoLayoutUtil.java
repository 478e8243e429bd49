/*
 * Fills a user-info header (avatar, nickname and three marker labels) from an XUser, and opens
 * that user's home screen when the header is tapped. The two constructors differ only in where
 * views are looked up, the activity's content or a given root view, and that same root is later
 * searched for the clickable layout. updateUserInfo may be called repeatedly; it redraws the views
 * and swaps the user the existing click handler will open.
 */
package com.weltario.miaomubao.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.widget.pub.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 用户布局类
 *
 */
@Deprecated
public class UserInfoLayoutUtil {
    private RoundedImageView siv_user_head;
    private TextView tv_user_name;
    private TextView tv_cer_vip;
    private TextView tv_cer_name;
    private TextView tv_cer_enterprise;
    private Activity activity;
    private View.OnClickListener listener = null;
    private XUser currentUser;
    private View view;

    public UserInfoLayoutUtil(Activity activity) {
        this.activity = activity;

        // Views are looked up in the activity's current content, so its layout must already be
        // set.
        siv_user_head = activity.findViewById(R.id.siv_user_head);
        tv_user_name = activity.findViewById(R.id.tv_user_name);
        tv_cer_vip = activity.findViewById(R.id.tv_cer_vip);
        tv_cer_name = activity.findViewById(R.id.tv_cer_name);
        tv_cer_enterprise = activity.findViewById(R.id.tv_cer_enterprise);
    }

    public UserInfoLayoutUtil(Activity activity, View view) {
        this.activity = activity;
        this.view = view;

        siv_user_head = view.findViewById(R.id.siv_user_head);
        tv_user_name = view.findViewById(R.id.tv_user_name);
        tv_cer_vip = view.findViewById(R.id.tv_cer_vip);
        tv_cer_name = view.findViewById(R.id.tv_cer_name);
        tv_cer_enterprise = view.findViewById(R.id.tv_cer_enterprise);
    }

    public void updateUserInfo(final XUser xUser) {
        if (xUser != null) {
            ImageLoader.getInstance().displayImage(
                    xUser.getAvatar(),
                    siv_user_head,
                    Constants.OPTIONS_AVATAR);
            // 显示昵称
            tv_user_name.setText(xUser.displayNickName());

            // Only the value 1 shows a marker; 0 or any other value hides it.
            if (1 == xUser.getCer_enterprise()) {
                tv_cer_enterprise.setVisibility(View.VISIBLE);
            } else {
                tv_cer_enterprise.setVisibility(View.GONE);
            }
            if (1 == xUser.getCer_id()) {
                tv_cer_name.setVisibility(View.VISIBLE);
            } else {
                tv_cer_name.setVisibility(View.GONE);
            }
            // Any level above 0 shows the vip label.
            if (xUser.getLevel() > 0) {
                tv_cer_vip.setVisibility(View.VISIBLE);
            } else {
                tv_cer_vip.setVisibility(View.GONE);
            }
            // 点击用户信息布局进入个人主页
            currentUser = xUser;
            // The listener is built and attached once; later calls only replace currentUser, which
            // it reads on each click, so the latest user is opened.
            if (listener == null) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole XUser is passed in the intent under the extra key "USER_INFO".
                        activity.startActivity(new Intent(
                                activity, OtherUserHomeActivity.class).putExtra(
                                "USER_INFO", currentUser));
                    }
                };
                // view is null only when the activity-based constructor was used.
                if (view == null) {
                    activity.findViewById(R.id.ll_user_info_lay).setOnClickListener(listener);
                } else {
                    view.findViewById(R.id.ll_user_info_lay).setOnClickListener(listener);
                }
            }
        } else {
            // A null user leaves the views as they were.
            LogUtils.e("-------------  update user error, because XUser is null  -------------");
        }
    }
}
