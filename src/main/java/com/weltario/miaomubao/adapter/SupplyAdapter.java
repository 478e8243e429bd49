/*
 * Shows supply listings as list rows with a cover image, plant name, size summary, price, unit,
 * region and last-update date, and opens the listing's detail screen on tap. Views are looked up
 * once per inflated row and kept in a holder stored as the tag. Each bind refreshes the holder
 * listener's position and the row text. Sizes and price are read from the item as raw numbers and
 * scaled before formatting: sizes are divided by 10 and the price by 100.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.SupplyDetailActivity;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SupplyAdapter extends AbsAdapter<Supply> {
    /**
     * The activity and items are handed to AbsAdapter, which getActivity and getItem read from.
     */
    public SupplyAdapter(Activity activity, List<Supply> items) {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getActivity() == null) {
            return null;
        }
        SupplyViewHolder holder;

        if (convertView == null) {
            holder = new SupplyViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_supply_list, parent, false);
            holder.imageView = (RoundedImageView) convertView.findViewById(R.id.item_riv_image);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.dateView = (TextView) convertView.findViewById(R.id.item_tv_date);
            holder.descView = (TextView) convertView.findViewById(R.id.item_tv_des);
            holder.priceView = (TextView) convertView.findViewById(R.id.item_tv_price);
            holder.unitView = (TextView) convertView.findViewById(R.id.item_tv_unit);
            holder.addressView = (TextView) convertView.findViewById(R.id.item_tv_address);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.item_ll_supply);
            // The holder creates its listener when it is constructed, so the listener already
            // exists here and can be attached to the row layout.
            holder.layout.setOnClickListener(holder.clickListener);
            holder.bind(convertView);
            // The divider is made visible once, when the row is inflated.
            holder.dividerView.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (SupplyViewHolder) convertView.getTag();
        }
        holder.clickListener.setPosition(position);

        Supply supply = getItem(position);
        if (supply != null) {
            List<Media_> mediaList = supply.getMediaList();
            // Only the first media entry is used as the cover; with none, the bundled default
            // image is set so a recycled row does not keep the previous cover.
            if (mediaList.size() > 0) {
                ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(mediaList.get(0).getUrl()), holder.imageView);
            } else {
                holder.imageView.setImageResource(R.drawable.default_image);
            }
            holder.nameView.setText(supply.getPlant_name());

            StringBuilder descBuilder = new StringBuilder();

            double crownRange = supply.getCrown_range();
            double chestDiameter = supply.getChest_diameter();
            double height = supply.getHeight();
            double groundDiameter = supply.getGround_diameter();
            double price = supply.getPrice();
            // Each size is added only when it is positive, followed by a space, and a zero or
            // negative value drops its label entirely. For example, chest diameter 150 and height
            // 3000 with the rest 0 give the chest label, integerFormat of 15, a space, then the
            // height label, integerFormat of 300 and a space.
            if (chestDiameter > 0) {
                descBuilder.append("胸径");
                descBuilder.append(AppConstants.integerFormat.format(chestDiameter / 10));
                descBuilder.append(" ");
            }
            if (height > 0) {
                descBuilder.append("高度");
                descBuilder.append(AppConstants.integerFormat.format(height / 10));
                descBuilder.append(" ");
            }
            if (crownRange > 0) {
                descBuilder.append("冠幅");
                descBuilder.append(AppConstants.integerFormat.format(crownRange / 10));
                descBuilder.append(" ");
            }
            // The last part gets no trailing space.
            if (groundDiameter > 0) {
                descBuilder.append("地径");
                descBuilder.append(AppConstants.integerFormat.format(groundDiameter / 10));
            }
            // The price is divided by 100 before formatting, so a stored 12345 is passed to
            // priceFormat as 123.45.
            holder.priceView.setText(AppConstants.priceFormat.format(price / 100));
            holder.descView.setText(descBuilder.toString());
            holder.unitView.setText("元/" + supply.getUnit());
            // The region text is built from the province and city values together.
            holder.addressView.setText(_Province.getAbsCity2(supply.getProvince(), supply.getCity()));
            holder.dateView.setText(ToastUtils.formatDate(supply.getLast_time()));
        }

        return convertView;
    }

    private class OnClick extends AbsAdapterOnClick {
        @Override
        public void onClick(View v) {
            // The item is resolved at click time from the position set in getView, and a null item
            // starts nothing; otherwise the detail screen gets the item with SUPPLY_BELONG_ME set
            // to false.
            Supply item = getItem(position);
            if (item != null)
                getActivity().startActivity(new Intent(getActivity(), SupplyDetailActivity.class)
                        .putExtra("SUPPLY_INFO", item)
                        .putExtra("SUPPLY_BELONG_ME", false)
                );
        }
    }

    /**
     * Extends DividerHolder, which supplies the divider view shown above; the listener is created
     * with the holder, one per inflated row.
     */
    private class SupplyViewHolder extends DividerHolder {
        private TextView nameView, priceView, unitView, dateView, descView, addressView;
        private RoundedImageView imageView;
        private LinearLayout layout;
        private OnClick clickListener = new OnClick();
    }
}
