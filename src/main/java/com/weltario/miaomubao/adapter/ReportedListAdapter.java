/*
 * Lists the quotes reported on one purchase as recycled ListView rows. Each row shows the unread
 * dot, an image mark, the price, the date, the remark, the city and the quantity. The unit is not
 * stored on each quote; the screen gives it once through setUnit, and it is used for every row's
 * unit and count texts.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.DuPointer;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.List;

public class ReportedListAdapter extends AbsAdapter<PQuote> {
    /**
     * The purchase's unit, set by the screen through setUnit.
     */
    private String unit;

    public ReportedListAdapter(Activity activity, List<PQuote> quotes) {
        super(activity, quotes);
    }

    /**
     * Takes effect on the next redraw. Because unit is joined directly into the texts, call this
     * before the rows are bound.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns no view while the adapter has no activity, because inflating the layout needs
        // it.
        if (null == getActivity()) return null;

        ViewHolder2 viewHolder;
        if (null == convertView) {
            viewHolder = new ViewHolder2();
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_listview_reported_list, parent, false);
            viewHolder.notReadDot = (DuPointer) convertView.findViewById(R.id.item_dp_not_read);

            viewHolder.priceView = (TextView) convertView.findViewById(R.id.item_tv_price);
            viewHolder.hasImageView = (ImageView) convertView.findViewById(R.id.item_iv_has_image);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.item_tv_date);
            viewHolder.remarkView = (TextView) convertView.findViewById(R.id.item_tv_remark);
            viewHolder.locationView = (TextView) convertView.findViewById(R.id.item_tv_location);
            viewHolder.unitView = (TextView) convertView.findViewById(R.id.item_tv_unit);
            viewHolder.countView = (TextView) convertView.findViewById(R.id.item_tv_count);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder2) convertView.getTag();
        }


        PQuote pQuote = getItem(position);
        if (null != pQuote) {

            // GONE removes the dot's space, unlike the received-quote rows, which keep it.
            if (pQuote.getUnread() == 1) {
                viewHolder.notReadDot.setVisibility(View.VISIBLE);
            } else {
                viewHolder.notReadDot.setVisibility(View.GONE);
            }

            // The image mark appears only when the quote's own media list is not empty.
            if (0 == pQuote.getMediaList().size()) {
                viewHolder.hasImageView.setVisibility(View.GONE);
            } else {
                viewHolder.hasImageView.setVisibility(View.VISIBLE);
            }

            // The stored price is divided by 100 before formatting, so 5000 is formatted from
            // 50.0.
            String price = AppConstants.priceFormat.format(pQuote.getPrice() / 100f);
            viewHolder.priceView.setText(price);
            viewHolder.dateView.setText(ToastUtils.formatTime(pQuote.getCreate_time()));
            viewHolder.remarkView.setText(pQuote.getRemark());
            // The location text is built by _Province.getAbsCity from the quote's province and
            // city values.
            viewHolder.locationView.setText(_Province.getAbsCity(pQuote.getProvince(), pQuote.getCity()));
            viewHolder.unitView.setText("元/" + unit);
            // The quantity and unit are joined with no space, so a quantity of 30 and a unit U
            // give "30U".
            viewHolder.countView.setText(pQuote.getQuantity() + unit);
        }
        return convertView;
    }

    private class ViewHolder2 {
        private DuPointer notReadDot;

        private TextView priceView;
        private ImageView hasImageView;
        private TextView dateView;
        private TextView remarkView;
        private TextView locationView;
        private TextView unitView;
        private TextView countView;
    }
}
