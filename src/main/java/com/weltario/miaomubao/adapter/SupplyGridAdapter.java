/*
 * Shows supply listings two to a row: list position p holds item 2p in the left cell and 2p+1 in
 * the right. getCount halves the item count, rounding up. getView fills both cells and hides the
 * right one when it has no item, and the shared click listener maps the tapped cell back to its
 * item through the row position. Each cell shows a cover image, plant name, price and unit, and a
 * tap opens the detail screen.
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
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SupplyGridAdapter extends AbsAdapter<Supply> {
    public SupplyGridAdapter(Activity activity, List<Supply> items) {
        super(activity, items);
    }

    /** 每行显示两个供应 */
    @Override
    public int getCount() {
        // Adding 0.5 before truncation rounds up a half row: 5 items give 2.5 + 0.5 = 3 rows, 4
        // items give 2.5 truncated to 2, and 0 items give 0.
        return (int) (super.getCount() * 1.0f / 2.0f + 0.5f);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getActivity() == null) {
            return null;
        }
        GridViewHolder holder;

        if (convertView == null) {
            holder = new GridViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_supply_grid, parent, false);
            holder.leftLayout = (LinearLayout) convertView.findViewById(R.id.item_ll_supply_0);
            holder.leftImage = (RoundedImageView) convertView.findViewById(R.id.item_riv_img_0);
            holder.leftName = (TextView) convertView.findViewById(R.id.item_tv_plant_name_0);
            holder.leftPrice = (TextView) convertView.findViewById(R.id.item_tv_price_0);
            holder.leftUnit = (TextView) convertView.findViewById(R.id.item_tv_unit_0);

            holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.item_ll_supply_1);
            holder.rightImage = (RoundedImageView) convertView.findViewById(R.id.item_riv_img_1);
            holder.rightName = (TextView) convertView.findViewById(R.id.item_tv_plant_name_1);
            holder.rightPrice = (TextView) convertView.findViewById(R.id.item_tv_price_1);
            holder.rightUnit = (TextView) convertView.findViewById(R.id.item_tv_unit_1);

            holder.leftLayout.setOnClickListener(holder.clickListener);
            holder.rightLayout.setOnClickListener(holder.clickListener);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }
        // One listener serves both cells; storing the row position is enough because the cell is
        // told apart by view id on click.
        holder.clickListener.setPosition(position);

        // Row 2 holds items 4 and 5. On the last row of an odd count the right index is one past
        // the last item, and the right cell is drawn only when getItem gives a non-null item.
        Supply supply0 = getItem(position * 2);
        Supply supply1 = getItem(position * 2 + 1);
        if (supply0 != null) {
            List<Media_> mediaList = supply0.getMediaList();
            // The first media entry is the cover, with the default image otherwise, so a reused
            // row drops its old picture.
            if (mediaList.size() > 0) {
                ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(mediaList.get(0).getUrl()), holder.leftImage);
            } else {
                holder.leftImage.setImageResource(R.drawable.default_image);
            }
            holder.leftName.setText(supply0.getPlant_name());
            double price = supply0.getPrice();
            // The price is divided by 100 before formatting, so 999 becomes 9.99.
            holder.leftPrice.setText(AppConstants.priceFormat.format(price / 100));
            holder.leftUnit.setText("元/" + supply0.getUnit());
        }
        if (supply1 != null) {
            // Set back to visible because a recycled row may have had its right cell hidden.
            holder.rightLayout.setVisibility(View.VISIBLE);
            List<Media_> mediaList = supply1.getMediaList();
            if (mediaList.size() > 0) {
                ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(mediaList.get(0).getUrl()), holder.rightImage);
            } else {
                holder.rightImage.setImageResource(R.drawable.default_image);
            }
            holder.rightName.setText(supply1.getPlant_name());
            double price = supply1.getPrice();
            holder.rightPrice.setText(AppConstants.priceFormat.format(price / 100));
            holder.rightUnit.setText("元/" + supply1.getUnit());
        } else {
            // INVISIBLE keeps the cell's space, so the left cell keeps its place in the last row
            // of an odd count.
            holder.rightLayout.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private class OnClick extends AbsAdapterOnClick {
        @Override
        public void onClick(View v) {
            Supply item = null;
            // Any view other than the left layout is treated as the right cell, since only the two
            // cell layouts carry this listener.
            if (v.getId() == R.id.item_ll_supply_0) {
                item = getItem(position * 2);
            } else {
                item = getItem(position * 2 + 1);
            }
            // A null item starts nothing; otherwise the detail screen opens with the item and
            // SUPPLY_BELONG_ME set to false.
            if (item != null)
                getActivity().startActivity(new Intent(getActivity(), SupplyDetailActivity.class)
                        .putExtra("SUPPLY_INFO", item)
                        .putExtra("SUPPLY_BELONG_ME", false)
                );
        }
    }

    /**
     * Holds both cells' views and one listener per row, created with the holder.
     */
    private class GridViewHolder extends DividerHolder {
        private LinearLayout leftLayout, rightLayout;
        private RoundedImageView leftImage, rightImage;
        private TextView leftName, rightName, leftPrice, rightPrice, leftUnit, rightUnit;
        private OnClick clickListener = new OnClick();
    }
}
