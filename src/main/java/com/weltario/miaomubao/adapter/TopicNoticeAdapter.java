/*
 * Lists group inbox notices in rows that sit inside a swipeable LovelyScroller and show the
 * sender's avatar and name, the time and the emoji-parsed source content. One OnClick per holder
 * serves both the delete button and the row itself. The delete button calls deleteNotice, which
 * removes the notice on the server and then from the list. A row tap opens either a group request
 * list or a topic detail screen, depending on the notice's source type. getCount also keeps the
 * checkedStates array sized to the list each time the list view asks for a count.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.LovelyScroller;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.GroupRequestListActivity;
import com.weltario.miaomubao.activity.TopicDetailActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.TopicNotice;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.EmojiTextUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class TopicNoticeAdapter extends AbsAdapter<TopicNotice> {
    /**
     * Holds one int per notice and is resized in getCount; new slots start at zero.
     */
    private int[] checkedStates;
    private int pendingPosition = 0;

    public TopicNoticeAdapter(Activity activity, List<TopicNotice> list) {
        super(activity, list);
    }

    /**
     * Sends the id of the notice at position to the inbox delete endpoint. The notice is
     * captured when the request is sent, and its current index is removed later. The item is
     * dropped locally only when the server's message is exactly "OK".
     */
    private void deleteNotice(final int position) {
        String url = ApiRequestParams.apiUrl("/user/group/inbox/delete");
        // The callback holds the notice object, not its index, because the list may change while
        // the request is in flight.
        final TopicNotice notice = getItem(position);
        HttpClientManager.getClient().post(getActivity(), url, ApiRequestParams.idOnlyParams(notice.getId()),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        JSONObject object = JsonUtils.parseJSONObject(content);
                        // A response that arrives after the activity is gone is ignored, as is a
                        // body that does not parse as a JSON object.
                        if (getActivity() == null) return;
                        if (object == null) return;
                        String message = JsonUtils.getString(object, "message");
                        if ("OK".equals(message)) {
                            ToastUtils.showToast(getActivity(), "删除成功");
                            for (int i = 0; i < getCount(); i++) {
                                // Matching by identity finds the notice wherever it has moved; if
                                // it is no longer in the list, nothing is removed but the list is
                                // still redrawn.
                                if (getItem(i) == notice) {
                                    removeAt(i);
                                    break;
                                }
                            }
                            notifyDataSetChanged();
                        } else {
                            ToastUtils.showToast(getActivity(), "删除失败");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String content) {
                        ToastUtils.showToast(getActivity(), "删除失败");
                    }

                });
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // keep the state array sized to the item count, preserving existing entries
        if (checkedStates == null) {
            checkedStates = new int[count];
        } else if (checkedStates.length != count) {
            // Example: five stored states and a new count of three keep entries 0 to 2, while a
            // new count of seven keeps all five and adds two zeros.
            int[] temp = checkedStates.clone();
            checkedStates = new int[count];
            for (int i = 0; i < temp.length; i++) {
                if (i < count) checkedStates[i] = temp[i];
            }
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without a hosting activity no row is built, since image loading and click handling
        // depend on it.
        if (getActivity() == null) return null;
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover_news_list, parent, false);
            holder.iconView = (ImageView) view.findViewById(R.id.item_siv_icon);
            holder.titleView = (TextView) view.findViewById(R.id.item_tv_title);
            holder.timeView = (TextView) view.findViewById(R.id.item_tv_time);
            holder.contentView = (TextView) view.findViewById(R.id.item_tv_content);
            holder.deleteView = (TextView) view.findViewById(R.id.item_tv_delete);
            holder.layoutView = view.findViewById(R.id.item_ll_layout);
            holder.scroller = (LovelyScroller) view.findViewById(R.id.item_dsd_scroller);
            // clickListener comes from the holder's field initializer, so it already exists when
            // it is attached here. The row's tap sits on the scroller, which takes its swipes.
            holder.deleteView.setOnClickListener(holder.clickListener);
            holder.scroller.setOnClickListener(holder.clickListener);
            holder.bind(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        holder.updateForPosition(position);
        // The holder's listener outlives any single notice, so it takes the current position on
        // each bind, and a delete or open then targets the notice shown now.
        holder.clickListener.setPosition(position);
        // A recycled row may still be swiped open from the notice it showed before.
        holder.scroller.close();
        TopicNotice n = getItem(position);
        if (n != null) {
            // Avatar and name both come from the notice's create user, and the content line shows
            // the notice's source content.
            ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(n.getCreate_user().getAvatar()), holder.iconView, AppConstants.meHeadOptions);
            holder.titleView.setText(n.getCreate_user().displayNickName());
            holder.timeView.setText(ToastUtils.formatTime(n.getCreate_time()));
            holder.contentView.setText(EmojiTextUtil.parseEmoji(parent.getContext(), n.getSource_content()));
        }

        return view;
    }

    /**
     * Holds the row's views and its click listener; binding and per-position updates come from
     * DividerHolder.
     */
    private class ViewHolder extends DividerHolder {

        private ImageView iconView;
        private TextView titleView;
        private TextView timeView;
        private TextView contentView;
        private TextView deleteView;

        private View layoutView;
        private LovelyScroller scroller;

        private OnClick clickListener = new OnClick();
    }

    private class OnClick extends AbsAdapterOnClick {

        @Override
        public void onClick(View v) {
            // The delete button deletes. Any other click target, here the row's scroller, opens
            // the notice's source, unless the tap ends a swipe or lands on an opened or
            // still-settling row.
            if (v.getId() == R.id.item_tv_delete) {
                // deleteNotice reads the notice at this position when the request is sent; the
                // later local removal matches that object, not the index.
                deleteNotice(position);
            } else {
                LovelyScroller scroller = (LovelyScroller) v;
                if (scroller.isDragging() || scroller.isOpened() || !scroller.isScrollFinished()) {
                    return;
                }
                TopicNotice notice = getItem(position);
                Activity activity = getActivity();
                if (notice != null && activity != null) {
                    // Source type 3 opens the group's request list keyed by group id; any other
                    // type opens the topic detail with both the topic id and the group id.
                    if (notice.getSource_type() == 3) {
                        Intent intent = new Intent(activity, GroupRequestListActivity.class);
                        intent.putExtra("INTENT_GROUP_ID", notice.getGroupid());
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, TopicDetailActivity.class);
                        intent.putExtra(TopicDetailActivity.EXTRA_TOPIC_ID, notice.getTopic_id());
                        intent.putExtra(TopicDetailActivity.EXTRA_GROUP_ID, notice.getGroupid());
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }
}
