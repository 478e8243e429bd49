/*
 * Extends a ListView with a pull-to-refresh header and a load-more footer. onTouchEvent turns
 * vertical drags at the top into header height and drags at the bottom into footer bottom margin.
 * On release it either starts a refresh or a load, or lets them go. The header hides by animating
 * its height with a Scroller stepped in computeScroll; the footer margin snaps back at once. The
 * pullRefreshing and pullLoading flags stop duplicate requests until the owner calls stopRefresh
 * or stopLoadMore.
 */
package com.weltario.components.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.weltario.miaomubao.R;

/**
 * ListView with a pull-down header that asks for a refresh and a footer that asks for the next
 * page, either when it is pulled up or clicked. The owner answers through
 * {@link IXListViewListener} and ends each round with {@link #stopRefresh()} / {@link #stopLoadMore()}.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /** Pull distance is divided by this, so the header follows the finger at a damped pace. */
    private static final float OFFSET_RADIO = 1.8f;
    /** Footer must be pulled this far (px) past the bottom before release loads more. */
    private static final int PULL_LOAD_MORE_DELTA = 50;
    /**
     * Duration in ms of the header's slide back to rest.
     */
    private static final int SCROLL_DURATION = 400;

    /**
     * Hint states shared by header and footer: idle, released would act, and request running.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    /**
     * -1 means there is no last position, and the next event becomes the reference point.
     */
    private float lastY = -1;
    private float downX, downY;
    private boolean horizontalDrag;
    private final int touchSlop;
    private final Scroller scroller;
    /**
     * True while the scroller is animating the header height; computeScroll applies scroller steps
     * only then.
     */
    private boolean scrollingBack;

    private OnScrollListener scrollListener;
    private IXListViewListener listViewListener;
    private OnHeaderShowing headerShowing;
    /**
     * Last value sent to OnHeaderShowing, so the callback fires only when visibility flips.
     */
    private boolean headerShown;

    private final LinearLayout headerView;
    private final View headerContent;
    private final TextView headerHint;
    private final TextView headerTime;
    private final ProgressBar headerProgress;
    private int headerState = STATE_NORMAL;
    private boolean enablePullRefresh = true;
    private boolean pullRefreshing;

    private final LinearLayout footerView;
    private final View footerContent;
    private final TextView footerHint;
    private final ProgressBar footerProgress;
    /**
     * Load-more stays off, with the footer content hidden, until setPullLoadEnable(true).
     */
    private boolean enablePullLoad;
    private boolean pullLoading;
    private boolean footerAdded;

    /**
     * When true, onInterceptTouchEvent gives up sideways drags so they reach the rows.
     */
    private boolean slideable;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The list listens to its own scrolling; the override of setOnScrollListener stores
        // outside listeners, which are then called from onScroll and onScrollStateChanged.
        super.setOnScrollListener(this);

        LayoutInflater inflater = LayoutInflater.from(context);
        headerView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
        // The header's visible height is set inside a wrapper: a ListView measures a row whose height is
        // 0 at its content's height, so the header would stand at the top of the list at rest.
        LinearLayout headerWrapper = new LinearLayout(context);
        headerWrapper.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        headerContent = headerView.findViewById(R.id.xlistview_header_content);
        headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
        headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
        // The header row is added as not selectable and carries no data.
        addHeaderView(headerWrapper, null, false);

        footerView = (LinearLayout) inflater.inflate(R.layout.xlistview_footer, null);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
        // Only the footer's content is hidden; the footer row itself is added later, in
        // setAdapter.
        footerContent.setVisibility(GONE);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The load-more footer goes in once, with the first adapter.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        // Disabling keeps the header row pullable but hides its content, and the release check in
        // onTouchEvent then never starts a refresh.
        headerContent.setVisibility(enable ? VISIBLE : INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (!enable) {
            footerContent.setVisibility(GONE);
            footerView.setOnClickListener(null);
        } else {
            // Turning it on clears any load in progress, so the footer can ask again.
            pullLoading = false;
            footerContent.setVisibility(VISIBLE);
            setFooterState(STATE_NORMAL);
            footerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

    /** Ends a refresh round: the header slides back out of sight. */
    public void stopRefresh() {
        // A no-op unless a refresh is running, so extra calls are harmless.
        if (pullRefreshing) {
            pullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    /** Ends a load-more round: the footer may ask for the next page again. */
    public void stopLoadMore() {
        // Only the flag and the hint change here; the footer keeps its place.
        if (pullLoading) {
            pullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    /** Lets rows that swipe sideways (swipe-to-delete) keep horizontal drags to themselves. */
    public void setSlideable(boolean slideable) {
        this.slideable = slideable;
    }

    public void setOnHeaderShowing(OnHeaderShowing headerShowing) {
        this.headerShowing = headerShowing;
    }

    public void setXListViewListener(IXListViewListener l) {
        listViewListener = l;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    private void startLoadMore() {
        if (pullLoading || !enablePullLoad) {
            return;
        }
        pullLoading = true;
        setFooterState(STATE_LOADING);
        if (listViewListener != null) {
            listViewListener.onLoadMore();
        }
    }

    private int getVisibleHeaderHeight() {
        // The header's visible height is the height in its layout params, not its measured height.
        return headerView.getLayoutParams().height;
    }

    private void setVisibleHeaderHeight(int height) {
        // Negative heights are clamped to 0 so the header cannot go below hidden.
        if (height < 0) {
            height = 0;
        }
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        lp.height = height;
        headerView.setLayoutParams(lp);
        boolean shown = height > 0;
        if (shown != headerShown) {
            headerShown = shown;
            if (headerShowing != null) {
                headerShowing.onHeaderShowing(shown);
            }
        }
    }

    private int headerContentHeight() {
        // Before the header has been laid out, its height is 0, so the content is measured
        // unconstrained to get its natural height.
        int h = headerContent.getHeight();
        if (h == 0) {
            headerContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            h = headerContent.getMeasuredHeight();
        }
        return h;
    }

    private void updateHeaderHeight(float delta) {
        // The pull distance is added to the current height.
        setVisibleHeaderHeight((int) delta + getVisibleHeaderHeight());
        if (enablePullRefresh && !pullRefreshing) {
            // Pulled past the full content height means ready: release then refreshes.
            setHeaderState(getVisibleHeaderHeight() > headerContentHeight() ? STATE_READY : STATE_NORMAL);
        }
        // Keeps the list at its first row while the header grows, so the pull changes the header
        // and not the list position.
        setSelection(0);
    }

    private void resetHeaderHeight() {
        int height = getVisibleHeaderHeight();
        int contentHeight = headerContentHeight();
        // Nothing is animated when the header is already hidden, or when a refresh is showing and
        // the header is no taller than its content.
        if (height == 0 || (pullRefreshing && height <= contentHeight)) {
            return;
        }
        // During a refresh the header settles at its content height, so the spinner stays visible;
        // otherwise it closes to 0. For example, height 180 with content 120 while refreshing
        // slides back to 120 over 400 ms.
        int finalHeight = pullRefreshing ? contentHeight : 0;
        scrollingBack = true;
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private int getFooterBottomMargin() {
        return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterBottomMargin(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
        lp.bottomMargin = Math.max(margin, 0);
        footerContent.setLayoutParams(lp);
    }

    private void updateFooterHeight(float delta) {
        // The footer's bottom margin grows as the finger pulls up past the end.
        int margin = getFooterBottomMargin() + (int) delta;
        if (enablePullLoad && !pullLoading) {
            // Over 50 px means ready. The state is computed from the unclamped margin, and the
            // margin is clamped after.
            setFooterState(margin > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
        }
        setFooterBottomMargin(margin);
    }

    private void setHeaderState(int state) {
        // Repeated states return early, so the hint text is not reset on every move;
        // setFooterState has no such check.
        if (state == headerState) {
            return;
        }
        headerProgress.setVisibility(state == STATE_LOADING ? VISIBLE : INVISIBLE);
        if (state == STATE_READY) {
            headerHint.setText(R.string.xlistview_header_hint_ready);
        } else if (state == STATE_LOADING) {
            headerHint.setText(R.string.xlistview_header_hint_loading);
        } else {
            headerHint.setText(R.string.xlistview_header_hint_normal);
        }
        headerState = state;
    }

    private void setFooterState(int state) {
        footerProgress.setVisibility(state == STATE_LOADING ? VISIBLE : INVISIBLE);
        footerHint.setVisibility(state == STATE_LOADING ? INVISIBLE : VISIBLE);
        footerHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
                : R.string.xlistview_footer_hint_normal);
    }

    private boolean footerAtBottom() {
        // True when the last visible row is the footer, the last row of the list.
        return footerAdded && getLastVisiblePosition() == getCount() - 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (slideable) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    horizontalDrag = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(ev.getX() - downX);
                    // A drag counts as sideways once it passes the touch slop and its horizontal
                    // distance exceeds its vertical distance; from then until the next DOWN, the
                    // list stops intercepting.
                    if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                        horizontalDrag = true;
                    }
                    if (horizontalDrag) {
                        return false;
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Covers a stream whose DOWN never reached this method, so the first move does not jump.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used because the rows under the finger move while the
                // header resizes.
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // At the top, with the header open or the finger moving down, the move resizes the
                // header and is consumed so the list does not scroll. For example, 90 px of finger
                // travel adds 90 / 1.8 = 50 px of header.
                if (getFirstVisiblePosition() == 0 && (getVisibleHeaderHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                    return true;
                } else if (enablePullLoad && footerAtBottom() && (getFooterBottomMargin() > 0 || deltaY < 0)) {
                    // An upward pull gives a positive margin; unlike the header branch, this
                    // branch falls through to the normal ListView handling.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            // Any other action, such as UP or CANCEL, ends the pull and clears lastY.
            default:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // A refresh starts only if the header was released above its full content
                    // height and no refresh is already running.
                    if (enablePullRefresh && !pullRefreshing && getVisibleHeaderHeight() > headerContentHeight()) {
                        pullRefreshing = true;
                        setHeaderState(STATE_LOADING);
                        if (listViewListener != null) {
                            listViewListener.onRefresh();
                        }
                    }
                    // Always called when the first row shows: it closes the header, keeps it at
                    // content height during a refresh, or does nothing.
                    resetHeaderHeight();
                }
                if (footerAtBottom()) {
                    if (enablePullLoad && getFooterBottomMargin() > PULL_LOAD_MORE_DELTA) {
                        startLoadMore();
                    }
                    // The footer margin snaps back to 0 at once, with no animation.
                    setFooterBottomMargin(0);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            if (scrollingBack) {
                // Scroller steps apply to the header only during its slide back.
                setVisibleHeaderHeight(scroller.getCurrY());
            }
            postInvalidate();
        } else {
            // The slide has ended, so later scroller runs no longer change the header.
            scrollingBack = false;
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /** What the owner of the list does when the user pulls for fresh data or the next page. */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Told when the pull-down header comes into sight (true) and when it is gone again (false). */
    public interface OnHeaderShowing {
        void onHeaderShowing(boolean showing);
    }
}
