/*
 * Reads an image that was already loaded from Universal Image Loader's caches, without starting a
 * download. A lookup tries the URL as given, first in the memory cache and then as a disk-cache
 * file. If that fails it tries the paired URL: a "-320" thumbnail name maps to the full-size name,
 * and any other name gets "-320" inserted before its last dot. Errors while opening or decoding
 * the cached file, including running out of memory, are printed and yield null.
 */
package com.weltario.miaomubao.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.weltario.miaomubao.utils.LogUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 利用universal-image-loader获取缓存图片
 */
public class ImageCacheUtils {

    /**
     * 获取缓存的图片
     * 如果没有吧 .jpg 变为缩略图大小，缓存就会找不到
     *
     * @param url 本来的在线地址
     * @return bitmap 或者为null, 当然了也有可能是其他的错误
     */
    public static Bitmap getBitmapFromCache(String url) {
        Bitmap bitmap = getBitmapFromKey(url);
        if (bitmap == null) {
            // Second try with the paired URL. For example, a miss on ".../a.jpg" retries
            // ".../a-320.jpg", and a miss on ".../a-320.jpg" retries ".../a.jpg".
            bitmap = getBitmapFromKey(getOtherUrl(url));
        }
        return bitmap;
    }

    private static Bitmap getBitmapFromKey(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        LogUtils.d("---------------- get cache url :  " + url);
        Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(url);
        if (bitmap == null) {
            DiskCache discCache = ImageLoader.getInstance().getDiskCache();
            // DiskCache.get returns the cached file for the key, or null when there is none.
            if (discCache != null && discCache.get(url) != null) {
                try {
                    // The stream is closed once decoding finishes, so each disk hit releases its
                    // file descriptor.
                    FileInputStream fis = new FileInputStream(discCache.get(url));
                    try {
                        // Decodes at full size from the file descriptor; no sampling is applied.
                        bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD());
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

    /**
     * @param url 图片路径
     * @return 是否是在线缩略图
     */
    private static boolean urlIsThumb(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        int i = url.lastIndexOf(".");
        // The four characters just before the last dot must be "-320". For "p/a-320.jpg" the last
        // dot is at 7 and substring(3, 7) is "-320", so the result is true.
        return i > 4 && url.substring(i - 4, i).equals("-320");
    }

    /**
     * 获取相对曾经在页面显示过的缓存，整理的另一个可能的url
     *
     * @param url oldUrl, 本来的在线地址
     * @return 其他未知的缓存在线图片
     */
    private static String getOtherUrl(String url) {
        if (urlIsThumb(url)) {
            // String.replace swaps every "-320." in the URL, not only the one before the
            // extension.
            return url.replace("-320.", ".");
        } else {
            // A null or empty URL is returned as is, and getBitmapFromKey then gives null.
            if (TextUtils.isEmpty(url)) {
                return url;
            }
            StringBuilder builder = new StringBuilder(url);
            int i = url.lastIndexOf(".");
            // The last dot may lie in the host when the path has none: "x.com/a" becomes
            // "x-320.com/a".
            if (i >= 0) { // 也就是都不做处理，只有真的有 . 才做处理
                builder.insert(i, "-320");
            }
            return builder.toString();
        }
    }

}
