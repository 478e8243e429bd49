/*
 * Binds event messages into a RecyclerView as chat bubbles: getItemViewType returns 1 for messages
 * whose creator id equals currentUserId, and createItemViewHolder turns 1 into the mine layout and
 * 0 into the other layout. bindItem fills each holder with an optional time header, emoji-parsed
 * text, the nickname and the avatar, and points the holder's click listener at the bound message.
 * Tapping the avatar opens OtherUserHomeActivity for that message's creator.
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

import androidx.recyclerview.widget.RecyclerView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.beans.EventMsg;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.db.MyDBHelper;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseRVAdapter;
import com.weltario.miaomubao.utils.EmojiTextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class EventReturnAdapter extends BaseRVAdapter<EventMsg, EventReturnAdapter.ViewHolder> {

    private ImageLoader imageLoader;

    // 我的userId
    private String currentUserId;
    private MyDBHelper dbHelper;

    public EventReturnAdapter(Activity activity, List<EventMsg> items, String currentUserId) {
        super(activity, items);

        this.currentUserId = currentUserId;
        imageLoader = ImageLoader.getInstance();
        dbHelper = MyDBHelper.getInstance(activity);
    }

    @Override
    public void bindItem(ViewHolder holder, int position) {
        EventMsg item = getItem(position);
        // Set before the null check, so a null item clears the message and an avatar tap on that
        // row does nothing.
        holder.clickListener.setMessage(item);
        if (item != null) {
            String lastTime = null;
            try {
                // The first row has no previous time, so formatTime gets null; later rows compare
                // against the message just before them, and an empty result hides the header, so
                // only some rows show a date.
                if (position > 0) {
                    lastTime = getItem(position - 1).getCreate_time();
                }
                String date = ToastUtils.formatTime(lastTime, item.getCreate_time(), 300);
                if (TextUtils.isEmpty(date)) {
                    holder.dateView.setVisibility(View.GONE);
                } else {
                    holder.dateView.setText(date);
                    holder.dateView.setVisibility(View.VISIBLE);
                }

                // An empty message clears contentView, so a recycled holder never keeps an
                // earlier message's text.
                if (!TextUtils.isEmpty(item.getMsg()))
                    holder.contentView.setText(EmojiTextUtil.parseEmoji(getActivity(), item.getMsg()));
                else
                    holder.contentView.setText("");

                XUser create_user = item.getCreate_user();
                if (create_user != null) {
                    holder.nicknameView.setText(create_user.displayNickName());
                    imageLoader.displayImage(ToastUtils.toFullUrl(create_user.getAvatar()), holder.avatarView, AppConstants.meHeadOptions);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // View type 0, for others' messages, and 1, for the user's own messages, pick the two
        // bubble layouts.
        int itemLayout = viewType == 0 ? R.layout.item_event_msg_other : R.layout.item_event_msg_mine;
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new ViewHolder(view, getActivity());
    }

    @Override
    public long getItemId(int position) {
        EventMsg item = getItem(position);
        // Null items report id 0.
        return item == null ? 0 : item.getId();
    }

    @Override
    public int getItemViewType(int position) {
        EventMsg item = getItem(position);
        // With no current user id, or a message with no creator, the row uses the others' layout.
        if (item != null && currentUserId != null) {
            XUser create_user = item.getCreate_user();
            if (create_user != null && currentUserId.equals(create_user.getUserid()))
                return 1;
        }
        return 0;
    }

    /**
     * One instance per holder; it only reacts to the avatar view and sends the message's creator
     * as the USER_INFO extra.
     */
    private static class OnClick implements View.OnClickListener {

        private Activity activity;
        private EventMsg message;

        public OnClick(Activity activity) {
            this.activity = activity;
        }

        public void setMessage(EventMsg message) {
            this.message = message;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.item_siv_avatar) {
                if (message != null)
                    activity.startActivity(new Intent(activity, OtherUserHomeActivity.class).putExtra("USER_INFO", message.getCreate_user()));
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private TextView contentView;
        private TextView nicknameView;
        private TextView dateView;
        private OnClick clickListener;

        public ViewHolder(View itemView, Activity activity) {
            super(itemView);

            clickListener = new OnClick(activity);

            avatarView = (ImageView) itemView.findViewById(R.id.item_siv_avatar);
            contentView = (TextView) itemView.findViewById(R.id.item_xtv_message);
            nicknameView = (TextView) itemView.findViewById(R.id.item_tv_nickname);
            dateView = (TextView) itemView.findViewById(R.id.item_tv_session_date);

            // Only the avatar is wired to the listener, which matches the avatar id check in
            // OnClick.
            avatarView.setOnClickListener(clickListener);


        }
    }

}
