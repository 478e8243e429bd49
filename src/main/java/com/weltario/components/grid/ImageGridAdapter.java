/*
 * Feeds DuGrid with RoundedImageView cells built from a list whose items are either drawable
 * resource ids or values whose text is turned into an image URL.
 */
package com.weltario.components.grid;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImageGridAdapter<T> extends GridAdapter {
    private Context context;
    private List<T> items;

    public ImageGridAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView) {
        T t = items.get(position);
        RoundedImageView view;
        // New views get adjustViewBounds and ratio 1 once. A reused convertView is cast back, so
        // it must be one this adapter created.
        if (convertView == null) {
            view = new RoundedImageView(context);
            view.setAdjustViewBounds(true);
            view.setRatio(1F);
        } else {
            view = (RoundedImageView) convertView;
        }
        // Integer items are drawable resource ids, shown whole with CENTER_INSIDE. Every other
        // item goes through toString and ToastUtils.getImageUrl, then ImageLoader loads it
        // asynchronously and crops it to fill.
        if (t instanceof Integer) {
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setImageResource((Integer) t);
        } else {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String url = ToastUtils.getImageUrl(t.toString());
            ImageLoader.getInstance().displayImage(url, view);
        }
        return view;
    }
}
