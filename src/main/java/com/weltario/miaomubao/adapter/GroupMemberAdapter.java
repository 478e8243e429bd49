/*
 * Lists group members in swipeable rows showing avatar, nickname, role label, first emblem, a
 * follow control and a delete action. getView binds through a holder whose follow and delete
 * listeners receive the row's position on every bind. Follow taps go to OnClick. For a user who is
 * already followed, OnClick raises the shared confirm dialog, and DialogOnClick later reads the
 * stored position and calls FollowListener. For a user who is not followed, OnClick calls
 * FollowListener at once. Delete taps go straight to DeleteListener with the member's user id and
 * position. currentUser is loaded from shared preferences in the constructor and is used to hide
 * the follow control on the viewer's own row.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.DialogUtils;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Emblem;
import com.weltario.miaomubao.beans.GMember;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Objects;

public class GroupMemberAdapter extends AbsAdapter<GMember> {
    /**
     * Called by the delete action without a null check, so setDeleteListener must run before any
     * delete can be tapped.
     */
    private DeleteListener deleteListener;

    /**
     * Same rule as deleteListener: it must be set before any follow tap or dialog confirmation.
     */
    private FollowListener followListener;

    /**
     * Combined with the own-row check in getView to decide whether a row shows the follow control.
     */
    private boolean followEnabled = true;

    /**
     * Filled from saved preferences in the constructor; only its user id is read, to compare
     * against each member.
     */
    private XUser currentUser = new XUser();

    /**
     * One dialog and one dialog listener serve all rows. The listener's position is therefore
     * overwritten by each follow tap before the dialog appears.
     */
    private DialogOnClick dialogClickListener;

    private Dialog dialog;

    public GroupMemberAdapter(Activity activity, List<GMember> list) {
        super(activity, list);
        // The listener is created first because the dialog is built with it.
        if (dialogClickListener == null) {
            dialogClickListener = new DialogOnClick();
        }
        if (dialog == null) {
            dialog = DialogUtils.createConfirmDialog(activity, "", "", dialogClickListener);
        }
        // Loads persisted user fields into currentUser; this must finish before getView compares
        // user ids.
        SharedPrefsUtil.loadObject(activity, currentUser);
    }

    /**
     * Rejects null with a NullPointerException, so a missing listener fails at setup rather than
     * at tap time.
     */
    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = Objects.requireNonNull(deleteListener);
    }

    public void setFollowListener(FollowListener followListener) {
        this.followListener = Objects.requireNonNull(followListener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without an activity no row is built and null is returned.
        if (getActivity() == null) {
            return null;
        }
        MemberHolder holder;
        if (convertView == null) {
            holder = new MemberHolder();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_swipe_group_member_list, parent, false);
            holder.followIconView = (ImageView) convertView.findViewById(R.id.item_iv_addConcern);
            holder.followView = (TextView) convertView.findViewById(R.id.item_tv_addConcern);
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_siv_image);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_tv_title);
            holder.addressView = (TextView) convertView.findViewById(R.id.item_tv_address);
            holder.deleteView = (TextView) convertView.findViewById(R.id.swipe_delete);
            // The address line is hidden once at inflation and is not shown again by this adapter.
            holder.addressView.setVisibility(View.GONE);

            holder.emblem1View = (TextView) convertView.findViewById(R.id.item_tv_emblem1);
            holder.emblem0View = (TextView) convertView.findViewById(R.id.item_tv_emblem0);

            holder.clickListener = new OnClick();
            holder.followIconView.setOnClickListener(holder.clickListener);
            holder.followView.setOnClickListener(holder.clickListener);

            // The position is updated on every bind, like the follow listener's, so a delete acts
            // on the member the recycled row shows now.
            holder.deleteClick = new AbsAdapterOnClick() {
                @Override
                public void onClick(View v) {//删除成员
                    deleteListener.onDelete(getItem(this.position).getUser().getUserid(), this.position);
                }
            };
            holder.deleteView.setOnClickListener(holder.deleteClick);

            holder.bind(convertView);

            convertView.setTag(holder);
        } else {
            holder = (MemberHolder) convertView.getTag();
        }
        // Keeps the follow and delete listeners in step with the recycled row.
        holder.clickListener.setPosition(position);//更新此adapter中item对应的position
        holder.deleteClick.setPosition(position);
        holder.updateForPosition(position);

        GMember model = getItem(position);
        if (model != null) {
            // Role label comes from the member type: 55 shows "组长", 52 shows "管理员", and any other
            // type hides the label so a recycled row loses its old one.
            if (model.getType() == 55) {
                holder.emblem1View.setText("组长");
                holder.emblem1View.setVisibility(View.VISIBLE);
            } else if (model.getType() == 52) {
                holder.emblem1View.setText("管理员");
                holder.emblem1View.setVisibility(View.VISIBLE);
            } else {
                holder.emblem1View.setVisibility(View.GONE);
            }

            XUser user = model.getUser();
            if (user != null) {
                // The follow control shows only when enabled and when the member is not the
                // current viewer. A follow_state above 0 counts as already followed. Example:
                // follow_state 1 shows "已关注" in grey; follow_state 0 shows "加关注" in green.
                if (followEnabled && !user.getUserid().equals(currentUser.getUserid())) {
                    holder.followIconView.setVisibility(View.VISIBLE);
                    holder.followView.setVisibility(View.VISIBLE);
                    if (user.getFollow_state() > 0) {
                        holder.followIconView.setImageResource(R.drawable.icon_foused);
                        holder.followView.setTextColor(ColorUtils.getColor(getActivity(), R.color.grey_rgb170));
                        holder.followView.setText("已关注");
                    } else {
                        holder.followIconView.setImageResource(R.drawable.icon_addfouse);
                        holder.followView.setTextColor(ColorUtils.getColor(getActivity(), R.color.green_g155_main));
                        holder.followView.setText("加关注");
                    }
                } else {
                    holder.followIconView.setVisibility(View.GONE);
                    holder.followView.setVisibility(View.GONE);
                }
                ImageLoader.getInstance().displayImage(
                        ToastUtils.getImageUrl(user.getAvatar()),
                        holder.avatarView,
                        AppConstants.meHeadOptions);
                holder.titleView.setText(user.displayNickName());
                Emblem[] emblems = user.getEmblems();
                // Only the first emblem is shown; a null or empty array hides the view.
                if (emblems != null && emblems.length > 0) {
                    holder.emblem0View.setVisibility(View.VISIBLE);
                    holder.emblem0View.setText(emblems[0].getName());
                } else {
                    holder.emblem0View.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    private class MemberHolder extends DividerHolder {
        private TextView followView;
        private ImageView followIconView;
        private RoundedImageView avatarView;
        private TextView titleView;
        private TextView addressView;
        private TextView deleteView;
        private TextView emblem1View;
        private TextView emblem0View;
        private OnClick clickListener;
        private AbsAdapterOnClick deleteClick;
    }

    /**
     * Unfollowing goes through the confirm dialog; following does not. The position is copied into
     * the dialog listener first, because the dialog callback fires later, after the tap has
     * finished.
     */
    private class OnClick extends AbsAdapterOnClick {
        @Override
        public void onClick(View view) {
            final XUser user = getItem(position).getUser();
            dialogClickListener.setPosition(position);
            String str = user.displayNickName();
            if (user.getFollow_state() > 0) {
                dialog.setTitle("取消对" + str + "的关注吗？");
                dialog.show();
            } else {
                dialog.setTitle("关注" + str + "吗？");
                followListener.onFollow(user, user.getFollow_state());
            }
        }
    }

    /**
     * Reads the member at the position stored by the last follow tap and passes that user's
     * current follow_state to the listener.
     */
    private class DialogOnClick implements DialogInterface.OnClickListener {

        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            XUser vre_user = getItem(position).getUser();
            followListener.onFollow(vre_user, vre_user.getFollow_state());
        }
    }

    /**
     * Receives the member's user id and list position; removing the row is left to the
     * implementer.
     */
    public interface DeleteListener {
        void onDelete(String user_id, int position);
    }

    /**
     * follow_state is passed as read at tap time. The adapter never changes it, so the implementer
     * must update the user and refresh the list.
     */
    public interface FollowListener {
        void onFollow(XUser user, int follow_state);
    }
}
