/*
 * Member list for group management: binds each member's avatar, nickname, first emblem and role
 * label. It also hands an action view to an optional GMember.Useful handler, which is set after
 * construction. Each row's OnClick carries the row position, refreshed on every getView, and
 * forwards taps on the action view to OnItemMoreListener.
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
 * 小组成员列表 - 成员管理
 */
public class GroupMemberManageAdapter extends AbsAdapter<GMember> {

    /**
     * Optional; taps on the action view are dropped while it is null.
     */
    private OnItemMoreListener actionListener;

    /**
     * Set through setExtraHandler. While null, the action view stays as inflated or as a previous
     * bind left it.
     */
    private GMember.Useful extraHandler;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    public GroupMemberManageAdapter(Activity activity, List<GMember> list) {
        super(activity, list);
    }

    public void setActionListener(OnItemMoreListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setExtraHandler(GMember.Useful extraHandler) {
        this.extraHandler = extraHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ManageHolder holder;
        // ManageHolder is a plain holder stored as the view's tag, so recycled rows reuse their
        // looked-up views.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_group_member_manage, parent, false);
            holder = new ManageHolder();
            convertView.setTag(holder);

            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_riv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.emblem0View = (TextView) convertView.findViewById(R.id.item_tv_emblem0);
            holder.emblem1View = (TextView) convertView.findViewById(R.id.item_tv_emblem1);
            holder.addView = (TextView) convertView.findViewById(R.id.item_tv_add);

            // Only the action view gets the listener; the caller receives that view and the
            // position.
            holder.clickListener = new OnClick();
            holder.addView.setOnClickListener(holder.clickListener);
        } else {
            holder = (ManageHolder) convertView.getTag();
        }
        // Must run on every bind, because the listener lives as long as the recycled row while the
        // row's position changes.
        holder.clickListener.setPosition(position);//更新此adapter中item对应的position

        GMember model = getItem(position);
        if (model != null) {
            XUser user = model.getUser();
            if (user != null) {
                imageLoader.displayImage(
                        ToastUtils.getImageUrl(user.getAvatar()),
                        holder.avatarView,
                        AppConstants.meHeadOptions);
                holder.nameView.setText(user.displayNickName());
                // A null or empty emblem array hides the view; otherwise only the first emblem's
                // name is shown.
                Emblem[] emblems = user.getEmblems();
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

            // Called for every non-null member, after the labels are set, with the action view to
            // configure for that member.
            if (extraHandler != null) extraHandler.howToUse(model, holder.addView);
        }
        return convertView;
    }

    /**
     * Unlike the other holders in these adapters, it has no base class and keeps only view
     * references and the listener.
     */
    private static class ManageHolder {

        RoundedImageView avatarView;
        TextView nameView;
        TextView emblem0View;
        TextView emblem1View;
        TextView addView;

        OnClick clickListener;
    }

    private class OnClick extends AbsAdapterOnClick {
        @Override
        public void onClick(View view) {
            if (actionListener != null) {
                actionListener.onItemMore(view, position);
            }
        }
    }
}
