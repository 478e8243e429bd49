/*
 * Turns a text view into a countdown button. startCounting shows the default text, then a Handler
 * message fires every interval seconds to show the remaining count through the format string and
 * decrease it, until the count reaches the minimum and the default text returns. Clicks are
 * swallowed while counting and otherwise passed to the listener given to
 * addAnotherOnClickListener. Ticks stop while the view is detached and restart when it is attached
 * again.
 */
package com.weltario.miaomubao.widget.text;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class CountTextView extends AppCompatTextView {
    private static final String DEFAULT_FORMAT = "%d";
    private long mMaxSecond, mMinSecond, mCurrentSecond = 0L, mIntervalSecond;
    private String mDefaultShowText, mIntervalShowFormat = DEFAULT_FORMAT;
    private boolean mAttached = false;
    private View.OnClickListener mAnotherOnClickListener;
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Returning without reposting stops the countdown once the view is detached; it
            // resumes on reattach.
            if (!mAttached) return false;
            // The count is shown while it is strictly above the minimum and at most the maximum.
            // With the defaults 60, 0, 1 and a start value of 59, ticks show 59 down to 1; at 0
            // the default text and idle color return and no further message is posted.
            if (mMinSecond < mCurrentSecond && mCurrentSecond <= mMaxSecond) {
                try {
                    setText(String.format(Locale.getDefault(), mIntervalShowFormat, mCurrentSecond));
                    setTextColor(Color.parseColor("#aaaaaa"));
                    mCurrentSecond -= mIntervalSecond;
                    mHandler.sendEmptyMessageDelayed(0, mIntervalSecond * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    setText(mDefaultShowText);
                }
            } else {
                setText(mDefaultShowText);
                setTextColor(Color.parseColor("#009b4c"));
            }
            return true;
        }
    });

    public CountTextView(Context context) {
        this(context, null, 0);
    }

    public CountTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        // Pending messages are cleared first, so attaching again never leaves two tick chains
        // running.
        if (inProgress()) {
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, mIntervalSecond * 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    public void startCounting() {
        setText(mDefaultShowText);
        // The first tick comes one interval later and shows this value, so the maximum itself is
        // never displayed: 60 - 1 = 59 is the first number.
        mCurrentSecond = mMaxSecond - mIntervalSecond;
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, mIntervalSecond * 1000);
    }

    private void init(Context context) {
        // Defaults: count from 60 down to 0 in 1-second steps, with the default label and a format
        // that shows the seconds.
        initCount(60, 0, 1, "获取验证码", "等待%ds");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks during a countdown do nothing.
                if (inProgress()) return;
                if (mAnotherOnClickListener != null) mAnotherOnClickListener.onClick(view);
            }
        });
    }

    public final boolean inProgress() {
        // The test is strict at both ends, so a count at the minimum (including the initial 0) or
        // at the maximum counts as idle.
        return mMinSecond < mCurrentSecond && mCurrentSecond < mMaxSecond;
    }

    @Override
    @Deprecated
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * New values take effect on the next tick or the next startCounting call. An empty format
     * falls back to %d.
     */
    public void initCount(long maxSeconds, long minSeconds, long intervalSeconds, String defaultShowText, String intervalShowFormat) {
        mMaxSecond = maxSeconds;
        mMinSecond = minSeconds;
        mIntervalSecond = intervalSeconds;
        mDefaultShowText = defaultShowText;
        mIntervalShowFormat = TextUtils.isEmpty(intervalShowFormat) ? DEFAULT_FORMAT : intervalShowFormat;
    }

    public void addAnotherOnClickListener(View.OnClickListener listener) {
        mAnotherOnClickListener = listener;
    }
}
