/*
 * Shows adapter items one at a time in a ViewFlipper, with a row of dot indicators along the
 * bottom, and switches items by horizontal swipe, by a timed auto-flip or through setCurrentItem.
 * When the adapter reports a change, refreshItems reuses or replaces the flipper children and
 * jumps back to the first item. showNext, showPrevious and setCurrentItem keep currentItem in step
 * with the flipper, repaint the dots and notify the listener, and the first two also reschedule
 * the auto-flip. Slide animations are sized from the measured width and rebuilt only when that
 * width changes.
 */
package com.weltario.components.banner;

import com.weltario.miaomubao.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.weltario.miaomubao.utils.LogUtils;

public class DUBanner extends RelativeLayout {

    private static final int COLOR_GREEN = Color.rgb(0x16, 0xa0, 0x85);
    private static final int COLOR_GRAY = Color.rgb(0x95, 0x9b, 0x9c);
    private ViewFlipper viewFlipper;
    private LinearLayout indicatorLayout;
    private Animation inNextAnim, outNextAnim, inPrevAnim, outPrevAnim, fadeInAnim, fadeOutAnim;
    private BannerAdapter adapter;
    /**
     * Width the slide animations were last built for; it stays 0 until updateAnimations sees a
     * measured width.
     */
    private int viewWidth = 0;
    /**
     * Height divided by width; 0 or less leaves measuring to the layout params.
     */
    private float aspectRatio = 0;
    private boolean showIndicator = true;
    private boolean loop = true;
    private Drawable indicatorSelected = new ColorDrawable(COLOR_GREEN);
    private Drawable indicatorDefault = new ColorDrawable(COLOR_GRAY);
    private int indicatorMargin;
    private int indicatorGravity = Gravity.CENTER;
    /**
     * Raw screen coordinates of the last down event, used to measure swipe distances on move and
     * up.
     */
    private float downX = 0, downY = 0;
    /**
     * Index of the shown item, kept in step by hand with the flipper's displayed child.
     */
    private int currentItem = 0;
    /**
     * True from a down or move event until the up event or a vertical drag; while true the
     * auto-flip waits instead of flipping.
     */
    private boolean touching = false;
    /**
     * Set while the window is not visible, which stops restartAutoFlip from posting again.
     */
    private boolean windowHidden = false;
    private final BannerAdapter.DataSetObserver adapterObserver = new BannerAdapter.DataSetObserver() {
        @Override
        public void onDataChanged() {
            refreshItems();
        }
    };
    /**
     * Created with no looper argument, so it runs posted tasks on the looper of the thread that
     * builds the view.
     */
    private final Handler handler = new Handler();
    private final Runnable autoFlipRunnable = new Runnable() {

        @Override
        public void run() {
            // skip the flip while the user is touching the banner
            if (touching == false) {
                showNext();
            } else {
                restartAutoFlip();
            }
        }
    };

    public DUBanner(Context context) {
        this(context, null);
    }

    public DUBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private ImageView createIndicatorView() {
        ImageView view = new ImageView(getContext());
        // Each dot is a 5dp square with indicatorMargin on every side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(5),
                dpToPx(5));
        layoutParams.setMargins(indicatorMargin, indicatorMargin, indicatorMargin, indicatorMargin);
        view.setLayoutParams(layoutParams);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return view;
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel, e.g. 5dp at density 3 gives 15.5 + 0.5 truncated to 16.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * read attributes from xml
     */
    @SuppressWarnings("deprecation")
    private void initAttributes(Context context, AttributeSet attrs) {
        // Defaults used when there is no XML or an attribute is absent.
        indicatorMargin = dpToPx(5);
        int marginbottom = dpToPx(5);

        if (attrs != null) {
            // Attribute indexes refer to positions in R.styleable.DUBanner and must follow its
            // order.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DUBanner);
            aspectRatio = typedArray.getFloat(R.styleable.DUBanner_aspectRatio, aspectRatio);
            indicatorMargin = typedArray.getDimensionPixelOffset(R.styleable.DUBanner_indicatorMargin, indicatorMargin);
            marginbottom = typedArray.getDimensionPixelOffset(R.styleable.DUBanner_marginBottom, marginbottom);
            // The fields declared at the bottom of the class already hold their initial values
            // here, because field initializers run before the constructor body, so those values
            // serve as defaults.
            scrollRatioLimit = typedArray.getInteger(R.styleable.DUBanner_scrollRatioLimit, scrollRatioLimit);
            autoStart = typedArray.getBoolean(R.styleable.DUBanner_autoStart, autoStart);
            // getInteger takes an int default, so the long interval is narrowed for the call.
            flipInterval = typedArray.getInteger(R.styleable.DUBanner_flipInterval, (int) flipInterval);
            showIndicator = typedArray.getBoolean(R.styleable.DUBanner_showIndicator, showIndicator);
            loop = typedArray.getBoolean(R.styleable.DUBanner_loop, loop);
            typedArray.recycle();
        }
        // The flipper is added first, so the indicator row added after it is drawn on top of the
        // items.
        viewFlipper = new ViewFlipper(context);
        LayoutParams layoutParamsCont = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        addView(viewFlipper, layoutParamsCont);

        // When indicators are off, indicatorLayout stays null, so every later use of it is guarded
        // by showIndicator.
        if (showIndicator) {
            indicatorLayout = new LinearLayout(context);
            // Applies the stored gravity now that the layout exists.
            setIndicatorGravity(indicatorGravity);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(ALIGN_PARENT_BOTTOM);
            layoutParams.setMargins(0, 0, 0, marginbottom);
            addView(indicatorLayout, layoutParams);
        }
    }

    /**
     * update animations based on viewWidth
     */
    private void updateAnimations() {
        // Returns early when the width has not changed, so the animations built for one width are
        // reused.
        if (viewWidth == getMeasuredWidth()) {
            return;
        }

        viewWidth = getMeasuredWidth();
        // With a width of 1080, the incoming item slides from x=1080 to 0 while the outgoing one
        // moves from 0 to -1080; the previous pair mirrors this.
        inNextAnim = new TranslateAnimation(viewWidth, 0, 0, 0);
        outNextAnim = new TranslateAnimation(0, -viewWidth, 0, 0);
        inPrevAnim = new TranslateAnimation(-viewWidth, 0, 0, 0);
        outPrevAnim = new TranslateAnimation(0, viewWidth, 0, 0);
        // The fades are used when setCurrentItem targets the index already shown.
        fadeInAnim = new AlphaAnimation(0f, 1.0f);
        fadeOutAnim = new AlphaAnimation(1.0f, 0f);
        inNextAnim.setDuration(500);
        outNextAnim.setDuration(500);
        inPrevAnim.setDuration(500);
        outPrevAnim.setDuration(500);
        fadeInAnim.setDuration(500);
        fadeOutAnim.setDuration(500);
    }

    /**
     * restart auto flip task
     */
    private void restartAutoFlip() {
        try {
            // Any pending flip is removed first, so at most one is queued.
            handler.removeCallbacks(autoFlipRunnable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Without loop there is no auto-flip at all.
        if (autoStart == false || windowHidden || loop == false) {
            return;
        }
        handler.postDelayed(autoFlipRunnable, flipInterval);
    }

    private void updateIndicators() {
        // Adds or removes dots at the end until there is one per item, then highlights only the
        // dot at currentItem.
        while (indicatorLayout.getChildCount() < getDataCount()) {
            indicatorLayout.addView(createIndicatorView());
        }
        while (indicatorLayout.getChildCount() > getDataCount()) {
            indicatorLayout.removeView(indicatorLayout.getChildAt(indicatorLayout.getChildCount() - 1));
        }
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            ImageView imageView = (ImageView) indicatorLayout.getChildAt(i);
            if (i == getCurrentItem()) {
                imageView.setImageDrawable(indicatorSelected);
            } else {
                imageView.setImageDrawable(indicatorDefault);
            }
        }
    }

    /**
     * refresh all items
     */
    private void refreshItems() {
        // Trims extra flipper children from the end before items are rebuilt.
        while (viewFlipper.getChildCount() > getDataCount()) {
            viewFlipper.removeViewAt(viewFlipper.getChildCount() - 1);
        }
        for (int i = 0; i < getDataCount(); i++) {
            View childView = viewFlipper.getChildAt(i);
            // The adapter gets the existing child at this index, or null past the end, for reuse.
            // A different view returned is inserted at the same index once the old child is
            // detached.
            View view = adapter.getView(i, childView);
            if (childView != view) {
                ViewGroup parent;
                if (childView == null) {
                    parent = null;
                } else {
                    parent = (ViewGroup) childView.getParent();
                }
                if (parent != null) {
                    parent.removeView(childView);
                }
                viewFlipper.addView(view, i);
            }
        }
        // setCurrentItem does nothing below two items, so the index is reset here directly.
        if (getDataCount() < 2) {
            currentItem = 0;
        }
        // Always jumps back to the first item; if it is already shown, the fade animations are
        // used.
        setCurrentItem(0);
        if (showIndicator) {
            updateIndicators();
        }
    }

    /**
     * Applies the same vertical-drag test as handleScrollMove to a MotionEvent carried in a
     * message's obj, clearing touching when it passes; any other object there is caught as
     * ClassCastException.
     */
    private Handler touchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                MotionEvent event = (MotionEvent) msg.obj;
                float scrollXDistance = downX - event.getRawX();
                float scrollYDistance = downY - event.getRawY();
                // The threshold is a fraction of the width, e.g. 1080 / 18 = 60 pixels.
                int scrollThreshold = viewWidth / scrollRatioLimit;
                // check user's scroll gesture dose scroll horizontally
                if (Math.abs(scrollYDistance) > Math.abs(scrollXDistance)
                        && Math.abs(scrollYDistance) > scrollThreshold) {
                    // user scroll vertically(.e.g Listview scroll), ignore
                    // the touch event
                    touching = false;
                    return;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    };

    private void handleScrollMove(MotionEvent event) {
        // A drag that is mostly vertical and longer than the threshold clears touching, so
        // handleTouch returns false and lets the parent intercept again.
        float scrollXDistance = downX - event.getRawX();
        float scrollYDistance = downY - event.getRawY();
        int scrollThreshold = viewWidth / scrollRatioLimit;
        // check user's scroll gesture dose scroll horizontally
        if (Math.abs(scrollYDistance) > Math.abs(scrollXDistance)
                && Math.abs(scrollYDistance) > scrollThreshold) {
            // user scroll vertically(.e.g Listview scroll), ignore
            // the touch event
            touching = false;
            return;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The parent is barred from intercepting at each event; handleTouch lifts the bar once
        // touching is false. handleTouch only runs when no child consumed the event.
        requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev) || handleTouch(ev);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public int getDataCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public int getIndicatorGravity() {
        return indicatorGravity;
    }

    public boolean handleTouch(MotionEvent event) {
        // With no items, touches are not handled.
        if (getDataCount() < 1) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                touching = true;
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                Message msg = new Message();
                msg.obj = event;
                handleScrollMove(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // If no width has been taken yet, it is read now so the threshold is not zero.
                if (viewWidth == 0) {
                    updateAnimations();
                }
                touching = false;
                float scrollXDistance = downX - event.getRawX();
                float scrollYDistance = downY - event.getRawY();
                int scrollThreshold = viewWidth / scrollRatioLimit;
                // check user's scroll gesture dose scroll horizontally
                if (Math.abs(scrollYDistance) > Math.abs(scrollXDistance)
                        && Math.abs(scrollYDistance) > scrollThreshold) {
                    // user scroll vertically(.e.g Listview scroll), ignore the touch event
                    return false;
                } else if (scrollXDistance > scrollThreshold) {
                    // user scroll left, show next
                    if (loop || currentItem < getDataCount() - 1) {
                        showNext();
                    }
                } else if (scrollXDistance < -scrollThreshold) {
                    // user scroll right, show previous
                    if (loop || currentItem > 0) {
                        showPrevious();
                    }
                } else if (adapter != null) {
                    // check is touch event in viewport
                    int[] location = new int[]{0, 0};
                    getLocationOnScreen(location);
                    int viewLeft = location[0];
                    int viewTop = location[1];
                    int viewBottom = viewTop + getHeight();
                    int viewRight = viewLeft + getWidth();
                    float x = event.getRawX();
                    float y = event.getRawY();
                    if (x > viewLeft && x < viewRight && y > viewTop && y < viewBottom) {
                        adapter.bindView(viewFlipper.getCurrentView(), currentItem);
                    }
                }
                break;
        }

        // Returning true keeps the gesture's later events coming to this view; at up, or after a
        // vertical drag, the parent may intercept again.
        if (touching == false) {
            ViewParent viewParent = getParent();
            viewParent.requestDisallowInterceptTouchEvent(false);
        }
        return touching;
    }

    public boolean isTouching() {
        return touching;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are forced exactly, e.g. a width of 1080 with ratio 0.5 gives a height
        // of 540.
        if (aspectRatio > 0.0F) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) (width * aspectRatio);
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Logs each scroll offset change before the default handling.
        LogUtils.debug("-------------  onScrollChanged  " + l + "\t" + t + "\t" + oldl + "\t" + oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Becoming visible restarts the flip timer. Hiding only sets the flag, which keeps
        // restartAutoFlip from posting again.
        if (visibility == View.VISIBLE) {
            windowHidden = false;
            restartAutoFlip();
        } else {
            windowHidden = true;
        }
    }

    public void showNext() {
        if (getDataCount() > 1) {
            updateAnimations();
            viewFlipper.setInAnimation(inNextAnim);
            viewFlipper.setOutAnimation(outNextAnim);
            viewFlipper.showNext();
            // Wraps after the last item, e.g. with 3 items 2 becomes 0.
            if (currentItem < getDataCount() - 1) {
                currentItem++;
            } else {
                currentItem = 0;
            }
            if (showIndicator) {
                updateIndicators();
            }
            if (listener != null) {
                listener.onPageChanged(currentItem);
            }
            restartAutoFlip();
        }
    }

    public void showPrevious() {
        if (getDataCount() > 1) {
            updateAnimations();
            viewFlipper.setInAnimation(inPrevAnim);
            viewFlipper.setOutAnimation(outPrevAnim);
            viewFlipper.showPrevious();
            // Wraps before the first item, e.g. with 3 items 0 becomes 2.
            if (currentItem > 0) {
                currentItem--;
            } else {
                currentItem = getDataCount() - 1;
            }
            if (showIndicator) {
                updateIndicators();
            }
            if (listener != null) {
                listener.onPageChanged(currentItem);
            }
            restartAutoFlip();
        }
    }

    public void setAdapter(BannerAdapter adapter) {
        this.adapter = adapter;
        // Registering the observer makes later notifyDataChanged calls rebuild the flipper.
        this.adapter.setDataSetObserver(adapterObserver);
        if (this.adapter != null) {
            refreshItems();
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        restartAutoFlip();
    }

    /**
     * @param numIn 可以跳转指定item
     */
    public void setCurrentItem(int numIn) {
        if (getDataCount() > 1) {
            updateAnimations();
            // Direction is chosen by comparing the old index with the requested one before
            // clamping, e.g. from 1 to 3 the items slide as for next.
            if (currentItem < numIn) {
                viewFlipper.setInAnimation(inNextAnim);
                viewFlipper.setOutAnimation(outNextAnim);
            } else if (currentItem > numIn) {
                viewFlipper.setInAnimation(inPrevAnim);
                viewFlipper.setOutAnimation(outPrevAnim);
            } else {
                viewFlipper.setInAnimation(fadeInAnim);
                viewFlipper.setOutAnimation(fadeOutAnim);
            }
            currentItem = numIn;
            // Out-of-range targets wrap: with 3 items, 5 becomes 0 and -1 becomes 2.
            if (numIn > getDataCount() - 1) {
                currentItem = 0;
            } else if (currentItem < 0) {
                currentItem = getDataCount() - 1;
            }
            viewFlipper.setDisplayedChild(currentItem);
            if (showIndicator) {
                updateIndicators();
            }
            if (listener != null) {
                // The listener receives the requested index as passed, not the clamped
                // currentItem.
                listener.onPageChanged(numIn);
            }
        }
    }

    public void setFlipInterval(long flipInterval) {
        // Takes effect the next time restartAutoFlip posts.
        this.flipInterval = flipInterval;
    }

    public void setIndicatorDefault(Drawable indicatorDefault) {
        // Applied at the next updateIndicators.
        this.indicatorDefault = indicatorDefault;
    }

    public void setIndicatorGravity(int indicatorGravity) {
        this.indicatorGravity = indicatorGravity;
        if (indicatorLayout != null) {
            indicatorLayout.setGravity(indicatorGravity);
        }
    }

    public void setIndicatorSelected(Drawable indicatorSelected) {
        this.indicatorSelected = indicatorSelected;
    }

    /**
     * @param margin 允许margin_half
     */
    public void setMargin_half(int margin) {
        // Only dots created after this call use the new margin.
        this.indicatorMargin = margin;
    }

    public void setOnDuBannerChangedListener(
            OnDuBannerChangedListener listener) {
        this.listener = listener;
    }

    private OnDuBannerChangedListener listener;

    public void setScrollRatioLimit(int limit) {
        // Divides the width to give the swipe threshold, so a larger value means a shorter swipe
        // is enough.
        scrollRatioLimit = limit;
    }

    private int scrollRatioLimit = 18;
    private boolean autoStart = false;
    /**
     * Delay in milliseconds between auto-flips.
     */
    private long flipInterval = 4500;
    String tag = "TAG";

    public interface OnDuBannerChangedListener {
        void onPageChanged(int position);
    }

}
