/*
 * Lists the groups the user has joined in a ListView, reusing row views through a holder stored as
 * the view's tag. Each row shows the group's name and avatar, an emblem chosen by the membership
 * type, and a badge with the count of new topics. Tapping a row clears that count, redraws the
 * list and opens GroupActivity for the group with request code 5135, so the hosting activity's
 * onActivityResult receives the outcome.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.components.DuPointer2;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.GroupActivity;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.beans.JoinedGroup;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class JoinedGroupAdapter extends AbsAdapter<JoinedGroup> {

    public JoinedGroupAdapter(Activity activity, List<JoinedGroup> items) {
        super(activity, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        JoinedGroupHolder holder;
        if (view == null) {
            holder = new JoinedGroupHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_community_joined_group, parent, false);
            holder.nameView = (TextView) view.findViewById(R.id.item_tv_name);
            holder.emblemView = (RoundedImageView) view.findViewById(R.id.item_iv_emblems);
            holder.unreadView = (DuPointer2) view.findViewById(R.id.item_dp_not_read);
            holder.avatarView = (RoundedImageView) view.findViewById(R.id.item_riv_image);
            holder.dividerView3 = view.findViewById(R.id.v_first_item_divider_line);
            // The row registers its holder's single OnClick once. Each bind only moves that
            // listener's position, so a recycled row opens the item it now shows.
            view.setOnClickListener(holder.clickListener);
            view.setTag(holder);
        } else {
            holder = (JoinedGroupHolder) view.getTag();
        }
        holder.dividerView3.setVisibility(View.VISIBLE);
        JoinedGroup jg = getItem(position);
        holder.clickListener.setPosition(position);
        if (jg != null) {
            Group g = jg.getGroup();
            if (g != null) {
                holder.nameView.setText(g.getName());
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(ToastUtils.getImageUrl(g.getAvatar()), holder.avatarView, AppConstants.groupHeadOptions);
            }
            int type = jg.getType();
            // Type 55 shows the group_leader drawable and 52 the group_manager drawable. Any other
            // type hides the emblem, which also clears one left over from a recycled row.
            if (type == 55) {
                holder.emblemView.setVisibility(View.VISIBLE);
                holder.emblemView.setImageResource(R.drawable.group_leader);
            } else if (type == 52) {
                holder.emblemView.setVisibility(View.VISIBLE);
                holder.emblemView.setImageResource(R.drawable.group_manager);
            } else {
                holder.emblemView.setVisibility(View.GONE);
            }
            int unReadCount = jg.getCount_new_topic();
            if (unReadCount > 0) {
                holder.unreadView.setVisibility(View.VISIBLE);
                // Counts above 99 are capped, so 150 shows as "99+" and 7 as "7".
                String countText = unReadCount > 99 ? "99+" : "" + unReadCount;
                holder.unreadView.setText(countText);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the layout.
                holder.unreadView.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    private class JoinedGroupHolder extends DividerHolder {
        private RoundedImageView avatarView;
        private RoundedImageView emblemView;
        private TextView nameView;
        private View dividerView3;
        private DuPointer2 unreadView;
        private OnClick clickListener;

        private JoinedGroupHolder() {
            clickListener = new OnClick();
        }
    }

    /**
     * One instance exists per holder. Its position is rewritten on every bind, so a tap resolves
     * the item its row currently shows.
     */
    private class OnClick implements View.OnClickListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            JoinedGroup jg = getItem(position);
            if (jg != null) {
                // The count is cleared on the item itself before the list redraws, so the redrawn
                // row hides its badge.
                jg.setCount_new_topic(0);
                notifyDataSetChanged();
                Group g = jg.getGroup();
                if (g != null) {
                    Intent intent = new Intent(getActivity(), GroupActivity.class);
                    // GroupActivity takes the group through its static currentGroup field rather
                    // than through the intent, so the field must be set before the activity
                    // starts. A joined entry without a group opens nothing.
                    GroupActivity.currentGroup = g;
                    getActivity().startActivityForResult(intent, 5135);
                }
            }
        }
    }
}
