/*
 * Draws the scanning overlay on top of the camera preview. It paints a tinted mask around the
 * frame rectangle from CameraManager, green corner brackets, a scan line that steps down the
 * frame, a hint text below the frame, and the candidate points passed in through
 * addPossibleResultPoint. While no result bitmap is set, each onDraw schedules a redraw of the
 * frame area 10 ms later, so the scan line animates by itself. drawResultBitmap freezes the
 * overlay on a captured image, and drawViewfinder clears it, which restarts that loop.
 */
package com.weltario.miaomubao.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.frame.zxing.camera.CameraManager;
import com.weltario.miaomubao.utils.ColorUtils;

import java.util.Collection;
import java.util.HashSet;

/**
 * 自定义扫描框
 */
public final class ViewfinderView extends View {
    private static final String TAG = "log";
    private static final long ANIMATION_DELAY = 10L;
    private static final int OPAQUE = 255;
    private static final int CORNER_WIDTH = 10;
    private static final int POINT_SIZE = 6;
    private static final int SPEED_DISTANCE = 5;
    private static final int MIDDLE_LINE_PADDING = 5;
    private static final int TEXT_SIZE = 17;
    private static final int TEXT_PADDING_TOP = 30;

    /**
     * Static, so all instances share it and each constructor overwrites it with its own context's
     * display density; onDraw scales the hint text size and offset with it.
     */
    private static float density;
    /**
     * 扫描线的y坐标
     */
    private int slideTop;
    private int slideBottom;
    /**
     * 四个角的长度
     */
    private int screenRate;
    /**
     * Set on the first draw that finds a frame rectangle; after that slideTop is not reset from
     * the rectangle, so a later frame change only reaches the scan line through the wrap-around
     * check in onDraw.
     */
    boolean initialized;

    private final int maskColor;
    private final int resultColor;
    private final int resultPointColor;

    private Paint paint;
    private Bitmap resultBitmap;
    /**
     * Points reported since the last frame; onDraw swaps in a fresh set and draws these at radius
     * POINT_SIZE.
     */
    private Collection<ResultPoint> possibleResultPoints;
    /**
     * The set drawn on the previous frame, drawn again smaller; it becomes null once a frame
     * arrives with no new points.
     */
    private Collection<ResultPoint> lastPossibleResultPoints;

    /**
     * 获取屏幕密度并初始化画笔和颜色
     */
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 返回给定context的Resources对象
        Resources resources = getResources();
        // 获取屏幕的分辨率密度
        density = context.getResources().getDisplayMetrics().density;
        // Length of each corner bracket arm in pixels: at density 2.0 this is 2 × 10 × 2 = 40.
        screenRate = (int)(2.0F * CORNER_WIDTH * density);

        paint = new Paint();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            maskColor = resources.getColor(R.color.viewfinder_mask);
            resultColor = resources.getColor(R.color.result_view);
            resultPointColor = resources.getColor(R.color.possible_result_points);
        } else {
            Resources.Theme theme = getContext().getTheme();
            maskColor = resources.getColor(R.color.viewfinder_mask, theme);
            resultColor = resources.getColor(R.color.result_view, theme);
            resultPointColor = resources.getColor(R.color.possible_result_points, theme);
        }

        possibleResultPoints = new HashSet<>(5);
    }

    /**
     * Drops any frozen result image and requests a redraw, so onDraw takes the animated branch
     * again and restarts its delayed redraw loop.
     */
    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    /**
     * 可能的结果，即有一些相似之处,从相机处获得二维码的有效性测试集合
     */
    public void addPossibleResultPoint(ResultPoint point) {
        possibleResultPoints.add(point);
    }

    /**
     * Freezes the overlay: the next draw tints the mask with resultColor, paints the bitmap at the
     * frame's top-left corner and schedules no further redraw.
     */
    public void drawResultBitmap(Bitmap bitmap) {
        resultBitmap = bitmap;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With no camera manager or no frame rectangle, nothing is drawn and no redraw is
        // scheduled, so the overlay stays blank until something else invalidates the view.
        CameraManager manager = CameraManager.get();
        if (manager == null) {
            return;
        }
        Rect rect = manager.getFramingRect();
        if (rect == null) {
            return;
        }
        if (!initialized) {
            slideTop = rect.top;
            slideBottom = rect.bottom;

            initialized = true;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        paint.setColor(resultBitmap != null ? resultColor : maskColor);

        // Four rectangles cover everything outside the frame; the +1 on the right and bottom keeps
        // the frame's own last column and row unmasked.
        canvas.drawRect(0, 0, width, rect.top, paint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom + 1, paint);
        canvas.drawRect(rect.right + 1, rect.top, width, rect.bottom + 1, paint);
        canvas.drawRect(0, rect.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            paint.setAlpha(OPAQUE);
            canvas.drawBitmap(resultBitmap, rect.left, rect.top, paint);

        } else {

            paint.setColor(ColorUtils.getColor(getContext(), R.color.green_g155_main));

            // 左上角
            if (true) {
                // Each corner is two 10-pixel-thick bars lying just outside the frame edges; the
                // horizontal bar also covers the 10 pixels past the corner, so the two bars join
                // as a solid L.
                int xOffset = 10;
                int yOffset = 10;
                canvas.drawRect(rect.left - xOffset, rect.top - yOffset, rect.left + screenRate, rect.top, paint);  // 横向矩形
                canvas.drawRect(rect.left - xOffset, rect.top, rect.left, rect.top + screenRate, paint); // 纵向矩形
            }

            //右上角
            if (true) {
                int xOffset = 10;
                int yOffset = 10;
                canvas.drawRect(rect.right - screenRate, rect.top - yOffset, rect.right + xOffset, rect.top, paint); // 横向矩形
                canvas.drawRect(rect.right, rect.top, rect.right + xOffset, rect.top + screenRate, paint); // 纵向矩形
            }

            // 左下角
            if (true) {
                int xOffset = 10;
                int yOffset = 10;
                canvas.drawRect(rect.left - xOffset, rect.bottom, rect.left + screenRate, rect.bottom + yOffset, paint); // 横向矩形
                canvas.drawRect(rect.left - xOffset, rect.bottom - screenRate, rect.left, rect.bottom, paint); // 纵向矩形
            }

            // 右下角
            if (true) {
                int xOffset = 10;
                int yOffset = 10;
                canvas.drawRect(rect.right - screenRate, rect.bottom, rect.right + xOffset, rect.bottom + yOffset, paint);   // 横向矩形
                canvas.drawRect(rect.right, rect.bottom - screenRate, rect.right + xOffset, rect.bottom, paint);           // 纵向矩形
            }


            // 每次自增5个像素
            slideTop += SPEED_DISTANCE;
            // Wraps the line back to the top once it reaches the frame bottom: a 600-pixel-tall
            // frame takes 120 steps of 5 pixels, so at least 1.2 s at the 10 ms delay.
            if (slideTop >= rect.bottom) {
                slideTop = rect.top;
            }
            // The line is 6 pixels tall, centred on slideTop, and inset 5 pixels from each side of
            // the frame.
            canvas.drawRect(rect.left + MIDDLE_LINE_PADDING, slideTop - 3, rect.right - MIDDLE_LINE_PADDING, slideTop + 3, paint);

            paint.setColor(Color.WHITE);
            paint.setTextSize(TEXT_SIZE * density);
            paint.setTypeface(Typeface.create("System", Typeface.BOLD));
            // 按15个字的宽度估算，使文字在扫描框下方居中
            float fix = (density * TEXT_SIZE * 15 - rect.right + rect.left) / 2;
            canvas.drawText("将二维码放入框内，即可自动扫描", rect.left - fix, rect.bottom + TEXT_PADDING_TOP * density, paint);

            // 获取可能的结果的集合-其实就是图像中的一些离散点
            Collection<ResultPoint> possibleResults =  this.possibleResultPoints;
            // 获取可能的结果
            Collection<ResultPoint> lastPossibleResults = this.lastPossibleResultPoints;
            // 可能的结果是空
            if (possibleResults.isEmpty()) {
                // 接下来结果也是空
                this.lastPossibleResultPoints = null;
            } else {
                // 换一个新的集合收集离散点
                this.possibleResultPoints = new HashSet<>(5);
                // 现在结果依旧是原来的集合
                this.lastPossibleResultPoints = possibleResults;
                paint.setAlpha(OPAQUE);
                // 使用结果点颜色
                paint.setColor(resultPointColor);
                // 画出离散点
                for (ResultPoint point : possibleResults) {
                    // Point coordinates are relative to the frame, so the frame's top-left corner
                    // is added to place them on the canvas.
                    canvas.drawCircle(rect.left + point.getX(),
                            rect.top + point.getY(), POINT_SIZE, paint);
                }
            }
            // Points from the previous frame are drawn once more at radius 3 instead of
            // POINT_SIZE, so a point that stops being reported disappears after one extra frame.
            if (lastPossibleResults != null) {
                paint.setAlpha(OPAQUE / 2);
                paint.setColor(resultPointColor);
                for (ResultPoint point : lastPossibleResults) {
                    canvas.drawCircle(rect.left + point.getX(),
                            rect.top + point.getY(), 3.0F, paint);
                }
            }
            // 只刷新扫描框区域
            postInvalidateDelayed(ANIMATION_DELAY, rect.left,  rect.top,  rect.right, rect.bottom);
        }

    }

}
