/*
 * Shows each community group as a row with name, member and post counts, avatar and a join button,
 * for lists driven by NewGroundFragment2's TYPE. Binding styles the button from member_state, and
 * each holder owns one OnClick whose position is refreshed on every bind. That listener sends
 * button taps to GroupWantedActivity or requestJoin, and row taps to GroupActivity. A successful
 * join request updates the Group object held in the list and calls notifyDataSetChanged, which
 * makes getView redraw the row. The chosen Group is handed to the next activity through that
 * activity's static currentGroup field.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.GroupActivity;
import com.weltario.miaomubao.activity.GroupWantedActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.fragment.NewGroundFragment2;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

/**
 * Same group list adapter as Group2Adapter, but typed on NewGroundFragment2. It has no divider
 * view and uses updateForPosition from DividerHolder instead.
 */
public class Group2Adapter2 extends AbsAdapter<Group> {
    private BaseFragment fragment;
    /**
     * Only TYPE_MY_GROUP changes rendering, by hiding the join button; the field starts as the
     * hot-topic type.
     */
    private NewGroundFragment2.TYPE type = NewGroundFragment2.TYPE.TYPE_HOT_TOPIC;
    /**
     * The drawable and both colours are resolved once here and shared by all rows.
     */
    private final Drawable buttonBackground;
    private final int whiteColor;
    private final int greyColor;

    public Group2Adapter2(Activity context, List<Group> list) {
        super(context, list);
        buttonBackground = ContextCompat.getDrawable(context, R.drawable.button_green_round);
        Resources resources = context.getResources();
        whiteColor = resources.getColor(R.color.white);
        greyColor = resources.getColor(R.color.grey_rgb170);
    }

    /**
     * Posts the group id to /group/member/create. Nothing happens if the body fails to parse or
     * the request fails, and a message other than "OK" shows a failure toast.
     */
    private void requestJoin(final Group group) {
        if (group == null) return;
        HttpClientManager.getClient().post(getActivity(), ApiRequestParams.buildUrl("/group/member/create"), ApiRequestParams.reasonParams(group.getId(), null), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject object = JsonUtils.parseObject(content);
                if (object == null) return;
                String type;
                int joinInt;
                // Worked case: join 1 yields state 1 and member_type 1. On the redraw, 1 lies
                // outside -1, 40 and 41, so the button turns grey and reads joined; join 2 would
                // instead yield state 0, shown as applied.
                if (group.getJoin() == 2) {
                    type = "申请";
                    joinInt = 0;
                } else {
                    type = "加入";
                    joinInt = 1;
                }
                if ("OK".equals(JsonUtils.getString(object, "message"))) {
                    ToastUtils.show(getActivity(), type + "成功");
                    group.setMember_state(joinInt);
                    group.setMember_type(1);
                    notifyDataSetChanged();
                } else
                    ToastUtils.show(getActivity(), type + "失败");
            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Group2ViewHolder holder = null;
        if (convertView == null) {
            holder = new Group2ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_community_group, parent, false);

            holder.nameView = convertView
                    .findViewById(R.id.item_tv_name);
            holder.infoView = convertView
                    .findViewById(R.id.item_tv_info);
            holder.joinView = convertView
                    .findViewById(R.id.item_tv_join);
            holder.avatarView = convertView.findViewById(
                    R.id.item_riv_image);
            // Button and row share this listener, and the view id decides which action runs.
            holder.joinView.setOnClickListener(holder.clickListener);
            convertView.setOnClickListener(holder.clickListener);

            convertView.setTag(holder);
        } else {
            holder = (Group2ViewHolder) convertView.getTag();
        }
        holder.updateForPosition(position);

        Group item = getItem(position);
        // Refreshed on each bind because a recycled convertView keeps the holder and listener from
        // an earlier row.
        holder.clickListener.setPosition(position);
        if (item != null) {
            holder.nameView.setText(item.getName());
            holder.infoView.setText("成员 " + item.getCount_member() + "\t\t帖子 "
                    + item.getCount_topic());
            ImageLoader.getInstance().displayImage(
                    ToastUtils.getImageUrl(item.getAvatar()), holder.avatarView,
                    AppConstants.groupHeadOptions);
            // -1, 40 and 41 are the only states that show the green join or apply button and let
            // it react to taps; any other state is drawn as already handled.
            int member_state = item.getMember_state();
            if (member_state != -1 &&
                    member_state != 40 &&
                    member_state != 41) {
                ColorUtils.setBackground(holder.joinView, null);
                holder.joinView.setTextColor(greyColor);
                if (member_state == 1) {
                    holder.joinView.setText("已加入");
                } else {
                    holder.joinView.setText("已申请");
                }
            } else {
                ColorUtils.setBackground(holder.joinView, buttonBackground);
                holder.joinView.setTextColor(whiteColor);
                // With join 2 the button reads apply and a tap opens GroupWantedActivity;
                // otherwise it reads join and a tap posts directly.
                if (item.getJoin() == 2)
                    holder.joinView.setText("+ 申请");
                else
                    holder.joinView.setText("+ 加入");

            }
        }

        if (type == NewGroundFragment2.TYPE.TYPE_MY_GROUP) {
            // INVISIBLE keeps the space the button occupies, so rows line up the same across
            // types.
            holder.joinView.setVisibility(View.INVISIBLE);
        } else {
            holder.joinView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public NewGroundFragment2.TYPE getType() {
        return type;
    }

    /**
     * With a fragment set, GroupActivity is started through it with request code 5135, which
     * routes the result to that fragment. Without one, the activity starts it with no result
     * expected.
     */
    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void setType(NewGroundFragment2.TYPE type) {
        this.type = type;
    }

    private class Group2ViewHolder extends DividerHolder {
        private TextView nameView;
        private TextView infoView;
        private TextView joinView;
        private RoundedImageView avatarView;
        private OnClick clickListener = new OnClick();
    }

    private class OnClick implements View.OnClickListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Resolved at tap time from the position stored by the latest bind.
            Group item = getItem(position);
            if (id == R.id.item_tv_join) {
                if (item != null)
                    if (item.getMember_state() == -1 || item.getMember_state() == 40
                            || item.getMember_state() == 41) {
                        // Applying goes through GroupWantedActivity, started from the activity for
                        // a result with request code 0; the group is passed in its static field.
                        if (2 == item.getJoin()) {
                            GroupWantedActivity.currentGroup = item;
                            Intent intent = new Intent(getActivity(), GroupWantedActivity.class);
                            getActivity().startActivityForResult(intent, 0);
                        } else {
                            requestJoin(item);
                        }
                    }
            } else {
                Intent intent = new Intent(getActivity(), GroupActivity.class);
                // Set before the start so GroupActivity can read the group when it opens.
                GroupActivity.currentGroup = item;
                if (fragment == null) {
                    getActivity().startActivity(intent);
                } else {
                    fragment.startActivityForResult(intent, 5135);
                }
            }
        }
    }
}
