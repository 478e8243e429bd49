/*
 * Wraps Glide for two jobs. One loads a URL straight into an ImageView. The other measures a
 * remote image's aspect ratio and hands it to a caller's callback as a string with two decimals.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.weltario.miaomubao.activity.otheractivity.StringResultCallback;

import java.text.DecimalFormat;

public class GlideUtil {


    /**
     * Skipping the memory cache forces a fresh decode. The callback runs only from
     * onResourceReady, after the bitmap is decoded.
     */
    public static void loadAspectRatio(Context context, String url, final StringResultCallback callback) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .skipMemoryCache(true)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                        // Width divided by height; for example, 800x600 gives 1.3333, which is
                        // formatted as "1.33".
                        float aspectRatio=(float)bitmap.getWidth()/bitmap.getHeight();
                        //保留两位小数
                        DecimalFormat format=new DecimalFormat("0.00");
                        String ratio=format.format(aspectRatio);
                        callback.onResult(ratio);
                    }
                });
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .into(imageView);
    }
}
