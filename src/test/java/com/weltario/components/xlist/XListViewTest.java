/*
 * Checks XListView's pull-to-refresh header and load-more footer over a three-row ArrayAdapter,
 * counting listener calls in refreshes and loads. A long drag or a footer click opens a round, and
 * XListUtils.onHttpComplete closes it. Its second argument decides whether later pages are still
 * asked for. setUp wires the listener before measure and layout, so the header and footer are laid
 * out together with the rows.
 */
package com.weltario.components.xlist;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XListViewTest {

    private XListView listView;
    private int refreshes;
    private int loads;

    @Before
    public void setUp() {
        listView = new XListView(RuntimeEnvironment.getApplication());
        listView.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        XListUtils.defaultSet(listView, new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
    }

    /**
     * A fast drag from the current uptime: a move to the halfway point, a move to the end, then
     * release at the end, each 10 ms apart.
     */
    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        listView.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        listView.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
        listView.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /**
     * Three short rows fit easily in 800 px, so the last laid-out child is the footer rather than
     * a data row.
     */
    private View footer() {
        return listView.getChildAt(listView.getChildCount() - 1);
    }

    @Test
    public void pullDownRefreshesOncePerRoundAndShortPullDoesNot() {
        // Child 0 is the header view.
        assertEquals("the refresh header takes no room at rest", 0, listView.getChildAt(0).getHeight());
        // A 20 px pull is too short to start a refresh.
        drag(100, 120);
        assertEquals(0, refreshes);

        // A 500 px pull down passes the header and starts a refresh.
        drag(100, 600);
        assertEquals(1, refreshes);
        drag(100, 600);
        assertEquals("no second refresh while the first runs", 1, refreshes);

        // Closing the round with a count of 20 lets the next long pull refresh again.
        XListUtils.onHttpComplete(listView, 20);
        drag(100, 600);
        assertEquals(2, refreshes);
    }

    @Test
    public void loadMoreAsksOncePerPageAndStopsAfterAShortPage() {
        footer().performClick();
        assertEquals(1, loads);
        footer().performClick();
        assertEquals("no second request while a page loads", 1, loads);

        XListUtils.onHttpComplete(listView, 20);
        // Dragging from 600 up to 100 pulls the list up past its bottom.
        drag(600, 100);
        assertEquals("pulling up past the bottom asks for the next page", 2, loads);

        // Here the count is 7 instead of 20. After this reply, neither the footer click nor the
        // pull-up calls onLoadMore.
        XListUtils.onHttpComplete(listView, 7);
        footer().performClick();
        drag(600, 100);
        assertEquals("a short page ends load-more", 2, loads);
    }
}
