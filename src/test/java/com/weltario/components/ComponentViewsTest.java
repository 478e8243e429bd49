/*
 * Drives the shared views in Robolectric with native graphics, so drawing puts real pixels into a
 * bitmap. Each test builds its view from code, sizes it through layout() where needed, and then
 * checks the measured size, the drawn pixels, the child views or what a listener was told. The
 * tests share nothing but the application context.
 */
package com.weltario.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The tab menu, the unread badge and the scroll views the screens build on, as a user sees and drags them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentViewsTest {

    /**
     * The application Robolectric sets up for each test. Every view here is built on it, so sizes
     * given in sp scale with its display metrics.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Measures with EXACTLY specs and then lays out at the origin, so the view's bounds are
     * exactly width by height. Both steps are needed before drawing or touch handling, because a
     * view that was never laid out has zero size and a scroll view would have nothing to scroll.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void menuTab_madeInCode_showsItsTabsAndTellsTheSelectedIndexAtOnce() {
        DuMenuTab menu = new DuMenuTab(context);
        // A one-slot array lets the lambda write the index back. It starts at -1, so a listener
        // that is never called fails the check.
        int[] told = {-1};
        // Index 2 selects the third title. The assert that follows expects the listener to have
        // fired during this call, before any tap.
        menu.setTitlesWithListener(2, (index, style) -> told[0] = index, "全部", "未读", "星标");
        assertEquals(2, told[0]);
        // The casts assume each tab is a group whose first child is its text and whose second
        // child is the indicator under it.
        ViewGroup selected = (ViewGroup) menu.getChildAt(2);
        TextView selectedText = (TextView) selected.getChildAt(0);
        TextView otherText = (TextView) ((ViewGroup) menu.getChildAt(0)).getChildAt(0);
        assertEquals(0xFF, Color.alpha(selectedText.getCurrentTextColor()));
        assertEquals(0xFF, Color.alpha(otherText.getCurrentTextColor()));
        assertNotEquals(selectedText.getCurrentTextColor(), otherText.getCurrentTextColor());
        // The selected tab's indicator must be painted with a fully opaque colour drawable.
        assertEquals(0xFF, Color.alpha(((ColorDrawable) selected.getChildAt(1).getBackground()).getColor()));
        // 14 sp in pixels is 14 × scaledDensity, and the −1 allows for rounding. At a
        // scaledDensity of 1, any size from 13 px up passes.
        assertTrue(selectedText.getTextSize() >= 14 * context.getResources().getDisplayMetrics().scaledDensity - 1);
    }

    @Test
    public void imageView_takesItsHeightFromItsWidthAndRatio() {
        com.weltario.view.XImageView image = new com.weltario.view.XImageView(context);
        // The width is exactly 200 and the height is UNSPECIFIED, so the height can only come from
        // the view's own rule.
        image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, image.getMeasuredHeight()); // the default ratio is 1
    }

    @Test
    public void badge_givenABackgroundColour_staysAPill() {
        DuPointer2 badge = new DuPointer2(context);
        badge.setText("12");
        badge.setBackgroundColor(0xFF0000FF);
        layout(badge, 60, 30);
        // An ARGB_8888 bitmap starts transparent, so pixels the badge leaves unpainted read alpha
        // 0.
        Bitmap drawn = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        badge.draw(new Canvas(drawn));
        // The top-left corner lies outside the rounded ends of a 60×30 pill, so it must stay
        // transparent. A plain rectangular background would fill it.
        assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
        // The pixel 3 px in from the left at mid-height lies inside the left cap, where it must be
        // exactly the colour that was set.
        assertEquals(0xFF0000FF, drawn.getPixel(3, 15));
    }

    @Test
    public void scrollViews_tellTheOffsetTheyWereDraggedTo() {
        int[] told = {-1};
        MyScrollView scroll = new MyScrollView(context);
        scroll.setOnScrollListener(y -> told[0] = y);
        MyNestedScrollView nested = new MyNestedScrollView(context);
        nested.setOnScrollListener(y -> told[0] = y);
        // Both views go through the same drag. told is shared, so each pass overwrites it with its
        // own view's last offset.
        for (FrameLayout view : new FrameLayout[]{scroll, nested}) {
            View content = new View(context);
            // 2000 px of content in a 400 px high view leaves up to 1600 px to scroll.
            content.setMinimumHeight(2000);
            view.addView(content);
            layout(view, 300, 400);
            long t = SystemClock.uptimeMillis();
            // The finger goes down at y=350, then five moves 50 px apart take it to y=100. This
            // 250 px drag upward scrolls the content toward its end, with the event times 10 ms
            // apart.
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 350, 0));
            for (int i = 1; i <= 5; i++) {
                view.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 150, 350 - 50 * i, 0));
            }
            assertTrue(view.getScrollY() > 0);
            // The last offset the listener got must equal where the view stopped.
            assertEquals(view.getScrollY(), told[0]);
        }
    }
}
