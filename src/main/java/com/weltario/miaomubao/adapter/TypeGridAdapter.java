/*
 * Fills a grid with plant type options, each cell showing an image and the option's slug. Tapping
 * a cell builds a supply filter on the option's plant type and opens SearchableSupplyActivity. The
 * filter goes through that activity's static supplyFilter field, and the slug is passed as the
 * screen title.
 */
package com.weltario.miaomubao.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.PlantTypeActivity;
import com.weltario.miaomubao.activity.SearchableSupplyActivity;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TypeGridAdapter extends AbsAdapter<PlantTypeActivity.PlantTypeOption> {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_grid_type, parent, false);
            holder.imageView = (ImageView) view.findViewById(R.id.item_riv_media);
            holder.titleView = (TextView) view.findViewById(R.id.item_tv_type);
            // The whole cell is clickable; its listener is created with the holder and only
            // repositioned on later binds.
            view.setOnClickListener(holder.clickListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        holder.clickListener.setPosition(position);
        PlantTypeActivity.PlantTypeOption option = getItem(position);
        // The image URL is built by ToastUtils.getImageUrl from the option's id.
        ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(option.getId()), holder.imageView);

        holder.titleView.setText(option.getSlug());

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
            PlantTypeActivity.PlantTypeOption option = getItem(position);
            if (option != null) {
                Supply.SupplyFilter filter = new Supply.SupplyFilter();
                // The option's name is the bound value for the plant_type_id condition, and the
                // slug becomes both the filter's tag and the title extra.
                filter.andParameter("plant_type_id = ?", option.getName());
                filter.mTag = option.getSlug();
                Intent intent = new Intent(getActivity(), SearchableSupplyActivity.class);
                intent.putExtra("INTENT_SUPPLY_TITLE_STRING",option.getSlug());
                // The static filter is assigned before startActivity, so it is already set when
                // the activity starts.
                SearchableSupplyActivity.supplyFilter = filter;
                getActivity().startActivity(intent);
            }

        }
    }

}
