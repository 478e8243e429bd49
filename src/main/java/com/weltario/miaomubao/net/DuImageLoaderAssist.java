/*
 * Builds Universal Image Loader display options that cache in memory and on disk and show a
 * placeholder drawable for failures and empty URIs, and by default while loading. A resource id of
 * 0 falls back to R.drawable.default_image. One variant can also install a displayer that blurs
 * each decoded bitmap before it is set. A lazily created singleton wraps the shared ImageLoader so
 * callers can put a URL into an ImageView with these options.
 */
package com.weltario.miaomubao.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BlurBitmap;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * 缓存options管理
 */
public class DuImageLoaderAssist {

    private final ImageLoader mLoader;

    private DuImageLoaderAssist() {
        mLoader = ImageLoader.getInstance();
    }

    private static volatile DuImageLoaderAssist sLoader;

    /**
     * Creates the instance on the first call and keeps it in the volatile field, so every later
     * call returns the same object.
     */
    public synchronized static DuImageLoaderAssist getInstance() {
        if (sLoader == null) {
            synchronized (DuImageLoaderAssist.class) {
                if (sLoader == null) {
                    sLoader = new DuImageLoaderAssist();
                }
            }
        }
        return sLoader;
    }

    /**
     * Same as getOptions(pic, true), so the placeholder is also shown while the image loads.
     */
    public static DisplayImageOptions getOptions(int pic) {
        return getOptions(pic, true);
    }

    public void displayImage(String url, ImageView imageView, int pic) {
        mLoader.displayImage(url, imageView, getOptions(pic, true));
    }

    /**
     * A pic of 0 selects default_image for every placeholder. With onLoading false no loading
     * image is set, so getOptions(0, false) shows default_image only on failure or an empty URI.
     */
    public static DisplayImageOptions getOptions(int pic, boolean onLoading) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder
                .cacheInMemory(true)
                .cacheOnDisk(true);
        if (pic != 0) {
            builder
                    .showImageOnFail(pic)
                    .showImageForEmptyUri(pic);
            if (onLoading) {
                builder.showImageOnLoading(pic);
            }
        } else {
            builder
                    .showImageOnFail(R.drawable.default_image)
                    .showImageForEmptyUri(R.drawable.default_image);
            if (onLoading) {
                builder.showImageOnLoading(R.drawable.default_image);
            }
        }
        return builder.build();
    }

    /**
     * The placeholder rules match getOptions(int, boolean).
     */
    public static DisplayImageOptions getOptions(Context context, boolean blur, int pic, boolean onLoading) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder
                .cacheInMemory(true)
                .cacheOnDisk(true);
        if (pic != 0) {
            builder
                    .showImageOnFail(pic)
                    .showImageForEmptyUri(pic);
            if (onLoading) {
                builder.showImageOnLoading(pic);
            }
        } else {
            builder
                    .showImageOnFail(R.drawable.default_image)
                    .showImageForEmptyUri(R.drawable.default_image);
            if (onLoading) {
                builder.showImageOnLoading(R.drawable.default_image);
            }
        }
        // Blur is applied only when it is requested and a context exists; otherwise the library's
        // default displayer is kept.
        if (blur && context != null) {
            builder.displayer(new BlurDisplayer(context));
        }
        return builder.build();
    }

    /**
     * Blurred options with default_image as the placeholder in all three states.
     */
    public static DisplayImageOptions blurOptions(Context context) {
        return getOptions(context, true, 0, true);
    }

    public static DisplayImageOptions blurOptions(Context context, int pic) {
        return getOptions(context, true, pic, true);
    }

    /**
     * Replaces the default displayer. Every loaded bitmap goes through BlurBitmap.blurBitmap with
     * the stored context, and the LoadedFrom value is not consulted, so memory-cache hits are
     * blurred again as well.
     */
    public static class BlurDisplayer implements BitmapDisplayer {

        private Context mContext;

        public BlurDisplayer(Context context) {
            mContext = context;
        }

        @Override
        public void display(Bitmap bitmap, ImageAware img, LoadedFrom from) {
            img.setImageBitmap(BlurBitmap.blurBitmap(mContext, bitmap));
        }
    }

}
