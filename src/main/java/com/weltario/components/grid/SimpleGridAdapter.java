/*
 * Grid adapter that shows each item as a rounded image with a ratio of 1.0. Integer items are
 * drawable resources; any other item is turned into a URL with toString and
 * ToastUtils.getImageUrl, then loaded through the ImageLoader singleton. The list is created
 * lazily on the first add.
 */
package com.weltario.components.grid;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SimpleGridAdapter<T> extends DuGridAdapter {

    private List<T> tList;
    private Context context;

    public SimpleGridAdapter(Context context) {
        this(context,null);
    }

    public SimpleGridAdapter(Context context, List<T> tList){
        this.context = context;
        this.tList = tList;
    }

    /**
     * Creating the list here lets an adapter built with a null list still grow; no change
     * notification is sent.
     */
    public void add(T t){
        if(tList == null) {
            tList = new ArrayList<T>();
        }
        tList.add(t);
    }

    @Override
    public int getCount() {
        return tList == null ? 0 : tList.size();
    }

    @Override
    public View getView(int position, View v) {

        // Needs a non-null list and a position below getCount, otherwise this throws.
        T t = tList.get(position);
        RoundedImageView imageView;
        // A passed view is cast, so recycled views must be RoundedImageView instances.
        if (v == null) {
            imageView = new RoundedImageView(context);
            imageView.setAdjustViewBounds(true);
            imageView.setRatio(1.0F);
        }else {
            imageView = (RoundedImageView)v;
        }

        // Integer items are drawable resources, anything else is an image URL
        if(t instanceof Integer){
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource((Integer)t);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String photoUrl = ToastUtils.getImageUrl(t.toString());
            ImageLoader.getInstance().displayImage(photoUrl,imageView);
        }

        return imageView;
    }

}
