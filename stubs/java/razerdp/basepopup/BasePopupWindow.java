/*
 * Stand-in for BasePopup 1.x (razerdp.basepopup), whose 1.x API no Maven repository here serves (3.x differs).
 * Written from this app's callers: a PopupWindow filling the space below its anchor with the subclass's view
 * (onCreatePopupView). Showing plays the show animation on initAnimaView's view; dismiss plays the exit animation,
 * then closes. A tap on getClickToDismissView's view, or outside (setDismissWhenTouchOutside), dismisses it; the back
 * key does when setBackPressEnable(true).
 */
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {
    private final Activity mContext;
    private final View mPopupView;
    private final View mAnimaView;
    private final Animation mShowAnimation;
    private final Animation mExitAnimation;
    private final InnerPopupWindow mPopupWindow;
    private boolean mBackPressEnable = true;
    private boolean mDismissWhenTouchOutside = true;
    private boolean mDismissing;

    public BasePopupWindow(Activity context) {
        mContext = context;
        mPopupView = onCreatePopupView();
        mAnimaView = initAnimaView();
        mShowAnimation = initShowAnimation();
        mExitAnimation = initExitAnimation();
        mPopupWindow = new InnerPopupWindow(mPopupView);
        View dismissView = getClickToDismissView();
        if (dismissView != null) {
            dismissView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // Outside taps come through the interceptor, so the window's own dismiss() is left to the back key.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE
                        || (event.getAction() == MotionEvent.ACTION_DOWN
                        && (event.getX() < 0 || event.getY() < 0 || event.getX() >= v.getWidth() || event.getY() >= v.getHeight()));
                if (!outside) return false;
                if (mDismissWhenTouchOutside) dismiss();
                return true;
            }
        });
    }

    public abstract View onCreatePopupView();

    public abstract View initAnimaView();

    protected abstract Animation initShowAnimation();

    protected abstract Animation initExitAnimation();

    public abstract View getClickToDismissView();

    public void setBackPressEnable(boolean backPressEnable) {
        mBackPressEnable = backPressEnable;
    }

    public void setDismissWhenTouchOutside(boolean dismissWhenTouchOutside) {
        mDismissWhenTouchOutside = dismissWhenTouchOutside;
    }

    public View getPopupWindowView() {
        return mPopupView;
    }

    public View findViewById(int id) {
        return mPopupView == null ? null : mPopupView.findViewById(id);
    }

    public Context getContext() {
        return mContext;
    }

    public View createPopupById(int layoutId) {
        return LayoutInflater.from(mContext).inflate(layoutId, null);
    }

    /** Shows the popup below the anchor, across the window's width. */
    public void showPopupWindow(View anchorView) {
        if (mPopupWindow.isShowing() || mContext.isFinishing()) return;
        mDismissing = false;
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        mPopupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.START, 0, location[1] + anchorView.getHeight());
        if (mAnimaView != null && mShowAnimation != null) {
            mAnimaView.startAnimation(mShowAnimation);
        }
    }

    /** Shows the popup over the whole window. */
    public void showPopupWindow() {
        if (mPopupWindow.isShowing() || mContext.isFinishing()) return;
        mDismissing = false;
        mPopupWindow.showAtLocation(mContext.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        if (mAnimaView != null && mShowAnimation != null) {
            mAnimaView.startAnimation(mShowAnimation);
        }
    }

    public void dismiss() {
        if (!mPopupWindow.isShowing() || mDismissing) return;
        if (mAnimaView == null || mExitAnimation == null) {
            mPopupWindow.close();
            return;
        }
        mDismissing = true;
        mExitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPopupWindow.close();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mAnimaView.startAnimation(mExitAnimation);
    }

    private class InnerPopupWindow extends PopupWindow {
        InnerPopupWindow(View contentView) {
            super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setOutsideTouchable(true);
        }

        /** The window calls this on the back key. */
        @Override
        public void dismiss() {
            if (mBackPressEnable) BasePopupWindow.this.dismiss();
        }

        void close() {
            mDismissing = false;
            super.dismiss();
        }
    }
}
