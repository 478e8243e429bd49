/*
 * A FrameLayout holding an inner title view at full size with an optional badge view on top of it.
 * Selection and scroll callbacks are passed through to the inner title. After each layout, the
 * badge is moved to line up with the inner title's content edges, shifted by the rule offsets. The
 * content getters report the inner title's content bounds, so indicators can treat this wrapper
 * like a measurable title.
 */
package com.weltario.components.magicindicator.buildins.commonnavigator.titles.badge;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.weltario.components.magicindicator.buildins.commonnavigator.abs.IMeasurablePagerTitleView;
import com.weltario.components.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * Wraps a tab title and shows a badge (e.g. an unread count) placed against the title's text by
 * the x and y rules. With auto-cancel on, selecting the tab hides the badge.
 */
public class BadgePagerTitleView extends FrameLayout implements IMeasurablePagerTitleView {

    private IPagerTitleView innerPagerTitleView;
    private View badgeView;
    /**
     * On by default, so the first selection of this tab removes its badge.
     */
    private boolean autoCancelBadge = true;
    private BadgeRule xBadgeRule;
    private BadgeRule yBadgeRule;

    public BadgePagerTitleView(Context context) {
        super(context);
    }

    public void setInnerPagerTitleView(IPagerTitleView inner) {
        // Setting the same inner title again does nothing. Otherwise every child is removed, and
        // the new title is added first and then the badge, so the badge is drawn above the title.
        if (innerPagerTitleView == inner) {
            return;
        }
        innerPagerTitleView = inner;
        removeAllViews();
        // A title that is not a View is kept for callbacks but never added, and onLayout then
        // leaves the badge where the frame put it.
        if (inner instanceof View) {
            addView((View) inner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (badgeView != null) {
            addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public View getBadgeView() {
        return badgeView;
    }

    public void setBadgeView(View badgeView) {
        // Replacing the badge removes the old view from the frame first; passing null only removes
        // it.
        if (this.badgeView == badgeView) {
            return;
        }
        if (this.badgeView != null) {
            removeView(this.badgeView);
        }
        this.badgeView = badgeView;
        if (badgeView != null) {
            addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setXBadgeRule(BadgeRule rule) {
        xBadgeRule = rule;
    }

    public void setYBadgeRule(BadgeRule rule) {
        yBadgeRule = rule;
    }

    public void setAutoCancelBadge(boolean autoCancelBadge) {
        this.autoCancelBadge = autoCancelBadge;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!(innerPagerTitleView instanceof View) || badgeView == null) {
            return;
        }
        View inner = (View) innerPagerTitleView;
        // Starting from the badge's current position means an axis without a rule keeps the
        // frame's layout.
        int x = badgeView.getLeft();
        int y = badgeView.getTop();
        if (xBadgeRule != null) {
            // CONTENT_RIGHT: the badge starts where the title's text ends.
            x = contentRight(inner) + xBadgeRule.getOffset();
        }
        if (yBadgeRule != null) {
            // CONTENT_TOP: the badge's middle sits on the top of the title's text.
            y = contentTop(inner) - badgeView.getHeight() / 2 + yBadgeRule.getOffset();
        }
        // Offsetting moves the badge without another layout pass, by the deltas from where the
        // frame placed it to x and y. Example: content top 20, badge height 16 and offset 0 put
        // its top at 12.
        badgeView.offsetLeftAndRight(x - badgeView.getLeft());
        badgeView.offsetTopAndBottom(y - badgeView.getTop());
    }

    private int contentRight(View inner) {
        // Uses the inner title's reported content edge when it can measure one, otherwise the
        // inner view's own outer edge.
        return inner instanceof IMeasurablePagerTitleView
                ? ((IMeasurablePagerTitleView) inner).getContentRight() : inner.getRight();
    }

    private int contentTop(View inner) {
        return inner instanceof IMeasurablePagerTitleView
                ? ((IMeasurablePagerTitleView) inner).getContentTop() : inner.getTop();
    }

    @Override
    public void onSelected(int index, int totalCount) {
        if (innerPagerTitleView != null) {
            innerPagerTitleView.onSelected(index, totalCount);
        }
        // The badge is dropped entirely, not hidden, so it must be set again with setBadgeView to
        // show once more.
        if (autoCancelBadge) {
            setBadgeView(null);
        }
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        if (innerPagerTitleView != null) {
            innerPagerTitleView.onDeselected(index, totalCount);
        }
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        if (innerPagerTitleView != null) {
            innerPagerTitleView.onLeave(index, totalCount, leavePercent, leftToRight);
        }
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        if (innerPagerTitleView != null) {
            innerPagerTitleView.onEnter(index, totalCount, enterPercent, leftToRight);
        }
    }

    @Override
    public int getContentLeft() {
        // Adds this wrapper's left to the inner title's content left; for a title that can't
        // report one, the result is getLeft() alone.
        return getLeft() + (innerPagerTitleView instanceof IMeasurablePagerTitleView
                ? ((IMeasurablePagerTitleView) innerPagerTitleView).getContentLeft() : 0);
    }

    @Override
    public int getContentTop() {
        // Top and bottom are taken from the inner title unshifted, falling back to this wrapper's
        // own top or bottom.
        return innerPagerTitleView instanceof IMeasurablePagerTitleView
                ? ((IMeasurablePagerTitleView) innerPagerTitleView).getContentTop() : getTop();
    }

    @Override
    public int getContentRight() {
        // Same shift for the right edge; without a measurable inner title it is getLeft() plus the
        // wrapper's width, its right edge.
        return getLeft() + (innerPagerTitleView instanceof IMeasurablePagerTitleView
                ? ((IMeasurablePagerTitleView) innerPagerTitleView).getContentRight() : getWidth());
    }

    @Override
    public int getContentBottom() {
        return innerPagerTitleView instanceof IMeasurablePagerTitleView
                ? ((IMeasurablePagerTitleView) innerPagerTitleView).getContentBottom() : getBottom();
    }
}
