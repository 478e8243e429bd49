/*
 * Keeps one process-wide camera wrapper, created by init and fetched by get. It opens the camera
 * onto a SurfaceHolder, starts and stops the preview, and hands single preview frames to a
 * decoding Handler. The camera and previewing checks make repeated calls to open, startPreview,
 * stopPreview and close do nothing extra. init must come before get, and open before startPreview.
 * The preview size read in open is what requestPreviewFrame reports as width and height.
 */
package com.weltario.miaomubao.frame.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * 扫码用的相机：打开、预览、按需取一帧交给解码线程
 */
public final class CameraManager {

    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private Point previewSize;
    private Rect framingRect;
    private boolean previewing;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Later calls keep the first context, and get returns null until init has run.
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public void open(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            // A null camera from Camera.open becomes an IOException for the caller.
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The preview size from the current parameters, for example 1920x1080, is what every
            // frame message carries, and so what the luminance source is built with.
            previewSize = new Point(size.width, size.height);
        }
    }

    public void close() {
        if (camera != null) {
            // The preview is stopped before the camera is released.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clears any pending one-shot callback, so no frame arrives after the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * 请求下一帧预览：帧数据以 message 发给 handler（arg1 宽，arg2 高，obj 数据）
     */
    public void requestPreviewFrame(final Handler handler, final int message) {
        if (camera != null && previewing) {
            // One-shot: the callback fires for one frame and is then cleared, so the decoder must
            // ask again after each frame. A new request replaces one that has not been answered.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(message, previewSize.x, previewSize.y, data).sendToTarget();
                }
            });
        }
    }

    /**
     * 屏幕上扫描框的位置：居中的正方形，边长为屏幕短边的 5/8
     */
    public Rect getFramingRect() {
        // Worked out once and then cached, so a later change in screen size does not move it.
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // For example, on 1080x1920: side is 1080*5/8 = 675, left is (1080-675)/2 = 202 and
            // top is (1920-675)/3 = 415. The square is centred across, but sits a third of the
            // spare height from the top.
            int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 3;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * 预览帧（YUV420sp）的亮度部分作为解码源
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // Uses the whole frame, not cropped to the framing rectangle and not mirrored; in YUV420sp
        // the first width*height bytes are the luminance plane that this reads.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
