/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no Maven repository here serves.
 * Written from this app's callers: a layout that shows its one content child; pulling the content down past the
 * header's trigger distance starts a refresh, pulling it up past the footer's (or scrolling it to its end, with
 * auto load-more) starts a load-more; each calls the listener, and finishRefresh/finishLoadMore end them.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.core.view.ScrollingView;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2, REFRESHING = 3, LOADING = 4;

    private static DefaultRefreshHeaderCreator sHeaderCreator;
    private static DefaultRefreshFooterCreator sFooterCreator;

    private RefreshHeader mHeader;
    private RefreshFooter mFooter;
    private View mContent;
    private SimpleMultiPurposeListener mListener;

    private float mHeaderTriggerRate = 1f;
    private float mFooterTriggerRate = 1f;
    private boolean mEnableLoadMore = true;
    private boolean mEnableAutoLoadMore = true;
    private boolean mDisableContentWhenLoading;
    private boolean mDisableContentWhenRefresh;

    private int mState = IDLE;
    private float mDownY;
    private boolean mAtEnd;
    private final int mTouchSlop;

    private final ViewTreeObserver.OnScrollChangedListener mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            checkAutoLoadMore();
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        sHeaderCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        sFooterCreator = creator;
    }

    public RefreshLayout setHeaderTriggerRate(float rate) {
        mHeaderTriggerRate = rate;
        return this;
    }

    public RefreshLayout setFooterTriggerRate(float rate) {
        mFooterTriggerRate = rate;
        return this;
    }

    public RefreshLayout setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
        return this;
    }

    public RefreshLayout setEnableAutoLoadMore(boolean enabled) {
        mEnableAutoLoadMore = enabled;
        return this;
    }

    public RefreshLayout setDisableContentWhenLoading(boolean disable) {
        mDisableContentWhenLoading = disable;
        return this;
    }

    public RefreshLayout setDisableContentWhenRefresh(boolean disable) {
        mDisableContentWhenRefresh = disable;
        return this;
    }

    public RefreshLayout setOnMultiPurposeListener(SimpleMultiPurposeListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        // Goes idle at once with no closing animation or delay, unlike SmartRefreshLayout, which
        // animates the header back before it becomes idle. finishLoadMore below does the same for
        // the footer.
        if (mState == REFRESHING) reset();
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (mState == LOADING) reset();
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureParts();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ensureParts();
        getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        super.onDetachedFromWindow();
    }

    /** The first child is the content; header and footer are laid over its top and bottom, hidden until used. */
    private void ensureParts() {
        if (mHeader != null) return;
        mContent = getChildCount() > 0 ? getChildAt(0) : null;
        Context context = getContext();
        mHeader = sHeaderCreator != null ? sHeaderCreator.createRefreshHeader(context, this) : new ClassicsHeader(context);
        mFooter = sFooterCreator != null ? sFooterCreator.createRefreshFooter(context, this) : new ClassicsFooter(context);
        addView(mHeader.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        addView(mFooter.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mHeader.getView().setVisibility(INVISIBLE);
        mFooter.getView().setVisibility(INVISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While busy, a layout told to disable its content takes every touch itself.
        if ((mState == REFRESHING && mDisableContentWhenRefresh) || (mState == LOADING && mDisableContentWhenLoading)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                return startPull(ev.getY() - mDownY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mState == IDLE) startPull(dy);
                if (mState == PULL_DOWN) {
                    float offset = Math.max(0, dy / 2);
                    moveParts(offset);
                    mHeader.onStateChanged(offset >= triggerDistance(mHeader.getView(), mHeaderTriggerRate), false);
                } else if (mState == PULL_UP) {
                    float offset = Math.min(0, dy / 2);
                    moveParts(offset);
                    mFooter.onStateChanged(-offset >= triggerDistance(mFooter.getView(), mFooterTriggerRate), false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (mState == PULL_DOWN && up && dy / 2 >= triggerDistance(mHeader.getView(), mHeaderTriggerRate)) {
                    startRefresh();
                } else if (mState == PULL_UP && up && -dy / 2 >= triggerDistance(mFooter.getView(), mFooterTriggerRate)) {
                    startLoadMore();
                } else if (mState == PULL_DOWN || mState == PULL_UP) {
                    reset();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Starts a pull when the finger has moved past the slop toward an end the content can't scroll further to. */
    private boolean startPull(float dy) {
        if (mState != IDLE || mContent == null) return false;
        if (dy > mTouchSlop && !canScroll(mContent, -1)) {
            mState = PULL_DOWN;
            mHeader.getView().setVisibility(VISIBLE);
            mHeader.onStateChanged(false, false);
        } else if (dy < -mTouchSlop && mEnableLoadMore && !canScroll(mContent, 1)) {
            mState = PULL_UP;
            mFooter.getView().setVisibility(VISIBLE);
            mFooter.onStateChanged(false, false);
        }
        if (mState != IDLE) {
            mDownY += dy > 0 ? mTouchSlop : -mTouchSlop;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    private float triggerDistance(View part, float rate) {
        int height = part.getHeight();
        if (height <= 0) height = (int) (60 * getResources().getDisplayMetrics().density);
        return height * rate;
    }

    /** Moves the content by offset; the header or footer slides in beside it. */
    private void moveParts(float offset) {
        if (mContent != null) mContent.setTranslationY(offset);
        View header = mHeader.getView();
        View footer = mFooter.getView();
        header.setTranslationY(Math.min(0, offset - header.getHeight()));
        footer.setTranslationY(Math.max(0, offset + footer.getHeight()));
    }

    private void startRefresh() {
        mState = REFRESHING;
        // The content jumps to the header's height at once, where SmartRefreshLayout animates the
        // move.
        moveParts(mHeader.getView().getHeight());
        mHeader.onStateChanged(true, true);
        if (mListener != null) mListener.onRefresh(this);
    }

    private void startLoadMore() {
        mState = LOADING;
        mFooter.getView().setVisibility(VISIBLE);
        moveParts(-mFooter.getView().getHeight());
        mFooter.onStateChanged(true, true);
        if (mListener != null) mListener.onLoadMore(this);
    }

    private void reset() {
        mState = IDLE;
        moveParts(0);
        mHeader.getView().setVisibility(INVISIBLE);
        mFooter.getView().setVisibility(INVISIBLE);
    }

    /** Auto load-more: starts once each time scrolled content reaches its end. */
    private void checkAutoLoadMore() {
        if (mContent == null) return;
        boolean atEnd = canScroll(mContent, -1) && !canScroll(mContent, 1);
        if (atEnd && !mAtEnd && mState == IDLE && mEnableLoadMore && mEnableAutoLoadMore) {
            startLoadMore();
        }
        mAtEnd = atEnd;
    }

    /** Whether the view, or the scrolling view inside a plain container, can scroll further that way. */
    private static boolean canScroll(View view, int direction) {
        if (view.getVisibility() != VISIBLE) return false;
        if (view.canScrollVertically(direction)) return true;
        if (view instanceof ViewGroup && !(view instanceof AdapterView) && !(view instanceof ScrollingView)
                && !(view instanceof ScrollView) && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) return true;
            }
        }
        return false;
    }
}
