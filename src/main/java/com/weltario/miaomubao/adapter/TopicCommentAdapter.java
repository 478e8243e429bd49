/*
 * Binds topic comments to list rows that show the author's avatar, nickname, time and emoji-parsed
 * content, with the reply target's name in front when there is one. Each row builds its ViewHolder
 * and click listeners once, and later binds only move their position, so clicks act on whichever
 * comment the row currently shows. Avatar taps open the author's profile, and reply taps go to the
 * listener set by setReplyListener. MediaGridListener hands a comment's image URLs to
 * ShowImageActivity through the static MyApp.tokenStore.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.components.grid.DuGrid;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.ShowImageActivity;
import com.weltario.miaomubao.beans.Topic;
import com.weltario.miaomubao.models.TopicComment;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.EmojiTextUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TopicCommentAdapter extends AbsAdapter {

    /**
     * Receives reply taps with the view and row position; while it is null, reply taps do nothing.
     */
    private OnItemMoreListener replyListener;
    private Topic currentTopic;

    public TopicCommentAdapter(Activity activity, List list) {
        super(activity, list);
    }

    @Override
    public TopicComment getItem(int position) {
        return (TopicComment) super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without a hosting activity no row is built, because the later calls need it for emoji
        // parsing, preferences and intents.
        if (getActivity() == null) return null;
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic_comment, parent, false);
            holder.avatarView = (RoundedImageView) view.findViewById(R.id.item_siv_avatar);
            holder.nameView = (TextView) view.findViewById(R.id.item_tv_name);
            holder.timeView = (TextView) view.findViewById(R.id.item_tv_time);
            holder.contentView = (TextView) view.findViewById(R.id.item_xtv_content);
            holder.replyView = (TextView) view.findViewById(R.id.item_tv_reply);
            holder.mediaListener = new MediaGridListener();
            holder.clickListener = new OnClick();
            holder.replyView.setOnClickListener(holder.clickListener);
            holder.avatarView.setOnClickListener(holder.clickListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Recycled rows keep their listener objects, so the position must be refreshed on every
        // bind or taps would act on the comment the row showed before.
        holder.mediaListener.setPosition(position);
        holder.clickListener.setPosition(position);

        TopicComment t = getItem(position);
        if (t != null) {
            XUser user = t.getCreate_user();
            // When the comment carries no author, a fresh XUser is filled by
            // SharedPrefsUtil.loadObject from the activity's stored preferences and shown instead.
            if (user == null) {
                user = new XUser();
                SharedPrefsUtil.loadObject(getActivity(), user);
            }

            XUser replyTo = t.getTo_user();
            Spannable span;
            // Reply formatting needs both a target user and a non-empty display name; otherwise
            // the content is only parsed for emoji.
            if (replyTo != null) {
                String toUserName = replyTo.displayNickName();
                if (!TextUtils.isEmpty(toUserName)) {
                    span = EmojiTextUtil.toReplyEmojiText(getActivity(), toUserName, t.getContent());
                } else {
                    span = EmojiTextUtil.parseEmoji(getActivity(), t.getContent());
                }
            } else {
                span = EmojiTextUtil.parseEmoji(getActivity(), t.getContent());
            }
            holder.contentView.setText(span);
            holder.timeView.setText(ToastUtils.formatTime(t.getCreate_time()));
            holder.nameView.setText(user.displayNickName() + "");

            ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(user.getAvatar()), holder.avatarView, AppConstants.meHeadOptions);
        }

        return view;
    }

    public void setReplyListener(OnItemMoreListener listener) {
        this.replyListener = listener;
    }

    public void setTopic(Topic currentTopic) {
        this.currentTopic = currentTopic;
    }

    private class OnClick extends AbsAdapterOnClick {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_siv_avatar:
                    // position is the row position set in getView, and the author object goes into
                    // the USER_INFO extra as getCreate_user returns it.
                    getActivity().startActivity(new Intent(getActivity(), OtherUserHomeActivity.class)
                            .putExtra("USER_INFO", getItem(position).getCreate_user()));
                    break;
                case R.id.item_tv_reply:
                    if (replyListener != null) {
                        replyListener.onItemMore(v, position);
                    }
                    break;
            }
        }
    }

    private class MediaGridListener implements DuGrid.OnItemClickListener {
        private int position;

        @Override
        public void onItemClick(int position, View view) {
            // The outer position field picks the comment, while the parameter is the index of the
            // tapped image in its media grid and becomes the starting image in ShowImageActivity.
            List temps = new ArrayList<>();
            String media = getItem(this.position).getMedia();
            JSONArray array = null;
            // Media is a JSON array of objects, and the "url" string of each is collected; empty
            // media or a parse failure leaves array null, so an empty list is published and the
            // viewer still starts.
            try {
                if (!TextUtils.isEmpty(media)) array = new JSONArray(media);
            } catch (Exception e) {
                LogUtils.error("Media Error: " + e.getMessage());
            }
            for (int i = 0; array != null && i < array.length(); i++) {
                String uri = JsonUtils.getString(JsonUtils.getJSONObjectAt(array, i), "url");
                temps.add(uri);
            }
            // The URL list travels through a static field rather than the intent, so it is
            // assigned before startActivity.
            MyApp.tokenStore = temps;
            getActivity().startActivity(new Intent(getActivity(), ShowImageActivity.class)
                    .putExtra(ShowImageActivity.EXTRA_POSITION, position));
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Caches the row's child views and its two listeners, so a recycled row is rebound without new
     * findViewById lookups or listener allocations.
     */
    private class ViewHolder {
        private RoundedImageView avatarView;
        private TextView nameView;
        private TextView timeView;
        private TextView contentView;
        private TextView replyView;

        private OnClick clickListener;
        private MediaGridListener mediaListener;
    }
}
