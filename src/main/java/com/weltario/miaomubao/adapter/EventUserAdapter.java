/*
 * Lists users who signed up for an event and lets each sign-up be approved or refused. The filter
 * state given to the constructor decides, per row, whether refuse and pass buttons or a status
 * label are shown. Each row view owns one OnClick listener whose signedUser is rebound on every
 * getView. A tap on refuse or pass sends a review request with the record's id, the new state and
 * the version; on success it updates the record locally and redraws the list. A tap on the user
 * area opens that user's home page.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.EventUserSignedOrPaid;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 报名用户 adapter
 */

public class EventUserAdapter extends AbsAdapter<EventUserSignedOrPaid> {

    /**
     * Given by the caller. 1 shows only the status label. 0 shows the buttons for pending records
     * (state 0) and the label for the rest. Any other value shows the refuse button beside the
     * label.
     */
    private int filterState = -1;

    public EventUserAdapter(Activity context, List<EventUserSignedOrPaid> data, int state) {
        super(context, data);
        this.filterState = state;
    }

    /**
     * One holder per row view. The listener lives here, so it is created and attached once and
     * only its target changes between binds.
     */
    private static class SignedUserHolder extends DividerHolder {
        View userLayout;
        RoundedImageView avatarView;
        TextView nameView;
        TextView signatureView;
        TextView refuseButton;
        TextView passButton;
        TextView stateView;
        OnClick clickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SignedUserHolder holder;
        if (convertView == null) {
            holder = new SignedUserHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_event_signed_users, parent, false);
            convertView.setTag(holder);
            // The listener keeps the adapter so that a successful review can refresh the list.
            holder.clickListener = new OnClick(getActivity());
            holder.clickListener.userAdapter = this;

            holder.userLayout = convertView.findViewById(R.id.ll_item_user);
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_siv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.signatureView = (TextView) convertView.findViewById(R.id.item_tv_signature);
            holder.refuseButton = (TextView) convertView.findViewById(R.id.item_tv_refuse);
            holder.passButton = (TextView) convertView.findViewById(R.id.item_tv_pass_though);
            holder.stateView = (TextView) convertView.findViewById(R.id.item_tv_state);

            holder.refuseButton.setOnClickListener(holder.clickListener);
            holder.passButton.setOnClickListener(holder.clickListener);
            holder.userLayout.setOnClickListener(holder.clickListener);
            holder.bind(convertView);
        } else {
            holder = (SignedUserHolder) convertView.getTag();
        }
        holder.updateForPosition(position);

        // 填入数据
        EventUserSignedOrPaid item = getItem(position);
        // Set before the null check, so a row bound to a missing record clears the previous
        // target. Refuse and pass taps then send nothing.
        holder.clickListener.signedUser = item;
        if (item == null) return convertView;
        XUser user = item.getUser();
        if (null != user) {
            holder.nameView.setText(user.displayNickName());
            holder.signatureView.setText(user.getSignature());
            ImageLoader.getInstance().displayImage(user.getAvatar(),
                    holder.avatarView, AppConstants.meHeadOptions);
        }
        // calcState supplies the label text, and filterState below decides whether it shows. Every
        // branch sets all three views because rows are recycled.
        holder.stateView.setText(item.calcState());
        if (filterState == 1) {
            holder.refuseButton.setVisibility(View.GONE);
            holder.passButton.setVisibility(View.GONE);
            holder.stateView.setVisibility(View.VISIBLE);
        } else if (filterState == 0) {
            if (item.getState() == 0) {
                holder.refuseButton.setVisibility(View.VISIBLE);
                holder.passButton.setVisibility(View.VISIBLE);
                holder.stateView.setVisibility(View.GONE);
            } else {
                holder.refuseButton.setVisibility(View.GONE);
                holder.passButton.setVisibility(View.GONE);
                holder.stateView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.refuseButton.setVisibility(View.VISIBLE);
            holder.passButton.setVisibility(View.GONE);
            holder.stateView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private static class OnClick implements View.OnClickListener {
        EventUserSignedOrPaid signedUser;
        EventUserAdapter userAdapter;
        Activity activity;

        public OnClick(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // All three clickable views share this listener and are told apart by view id.
            switch (v.getId()) {
                case R.id.item_tv_refuse:
                    rejectSign();
                    break;
                case R.id.item_tv_pass_though:
                    approveSign();
                    break;
                case R.id.ll_item_user:
                    // Passes the record's user to the profile screen under the USER_INFO extra.
                    activity.startActivity(new Intent(activity, OtherUserHomeActivity.class).putExtra("USER_INFO", signedUser.getUser()));
                    break;
            }
        }

        /**
         * The bound record is copied into target because the holder may be rebound to another row
         * before the reply arrives. The reply then still updates the record that was tapped.
         */
        private void rejectSign() {
            final EventUserSignedOrPaid target = signedUser;
            if (signedUser != null) {
                // State 2 asks for refusal, and the record's current version travels with it.
                HttpClientManager.getClient().request(activity, ApiRequestParams.apiUrl("/event/sign/user/review"),
                        ApiRequestParams.idStateVersionParams(
                                signedUser.getId(), 2, signedUser.getVersion()),// 2:驳回报名
                        new EmptyCallback() {
                    @Override
                    public void onSuccess(int tag, String content) {
                        if (JsonUtils.isSuccess(content)) {
                            ToastUtils.show(activity, "拒绝成功");
                            // 状态为拒绝报名
                            target.setVersion(target.getVersion() + 1);
                            target.setState(2);//拒绝
                            if (userAdapter != null) {
                                userAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.show(activity, "拒绝失败");
                        }
                    }

                    @Override
                    public void onFailure(int tag, String content) {
                    }
                });
            }
        }

        /**
         * Same flow as rejectSign, but sends state 1 and stores state 1 on success.
         */
        private void approveSign() {
            final EventUserSignedOrPaid target = signedUser;
            if (signedUser != null) {
                HttpClientManager.getClient().request(activity, ApiRequestParams.apiUrl("/event/sign/user/review"),
                        ApiRequestParams.idStateVersionParams(
                                signedUser.getId(), 1, signedUser.getVersion()),
                        new EmptyCallback() {
                    @Override
                    public void onSuccess(int tag, String content) {
                        if (JsonUtils.isSuccess(content)) {
                            ToastUtils.show(activity, "通过成功");
                            // 状态为通过报名
                            target.setVersion(target.getVersion() + 1);
                            target.setState(1);//通过
                            if (userAdapter != null) {
                                userAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.show(activity, "通过失败");
                        }
                    }

                    @Override
                    public void onFailure(int tag, String content) {
                    }
                });
            }
        }
    }
}
