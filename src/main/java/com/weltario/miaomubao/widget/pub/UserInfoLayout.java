/*
 * Fills a user summary block (avatar, certification badge, name, enterprise line and three counts)
 * from an XUser. Taps on it open that user's home page or a supply search limited to that user.
 * Views are looked up once in the constructor, and updateView stores the user that onClick later
 * reads, so taps do nothing until a non-null user has been set.
 */
package com.weltario.miaomubao.widget.pub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.SearchableSupplyActivity;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.beans.XUser;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 用户信息视图
 */

public class UserInfoLayout implements View.OnClickListener {
    private RoundedImageView riv_avatar;
    private ImageView iv_cer_state;
    private TextView tv_name;
    private TextView tv_enterprise;
    private TextView tv_supply_count;
    private TextView tv_concern_count;
    private TextView tv_be_concerned_count;

    private Context mContext;
    private XUser mUser;

    public UserInfoLayout(Activity activity) {
        // The ids are searched for in the decor view, so they must exist in this activity's
        // layout; mContext is then set to the activity itself, replacing the view's context.
        this(activity.getWindow().getDecorView());
        mContext = activity;
    }

    public UserInfoLayout(View view) {
        // Each clickable id must be present in the given view, since a missing one makes
        // findViewById return null and setOnClickListener throw.
        view.findViewById(R.id.tv_all_supplies).setOnClickListener(this);
        view.findViewById(R.id.tv_go_his_home).setOnClickListener(this);
        view.findViewById(R.id.ll_user_info).setOnClickListener(this);

        riv_avatar = (RoundedImageView) view.findViewById(R.id.riv_avatar);
        iv_cer_state = (ImageView) view.findViewById(R.id.iv_cer_state);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_enterprise = (TextView) view.findViewById(R.id.tv_enterprise);
        tv_supply_count = (TextView) view.findViewById(R.id.tv_supply_count);
        tv_concern_count = (TextView) view.findViewById(R.id.tv_concern_count);
        tv_be_concerned_count = (TextView) view.findViewById(R.id.tv_be_concerned_count);

        mContext = view.getContext();
    }

    public void updateView(XUser user) {
        mUser = user;

        // A null user leaves the views showing whatever they held before.
        if (mUser != null) {
            // The badge shows when either getCer_enterprise() or getCer_id() equals 1; INVISIBLE
            // keeps its space, so the layout does not shift.
            if (mUser.getCer_enterprise() == 1 || mUser.getCer_id() == 1) {
                iv_cer_state.setVisibility(View.VISIBLE);
                iv_cer_state.setImageResource(R.drawable.icon_cer_vip);
            } else {
                iv_cer_state.setVisibility(View.INVISIBLE);
            }

            ImageLoader.getInstance().displayImage(mUser.getAvatar(), riv_avatar, Constants.OPTIONS_AVATAR);
            tv_name.setText(mUser.displayNickName());
            tv_enterprise.setText(mUser.displayCertified());
            // Appending "" turns the count into a String, because setText(int) would treat the
            // number as a string resource id.
            tv_supply_count.setText(mUser.getSupply_count() + "");
            tv_concern_count.setText(mUser.getFolloweds_count() + "");
            tv_be_concerned_count.setText(mUser.getBeingfolloweds_count() + "");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_user_info:
            case R.id.tv_go_his_home:
                if (mUser != null) {
                    // The user object itself travels in the USER_INFO extra.
                    mContext.startActivity(new Intent(mContext, OtherUserHomeActivity.class)
                            .putExtra("USER_INFO", mUser));
                }
                break;
            case R.id.tv_all_supplies:
                if (mUser != null) {
                    Supply.SupplyFilter supplyFilter = new Supply.SupplyFilter();
                    // Limits the results to supplies whose create_userid equals this user's id.
                    supplyFilter.andParameter("create_userid = ?", mUser.getUserid());

                    Intent intent = new Intent(mContext, SearchableSupplyActivity.class);
                    intent.putExtra("INTENT_DO_NOT_EDIT_BOOL", true);
                    String supplyTitle = mUser.displayNickName() + "的供应";
                    intent.putExtra("INTENT_SUPPLY_TITLE_STRING", supplyTitle);
                    supplyFilter.mTag = supplyTitle;
                    // The filter reaches SearchableSupplyActivity through its static field, not
                    // through the intent, so it must be set before startActivity. The title goes
                    // both into the intent and into the filter's mTag.
                    SearchableSupplyActivity.supplyFilter = supplyFilter;
                    mContext.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }
}
