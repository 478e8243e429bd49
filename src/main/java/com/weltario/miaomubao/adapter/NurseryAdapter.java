/*
 * Binds Nursery search results to rows showing a name and an address line. Rows are recycled
 * through a DividerHolder kept in the view tag, with bind called once when a row is inflated and
 * updateForPosition called on every bind. The address line prefers the nursery's full address and
 * falls back to province plus city.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Nursery;
import com.weltario.miaomubao.utils.AbsAdapter;

import java.util.List;

public class NurseryAdapter extends AbsAdapter<Nursery> {

    public NurseryAdapter(Activity activity, List<Nursery> items) {
        super(activity, items);
    }

    /**
     * The name and address are set only for a non-null item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NurseryViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.item_nursery_search, null);
            holder = new NurseryViewHolder();
            convertView.setTag(holder);
            holder.bind(convertView);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_title);
            holder.addressView = (TextView) convertView.findViewById(R.id.item_tv_address);
        } else {
            holder = (NurseryViewHolder) convertView.getTag();
        }
        // The position is refreshed on every bind, because a recycled holder may carry the
        // position of another item.
        holder.updateForPosition(position);
        Nursery nursery = getItem(position);
        if (nursery != null) {
            holder.nameView.setText(nursery.getName());
            StringBuilder address = new StringBuilder();
            // The full address wins when present. Otherwise province and city are joined with no
            // separator, so province "A" and city "B" give "AB", and neither gives empty text.
            if (TextUtils.isEmpty(nursery.getAddress())) {
                if (!TextUtils.isEmpty(nursery.getProvince())) {
                    address.append(nursery.getProvince());
                }
                if (!TextUtils.isEmpty(nursery.getCity())) {
                    address.append(nursery.getCity());
                }
            } else {
                address.append(nursery.getAddress());
            }
            holder.addressView.setText(address);
        }
        return convertView;
    }

    private class NurseryViewHolder extends DividerHolder {
        private TextView nameView;
        private TextView addressView;
    }
}
