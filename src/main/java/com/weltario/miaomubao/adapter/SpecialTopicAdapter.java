/*
 * Binds InfoBean items into item_special_topic rows through BaseQuickAdapter, loading the first
 * cover image into each row's RoundedImageView with GlideUtil.
 */
package com.weltario.miaomubao.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.weltario.components.recyclerview.adapter.BaseQuickAdapter;
import com.weltario.components.recyclerview.adapter.BaseViewHolder;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.InfoBean;
import com.weltario.miaomubao.utils.GlideUtil;

import java.util.List;

/**
 * 专题列表
 */
public class SpecialTopicAdapter extends BaseQuickAdapter<InfoBean, BaseViewHolder> {


    public SpecialTopicAdapter(@Nullable List<InfoBean> data,Context context) {
        super(R.layout.item_special_topic, data);
        this.context = context;
    }
    /**
     * Assigned in the constructor after the super call, and used only for image loading in
     * convert.
     */
    private Context context;

    @Override
    protected void convert(BaseViewHolder helper, InfoBean item) {

        RoundedImageView imageView = helper.getView(R.id.iv_topic);

        if(item != null ){

            List<InfoBean.ImageBean> coverList = item.getCover();

            // Only the first cover is used. A null or empty list loads nothing, so a recycled row
            // keeps the image it already had.
            if(coverList != null && coverList.size() > 0 ){

                InfoBean.ImageBean imageBean = coverList.get(0);
                String url = imageBean.getUrl();

                GlideUtil.loadImage(context,url,imageView);
            }
        }
    }
}
