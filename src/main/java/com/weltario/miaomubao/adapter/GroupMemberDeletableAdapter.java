/*
 * Shows group members with avatar, nickname, first emblem and role label, plus a delete view whose
 * setup is delegated to an optional GMember.Useful handler. getView binds each recycled row
 * through DeletableHolder and writes the row's position into its listener every time. Taps on the
 * delete view are forwarded to OnItemMoreListener with that view and position; what happens next
 * is up to the caller.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Emblem;
import com.weltario.miaomubao.beans.GMember;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 小组成员列表 - 可删除成员
 */
public class GroupMemberDeletableAdapter extends AbsAdapter<GMember> {

    /**
     * Fixed at construction and may be null. When null, the delete view keeps the state its layout
     * or an earlier bind gave it.
     */
    private final GMember.Useful extraHandler;

    /**
     * Optional; taps are dropped while it is null.
     */
    private OnItemMoreListener actionListener;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    public GroupMemberDeletableAdapter(Activity activity, List<GMember> list, GMember.Useful extraHandler) {
        super(activity, list);
        this.extraHandler = extraHandler;
    }

    public void setActionListener(OnItemMoreListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeletableHolder holder = null;
        // Only the delete view receives a click listener; the rest of the row has no click
        // handling here.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_group_member_deletable, parent, false);
            holder = new DeletableHolder();
            holder.bind(convertView);
            convertView.setTag(holder);

            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_riv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.deleteView = (TextView) convertView.findViewById(R.id.item_tv_delete);
            holder.emblem0View = (TextView) convertView.findViewById(R.id.item_tv_emblem0);
            holder.emblem1View = (TextView) convertView.findViewById(R.id.item_tv_emblem1);

            holder.clickListener = new OnClick();
            holder.deleteView.setOnClickListener(holder.clickListener);
        } else {
            holder = (DeletableHolder) convertView.getTag();
        }
        holder.updateForPosition(position);
        // Rewritten on every bind so a recycled row reports its current position, not the one it
        // was inflated for.
        holder.clickListener.setPosition(position);

        GMember model = getItem(position);
        if (model != null) {
            XUser user = model.getUser();
            if (user != null) {
                imageLoader.displayImage(
                        ToastUtils.getImageUrl(user.getAvatar()),
                        holder.avatarView,
                        AppConstants.meHeadOptions);
                holder.nameView.setText(user.displayNickName());
                Emblem[] emblems = user.getEmblems();
                // A null or empty emblem array hides the view; otherwise only the first emblem's
                // name is shown.
                if (emblems != null && emblems.length != 0) {
                    holder.emblem0View.setVisibility(View.VISIBLE);
                    holder.emblem0View.setText(emblems[0].getName());
                } else {
                    holder.emblem0View.setVisibility(View.GONE);
                }
            }

            // Type 52 shows "管理员", type 55 shows "组长", and any other type hides the label so a
            // recycled row does not keep an old one.
            if (model.getType() == 52) {
                holder.emblem1View.setText("管理员");
                holder.emblem1View.setVisibility(View.VISIBLE);
            } else if (model.getType() == 55) {
                holder.emblem1View.setText("组长");
                holder.emblem1View.setVisibility(View.VISIBLE);
            } else {
                holder.emblem1View.setVisibility(View.GONE);
            }

            // Called for every non-null member, after the labels are set, with the delete view to
            // configure for that member.
            if (extraHandler != null) extraHandler.howToUse(model, holder.deleteView);
        }
        return convertView;
    }

    private static class DeletableHolder extends DividerHolder {
        TextView nameView;
        TextView emblem0View;
        TextView emblem1View;
        TextView deleteView;

        RoundedImageView avatarView;

        private OnClick clickListener;
    }

    private class OnClick extends AbsAdapterOnClick {
        @Override
        public void onClick(View view) {
            if (actionListener != null) actionListener.onItemMore(view, position);
        }
    }
}
