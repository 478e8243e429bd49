/*
 * Binds inbox session records into list rows that show the sender's nickname, avatar, last message
 * and time, and routes taps to a conversation or to the sender's profile. getView inflates a row
 * once and keeps its views and one click listener in a holder stored as the view's tag. On each
 * reuse it only updates the listener's position and the row content. The listener looks the item
 * up again from that position when clicked, so it acts on the record the row currently shows.
 */
package com.weltario.miaomubao.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.SessionActivity;
import com.weltario.miaomubao.beans.InboxModule;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.EmojiTextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StrangerMSGAdapter extends AbsAdapter<InboxModule> {
    /**
     * One ImageLoader shared by every row of this adapter; avatars are loaded through it with the
     * header display options.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without an activity there is nothing to parse emoji with or start activities from, so no
        // row is built.
        if (getActivity() == null) {
            return null;
        }
        StrangerViewHolder holder;

        if (convertView == null) {
            holder = new StrangerViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stranger_message_list, parent, false);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_item);
            holder.nicknameView = (TextView) convertView.findViewById(R.id.item_tv_nickname);
            holder.msgView = (TextView) convertView.findViewById(R.id.item_xtv_msg);
            holder.dateView = (TextView) convertView.findViewById(R.id.item_tv_session_date);
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_siv_avatar);
            holder.clickListener = new OnClick();
            holder.itemLayout.setOnClickListener(holder.clickListener);
            holder.avatarView.setOnClickListener(holder.clickListener);
            convertView.setTag(holder);
        } else {
            holder = (StrangerViewHolder) convertView.getTag();
        }
        // A reused row keeps its listener, so the position must be refreshed on every bind or a
        // click would open the row's earlier item.
        holder.clickListener.setPosition(position);

        InboxModule session = getItem(position);

        if (session != null) {
            holder.nicknameView.setText(session.getCreate_user().displayNickName());
            holder.msgView.setText(EmojiTextUtil.parseEmoji(getActivity(), session.getWmsg()));

            // A message with attached media but no text shows the picture placeholder instead of
            // an empty line; for example, one media entry and an empty wmsg give "[图片]".
            if (Media_.parseJsonArray(session.getMedia()).size() > 0 && TextUtils.isEmpty(session.getWmsg())) {
                holder.msgView.setVisibility(View.VISIBLE);
                holder.msgView.setText("[图片]");
            } else {
                holder.msgView.setVisibility(View.VISIBLE);
            }

            imageLoader.displayImage(ToastUtils.getImageUrl(session.getCreate_user().getAvatar()), holder.avatarView, AppConstants.meHeadOptions);

            // The creation time is formatted with a null first argument and -1 as the last, and
            // the result fills the date column.
            String date = ToastUtils.formatTime(null, session.getCreate_time(), -1);
            Log.e("ssss", "1" + session.getCreate_time());
            Log.e("ssss", "2" + date);
            holder.dateView.setText(date);
        }

        return convertView;
    }

    private class OnClick extends AbsAdapterOnClick {
        @Override
        public void onClick(View v) {
            // The item is looked up from the listener's position at click time rather than
            // captured at bind time.
            final InboxModule item = getItem(position);
            switch (v.getId()) {
                case R.id.ll_item:
                    // A tap on the row opens the session, passing the sender as the other party,
                    // the recipient as the current user, and the session id.
                    getActivity().startActivity(new Intent(getActivity(), SessionActivity.class)
                            .putExtra("CURRENT_TALKING_USER", item.getCreate_user())
                            .putExtra("MY_USERINFO", item.getTo_user())
                            .putExtra("CURRENT_SESSION_ID", item.getSessionid())
                    );
                    break;
                // A tap on the avatar opens the sender's home page instead.
                case R.id.item_siv_avatar:
                    getActivity().startActivity(new Intent(getActivity(), OtherUserHomeActivity.class).putExtra("USER_INFO", item.getCreate_user()));
                    break;
            }
        }
    }

    /**
     * Holds the row's child views and its single listener, so findViewById runs only when a row is
     * first inflated.
     */
    private class StrangerViewHolder {
        private TextView nicknameView, msgView, dateView;
        private RoundedImageView avatarView;
        private LinearLayout itemLayout;
        private OnClick clickListener;
    }
}
