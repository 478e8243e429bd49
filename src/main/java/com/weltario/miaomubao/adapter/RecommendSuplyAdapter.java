/*
 * Binds recommended supply entries into RecyclerView rows through BaseQuickAdapter. Each row shows
 * a thumbnail of the entry's first media image, the plant name, the price with its unit, and a
 * line of size specs. The media field holds a JSON string that Gson parses into a list of media
 * entries. Only the first entry's URL is used, rewritten to the thumbnail form.
 */
package com.weltario.miaomubao.adapter;

import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.weltario.components.recyclerview.adapter.BaseQuickAdapter;
import com.weltario.components.recyclerview.adapter.BaseViewHolder;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.SupplysBean;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.GsonUtil;
import com.weltario.miaomubao.utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class RecommendSuplyAdapter extends BaseQuickAdapter<SupplysBean, BaseViewHolder> {

    public RecommendSuplyAdapter(@Nullable List<SupplysBean> data) {
        super(R.layout.item_recommend_suply, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SupplysBean supplysBean) {
        // Each holder is marked non-recyclable, so RecyclerView does not reuse its views for
        // another entry.
        helper.setIsRecyclable(false);
        TextView tv_title = helper.getView(R.id.tv_title);
        TextView tv_des = helper.getView(R.id.tv_des);
        TextView tv_unit = helper.getView(R.id.tv_unit);
        TextView tv_money = helper.getView(R.id.tv_money);
        RoundedImageView iv_item_img = helper.getView(R.id.iv_supply_img);
        if (supplysBean != null){
            String mediaString = supplysBean.getMedia();
            // When the media JSON parses to null, to an empty list, or to a first entry that is
            // null or has an empty URL, no image load is started.
            ArrayList<Media_> mediaBeans = (ArrayList<Media_>) GsonUtil.fromJsonType(mediaString, new TypeToken<ArrayList<Media_>>() {
            }.getType());
            if (mediaBeans != null && mediaBeans.size() > 0){
                Media_ mediaBean = mediaBeans.get(0);
                if (mediaBean != null){
                    String imgUrl = mediaBean.getUrl();
                    // swap the 4-character extension for the 320px thumbnail suffix
                    if (!TextUtil.isEmpty(imgUrl) && imgUrl.length() >= 4){
                        // For example, "a/b.png" becomes "a/b-320.jpg". A URL of exactly four
                        // characters becomes just "-320.jpg".
                        imgUrl = imgUrl.substring(0,(imgUrl.length() - 4));
                        imgUrl += "-320.jpg";
                        Glide.with(mContext).load(imgUrl).into(iv_item_img);
                    }
                }
            }
            supplysBean.getDistrict();
            String plant_name = supplysBean.getPlant_name();
            int price = supplysBean.getPrice();
            tv_title.setText(plant_name);
            tv_unit.setText("元/" + supplysBean.getUnit());
            // The price is divided by 100 before priceFormat runs, so 8800 is formatted from 88.0.
            tv_money.setText("" + AppConstants.priceFormat.format(price / 100f));
            StringBuilder stringBuilder = new StringBuilder();
            double crownRange = supplysBean.getCrown_range();
            double chestDiameter = supplysBean.getChest_diameter();
            double height = supplysBean.getHeight();
            double groundDiameter = supplysBean.getGround_diameter();
            // Each positive measure is divided by 10 and appended with its label. The ground
            // diameter, which comes last, gets no trailing space, so the line ends without one
            // when it is present.
            if (chestDiameter > 0) {
                stringBuilder.append("胸径");
                stringBuilder.append(AppConstants.integerFormat.format(chestDiameter / 10f));
                stringBuilder.append(" ");
            }
            if (height > 0) {
                stringBuilder.append("高度");
                stringBuilder.append(AppConstants.integerFormat.format(height / 10f));
                stringBuilder.append(" ");
            }
            if (crownRange > 0) {
                stringBuilder.append("冠幅");
                stringBuilder.append(AppConstants.integerFormat.format(crownRange / 10f));
                stringBuilder.append(" ");
            }
            if (groundDiameter > 0) {
                stringBuilder.append("地径");
                stringBuilder.append(AppConstants.integerFormat.format(groundDiameter / 10f));
            }
            tv_des.setText(stringBuilder.toString());
        }
    }
}
