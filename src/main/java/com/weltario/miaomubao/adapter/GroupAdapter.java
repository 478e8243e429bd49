/*
 * Renders each group as a list row showing its avatar, name, member and post counts, and a join
 * button whose look and label follow the group's member_state and join values. getView fills a
 * recycled row through a per-row holder and writes the row's position into that holder's click
 * listener. OnClick then reads the group at that position and does one of three things: opens the
 * group screen, opens the application screen, or calls sendJoinRequest. sendJoinRequest posts to
 * the member-create endpoint. On an "OK" message it updates the Group in place and calls
 * notifyDataSetChanged, so getView redraws the button. groundType and baseFragment are set from
 * outside; they change only the button's visibility and how the group screen is started.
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
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.fragment.GroundFragment;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class GroupAdapter extends AbsAdapter<Group> {

    /**
     * Green round background for the join button; one Drawable instance is shared by every row
     * that shows it.
     */
    private final Drawable joinDrawable;
    private final int whiteColor;
    private final int greyColor;
    /**
     * Starts in hot-topic mode. Only TYPE_MY_GROUP changes rendering, and it does so by hiding the
     * join button.
     */
    private GroundFragment.TYPE groundType = GroundFragment.TYPE.TYPE_HOT_TOPIC;
    /**
     * When set, the group screen is started through this fragment so the result comes back there;
     * when null, the activity starts it and no result is requested.
     */
    private BaseFragment baseFragment;

    /**
     * Looks up the drawable and both colors once, so getView needs no resource lookups per row.
     */
    public GroupAdapter(Activity activity, List<Group> list) {
        super(activity, list);
        joinDrawable = ContextCompat.getDrawable(activity, R.drawable.button_green_round);
        Resources resources = activity.getResources();
        whiteColor = resources.getColor(R.color.white);
        greyColor = resources.getColor(R.color.grey_rgb170);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        GroupItemHolder holder;
        // A new row gets its views and one OnClick that serves both the join button and the whole
        // row; OnClick tells them apart by view id. The holder is kept as the view's tag, so
        // recycled rows skip inflation.
        if (convertView == null) {
            holder = new GroupItemHolder();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_community_group, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.infoView = (TextView) convertView.findViewById(R.id.item_tv_info);
            holder.joinView = (TextView) convertView.findViewById(R.id.item_tv_join);
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_riv_image);
            holder.bind(convertView);
            holder.joinView.setOnClickListener(holder.clickListener);
            convertView.setOnClickListener(holder.clickListener);
            convertView.setTag(holder);
        } else {
            holder = (GroupItemHolder) convertView.getTag();
        }
        holder.updateForPosition(pos);

        Group model = getItem(pos);
        // Must run on every bind, because a recycled row keeps the listener it got at its first
        // position. Without this, a tap would act on a different group.
        holder.clickListener.setPosition(pos);// 更新点击监听对应的position
        if (model != null) {
            holder.nameView.setText(model.getName());

            String str = "成员 " + model.getCount_member() + "\t\t帖子 " + model.getCount_topic();
            holder.infoView.setText(str);
            ImageLoader.getInstance().displayImage(
                    ToastUtils.getImageUrl(model.getAvatar()),
                    holder.avatarView,
                    AppConstants.groupHeadOptions);

            int member_state = model.getMember_state();
            // States -1, 40 and 41 show the green join button; any other state shows grey status
            // text. Example: state 1 gives "已加入", state 0 or 2 gives "已申请".
            if (member_state == -1 || member_state == 40 || member_state == 41) {
                ColorUtils.setBackground(holder.joinView, joinDrawable);
                holder.joinView.setTextColor(whiteColor);

                // Join value 2 labels the button as an application rather than a direct join. This
                // matches OnClick, which sends join-2 groups to the application screen.
                if (model.getJoin() == 2)
                    holder.joinView.setText("+ 申请");
                else
                    holder.joinView.setText("+ 加入");
            } else {
                // Clearing the background with null matters because a recycled row may still carry
                // the green drawable from an earlier position.
                ColorUtils.setBackground(holder.joinView, null);
                holder.joinView.setTextColor(greyColor);

                if (member_state == 1)
                    holder.joinView.setText("已加入");
                else
                    holder.joinView.setText("已申请");
            }
        }
        // Visibility is set on every bind, in both branches, so a recycled row never keeps the
        // visibility from a different mode.
        if (groundType == GroundFragment.TYPE.TYPE_MY_GROUP)
            holder.joinView.setVisibility(View.INVISIBLE);
        else holder.joinView.setVisibility(View.VISIBLE);
        return convertView;
    }

    public GroundFragment.TYPE getGroundType() {
        return groundType;
    }

    public void setGroundType(GroundFragment.TYPE groundType) {
        this.groundType = groundType;
    }

    public void setBaseFragment(BaseFragment baseFragment) {
        this.baseFragment = baseFragment;
    }

    /**
     * Holds a row's views plus one listener, created with the holder and reused for as long as the
     * row is recycled.
     */
    private final class GroupItemHolder extends DividerHolder {
        private TextView nameView;
        private TextView infoView;
        private TextView joinView;
        private RoundedImageView avatarView;

        private OnClick clickListener = new OnClick();
    }

    /**
     * One instance per row; its position is rewritten on each bind rather than fixed when the
     * listener is created.
     */
    private class OnClick implements View.OnClickListener {

        /**
         * 此position 由自定义holder传递而来
         */
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            final Group group = getItem(position);
            // Join taps dispatch on member_state. States -1 and 40 either open the application
            // screen or send a direct join. States 0, 2 and 41 only show a toast. Any other state
            // does nothing.
            if (id == R.id.item_tv_join) {//加入小组
                if ((group != null && group.getMember_state() == -1) || group.getMember_state() == 40) {
                    if (2 == group.getJoin()) {
                        // The group is handed over through a static field, so it must be assigned
                        // before the activity is started.
                        GroupWantedActivity.currentGroup = group;
                        Intent intent = new Intent(getActivity(), GroupWantedActivity.class);
                        getActivity().startActivityForResult(intent, 0);
                    } else {
                        sendJoinRequest(group);
                    }
                } else { //已申请0，已加入1，禁止2
                    if (group.getMember_state() == 0) {
                        ToastUtils.show(getActivity(), "您还不是该小组成员，正在审核，请稍后再试。");
                    } else if (group.getMember_state() == 2 || group.getMember_state() == 41) {
                        ToastUtils.show(getActivity(), "您被该小组禁止操作，请与小组管理员联系。");
                    }
                }
            } else {///进入小组
                // Any click that is not on the join button, i.e. a click on the row itself, opens
                // the group screen, with the group passed through GroupActivity.currentGroup.
                Intent intent = new Intent(getActivity(), GroupActivity.class);
                GroupActivity.currentGroup = group;
                if (baseFragment == null) {
                    getActivity().startActivity(intent);
                } else {
                    baseFragment.startActivityForResult(intent, 5135);
                }
            }
        }
    }

    /**
     * Returns early on null so no request is sent for a missing item. The request carries the
     * group id and no reason text.
     */
    private void sendJoinRequest(Group group) {
        if (group == null) return;

        HttpRequest.RequestParams params = ApiRequestParams.reasonParams(group.getId(), null);

        String url = ApiRequestParams.apiUrl("/group/member/create");
        HttpRequest client = HttpClientManager.getClient();
        client.request(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String result) {
                JSONObject obj = JsonUtils.parseObject(result);
                // A body that does not parse as JSON ends the callback with no toast and no state
                // change.
                if (obj == null) return;

                int joinState;
                String msg;
                // Picks the state to store on success. Join 2 means the request awaits approval,
                // so the state becomes 0 ("已申请"); otherwise it becomes 1 ("已加入"). Example: a group
                // with join 2 and state -1 becomes state 0 after an "OK" reply.
                if (group.getJoin() == 2) {
                    joinState = 0;
                    msg = "申请";
                } else {
                    joinState = 1;
                    msg = "加入";
                }
                String ret = JsonUtils.getString(obj, "message");
                // Only the exact message "OK" counts as success. The Group object inside the list
                // is changed directly, and notifyDataSetChanged makes getView redraw its button.
                if ("OK".equals(ret)) {
                    ToastUtils.show(getActivity(), msg + "成功");
                    group.setMember_state(joinState);
                    group.setMember_type(1);
                    notifyDataSetChanged();
                } else {
                    ToastUtils.show(getActivity(), msg + "失败");
                }
            }

            // Transport failures produce no toast and no state change.
            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }
}
