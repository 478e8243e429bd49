/*
 * Draws a pulsing dot: a fixed core circle over a ring in a second colour that grows from
 * minRadius to minRadius + radiusRange while fading from maxAlpha to transparent. A 0-to-1
 * ValueAnimator drives progress, but onAnimationUpdate only stores the value; onDraw invalidates
 * again after each frame so the new progress is shown. Nothing is drawn until start() sets
 * started, and the invalidate override halts redrawing while the window lacks focus, with
 * onWindowFocusChanged resuming it.
 */
package com.weltario.components;

import com.weltario.miaomubao.R;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;


/**
 * 呼吸扩散效果的圆点。
 */
public class BreatheView extends View implements ValueAnimator.AnimatorUpdateListener {

    /**
     * 基本画笔
     */
    private Paint paint;

    /**
     * 动画,从0.0~1.0
     */
    private ValueAnimator animator;

    /**
     * 扩散中心色
     */
    private int pulseColor = Color.parseColor("#303F9F"); // 深蓝色

    /**
     * 中心原色
     */
    private int coreColor = Color.parseColor("#FF4081"); // 粉色
    //绘制时中心的X坐标
    private float centerX;
    //绘制时中心的y坐标
    private float centerY;

    /**
     * 内圈原始半径
     */
    private float minRadius = 30f;

    /**
     * 扩散的半径
     */
    private float radiusRange = 40;

    /**
     * 扩散的最大透明度
     */
    private int maxAlpha = 255;

    /**
     * 当前进度比例
     */
    private float progress;

    /**
     * 是否已经开始动画
     */
    private boolean started = false;

    /**
     * 隔多少毫秒再次开始一轮
     */
    private long refreshDelay = 2000;

    /**
     * 动画时长
     */
    private int duration = 2000;

    private Handler handler;
    /**
     * Restarts the pulse and re-posts itself, so once posted on handler it repeats every
     * refreshDelay ms.
     */
    private Runnable breatheTask = new Runnable() {
        @Override
        public void run() {
            start();
            handler.postDelayed(this, refreshDelay);
        }
    };

    public BreatheView(Context context) {
        this(context, null);
    }

    public BreatheView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BreatheView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, context);
    }

    private void init(AttributeSet attrs, Context context) {
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.BreatheView);
        if (t != null) {
            // Falls back to 2000 ms; it must be read before the animator is built below, which
            // takes the duration at creation.
            duration = t.getInt(R.styleable.BreatheView_duration, 2000);
            t.recycle();
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        animator = ValueAnimator.ofFloat(0, 1).setDuration(duration);
        animator.addUpdateListener(this);

        if (handler == null) {
            handler = new Handler();
        }
    }

    public void start() {
        started = true;
        animator.start();
        invalidate();
    }

    @Override
    public void invalidate() {
        // Gating on focus pauses the self-repeating onDraw loop while the window is unfocused, and
        // makes start() draw nothing until focus returns.
        if (hasWindowFocus()) {
            super.invalidate();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        progress = (float) animation.getAnimatedValue();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (started) {
            paint.setColor(pulseColor);
            // Alpha falls linearly with progress: at 0.5 it is (int)(255 - 127.5) = 127, and the
            // ring radius is 30 + 40 × 0.5 = 50.
            paint.setAlpha((int) (maxAlpha - (maxAlpha * progress)));
            canvas.drawCircle(centerX, centerY, minRadius + (radiusRange * progress), paint);
            paint.setAntiAlias(true);

            paint.setAlpha(255);
            paint.setColor(coreColor);
            canvas.drawCircle(centerX, centerY, minRadius, paint);
        }
        // This is what keeps frames coming, since onAnimationUpdate never invalidates; it runs on
        // every draw, started or not.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division: a 101 px wide view gives centerX 50.
        centerX = w / 2;
        centerY = h / 2;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            invalidate();
        }
    }
}
