/*
 * Single-level picker for either a planting state or a sort order, chosen by the INTENT_TYPE
 * extra. The tapped row is returned to the caller with result code 6232.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleStringAdapter;
import com.weltario.miaomubao.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class FilterSupplyStateSortActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private SimpleStringAdapter adapter;
    private List<String> items = new ArrayList<>();
    /**
     * 0 selects the planting-state list and 1 the sort list. Any other value leaves the list
     * empty, and the title shows 排序.
     */
    private int type = -1;

    /**
     * Fills the list the adapter already holds; it must run after initBasic has read type.
     */
    private void loadItems() {
        if (type == 0) {
            items.add("所有");
            items.add("地栽苗");
            items.add("假植苗");
            items.add("容器苗");
            items.add("断根苗");
            items.add("移栽苗");
        } else if (type == 1) {
            items.add("综合排序");
            items.add("价格从高到低");
            items.add("价格从低到高");
        }
    }

    @Override
    protected void onSettingClick(View v) {
        if(v.getId() == R.id.tv_left_menu) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = getIntent();
        // No header view is added here, so the position is the item index; for example, 0 is 所有
        // and 2 is 假植苗.
        if (this.type == 0) {
            intent.putExtra("RESULT_VALUE", position);
            setResult(6232, intent);
            finish();
        } else if (this.type == 1) {
            // Sort rows map to an order string: 0 gives an empty string, 1 gives price desc, 2
            // gives price, and 3 gives last_time.
            if (position == 0) {
                intent.putExtra("RESULT_VALUE", "");
            } else if (position == 1) {
                intent.putExtra("RESULT_VALUE", "price desc");
            } else if (position == 2) {
                intent.putExtra("RESULT_VALUE", "price");
            } else if (position == 3) {
                intent.putExtra("RESULT_VALUE", "last_time");
            }
            setResult(6232, intent);
            finish();
        }
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setLeftMenu("取消", 0);
        listView = (ListView) findViewById(R.id.lv_city_list);
        adapter = new SimpleStringAdapter(items);
        // Read after the adapter is built; loadItems later fills the list according to this value.
        type = getIntent().getIntExtra("INTENT_TYPE", this.type);
        setTitle(this.type == 0 ? "种植状态" : "排序");
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        loadItems();
    }

    @Override
    protected void initData() {
        listView.setOnItemClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        // Reuses the city picker's layout, which is why the list is found by lv_city_list.
        return R.layout.activity_filter_supply_city;
    }
}
