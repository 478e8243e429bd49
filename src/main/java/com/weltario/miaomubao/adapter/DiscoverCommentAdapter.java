/*
 * Renders the comments of a discover post as rows with avatar, name, time and emoji-parsed text,
 * and shows a comment aimed at another user as a reply to that user. Each row's click listener is
 * pointed at its position on every bind. Avatar taps open the commenter's home screen, and reply
 * taps go to the listener set with setOnReplyListener.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.green.hand.library.widget.EmojiTextview;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.beans.DiscoverComment;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.EmojiTextUtil;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DiscoverCommentAdapter extends AbsAdapter<DiscoverComment> {

    /**
     * Receives reply taps; stays null until setOnReplyListener is called.
     */
    private OnItemMoreListener replyListener;
    
    public DiscoverCommentAdapter(Activity activity, List<DiscoverComment> list) {
        super(activity, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getActivity() == null) {
            return null;
        }
        DiscoverCommentViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic_comment, parent, false);
            holder = new DiscoverCommentViewHolder();
            holder.avatar = convertView.findViewById(R.id.item_siv_avatar);
            holder.content = convertView.findViewById(R.id.item_xtv_content);
            holder.replyText = convertView.findViewById(R.id.item_tv_reply);
            holder.time = convertView.findViewById(R.id.item_tv_time);
            holder.nickname = convertView.findViewById(R.id.item_tv_name);
            // One listener per inflated row, shared by the reply text and the avatar.
            holder.itemClickListener = new OnClick();

            holder.replyText.setOnClickListener(holder.itemClickListener);
            holder.avatar.setOnClickListener(holder.itemClickListener);
            convertView.setTag(holder);
        } else {
            holder = (DiscoverCommentViewHolder) convertView.getTag();
        }
        holder.itemClickListener.setPosition(position);
        DiscoverComment item = getItem(position);
        if (item != null) {
            // A comment without a creator passes a null address to the image loader instead of
            // throwing.
            ImageLoader.getInstance().displayImage(item.getCreate_user() == null ? null : ToastUtils.getImageUrl(item.getCreate_user().getAvatar()), holder.avatar, AppConstants.meHeadOptions);
            String fromUserCode = null;
            String toUserCode = null;
            // When a user object is missing, the NullPointerException is logged and the codes keep
            // whatever was read before it, so a missing to_user leaves toUserCode null.
            try {
                fromUserCode = item.getCreate_user().getUserid();
                toUserCode = item.getTo_user().getUserid();
            } catch (NullPointerException e) {
                LogUtils.error("NullPointer Error: " + e.getMessage());
            }
            // A comment with no target user, or one addressed to its own author, shows as plain
            // text; otherwise the text is shown as a reply to the target's display name.
            if (TextUtils.isEmpty(toUserCode) || fromUserCode.equals(toUserCode)) {
                holder.content.setText(EmojiTextUtil.parseEmoji(getActivity(), (item.getWmsg())));
            } else {
                String to = item.getTo_user().displayNickName();
                holder.content.setText(EmojiTextUtil.toReplyEmojiText(getActivity(), to, item.getWmsg()));
            }
            // A missing creator shows an empty name instead of throwing.
            holder.nickname.setText(item.getCreate_user() == null ? "" : item.getCreate_user().displayNickName());
            holder.time.setText(ToastUtils.formatTime(item.getCreate_time()));
        }
        return convertView;
    }

    private class DiscoverCommentViewHolder {
        private ImageView avatar;
        private EmojiTextview content;
        private TextView nickname;
        private TextView time;
        private TextView replyText;
        private OnClick itemClickListener;
    }

    /**
     * Routes avatar and reply taps for the position set on the last bind.
     */
    private class OnClick extends AbsAdapterOnClick {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_siv_avatar:
                    DiscoverCommentAdapter.this.getActivity().startActivity(
                            new Intent(DiscoverCommentAdapter.this.getActivity(), OtherUserHomeActivity.class)
                                    .putExtra("USER_INFO", DiscoverCommentAdapter.this.getItem(position).getCreate_user()));
                    break;
                case R.id.item_tv_reply:
                    // When no reply listener has been set, the NullPointerException is caught and
                    // logged, so the tap has no effect.
                    try {
                        replyListener.onItemMore(v, position);
                    } catch (NullPointerException e) {
                        LogUtils.error("NullPointer Error: " + e.getMessage());
                    }
                    break;
            }
        }
    }

    /**
     * The listener gets the tapped reply view and the row position.
     */
    public void setOnReplyListener(OnItemMoreListener listener) {
        this.replyListener = listener;
    }
}
