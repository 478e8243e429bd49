/*
 * Binds related supply listings to RecyclerView rows that show the first media image, the plant
 * name, the price with its unit and a line of positive size measurements. The ask-price button is
 * registered as a child click, so its taps go to the adapter's child click listener rather than
 * being handled here.
 */
package com.weltario.miaomubao.adapter;

import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.weltario.components.recyclerview.adapter.BaseQuickAdapter;
import com.weltario.components.recyclerview.adapter.BaseViewHolder;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.RelateBean;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.GsonUtil;
import com.weltario.miaomubao.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TopicSuplyAdapter extends BaseQuickAdapter<RelateBean, BaseViewHolder> {

    public TopicSuplyAdapter(@Nullable List<RelateBean> data) {
        super(R.layout.item_topic_suply, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final RelateBean item) {
        // Marks the holder as not recyclable, so RecyclerView does not reuse this row's view for
        // another item.
        helper.setIsRecyclable(false);
        final TextView tv_title = helper.getView(R.id.tv_title);
        final TextView tv_des = helper.getView(R.id.tv_des);


        final TextView tv_unit= helper.getView(R.id.tv_unit);
        final TextView tv_money= helper.getView(R.id.tv_money);
        final TextView tv_askPrice= helper.getView(R.id.tv_askPrice);
        helper.addOnClickListener(R.id.tv_askPrice);//点击询价监听
        final RoundedImageView iv_img= helper.getView(R.id.iv_supply_img);
        //数据设置
        if (item != null) {
            String urlJson = item.getMedia();
            // The media field is a JSON array of Media_ objects; only the first one's URL is
            // displayed, and no image load starts when the list or the URL is empty.
            ArrayList<Media_>mediaBeans_tag = GsonUtil.fromJsonType(urlJson, new TypeToken<ArrayList<Media_>>() {}.getType());
            if(mediaBeans_tag !=null && mediaBeans_tag.size()>0 ){
                Media_ mediaTag = mediaBeans_tag.get(0);
                if(mediaTag != null){
                    String url = mediaTag.getUrl();
                    if(!TextUtil.isEmpty(url))
                        ImageLoader.getInstance().displayImage(url,iv_img);
                }
            }
            item.getDistrict();
            final String title=item.getPlant_name();

            final int money=item.getPrice();

            tv_title.setText(title);
            // The unit label shows the yuan sign followed by a slash and the item's unit.
            tv_unit.setText("元/"+item.getUnit());
            // The stored price is divided by 100 before formatting, so 12345 becomes 123.45.
            tv_money.setText(""+ AppConstants.priceFormat.format(money/100f));

            StringBuilder sb_des = new StringBuilder();

            final double height= item.getHeight();//高度值
            final double chestDiamater = item.getChest_diameter(); //胸径值
            final double coronaWidth= item.getCrown_range();//冠幅值
            final double ground_diameter= item.getGround_diameter();//地径值
            // Each measurement is shown only when it is positive and is divided by 10 before
            // formatting, so a height of 85 is formatted from 8.5; every label except the ground
            // diameter entry is followed by a space.
            if(chestDiamater >0){
                sb_des.append("胸径").append(AppConstants.integerFormat.format(chestDiamater/10.0)).append(" ");
            }
            if(height >0){
                sb_des.append("高度").append(AppConstants.integerFormat.format(height/10.0)).append(" ");
            }
            if(coronaWidth>0){
                sb_des.append("冠幅").append(AppConstants.integerFormat.format(coronaWidth/10.0)).append(" ");
            }
            if(ground_diameter>0){
                sb_des.append("地径").append(AppConstants.integerFormat.format(ground_diameter/10.0));
            }

            tv_des.setText(sb_des.toString());
        }
    }


}
