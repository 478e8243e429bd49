/*
 * Looks up an already-downloaded image in Universal Image Loader's caches without starting a
 * download. getBitmap tries the URL as a cache key, first in the memory cache and then by decoding
 * the disk-cache file. If both miss, it retries once with the thumbnail form of the key, which
 * toggleThumbUrl makes by adding or removing a -320 marker before the extension. A null result
 * means neither key is cached.
 */
package com.weltario.miaomubao.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.weltario.miaomubao.utils.LogUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 网络图片缓存帮助类
 */
public class BitmapCache {
    // 1. 该类包含缓存的相关操作
    // 2. 该类没有任何的实例,所以把该类的方法置为静态方法
    public static Bitmap getBitmap(String url) {
        // At most two lookups are made, the key as given and then its toggled form, so a full-size
        // request can be served by a cached thumbnail and the reverse.
        Bitmap bitmap = loadCachedBitmap(url);
        if (bitmap == null)
            return loadCachedBitmap(toggleThumbUrl(url));
        else
            return bitmap;
    }

    /*
     * 从缓存中获取bitmap
     */
    private static Bitmap loadCachedBitmap(String url) {

        Bitmap bitmap = null;
        if (TextUtils.isEmpty(url)) return null;
        // 1.从内存中获取图片
        LogUtils.log("---------------- get cache url :  " + url);
        ImageLoader imageLoader = ImageLoader.getInstance();
        bitmap = imageLoader.getMemoryCache().get(url);
        // 2.如果内存中没有，那么就从硬盘中获取图片
        if (bitmap == null) {
            DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
            // The disk cache may be absent or hold no file for this key; in both cases the result
            // stays null.
            if (diskCache != null && diskCache.get(url) != null) {
                try {
                    FileInputStream fis = new FileInputStream(diskCache.get(url));
                    FileDescriptor fd = fis.getFD();
                    // The stream is closed once decoding finishes. A decode failure, including
                    // running out of memory, leaves the result null instead of throwing.
                    try {
                        bitmap = BitmapFactory.decodeFileDescriptor(fd);
                    } finally {
                        fis.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /*
     * 根据url构建一个缩略图缓存key
     */
    private static String toggleThumbUrl(String url) {
        // For example, a/b-320.jpg becomes a/b.jpg, and a/b.jpg becomes a/b-320.jpg.
        if (hasThumbSuffix(url))
            return url.replace("-320.", ".");
        if (TextUtils.isEmpty(url))
            return url;
        StringBuilder sb = new StringBuilder(url);
        int pos = url.lastIndexOf(".");
        // A URL with no dot gets no marker and is returned unchanged.
        if (pos >= 0)
            sb.insert(pos, "-320");
        return sb.toString();
    }

    private static boolean hasThumbSuffix(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        int pos = url.lastIndexOf(".");
        // At least five characters must come before the last dot, so x-320.jpg (dot at index 5)
        // matches, but -320.jpg on its own does not.
        if (pos > 4) {
            String temp = url.substring(pos - 4, pos);
            return temp.equals("-320");
        }
        return false;
    }

}
