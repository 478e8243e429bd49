/*
 * Shows a project's attachments as an image grid by parsing the STRING_MEDIA extra into Media_
 * items. The same adapter both supplies the cells and handles taps on them.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.widget.GridView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleImageAdapter;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.utils.BaseActivity;

import java.util.List;

public class ProjectPlugsActivity extends BaseActivity {

    private GridView gridView;
    private SimpleImageAdapter adapter;
    private List<Media_> mediaList;

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("附件");
        gridView = (GridView) findViewById(R.id.gv_plugs);
        // The JSON text from the Intent becomes the list that the adapter shows.
        mediaList = Media_.parseJsonArray(getIntent().getStringExtra("STRING_MEDIA"));
        adapter = new SimpleImageAdapter<Media_>(activity, mediaList);
    }

    @Override
    protected void initListener() {
        gridView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        // The adapter itself is the item click listener, so SimpleImageAdapter decides what a tap
        // does.
        gridView.setOnItemClickListener(adapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_project_plus;
    }
}
