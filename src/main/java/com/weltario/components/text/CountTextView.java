/*
 * A text button that runs a countdown of seconds after startCountdown is called. While counting,
 * taps are swallowed; otherwise they are forwarded to the callback set with setClickCallback. A
 * handler on the constructing thread's looper ticks every intervalSeconds, shows the formatted
 * remaining count and subtracts the interval. Once the count drops to stopThreshold, the default
 * text and idle color come back. If a tick arrives while the view is detached, the count resets
 * and ticking stops.
 */
package com.weltario.components.text;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

public class CountTextView extends AppCompatTextView {
    private boolean attached = false;
    private long stopThreshold;
    private long intervalSeconds;
    private long totalSeconds;        //seconds
    private long remainingSeconds = 0;
    private String defaultText;
    private String countFormat = "%d";

    private View.OnClickListener clickListener;

    public CountTextView(Context context) {
        this(context, null, 0);
    }

    public CountTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Defaults are 60 seconds total, stop at 0, 1-second steps, plus a default label and a
        // count format.
        configure(60, 0, 1, "获取验证码", "等待%ds");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCounting()) {
                    return;
                }
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    public void setClickCallback(OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Replacing the listener here would drop the counting guard installed in initView;
     * setClickCallback keeps that guard in place.
     */
    @Override
    @Deprecated
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * True only strictly between stopThreshold and totalSeconds. startCountdown sets the count below the
     * total, so taps are blocked at once.
     */
    public final boolean isCounting() {
        return stopThreshold < remainingSeconds && remainingSeconds < totalSeconds;
    }

    /**
     * Takes effect on the next startCountdown or tick; an empty format falls back to "%d".
     */
    public void configure(long total, long threshold, long interval, String defaultText, String format) {
        this.totalSeconds = total;
        this.stopThreshold = threshold;
        this.intervalSeconds = interval;
        this.defaultText = defaultText;
        this.countFormat = TextUtils.isEmpty(format) ? "%d" : format;
    }

    /**
     * The default text stays for the first interval. With the defaults, the count is set to 59 and
     * the first tick one second later shows 59.
     */
    public void startCountdown() {
        setText(defaultText);
        remainingSeconds = totalSeconds - intervalSeconds;
        countHandler.removeMessages(0);
        countHandler.sendEmptyMessageDelayed(0, intervalSeconds * 1000);
    }

    private final Handler countHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Returning false without reposting ends the chain, so a countdown stops once the view
            // is detached.
            if (!attached) {
                remainingSeconds = 0;
                setText(defaultText);
                setTextColor(Color.parseColor("#009b4c"));
                return false;
            }
            // With the defaults, ticks show 59 down to 1; after showing 1 the count becomes 0, and
            // the next tick falls to the else branch.
            if (stopThreshold < remainingSeconds && remainingSeconds <= totalSeconds) {
                try {
                    setText(String.format(Locale.getDefault(), countFormat, remainingSeconds));
                    setTextColor(Color.parseColor("#aaaaaa"));
                    remainingSeconds -= intervalSeconds;
                    countHandler.sendEmptyMessageDelayed(0, intervalSeconds * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    setText(defaultText);
                }
            } else {
                setText(defaultText);
                setTextColor(Color.parseColor("#009b4c"));
            }
            return true;
        }
    });

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }
}
