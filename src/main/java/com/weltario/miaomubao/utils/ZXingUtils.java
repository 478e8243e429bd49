/*
 * Turns text into a black-and-white QR code bitmap, and reads a QR code back out of a bitmap.
 * Encoding runs on the caller's thread. Decoding runs on a fresh background thread, and the result
 * is then posted to the main looper, so the callback always runs on the UI thread, whichever
 * thread started it. createQRCodeBitmap simply forwards to createQRCode.
 */
package com.weltario.miaomubao.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码：生成图片，识别图片中的二维码
 */
public class ZXingUtils {

    /**
     * The side length in pixels asked of the writer. The bitmap takes its real size from the
     * returned matrix, not from this value.
     */
    private static final int QR_SIZE = 500;

    public interface DecodeCallback {
        /**
         * @param result 识别结果，图片中没有二维码时为 null
         */
        void onResult(Result result);
    }

    public static Bitmap createQRCode(String content) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // Keeps the quiet zone around the code to one module, not the writer's wider default.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
            // Width and height come from the matrix itself, so the pixel array always matches what
            // the writer returned.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row. In a 500-pixel-wide matrix, the module at x=3,
                    // y=2 lands at index 2*500+3 = 1003.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            e.printStackTrace();
            // Callers get null when the content cannot be encoded, so they must check before
            // showing the bitmap.
            return null;
        }
    }

    public static Bitmap createQRCodeBitmap(String content) {
        return createQRCode(content);
    }

    /**
     * 在后台识别图片中的二维码，结果在主线程交给 callback
     */
    public static void decodeBitmap(final Bitmap bitmap, final DecodeCallback callback) {
        // The handler is bound to the main looper here, not the caller's looper, so the posted
        // callback reaches the UI thread even when decodeBitmap is called from a worker.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Every call starts its own thread. Nothing limits how many decodes run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = decode(bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    private static Result decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Copies the bitmap's ARGB pixels, row by row, into the int layout that RGBLuminanceSource
        // reads.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER spends more time searching, so codes that are small or tilted are still
        // found.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
