/*
 * Shows a QR code for a supply item that encodes a share URL carrying an app deep link, next to
 * the item's first image, name, price and unit. initBasic reads the Supply and user id from the
 * launching Intent and binds the views. initListener then fills them, so it relies on initBasic
 * having run first. If no supply was passed, the views stay empty.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.ZXingUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.IllegalFormatException;
import java.util.List;

/**
 * 产品二维码
 */
public class SupplyQRCodeActivity extends BaseActivity {

    private Supply supply;
    private String myUserId;

    private RoundedImageView qrCodeImage;
    private RoundedImageView avatarImage;
    private TextView plantNameText;
    private TextView plantPriceText;
    private TextView plantUnitText;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_supply_qrcode;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("产品二维码");
        Intent intent = getIntent();
        // A missing or differently keyed extra leaves supply null, and initListener then fills
        // nothing.
        supply = (Supply) intent.getSerializableExtra("INTENT_SUPPLY_CONTENT");
        myUserId = intent.getStringExtra("INTENT_MY_USERID");
        qrCodeImage = (RoundedImageView) findViewById(R.id.riv_qr_code);
        avatarImage = (RoundedImageView) findViewById(R.id.riv_avatar);
        plantNameText = (TextView) findViewById(R.id.tv_plant_name);
        plantPriceText = (TextView) findViewById(R.id.tv_plant_price);
        plantUnitText = (TextView) findViewById(R.id.tv_plant_unit);
    }

    @Override
    protected void initListener() {
        if (supply != null) {
            String sid = supply.getSid();
            String supplyShareUrl = ApiRequestParams.supplyShareUrl(sid, myUserId);
            String weltarioUri = "weltario://supply?sid=" + sid;
            String finalUrl;
            try {
                // The deep link is URL-encoded so its own '?' and '=' become part of one parameter
                // value instead of splitting the outer query.
                String encodeUri = URLEncoder.encode(weltarioUri, "utf8");
                // supplyShareUrl is used as a format pattern; if it has no specifier,
                // String.format ignores the extra argument and the action is dropped.
                finalUrl = String.format(supplyShareUrl, "&action=" + encodeUri);
            } catch (IllegalFormatException e) {
                e.printStackTrace();
                // Both fallbacks append the raw, unencoded deep link instead.
                finalUrl = supplyShareUrl + "&action=" + weltarioUri;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                finalUrl = supplyShareUrl + "&action=" + weltarioUri;
            }
            Bitmap qrCodeBitmap = ZXingUtils.createQRCodeBitmap(finalUrl);
            qrCodeImage.setImageBitmap(qrCodeBitmap);
            List<Media_> mList = supply.getMediaList();
            // Only the first media item is shown, with its URL made absolute; an empty list gets
            // the default image.
            if (mList.size() > 0) {
                ImageLoader.getInstance().displayImage(ToastUtils.toFullUrl(mList.get(0).getUrl()), avatarImage);
            } else {
                avatarImage.setImageResource(R.drawable.default_image);
            }
            plantNameText.setText(supply.getPlant_name());
            // The price is divided by 100 before formatting, so a stored 1250 becomes 12.5.
            plantPriceText.setText(AppConstants.priceFormat.format(supply.getPrice() / 100.0F));
            plantUnitText.setText("元/" + supply.getUnit());
        }
    }

    @Override
    protected void initData() {
    }
}
