/*
 * Binds a private-message conversation to a RecyclerView, choosing the "mine" layout when a
 * message's creator id equals the current user id and the "other" layout otherwise. The sign of a
 * message id drives what is shown: below zero shows a progress bar, zero shows a resend button,
 * and above zero shows neither. A resend click rewrites the id to a negative timestamp. A long
 * press asks for confirmation and then calls deleteMessage. Unsaved rows are removed only from
 * SQLite; the rest are deleted on the server first and then locally. Each ViewHolder owns one
 * click and one long-click listener, which bindItem points at the current position.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.green.hand.library.widget.EmojiTextview;
import com.weltario.components.DialogUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.ShowImageActivity;
import com.weltario.miaomubao.beans.InboxModule;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.db.MyDBHelper;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseRVAdapter;
import com.weltario.miaomubao.utils.EmojiTextUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class TalkingAdapter extends BaseRVAdapter<InboxModule, TalkingAdapter.ViewHolder> {

    /**
     * Compared with each creator's userid in getItemViewType. When it is null, every row uses view
     * type 0.
     */
    private String currentUserId;
    private ImageLoader imageLoader;
    private MyDBHelper dbHelper;

    public TalkingAdapter(Activity act, List<InboxModule> data, String currentUserKey) {
        super(act, data);

        this.currentUserId = currentUserKey;
        // The image loader and database helper are obtained once and shared by every bind and
        // delete.
        imageLoader = ImageLoader.getInstance();
        dbHelper = MyDBHelper.getInstance(act);
    }

    /**
     * Messages with id zero or below are deleted only from the local inbox table, matched by
     * _local. Messages with a positive id are deleted on the server, and only a reply whose
     * "message" is "OK" leads to the local delete by id. In both paths the row leaves the list
     * only when SQLite reports at least one deleted row; otherwise a failure toast is shown.
     */
    private void deleteMessage(final InboxModule message) {
        if (message == null) return;
        if (message.getId() <= 0) {
            int count = dbHelper.deleteInbox("_local=?", new String[]{message.get_local() + ""});
            if (count > 0) {
                ToastUtils.showToast(getActivity(), "删除成功");
                getData().remove(message);
                notifyDataSetChanged();
            } else {
                ToastUtils.showToast(getActivity(), "删除失败");
            }
            return;
        }

        HttpClientManager.getClient().request(getActivity(), ApiRequestParams.apiUrl("/inbox/delete"),
                ApiRequestParams.idOnlyParams((int) message.getId()), new EmptyCallback() {
                    @Override
                    public void onFailure(int code, String msg) {
                        ToastUtils.showToast(getActivity(), "删除失败");
                    }

                    @Override
                    public void onSuccess(int code, String body) {
                        // The reply may arrive after the activity is gone; in that case it is
                        // ignored without a toast.
                        if (getActivity() == null) {
                            return;
                        }
                        JSONObject object = JsonUtils.parseObject(body);
                        // A body that does not parse as JSON ends the callback with no toast and
                        // no change.
                        if (object == null) {
                            return;
                        }
                        String msg = JsonUtils.getString(object, "message");
                        if ("OK".equals(msg)) {
                            // 本地sqlite
                            int count = dbHelper.deleteInbox("id=?", new String[]{message.getId() + ""});
                            if (count > 0) {
                                ToastUtils.showToast(getActivity(), "删除成功");
                                getData().remove(message);
                                notifyDataSetChanged();
                            } else {
                                ToastUtils.showToast(getActivity(), "删除失败");
                            }
                        } else {
                            ToastUtils.showToast(getActivity(), "删除失败");
                        }
                    }
                });
    }

    @Override
    public void bindItem(TalkingAdapter.ViewHolder holder, int position) {
        // Positions are set before the null check, so the listeners never keep a previous row's
        // position.
        holder.clickListener.setPosition(position);
        holder.longClickListener.setPosition(position);

        InboxModule item = getItem(position);
        if (item == null) return;
        try {
            // 根据id显示发送中或重发状态
            if (holder.progressBar != null) {
                // Example: after a resend click the id becomes -currentTimeMillis, so this branch
                // shows the progress bar. An id of 0 shows only the resend button.
                if (item.getId() < 0) {
                    // progressBar
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.resendButton.setVisibility(View.GONE);
                } else if (item.getId() == 0) {
                    // resend
                    holder.progressBar.setVisibility(View.GONE);
                    holder.resendButton.setVisibility(View.VISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.resendButton.setVisibility(View.GONE);
                }
            }

            // The previous row's create time, or null for the first row, is passed with this row's
            // time and 300. An empty result hides the date header for this row.
            String date = ToastUtils.formatTime(position > 0 ? getItem(position - 1).getCreate_time() : null,
                    item.getCreate_time(), 300);
            if (TextUtils.isEmpty(date)) {
                holder.dateText.setVisibility(View.GONE);
            } else {
                holder.dateText.setText(date);
                holder.dateText.setVisibility(View.VISIBLE);
            }

            // Text is set only when the message is non-empty.
            String message = item.getWmsg();
            if (!TextUtils.isEmpty(message)) {
                holder.messageText.setText(EmojiTextUtil.parseEmoji(getActivity(), message));
            }

            // A null creator throws here, and the catch below then stops the bind, leaving the
            // media and text visibility as the recycled view had them.
            String avatarUrl = ToastUtils.getImageUrl(item.getCreate_user().getAvatar());
            imageLoader.displayImage(avatarUrl, holder.avatar, AppConstants.meHeadOptions);

            List<Media_> imgList = Media_.parseJsonArray(item.getMedia());
            // The image replaces the text only when there is at least one media entry and no text.
            // Only the first entry is shown.
            if (imgList.size() > 0 && TextUtils.isEmpty(message)) {
                String url = ToastUtils.getImageUrl(imgList.get(0).getUrl());
                imageLoader.displayImage(url, holder.mediaImage, AppConstants.defaultImageOptions);
                holder.mediaImage.setVisibility(View.VISIBLE);
                holder.messageText.setVisibility(View.GONE);
            } else {
                holder.mediaImage.setVisibility(View.GONE);
                holder.messageText.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getItemId(int position) {
        InboxModule item = getItem(position);
        // The message id doubles as the item id; a missing item yields 0.
        return item == null ? 0 : item.getId();
    }

    @Override
    public int getItemViewType(int position) {
        InboxModule item = getItem(position);
        if (item == null || currentUserId == null) {
            return 0;
        }
        XUser createUser = item.getCreate_user();
        // Type 1 is a message created by the current user. A missing creator or a different userid
        // gives type 0.
        return (createUser == null || !currentUserId.equals(createUser.getUserid())) ? 0 : 1;
    }

    @Override
    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates the layout for other users' messages and type 1 the layout for the
        // user's own messages.
        int layout = viewType == 0 ? R.layout.item_session_list_other : R.layout.item_session_list_mine;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView avatar;
        private ImageView mediaImage;
        private ImageView resendButton;
        private ProgressBar progressBar;
        private EmojiTextview messageText;
        private TextView dateText;

        public ViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.item_ll_session);
            avatar = itemView.findViewById(R.id.item_siv_avatar);
            mediaImage = itemView.findViewById(R.id.item_iv_media);
            resendButton = itemView.findViewById(R.id.item_iv_resend);
            messageText = itemView.findViewById(R.id.item_xtv_message);
            progressBar = itemView.findViewById(R.id.item_pb_progress);
            dateText = itemView.findViewById(R.id.item_tv_session_date);

            // The listener fields below are initialised by their declarations, which Java runs
            // before this constructor body, so they are not null here.
            avatar.setOnClickListener(clickListener);
            mediaImage.setOnClickListener(clickListener);
            // The resend button exists only in some layouts, hence the guard.
            if (resendButton != null) {
                resendButton.setOnClickListener(clickListener);
            }

            // Long presses on the bubble and on the image both lead to the delete confirmation.
            layout.setOnLongClickListener(longClickListener);
            mediaImage.setOnLongClickListener(longClickListener);
        }

        /**
         * There is one listener instance per holder; bindItem updates its position on each bind.
         */
        private TalkingAdapter.OnClick clickListener = new TalkingAdapter.OnClick();

        private TalkingAdapter.LongClick longClickListener = new LongClick();

    }


    private class OnClick implements View.OnClickListener {

        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_siv_avatar:
                    getActivity().startActivity(new Intent(getActivity(), OtherUserHomeActivity.class)
                            .putExtra("USER_INFO", getItem(position).getCreate_user()));
                    break;
                case R.id.item_iv_media:
                    InboxModule item = getItem(position);
                    // Only the first media URL is passed to the image viewer.
                    List<Media_> mediaList = Media_.parseJsonArray(item.getMedia());
                    if (mediaList.size() > 0) {
                        getActivity().startActivity(new Intent(getActivity(), ShowImageActivity.class)
                                .putExtra(ShowImageActivity.EXTRA_URL, mediaList.get(0).getUrl()));
                    }
                    break;
                case R.id.item_iv_resend:
                    InboxModule message = getItem(position);
                    if (message != null) {
                        // The negative timestamp switches the row to the progress-bar state. The
                        // change is written back to the row matched by _local, and the list is
                        // redrawn.
                        message.setId(-System.currentTimeMillis());
                        TalkingAdapter.this.dbHelper.updateInboxByLocal(message, message.get_local());
                        notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    private class LongClick implements View.OnLongClickListener {

        private int position;
        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true to consume the long press when there is an item to delete. Deletion
            // runs only when the dialog's button is pressed.
            final InboxModule item = getItem(position);
            if (item != null) {
                DialogUtils.createConfirmDialog(getActivity(),null,"确定删除此条私信吗？",
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMessage(item);
                    }
                }).show();
                return true;
            }
            return false;
        }
    }

}
