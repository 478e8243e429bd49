/*
 * Fills a grid with PlantTypesBean entries, each cell showing the entry's media image and plant
 * type name. Tapping a cell filters supplies by the entry's id and opens SearchableSupplyActivity.
 * The filter goes through that activity's static supplyFilter field, and the plant type name is
 * passed as the title.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.SearchableSupplyActivity;
import com.weltario.miaomubao.beans.PlantTypesBean;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TypeGridAdapter2 extends AbsAdapter<PlantTypesBean> {
    public TypeGridAdapter2(Activity activity, List<PlantTypesBean> list) {
        super(activity, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_grid_type, parent, false);
            holder.imageView = (ImageView) view.findViewById(R.id.item_riv_media);
            holder.titleView = (TextView) view.findViewById(R.id.item_tv_type);
            // Each cell has one listener, created with the holder; binds only move its position,
            // so taps act on the entry currently shown.
            view.setOnClickListener(holder.clickListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        holder.clickListener.setPosition(position);
        PlantTypesBean option = getItem(position);
        // When media is empty no load starts, and the ImageView keeps whatever it last displayed.
        if(!TextUtils.isEmpty(option.getMedia()))
            ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(option.getMedia()), holder.imageView);

        holder.titleView.setText(option.getPlant_type());

        return view;
    }

    private class ViewHolder {
        private ImageView imageView;
        private TextView titleView;
        private OnClick clickListener = new OnClick();
    }

    private class OnClick extends AbsAdapterOnClick {

        @Override
        public void onClick(View v) {
            PlantTypesBean option = getItem(position);
            if (option != null) {
                Supply.SupplyFilter filter = new Supply.SupplyFilter();
                // Here the bound value for plant_type_id is the entry's id, and the plant type
                // name is used as both the filter tag and the title extra.
                filter.andParameter("plant_type_id = ?", option.getId());
                filter.mTag = option.getPlant_type();
                Intent intent = new Intent(getActivity(), SearchableSupplyActivity.class);
                intent.putExtra("INTENT_SUPPLY_TITLE_STRING",option.getPlant_type());
                // Set before startActivity, so the filter is already in place when the activity
                // starts.
                SearchableSupplyActivity.supplyFilter = filter;
                getActivity().startActivity(intent);
            }

        }
    }

}
