/*
 * Runs the scan loop between the camera, a background decode thread and the capture screen. The
 * constructor builds the ZXing hints, starts the decode thread, starts the preview and asks for
 * one frame. That frame goes to the decode thread's Handler, which posts DECODE_SUCCEEDED or
 * DECODE_FAILED back to this main-thread Handler. A failure asks for the next frame, and a success
 * ends the loop and hands the result to the activity. The running flag and quit stop frames from
 * being requested, or results delivered, after the screen shuts down.
 */
package com.weltario.miaomubao.frame.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.weltario.miaomubao.activity.QRCodeCaptureActivity;
import com.weltario.miaomubao.frame.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫码界面的消息处理：预览帧交给解码线程，解码成功交给界面，失败则取下一帧
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * Message codes shared by both Handlers: DECODE and QUIT go to the decode thread, and the
     * other two come back here.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final int QUIT = 4;

    private final QRCodeCaptureActivity activity;
    private final DecodeThread decodeThread;
    /**
     * Read and written only on the main thread; it turns false after a success or a quit, so no
     * new frame is requested.
     */
    private boolean running;

    public CaptureActivityHandler(QRCodeCaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Null or empty formats leave ZXing free to try every format it supports.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Called on the decode thread while a code is being located; each point is posted to the
        // main thread, because the viewfinder view may only be touched there.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(final ResultPoint point) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (CaptureActivityHandler.this.activity.getViewfinderView() != null) {
                            CaptureActivityHandler.this.activity.getViewfinderView().addPossibleResultPoint(point);
                        }
                    }
                });
            }
        });
        decodeThread = new DecodeThread(hints);
        decodeThread.start();
        running = true;
        // The preview must be running before the first frame request, since requestPreviewFrame
        // does nothing otherwise.
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    private void restartPreviewAndDecode() {
        if (running) {
            // getHandler blocks until the decode thread has built its Handler, so the first
            // request does not race the thread's start-up.
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
            activity.drawViewfinder();
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case DECODE_SUCCEEDED:
                // Ends the loop before handing over, so no further frame is requested for this
                // scan.
                running = false;
                activity.handleDecode((Result) message.obj, (Bitmap) message.getData().getParcelable("barcode_bitmap"));
                break;
            case DECODE_FAILED:
                restartPreviewAndDecode();
                break;
        }
    }

    public void quit() {
        // The order is: stop frame requests, stop the preview, end the decode Looper, wait up to
        // 500 ms, then drop results already queued so none reach the activity after quitting.
        running = false;
        CameraManager.get().stopPreview();
        Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again rather than losing it.
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    /**
     * 解码线程：在自己的 Looper 上逐帧解码
     */
    private final class DecodeThread extends Thread {
        private final MultiFormatReader reader = new MultiFormatReader();
        private Handler handler;

        DecodeThread(Map<DecodeHintType, Object> hints) {
            reader.setHints(hints);
        }

        synchronized Handler getHandler() {
            // Waits on this object until run has created the handler and called notifyAll; returns
            // null if interrupted while waiting.
            while (handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return handler;
        }

        @Override
        public void run() {
            // Looper.prepare must run before the Handler is created, and the Handler is published
            // inside the same lock that getHandler waits on.
            Looper.prepare();
            synchronized (this) {
                handler = new Handler(Looper.myLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        if (message.what == DECODE) {
                            decode((byte[]) message.obj, message.arg1, message.arg2);
                        } else if (message.what == QUIT) {
                            // Ends Looper.loop, so run returns and the thread finishes, which lets
                            // the join in quit complete.
                            Looper.myLooper().quit();
                        }
                    }
                };
                notifyAll();
            }
            // Blocks here, handling DECODE messages one at a time, until QUIT arrives.
            Looper.loop();
        }

        private void decode(byte[] data, int width, int height) {
            PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
            Result result = null;
            try {
                // HybridBinarizer turns the luminance into black and white, and decodeWithState
                // reuses the readers set up by setHints.
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // 这一帧没有可识别的码
            } finally {
                // Reset after every frame, found or not, so reader state does not carry over to
                // the next frame.
                reader.reset();
            }
            if (result != null) {
                Message message = Message.obtain(CaptureActivityHandler.this, DECODE_SUCCEEDED, result);
                // A thumbnail of the scanned frame travels with the result under barcode_bitmap,
                // the key that handleMessage reads back.
                int[] pixels = source.renderThumbnail();
                Bitmap bitmap = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                message.getData().putParcelable("barcode_bitmap", bitmap);
                message.sendToTarget();
            } else {
                // No code in this frame, so the main Handler asks for another; decoding goes on
                // frame by frame until a success or quit.
                Message.obtain(CaptureActivityHandler.this, DECODE_FAILED).sendToTarget();
            }
        }
    }
}
