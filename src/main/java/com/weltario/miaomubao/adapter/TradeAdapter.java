/*
 * Shows trade history rows with the business name, handle text, creation time and real payment,
 * and colors the handle and the amount by the trade's handle code. A constructor flag hides the
 * handle column for the whole adapter.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Trade;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ColorUtils;

import java.util.List;

public class TradeAdapter extends AbsAdapter<Trade> {
    /**
     * When true, every bound row hides its type view instead of coloring it.
     */
    private boolean hideHandle = false;

    public TradeAdapter(Activity activity, List<Trade> list) {
        super(activity, list);
    }

    public TradeAdapter(Activity activity, List<Trade> list, boolean hideHandle) {
        super(activity, list);
        this.hideHandle = hideHandle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_history_trade, parent, false);
            holder.nameView = (TextView) view.findViewById(R.id.item_tv_name);
            holder.typeView = (TextView) view.findViewById(R.id.item_tv_type);
            holder.dateView = (TextView) view.findViewById(R.id.item_tv_date);
            holder.countView = (TextView) view.findViewById(R.id.item_tv_count);
            holder.bind(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.updateForPosition(position);
        Trade t = getItem(position);
        if (t != null) {
            holder.nameView.setText(t.getBusiness());
            holder.typeView.setText(t.getHandleStr());
            String timeStr = t.getCreate_time();
            // Removes the T separator and the trailing Z marker, so a value shaped like dateTtimeZ
            // reads as date time; null or empty strings are shown as they are.
            if (!TextUtils.isEmpty(timeStr)) {
                timeStr = timeStr.replace("T", " ");
                timeStr = timeStr.replace("Z", "");
            }
            holder.dateView.setText(timeStr);
            holder.countView.setText(t.getPaymentReal());
            // The color is set in both branches on every bind, because rows are recycled and would
            // otherwise keep the previous trade's color.
            if (!hideHandle) {
                // Handle 300 is shown grey, and every other handle blue.
                if (t.getHandle() == 300) {
                    holder.typeView.setTextColor(ColorUtils.getColor(getActivity(), R.color.grey_rgb150));
                } else {
                    holder.typeView.setTextColor(ColorUtils.getColor(getActivity(), R.color.blue_b233));
                }
            } else {
                holder.typeView.setVisibility(View.GONE);
            }
            // The amount is green only for handle 200 and red for every other handle.
            if (t.getHandle() != 200) {
                holder.countView.setTextColor(ColorUtils.getColor(getActivity(), R.color.red_r230));
            } else {
                holder.countView.setTextColor(ColorUtils.getColor(getActivity(), R.color.green_g155_main));
            }
        }
        return view;
    }

    /**
     * Holds the row's views, and bind and updateForPosition from DividerHolder drive its divider
     * behavior.
     */
    private class ViewHolder extends DividerHolder {
        private TextView nameView;
        private TextView typeView;
        private TextView dateView;
        private TextView countView;
    }
}
