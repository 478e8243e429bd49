/*
 * A Robolectric test that builds an adapter with one header and three text rows, and lays it out
 * in a fixed-size parent so the RecyclerView creates real child views. It then clicks the second
 * data row. The test passes only if getItem, called with the position handed to the click
 * listener, returns that row's own item and not one shifted by the header.
 */
package com.weltario.components.recyclerview.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseQuickAdapterTest {

    @Test
    public void rowClicksBelowAHeaderReportTheItemsOwnPosition() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> items = new ArrayList<>(Arrays.asList("a", "b", "c"));
        BaseQuickAdapter<String, BaseViewHolder> adapter =
                new BaseQuickAdapter<String, BaseViewHolder>(android.R.layout.simple_list_item_1, items) {
                    @Override
                    protected void convert(BaseViewHolder helper, String item) {
                        helper.setText(android.R.id.text1, item);
                    }
                };
        // The header occupies the first adapter slot, so each row's adapter position is one above
        // its index in the item list.
        adapter.addHeaderView(new TextView(app));
        // A one-element array, so the anonymous listener can hand the clicked item back to the
        // test method.
        final Object[] clicked = new Object[1];
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter a, View view, int position) {
                clicked[0] = a.getItem(position);
            }
        });

        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        FrameLayout parent = new FrameLayout(app);
        parent.addView(list);
        // The list is given an exact size and a layout pass, so it creates and binds its children
        // at once, with enough height for the header and all three rows.
        parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 480, 800);

        // The header plus one child for each of the three items.
        assertEquals(4, list.getChildCount());
        // Child 2 is the row bound to "b", after the header and "a".
        list.getChildAt(2).performClick();   // the header is child 0
        assertEquals("b", clicked[0]);
    }
}
