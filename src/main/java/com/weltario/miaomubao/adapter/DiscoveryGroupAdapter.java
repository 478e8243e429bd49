/*
 * Binds recommended groups into list rows that show the name, member and post counts, the avatar
 * and a join button whose text and style follow the user's membership state. The join button is
 * registered for the base adapter's child-click handling, and only the last row shows an extra
 * layout.
 */
package com.weltario.miaomubao.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.weltario.components.recyclerview.adapter.BaseQuickAdapter;
import com.weltario.components.recyclerview.adapter.BaseViewHolder;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DiscoveryGroupAdapter extends BaseQuickAdapter<Group, BaseViewHolder> {

    public DiscoveryGroupAdapter(@Nullable List<Group> data) {
        // Every row uses the recommend-group item layout.
        super(R.layout.item_recommend_group, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Group item) {
        RoundedImageView siv_groud = helper.getView(R.id.siv_groud);
        TextView tv_groundName = helper.getView(R.id.tv_groundName);
        TextView tv_groundpeople = helper.getView(R.id.tv_groundpeople);
        TextView tv_groundpost = helper.getView(R.id.tv_groundpost);
        TextView tv_jion = helper.getView(R.id.tv_jion);
        RelativeLayout relativeLayout = helper.getView(R.id.rl_empty);
        // Registers the join button for child clicks on every bind, including binds of recycled
        // rows.
        helper.addOnClickListener(R.id.tv_jion);

        if (item != null) {
            // rl_empty is visible only on the final row, e.g. with 5 groups only adapter position
            // 4 shows it.
            if (helper.getAdapterPosition() == getData().size() - 1) {
                relativeLayout.setVisibility(View.VISIBLE);
            } else {
                relativeLayout.setVisibility(View.GONE);
            }
            String avatar = item.getAvatar();
            String groundName = item.getName();
            int countMember = item.getCount_member();
            int countTopic = item.getCount_topic();
            tv_groundName.setText(groundName);
            tv_groundpeople.setText("成员" + countMember);
            tv_groundpost.setText("帖子" + countTopic);
            ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(avatar), siv_groud, AppConstants.groupHeadOptions);
            int memberState = item.getMember_state();
            // Member states -1, 40 and 41 get a green button with white text that offers to join,
            // or to apply when join equals 2.
            if (memberState == -1 || memberState == 40 || memberState == 41) {
                if (item.getJoin() == 2) {
                    tv_jion.setText("申请");
                } else {
                    tv_jion.setText("加入");
                }
                tv_jion.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.green_r4));
                tv_jion.setTextColor(mContext.getResources().getColor(R.color.color_ffffff));
            } else {
                if (memberState == 1) {
                    tv_jion.setText("已加入");
                } else {
                    tv_jion.setText("已申请");
                }
                tv_jion.setBackgroundDrawable(null);
                tv_jion.setTextColor(mContext.getResources().getColor(R.color.color_aaaaaa));
            }
        }
    }
}
