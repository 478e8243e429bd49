/*
 * Renders community groups as rows with name, member and post counts, avatar and a join button,
 * and handles taps on them. getView binds each Group and styles the button from its member_state.
 * A per-holder OnClick, re-pointed at the current position on every bind, sends a button tap
 * either to GroupWantedActivity or to requestJoin, and a row tap to GroupActivity. On an OK reply,
 * requestJoin changes the Group in place and calls notifyDataSetChanged, so getView redraws the
 * button. Groups reach the next screen through static currentGroup fields set just before each
 * start.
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
import com.weltario.miaomubao.fragment.NewGroundFragment;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class Group2Adapter extends AbsAdapter<Group> {
    private BaseFragment fragment;
    /**
     * TYPE_MY_GROUP hides the join button in every row, and any other value shows it. The default
     * is the hot-topic type.
     */
    private NewGroundFragment.TYPE type = NewGroundFragment.TYPE.TYPE_HOT_TOPIC;
    /**
     * Loaded once in the constructor and reused for every row, so binding does no resource
     * lookups.
     */
    private final Drawable buttonBackground;
    private final int whiteColor;
    private final int greyColor;

    public Group2Adapter(Activity context, List<Group> list) {
        super(context, list);
        buttonBackground = ContextCompat.getDrawable(context, R.drawable.button_green_round);
        Resources resources = context.getResources();
        whiteColor = resources.getColor(R.color.white);
        greyColor = resources.getColor(R.color.grey_rgb170);
    }

    /**
     * Sends the group id to the member-create endpoint. The reply counts as success only when its
     * JSON message is "OK". A body that cannot be parsed does nothing, any other message shows a
     * failure toast, and onFailure does nothing.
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
                // join 2 maps to state 0 and the apply wording, and anything else maps to state 1
                // and the join wording. Traced through getView, state 1 shows the joined label and
                // state 0 the applied label, both as grey text with no background.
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
        GroupViewHolder holder = null;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_community_group, parent, false);

            holder.nameView = convertView
                    .findViewById(R.id.item_tv_name);
            holder.infoView = convertView
                    .findViewById(R.id.item_tv_info);
            holder.joinView = convertView
                    .findViewById(R.id.item_tv_join);
            holder.dividerView2 = convertView.findViewById(R.id.v_first_item_divider_line);
            holder.avatarView = convertView.findViewById(
                    R.id.item_riv_image);
            // One listener serves both the button and the whole row; onClick tells them apart by
            // view id.
            holder.joinView.setOnClickListener(holder.clickListener);
            convertView.setOnClickListener(holder.clickListener);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.dividerView2.setVisibility(View.VISIBLE);

        Group item = getItem(position);
        // This must run on every bind, recycled views included, or a tap would act on the row the
        // view showed before.
        holder.clickListener.setPosition(position);
        if (item != null) {
            holder.nameView.setText(item.getName());
            holder.infoView.setText("成员 " + item.getCount_member() + "\t\t帖子 "
                    + item.getCount_topic());
            ImageLoader.getInstance().displayImage(
                    ToastUtils.getImageUrl(item.getAvatar()), holder.avatarView,
                    AppConstants.groupHeadOptions);
            // States -1, 40 and 41 render the green button that can be tapped. Every other state
            // renders plain grey text, labelled joined only for state 1.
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
                // join 2 labels the button as an application, which matches the click path that
                // opens GroupWantedActivity instead of posting directly.
                if (item.getJoin() == 2)
                    holder.joinView.setText("+ 申请");
                else
                    holder.joinView.setText("+ 加入");

            }
        }

        if (type == NewGroundFragment.TYPE.TYPE_MY_GROUP) {
            // INVISIBLE rather than GONE keeps the button's space, so the row layout is the same
            // in every list type.
            holder.joinView.setVisibility(View.INVISIBLE);
        } else {
            holder.joinView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public NewGroundFragment.TYPE getType() {
        return type;
    }

    /**
     * When a fragment is set, row taps start GroupActivity from that fragment, so the result is
     * delivered to the fragment rather than to the activity.
     */
    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void setType(NewGroundFragment.TYPE type) {
        this.type = type;
    }

    private class GroupViewHolder extends DividerHolder {
        private TextView nameView;
        private TextView infoView;
        private TextView joinView;
        private RoundedImageView avatarView;
        private View dividerView2;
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
            // Looked up at click time from the stored position, so the click acts on whatever the
            // list holds at that position now.
            Group item = getItem(position);
            if (id == R.id.item_tv_join) {
                // Taps on a button already in the joined or applied state do nothing, which
                // matches its grey, non-button styling.
                if (item != null)
                    if (item.getMember_state() == -1 || item.getMember_state() == 40
                            || item.getMember_state() == 41) {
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
                // GroupActivity reads the group from this static field, so it is set before the
                // activity starts.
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
