/*
 * Lists the users who quoted on a purchase: avatar, display name, certification text and a VIP
 * badge. Each row is filled from the ReportUser's nested XUser. When the report or its user is
 * null, the row is returned without binding any fields.
 */
package com.weltario.miaomubao.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.ReportUser;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PurchaseQuoteUserAdapter extends AbsAdapter<ReportUser> {

    /**
     * Takes only the data list; views are inflated with the parent's context, not a stored
     * activity.
     */
    public PurchaseQuoteUserAdapter(List<ReportUser> data) {
        super(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder;
        if (convertView == null) {
            holder = new UserViewHolder();

            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_purchase_quote_user, parent, false);
            holder.avatar = (RoundedImageView) convertView.findViewById(R.id.item_riv_avatar);
            holder.vipIcon = (ImageView) convertView.findViewById(R.id.item_iv_vip);
            holder.userName = (TextView) convertView.findViewById(R.id.item_tv_user_name);
            holder.enterprise = (TextView) convertView.findViewById(R.id.item_tv_enterprise);

            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }

        ReportUser reportUser = getItem(position);
        if (reportUser != null) {
            XUser user = reportUser.getUser();
            if (user != null) {
                String avatar = ToastUtils.getImageUrl(user.getAvatar());
                ImageLoader.getInstance().displayImage(avatar, holder.avatar, AppConstants.meHeadOptions);

                holder.userName.setText(user.displayNickName());
                holder.enterprise.setText(user.displayCertified());
                // The badge shows when either the enterprise or the ID certification flag equals
                // 1, for example cer_enterprise 0 with cer_id 1. Any other combination hides it,
                // so a recycled row's badge is reset.
                if (1 == user.getCer_enterprise() || 1 == user.getCer_id()) {
                    holder.vipIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.vipIcon.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Caches the row's four views in the convertView tag so recycled rows skip findViewById.
     */
    private static class UserViewHolder {
        RoundedImageView avatar;
        ImageView vipIcon;
        TextView userName;
        TextView enterprise;
    }
}
