/*
 * ListView adapter that renders alliance users as rows with an avatar, a display name and three
 * badges. getView reuses rows through a holder stored as the view tag and inflates only when no
 * convertView is given. It then shows or hides each badge from the user's enterprise
 * certification, ID certification and level.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AllianceUserAdapter extends AbsAdapter<XUser> {

    public AllianceUserAdapter(Activity activity, List<XUser> items) {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflation and image loading need the activity, so nothing is built without it.
        if (getActivity() == null) {
            return null;
        }

        ViewHolder2 holder;
        View view;
        // Child views are looked up once per inflated row and cached in the holder set as the tag;
        // recycled rows reuse them without new lookups.
        if (convertView == null) {
            holder = new ViewHolder2();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_alliance_user_list, parent, false);
            holder.ivUserHead = 	(RoundedImageView)view.findViewById(R.id.siv_user_head);
            holder.tvUserName = 	(TextView)view.findViewById(R.id.tv_user_name);
            holder.tvCerVip = 		(TextView)view.findViewById(R.id.tv_cer_vip);
            holder.tvCerName = 		(TextView)view.findViewById(R.id.tv_cer_name);
            holder.tvCerEnterprise = (TextView)view.findViewById(R.id.tv_cer_enterprise);
            view.setTag(holder);
        } else {
            holder = (ViewHolder2)convertView.getTag();
            view = convertView;
        }

        XUser item = this.getItem(position);

        if (null != item) {
            // The avatar path is expanded to a full URL before loading, using the shared default
            // display options.
            ImageLoader.getInstance().displayImage(ToastUtils.toFullUrl(item.getAvatar()), holder.ivUserHead, AppConstants.defaultImageOptions);
            holder.tvUserName.setText(item.displayNickName());
            // Each badge sets both VISIBLE and GONE because a recycled row keeps the visibility
            // left by the previous user. The enterprise and ID badges need a flag of exactly 1,
            // and VIP needs any level above 0.
            if(1 == item.getCer_enterprise()){
                holder.tvCerEnterprise.setVisibility(View.VISIBLE);
            } else {
                holder.tvCerEnterprise.setVisibility(View.GONE);

            }

            if(1 == item.getCer_id()){
                holder.tvCerName.setVisibility(View.VISIBLE);
            } else {
                holder.tvCerName.setVisibility(View.GONE);

            }

            if(item.getLevel() > 0){
                holder.tvCerVip.setVisibility(View.VISIBLE);
            } else {
                holder.tvCerVip.setVisibility(View.GONE);

            }
        }
        return view;
    }

    /**
     * Cached child views of one row, kept as that row's tag.
     */
    private class ViewHolder2 {
        private RoundedImageView 	ivUserHead;
        private TextView 			tvUserName;
        private TextView			tvCerEnterprise, tvCerName, tvCerVip;
    }
}
