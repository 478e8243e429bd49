/*
 * Builds Universal Image Loader display options that cache in memory and on disk, with one
 * placeholder drawable for failure and empty URI, and optionally for loading.
 */
package com.weltario.miaomubao.api;

import com.weltario.miaomubao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageOptions {

    public static DisplayImageOptions getOptions(int showImageForEmptyUri) {
        return buildOptions(showImageForEmptyUri, true);
    }

    public static DisplayImageOptions buildOptions(int showImageForEmptyUri, boolean showLoading) {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // Zero means no drawable was given, so the app's default_image takes every placeholder
        // role instead.
        if (showImageForEmptyUri != 0) {
            builder.cacheInMemory(true).cacheOnDisk(true).showImageOnFail(showImageForEmptyUri).showImageForEmptyUri(showImageForEmptyUri);
            if (showLoading)
                builder.showImageOnLoading(showImageForEmptyUri);
        } else {
            builder.cacheInMemory(true).cacheOnDisk(true).showImageOnFail(R.drawable.default_image).showImageForEmptyUri(R.drawable.default_image);
            if (showLoading)
                builder.showImageOnLoading(R.drawable.default_image);
        }
        return builder.build();
    }

}
