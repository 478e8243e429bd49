/*
 * Binds banner entries into list items: the media URL is loaded into img_media with Glide, and the
 * content name goes into tv_title.
 */
package com.weltario.miaomubao.adapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.weltario.components.recyclerview.adapter.BaseQuickAdapter;
import com.weltario.components.recyclerview.adapter.BaseViewHolder;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Banner2;

import java.util.List;

public class HomeAdAdapter extends BaseQuickAdapter<Banner2.KeyEntity,BaseViewHolder> {

    public HomeAdAdapter(@LayoutRes int layoutResId, @Nullable List<Banner2.KeyEntity> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Banner2.KeyEntity item) {
        ImageView img = (ImageView) helper.getView(R.id.img_media);
        // Glide is bound to the adapter's mContext, so the load follows that context's lifecycle.
        Glide.with(mContext).load(item.getMedia()).into(img);
        helper.setText(R.id.tv_title,item.getContent().getName());
    }
}
