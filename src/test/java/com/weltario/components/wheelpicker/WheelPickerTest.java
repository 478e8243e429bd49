/*
 * Drives WheelPicker through real measure, layout and touch events, then checks which item it
 * settles on after a slow drag. setUp sizes the view first, then sets the data and the listener.
 * Only a user gesture reaches the listener, never setSelectedItemPosition. Each test reads picked
 * and pickedPosition, which only the listener writes.
 */
package com.weltario.components.wheelpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelPickerTest {

    private WheelPicker wheel;
    private Object picked;
    /**
     * Stays -1 until the listener first runs, so an untouched value means no pick was reported.
     */
    private int pickedPosition = -1;

    @Before
    public void setUp() {
        wheel = new WheelPicker(RuntimeEnvironment.getApplication());
        // Five rows show at a time, so each item is 100 px high.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 300, 500);
        wheel.setData(Arrays.asList("株", "棵", "丛", "袋", "芽"));
        wheel.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                picked = data;
                pickedPosition = position;
            }
        });
    }

    /** A slow drag (no fling) from one y to another. */
    private void drag(float fromY, float toY) {
        // Each event comes 1000 ms after the one before it, which keeps the speed low so the
        // release counts as a drag. The down event's time 0 doubles as downTime for every later
        // event.
        long t = 0;
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            t += 1000;
            wheel.onTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, 150, fromY + (toY - fromY) * i / 4, 0));
        }
        t += 1000;
        wheel.onTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_UP, 150, toY, 0));
    }

    @Test
    public void releaseSettlesOnTheNearestItemAndReportsIt() {
        wheel.setSelectedItemPosition(1);
        assertNull("moving the wheel from code is not a pick", picked);

        // At 100 px a row, 160 px is 1.6 rows up. That rounds to 2, so 1 + 2 gives item 3.
        drag(300, 140);   // 160 px up from item 1: nearest is item 3
        assertEquals("袋", picked);
        assertEquals(3, pickedPosition);

        // 1900 px down is 19 rows toward the start, well past item 0, so the wheel stops on the
        // first item.
        drag(100, 2000);  // far past the first item
        assertEquals("株", picked);
        // 7000 px up would pass 70 rows, but with five items the wheel stops at index 4.
        drag(2000, -5000); // far past the last item
        assertEquals(4, pickedPosition);
    }
}
