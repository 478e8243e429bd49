/*
 * Lets the user choose images from the device's media store, either one per tap or several up to a
 * count the caller passes in. A worker thread reads every image path, newest id first, and posts
 * the list to the main-thread handler, which stores it in IMAGE_PATHS and fills the adapter 25
 * paths at a time as the grid is scrolled to its end. Callers read the chosen paths under the
 * RESULT_SINGLE_PICTURE or RESULT_MULTI_PICTURES keys.
 */
package com.weltario.miaomubao.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.weltario.miaomubao.R;

import java.util.ArrayList;
import java.util.Collections;

import adapter.PickPictureAdapter;
import com.weltario.miaomubao.utils.BaseActivity;
import base.ThreadPool;

/**
 * 描述：多张选择图片
 */
public class PickMultiPicture extends BaseActivity implements AbsListView.OnScrollListener {
    public static final int REQUEST_CODE = 7101;
    /**
     * Intent extra with the most pictures to choose; 0 or a missing value means single choice.
     */
    public static final String PICK_PICTURE_COUNTS = "PICK_PICTURE_COUNTS";
    int maxCount = 0;
    private static final int PAGE_SIZE = 25;
    private static final int MSG_LOADED = 1824;
    /**
     * The list is static and filled on the main thread from the worker's result. It is cleared in onDestroy so the next
     * picker does not add duplicates.
     */
    private static final ArrayList IMAGE_PATHS = new ArrayList();
    private TextView doneView;
    /**
     * Number of pages already handed to the adapter.
     */
    private int page = 0;
    private GridView gridView;
    public static final String RESULT_SINGLE_PICTURE = "RESULT_SINGLE_PICTURE";
    public static final String RESULT_MULTI_PICTURES = "RESULT_MULTI_PICTURES";
    PickPictureAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_multi_pic);
        setTitle("选择图片");
        doneView = (TextView) findViewById(R.id.tv_setting1);
        gridView = (GridView) findViewById(R.id.gv_pictures);
        maxCount = getIntent().getIntExtra(PICK_PICTURE_COUNTS, 0);
        adapter = new PickPictureAdapter(mContext);
        gridView.setOnScrollListener(new cp.c_2(ci.g_2.a(), true, true, this));
        // Below 1 the grid picks one image per tap, and the done button gets no listener.
        if (maxCount < 1) {
            gridView.setOnItemClickListener(singleItemClickListener);
            adapter.setSingleChoice(true);
        } else {
            gridView.setOnItemClickListener(multiItemClickListener);
            doneView.setOnClickListener(doneClickListener);
            adapter.setSingleChoice(false);
        }
        gridView.setAdapter(adapter);
        // Loading runs off the main thread, and the result comes back through handler.
        ThreadPool.execute(loadThread);
    }

    final void updateDoneText() {
        // Shows e.g. (3/9)完成 with 3 checked of 9 allowed; with none checked the button is hidden
        // but keeps its space.
        if (adapter.getCheckedCount() > 0) {
            doneView.setVisibility(View.VISIBLE);
            doneView.setText("(" + adapter.getCheckedCount() + "/" + maxCount + ")完成");
        } else doneView.setVisibility(View.INVISIBLE);
    }

    final void loadImagePaths() {
        Cursor cursor = null;
        ArrayList paths = new ArrayList();
        try {
            String[] projection = {Media.DATA, Media._ID};
            cursor = mContext.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    Media._ID);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int colum = cursor.getColumnIndex(Media.DATA);
                    String path = cursor.getString(colum);
                    paths.add(path);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (cursor != null) cursor.close();
        }
        Collections.reverse(paths);
        // Sends the list to the main thread, where IMAGE_PATHS and the adapter are changed.
        handler.obtainMessage(MSG_LOADED, paths).sendToTarget();
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadImagePaths();
        }
    };

    private Thread loadThread = new Thread(loadRunnable);

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOADED:
                    // After onDestroy the adapter is null, so a late result is dropped.
                    if (adapter == null) break;
                    IMAGE_PATHS.addAll((ArrayList) msg.obj);
                    loadNextPage();
                    break;
                default:
                    break;
            }
        }
    };

    final void loadNextPage() {
        int dataLength = IMAGE_PATHS.size();
        // page is read and then incremented: with 60 paths, successive calls add 0-24, 25-49, then
        // 50-59 after clamping.
        int startPosition = page++ * PAGE_SIZE;
        int endPosition = page * PAGE_SIZE;
        if (endPosition > dataLength) endPosition = dataLength;
        for (; startPosition < endPosition; startPosition++) adapter.addPath((String) IMAGE_PATHS.get(startPosition));
        adapter.notifyDataSetChanged();
    }

    private View.OnClickListener doneClickListener = new PickMultiPictureDoneClickListener(this);

    private AdapterView.OnItemClickListener singleItemClickListener = new PickSinglePictureItemClickListener(this);

    private AdapterView.OnItemClickListener multiItemClickListener = new PickMultiPictureItemClickListener(this);


    @Override
    protected void onDestroy() {
        super.onDestroy();
        IMAGE_PATHS.clear();
        adapter.clear();
        adapter = null;
        multiItemClickListener = null;
        singleItemClickListener = null;
        System.gc();
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page only when the last item is visible and not every path is in the grid
        // yet.
        if (totalItemCount != 0 && totalItemCount != IMAGE_PATHS.size() && firstVisibleItem + visibleItemCount == totalItemCount)
            loadNextPage();
    }

}
