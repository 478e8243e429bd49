package com.weltario.miaomubao.adapter;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

class BitmapLruCache extends LruCache<String, Bitmap> {

    @Override
    protected int sizeOf(String key, Bitmap value) {

        // The cache size will be measured in bytes rather than number of items.

        if (Build.VERSION.SDK_INT > 11) {
            // Sizes are counted in bytes, against an eighth of the memory the app may use.
            return value.getByteCount();
        } else {
            return value.getRowBytes() * value.getHeight();
        }
    }

    protected BitmapLruCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }
}
