/*
 * Shows a list whose items may be provinces, cities or any other object as single-line text rows,
 * keeping each recycled row's label in a view holder so it is looked up only once.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans._City;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.utils.AbsAdapter;

import java.util.List;

/**
 * Items are typed as Object so one list can mix _Province and _City entries with other values.
 */
public class CityAdapter extends AbsAdapter<Object> {

    public CityAdapter(Activity activity, List<Object> list) {
        super(activity, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityViewHolder holder;
        // A new row is inflated only when the list has no view to recycle; the holder stored as
        // the tag keeps its TextView for later binds.
        if (convertView == null) {
            holder = new CityViewHolder();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.simple_list_item_1_with_line, parent, false);
            holder.label = convertView.findViewById(R.id.item_tv_text);
            convertView.setTag(holder);
        } else {
            holder = (CityViewHolder) convertView.getTag();
        }
        Object o = getItem(position);
        // A null item leaves the label with whatever text the recycled row last showed.
        if (o != null) {
            if (o instanceof _Province) {
                holder.label.setText(((_Province) o).getName());
            } else if (o instanceof _City) {
                holder.label.setText(((_City) o).getName());
            } else {
                holder.label.setText(o.toString());
            }
        }
        return convertView;
    }

    private static class CityViewHolder {
        private TextView label;
    }
}
