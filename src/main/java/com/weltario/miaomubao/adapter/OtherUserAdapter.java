/*
 * Lists users whose items may be XUser, WatchingOrWatched or EventMember, with getUserAt
 * unwrapping each into an XUser. Each row shows an avatar, name and signature, plus a follow
 * control that is hidden when showFollowButton is off or when the row is the current user's own,
 * loaded from shared preferences at construction. Tapping the control on a followed user opens one
 * shared confirm dialog, and its positive callback passes the user to OnFollowListener. Tapping it
 * on an unfollowed user calls the listener directly. Any actual follow change is left to the
 * listener.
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
import com.weltario.miaomubao.beans.EventMember;
import com.weltario.miaomubao.models.WatchingOrWatched;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Objects;

public class OtherUserAdapter extends AbsAdapter {

    /**
     * This listener may stay null, in which case taps and dialog confirmations do nothing.
     */
    private OnFollowListener onFollowListener;

    private boolean showFollowButton = true;
    /**
     * This is filled from shared preferences in the constructor and used only to hide the follow
     * control on the user's own row.
     */
    private XUser currentUser = new XUser();

    private DialogOnClick dialogClickListener;
    /**
     * One confirm dialog and one click listener serve every row. The row being acted on is handed
     * over through DialogOnClick.setPosition just before the dialog is shown.
     */
    private Dialog followDialog;
    /**
     * When false, DividerHolder.bind is skipped for rows inflated after the change. Rows that were
     * already inflated keep their binding.
     */
    private boolean holderEnabled = true;

    public OtherUserAdapter(Activity activity, List items) {
        super(activity, items);

        if (dialogClickListener == null) {
            dialogClickListener = new DialogOnClick();
        }

        if (followDialog == null) {
            followDialog = DialogUtils.createConfirmDialog(activity, "", "", 
            		dialogClickListener);
        }
        SharedPrefsUtil.loadObject(activity, currentUser);
    }
    
    /**
     * Items of any other type, including null, give null, and callers then skip the row.
     */
    private XUser getUserAt(int position) {
    	Object obj = getItem(position);
    	if (obj instanceof XUser) {
    		return (XUser) obj;
    	} else if(obj instanceof WatchingOrWatched) {
    		return ((WatchingOrWatched) obj).getUser();
    	} else if(obj instanceof EventMember) {
    		return ((EventMember) obj).getUser();
    	}
    	return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if (getActivity() == null) {
    		return null;
    	}

    	OtherUserViewHolder holder;
        if (convertView == null) {
        	holder = new OtherUserViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_other_users, parent, false);
            holder.followIconView = (ImageView) convertView.findViewById(R.id.item_iv_addConcern);
            holder.followTextView = (TextView) convertView.findViewById(R.id.item_tv_addConcern);
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_siv_image);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_title);
            holder.addressView = (TextView) convertView.findViewById(R.id.item_tv_address);
            holder.onClickListener = new OnClick();
            holder.followIconView.setOnClickListener(holder.onClickListener);
            holder.followTextView.setOnClickListener(holder.onClickListener);

            // holderEnabled is read only here, at inflation, so setHolderEnabled affects only rows
            // inflated later.
            if (holderEnabled) {
                holder.bind(convertView);
            }
            convertView.setTag(holder);
        } else {
            holder = (OtherUserViewHolder) convertView.getTag();
        }
        holder.updateForPosition(position);
        // updateForPosition and the click listener's position are both reset on every bind,
        // because holders are reused across positions.
        holder.onClickListener.setPosition(position);

        XUser info = null;
        // An exception from getUserAt is printed and treated the same as a missing user.
        try {
        	info = getUserAt(position);
		} catch (Exception e) {
			e.printStackTrace();
		}

        if (info != null) {
            // A follow state above 0 counts as already followed and shows the grey "已关注" label.
            // Any other value shows the green "加关注" label.
            if (showFollowButton && !info.getUserid().equals(currentUser.getUserid())) {
                holder.followIconView.setVisibility(View.VISIBLE);
                holder.followTextView.setVisibility(View.VISIBLE);
                if (info.getFollow_state() > 0) {
                    holder.followIconView.setImageResource(R.drawable.icon_foused);
                    holder.followTextView.setTextColor(ColorUtils.getColor(getActivity(), R.color.grey_rgb170));
                    holder.followTextView.setText("已关注");
                } else {
                    holder.followIconView.setImageResource(R.drawable.icon_addfouse);
                    holder.followTextView.setTextColor(ColorUtils.getColor(getActivity(), R.color.green_g155_main));
                    holder.followTextView.setText("加关注");
                }
            } else {
                holder.followIconView.setVisibility(View.GONE);
                holder.followTextView.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(info.getAvatar()),
                    holder.avatarView, AppConstants.meHeadOptions);
            holder.nameView.setText(info.displayNickName());
            holder.addressView.setText(info.getSignature() + "");
        }
        return convertView;
    }

    private static class OtherUserViewHolder extends DividerHolder {
        private ImageView followIconView;
        private TextView followTextView;
        private RoundedImageView avatarView;
        private TextView nameView;
        private TextView addressView;

        private OnClick onClickListener;
    }

    private class OnClick extends AbsAdapterOnClick {

        @Override
        public void onClick(View v) {
        	XUser user = null;
            try {
				user = getUserAt(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
            if (user != null) {
                // The row is recorded before the dialog opens, so the shared dialog's callback
                // acts on this user.
                dialogClickListener.setPosition(position);
                String nickName = user.displayNickName();
                if (user.getFollow_state() > 0) {
                    // The title is rewritten on each tap, because the dialog is shared across
                    // rows.
                    followDialog.setTitle("取消对" + nickName + "的关注吗？");
                    followDialog.show();
                } else if (onFollowListener != null) {
                	// An unfollowed user goes straight to the listener with its current state, for
                	// example 0, with no confirmation step.
                	onFollowListener.onFollow(user, user.getFollow_state());
                }
            }
        }
    }

    /**
     * Holds the position of the row whose unfollow is being confirmed, set in OnClick just before
     * the dialog shows.
     */
    private class DialogOnClick implements DialogInterface.OnClickListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * 取消关注 确认之后的回调
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	XUser info = null;
            try {
				info = getUserAt(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	// The listener gets the user's current follow state, above 0 on this path, and decides
        	// the request from it.
        	if (onFollowListener != null && info != null) {
        		onFollowListener.onFollow(info, info.getFollow_state());
        	}
        }
    }
    
    public void setHolderEnabled(boolean holderEnabled) {
		this.holderEnabled = holderEnabled;
	}
    
    public void setShowFollowButton(boolean showFollow) {
    	showFollowButton = showFollow;
    }
    
    public void setOnFollowListener(OnFollowListener listener) {
    	// requireNonNull throws NullPointerException for a null listener, so this setter cannot
    	// clear an existing listener.
    	this.onFollowListener = Objects.requireNonNull(listener);
    }

    /**
     * 关注和取消关注操作接口
     */
    public interface OnFollowListener {

        /**
         * followState is the user's state before the change. A value above 0 reaches here only
         * after the unfollow dialog is confirmed, and any other value comes straight from a tap.
         */
        void onFollow(XUser user, int followState);
    }
}
