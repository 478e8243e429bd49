/*
 * ListView adapter that shows the users attached to accept records. Each row has an avatar, name,
 * certification text, time, and call and message actions. getView recycles rows through a holder,
 * and each holder owns one click listener whose position is reset on every bind, so a click
 * resolves to the row currently shown. The call action dials the user's telephone, and the message
 * action opens SessionActivity with the user passed under CURRENT_TALKING_USER.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.SessionActivity;
import com.weltario.miaomubao.models.AcceptUser;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.PhoneUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BeAuthorizedUserAdapter extends AbsAdapter<AcceptUser> {

    public BeAuthorizedUserAdapter(Activity activity, List<AcceptUser> items) {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (getActivity() == null) {
            return null;
        }

        ViewHolder2 holder;
        View view;
        // Listeners are attached only when a row is inflated; later binds just update their
        // position.
        if (convertView == null) {
            holder = new ViewHolder2();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_reported_price_user_new, parent, false);
            holder.rivAvatar = 	(RoundedImageView)view.findViewById(R.id.item_riv_avatar);
            holder.ivVip = 		(ImageView)view.findViewById(R.id.item_iv_vip);
            holder.tvTime = 		(TextView)view.findViewById(R.id.item_tv_time);
            holder.tvName = 		(TextView)view.findViewById(R.id.item_tv_name);
            holder.tvEnterprise = 	(TextView)view.findViewById(R.id.item_tv_enterprise);
            holder.tvCall = 		(TextView)view.findViewById(R.id.item_tv_call);
            holder.tvMessage = 	(TextView)view.findViewById(R.id.item_tv_message);
            holder.tvCall.setOnClickListener(holder.clickListener);
            holder.tvMessage.setOnClickListener(holder.clickListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolder2)convertView.getTag();
            view = convertView;
        }

        // The position must be updated before any click, or a recycled row would act on the record
        // previously shown in this view.
        holder.clickListener.setPosition(position);
        AcceptUser item = this.getItem(position);

        if (null != item) {

            // The time comes from the accept record itself, so it is set even when the record has
            // no user.
            holder.tvTime.setText(ToastUtils.formatTime(item.getCreate_time()));

            XUser user = item.getUser();
            if (user != null) {
                ImageLoader.getInstance().displayImage(ToastUtils.toFullUrl(user.getAvatar()), holder.rivAvatar, AppConstants.defaultImageOptions);
                holder.tvName.setText(user.displayNickName());
                holder.tvEnterprise.setText(user.displayCertified());

                // The VIP icon shows when either the enterprise or the ID certification flag
                // equals 1. Otherwise it is hidden, so a recycled row does not keep it.
                if (1 == user.getCer_enterprise() || 1 == user.getCer_id()) {
                    holder.ivVip.setVisibility(View.VISIBLE);
                }else{
                    holder.ivVip.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    private class ViewHolder2 {
        private RoundedImageView 	rivAvatar;
        private ImageView 			ivVip;
        private TextView 			tvTime;
        private TextView 			tvName;
        private TextView 			tvEnterprise;
        private TextView 			tvCall;
        private TextView 			tvMessage;
        /**
         * One listener per holder, shared by both action views and repositioned on each bind.
         */
        private OnClick clickListener = new OnClick();
    }

    /**
     * Resolves the stored position to an item at click time and dispatches on the clicked view id;
     * a null item ends the click.
     */
    private class OnClick extends AbsAdapterOnClick {

        @Override
        public void onClick(View v) {
            AcceptUser item = getItem(position);
            if (item == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.item_tv_call:
                    // Like getView, this path checks getUser() for null before reading
                    // the telephone.
                    if (item.getUser() != null) {
                        PhoneUtils.dial(getActivity(), item.getUser().getTelephone());
                    }
                    break;
                case R.id.item_tv_message:
                    // Opens a chat session with this row's user, passed under the
                    // CURRENT_TALKING_USER key.
                    Intent intent = new Intent(getActivity(), SessionActivity.class);
                    intent.putExtra("CURRENT_TALKING_USER", item.getUser());
                    getActivity().startActivity(intent);
                    break;
            }
        }
    }
}
