/*
 * Three steps: a filtered downscale, a horizontal and then a vertical box pass between two pixel
 * arrays, and a copy into a new ARGB_8888 bitmap. The source bitmap is left as it is.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a picture for use as a soft background: the picture is shrunk, box-blurred and handed
 * back at the shrunk size (an ImageView scales it up, which smooths it further).
 */
public class BlurBitmap {

    private static final int SCALE = 8;
    private static final int RADIUS = 3;

    public static Bitmap blurBitmap(Context context, Bitmap source) {
        if (source == null) {
            return null;
        }
        // For example, 800x600 becomes 100x75. Math.max keeps each side at least 1 for pictures
        // under 8 pixels.
        int w = Math.max(1, source.getWidth() / SCALE);
        int h = Math.max(1, source.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // Rows go into tmp and columns back into pixels, so each pass reads finished input;
        // together the passes average a square of up to 7x7.
        boxBlur(pixels, tmp, w, h, true);
        boxBlur(tmp, pixels, w, h, false);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** One pass of a box blur along rows (horizontal) or columns. */
    private static void boxBlur(int[] in, int[] out, int w, int h, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges and n counts only what lies inside, so the
                // first pixel averages 4 values instead of 7.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                // Each channel, alpha included, is averaged separately and rounded down by integer
                // division.
                out[index] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
