/*
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), which no Maven repository here serves.
 * Written from this app's callers: a view that loads an image from a Uri off the main thread (scaled down by a
 * power-of-two sample size, turned upright by its EXIF orientation), shows it with a crop window of the set aspect
 * ratio that the user drags, and saves the part inside the window as a JPEG to a Uri off the main thread. Both
 * report to their listener on the main thread.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends View {
    private static final int MAX_SIDE = 2048;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();

    private Bitmap mBitmap;
    private Uri mImageUri;
    private int mSampleSize = 1;
    private int mRotation;
    private int mAspectX = 1;
    /**
     * In this stub the window always keeps this ratio, which stays 1:1 until setAspectRatio is
     * called; in the library the window is free-form unless a fixed aspect ratio is set.
     */
    private int mAspectY = 1;
    /** The crop window, in the loaded bitmap's pixels. */
    private final RectF mCropWindow = new RectF();
    private float mLastX;
    private float mLastY;

    private OnSetImageUriCompleteListener mOnSetImageUriCompleteListener;
    private OnCropImageCompleteListener mOnCropImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadePaint.setColor(Color.argb(119, 0, 0, 0));
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectX = aspectRatioX;
        mAspectY = aspectRatioY;
        resetCropWindow();
        invalidate();
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        mOnSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        mOnCropImageCompleteListener = listener;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public int getRotatedDegrees() {
        return mRotation;
    }

    /** The crop window in the upright image's full-size pixels. */
    public Rect getCropRect() {
        if (mBitmap == null) return null;
        return new Rect(Math.round(mCropWindow.left * mSampleSize), Math.round(mCropWindow.top * mSampleSize),
                Math.round(mCropWindow.right * mSampleSize), Math.round(mCropWindow.bottom * mSampleSize));
    }

    /** The crop window's corners, clockwise from top left, in the upright image's full-size pixels. */
    public float[] getCropPoints() {
        if (mBitmap == null) return null;
        float l = mCropWindow.left * mSampleSize, t = mCropWindow.top * mSampleSize;
        float r = mCropWindow.right * mSampleSize, b = mCropWindow.bottom * mSampleSize;
        return new float[]{l, t, r, t, r, b, l, b};
    }

    public Rect getWholeImageRect() {
        if (mBitmap == null) return null;
        return new Rect(0, 0, mBitmap.getWidth() * mSampleSize, mBitmap.getHeight() * mSampleSize);
    }

    public void setImageUriAsync(final Uri uri) {
        // A load that is already running is not cancelled, so after two calls both report and
        // whichever finishes last sets the bitmap; the library cancels the earlier load.
        mImageUri = uri;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                int sampleSize = 1;
                int rotation = 0;
                Exception error = null;
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(in, null, bounds);
                    }
                    while (bounds.outWidth / sampleSize > MAX_SIDE || bounds.outHeight / sampleSize > MAX_SIDE) {
                        sampleSize *= 2;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    }
                    if (bitmap == null) throw new IOException("cannot decode " + uri);
                    rotation = readRotation(uri);
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                } catch (Exception e) {
                    error = e;
                    bitmap = null;
                }
                final Bitmap loaded = bitmap;
                final int loadedSampleSize = sampleSize;
                final int loadedRotation = rotation;
                final Exception loadError = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            mBitmap = loaded;
                            mSampleSize = loadedSampleSize;
                            mRotation = loadedRotation;
                            resetCropWindow();
                            invalidate();
                        }
                        if (mOnSetImageUriCompleteListener != null) {
                            mOnSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, loadError);
                        }
                    }
                });
            }
        }).start();
    }

    private int readRotation(Uri uri) {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** Crops the loaded image to the window and writes it to saveUri as a JPEG. */
    public void saveCroppedImageAsync(final Uri saveUri) {
        // The crop is taken from the sampled bitmap, so the JPEG has that bitmap's resolution. A
        // 6000-pixel-wide image loads at sample size 4 as a 1500-wide bitmap, and a window 750
        // wide then saves 750 pixels rather than 3000; the library crops at full resolution from
        // the source Uri.
        final Bitmap source = mBitmap;
        final Rect window = new Rect();
        mCropWindow.round(window);
        final int sampleSize = mSampleSize;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    if (source == null) throw new IllegalStateException("no image loaded");
                    if (saveUri == null) throw new IllegalArgumentException("no output uri");
                    window.intersect(0, 0, source.getWidth(), source.getHeight());
                    Bitmap cropped = Bitmap.createBitmap(source, window.left, window.top, window.width(), window.height());
                    try (OutputStream out = openOutput(saveUri)) {
                        if (out == null || !cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                            throw new IOException("cannot write " + saveUri);
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }
                final CropResult result = new CropResult(saveUri, error, sampleSize);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnCropImageCompleteListener != null) {
                            mOnCropImageCompleteListener.onCropImageComplete(CropImageView.this, result);
                        }
                    }
                });
            }
        }).start();
    }

    /** A file Uri is written directly; any other through the ContentResolver. */
    private OutputStream openOutput(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return new FileOutputStream(uri.getPath());
        return getContext().getContentResolver().openOutputStream(uri);
    }

    /** The largest window of the aspect ratio, centred on the image. */
    private void resetCropWindow() {
        // The library starts the window inset from the image edges by a padding ratio; here it
        // spans the full width or height. With 16:9 on a 1000x1000 bitmap, the window is
        // 1000x562.5 and centred with its top at 218.75.
        if (mBitmap == null) return;
        float w = mBitmap.getWidth(), h = mBitmap.getHeight();
        float ratio = (float) mAspectX / mAspectY;
        float cw = w, ch = w / ratio;
        if (ch > h) {
            ch = h;
            cw = h * ratio;
        }
        mCropWindow.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
    }

    /** Fits the bitmap inside the view, centred. */
    private void updateMatrix() {
        mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) return;
        updateMatrix();
        canvas.drawBitmap(mBitmap, mMatrix, null);
        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        RectF window = new RectF(mCropWindow);
        mMatrix.mapRect(image);
        mMatrix.mapRect(window);
        canvas.drawRect(image.left, image.top, image.right, window.top, mShadePaint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, mShadePaint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, mShadePaint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, mShadePaint);
        canvas.drawRect(window, mBorderPaint);
    }

    /** A drag moves the crop window, kept inside the image. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A drag here only moves the window; the library also lets the user resize it by its
        // corners and edges.
        if (mBitmap == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                updateMatrix();
                float scale = mMatrix.mapRadius(1f);
                float dx = (event.getX() - mLastX) / scale;
                float dy = (event.getY() - mLastY) / scale;
                dx = Math.max(-mCropWindow.left, Math.min(mBitmap.getWidth() - mCropWindow.right, dx));
                dy = Math.max(-mCropWindow.top, Math.min(mBitmap.getHeight() - mCropWindow.bottom, dy));
                mCropWindow.offset(dx, dy);
                mLastX = event.getX();
                mLastY = event.getY();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The outcome of saveCroppedImageAsync. */
    public static class CropResult {
        private final Uri mUri;
        private final Exception mError;
        private final int mSampleSize;

        CropResult(Uri uri, Exception error, int sampleSize) {
            mUri = uri;
            mError = error;
            mSampleSize = sampleSize;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }

        public int getSampleSize() {
            return mSampleSize;
        }
    }
}
